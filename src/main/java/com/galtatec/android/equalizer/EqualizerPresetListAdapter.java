package com.galtatec.android.equalizer;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.galtatec.android.R;

import java.util.ArrayList;

/**
 * Rows of the preset titles, over the caller's list itself, with the selected preset marked.
 */
public class EqualizerPresetListAdapter extends ArrayAdapter<String> {

    private int selectedIndex = 0;

    public EqualizerPresetListAdapter(Context context, ArrayList<String> titles) {
        super(context, android.R.layout.simple_list_item_1, titles);
    }

    /** Marks the preset at index and redraws the rows, so titles refilled in place show too. */
    public void setSelectedIndex(int index) {
        selectedIndex = index;
        notifyDataSetChanged();
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = super.getView(position, convertView, parent);
        row.setBackgroundColor(position == selectedIndex
                ? getContext().getResources().getColor(R.color.cardview_pressed_color) : 0);
        return row;
    }
}
