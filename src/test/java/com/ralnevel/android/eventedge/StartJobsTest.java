package com.ralnevel.android.eventedge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ralnevel.android.eventedge.appstrings.AppStringsDAO;
import com.ralnevel.android.eventedge.dashboard.DashBoardActivity;
import com.ralnevel.android.eventedge.events.EventDAO;
import com.ralnevel.android.eventedge.events.EventListActivity;
import com.ralnevel.android.eventedge.jfed.R;
import com.ralnevel.android.eventedge.uno_dev.LoginActivity;
import com.ralnevel.android.eventedge.uno_dev.SplashScreen2;
import com.ralnevel.android.eventedge.util.CommonsDAO;
import com.ralnevel.android.eventedge.util.Constants;
import com.ralnevel.android.eventedge.util.EventPreferenceUtil;
import com.ralnevel.android.eventedge.util.UrlUtil;
import com.ralnevel.android.storage.DatabaseUtil;
import com.ralnevel.android.storage.SharedPreferenceUtil;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start (launcher, event list, opening an event, login) and the rules they rest
 * on: the splash routing by login type, the config parsing and the login checks.
 */
public class StartJobsTest extends AppTestCase {

    static final String EMAIL = "starter@example.com";

    /** Runs the launcher screen until it has routed; answers it (config and events loaded). */
    SplashScreen2 launch() {
        SplashScreen2 splash = Robolectric.buildActivity(SplashScreen2.class).setup().get();
        // waitFor idles the main looper until the splash has recorded a start, which it does after
        // loading the config and the events.
        waitFor("the splash routing", () -> shadowOf(splash).peekNextStartedActivity() != null);
        return splash;
    }

    static String nextStarted(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        // Consumes the start it reads, so a second call returns the next start or null.
        return intent == null ? null : intent.getComponent().getClassName();
    }

    @Test
    public void startsFromTheConfigToTheEventList() {
        SplashScreen2 splash = launch();
        assertEquals(backend.baseUrl(), UrlUtil.EE_BASE_URL);
        assertTrue(EventDAO.isEventExist("1"));
        assertEquals(EventListActivity.class.getName(), nextStarted(splash));
    }

    @Test
    public void splashRoutesByLoginTypeAndLogId() throws Exception {
        SplashScreen2 splash = launch();
        // Drops the launch's own start, so the later nextStarted calls see only starts from the
        // direct onLoadUpComplete calls.
        shadowOf(splash).getNextStartedActivity();
        try {
            // Post login, event 1 needing login (login_type 1)
            DatabaseUtil.getDatabaseInstance().execSQL("UPDATE event_master SET login_type = 1 WHERE event_id = 1");
            // No current event is saved yet, so the splash routes to the event list.
            splash.onLoadUpComplete(true);
            assertEquals(EventListActivity.class.getName(), nextStarted(splash));
            SharedPreferenceUtil.putValue("current_event_id", "1");
            SharedPreferenceUtil.save();
            EventPreferenceUtil.savePreference("log_id", "5", "1");
            splash.onLoadUpComplete(true);
            // A log id alone is not enough while the event needs login and logged_in is unset.
            assertEquals("not logged in", EventListActivity.class.getName(), nextStarted(splash));
            EventPreferenceUtil.savePreference("logged_in", "1", "1");
            splash.onLoadUpComplete(true);
            // With login_type 1, both logged_in and a non-zero log_id are needed for the
            // dashboard.
            assertEquals(DashBoardActivity.class.getName(), nextStarted(splash));
            // A log id of "0" sends the splash back to the event list even though logged_in is
            // still set.
            EventPreferenceUtil.savePreference("log_id", "0", "1");
            splash.onLoadUpComplete(true);
            assertEquals("nothing downloaded yet", EventListActivity.class.getName(), nextStarted(splash));

            // No-login event: only the download matters
            DatabaseUtil.getDatabaseInstance().execSQL("UPDATE event_master SET login_type = 0 WHERE event_id = 1");
            // With login_type 0, logged_in is cleared while log_id is "5", and the splash still
            // opens the dashboard.
            EventPreferenceUtil.savePreference("logged_in", "0", "1");
            EventPreferenceUtil.savePreference("log_id", "5", "1");
            splash.onLoadUpComplete(true);
            assertEquals(DashBoardActivity.class.getName(), nextStarted(splash));
            // Puts login_type back to 1 so the Pre case below starts from a login-needing event.
            DatabaseUtil.getDatabaseInstance().execSQL("UPDATE event_master SET login_type = 1 WHERE event_id = 1");

            // Pre (app) login: the login screen until logged in under "-1"
            EventEdgeApplication.appLoginType = Constants.AppLoginType.Pre;
            splash.onLoadUpComplete(true);
            Intent login = shadowOf(splash).getNextStartedActivity();
            assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
            // The splash passes the Pre login type to the login screen as an extra.
            assertEquals(Constants.AppLoginType.Pre, login.getSerializableExtra(LoginActivity.ARG_APP_LOGIN_TYPE));
            // For Pre login the flag is saved under "-1" instead of the event id "1".
            EventPreferenceUtil.savePreference("logged_in", "1", "-1");
            splash.onLoadUpComplete(true);
            assertEquals(DashBoardActivity.class.getName(), nextStarted(splash));
        } finally {
            // appLoginType is static and outlives this test, so it is reset even when an assertion
            // fails.
            EventEdgeApplication.appLoginType = Constants.AppLoginType.Post;
        }
    }

    @Test
    public void loadsTheConfigFromItsPreference() throws Exception {
        try {
            // An empty config makes loadURLs return false.
            SharedPreferenceUtil.putValue("server-config-data", "");
            SharedPreferenceUtil.save();
            assertFalse("no config", UrlUtil.loadURLs(app));

            // An analytics block without an "ee" block still returns false, but the analytics URLs
            // are already set: the upload URL is the given url followed by the
            // analytics_upload_url string.
            SharedPreferenceUtil.putValue("server-config-data", new JSONObject()
                    .put("analytics", new JSONObject().put("url", "http://a.example/").put("app_key", "k1")).toString());
            SharedPreferenceUtil.save();
            assertFalse("no ee block", UrlUtil.loadURLs(app));
            assertEquals("http://a.example/" + app.getString(R.string.analytics_upload_url), UrlUtil.ANALYTICS_UPLOAD_URL);
            assertEquals("k1", UrlUtil.ANALYTICS_APP_KEY);

            // sync_interval is given in minutes: 5 is stored as 5 * 60000 = 300000 ms; login_type
            // "Pre" and an event_id switch the app to Pre login and single-event mode.
            SharedPreferenceUtil.putValue("server-config-data", new JSONObject().put("ee", new JSONObject()
                    .put("url", "http://ee.example/").put("sync_interval", 5).put("login_type", "Pre")
                    .put("event_id", "1")).toString());
            SharedPreferenceUtil.save();
            assertTrue(UrlUtil.loadURLs(app));
            assertEquals("http://ee.example/", UrlUtil.EE_BASE_URL);
            assertEquals(5 * 60000L, SharedPreferenceUtil.getLong("sync_interval", 0));
            assertEquals(Constants.AppLoginType.Pre, EventEdgeApplication.appLoginType);
            assertTrue(EventEdgeApplication.singleEvent);
            assertEquals("1", EventEdgeApplication.EVENT_ID);

            // A non-numeric interval falls back to 15 minutes (900000 ms); without login_type and
            // event_id the app returns to Post login and stops being single-event.
            SharedPreferenceUtil.putValue("server-config-data", new JSONObject().put("ee", new JSONObject()
                    .put("url", "http://ee.example/").put("sync_interval", "soon")).toString());
            SharedPreferenceUtil.save();
            assertTrue(UrlUtil.loadURLs(app));
            assertEquals("a bad interval is 15 minutes", 15 * 60000L, SharedPreferenceUtil.getLong("sync_interval", 0));
            assertEquals(Constants.AppLoginType.Post, EventEdgeApplication.appLoginType);
            assertFalse(EventEdgeApplication.singleEvent);
        } finally {
            EventEdgeApplication.appLoginType = Constants.AppLoginType.Post;
            // singleEvent is static as well and is reset for the tests that follow.
            EventEdgeApplication.singleEvent = false;
        }
    }

    @Test
    public void listsTheStandInsEvents() {
        EventListActivity events = next(launch(), EventListActivity.class);
        ListView list = events.findViewById(android.R.id.list);
        waitFor("an event in the list", () -> list.getCount() > 0);
        assertEquals(1, list.getCount());
        // The row comes straight from the adapter, so the test does not depend on the list having
        // laid out its children.
        View row = list.getAdapter().getView(0, null, list);
        assertTrue(hasText(row, "Example Conference"));
    }

    /**
     * Searches the view tree depth first; contentEquals compares the characters, so styled text
     * also matches.
     */
    static boolean hasText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return true;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (hasText(group.getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void opensAnEventRegistersTheDeviceAndDownloadsIt() throws Exception {
        DashBoardActivity dashboard = openDashboard(EMAIL);
        assertEquals("1", EventEdgeApplication.EVENT_ID);
        // A device key stored for event "1" shows that the device was registered.
        assertFalse(EventPreferenceUtil.getString("device_key", "1", "").isEmpty());
        assertTrue(EventPreferenceUtil.getBoolean("logged_in", "1"));
        assertNotEquals("0", EventPreferenceUtil.getString("log_id", "1", "0"));
        assertFalse(EventEdgeApplication.PROFILE_ID == null || EventEdgeApplication.PROFILE_ID.isEmpty());
        // Exactly one profile row must exist for the logged-in profile id.
        assertEquals(1, count("SELECT * FROM acnt_profiles WHERE profile_id = ?", EventEdgeApplication.PROFILE_ID));
        assertFalse(dashboard.isFinishing());
    }

    /** An account whose profile lacks a required field (last name) completes that profile first. */
    @Test
    public void completesAnIncompleteProfileBeforeTheEvent() throws Exception {
        // Linking the account as speaker 71 of event 1 is what sends it through the profile
        // screen.
        backend.linkSpeaker(EMAIL, "1", "71");
        // Filled only when the profile screen is passed, so the assertion below fails with null if
        // that screen was skipped.
        String[] opened = new String[1];
        openDashboard(EMAIL, (name, screen) -> {
            if (name.equals("4_profile")) {
                opened[0] = screen.getIntent().getStringExtra("arg_profile_id");
            }
        });
        assertEquals(EventEdgeApplication.PROFILE_ID, opened[0]);
        assertEquals("2", EventPreferenceUtil.getString("profile_status", "1", ""));
    }

    @Test
    public void logsInWithThePinAndRefusesAWrongOne() throws Exception {
        launch();
        // Stores the text of error code 2003 so the refusal dialog's message is known in advance.
        CommonsDAO.insertErrorCode(new JSONArray().put(new JSONObject().put("event_error_message_id", 1)
                .put("error_code", 2003).put("error_msg", "That PIN does not match.").put("status", "A")));
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, LoginActivity.getIntent(app,
                Constants.AppLoginType.Post, Constants.TransitionFrom.EventList, "1")).setup().get();
        EditText email = login.findViewById(R.id.edtPreRegEmail);
        // An empty address is refused with app string 1043, and an address without "@" with app
        // string 1063.
        login.findViewById(R.id.buttonVerify).performClick();
        assertEquals(AppStringsDAO.getAppString(app, 1043), String.valueOf(email.getError()));
        email.setText("no-at-sign");
        login.findViewById(R.id.buttonVerify).performClick();
        assertEquals(AppStringsDAO.getAppString(app, 1063), String.valueOf(email.getError()));

        // A trailing space still reaches the PIN step.
        email.setText(EMAIL + " ");
        login.findViewById(R.id.buttonVerify).performClick();
        waitFor("the PIN boxes", () -> login.findViewById(R.id.lytConfirm).getVisibility() == View.VISIBLE);
        String pin = backend.pinFor(EMAIL);
        // Always a different PIN: "0042" gives 43, which enterPin pads to "0043"; "9999" wraps to
        // 0, which becomes "0000".
        enterPin(login, String.valueOf((Integer.parseInt(pin) + 1) % 10000));
        waitFor("the refusal", () -> ShadowDialog.getLatestDialog() != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("That PIN does not match.", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // The refused login stays open on the PIN step, so the right PIN can be entered in the
        // same activity.
        assertFalse(login.isFinishing());
        assertNull(EventPreferenceUtil.getPreference("access_token", "1"));

        enterPin(login, pin);
        waitFor("the login result", login::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        // The result names the event the login was started for.
        assertEquals("1", shadowOf(login).getResultIntent().getStringExtra(LoginActivity.ARG_EVENT_ID));
        assertEquals(EMAIL, EventPreferenceUtil.getString("user_email", "1", ""));
        assertFalse(EventPreferenceUtil.getString("access_token", "1", "").isEmpty());
    }

    /** Rows the query finds in the app's database. */
    public static int count(String sql, String... args) throws Exception {
        android.database.Cursor cursor = DatabaseUtil.getDatabaseInstance().rawQuery(sql, args);
        try {
            // Counts the rows in the cursor; the finally block closes it on every path.
            return cursor.getCount();
        } finally {
            cursor.close();
        }
    }

    static void enterPin(LoginActivity login, String pin) {
        // Left-pads to four characters with zeros: "43" becomes "  43" and then "0043"; a longer
        // string is left as it is, and only its first four characters are entered.
        pin = String.format("%4s", pin).replace(' ', '0');
        int[] boxes = {R.id.edtpin1, R.id.edtpin2, R.id.edtpin3, R.id.edtpin4};
        for (int i = 0; i < 4; i++) {
            ((EditText) login.findViewById(boxes[i])).setText(pin.substring(i, i + 1));
        }
        login.findViewById(R.id.buttonConfirm).performClick();
    }
}
