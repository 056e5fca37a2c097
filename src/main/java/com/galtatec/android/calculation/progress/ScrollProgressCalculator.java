package com.galtatec.android.calculation.progress;

import android.support.v7.widget.RecyclerView;

/**
 * Maps a RecyclerView's current scroll state to a float progress value.
 */
public interface ScrollProgressCalculator {

    /**
     * Calculate this progress based on a scroll event
     * */
    float calculateScrollProgress(RecyclerView recyclerView);
}
