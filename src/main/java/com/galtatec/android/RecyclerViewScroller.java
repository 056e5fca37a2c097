/*
 * Lets a scroller attach to a RecyclerView, supply its scroll listener and jump to a position.
 */
package com.galtatec.android;

import android.support.v7.widget.RecyclerView;

public interface RecyclerViewScroller {

    public void setRecyclerView(RecyclerView recyclerView);

    public RecyclerView.OnScrollListener getOnScrollListener();

    public void scrollTo(float pos, boolean changeHandlePos);
}
