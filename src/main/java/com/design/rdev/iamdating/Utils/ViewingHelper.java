package com.design.rdev.iamdating.Utils;

/**
 * One profile view, stored at views/<own_id>/my_views/<other_id> (acknowledged = true, the
 * viewer's own copy) and at views/<own_id>/who_viewed_me/<other_id> (acknowledged = false until
 * the viewed user has seen it). The no-argument constructor and the bean accessors let Firebase
 * map it to the children date, anonymous, own_id, other_id and acknowledged.
 */
public class ViewingHelper {

    private String date;
    private boolean anonymous;
    private String own_id;
    private String other_id;
    private boolean acknowledged;

    public ViewingHelper() {

    }

    public ViewingHelper(String date, boolean anonymous, String own_id, String other_id, boolean acknowledged) {
        this.date = date;
        this.anonymous = anonymous;
        this.own_id = own_id;
        this.other_id = other_id;
        this.acknowledged = acknowledged;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public boolean isAnonymous() {
        return anonymous;
    }

    public void setAnonymous(boolean anonymous) {
        this.anonymous = anonymous;
    }

    public String getOwn_id() {
        return own_id;
    }

    public void setOwn_id(String own_id) {
        this.own_id = own_id;
    }

    public String getOther_id() {
        return other_id;
    }

    public void setOther_id(String other_id) {
        this.other_id = other_id;
    }

    public boolean isAcknowledged() {
        return acknowledged;
    }

    public void setAcknowledged(boolean acknowledged) {
        this.acknowledged = acknowledged;
    }
}
