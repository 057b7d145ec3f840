/*
 * Checks the dashboard: one tile per active module, a tile's label colour and the screen it
 * starts. Further checks cover redirect extras, the login gate, features that start nothing, the
 * bottom strip, the countdown in the event's time zone, deep links by feature and row id, and the
 * frame that module screens share. started and startedClass pop the next intent an activity
 * started. Tests call started once after opening the dashboard to throw away what the dashboard
 * started while loading. redirect builds a separate dashboard from notification-style extras and
 * runs only its create step.
 */
package com.ralnevel.android.eventedge.dashboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.ralnevel.android.eventedge.StartJobsTest;
import com.ralnevel.android.eventedge.AppTestCase;
import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.appstrings.AppStringsDAO;
import com.ralnevel.android.eventedge.chat.ChatActivity;
import com.ralnevel.android.eventedge.chat.ChatConversationActivity;
import com.ralnevel.android.eventedge.jfed.R;
import com.ralnevel.android.eventedge.messageboard.MsgBoardListActivity;
import com.ralnevel.android.eventedge.schedule.ScheduleActivity;
import com.ralnevel.android.eventedge.schedule.ScheduleDetailsActivity;
import com.ralnevel.android.eventedge.socialstream.SocialStreamActivity;
import com.ralnevel.android.eventedge.uno_dev.LoginActivity;
import com.ralnevel.android.eventedge.util.Constants;
import com.ralnevel.android.eventedge.util.EventPreferenceUtil;
import com.ralnevel.android.eventedge.util.ModuleUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The dashboard's tiles and routing (redirect extras, login gates, features with no
 * screen), its bottom strip, deep links by feature and row id, and the shared screen frame.
 */
public class DashboardTest extends AppTestCase {

    static final String EMAIL = "dash@example.com";
    /**
     * The placeholders are the agenda id and its status.
     */
    static final String AGENDA = "INSERT INTO event_agendas (agenda_id, agenda_title, start_time, end_time, status, "
            + "fk_event_id, is_private, modified) VALUES (%d, 'Keynote', '2026-12-20 09:00:00', '2026-12-20 10:00:00', '%s', 1, 0, '2026-12-01 10:00:00')";
    /**
     * The placeholders are the setting id, name and value.
     */
    static final String GRAPHICS = "INSERT INTO graphics_settings (setting_id, setting_name, setting_value, modified, fk_event_id, status) "
            + "VALUES (%d, '%s', '%s', '2026-12-01 10:00:00', 1, 'A')";

    /**
     * Each call removes the intent it returns, so a second call returns the next one, or null.
     */
    static Intent started(Activity from) {
        return shadowOf(from).getNextStartedActivity();
    }

    /**
     * Returns null instead of failing when nothing was started.
     */
    static String startedClass(Activity from) {
        Intent intent = started(from);
        return intent == null ? null : intent.getComponent().getClassName();
    }

    @Test
    public void showsOneTilePerVisibleModuleAndOpensIt() throws Exception {
        // Module 9 is hidden with status 'H' and must not get a tile.
        backend.addQuery("1", "INSERT INTO event_home_page (menu_id, fk_feature_id, menu_name, listing_menu_title, status, "
                + "is_private, sort_order, modified, fk_event_id) VALUES (9, 9, 'Messages', 'Messages', 'H', 0, 0, '2026-12-01 10:00:00', 1)");
        backend.addQuery("1", String.format(GRAPHICS, 1, "bg_image_android", "dashboard_bg.png"));
        backend.addQuery("1", String.format(GRAPHICS, 2, "text_button_color", "0"));
        DashBoardActivity dashboard = openDashboard(EMAIL);
        GridView tiles = dashboard.findViewById(R.id.gridView);
        waitFor("the module tiles", () -> tiles.getCount() > 0);
        waitFor("the event's background", () -> dashboard.getMiddleContent().getBackground() instanceof BitmapDrawable);
        // The tile count must equal the number of active rows, so the hidden module adds none.
        assertEquals("the hidden module has no tile", StartJobsTest.count("SELECT * FROM event_home_page WHERE status = 'A'"), tiles.getCount());
        // Confirms that module 9 is the only hidden row, so the check above really concerns it.
        assertEquals(0, StartJobsTest.count("SELECT * FROM event_home_page WHERE status = 'H' AND menu_id <> 9"));
        View first = tiles.getAdapter().getView(0, null, tiles);
        assertEquals("Agenda", ((TextView) first.findViewById(R.id.txt_title)).getText().toString());
        assertEquals("no text_icon_color: dark labels on the light theme", Color.BLACK, ((TextView) first.findViewById(R.id.txt_title)).getCurrentTextColor());

        tiles.performItemClick(first, 0, tiles.getItemIdAtPosition(0));
        Intent agenda = started(dashboard);
        assertEquals(ScheduleActivity.class.getName(), agenda.getComponent().getClassName());
        assertTrue(agenda.getBooleanExtra("agenda", false));
    }

    @Test
    public void routesRedirectsLoginGatesAndFeaturesWithoutAScreen() throws Exception {
        backend.addQuery("1", String.format(AGENDA, 11, "A"));
        DashBoardActivity dashboard = openDashboard(EMAIL);
        // Throws away the intent the dashboard started while opening, so later checks see only
        // what the test triggers.
        started(dashboard);

        // Feature 1 with detail 11 opens the agenda row; feature 9 without a detail opens its
        // list. Feature 28 opens a conversation with the detail id as the attendee, or the chat
        // list when there is no detail.
        assertEquals(ScheduleDetailsActivity.class.getName(), startedClass(redirect("1", "11")));
        assertEquals(MsgBoardListActivity.class.getName(), startedClass(redirect("9", null)));
        Intent chat = started(redirect("28", "77"));
        assertEquals(ChatConversationActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("77", chat.getStringExtra("attendeeId"));
        assertEquals(ChatActivity.class.getName(), startedClass(redirect("28", null)));

        ModuleUtil.openList(dashboard, 39);
        assertEquals(SocialStreamActivity.class.getName(), startedClass(dashboard));
        // After this preference is saved, opening the same feature yields LoginActivity, marked as
        // coming from the dashboard.
        EventPreferenceUtil.savePreference("logged_in", "0", "1");
        ModuleUtil.openList(dashboard, 39);
        Intent login = started(dashboard);
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertEquals(Constants.TransitionFrom.Dashboard, login.getSerializableExtra(LoginActivity.ARG_TRANSITION_FROM));
        // A single started call after both opens returns null only if neither feature 13 nor
        // feature 33 started a screen.
        ModuleUtil.openList(dashboard, 13);
        ModuleUtil.openList(dashboard, 33);
        assertNull("no page, no screen", started(dashboard));
    }

    /** A dashboard started as SplashScreen2.gotoDashboard starts it for a notification. */
    static DashBoardActivity redirect(String policy, String detailId) {
        Intent intent = new Intent(EventEdgeApplication.application, DashBoardActivity.class)
                .putExtra("ARG_FROM_SPASH_SCREEN", true).putExtra("eventID", "1")
                .putExtra(EventEdgeApplication.REDIRECT_POLICY, Integer.parseInt(policy));
        if (detailId != null) {
            intent.putExtra(EventEdgeApplication.REDIRECT_DETAIL_ID, detailId);
        }
        // Only create() runs, so the routing checked by the tests happens during onCreate.
        return Robolectric.buildActivity(DashBoardActivity.class, intent).create().get();
    }

    @Test
    public void bottomStripShowsHappeningNowAndOpensIt() throws Exception {
        backend.addQuery("1", "INSERT INTO event_settings (setting_id, setting_name, setting_value, modified, fk_event_id, status) "
                + "VALUES (901, 'homePageBottomBar', '1', '2026-12-01 10:00:00', 1, 'A')");
        DashBoardActivity dashboard = openDashboard(EMAIL);
        started(dashboard);
        // App string 1048 is the text the strip must show.
        String happening = AppStringsDAO.getAppString(dashboard, 1048);
        waitFor("the happening-now strip", () -> {
            TextView text = dashboard.findViewById(R.id.txtHappeningNow);
            return text != null && happening.contentEquals(text.getText());
        });
        dashboard.findViewById(R.id.bottomlayout).performClick();
        Intent intent = started(dashboard);
        assertEquals(ScheduleActivity.class.getName(), intent.getComponent().getClassName());
        // The agenda is opened with a happening extra of 1.
        assertEquals(1, intent.getIntExtra("happening", 0));
    }

    @Test
    public void countdownReadsTheStartInTheEventsZone() throws Exception {
        // The start is written in GMT+02:00, 4650 minutes from now: (3 × 24 + 5) × 60 + 30, which
        // is 3 days, 5 hours and 30 minutes. The extra half hour keeps the hours at 05 while the
        // test runs.
        SimpleDateFormat start = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        start.setTimeZone(TimeZone.getTimeZone("GMT+02:00"));
        backend.addQuery("1", "UPDATE event_master SET start_date = '" + start.format(new Date(System.currentTimeMillis()
                + TimeUnit.MINUTES.toMillis((3 * 24 + 5) * 60 + 30))) + "' WHERE event_id = 1");
        // The event_timezone setting matches the zone used to write the start. Reading the start
        // in any other zone would shift the hours shown.
        backend.addQuery("1", "INSERT INTO event_settings (setting_id, setting_name, setting_value, modified, fk_event_id, status) "
                + "VALUES (901, 'showTimerInBottom', '1', '2026-12-01 10:00:00', 1, 'A'), (902, 'event_timezone', 'GMT+02:00', '2026-12-01 10:00:00', 1, 'A')");
        DashBoardActivity dashboard = openDashboard(EMAIL);
        waitFor("the countdown", () -> dashboard.findViewById(R.id.txtDaysRemainValue) != null);
        assertEquals("03 d 05 h", ((TextView) dashboard.findViewById(R.id.txtDaysRemainValue)).getText() + " d "
                + ((TextView) dashboard.findViewById(R.id.txtHoursRemainValue)).getText() + " h");
    }

    @Test
    public void deepLinkOpensTheRowOrElseTheList() throws Exception {
        // Row 11 is active and row 12 inactive.
        backend.addQuery("1", String.format(AGENDA, 11, "A"));
        backend.addQuery("1", String.format(AGENDA, 12, "I"));
        DashBoardActivity dashboard = openDashboard(EMAIL);
        started(dashboard);

        // Opens row 11 of feature 1, which goes to its detail screen with the id as scheduleid.
        ModuleUtil.openDetail(dashboard, 1, 11);
        Intent detail = started(dashboard);
        assertEquals(ScheduleDetailsActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("11", detail.getStringExtra("scheduleid"));
        // An inactive row and a row id of 0 both fall back to the agenda list.
        ModuleUtil.openDetail(dashboard, 1, 12);
        assertEquals("inactive row", ScheduleActivity.class.getName(), startedClass(dashboard));
        ModuleUtil.openDetail(dashboard, 1, 0);
        assertEquals("no row", ScheduleActivity.class.getName(), startedClass(dashboard));
        // A feature with no dashboard module starts nothing at all.
        ModuleUtil.openDetail(dashboard, 12, 5);
        assertNull("module not on the dashboard", started(dashboard));
    }

    @Test
    public void moduleScreensShareTheFrame() throws Exception {
        DashBoardActivity dashboard = openDashboard(EMAIL);
        started(dashboard);
        ModuleUtil.openList(dashboard, 1);
        ScheduleActivity agenda = next(dashboard, ScheduleActivity.class);
        assertEquals("Agenda", ((TextView) agenda.findViewById(R.id.moduleName)).getText().toString());
        // The shared frame shows the img_left_2 button on a module screen.
        assertEquals(View.VISIBLE, agenda.findViewById(R.id.img_left_2).getVisibility());
        agenda.jumpToDashboard();
        Intent home = started(agenda);
        assertEquals(DashBoardActivity.class.getName(), home.getComponent().getClassName());
        // The way home clears the activity stack above the dashboard with FLAG_ACTIVITY_CLEAR_TOP,
        // asks for no sync, and finishes the module screen.
        assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(!home.getBooleanExtra("sync", true) && agenda.isFinishing());
    }
}
