/*
 * A plain Firebase bean. The no-argument constructor and the getter/setter pairs let Firebase map
 * a snapshot's children onto the fields by property name. The child names come from the accessors:
 * getBackground_color maps to "background_color", getTextColor to "textColor" and isOnline to
 * "online". Renaming an accessor therefore renames its child; old data would then not load, and
 * writes that use the resource-named children would no longer match.
 */
package com.design.rdev.iamdating.Utils;

/**
 * A user's chat profile at chat_users_data/<uid>. The colours are "r,g,b" strings; their bean
 * names (textColor, background_color, message_text_color) are also the values of the string
 * resources chat_text_color, chat_bg_color and chat_msg_color, which Chat writes as children.
 * ChatActivity writes the child "online" directly.
 */
public class MainChatHelper {

    private String uid;
    private String nickname;
    private String timestamp;
    private String gender;
    private String role;
    private boolean online;
    private boolean banned;
    /**
     * Age is stored as a String, not a number.
     */
    private String age;
    private String country;
    private String textColor;
    private String background_color;
    private String level;
    private String message_text_color;
    private boolean vip;

    /**
     * Firebase needs this empty constructor to create the object before it fills the fields
     * through the setters.
     */
    public MainChatHelper() {

    }

    /**
     * Fourteen positional arguments, many of them Strings: textColor is the 10th, background_color
     * the 11th and message_text_color the 13th. Swapping two String arguments still compiles and
     * silently stores values under the wrong children.
     */
    public MainChatHelper(String uid, String nickname, String timestamp, String gender, String role,
                          boolean online, boolean banned, String age, String country, String textColor,
                          String background_color, String level, String message_text_color, boolean vip) {
        this.uid = uid;
        this.nickname = nickname;
        this.timestamp = timestamp;
        this.gender = gender;
        this.role = role;
        this.online = online;
        this.banned = banned;
        this.age = age;
        this.country = country;
        this.textColor = textColor;
        this.background_color = background_color;
        this.level = level;
        this.message_text_color = message_text_color;
        this.vip = vip;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public String getRole() {
        return role;
    }

    public void setRole(String role) {
        this.role = role;
    }

    /**
     * Because the accessor uses the "is" prefix, Firebase maps the boolean to the child "online",
     * the same key that ChatActivity writes directly.
     */
    public boolean isOnline() {
        return online;
    }

    public void setOnline(boolean online) {
        this.online = online;
    }

    public boolean isBanned() {
        return banned;
    }

    public void setBanned(boolean banned) {
        this.banned = banned;
    }

    public String getAge() {
        return age;
    }

    public void setAge(String age) {
        this.age = age;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getTextColor() {
        return textColor;
    }

    public void setTextColor(String textColor) {
        this.textColor = textColor;
    }

    public String getBackground_color() {
        return background_color;
    }

    public void setBackground_color(String background_color) {
        this.background_color = background_color;
    }

    public String getLevel() {
        return level;
    }

    public void setLevel(String level) {
        this.level = level;
    }

    public String getMessage_text_color() {
        return message_text_color;
    }

    public void setMessage_text_color(String message_text_color) {
        this.message_text_color = message_text_color;
    }

    /**
     * Maps to the child "vip"; like online and banned it is a primitive, so a missing child leaves
     * it false.
     */
    public boolean isVip() {
        return vip;
    }

    public void setVip(boolean vip) {
        this.vip = vip;
    }
}
