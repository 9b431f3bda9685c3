/*
 * Shows an array of strings as a plain list, inflating the given layout for each row and ignoring
 * convertView. Each string goes into the row's tv_item view both as its text and as its tag.
 * getItem returns null, so code that holds a row reaches its value through the position or that
 * tag.
 */
package com.design.rdev.iamdating.AdapterClasses;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.design.rdev.iamdating.R;

public class ListAdapter extends BaseAdapter{

    Context mContext;
    int mLayout;
    String[] mArray_items;

    public ListAdapter(Context mContext, int mLayout, String[] array_items){
        this.mContext = mContext;
        this.mLayout = mLayout;
        this.mArray_items = array_items;
    }

    @Override
    public int getCount() {
        return mArray_items.length;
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

        View view = LayoutInflater.from(mContext).inflate(mLayout, parent, false);
        TextView tv_items = (TextView)view.findViewById(R.id.tv_item);
        tv_items.setText(mArray_items[position]);
        // The tag carries the same string, so the value can be read back from the view alone.
        tv_items.setTag(mArray_items[position]);
        return view;
    }
}
