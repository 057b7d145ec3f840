/*
 * Reads the current event's active RSS feeds from the local database with one parameterised query
 * and maps each row to an RssMainVO in query order. Any exception is printed and swallowed.
 * Callers therefore get null, a full list, or the rows read before a failure.
 */
package com.ralnevel.android.eventedge.rss;

import android.database.Cursor;

import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.storage.DatabaseUtil;

import java.util.ArrayList;

/**
 * Static reads of the event's RSS feeds (table event_rss_feeds).
 */
public abstract class RssDAO {

    /**
     * Only rows of the current event with status 'A' are read. They are sorted by sort_order, with
     * ties broken by feed name ignoring case, so "blog" comes before "News" when both have the
     * same sort_order.
     */
    private static final String GET_RSS_LIST = "SELECT rss_id, feed_name, rss_link, rss_image FROM event_rss_feeds"
            + " WHERE fk_event_id = ? AND status = 'A' ORDER BY sort_order, feed_name COLLATE NOCASE";

    /**
     * Returns null when the event has no active feed.
     */
    public static ArrayList<RssMainVO> getRssMainList() {
        ArrayList<RssMainVO> list = null;
        Cursor cursor = null;
        try {
            // The column indexes below follow the SELECT order: 0 rss_id, 1 feed_name, 2 rss_link,
            // 3 rss_image.
            cursor = DatabaseUtil.getDatabaseInstance().rawQuery(GET_RSS_LIST,
                    new String[]{EventEdgeApplication.EVENT_ID});
            if (cursor.moveToFirst()) {
                list = new ArrayList<RssMainVO>(cursor.getCount());
                do {
                    RssMainVO vo = new RssMainVO();
                    vo.setRss_id(cursor.getString(0));
                    vo.setFeed_name(cursor.getString(1));
                    vo.setRss_link(cursor.getString(2));
                    vo.setRss_image(cursor.getString(3));
                    list.add(vo);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Runs on success and on failure alike, so the cursor is released even when a read
            // throws.
            DatabaseUtil.closeResource(null, cursor);
        }
        return list;
    }
}
