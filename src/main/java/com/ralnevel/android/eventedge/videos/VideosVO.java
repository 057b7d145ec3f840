/*
 * Plain mutable holder for one video's id, title and screen strings; every field starts null and
 * is read and written only through its getter and setter.
 */
package com.ralnevel.android.eventedge.videos;

/**
 * One video (an event_video_masters row).
 */
public class VideosVO {

    private String id;
    private String title;
    private String screen;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getScreen() {
        return screen;
    }

    public void setScreen(String screen) {
        this.screen = screen;
    }
}
