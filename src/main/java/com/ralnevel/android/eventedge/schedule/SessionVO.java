/*
 * Mutable holder for one agenda session, filled through setters and read through getters. Start
 * and end times appear twice, as longs and as preformatted strings, each with its own setter, and
 * nothing here keeps the two forms consistent. The location is a single LableValue, and categories
 * is a list of them.
 */
package com.ralnevel.android.eventedge.schedule;

import java.util.ArrayList;

/**
 * One agenda session as shown on the session detail screen.
 */
public class SessionVO {
    private long id;
    private String title;
    private String description;
    /**
     * Reads 0 until set; no unit or conversion is applied here.
     */
    private long startTime;
    private long endTime;
    private String startTimeStr;
    private String endTimeStr;
    /**
     * The three booleans read false until set.
     */
    private boolean checkedIn;
    private boolean feature;
    private boolean showBroadcast;
    private String broadcastLink;
    private String broadcastViewLink;
    private String date;
    private LableValue location;
    /**
     * Null until setCategories is called.
     */
    private ArrayList<LableValue> categories;

    public SessionVO() {
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public String getStartTimeStr() {
        return startTimeStr;
    }

    public void setStartTimeStr(String startTimeStr) {
        this.startTimeStr = startTimeStr;
    }

    public String getEndTimeStr() {
        return endTimeStr;
    }

    public void setEndTimeStr(String endTimeStr) {
        this.endTimeStr = endTimeStr;
    }

    public boolean isCheckedIn() {
        return checkedIn;
    }

    public void setCheckedIn(boolean checkedIn) {
        this.checkedIn = checkedIn;
    }

    public boolean isFeature() {
        return feature;
    }

    public void setFeature(boolean feature) {
        this.feature = feature;
    }

    public boolean isShowBroadcast() {
        return showBroadcast;
    }

    public void setShowBroadcast(boolean showBroadcast) {
        this.showBroadcast = showBroadcast;
    }

    public String getBroadcastLink() {
        return broadcastLink;
    }

    public void setBroadcastLink(String broadcastLink) {
        this.broadcastLink = broadcastLink;
    }

    public String getBroadcastViewLink() {
        return broadcastViewLink;
    }

    public void setBroadcastViewLink(String broadcastViewLink) {
        this.broadcastViewLink = broadcastViewLink;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public LableValue getLocation() {
        return location;
    }

    public void setLocation(LableValue location) {
        this.location = location;
    }

    public ArrayList<LableValue> getCategories() {
        return categories;
    }

    public void setCategories(ArrayList<LableValue> categories) {
        // Stores the caller's list itself, so later changes to that list show through
        // getCategories.
        this.categories = categories;
    }
}
