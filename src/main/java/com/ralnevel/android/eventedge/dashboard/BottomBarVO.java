package com.ralnevel.android.eventedge.dashboard;

/**
 * An ad-bar entry of the event_deep_linking table.
 */
public class BottomBarVO {
    public int adbar_id;
    public int raw_id;
    public int feature_id;
    public String img;
    public String start_time;
    public String end_time;
    public String link;
    public int main_type;
    public String row_type;
}
