/*
 * Feeds an ExpandableListView from a list of ExLabelItemData groups, each carrying its own
 * ExChildData rows. Group rows show the label text. Child rows show a title, a Spinner filled with
 * the child's option strings through ListAdapter, and an image button with the child's drawable.
 * Counts and items are looked up by position, and the ids are the positions themselves.
 */
package com.design.rdev.iamdating;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.design.rdev.iamdating.AdapterClasses.ListAdapter;

import java.util.ArrayList;

/**
 * An adapter for ExpandableListView.
 */
public class ExListAdapter implements ExpandableListAdapter {

    Context mContext;
    ArrayList<ExLabelItemData> label;
    ArrayList<ExChildData> childData;

    public ExListAdapter(Context context, ArrayList<ExLabelItemData> label, ArrayList<ExChildData> childData) {
        mContext = context;
        this.label = label;
        this.childData = childData;
    }

    @Override
    public void registerDataSetObserver(DataSetObserver dataSetObserver) {

    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver dataSetObserver) {

    }

    @Override
    public int getGroupCount() {
        return label.size();
    }

    @Override
    public int getChildrenCount(int i) {
        // Children come from the group's own list; a group index out of range throws from
        // ArrayList.get.
        return label.get(i).getChildData().size();
    }

    @Override
    public Object getGroup(int i) {
        return label.get(i);
    }

    @Override
    public Object getChild(int i, int i1) {
        return label.get(i).getChildData().get(i1);
    }

    @Override
    public long getGroupId(int i) {
        // Ids are plain positions: a child's id is its index within its group, so children at the
        // same index in different groups share an id.
        return i;
    }

    @Override
    public long getChildId(int i, int i1) {
        return i1;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getGroupView(int i, boolean b, View view, ViewGroup viewGroup) {
        ExLabelItemData item = (ExLabelItemData)getGroup(i);
        LayoutInflater inflater = LayoutInflater.from(mContext);
        // A new row is inflated on every call; the recycled view passed in is replaced, not
        // reused.
        view = inflater.inflate(R.layout.ex_label_layout, viewGroup, false);


        // The label text goes into the view with id btn_search_settings in ex_label_layout.
        TextView textView = (TextView)view.findViewById(R.id.btn_search_settings);
        textView.setText(item.getLabelName());
        return view;
    }

    @Override
    public View getChildView(int i, int i1, boolean b, View view, ViewGroup viewGroup) {

        ExChildData child = (ExChildData)getChild(i, i1);


        LayoutInflater inflater = LayoutInflater.from(mContext);
        view = inflater.inflate(R.layout.expandable_list_options_list, viewGroup, false);

        TextView setting_title = (TextView) view.findViewById(R.id.tv_setting_title);
        Spinner setting_options = (Spinner) view.findViewById(R.id.spinner_setting) ;
        ImageButton imageButton = (ImageButton)view.findViewById(R.id.btn_setting);

        String title = child.getTitle();
        String[] data = child.getData();
        Drawable drwable = child.getResource();

        setting_title.setText(title);
        // Each child row gets a new ListAdapter over the child's option array, using
        // spinner_layout for its items.
        setting_options.setAdapter(new ListAdapter(mContext, R.layout.spinner_layout, data));
        imageButton.setImageDrawable(drwable);


        return view;
    }


    @Override
    public boolean isChildSelectable(int i, int i1) {
        return true;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEmpty() {
        // Reports non-empty in every case, even when the label list has no groups.
        return false;
    }

    @Override
    public void onGroupExpanded(int i) {

    }

    @Override
    public void onGroupCollapsed(int i) {

    }

    @Override
    public long getCombinedChildId(long l, long l1) {
        // Every combined child id and combined group id is 0 here.
        return 0;
    }

    @Override
    public long getCombinedGroupId(long l) {
        return 0;
    }
}
