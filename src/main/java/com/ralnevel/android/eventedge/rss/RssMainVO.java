/*
 * Bean for one row of event_rss_feeds as read by RssDAO: its id, display name, feed link and
 * image, all kept as Strings in the table's column order.
 */
package com.ralnevel.android.eventedge.rss;

/**
 * One RSS feed of the event.
 */
public class RssMainVO {

    /**
     * Read with getString, so the id stays text whatever its column type.
     */
    private String rss_id;
    private String feed_name;
    private String rss_link;
    private String rss_image;

    public String getRss_id() {
        return rss_id;
    }

    public void setRss_id(String rss_id) {
        this.rss_id = rss_id;
    }

    public String getFeed_name() {
        return feed_name;
    }

    public void setFeed_name(String feed_name) {
        this.feed_name = feed_name;
    }

    public String getRss_link() {
        return rss_link;
    }

    public void setRss_link(String rss_link) {
        this.rss_link = rss_link;
    }

    public String getRss_image() {
        return rss_image;
    }

    public void setRss_image(String rss_image) {
        this.rss_image = rss_image;
    }
}
