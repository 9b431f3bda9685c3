/*
 * Holds ten integer counters for one user (unread messages, views, likes, favors, their mutual
 * counts, matches, and sent, accepted and refused requests). It can be built in one call through
 * the full constructor, or empty and then filled through the get/set pairs. Nothing links the
 * values to each other. For example, accepted plus refused requests is not kept within
 * requests_count.
 */
package com.design.rdev.iamdating;

public class UserValuesHelperObject {

    /**
     * Through the empty constructor every counter starts at 0, so a value that is never set reads
     * as zero rather than as missing.
     */
    private int
    unread_messages_count,
    view_count,
    likes_count,
    favors_count,
    mutual_likes,
    mutual_favors,
    match_count,
    requests_count,
    accepted_requests,
    refused_requests;

    public UserValuesHelperObject() {
    }

    /**
     * All ten arguments are positional ints, so swapping two of them, such as likes_count and
     * favors_count, still compiles. Keep the argument order the same as the field order above.
     */
    public UserValuesHelperObject(int unread_messages_count, int view_count, int likes_count, int favors_count, int mutual_likes, int mutual_favors, int match_count, int requests_count, int accepted_requests, int refused_requests) {
        this.unread_messages_count = unread_messages_count;
        this.view_count = view_count;
        this.likes_count = likes_count;
        this.favors_count = favors_count;
        this.mutual_likes = mutual_likes;
        this.mutual_favors = mutual_favors;
        this.match_count = match_count;
        this.requests_count = requests_count;
        this.accepted_requests = accepted_requests;
        this.refused_requests = refused_requests;
    }

    public int getUnread_messages_count() {
        return unread_messages_count;
    }

    /**
     * Setters accept any int, negatives included. Callers are the ones who keep the counts
     * meaningful.
     */
    public void setUnread_messages_count(int unread_messages_count) {
        this.unread_messages_count = unread_messages_count;
    }

    public int getView_count() {
        return view_count;
    }

    public void setView_count(int view_count) {
        this.view_count = view_count;
    }

    public int getLikes_count() {
        return likes_count;
    }

    public void setLikes_count(int likes_count) {
        this.likes_count = likes_count;
    }

    public int getFavors_count() {
        return favors_count;
    }

    public void setFavors_count(int favors_count) {
        this.favors_count = favors_count;
    }

    public int getMutual_likes() {
        return mutual_likes;
    }

    public void setMutual_likes(int mutual_likes) {
        this.mutual_likes = mutual_likes;
    }

    public int getMutual_favors() {
        return mutual_favors;
    }

    public void setMutual_favors(int mutual_favors) {
        this.mutual_favors = mutual_favors;
    }

    public int getMatch_count() {
        return match_count;
    }

    public void setMatch_count(int match_count) {
        this.match_count = match_count;
    }

    public int getRequests_count() {
        return requests_count;
    }

    public void setRequests_count(int requests_count) {
        this.requests_count = requests_count;
    }

    public int getAccepted_requests() {
        return accepted_requests;
    }

    public void setAccepted_requests(int accepted_requests) {
        this.accepted_requests = accepted_requests;
    }

    public int getRefused_requests() {
        return refused_requests;
    }

    public void setRefused_requests(int refused_requests) {
        this.refused_requests = refused_requests;
    }
}
