package com.design.rdev.iamdating;

import android.graphics.drawable.Drawable;

/**
 * One child row of the admin's expandable settings list: a title, the options its spinner
 * offers and the icon of its button. Not stored in Firebase.
 */
public class ExChildData {

    private String title;
    private String[] data;
    private Drawable resource;

    public ExChildData(String title, String[] data, Drawable resource) {
        this.title = title;
        this.data = data;
        this.resource = resource;
    }

    public String getTitle() {
        return title;
    }

    public String[] getData() {
        return data;
    }

    public Drawable getResource() {
        return resource;
    }
}
