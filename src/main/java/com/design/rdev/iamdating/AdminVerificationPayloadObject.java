package com.design.rdev.iamdating;

/**
 * Verification result notification, written by AdminCP to
 * <admin_notifications_node>/<admin_verificationsNotifications_node>/<uid>: the date
 * ("dd/MM/yyyy HH:mm:ss"), the message for the user and the user's FCM token (child "token",
 * as in the other notification nodes).
 */
public class AdminVerificationPayloadObject {

    private String date;
    private String message;
    private String token;

    public AdminVerificationPayloadObject() {

    }

    public AdminVerificationPayloadObject(String date, String message, String token) {
        this.date = date;
        this.message = message;
        this.token = token;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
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
}
