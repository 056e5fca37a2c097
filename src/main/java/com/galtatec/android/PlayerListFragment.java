/*
 * Hosts the current playlist's RecyclerView and owns the PlayerListAdapter, which it makes when
 * the view is created and releases when the view is destroyed. Row taps come back through the
 * ClickListener and go to the activity's clickedAnItemToPlay. Dragging a card by its icon reorders
 * currentPlaylist and saves the caches, but only while multi-selection is on. setPlayingPosition
 * moves the highlight and scrolls the playing row into view.
 */
package com.galtatec.android;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.galtatec.android.vertical.VerticalRecyclerViewFastScroller;

public class PlayerListFragment extends Fragment implements PlayerListAdapter.ClickListener {
    protected RecyclerView recyclerView = null;
    protected PlayerListAdapter adapter = null;
    protected LinearLayoutManager llm = null;

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        View v = inflater.inflate(R.layout.current_playing_list, container, false);

        // A new adapter is made for each view; it reads the playlist straight from the activity,
        // so the host must be a MainActivity.
        adapter = new PlayerListAdapter((MainActivity)getActivity());
        adapter.setClickListener(this);

        recyclerView = v.findViewById(R.id.cardList);
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(adapter);

        llm = new LinearLayoutManager(getActivity());
        llm.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(llm);

        VerticalRecyclerViewFastScroller fastScroller = v.findViewById(R.id.fast_scroller);
        fastScroller.setRecyclerView(recyclerView);

        DragSortRecycler dragSortRecycler = new DragSortRecycler();
        // A drag can start only from the icon view of a card.
        dragSortRecycler.setViewHandleId(R.id.icon);

        dragSortRecycler.setOnItemMovedListener(new DragSortRecycler.OnItemMovedListener() {
            @Override
            public void onItemMoved(int from, int to) {
                // Outside multi-selection a drag only shows a hint toast and leaves the playlist
                // unchanged.
                if(adapter.isEnabledMultiSelection()) {
                    int posMax = Math.max(from, to);
                    int posMin = Math.min(from, to);

                    // Both ends must be real rows; for example a move to -1 is ignored.
                    if (posMin < 0 || posMax >= getMainActivity().currentPlaylist.size()) {
                        return;
                    }

                    // Remove-then-insert gives the final order. Example: [A, B, C] moved from 2 to
                    // 0 gives [C, A, B]. notifyItemMoved then animates only that row.
                    PlaylistItem item = getMainActivity().currentPlaylist.remove(from);
                    getMainActivity().currentPlaylist.add(to, item);
                    getMainActivity().saveCaches();
                    adapter.notifyItemMoved(from, to);
                }else{
                    Toast.makeText(PlayerListFragment.this.getActivity(), getString(R.string.hint_moving_playing_item), Toast.LENGTH_SHORT).show();
                }
            }
        });
        recyclerView.addItemDecoration(dragSortRecycler);
        recyclerView.addOnItemTouchListener(dragSortRecycler);
        recyclerView.setOnScrollListener(dragSortRecycler.getScrollListener());

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState){
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onDestroyView(){
        super.onDestroyView();
        // The adapter is null if no view was ever created.
        if(adapter!=null)adapter.releaseActivityReference();
    }

    public MainActivity getMainActivity() {
        return (MainActivity) getActivity();
    }

    public void refresh(){
        if(adapter!=null)adapter.notifyDataSetChanged(); // update the item displays
    }

    public void scrollToPlayingItem() {
        // scroll and put the scrollbar at the middle of the view
        if (adapter.playingPosition < llm.findFirstCompletelyVisibleItemPosition() || adapter.playingPosition > llm.findLastCompletelyVisibleItemPosition())
            // if playing position is not fully visible
            llm.scrollToPositionWithOffset(adapter.playingPosition,llm.getHeight()/2);
    }

    public void setPlayingPosition(int pos){
        // An unchanged position is skipped, which avoids a rebind and a scroll; nothing happens
        // before the view exists.
        if(adapter!=null && pos!=adapter.playingPosition){
            adapter.setPlayingPosition(pos);
            scrollToPlayingItem();
        }
    }

    @Override
    public void onClick(int position) {
        // The adapter already filters out taps on the playing row and taps made in
        // multi-selection.
        getMainActivity().clickedAnItemToPlay(position);
    }
}
