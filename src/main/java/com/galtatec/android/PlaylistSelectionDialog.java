/*
 * Lets the user put a fixed selection of tracks, given as uniqueIds, into custom playlists or take
 * them out, and create a new custom playlist that holds them. The inner adapter lists the
 * activity's playlists from the first custom one onward and keeps one checkbox state per row,
 * worked out from how many of the selected ids each playlist contains. Checking or unchecking a
 * row changes that playlist at once, saves through activity.saveCaches and recomputes the states.
 * The Done button notifies an optional listener and closes the dialog.
 */
package com.galtatec.android;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

public class PlaylistSelectionDialog extends Dialog {
    /**
     * Asks for a title in an alert with a text field. On confirm, the trimmed title is turned down
     * with a toast if another playlist already uses it, or else if it is empty. Otherwise a custom
     * playlist over activity.mp3List is filled with the selected tracks, appended, saved, and the
     * adapter is refreshed.
     */
    public void newPlaylistPrompt() {

        final EditText newPlaylistTitleInput = new EditText(getContext());

        AlertDialog.Builder newPlaylistTitleDialog = new AlertDialog.Builder(getContext());
        newPlaylistTitleDialog.setTitle(  getContext().getString(R.string.mp3_new_playlist_dialog_title) );
        newPlaylistTitleDialog.setMessage(getContext().getString(R.string.mp3_new_playlist_dialog_message));
        newPlaylistTitleDialog.setView(newPlaylistTitleInput);
        newPlaylistTitleDialog.setPositiveButton(getContext().getString(R.string.confirm),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        String title = newPlaylistTitleInput.getText().toString().trim();

                        activity.helper.debug(" TESTING ~~~~~~~~~~~~~~~~~~~~~~~~~~~ " + title);

                        boolean titleUsed = false;
                        for (Playlist p : activity.playlists){
                            if (p.getTitle().equals(title)){
                                titleUsed = true;
                                break;
                            }
                        }
                        if (titleUsed){
                            Toast.makeText(getContext(),
                                    getContext().getString(R.string.mp3_new_playlist_duplicated_title_hints), Toast.LENGTH_LONG).show();
                        }else if (title.equals("")){
                            Toast.makeText(getContext(),
                                    getContext().getString(R.string.mp3_new_playlist_empty_title_hints), Toast.LENGTH_LONG).show();
                        }else{
                            // The offset is never above the old size, so an appended playlist
                            // always lands in the listed range; with no custom playlist before,
                            // the offset equals the old size and the new playlist becomes row 0.
                            Playlist playlist = new Playlist(activity.mp3List, title, Playlist.CUSTOM);
                            // Pairs come from MP3ListItem's conversion of each uniqueId, and
                            // Playlist.add skips a pair already added earlier in this loop.
                            for (long uniqueId : mp3UniqueIDs){
                                playlist.add(MP3ListItem.songIdFromUniqueId(uniqueId),
                                             MP3ListItem.versionIdFromUniqueId(uniqueId));
                            }
                            activity.playlists.add(playlist);
                            activity.saveCaches();

                            // The overridden notifyDataSetChanged rebuilds states first, so the
                            // array grows to the new count before the rows are drawn.
                            adapter.notifyDataSetChanged();
                        }

                    }
                });
        newPlaylistTitleDialog.setNegativeButton(getContext().getString(R.string.cancel), null);
        newPlaylistTitleDialog.show();
    }

    /**
     * Called when Done is pressed, before the dialog is dismissed.
     */
    public interface OnDoneButtonListener {
        public void OnDoneButton();
    }

    protected MainActivity activity;
    protected ListView listView;
    /**
     * The selected tracks; every state computation and checkbox action reads this, so it must be
     * set before the adapter is built.
     */
    protected ArrayList<Long> mp3UniqueIDs;
    protected OnDoneButtonListener listener = null;
    protected PlaylistSelectionDialogAdapter adapter = null;

    public PlaylistSelectionDialog(Context context, ArrayList<Long> mp3UniqueIDs) {
        super(context, android.R.style.Theme_Material_Light_Dialog);

        setTitle( context.getString(R.string.multi_set_playlist_title) );

        // The context must be MainActivity, and both fields are assigned before the adapter below
        // is built, because its constructor reads activity.playlists and mp3UniqueIDs.
        this.activity = (MainActivity) context;
        this.mp3UniqueIDs = mp3UniqueIDs;

        setContentView(R.layout.playlist_selection_dialog);
        findViewById(R.id.done)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The listener is optional; the dialog closes either way.
                        if (listener!=null) listener.OnDoneButton();
                        dismiss();
                    }
                });

        findViewById(R.id.playlist_new)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        newPlaylistPrompt();
                    }
                });

        adapter = new PlaylistSelectionDialogAdapter(context);

        listView = (ListView)findViewById(android.R.id.list);
        listView.setAdapter(adapter);
    }

    public void setOnDoneButtonListener(OnDoneButtonListener listener){
        this.listener = listener;
    }

    public class PlaylistSelectionDialogAdapter extends BaseAdapter {

        private Context mContext;
        private LayoutInflater inflator;
        /**
         * Per row, 0 means none of the selected tracks is present, 1 means all are, and -1 means
         * some are; the whole array is rebuilt on every data change.
         */
        private int[] states; // [0, count-1]
        private int customPlaylistIndexOffset;

        public PlaylistSelectionDialogAdapter(Context context) {
            super();

            this.mContext = context;
            this.inflator = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // The offset is the index of the first custom playlist, and every playlist from there
            // on is listed. Example: [default, default, custom A, custom B] gives offset 2, count
            // 2, and position 0 is custom A. With no custom playlist the offset is the end, so
            // none is listed until a new one is added there.
            customPlaylistIndexOffset = activity.playlists.size();
            for (int i=0; i< activity.playlists.size(); i++){
                if (activity.playlists.get(i).isCustom()){
                    customPlaylistIndexOffset = i;
                    break;
                }
            }

            initCheckboxStates();
        }

        /**
         * Counts, for each listed playlist, how many of the selected ids it contains. Example: 3
         * selected tracks and a playlist holding 2 of them gives -1. With an empty selection, both
         * found and size are 0, so every row gets 0.
         */
        public void initCheckboxStates(){
            states = new int[getCount()];
            for(int i=0; i<getCount(); i++){
                Playlist p = (Playlist) getItem(i);
                int found = 0;
                for (long uniqueId : mp3UniqueIDs){
                    if (p.containsUniqueID(uniqueId)) found++;
                }
                if (found==0)
                    states[i] = 0;
                else if (found==mp3UniqueIDs.size())
                    states[i] = 1;
                else
                    states[i] = -1; // partly contained
            }
        }

        @Override
        public void notifyDataSetChanged() {
            initCheckboxStates();
            super.notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            // The offset is fixed when the adapter is built, so playlists appended later add rows
            // at the end while earlier rows keep their positions.
            return activity.playlists.size() - customPlaylistIndexOffset;
        }

        @Override
        public Object getItem(int position) {
            return activity.playlists.get(customPlaylistIndexOffset + position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            View v = convertView;

            MainListHolder mHolder;

            if (convertView == null) {
                mHolder = new MainListHolder();

                // Inflate from a layout XML file
                v = inflator.inflate(R.layout.playlist_selection_dialog_item, null);
                mHolder.title    = (TextView)v.findViewById(R.id.title);
                mHolder.checkbox = (CheckBox) v.findViewById(R.id.checkbox);
                // Attached once per inflated row, but a recycled row can serve another position,
                // so the listener reads the position from the tag set on each bind.
                mHolder.checkbox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int position = (Integer)v.getTag();
                        Playlist p = (Playlist) getItem(position);
                        CheckBox chk = (CheckBox)v;
                        // isChecked already holds the toggled value. A partly contained row is
                        // drawn checked, so tapping it unchecks the box and removes every selected
                        // track from that playlist.
                        if (chk.isChecked()){
                            states[position] = 1;
                            for (long uniqueId : mp3UniqueIDs) {
                                // Playlist.add skips tracks already present, so only missing ones
                                // are added, while the toast still reports the full selection
                                // size.
                                p.add(MP3ListItem.songIdFromUniqueId(uniqueId), MP3ListItem.versionIdFromUniqueId(uniqueId));
                            }
                            Toast.makeText(mContext, activity.getString(R.string.selected_mp3_added_to_playlist).replace("num", ""+mp3UniqueIDs.size()), Toast.LENGTH_SHORT).show();
                        }else{
                            states[position] = 0;
                            for (long uniqueId : mp3UniqueIDs) {
                                // Takes out the first matching item for each track and does
                                // nothing for tracks that are not present.
                                p.remove(MP3ListItem.songIdFromUniqueId(uniqueId), MP3ListItem.versionIdFromUniqueId(uniqueId));
                            }
                            Toast.makeText(mContext, activity.getString(R.string.selected_mp3_removed_from_playlist).replace("num", ""+mp3UniqueIDs.size()), Toast.LENGTH_SHORT).show();
                        }
                        // Saves after each toggle; notifyDataSetChanged then recomputes states
                        // from the playlists themselves, replacing the value set above.
                        activity.saveCaches();

                        notifyDataSetChanged();
                    }
                });

                v.setTag(mHolder);
            }else{
                mHolder = (MainListHolder) v.getTag();
            }

            Playlist p = (Playlist) getItem(position);

            mHolder.title.setText(p.getTitle());
            // Partial rows (-1) are shown checked but faded to 20% opacity, so they can be told
            // apart from fully contained ones.
            mHolder.checkbox.setChecked(states[position] != 0);
            mHolder.checkbox.setAlpha(states[position] == -1 ? 0.20f : 1.0f);
            // Tagged again on every bind because a recycled checkbox may still carry another row's
            // position.
            mHolder.checkbox.setTag(position);
            return v;
        }

        class MainListHolder {
            private TextView title;
            private CheckBox checkbox;
        }
    }


}//END: PlaylistSelectionDialog
