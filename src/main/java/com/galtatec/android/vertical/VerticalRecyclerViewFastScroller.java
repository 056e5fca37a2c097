/*
 * Keeps a handle on a bar beside a RecyclerView in step with the list's scrolling, and lets a
 * finger on the bar scroll the list. The list reports its scrolling through the listener from
 * getOnScrollListener, which moves the handle by the offset-based progress. A touch works the
 * other way: it turns the finger's height into a progress, scrolls to the matching adapter
 * position, moves the handle and names that position's section. The dragging flag, shared by both
 * paths, keeps list callbacks from moving the handle while a finger holds it. setRecyclerView must
 * be called first, and the list needs a LinearLayoutManager.
 */
package com.galtatec.android.vertical;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.SectionIndexer;

import com.galtatec.android.R;
import com.galtatec.android.RecyclerViewScroller;
import com.galtatec.android.calculation.progress.TouchableScrollProgressCalculator;
import com.galtatec.android.sectionindicator.title.SectionTitleIndicator;

/**
 * A bar beside a RecyclerView with a handle that follows the list's scrolling. Dragging the
 * handle scrolls the list, and while it is dragged the section indicator shows the section
 * (from the adapter's SectionIndexer) of the position it points at.
 */
public class VerticalRecyclerViewFastScroller extends FrameLayout implements RecyclerViewScroller {

    private final View handle;
    private RecyclerView recyclerView;
    private SectionTitleIndicator sectionIndicator;
    private boolean dragging = false;

    /** Progress from 0 to 1, from the list's scroll offset or from the finger on the bar. */
    private final TouchableScrollProgressCalculator progressCalculator = new TouchableScrollProgressCalculator() {
        @Override
        public float calculateScrollProgress(RecyclerView recyclerView) {
            // The range is how far the content can scroll: with a scroll range of 5000 and an
            // extent of 1000 it is 4000, so an offset of 2000 gives 0.5. A list that fits on
            // screen has a range of 0 or less and gets 0, and min caps the result at 1.
            int range = recyclerView.computeVerticalScrollRange() - recyclerView.computeVerticalScrollExtent();
            return range <= 0 ? 0 : Math.min(1, (float) recyclerView.computeVerticalScrollOffset() / range);
        }

        @Override
        public float calculateScrollProgress(MotionEvent ev) {
            // The handle's top can travel over the bar's height less its own, and the finger is
            // taken as the handle's centre: with a bar of 1048 and a handle of 48, the travel is
            // 1000 and a finger at 524 gives (524 - 24) / 1000 = 0.5, clamped to 0..1.
            float travel = getHeight() - handle.getHeight();
            return travel <= 0 ? 0 : Math.max(0, Math.min(1, (ev.getY() - handle.getHeight() / 2f) / travel));
        }
    };

    private final RecyclerView.OnScrollListener onScrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            // While a finger drags, scrollToPositionWithOffset also fires this callback, and the
            // offset-based progress can differ from the finger's, so the handle would jump away
            // from it.
            if (!dragging) moveHandle(progressCalculator.calculateScrollProgress(recyclerView));
        }
    };

    public VerticalRecyclerViewFastScroller(Context context, AttributeSet attrs) {
        super(context, attrs);
        handle = new View(context);
        handle.setBackgroundColor(getResources().getColor(R.color.control_on));
        int handleHeight = (int) (48 * getResources().getDisplayMetrics().density);
        addView(handle, new LayoutParams(LayoutParams.MATCH_PARENT, handleHeight));
    }

    @Override
    public void setRecyclerView(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
    }

    public void setSectionIndicator(SectionTitleIndicator sectionIndicator) {
        this.sectionIndicator = sectionIndicator;
    }

    @Override
    public RecyclerView.OnScrollListener getOnScrollListener() {
        return onScrollListener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false on the down event means this view gets no more events from that gesture.
        if (recyclerView == null) return false;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                // A down event scrolls as well, so a tap on the bar jumps the list straight to
                // that point.
                dragging = true;
                scrollTo(progressCalculator.calculateScrollProgress(event), true);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                // Only scrollTo shows the indicator, so it is hidden again here once the finger
                // lifts.
                if (sectionIndicator != null) sectionIndicator.setVisibility(INVISIBLE);
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    /** Scrolls the list to progress pos (0 to 1) and names the section there. */
    @Override
    public void scrollTo(float pos, boolean changeHandlePos) {
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter == null || adapter.getItemCount() == 0) return;
        // The progress maps onto the item indices: with 101 items, 0.5 gives round(50) = 50, and 1
        // gives the last item.
        int position = Math.round(pos * (adapter.getItemCount() - 1));
        ((LinearLayoutManager) recyclerView.getLayoutManager()).scrollToPositionWithOffset(position, 0);
        if (changeHandlePos) moveHandle(pos);
        if (sectionIndicator != null && adapter instanceof SectionIndexer) {
            SectionIndexer indexer = (SectionIndexer) adapter;
            // The section shown is the one holding the position just scrolled to, not the first
            // visible row.
            sectionIndicator.setSection(indexer.getSections()[indexer.getSectionForPosition(position)]);
            sectionIndicator.setProgress(pos);
            sectionIndicator.setVisibility(VISIBLE);
        }
    }

    private void moveHandle(float progress) {
        // This is the inverse of the finger's mapping: progress 0.5 on a bar of 1048 with a handle
        // of 48 puts the handle's top at 500.
        handle.setY(progress * (getHeight() - handle.getHeight()));
    }
}
