/*
 * Holds one photo entry, with its URL, its upload time stamp text and a main flag. It has an empty
 * constructor and a getter and setter for each field.
 */
package com.design.rdev.iamdating;

class PhotosHelper {

    private String photo_url;
    private String upload_time_stamp;
    private boolean main;

    public PhotosHelper(){

    }

    public PhotosHelper(String photo_url, String upload_time_stamp, boolean main){

        this.photo_url = photo_url;
        this.upload_time_stamp = upload_time_stamp;
        this.main = main;

    }

    public String getPhoto_url() {
        return photo_url;
    }

    public void setPhoto_url(String photo_url) {
        this.photo_url = photo_url;
    }

    public String getUpload_time_stamp() {
        return upload_time_stamp;
    }

    public void setUpload_time_stamp(String upload_time_stamp) {
        this.upload_time_stamp = upload_time_stamp;
    }

    /**
     * PhotoRecycler decides which photo is main by its URL, not by this flag.
     */
    public boolean isMain() {
        return main;
    }

    public void setMain(boolean main) {
        this.main = main;
    }
}
