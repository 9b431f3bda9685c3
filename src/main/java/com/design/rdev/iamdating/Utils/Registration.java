/*
 * Holds a user's profile record as 27 mutable fields covering gender, location, photo, account
 * flags, counters, a notification token and coordinates. The all-argument constructor fills them
 * in one call, and afterwards each field is read or changed on its own. The getters and setters
 * only return or store the value, so no range, format or null checks happen here. Several
 * numeric-looking values (age, view_count, credit_amount, latitude, longitude) are kept as
 * Strings, while only height and likes are int, so any arithmetic or comparison on the others
 * needs parsing by the caller.
 */
package com.design.rdev.iamdating.Utils;

public class Registration {

    /**
     * This is the class used for registering a new user
     */

    private  String user_gender;
    /**
     * Stored as text, so comparing two ages as Strings is lexical ("9" sorts after "30"), and
     * nothing stops a non-numeric value.
     */
    private  String age;
    /**
     * A primitive int, so it defaults to 0 where the String fields default to null.
     */
    private int height;
    private String about;
    private String country;
    private String state;
    private String town;
    private String photo_url;
    private boolean vip;
    private boolean verified;
    private String reg_date;
    private boolean status;
    /**
     * Changing this counter means reading it with getLikes and writing it back with setLikes,
     * because the setter replaces the value outright. That read and write is not atomic across
     * threads.
     */
    private int likes;
    private String notification_token;
    private String user_Id;
    private String looking_for;
    private String chat_nickname;
    private String nickname;
    private String dob;
    private String units;
    /**
     * Like credit_amount below, this is a count kept as a String; incrementing it means parsing,
     * adding and formatting it back outside this class.
     */
    private String view_count;
    private String credit_amount;
    private String personal_quote;
    private String user_level_name;
    /**
     * Latitude and longitude are independent Strings; setting one does not touch the other, and
     * neither is parsed or range-checked here.
     */
    private String latitude;
    private String longitude;
    private String last_time_online;

    // Constructor overloaded
    private Registration() {
    }

    /**
     * Takes all 27 values positionally in field order. Because of the long runs of adjacent String
     * parameters (for example latitude, longitude, last_time_online), swapping two of them
     * compiles without error and stores each in the other's field, so call sites must match this
     * order exactly.
     */
    public Registration(String user_gender, String age, int height, String about, String country, String state, String town, String photo_url, boolean vip, boolean verified, String reg_date, boolean status, int likes, String notification_token, String user_Id, String looking_for, String chat_nickname, String nickname, String dob, String units, String view_count, String credit_amount, String personal_quote, String user_level_name, String latitude, String longitude, String last_time_online) {
        this.user_gender = user_gender;
        this.age = age;
        this.height = height;
        this.about = about;
        this.country = country;
        this.state = state;
        this.town = town;
        this.photo_url = photo_url;
        this.vip = vip;
        this.verified = verified;
        this.reg_date = reg_date;
        this.status = status;
        this.likes = likes;
        this.notification_token = notification_token;
        this.user_Id = user_Id;
        this.looking_for = looking_for;
        this.chat_nickname = chat_nickname;
        this.nickname = nickname;
        this.dob = dob;
        this.units = units;
        this.view_count = view_count;
        this.credit_amount = credit_amount;
        this.personal_quote = personal_quote;
        this.user_level_name = user_level_name;
        this.latitude = latitude;
        this.longitude = longitude;
        this.last_time_online = last_time_online;
    }

    public String getUser_gender() {
        return user_gender;
    }

    public void setUser_gender(String user_gender) {
        this.user_gender = user_gender;
    }

    public String getAge() {
        return age;
    }

    public void setAge(String age) {
        this.age = age;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public String getAbout() {
        return about;
    }

    public void setAbout(String about) {
        this.about = about;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getTown() {
        return town;
    }

    public void setTown(String town) {
        this.town = town;
    }

    public String getPhoto_url() {
        return photo_url;
    }

    public void setPhoto_url(String photo_url) {
        this.photo_url = photo_url;
    }

    /**
     * The three boolean flags use is-prefixed getters and are independent; nothing here links vip,
     * verified and status.
     */
    public boolean isVip() {
        return vip;
    }

    public void setVip(boolean vip) {
        this.vip = vip;
    }

    public boolean isVerified() {
        return verified;
    }

    public void setVerified(boolean verified) {
        this.verified = verified;
    }

    public String getReg_date() {
        return reg_date;
    }

    public void setReg_date(String reg_date) {
        this.reg_date = reg_date;
    }

    public boolean isStatus() {
        return status;
    }

    public void setStatus(boolean status) {
        this.status = status;
    }

    public int getLikes() {
        return likes;
    }

    public void setLikes(int likes) {
        this.likes = likes;
    }

    public String getNotification_token() {
        return notification_token;
    }

    public void setNotification_token(String notification_token) {
        this.notification_token = notification_token;
    }

    /**
     * user_Id is the only identifier field here, and nothing enforces that it is non-null.
     */
    public String getUser_Id() {
        return user_Id;
    }

    public void setUser_Id(String user_Id) {
        this.user_Id = user_Id;
    }

    public String getLooking_for() {
        return looking_for;
    }

    public void setLooking_for(String looking_for) {
        this.looking_for = looking_for;
    }

    public String getChat_nickname() {
        return chat_nickname;
    }

    public void setChat_nickname(String chat_nickname) {
        this.chat_nickname = chat_nickname;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getDob() {
        return dob;
    }

    public void setDob(String dob) {
        this.dob = dob;
    }

    /**
     * Returns units exactly as stored; this class never converts height by it.
     */
    public String getUnits() {
            return units;
    }

    public void setUnits(String units) {
        this.units = units;
    }

    public String getView_count() {
        return view_count;
    }

    public void setView_count(String view_count) {
        this.view_count = view_count;
    }

    /**
     * Credit amount is a String, so balance arithmetic happens outside this class after parsing.
     */
    public String getCredit_amount() {
        return credit_amount;
    }

    public void setCredit_amount(String credit_amount) {
        this.credit_amount = credit_amount;
    }

    public String getPersonal_quote() {
        return personal_quote;
    }

    public void setPersonal_quote(String personal_quote) {
        this.personal_quote = personal_quote;
    }

    public String getUser_level_name() {
        return user_level_name;
    }

    public void setUser_level_name(String user_level_name) {
        this.user_level_name = user_level_name;
    }

    public String getLatitude() {
        return latitude;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    /**
     * Last-online time is whatever string the caller supplies; no clock is read here.
     */
    public String getLast_time_online() {
        return last_time_online;
    }

    public void setLast_time_online(String last_time_online) {
        this.last_time_online = last_time_online;
    }
}
