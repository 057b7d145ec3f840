/*
 * Tests how the app turns beacon region entries and exits into messages. `seed` queues beacon,
 * connection and message rows, the dashboard is opened, and each test waits until
 * `EventEdgeApplication.myBeaconList` is set before calling `enterRegion` or `exitRegion` on the
 * application's beacon manager. Messages are read from BeaconDialogActivity starts through
 * `shownMessage`, from a posted notification once every resumed screen is paused and stopped, or
 * from the database and back-end requests for the message-board case.
 */
package com.ralnevel.android.eventedge.beacon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import androidx.test.platform.app.InstrumentationRegistry;
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import com.ralnevel.android.eventedge.AppTestCase;
import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.dashboard.DashBoardActivity;
import com.ralnevel.android.eventedge.uno_dev.SplashScreen2;
import com.ralnevel.android.storage.DatabaseUtil;

import org.junit.Test;

import java.util.ArrayList;

import backend.StandInBackEnd;

/** Beacon messages: the Estimote stand-in reports entries and exits, the app shows the matching message once. */
public class BeaconTest extends AppTestCase {

    /**
     * The arguments are menu id, feature id, menu name, listing title and sort order.
     */
    static final String MODULE = "INSERT INTO event_home_page (menu_id, fk_feature_id, menu_name, listing_menu_title, icon, icon_color, "
            + "empty_text, status, is_private, has_sharing, sort_order, modified, fk_event_id) VALUES (%d, %d, '%s', '%s', '', '#1565C0', "
            + "'Nothing yet', 'A', 0, 1, %d, '2026-12-01 10:00:00', 1)";
    /**
     * `%2$d` reuses the uid for the name, so beacon 1 with uid 101 is named "Beacon 101". Both
     * range limits are fixed, at 0 and 5.
     */
    static final String BEACON = "INSERT INTO beacon_master (beacon_id, uid, min_range, max_range, name, fk_event_id, modified, status) "
            + "VALUES (%d, '%d', 0, 5, 'Beacon %2$d', 1, '2026-12-01 10:00:00', 'A')";
    /**
     * The arguments are connection id, beacon id, feature id, row id, entry message, exit message,
     * type, start time and end time. The seed uses type 2 for entry and exit and type 0 for entry
     * only.
     */
    static final String CONNECTION = "INSERT INTO beacon_connections (connection_id, fk_beacon_id, fk_feature_id, fk_row_id, entry_msg, "
            + "exit_msg, type, start_time, end_time, modified, status) VALUES (%d, %d, %d, %d, '%s', '%s', %d, '%s', '%s', "
            + "'2026-12-01 10:00:00', 'A')";
    /**
     * Used as both start and end time for connections the tests expect to fire whenever the beacon
     * is seen.
     */
    static final String ALWAYS = "0000-00-00 00:00:00";
    /**
     * Message 55 is seeded with status 'G'. The message-board test expects a beacon entry to
     * change it to 'A'.
     */
    static final String MESSAGE = "INSERT INTO event_chat_messages (message_id, nick_name, udid, post_time, message_text, modified, user_id, "
            + "source, fk_event_id, status) VALUES (55, 'Organiser', '', '2026-12-01 10:00:00', 'Coffee is served in Hall A', "
            + "'2026-12-01 10:00:00', '3', 'G', 1, 'G')";

    /** Beacon 101: both ways; 102: enter only; 103: a connection whose window has passed; 104: a message-board message. */
    static void seed(StandInBackEnd backend) {
        // Feature 40 is the beacon module, and feature 9 is the message board that connection 4
        // points at through row 55.
        backend.addQuery("1", String.format(MODULE, 40, 40, "Beacons", "Beacons", 3));
        backend.addQuery("1", String.format(MODULE, 9, 9, "Messages", "Messages", 4));
        for (int i = 1; i <= 4; i++) {
            // Beacon ids 1 to 4 get uids 101 to 104. This links connection 1 to uid 101,
            // connection 2 to uid 102, and so on.
            backend.addQuery("1", String.format(BEACON, i, 100 + i));
        }
        backend.addQuery("1", String.format(CONNECTION, 1, 1, -1, 0, "Welcome to Hall A", "See you in Hall A", 2, ALWAYS, ALWAYS));
        backend.addQuery("1", String.format(CONNECTION, 2, 2, -1, 0, "Welcome to Hall B", "Left Hall B", 0, ALWAYS, ALWAYS));
        backend.addQuery("1", String.format(CONNECTION, 3, 3, -1, 0, "Old news", "Old news", 2, "2020-01-01 00:00:00", "2020-01-02 00:00:00"));
        backend.addQuery("1", String.format(CONNECTION, 4, 4, 9, 55, "Coffee is served in Hall A", "", 0, ALWAYS, ALWAYS));
        backend.addQuery("1", MESSAGE);
    }

    /**
     * Consumes the next started activity, so each call sees only what started since the previous
     * one. It returns null when nothing started; otherwise it asserts the screen is
     * BeaconDialogActivity and returns its "extra_msg".
     */
    static String shownMessage(DashBoardActivity dashboard) {
        waitFor("the broadcast", () -> true);
        Intent dialog = shadowOf(dashboard).getNextStartedActivity();
        if (dialog == null) {
            return null;
        }
        assertEquals(BeaconDialogActivity.class.getName(), dialog.getComponent().getClassName());
        return dialog.getStringExtra("extra_msg");
    }

    @Test
    public void entryAndExitOfABeaconShowItsMessages() throws Exception {
        seed(backend);
        DashBoardActivity dashboard = openDashboard("visitor@example.com");
        waitFor("the beacons to be monitored", () -> EventEdgeApplication.myBeaconList != null);
        // Drains the activities started during startup, so the next `shownMessage` sees only what
        // the beacon triggers.
        while (shadowOf(dashboard).getNextStartedActivity() != null) {
        }

        EventEdgeApplication.beaconManager.enterRegion(101);
        // Uid 101 has a type 2 connection, so both the entry and the exit message are shown.
        assertEquals("Welcome to Hall A", shownMessage(dashboard));
        EventEdgeApplication.beaconManager.exitRegion(101);
        assertEquals("See you in Hall A", shownMessage(dashboard));
    }

    @Test
    public void aBeaconEnteredInTheBackgroundPostsItsNotification() throws Exception {
        seed(backend);
        DashBoardActivity dashboard = openDashboard("visitor@example.com");
        waitFor("the beacons to be monitored", () -> EventEdgeApplication.myBeaconList != null);
        // Home: the screens the start left in front pause and stop
        for (Activity screen : new ArrayList<>(ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED))) {
            InstrumentationRegistry.getInstrumentation().callActivityOnPause(screen);
            InstrumentationRegistry.getInstrumentation().callActivityOnStop(screen);
        }

        // With no screen resumed, the same entry is expected to post a notification instead of
        // starting the dialog.
        EventEdgeApplication.beaconManager.enterRegion(101);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        waitFor("the notification", () -> shadowOf(notifications).size() == 1);
        Notification posted = shadowOf(notifications).getAllNotifications().get(0);
        // The channel id matches the 40 seeded as the Beacons module's menu and feature id.
        assertEquals("40", posted.getChannelId());
        assertEquals("Welcome to Hall A", posted.extras.getString(Notification.EXTRA_TEXT));
        // Tapping the notification opens SplashScreen2, which carries the beacon major 101.
        Intent opens = shadowOf(posted.contentIntent).getSavedIntent();
        assertEquals(SplashScreen2.class.getName(), opens.getComponent().getClassName());
        assertEquals(101, opens.getIntExtra(BeaconBroadcastReceiver.EXTRA_BEACON_MAJOR, 0));
    }

    @Test
    public void onlyTheTransitionsAndTimesOfItsConnectionShowAMessage() throws Exception {
        seed(backend);
        DashBoardActivity dashboard = openDashboard("visitor@example.com");
        waitFor("the beacons to be monitored", () -> EventEdgeApplication.myBeaconList != null);
        while (shadowOf(dashboard).getNextStartedActivity() != null) {
        }

        EventEdgeApplication.beaconManager.enterRegion(102);
        assertEquals("Welcome to Hall B", shownMessage(dashboard));
        EventEdgeApplication.beaconManager.exitRegion(102);
        // Connection 2 is type 0, so leaving uid 102 shows nothing.
        assertNull(shownMessage(dashboard));
        EventEdgeApplication.beaconManager.enterRegion(103);
        // Uid 103's connection window lies wholly in the past, so entering it shows nothing.
        assertNull(shownMessage(dashboard));
    }

    @Test
    public void aMessageBoardBeaconPublishesTheMessageAndReportsItRead() throws Exception {
        seed(backend);
        DashBoardActivity dashboard = openDashboard("visitor@example.com");
        waitFor("the beacons to be monitored", () -> EventEdgeApplication.myBeaconList != null);
        while (shadowOf(dashboard).getNextStartedActivity() != null) {
        }

        EventEdgeApplication.beaconManager.enterRegion(104);
        // Connection 4 points at message 55 on the message board, so the dialog shows that
        // message's text.
        assertEquals("Coffee is served in Hall A", shownMessage(dashboard));
        Cursor c = DatabaseUtil.getDatabaseInstance().rawQuery("SELECT status FROM event_chat_messages WHERE message_id = 55", null);
        assertTrue(c.moveToFirst());
        assertEquals("A", c.getString(0));
        c.close();
        // The read report is expected only after scheduled jobs run, so the test runs them and
        // waits for a messageRead request.
        runJobs();
        waitFor("the read report", () -> backend.received.stream().anyMatch(r -> r.method.equals("messageRead")));
    }
}
