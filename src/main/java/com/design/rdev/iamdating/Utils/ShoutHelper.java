/*
 * A Firebase bean: the empty constructor and the accessor pairs map it to the children date, text,
 * uid and attachment.
 */
package com.design.rdev.iamdating.Utils;

/**
 * One shout, pushed under shouts/: date ("dd/MM/yyyy-HH:mm:ss"), text, the shouter's uid and an
 * attachment URL ("" when there is none).
 */
public class ShoutHelper {

    private String date;
    private String text;
    private String uid;
    private String attachment;

    public ShoutHelper() {

    }

    /**
     * All four arguments are Strings in the order date, text, uid, attachment, so swapping two of
     * them still compiles and stores the values under the wrong children.
     */
    public ShoutHelper(String date, String text, String uid, String attachment) {
        this.date = date;
        this.text = text;
        this.uid = uid;
        this.attachment = attachment;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getAttachment() {
        return attachment;
    }

    public void setAttachment(String attachment) {
        this.attachment = attachment;
    }
}
