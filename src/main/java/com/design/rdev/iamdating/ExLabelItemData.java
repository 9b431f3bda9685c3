/*
 * Holds one group of the expandable settings list: a header label and the ExChildData rows shown
 * under it, as read by ExListAdapter.
 */
package com.design.rdev.iamdating;

import java.util.ArrayList;

/**
 * A group item of the data of ExpandableListView.
 */
public class ExLabelItemData {
    private String labelName;
    private ArrayList<ExChildData> childData;

    public ExLabelItemData(String labelName, ArrayList<ExChildData> childData) {
        this.labelName = labelName;
        this.childData = childData;
    }

    public String getLabelName() {
        return labelName;
    }

    public void setLabelName(String labelName) {
        this.labelName = labelName;
    }

    /**
     * Returns the stored list itself, so edits made through it change what the adapter counts and
     * shows.
     */
    public ArrayList<ExChildData> getChildData() {
        return childData;
    }

    public void setChildData(ArrayList<ExChildData> childData) {
        this.childData = childData;
    }
}
