package com.design.rdev.iamdating;

import android.support.v7.util.DiffUtil;

import com.design.rdev.iamdating.Utils.Registration;

import java.util.ArrayList;

/**
 * DiffUtil callback for the search results. Note the argument order: the new list first, then
 * the list currently shown. Rows are the same user when their user_Id matches; their contents
 * are the same when the fields a result row shows are equal.
 */
public class SearchUpdater extends DiffUtil.Callback {

    private ArrayList<Registration> newList;
    private ArrayList<Registration> oldList;

    public SearchUpdater(ArrayList<Registration> newList, ArrayList<Registration> oldList) {
        this.newList = newList;
        this.oldList = oldList;
    }

    @Override
    public int getOldListSize() {
        return oldList == null ? 0 : oldList.size();
    }

    @Override
    public int getNewListSize() {
        return newList == null ? 0 : newList.size();
    }

    @Override
    public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
        return same(oldList.get(oldItemPosition).getUser_Id(), newList.get(newItemPosition).getUser_Id());
    }

    @Override
    public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
        Registration o = oldList.get(oldItemPosition);
        Registration n = newList.get(newItemPosition);
        return same(o.getUser_Id(), n.getUser_Id())
                && same(o.getNickname(), n.getNickname())
                && same(o.getPhoto_url(), n.getPhoto_url())
                && same(o.getAge(), n.getAge())
                && same(o.getLooking_for(), n.getLooking_for())
                && o.getLikes() == n.getLikes()
                && o.isVip() == n.isVip()
                && o.isStatus() == n.isStatus();
    }

    private static boolean same(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
