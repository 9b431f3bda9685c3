/*
 * Plain data holder pairing a reading flag with a message count, with an empty constructor and
 * get/set pairs so it can be filled one field at a time.
 */
package com.design.rdev.iamdating;

public class UserActivityHelperObject {
    private int msg_count;
    private boolean reading;

    public UserActivityHelperObject(){

    }

    public UserActivityHelperObject(boolean reading,int msg_count){
        this.reading = reading;
        this.msg_count = msg_count;
    }

    public boolean isReading() {
        return reading;
    }

    public void setReading(boolean reading) {
        this.reading = reading;
    }

    public int getMsg_count() {
        return msg_count;
    }

    public void setMsg_count(int msg_count) {
        this.msg_count = msg_count;
    }
}
