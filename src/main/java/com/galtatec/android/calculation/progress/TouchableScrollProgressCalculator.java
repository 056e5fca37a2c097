package com.galtatec.android.calculation.progress;

import android.view.MotionEvent;

/**
 * Adds an overload so progress can also follow raw touch events.
 */
public interface TouchableScrollProgressCalculator extends ScrollProgressCalculator{

    /**
     * Calculate this progress based on a touch event
     * */
    float calculateScrollProgress(MotionEvent ev);
}
