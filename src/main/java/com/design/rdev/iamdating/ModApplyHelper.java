/*
 * Bean holding a user id, a mod name and a reason. It has a no-argument constructor and a getter
 * and setter for each field, the shape that bean mappers such as Firebase's need to read and write
 * it.
 */
package com.design.rdev.iamdating;

public class ModApplyHelper {
    private String uid,mod_name,reason;

    /**
     * An empty constructor is required for mapping; it leaves all three fields null.
     */
    public ModApplyHelper(){}

    public ModApplyHelper(String uid, String mod_name, String reason) {
        this.uid = uid;
        this.mod_name = mod_name;
        this.reason = reason;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getMod_name() {
        return mod_name;
    }

    public void setMod_name(String mod_name) {
        this.mod_name = mod_name;
    }

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }
}
