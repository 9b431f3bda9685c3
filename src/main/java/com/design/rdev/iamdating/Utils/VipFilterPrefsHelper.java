package com.design.rdev.iamdating.Utils;

/**
 * A VIP user's viewer filter, stored at <vip_pref_reference>/<uid>/<viewer_filter_node>: who may
 * see the profile (gender, maximum distance, age and height ranges, heights in cm) and whether
 * the filter is on. Bean names: gender, distance, minAge, maxAge, minHeight, maxHeight, filterOn.
 */
public class VipFilterPrefsHelper {

    private String gender;
    private int distance;
    private int minAge;
    private int maxAge;
    private int minHeight;
    private int maxHeight;
    private boolean filterOn;

    public VipFilterPrefsHelper() {

    }

    public VipFilterPrefsHelper(String gender, int distance, int minAge, int maxAge, int minHeight, int maxHeight, boolean filterOn) {
        this.gender = gender;
        this.distance = distance;
        this.minAge = minAge;
        this.maxAge = maxAge;
        this.minHeight = minHeight;
        this.maxHeight = maxHeight;
        this.filterOn = filterOn;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public int getDistance() {
        return distance;
    }

    public void setDistance(int distance) {
        this.distance = distance;
    }

    public int getMinAge() {
        return minAge;
    }

    public void setMinAge(int minAge) {
        this.minAge = minAge;
    }

    public int getMaxAge() {
        return maxAge;
    }

    public void setMaxAge(int maxAge) {
        this.maxAge = maxAge;
    }

    public int getMinHeight() {
        return minHeight;
    }

    public void setMinHeight(int minHeight) {
        this.minHeight = minHeight;
    }

    public int getMaxHeight() {
        return maxHeight;
    }

    public void setMaxHeight(int maxHeight) {
        this.maxHeight = maxHeight;
    }

    public boolean isFilterOn() {
        return filterOn;
    }

    public void setFilterOn(boolean filterOn) {
        this.filterOn = filterOn;
    }
}
