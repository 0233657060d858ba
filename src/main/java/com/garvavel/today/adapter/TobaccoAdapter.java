/*
 * Adapts TobaccoData to two-line rows, showing the index on top and the time below.
 */
package com.garvavel.today.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.garvavel.today.data.TobaccoData;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

/**
 * A row per entry: its number and its time.
 */
public class TobaccoAdapter extends ArrayAdapter<TobaccoData> {
    /**
     * SimpleDateFormat is not thread-safe; it is only used from getView on the UI thread. HH gives
     * 24-hour times such as 21:05.
     */
    private SimpleDateFormat sdf_time = new SimpleDateFormat("HH:mm");

    public TobaccoAdapter(Context context, ArrayList<TobaccoData> list) {
        // text1 is passed so ArrayAdapter fills it with toString(), which getView then overwrites.
        super(context, android.R.layout.simple_list_item_2, android.R.id.text1, list);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        TobaccoData data = getItem(position);
        ((TextView) view.findViewById(android.R.id.text1)).setText(String.valueOf(data.getIndex()));
        ((TextView) view.findViewById(android.R.id.text2)).setText(sdf_time.format(data.getTime()));
        return view;
    }
}
