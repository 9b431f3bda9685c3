/*
 * Backs a list with a fixed array of option strings, inflating the given layout for each row and
 * putting the option into its tv_option TextView as both text and tag.
 */
package com.design.rdev.iamdating.AdapterClasses;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.design.rdev.iamdating.R;

public class OptionsList extends BaseAdapter {
    Context mContext;
    private int mLayout;
    private String[] options;

    public OptionsList(Context mContext, int mLayout, String[] options) {
        this.mContext = mContext;
        this.mLayout = mLayout;
        this.options = options;
    }

    @Override
    public int getCount() {
        return options.length;
    }

    @Override
    public Object getItem(int position) {
        // Returns null for every position; callers get the chosen option from the TextView's tag
        // or from the array.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @SuppressLint("ViewHolder")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A fresh view is inflated on each call and convertView is never reused, which is what the
        // ViewHolder lint suppression covers.
        View v = LayoutInflater.from(mContext).inflate(mLayout, parent, false);
        TextView tv_option = v.findViewById(R.id.tv_option);
        tv_option.setText(options[position]);
        // The tag holds the same string as the text, so a click handler can read the option
        // straight from the view.
        tv_option.setTag(options[position]);
        return v;
    }
}
