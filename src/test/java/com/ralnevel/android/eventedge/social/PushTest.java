/*
 * Tests how the app handles opened push notifications, and also push-id registration and the SQL
 * and preference payloads a push can carry. Each opened-push test feeds a payload through
 * OneSignal.deliver and reads the SplashScreen2 intent the app starts, checking its redirect
 * extras. The event-message test then runs that splash to follow the chain into the dashboard and
 * the screen the dashboard opens next. The registration and injection tests poll with
 * FreshStart.waitFor, because the work finishes asynchronously. They then compare the result with
 * the backend's request log, the OneSignal tags, the event_settings table or the shared
 * preferences.
 */
package com.ralnevel.android.eventedge.social;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.onesignal.OneSignal;
import com.ralnevel.android.eventedge.AppTestCase;
import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.dashboard.DashBoardActivity;
import com.ralnevel.android.eventedge.uno_dev.SplashScreen2;
import com.ralnevel.android.eventedge.util.CommonUtil;
import com.ralnevel.android.eventedge.util.EventPreferenceUtil;
import com.ralnevel.android.storage.SharedPreferenceUtil;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

/** Open a push notification, push-id registration, SQL and preference injection. */
public class PushTest extends AppTestCase {

    /** The splash screen the opened handler started, with the redirect it carries. */
    private Intent deliver(JSONObject data) {
        // Drains every activity start already recorded, so the next start read after delivery can
        // only come from this payload.
        while (shadowOf(app).getNextStartedActivity() != null) {
            continue;
        }
        OneSignal.deliver(data);
        Intent splash = shadowOf(app).getNextStartedActivity();
        // Every opened push must land on SplashScreen2 first, whatever redirect it carries.
        assertEquals(SplashScreen2.class.getName(), splash.getComponent().getClassName());
        return splash;
    }

    @Test
    public void opensAChatPushIntoItsEvent() throws Exception {
        openDashboard("visitor@example.com");
        // Here the conversation arrives as a JSON-encoded string with string ids; the stacked test
        // below sends nested objects with numeric ids, so both shapes are covered.
        Intent splash = deliver(new JSONObject().put("conversation", "{\"from_profile_id\":\"1001\",\"fk_event_id\":\"1\"}"));
        assertEquals("1", splash.getStringExtra("eventID"));
        assertEquals(28, splash.getIntExtra(EventEdgeApplication.REDIRECT_POLICY, 0));
        assertEquals("1001", splash.getStringExtra(EventEdgeApplication.REDIRECT_DETAIL_ID));
        // The flags must be exactly these two, so the splash starts a fresh task in place of the
        // open dashboard.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, splash.getFlags());
    }

    @Test
    public void opensAStackedPushFromSeveralSendersAsTheChatList() throws Exception {
        // Two senders in one event, plus an empty entry that carries no conversation.
        JSONArray stacked = new JSONArray()
                .put(new JSONObject().put("conversation", new JSONObject().put("from_profile_id", 1001).put("fk_event_id", "1")))
                .put(new JSONObject().put("conversation", new JSONObject().put("from_profile_id", 1002).put("fk_event_id", "1")))
                .put(new JSONObject());
        Intent splash = deliver(new JSONObject().put(EventEdgeApplication.PUSH_EXTRA_STACKED_NOTIFICATION, stacked));
        assertEquals(28, splash.getIntExtra(EventEdgeApplication.REDIRECT_POLICY, 0));
        // With more than one sender there is no single profile to open, so no detail id is set,
        // while the policy matches the single-chat case.
        assertEquals(null, splash.getStringExtra(EventEdgeApplication.REDIRECT_DETAIL_ID));
    }

    @Test
    public void routesAnEventMessagePushThroughTheDashboard() throws Exception {
        openDashboard("visitor@example.com");
        Intent intent = deliver(new JSONObject().put("event_message", "1"));
        assertEquals(9, intent.getIntExtra(EventEdgeApplication.REDIRECT_POLICY, 0));
        // Builds the splash from the delivered intent, so the redirect is followed as the app
        // itself would follow it.
        SplashScreen2 splash = Robolectric.buildActivity(SplashScreen2.class, intent).setup().get();
        FreshStart.waitFor("the dashboard", () -> shadowOf(splash).peekNextStartedActivity() != null);
        DashBoardActivity dashboard = next(splash, DashBoardActivity.class);
        Intent board = shadowOf(dashboard).getNextStartedActivity();
        // The dashboard passes the redirect on and opens the message board list.
        assertEquals("com.ralnevel.android.eventedge.messageboard.MsgBoardListActivity", board.getComponent().getClassName());
    }

    @Test
    public void registersThePushIdForTheEvent() throws Exception {
        openDashboard("visitor@example.com");
        // Registration runs in the background; the id is stored per event, here under event "1".
        FreshStart.waitFor("the push id stored", () -> EventPreferenceUtil.getPreference("onesignal_apid", "1") != null);
        String apid = EventPreferenceUtil.getPreference("onesignal_apid", "1");
        // The registerApID call sent to the backend must carry the same id that was stored; get()
        // throws if no such call was made.
        assertEquals(apid, backend.received.stream().filter(r -> r.method.equals("registerApID")).findFirst().get().params.optString("apid"));
        // A one-element array lets the callback lambda hand its result out.
        JSONObject[] tags = new JSONObject[1];
        OneSignal.getTags(t -> tags[0] = t);
        FreshStart.waitFor("the push tags", () -> tags[0] != null);
        // Tag key and value are both "event_1_en".
        assertEquals("event_1_en", tags[0].optString("event_1_en"));
    }

    @Test
    public void injectsSqlAndPreferencesFromAPush() throws Exception {
        // The statements run in order; the UPDATE only finds row 9 if the INSERT ran first, so
        // reading 'z' proves both ran in sequence.
        CommonUtil.parseSqlInjectionPush(new JSONArray()
                .put("INSERT INTO event_settings (setting_id, setting_name, setting_value, fk_event_id, status) VALUES (9, 'x', 'y', 1, 'A')")
                .put("UPDATE event_settings SET setting_value = 'z' WHERE setting_id = 9"));
        FreshStart.waitFor("the statements run", () -> {
            // The lambda must return a boolean, so the query's checked exception is rethrown as an
            // AssertionError, which fails the test at once.
            try {
                return "z".equals(FreshStart.one("SELECT setting_value FROM event_settings WHERE setting_id = 9"));
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        // The payload is a "data" array of key/value pairs, each written to the shared preferences
        // under its key.
        CommonUtil.parsePrefernceInjection("{\"data\":[{\"key\":\"server_url\",\"value\":\"http://example.test/\"},{\"key\":\"k2\",\"value\":\"v2\"}]}");
        // Waits on the last pair, then checks the first one as well.
        FreshStart.waitFor("the preferences written", () -> "v2".equals(SharedPreferenceUtil.getString("k2", null)));
        assertEquals("http://example.test/", SharedPreferenceUtil.getString("server_url", null));
    }
}
