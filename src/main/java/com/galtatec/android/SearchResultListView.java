/*
 * A vertical RecyclerView that creates its own search-result adapter from the hosting
 * MainActivity, attaches a fast scroller with a section title indicator, and forwards refresh and
 * release calls to that adapter. The context passed in must be a MainActivity, or the cast in the
 * constructor fails.
 */
package com.galtatec.android;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

import com.galtatec.android.vertical.VerticalRecyclerViewFastScroller;

public class SearchResultListView extends RecyclerView {

    protected SearchResultListAdapter adapter = null;

    public SearchResultListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        adapter = new SearchResultListAdapter((MainActivity) context);
        this.setHasFixedSize(true);
        SearchResultListView.this.setAdapter(adapter);
        LinearLayoutManager llm = new LinearLayoutManager(this.getContext());
        llm.setOrientation(LinearLayoutManager.VERTICAL);
        SearchResultListView.this.setLayoutManager(llm);
    }

    public void setFastScroller(VerticalRecyclerViewFastScroller fastScroller, MP3SectionTitleIndicator sectionTitleIndicator) {
        fastScroller.setRecyclerView(this);
        fastScroller.setSectionIndicator(sectionTitleIndicator);

        // Let the scroller follow the list when it scrolls
        this.removeOnScrollListener(null);
        this.addOnScrollListener(fastScroller.getOnScrollListener());
    }

    /**
     * The adapter is notified before the index is rebuilt. Pass true whenever the results changed,
     * so that section lookups match the new rows.
     */
    public void notifyDataSetChanged(boolean rebuildSectionIndex) {
        adapter.notifyDataSetChanged();
        if (rebuildSectionIndex) {
            adapter.buildSectionIndex();
        }
    }

    public void releaseActivityReference() {
        adapter.releaseActivityReference();
    }
}
