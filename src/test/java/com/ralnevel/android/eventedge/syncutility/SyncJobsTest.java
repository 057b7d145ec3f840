/*
 * Checks the update sync against the backend's query log, both as the dashboard runs it and when
 * SyncUpdates is run directly. Each statement queued with addQuery is expected to advance the
 * stored log_id by one, whether it applies or fails. States collects the states one run reports,
 * so a test can tell whether anything new arrived and how an offline run ends. The direct test
 * first loads the base URL and the URLs and selects event 1 itself, because no dashboard has done
 * so.
 */
package com.ralnevel.android.eventedge.syncutility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.GridView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.StartJobsTest;
import com.ralnevel.android.eventedge.AppTestCase;
import com.ralnevel.android.eventedge.dashboard.DashBoardActivity;
import com.ralnevel.android.eventedge.jfed.R;
import com.ralnevel.android.eventedge.uno_dev.SplashScreen2;
import com.ralnevel.android.eventedge.util.EventPreferenceUtil;
import com.ralnevel.android.eventedge.util.UrlUtil;
import com.ralnevel.android.storage.SharedPreferenceUtil;
import com.ralnevel.android.syncutility.SyncUpdates;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The dashboard's periodic update sync, and the query-log rules it rests on (statements
 * applied in order, the last log id kept, a failed statement skipped, nothing re-applied, offline
 * reported).
 */
public class SyncJobsTest extends AppTestCase {

    /**
     * Home-page tile template for feature 9, filled as menu id and sort order.
     */
    static final String TILE = "INSERT INTO event_home_page (menu_id, fk_feature_id, menu_name, listing_menu_title, status, "
            + "is_private, sort_order, modified, fk_event_id) VALUES (%d, 9, 'Messages', 'Messages', 'A', 0, %d, '2026-12-02 10:00:00', 1)";

    static long getUpdatesCalls(backend.StandInBackEnd backend) {
        synchronized (backend) {
            return backend.received.stream().filter(r -> r.method.equals("getUpdates")).count();
        }
    }

    @Test
    public void dashboardSyncsUpdatesOnItsInterval() throws Exception {
        DashBoardActivity dashboard = openDashboard("sync@example.com");
        waitFor("the dashboard's first sync", () -> EventPreferenceUtil.getLong("last_sync", "1") > 0 && getUpdatesCalls(backend) > 0);
        long firstSync = EventPreferenceUtil.getLong("last_sync", "1");
        long calls = getUpdatesCalls(backend);
        String logId = EventPreferenceUtil.getString("log_id", "1", "0");
        GridView tiles = dashboard.findViewById(R.id.gridView);
        int before = tiles.getCount();
        backend.addQuery("1", String.format(TILE, 3, 3));

        // A short sync interval is saved, and the dashboard is then paused and resumed so that it
        // picks the interval up and syncs again.
        SharedPreferenceUtil.putValue("sync_interval", 200L);
        SharedPreferenceUtil.save();
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(dashboard);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(dashboard);
        waitFor("the new module's tile", () -> tiles.getCount() == before + 1);
        waitFor("the sync to end", () -> EventPreferenceUtil.getLong("last_sync", "1") > firstSync);
        assertTrue(getUpdatesCalls(backend) > calls);
        // Exactly one statement was queued, so log_id must rise by exactly one; for example, from
        // 4 to 5.
        assertEquals(Integer.parseInt(logId) + 1, Integer.parseInt(EventPreferenceUtil.getString("log_id", "1", "0")));
    }

    /** The states a SyncUpdates run reports. */
    static class States implements SyncUpdates.UpdateListener {
        /**
         * The list is synchronized because it is filled from the callback and read by the test
         * thread.
         */
        final List<Integer> seen = Collections.synchronizedList(new ArrayList<Integer>());

        @Override
        public void onStateChange(int newState) {
            seen.add(newState);
        }

        @Override
        public void onStateChange(int newState, String connectionId) {
        }
    }

    @Test
    public void appliesTheQueryLogInOrderAndKeepsTheLastLogId() throws Exception {
        SplashScreen2.loadBaseUrlIfChanged(app, false);
        UrlUtil.loadURLs(app);
        EventEdgeApplication.setCurrentEvent("1");
        States first = new States();
        new SyncUpdates(app, first, false).run();
        assertTrue(first.seen.contains(SyncUpdates.STATE_QUERYLOG_UPDATED));
        int logId = Integer.parseInt(EventPreferenceUtil.getString("log_id", "1", "0"));
        assertTrue(logId > 0);

        backend.addQuery("1", String.format(TILE, 3, 3));
        // A statement on a missing table sits between two valid ones, to show that one failure
        // does not stop later statements from being applied.
        backend.addQuery("1", "INSERT INTO no_such_table VALUES (1)");
        backend.addQuery("1", "UPDATE event_home_page SET menu_name = 'Board' WHERE menu_id = 3");
        new SyncUpdates(app, null, true).run();
        // All three log entries count, including the failed one. If logId was 7, the stored id
        // must now be 10.
        assertEquals(String.valueOf(logId + 3), EventPreferenceUtil.getString("log_id", "1", "0"));
        assertEquals(1, StartJobsTest.count("SELECT * FROM event_home_page WHERE menu_id = 3 AND menu_name = 'Board'"));

        States again = new States();
        // A second run with nothing new must not report STATE_QUERYLOG_UPDATED, and it must not
        // insert the tile a second time.
        new SyncUpdates(app, again, false).run();
        assertFalse("nothing new", again.seen.contains(SyncUpdates.STATE_QUERYLOG_UPDATED));
        assertEquals(1, StartJobsTest.count("SELECT * FROM event_home_page WHERE menu_id = 3"));

        // The base URL is pointed at a local port that is expected to refuse connections. The run
        // must report STATE_FAIL, end with STATE_DONE and leave log_id unchanged.
        UrlUtil.EE_BASE_URL = "http://127.0.0.1:9/";
        States offline = new States();
        new SyncUpdates(app, offline, false).run();
        assertTrue(offline.seen.contains(SyncUpdates.STATE_FAIL));
        assertEquals(Integer.valueOf(SyncUpdates.STATE_DONE), offline.seen.get(offline.seen.size() - 1));
        assertEquals(String.valueOf(logId + 3), EventPreferenceUtil.getString("log_id", "1", "0"));
    }
}
