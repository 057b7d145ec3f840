/*
 * Builds SQL over the video tables and maps the rows to value objects. The module, featured and
 * single-video lookups share getVideos, and getParts maps part rows the same way. getVideoList
 * builds a grouped, sorted and optionally filtered query and hands it to a cursor loader. The
 * single lookup by id is the only query with no status 'A' filter. Query errors are logged and
 * give an empty list, null or false.
 */
package com.ralnevel.android.eventedge.videos;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.loader.content.Loader;

import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.sqlitecursorloader.SQLiteCursorLoader;
import com.ralnevel.android.storage.DatabaseUtil;

import java.util.ArrayList;

/**
 * Static reads of the videos module: event_video_masters, their parts (event_video_parts) and
 * their connections to other module rows (event_video_connection).
 */
public abstract class VideosDAO {

    /**
     * Counts the active connections of one module row (row_id within a feature). The join drops
     * connections whose video master is not active.
     */
    private static final String GET_VIDEO_COUNT_FOR_MODULE = "SELECT COUNT(connection_id) FROM event_video_connection evc"
            + " JOIN event_video_masters evm ON evm.video_id = evc.fk_video_id AND evm.status = 'A'"
            + " WHERE evc.row_id = ? AND evc.fk_feature_id = ? AND evc.status = 'A'";

    private static final String GET_VIDEOS_FOR_MODULE = "SELECT video_id, video_title, video_screen FROM event_video_connection evc"
            + " JOIN event_video_masters evm ON evm.video_id = evc.fk_video_id AND evm.status = 'A'"
            + " WHERE evc.row_id = ? AND evc.fk_feature_id = ? AND evc.status = 'A' ORDER BY video_title COLLATE NOCASE";

    private static final String GET_FEATURED_VIDEOS = "SELECT video_id, video_title, video_screen FROM event_video_masters"
            + " WHERE fk_event_id = ? AND fk_feature_id = ? AND status = 'A' AND featured = 'Y' ORDER BY video_title COLLATE NOCASE";

    private static final String GET_VIDEO = "SELECT video_id, video_title, video_screen FROM event_video_masters WHERE video_id = ?";

    private static final String GET_PARTS = "SELECT part_name, video_url, video_screen FROM event_video_parts"
            + " WHERE fk_video_id = ? AND status = 'A' ORDER BY sort_order";

    /**
     * Correlated subquery on the outer alias evm. It returns the alphabetically first active
     * category connected to the video within the same feature, or NULL when there is none. It is
     * reused as a group key and in the search filter.
     */
    private static final String CATEGORY_NAME = "(SELECT category_name FROM event_other_categories ec, event_other_category_connection ecc"
            + " WHERE ec.fk_feature_id = evm.fk_feature_id AND ecc.fk_feature_id = evm.fk_feature_id"
            + " AND ec.other_category_id = ecc.fk_other_category_id AND ecc.row_id = evm.video_id"
            + " AND ec.status = 'A' AND ecc.status = 'A' ORDER BY category_name LIMIT 1)";

    /**
     * _groupby_ is replaced as plain text in getVideoList with one of three expressions, and the
     * result is exposed as the group_by column.
     */
    private static final String GET_VIDEO_LIST = "SELECT video_id AS _id, video_title, created, video_screen, _groupby_ AS group_by"
            + " FROM event_video_masters evm WHERE evm.fk_event_id = ? AND evm.fk_feature_id = ? AND evm.status = 'A'";

    /**
     * Appended only when there is a search term. It binds the same %term% pattern twice, matching
     * either the title or the first category.
     */
    private static final String VIDEO_SEARCH = " AND (video_title LIKE ? OR " + CATEGORY_NAME + " LIKE ?)";

    public static boolean isVideoAvailableForModule(long rowId, int featureId) {
        Cursor cursor = null;
        try {
            cursor = DatabaseUtil.getDatabaseInstance().rawQuery(GET_VIDEO_COUNT_FOR_MODULE,
                    new String[]{String.valueOf(rowId), String.valueOf(featureId)});
            if (cursor.moveToFirst()) {
                return cursor.getInt(0) > 0;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DatabaseUtil.closeResource(null, cursor);
        }
        return false;
    }

    public static ArrayList<VideosVO> getVideoListForModule(long rowId, int featureId) {
        return getVideos(GET_VIDEOS_FOR_MODULE, new String[]{String.valueOf(rowId), String.valueOf(featureId)});
    }

    public static ArrayList<VideosVO> getFeaturedVideoList(int featureId) {
        return getVideos(GET_FEATURED_VIDEOS, new String[]{EventEdgeApplication.EVENT_ID, String.valueOf(featureId)});
    }

    public static VideosVO getVideoVO(long videoId) {
        ArrayList<VideosVO> list = getVideos(GET_VIDEO, new String[]{String.valueOf(videoId)});
        // Only the first row is used, and null means no video has that id.
        return list.isEmpty() ? null : list.get(0);
    }

    public static ArrayList<VideoPartVO> getParts(long videoId) {
        ArrayList<VideoPartVO> parts = new ArrayList<VideoPartVO>();
        Cursor cursor = null;
        try {
            cursor = DatabaseUtil.getDatabaseInstance().rawQuery(GET_PARTS, new String[]{String.valueOf(videoId)});
            // moveToNext from the cursor's start position visits every row, beginning with the
            // first.
            while (cursor.moveToNext()) {
                VideoPartVO part = new VideoPartVO();
                part.setPartName(cursor.getString(0));
                part.setVideoURL(cursor.getString(1));
                part.setScreen(cursor.getString(2));
                parts.add(part);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DatabaseUtil.closeResource(null, cursor);
        }
        return parts;
    }

    public static Loader<Cursor> getVideoList(Context context, Bundle args) {
        // args must not be null, and a missing sortFlag reads as 0.
        int sortFlag = args.getInt("sortFlag");
        String search = args.getString("searchtext");
        String groupBy;
        String orderBy;
        if (sortFlag == VideoListFragment.BY_CATEGORY) {
            // Videos with no category get '~~~~~~~~~', which sorts after the upper-cased names, so
            // uncategorised videos come last.
            groupBy = "ifnull(" + CATEGORY_NAME + ", '~~~~~~~~~')";
            orderBy = " ORDER BY upper(group_by), video_title COLLATE NOCASE";
        } else if (sortFlag == VideoListFragment.BY_CREATED) {
            // Groups by the full created value, with a missing date becoming '~', and lists the
            // newest first.
            groupBy = "ifnull(created, '~')";
            orderBy = " ORDER BY created DESC";
        } else {
            // Groups by the upper-cased first letter of the trimmed title, so "  avengers" goes
            // under "A". A null or empty title goes under '~'.
            groupBy = "ifnull(nullif(upper(substr(trim(video_title), 1, 1)), ''), '~')";
            orderBy = " ORDER BY video_title COLLATE NOCASE";
        }
        StringBuilder sql = new StringBuilder(GET_VIDEO_LIST.replace("_groupby_", groupBy));
        ArrayList<String> params = new ArrayList<String>();
        params.add(EventEdgeApplication.EVENT_ID);
        // Bind order must follow the placeholders: event id, then feature id (0 if absent), then
        // the two search patterns.
        params.add(String.valueOf(args.getInt("extra_feature_id")));
        if (!TextUtils.isEmpty(search)) {
            sql.append(VIDEO_SEARCH);
            // The search text is wrapped in % for a substring LIKE, so any % or _ the user types
            // acts as a wildcard.
            params.add("%" + search + "%");
            params.add("%" + search + "%");
        }
        sql.append(orderBy);
        return new SQLiteCursorLoader(context, DatabaseUtil.getmOpenHelper(), sql.toString(),
                params.toArray(new String[params.size()]));
    }

    /**
     * Every query passed in must select id, title and screen as its first three columns, in that
     * order.
     */
    private static ArrayList<VideosVO> getVideos(String sql, String[] args) {
        ArrayList<VideosVO> list = new ArrayList<VideosVO>();
        Cursor cursor = null;
        try {
            cursor = DatabaseUtil.getDatabaseInstance().rawQuery(sql, args);
            while (cursor.moveToNext()) {
                VideosVO vo = new VideosVO();
                vo.setId(cursor.getString(0));
                vo.setTitle(cursor.getString(1));
                vo.setScreen(cursor.getString(2));
                list.add(vo);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DatabaseUtil.closeResource(null, cursor);
        }
        return list;
    }
}
