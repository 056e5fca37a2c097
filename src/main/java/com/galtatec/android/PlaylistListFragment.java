/*
 * Shows the playlists in a single-choice list: the view is inflated from a layout, and once the
 * activity exists a PlaylistListAdapter bound to MainActivity is attached. Tapping a row either
 * warns that the playlist is empty or hands it to MainActivity as the current playlist.
 * onDestroyView releases the adapter's activity reference and drops the adapter, after which
 * refresh does nothing.
 */
package com.galtatec.android;

import android.app.AlertDialog;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

public class PlaylistListFragment extends ListFragment implements AdapterView.OnItemClickListener {

    protected ListView listView = null;
    protected PlaylistListAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.playlist_list, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        // obtain reference to listview
        this.listView = this.getListView();

        // ensure list view is capable of displaying selection in highlighted form
        this.listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);//SINGLE

        // keep row children from taking focus
        this.listView.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);//BLOCK

        // connect event listener (when 'item' is clicked, this
        // instance's onItemClick() method will be called back)
        this.listView.setOnItemClickListener(this);

        // The host activity must be a MainActivity, because the adapter casts its context to it.
        this.adapter = new PlaylistListAdapter(getMainActivity(), R.layout.playlist_list);
        setListAdapter(adapter);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // The guard is needed because the adapter stays null until onActivityCreated has run.
        if (this.adapter != null) {
            this.adapter.releaseActivityReference();
            this.adapter = null;
        }
    }

    public MainActivity getMainActivity() {
        return (MainActivity) getActivity();
    }

    /**
     * Call after changing MainActivity's playlists so that the rows are rebuilt from them.
     */
    public void refresh() {
        if (this.adapter!=null) this.adapter.notifyDataSetChanged();
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // Header rows count toward position, so they are subtracted to get the playlist index;
        // with one header, position 3 is playlist 2.
        int index = position - this.listView.getHeaderViewsCount();
        PlaylistListAdapter adapter = (PlaylistListAdapter) getListAdapter();
        Playlist playlist = adapter.getItem(index);

        // An empty playlist is never passed to setCurrentPlaylist; the dialog only informs, and
        // its button does nothing else.
        if (playlist.size()==0){
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
            alertDialog.setTitle(getString(R.string.playlist_empty_dialog_title));
            alertDialog.setMessage(getString(R.string.playlist_empty_dialog_message));
            alertDialog.setPositiveButton(getString(R.string.understand), null);
            alertDialog.show();
        }else{
           getMainActivity().setCurrentPlaylist(playlist, true);
        }

    }
}
