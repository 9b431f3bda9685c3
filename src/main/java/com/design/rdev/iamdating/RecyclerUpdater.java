/*
 * Compares the old and new photo lists for DiffUtil. A null list counts as empty. Rows are matched
 * by URL, and a matched row counts as changed when its upload time stamp or main flag differs.
 */
package com.design.rdev.iamdating;

import android.support.v7.util.DiffUtil;

import java.util.ArrayList;

/**
 * DiffUtil callback for the photo list (PhotosHelper is package-private, so this class lives in
 * the same package). Photos are the same item when their URL matches.
 */
public class RecyclerUpdater extends DiffUtil.Callback {

    private ArrayList<PhotosHelper> oldList;
    private ArrayList<PhotosHelper> newList;

    public RecyclerUpdater(ArrayList<PhotosHelper> oldList, ArrayList<PhotosHelper> newList) {
        this.oldList = oldList;
        this.newList = newList;
    }

    @Override
    public int getOldListSize() {
        // The size is 0 for a null list, so DiffUtil never calls the get methods below on it.
        return oldList == null ? 0 : oldList.size();
    }

    @Override
    public int getNewListSize() {
        return newList == null ? 0 : newList.size();
    }

    @Override
    public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
        return same(oldList.get(oldItemPosition).getPhoto_url(), newList.get(newItemPosition).getPhoto_url());
    }

    @Override
    public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
        PhotosHelper o = oldList.get(oldItemPosition);
        PhotosHelper n = newList.get(newItemPosition);
        // A photo that only changed its main flag or time stamp is reported as changed and
        // rebound, not removed and reinserted.
        return same(o.getPhoto_url(), n.getPhoto_url())
                && same(o.getUpload_time_stamp(), n.getUpload_time_stamp())
                && o.isMain() == n.isMain();
    }

    private static boolean same(Object a, Object b) {
        // Null-safe equality: two nulls count as equal, and a null against a value does not.
        return a == null ? b == null : a.equals(b);
    }
}
