/*
 * Plain data holder pairing a user id with a blocked_by value, with an empty constructor and
 * bean-style getters and setters of the kind reflective mappers use.
 */
package com.design.rdev.iamdating;

public class BlockedHelper {

    private String id;
    private String blocked_by;

    public BlockedHelper(){

    }

    public BlockedHelper(String id, String blocked_by) {
        this.id = id;
        this.blocked_by = blocked_by;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getBlocked_by() { return blocked_by; }

    public void setBlocked_by(String blocked_by) { this.blocked_by = blocked_by; }
}
