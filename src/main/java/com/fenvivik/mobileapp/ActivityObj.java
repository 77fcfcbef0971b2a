/*
 * Read-only activity record whose field names must match the keys of each JSON object; the test
 * server sends activityPK as a number, kept here as text.
 */
package com.fenvivik.mobileapp;

/** One of the user's learning activities, as Gson reads it from the server's list. */
public class ActivityObj {
    private String activityPK;
    private String name;
    private String mediaPath;
    private String duration;

    public String getActivityPK() {
        return activityPK;
    }

    public String getName() {
        return name;
    }

    public String getMediaPath() {
        return mediaPath;
    }

    public String getDuration() {
        return duration;
    }
}
