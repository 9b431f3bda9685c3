package com.design.rdev.iamdating;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Shows admin node fields, one row per "name:value" string.
 */
public class NodeUpdateList extends BaseAdapter{
    Context context;
    ArrayList<String> listArray_items;
    int layout;

    public NodeUpdateList(Context context, ArrayList<String> listArray_items, int layout) {
        this.context = context;
        this.listArray_items = listArray_items;
        this.layout = layout;
    }

    @Override
    public int getCount() {
        return listArray_items.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the position, not the string at that position.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        LayoutInflater inflater = LayoutInflater.from(context);
        // A new row is inflated on every call; convertView and the layout field are not used.
        convertView = inflater.inflate(R.layout.admin_cp_node_update_list, parent, false);

        TextView tv_name = convertView.findViewById(R.id.tv_name);
        TextView tv_value = convertView.findViewById(R.id.tv_value);

        // Each item is stored as "name:value"
        String name_value[] = listArray_items.get(position).split(":");

        // Every item needs at least one colon. Text after a second colon is dropped, so
        // "port:80:x" shows "port" and "80".
        tv_name.setText(name_value[0]);
        tv_name.setTag(name_value[0]);

        tv_value.setText(name_value[1]);
        tv_value.setTag(name_value[1]);

        return convertView;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
}
