package com.design.rdev.iamdating;

/**
 * Profile-visit notification record, written to <view_notf_node>/<visited uid>: who visited
 * (uid), when (date, time), the visited user's FCM token and a read flag ("no" when written).
 * The likes, favourites and requests notification nodes use the same child names token and uid.
 */
public class VisitorObject {

    private String uid;
    private String date;
    private String time;
    private String token;
    private String read;

    public VisitorObject() {

    }

    public VisitorObject(String uid, String date, String time, String token, String read) {
        this.uid = uid;
        this.date = date;
        this.time = time;
        this.token = token;
        this.read = read;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getRead() {
        return read;
    }

    public void setRead(String read) {
        this.read = read;
    }
}
