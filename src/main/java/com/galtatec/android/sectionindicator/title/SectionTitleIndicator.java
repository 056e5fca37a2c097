package com.galtatec.android.sectionindicator.title;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.galtatec.android.R;

/**
 * The popup beside a fast scroller that names the section being scrolled to. It stays hidden
 * until the scroller shows it, and moves along its parent's height with the scroll progress.
 */
public abstract class SectionTitleIndicator<T> extends TextView {

    public SectionTitleIndicator(Context context) {
        this(context, null);
    }

    public SectionTitleIndicator(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SectionTitleIndicator(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setBackgroundColor(getResources().getColor(R.color.panel));
        setTextColor(getResources().getColor(R.color.panel_text));
        setTextSize(24);
        setGravity(Gravity.CENTER);
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        setPadding(padding, padding / 2, padding, padding / 2);
        setVisibility(View.INVISIBLE);
    }

    public abstract void setSection(T section);

    public void setTitleText(String title) {
        setText(title);
    }

    /** Places the popup at progress (0 to 1) of its parent's height. */
    public void setProgress(float progress) {
        View parent = (View) getParent();
        if (parent != null) setY(progress * (parent.getHeight() - getHeight()));
    }
}
