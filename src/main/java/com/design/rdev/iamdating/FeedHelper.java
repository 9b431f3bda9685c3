package com.design.rdev.iamdating;

/**
 * One chat-room message pushed under a room's feed node: the text, its time stamp
 * ("HH:mm:ss - dd/MM/yyyy"), the sender's uid and whether the chat bot wrote it.
 */
public class FeedHelper {

    private String text;
    private String timeStamp;
    private String uid;
    private boolean bot;

    public FeedHelper() {

    }

    public FeedHelper(String text, String timeStamp, String uid, boolean bot) {
        this.text = text;
        this.timeStamp = timeStamp;
        this.uid = uid;
        this.bot = bot;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(String timeStamp) {
        this.timeStamp = timeStamp;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public boolean isBot() {
        return bot;
    }

    public void setBot(boolean bot) {
        this.bot = bot;
    }
}
