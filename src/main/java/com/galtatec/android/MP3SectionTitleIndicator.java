/*
 * Section-title popup for the fast scroller that shows each section's String as its title text.
 * The constructors forward to the superclass so the view can be inflated from a layout.
 */
package com.galtatec.android;

import android.content.Context;
import android.util.AttributeSet;

import com.galtatec.android.sectionindicator.title.SectionTitleIndicator;

public class MP3SectionTitleIndicator
        extends SectionTitleIndicator<String> {
    
    public MP3SectionTitleIndicator(Context context) {
        super(context);
    }

    public MP3SectionTitleIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MP3SectionTitleIndicator(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setSection(String section) {
    	setTitleText(section);
    }

}
