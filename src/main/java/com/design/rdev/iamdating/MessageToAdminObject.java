/*
 * Carries a user id and two flags, verificationComplete and verified, as a bean with a no-argument
 * constructor and accessors for reflective mapping.
 */
package com.design.rdev.iamdating;

public class MessageToAdminObject {
    private String UserId;
    private boolean verificationComplete;
    private boolean verified;

    /**
     * Leaves the id null and both flags false until the setters are called.
     */
    public MessageToAdminObject() {
    }

    public MessageToAdminObject(String userId, boolean verificationComplete, boolean verified) {
        UserId = userId;
        this.verificationComplete = verificationComplete;
        this.verified = verified;
    }

    public String getUserId() {
        return UserId;
    }

    public void setUserId(String userId) {
        UserId = userId;
    }

    public boolean isVerificationComplete() {
        return verificationComplete;
    }

    public void setVerificationComplete(boolean verificationComplete) {
        this.verificationComplete = verificationComplete;
    }

    public boolean isVerified() {
        return verified;
    }

    public void setVerified(boolean verified) {
        this.verified = verified;
    }
}
