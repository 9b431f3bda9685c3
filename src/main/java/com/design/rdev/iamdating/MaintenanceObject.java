/*
 * Holds twelve boolean flags, each named after a screen or feature of the app, with no logic
 * beyond reading and writing them. The public no-argument constructor and is/set accessor pairs
 * give it the bean shape that reflective object mappers such as Firebase Database use. A new
 * instance has every flag false until it is set.
 */
package com.design.rdev.iamdating;

public class MaintenanceObject {
    private boolean AppSettings;
    private boolean Chat;
    private boolean FavsScreen;
    private boolean Help;
    private boolean LikesScreen;
    private boolean Messages;
    private boolean Photos;
    private boolean Requests;
    private boolean SearchView;
    private boolean ShoutFeedActivity;
    private boolean UserScreen;
    private boolean Visitors;

    /**
     * Leaves every flag false; reflective mappers need this constructor to build an instance
     * before filling it through the setters.
     */
    public MaintenanceObject() {
    }

    /**
     * Takes twelve positional booleans in the same alphabetical order as the fields. Two arguments
     * swapped still compile and silently set the wrong flags, so callers must follow this order
     * exactly.
     */
    public MaintenanceObject(boolean appSettings, boolean chat, boolean favsScreen, boolean help, boolean likesScreen, boolean messages, boolean photos, boolean requests, boolean searchView, boolean shoutFeedActivity, boolean userScreen, boolean visitors) {
        AppSettings = appSettings;
        Chat = chat;
        FavsScreen = favsScreen;
        Help = help;
        LikesScreen = likesScreen;
        Messages = messages;
        Photos = photos;
        Requests = requests;
        SearchView = searchView;
        ShoutFeedActivity = shoutFeedActivity;
        UserScreen = userScreen;
        Visitors = visitors;
    }

    /**
     * For a boolean, the "is" prefix is the bean getter form, so a mapper sees this pair as the
     * property appSettings, not as a field name.
     */
    public boolean isAppSettings() {
        return AppSettings;
    }

    public void setAppSettings(boolean appSettings) {
        AppSettings = appSettings;
    }

    public boolean isChat() {
        return Chat;
    }

    public void setChat(boolean chat) {
        Chat = chat;
    }

    public boolean isFavsScreen() {
        return FavsScreen;
    }

    public void setFavsScreen(boolean favsScreen) {
        FavsScreen = favsScreen;
    }

    public boolean isHelp() {
        return Help;
    }

    public void setHelp(boolean help) {
        Help = help;
    }

    public boolean isLikesScreen() {
        return LikesScreen;
    }

    public void setLikesScreen(boolean likesScreen) {
        LikesScreen = likesScreen;
    }

    public boolean isMessages() {
        return Messages;
    }

    public void setMessages(boolean messages) {
        Messages = messages;
    }

    public boolean isPhotos() {
        return Photos;
    }

    public void setPhotos(boolean photos) {
        Photos = photos;
    }

    public boolean isRequests() {
        return Requests;
    }

    public void setRequests(boolean requests) {
        Requests = requests;
    }

    public boolean isSearchView() {
        return SearchView;
    }

    public void setSearchView(boolean searchView) {
        SearchView = searchView;
    }

    public boolean isShoutFeedActivity() {
        return ShoutFeedActivity;
    }

    public void setShoutFeedActivity(boolean shoutFeedActivity) {
        ShoutFeedActivity = shoutFeedActivity;
    }

    public boolean isUserScreen() {
        return UserScreen;
    }

    public void setUserScreen(boolean userScreen) {
        UserScreen = userScreen;
    }

    public boolean isVisitors() {
        return Visitors;
    }

    public void setVisitors(boolean visitors) {
        Visitors = visitors;
    }
}
