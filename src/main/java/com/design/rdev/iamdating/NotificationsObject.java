package com.design.rdev.iamdating;

/**
 * New-message notification record, written to <msg_notf_node>/<recipient uid>: date, time, the
 * message text, the recipient's FCM token, the sender's uid and a read flag. read is a String
 * ("no" when written); ConversationView sets the child read to "yes" directly.
 */
public class NotificationsObject {

    private String date;
    private String time;
    private String message;
    private String token;
    private String uid;
    private String read;

    public NotificationsObject() {

    }

    public NotificationsObject(String date, String time, String message, String token, String uid, String read) {
        this.date = date;
        this.time = time;
        this.message = message;
        this.token = token;
        this.uid = uid;
        this.read = read;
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

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getRead() {
        return read;
    }

    public void setRead(String read) {
        this.read = read;
    }
}
