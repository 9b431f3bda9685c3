/*
 * Holds one conversation entry as plain mutable fields: a message text with its date and time
 * strings, the nickname and conv_with labels, the two participant ids and a read flag. Values go
 * in through the all-argument constructor or the setters and come back unchanged through the
 * getters, with no validation, so nulls and empty strings pass straight through.
 */
package com.design.rdev.iamdating.Utils;

public class ConversationHelper {

    private String date;
    private String time;
    private String text;
    private String nickname;
    private String conv_with;
    private String own_id;
    private String other_id;
    private boolean read;

    /**
     * Leaves every String field null and read false until the setters run.
     */
    public ConversationHelper() {

    }

    /**
     * Arguments are assigned in declaration order; all but the last are Strings, so two swapped
     * arguments still compile and land in each other's fields.
     */
    public ConversationHelper(String date, String time, String text, String nickname, String conv_with, String own_id, String other_id, boolean read) {
        this.date = date;
        this.time = time;
        this.text = text;
        this.nickname = nickname;
        this.conv_with = conv_with;
        this.own_id = own_id;
        this.other_id = other_id;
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

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getConv_with() {
        return conv_with;
    }

    public void setConv_with(String conv_with) {
        this.conv_with = conv_with;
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

    public boolean isRead() {
        return read;
    }

    public void setRead(boolean read) {
        this.read = read;
    }
}
