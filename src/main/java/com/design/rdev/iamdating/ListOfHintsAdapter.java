/*
 * Feeds an array of hint strings to a list view, one text row per string, with each row inflated
 * fresh from the hint layout.
 */
package com.design.rdev.iamdating;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

public class ListOfHintsAdapter extends BaseAdapter {

    Context mContext;
    private String [] ListOfHints;

    public ListOfHintsAdapter(Context context, String [] hints) {
        mContext=context;
        ListOfHints=hints;
    }

    @Override
    public int getCount() {
        return ListOfHints.length;
    }

    @Override
    public Object getItem(int position) {
        // Returns the position rather than the hint text.
        return position;
    }

    @Override
    @SuppressLint("ViewHolder")
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater layoutInflater=LayoutInflater.from(mContext);
        View v=layoutInflater.inflate(R.layout.list_of_hints_layout, parent,false);
        TextView tv_hint=v.findViewById(R.id.tv_hint);
        tv_hint.setText(ListOfHints[position]);
        return v;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
}
