/*
 * Shows a list of colour swatches, one per entry of a string array. Each entry is an "r,g,b"
 * triple that colorItems splits and parses into three ints, and getView sets those as the
 * background of the row's tv_color view. getView ignores convertView and inflates a new row on
 * every call.
 */
package com.design.rdev.iamdating.AdapterClasses;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.design.rdev.iamdating.R;

public class ColorListAdapter extends BaseAdapter {

    Context mContext;
    int layout;
    String[] color_values;

    public ColorListAdapter(Context context, int layout, String[] color_value){
        this.mContext = context;
        this.layout = layout;
        this.color_values = color_value;
    }

    @Override
    public int getCount() {
        return color_values.length;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View view = LayoutInflater.from(mContext).inflate(layout, parent, false);
        TextView colorText = (TextView)view.findViewById(R.id.tv_color);
        colorText.setBackgroundColor(Color.rgb(colorItems(position)[0],
                colorItems(position)[1], colorItems(position)[2]));

        return view;
    }

    // Parses an "r,g,b" entry into its three components
    public int[] colorItems(int position){
        // For "255,0,128" this gives {255,0,128}. An entry with fewer than three comma-separated
        // parts, or with non-numeric text, throws here while the row is being drawn.
        String[] values = color_values[position].split(",");
        return new int[]{Integer.parseInt(values[0]),
                Integer.parseInt(values[1]), Integer.parseInt(values[2])};
    }
}
