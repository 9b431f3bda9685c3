/*
 * Holds one request between two users, identified by own_id and other_id, with a date string,
 * three independent state flags (pending, rejected, action_complete) and two free-text fields.
 * Nothing here ties the flags together, so a request can be both pending and rejected unless
 * callers keep them consistent. The setters store values without checks.
 */
package com.design.rdev.iamdating.Utils;

public class RequestHelper {

    private String date;
    private String own_id;
    private String other_id;
    private boolean pending;
    private boolean rejected;
    private boolean action_complete;
    private String accepted_request_option;
    private String hints;

    /**
     * Starts with null strings and all three flags false.
     */
    public RequestHelper() {
    }

    /**
     * The first three and last two parameters are Strings and the middle three are booleans, so a
     * swapped pair within either group compiles and silently lands in the wrong field.
     */
    public RequestHelper(String date, String own_id, String other_id, boolean pending, boolean rejected, boolean action_complete, String accepted_request_option, String hints) {
        this.date = date;
        this.own_id = own_id;
        this.other_id = other_id;
        this.pending = pending;
        this.rejected = rejected;
        this.action_complete = action_complete;
        this.accepted_request_option = accepted_request_option;
        this.hints = hints;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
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

    public boolean isPending() {
        return pending;
    }

    public void setPending(boolean pending) {
        this.pending = pending;
    }

    public boolean isRejected() {
        return rejected;
    }

    public void setRejected(boolean rejected) {
        this.rejected = rejected;
    }

    public boolean isAction_complete() {
        return action_complete;
    }

    public void setAction_complete(boolean action_complete) {
        this.action_complete = action_complete;
    }

    public String getAccepted_request_option() {
        return accepted_request_option;
    }

    public void setAccepted_request_option(String accepted_request_option) {
        this.accepted_request_option = accepted_request_option;
    }

    public String getHints() {
        return hints;
    }

    public void setHints(String hints) {
        this.hints = hints;
    }
}
