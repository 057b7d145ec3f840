/*
 * Checks the offline request queue and the analytics pipeline against the test back end, starting
 * each case from a dashboard that has finished its first sync. The queue cases blank the shadowed
 * ConnectivityManager's active network so requests land in request_queue as rows. They then
 * restore the network, run QueueSender and wait until the table is empty and the sender's static
 * running flag is false. The analytics case waits for device registration and checks that
 * DispatcherService was started. It then raises an event by opening a module and creates the
 * service so it uploads analytics_queue.
 */
package com.ralnevel.android.eventedge.dispatcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.amplitude.api.AmplitudeClient;
import com.ralnevel.android.analytics.api.AnalyticsDAO;
import com.ralnevel.android.analytics.api.DispatcherService;
import com.ralnevel.android.eventedge.StartJobsTest;
import com.ralnevel.android.eventedge.AppTestCase;
import com.ralnevel.android.eventedge.dashboard.DashBoardActivity;
import com.ralnevel.android.eventedge.schedule.ScheduleActivity;
import com.ralnevel.android.eventedge.social.AccountsAPI;
import com.ralnevel.android.eventedge.util.Constants;
import com.ralnevel.android.eventedge.util.EventPreferenceUtil;
import com.ralnevel.android.eventedge.util.ModuleUtil;
import com.ralnevel.android.eventedge.util.UrlUtil;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import backend.StandInBackEnd;

/**
 * The offline request queue and usage analytics, each started from the dashboard of a
 * logged-in attendee.
 */
public class QueueAndAnalyticsTest extends AppTestCase {

    /**
     * Returns only once the last_sync preference is positive, so a test doesn't race the
     * dashboard's first sync writes.
     */
    DashBoardActivity settledDashboard(String email) throws Exception {
        DashBoardActivity dashboard = openDashboard(email);
        waitFor("the dashboard's first sync", () -> EventPreferenceUtil.getLong("last_sync", "1") > 0);
        return dashboard;
    }

    /**
     * Each queued request is one row of request_queue, so this is the number of requests still
     * waiting.
     */
    static int queued() throws Exception {
        return StartJobsTest.count("SELECT * FROM request_queue");
    }

    /**
     * Reads QueueSender's private static running field by reflection; getBoolean(null) works only
     * because the field is static. A reflective failure becomes an AssertionError rather than
     * being read as false.
     */
    static boolean senderRunning() {
        try {
            Field running = QueueSender.class.getDeclaredField("running");
            running.setAccessible(true);
            return running.getBoolean(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Needs both an empty table and a stopped sender, so that what the back end received is
     * complete once the wait ends.
     */
    static void waitForTheQueueToEmpty() {
        waitFor("the queue to empty", () -> {
            try {
                return queued() == 0 && !senderRunning();
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }

    /**
     * Collects the value parameter of every postFavorite in arrival order; optInt gives 0 when the
     * parameter is absent. The backend object is locked while iterating, since requests may be
     * recorded from the sender's thread.
     */
    List<Integer> favoritesReceived() {
        List<Integer> values = new ArrayList<>();
        synchronized (backend) {
            for (StandInBackEnd.Request r : backend.received) {
                if (r.method.equals("postFavorite")) {
                    values.add(r.params.optInt("value"));
                }
            }
        }
        return values;
    }

    @Test
    public void requestsQueuedOfflineReachTheBackEndInOrderOnceItAnswersPastARefusedOne() throws Exception {
        // Three requests are queued: addMySchedule for session 11, then favorite value 1, then
        // value 0 for the same session.
        settledDashboard("queue@example.com");
        // Session 11 gets no seats, so the back end refuses the queued addMySchedule that comes
        // first.
        backend.setSeats("1", "11", 0);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo online = cm.getActiveNetworkInfo();
        // With no active network the app sees no connection, so each call below is written to the
        // queue instead of sent.
        shadowOf(cm).setActiveNetworkInfo(null);
        QueueDAO.addToQueue(app, AccountsAPI.getEERequestJSONObject().put("sessions", new JSONArray().put("11")), "t_my_schedule", "addMySchedule");
        AccountsAPI.postFavorite(app, "1", "11", 1, "F");
        AccountsAPI.postFavorite(app, "1", "11", 0, "F");
        // One row per request: the schedule add and both favorites.
        assertEquals("the device is offline", 3, queued());

        shadowOf(cm).setActiveNetworkInfo(online);
        String baseUrl = UrlUtil.EE_BASE_URL;
        // Points the base URL at a local port where nothing answers, so the coming pass fails and
        // must leave all three rows.
        UrlUtil.EE_BASE_URL = "http://127.0.0.1:9/";
        QueueSender.send(app);
        // Only the sender stopping is awaited here, because the queue is expected to stay full.
        waitFor("the failed pass", () -> !senderRunning());
        assertEquals("the back end does not answer", 3, queued());

        // The real URL must be back before the second send, or it fails the same way.
        UrlUtil.EE_BASE_URL = baseUrl;
        QueueSender.send(app);
        waitForTheQueueToEmpty();
        // Both favorites arrive and in queued order, past the refused schedule request.
        assertEquals(List.of(1, 0), favoritesReceived());
        // Asking for event_favorites since the empty date returns every favorite row. Session 11
        // has one row, and its status D shows the value 0 request replaced the value 1 one.
        JSONObject updates = AccountsAPI.getResponseFromWebservice("getUpdates",
                AccountsAPI.getEERequestJSONObject("1").put("event_favorites", Constants.EMPTY_DATE_STR));
        JSONArray favorites = updates.getJSONArray("event_favorites");
        assertEquals(1, favorites.length());
        assertEquals("the later request won", "D", favorites.getJSONObject(0).getString("status"));
    }

    @Test
    public void aRequestTheBackEndRefusesWithAnErrorDoesNotBlockTheQueue() throws Exception {
        settledDashboard("queue@example.com");
        // Every messageRead call now throws on the back end, so that queued request fails on each
        // pass.
        backend.register("messageRead", r -> {
            throw new IllegalStateException("refused");
        });
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        AccountsAPI.addMessageReadRequestToQueue(app, "55");
        AccountsAPI.postFavorite(app, "1", "11", 1, "F");
        assertEquals("the device is offline", 2, queued());

        shadowOf(cm).setActiveNetworkInfo(online);
        QueueSender.send(app);
        waitForTheQueueToEmpty();
        // The favorite queued behind the failing request still reached the back end, and the wait
        // above shows the failing row left the queue too.
        assertEquals(List.of(1), favoritesReceived());
    }

    @Test
    public void analyticsRegistersTheDeviceQueuesEventsAndUploadsThem() throws Exception {
        DashBoardActivity dashboard = settledDashboard("analytics@example.com");
        // Registration stores a device ID for the analytics app key; until it exists there is
        // nothing to upload under.
        waitFor("the analytics registration", () -> AnalyticsDAO.getMyDeviceID(UrlUtil.ANALYTICS_APP_KEY) != null);
        // Registration is expected to have started DispatcherService as the next service.
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(DispatcherService.class.getName(), service.getComponent().getClassName());

        // Clears the static event list so the check below sees only events from opening the
        // schedule.
        AmplitudeClient.EVENTS.clear();
        ModuleUtil.openList(dashboard, 1);
        next(dashboard, ScheduleActivity.class);
        // Opening module 1 into ScheduleActivity must write at least one row to analytics_queue.
        waitFor("a queued analytics event", () -> count("SELECT * FROM analytics_queue") > 0);
        assertTrue("Amplitude got it too", !AmplitudeClient.EVENTS.isEmpty());

        // Creating the service runs the upload; the wait below holds until it has drained
        // analytics_queue.
        Robolectric.buildService(DispatcherService.class).create();
        waitFor("the analytics queue to empty", () -> count("SELECT * FROM analytics_queue") == 0);
        // Keeps the last request whose _path ends with upload. If none arrived it stays null and
        // the assertion below throws, failing the test.
        JSONObject upload = null;
        synchronized (backend.analyticsReceived) {
            for (JSONObject received : backend.analyticsReceived) {
                if (received.getString("_path").endsWith("upload")) {
                    upload = received;
                }
            }
        }
        // The upload is tied to the device ID saved at registration.
        assertEquals(AnalyticsDAO.getMyDeviceID(UrlUtil.ANALYTICS_APP_KEY), upload.getString("device_id"));
        assertTrue(upload.getJSONArray("events").length() > 0);
    }

    /**
     * Wraps StartJobsTest.count so it can be called inside the waitFor lambdas, turning a checked
     * failure into an AssertionError.
     */
    static int count(String sql) {
        try {
            return StartJobsTest.count(sql);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
