package com.galtatec.android;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.ArrayList;

/**
 * One drawer row per title. The activated row layout shows the row that the list checks.
 */
public class NavDrawerListAdapter extends ArrayAdapter<String> {

    public NavDrawerListAdapter(Context context, ArrayList<String> titles) {
        super(context, android.R.layout.simple_list_item_activated_1, titles);
    }
}
