/*
 * Hosts the current-playlist RecyclerView: it builds a CurrentPlayingListAdapter over the
 * MainActivity, registers itself as the row click listener so a tap plays that position, and wires
 * a fast scroller and a DragSortRecycler for reordering. Drag moves change and save
 * activity.currentPlaylist only while the adapter is in multi-selection mode. The activity pushes
 * the playing position in through setPlayingPosition, which highlights and scrolls to it. That
 * method and scrollToPlayingItem use adapter and llm, so they expect onCreateView to have run.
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

public class CurrentPlayingListFragment extends Fragment
        implements CurrentPlayingListAdapter.ClickListener {

    protected RecyclerView recyclerView = null;
    protected CurrentPlayingListAdapter adapter = null;
    protected LinearLayoutManager llm = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.current_playing_list, container, false);

        adapter = new CurrentPlayingListAdapter((MainActivity) getActivity());
        adapter.setClickListener(this);

        // Initializing the RecyclerView
        recyclerView = (RecyclerView) v.findViewById(R.id.cardList);
        recyclerView.setHasFixedSize(true); // this line is a little important to improve performance
        recyclerView.setAdapter(adapter);
        llm = new LinearLayoutManager(getActivity());
        llm.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(llm);
        VerticalRecyclerViewFastScroller fastScroller = (VerticalRecyclerViewFastScroller) v.findViewById(R.id.fast_scroller);
        fastScroller.setRecyclerView(recyclerView);

        DragSortRecycler dragSortRecycler = new DragSortRecycler();
        // Drags start from the card's icon, leaving the rest of the card for taps and long
        // presses.
        dragSortRecycler.setViewHandleId(R.id.icon);

        dragSortRecycler.setOnItemMovedListener(new DragSortRecycler.OnItemMovedListener() {
            @Override
            public void onItemMoved(int fromPosition, int toPosition) {
                // Outside multi-selection a drag changes nothing and only shows a hint.
                if (!adapter.isEnabledMultiSelection()) {
                    Toast.makeText(getActivity(),
                            getString(R.string.hint_moving_playing_item), Toast.LENGTH_SHORT).show();
                } else {
                    // Both ends must lie inside the playlist, for example moving 2 to 5 needs a
                    // size of at least 6, otherwise the move is dropped.
                    int max = Math.max(fromPosition, toPosition);
                    int min = Math.min(fromPosition, toPosition);
                    if (min >= 0 && max < getMainActivity().currentPlaylist.size()) {
                        // Remove then insert shifts the items between the two positions by one,
                        // matching what notifyItemMoved animates.
                        PlaylistItem movePlaylistItem = getMainActivity().currentPlaylist.remove(fromPosition);
                        getMainActivity().currentPlaylist.add(toPosition, movePlaylistItem);
                        getMainActivity().saveCaches();

                        adapter.notifyItemMoved(fromPosition, toPosition);
                    }
                }
            }
        });

        recyclerView.addItemDecoration(dragSortRecycler);
        recyclerView.addOnItemTouchListener(dragSortRecycler);
        // The drag helper needs scroll events to track the dragged row while the list scrolls.
        recyclerView.setOnScrollListener(dragSortRecycler.getScrollListener());

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (adapter != null) {
            // Lets the adapter drop its activity and image cache when the view goes away.
            adapter.releaseActivityReference();
        }
    }

    public MainActivity getMainActivity() {
        return ((MainActivity) getActivity());
    }

    public void refresh() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    public void scrollToPlayingItem() {
        // Scrolls only when the playing row is not fully visible, putting its top at half the
        // list's height so it lands near the middle.
        if (adapter.playingPosition < llm.findFirstCompletelyVisibleItemPosition() ||
                adapter.playingPosition > llm.findLastCompletelyVisibleItemPosition()) {
            llm.scrollToPositionWithOffset(adapter.playingPosition, llm.getHeight() / 2);
        }
    }

    public void setPlayingPosition(int position) {
        // Skips redundant rebinds and scrolling when the position has not changed.
        if (position != adapter.playingPosition) {
            adapter.setPlayingPosition(position);
            scrollToPlayingItem();
        }
    }

    @Override
    public void onClick(int position) {
        // Play the item in the list.
        getMainActivity().playItem(position, false);
    }
}
