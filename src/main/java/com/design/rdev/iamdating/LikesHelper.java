package com.design.rdev.iamdating;

/**
 * One like or favourite, stored under <likes|favs>/<owner>/<my list|who list>/<other uid>.
 * visible is true on the giver's own copy and false on the receiver's copy until it is revealed
 * (the adapters write the child "visible" directly, so the bean name must stay visible).
 */
public class LikesHelper {

    private String uid;
    private String timeStamp;
    private boolean visible;

    public LikesHelper() {

    }

    public LikesHelper(String uid, String timeStamp, boolean visible) {
        this.uid = uid;
        this.timeStamp = timeStamp;
        this.visible = visible;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(String timeStamp) {
        this.timeStamp = timeStamp;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }
}
