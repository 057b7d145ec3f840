/*
 * Tests the agenda and My Schedule screens end to end. seed queues SQL on the backend for three
 * extra modules, three sessions on three different dates, and their locations. Each test then
 * opens the dashboard and reaches the schedule list or a session's detail. The helpers find the
 * current pager page, the search list and the My Schedule dialog through the fragment manager.
 * Results are checked both in local tables through count and in the calls the backend recorded
 * through sent, so each test waits for the local row first and then for the matching call.
 */
package com.ralnevel.android.eventedge.schedule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.ralnevel.android.eventedge.AppTestCase;
import com.ralnevel.android.eventedge.dashboard.DashBoardActivity;
import com.ralnevel.android.eventedge.jfed.R;
import com.ralnevel.android.eventedge.util.ModuleUtil;
import com.ralnevel.android.storage.DatabaseUtil;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Date;
import java.util.Locale;

import backend.StandInBackEnd;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/** Agenda, My Schedule, add/remove, detail, check-in. */
public class AgendaTest extends AppTestCase {

    /**
     * Format arguments in order: menu_id, fk_feature_id, menu name, listing title, sort order.
     * Each module is active ('A') and belongs to event 1.
     */
    static final String MODULE = "INSERT INTO event_home_page (menu_id, fk_feature_id, menu_name, listing_menu_title, icon, icon_color, "
            + "empty_text, status, is_private, has_sharing, sort_order, modified, fk_event_id) VALUES (%d, %d, '%s', '%s', '', '#1565C0', "
            + "'Nothing yet', 'A', 0, 1, %d, '2026-12-01 10:00:00', 1)";
    /**
     * Format arguments: agenda id, title, start and end in the format produced by in(). Each
     * session is active, belongs to event 1, is not checked in and has broadcast off.
     */
    static final String SESSION = "INSERT INTO event_agendas (agenda_id, agenda_title, start_time, end_time, status, fk_event_id, "
            + "is_private, featured, show_broadcast, broadcast_link, broadcast_view_link, checked_in, modified) "
            + "VALUES (%d, '%s', '%s', '%s', 'A', 1, 0, 'N', 0, '', '', 0, '2026-12-01 10:00:00')";
    /**
     * Format arguments: location id and name. It is linked to sessions through AT.
     */
    static final String LOCATION = "INSERT INTO event_locations (location_id, location_name, modified, fk_event_id, status) "
            + "VALUES (%d, '%s', '2026-12-01 10:00:00', 1, 'A')";
    /**
     * Format arguments: agenda id, then location id.
     */
    static final String AT = "INSERT INTO event_agenda_locations (fk_agenda_id, fk_location_id, modified, status) "
            + "VALUES (%d, %d, '2026-12-01 10:00:00', 'A')";

    /** A time minutes from now, as the app's tables keep it. */
    public static String in(long minutes) {
        // Formats with the device's default time zone and Locale.US digits, so the text matches
        // the column format used in the SQL. minutes may be negative, and the multiplication is
        // done in long. For example, in(50) is now plus 3,000,000 ms.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(System.currentTimeMillis() + minutes * 60000));
    }

    /**
     * Modules 2, 12 and 51 besides the example's agenda; a happening session (from 10 minutes ago, or
     * from midnight when today is younger, so it is today's) and two later ones on other days.
     */
    public static void seed(StandInBackEnd backend) {
        // Minutes since local midnight, used to cap how far back the first session starts. At
        // 00:04 this is 4, so Keynote starts 4 minutes ago instead of 10, which would fall on
        // yesterday's date.
        long sinceMidnight = Duration.between(LocalDate.now().atStartOfDay(), LocalDateTime.now()).toMinutes();
        backend.addQuery("1", String.format(MODULE, 3, 2, "My Schedule", "My Schedule", 3));
        backend.addQuery("1", String.format(MODULE, 4, 12, "Surveys", "Surveys", 4));
        backend.addQuery("1", String.format(MODULE, 5, 51, "Notes", "Notes", 5));
        // Starts at most 10 minutes ago and ends 50 minutes ahead, so session 101 is running now
        // and is the only one dated today.
        backend.addQuery("1", String.format(SESSION, 101, "Keynote Opening", in(-Math.min(10, sinceMidnight)), in(50)));
        // Sessions 102 and 103 start 1440 and 2880 minutes ahead and last an hour each. This gives
        // three distinct dates, one per page.
        backend.addQuery("1", String.format(SESSION, 102, "Java Workshop", in(24 * 60), in(24 * 60 + 60)));
        backend.addQuery("1", String.format(SESSION, 103, "Closing Panel", in(48 * 60), in(48 * 60 + 60)));
        backend.addQuery("1", String.format(LOCATION, 1, "Main Hall"));
        backend.addQuery("1", String.format(LOCATION, 2, "Room B"));
        // Keynote is held in Main Hall and the other two sessions in Room B, which is why the
        // later search for "Room" expects two rows.
        backend.addQuery("1", String.format(AT, 101, 1));
        backend.addQuery("1", String.format(AT, 102, 2));
        backend.addQuery("1", String.format(AT, 103, 2));
    }

    /**
     * Runs a raw query and returns the first column of the first row as an int, or 0 when there
     * are no rows. A DbException becomes an AssertionError so the test fails. It also reads a
     * single column value, such as checked_in, and not only COUNT(*).
     */
    static int count(String sql, String... args) {
        try (Cursor c = DatabaseUtil.getDatabaseInstance().rawQuery(sql, args)) {
            return c.moveToFirst() ? c.getInt(0) : 0;
        } catch (com.ralnevel.android.storage.DbException e) {
            throw new AssertionError(e);
        }
    }

    /** The list of the pager page shown now. */
    static ListView page(ScheduleActivity screen) {
        // More than one page fragment can be attached at once, so the one whose "position"
        // argument equals the pager's current item, and which has a view, is chosen.
        int current = screen.viewPager.getCurrentItem();
        for (Fragment f : screen.getSupportFragmentManager().getFragments()) {
            if (f instanceof ViewPagerListFragment && f.getView() != null
                    && f.getArguments().getInt("position") == current) {
                return ((ViewPagerListFragment) f).getListView();
            }
        }
        throw new AssertionError("no page " + current);
    }

    @Test
    public void browsesTheAgendaByDate() throws Exception {
        seed(backend);
        DashBoardActivity dashboard = openDashboard("visitor@example.com");
        ModuleUtil.openList(dashboard, 1);
        ScheduleActivity screen = next(dashboard, ScheduleActivity.class);
        // sortingList holds one entry per date. The three seeded sessions on three dates give 3.
        waitFor("one page per date", () -> screen.sortingList.size() == 3);
        assertEquals(0, screen.viewPager.getCurrentItem());
        // Page 0 is today's page, which holds only the running Keynote.
        ListView today = page(screen);
        waitFor("today's session", () -> today.getCount() == 1);

        // The query matches the two sessions located in Room B.
        screen.onSearch("Room", 0);
        waitFor("the search list", () -> search(screen) != null && search(screen).getCount() == 2);
    }

    /**
     * Returns null until the search fragment exists and has a view, so the waitFor condition can
     * simply be retried.
     */
    static StickyListHeadersListView search(ScheduleActivity screen) {
        Fragment f = screen.getSupportFragmentManager().findFragmentByTag(ScheduleSearchListFragment.TAG);
        return f == null || f.getView() == null ? null : (StickyListHeadersListView) f.getView().findViewById(R.id.listView);
    }

    /** Long-presses the first row of the page shown and answers the My Schedule dialog with its positive button. */
    static void longPressAndConfirm(ScheduleActivity screen) {
        ListView list = page(screen);
        // Calls the long-click listener directly for row 0 with a null view, passing the row id
        // the adapter reports.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, list.getItemIdAtPosition(0));
        confirm(screen);
    }

    static void confirm(androidx.fragment.app.FragmentActivity screen) {
        // The dialog may not exist yet right after the long press, so the test waits until dialog
        // finds one before pressing the positive button.
        waitFor("the My Schedule dialog", () -> dialog(screen) != null);
        dialog(screen).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /**
     * Returns the dialog of the first attached MyScheduleDialog that has one, or null when there
     * is none.
     */
    static AlertDialog dialog(androidx.fragment.app.FragmentActivity screen) {
        for (Fragment f : screen.getSupportFragmentManager().getFragments()) {
            if (f instanceof MyScheduleDialog && ((MyScheduleDialog) f).getDialog() != null) {
                return (AlertDialog) ((MyScheduleDialog) f).getDialog();
            }
        }
        return null;
    }

    @Test
    public void addsASessionToMyScheduleAndRemovesItInTheDetail() throws Exception {
        seed(backend);
        DashBoardActivity dashboard = openDashboard("visitor@example.com");
        ModuleUtil.openList(dashboard, 1);
        ScheduleActivity screen = next(dashboard, ScheduleActivity.class);
        waitFor("today's session", () -> page(screen).getCount() == 1);
        longPressAndConfirm(screen);
        // The saved row is keyed by agenda id 101. The addMySchedule call to the backend is
        // checked after the local row appears.
        waitFor("the saved session", () -> count("SELECT COUNT(*) FROM t_my_schedule WHERE fk_agenda_id = 101") == 1);
        waitFor("addMySchedule sent", () -> sent("addMySchedule"));

        // In seed, feature 2 is the module named My Schedule.
        ModuleUtil.openList(dashboard, 2);
        ScheduleActivity mine = next(dashboard, ScheduleActivity.class);
        // The saved list has an ALL page plus one page for each date with a saved session. One
        // saved session today gives 2.
        waitFor("the ALL page and today's page", () -> mine.sortingList.size() == 2);
        ListView all = page(mine);
        waitFor("only the saved session", () -> all.getCount() == 1);
        // The adapter's item id is the agenda id.
        assertEquals(101, all.getItemIdAtPosition(0));

        // The click starts the detail with startActivityForResult, so nextForResult reads it from
        // the for-result queue.
        all.performItemClick(null, 0, 101);
        ScheduleDetailsActivity detail = nextForResult(mine, ScheduleDetailsActivity.class);
        assertEquals("Keynote Opening", ((TextView) detail.findViewById(R.id.txt_itemtitle)).getText().toString());
        // The second right action button removes the session, and the removal is confirmed through
        // the same MyScheduleDialog helper.
        detail.onRightActionButton2Click();
        confirm(detail);
        waitFor("the session removed", () -> count("SELECT COUNT(*) FROM t_my_schedule") == 0);
        waitFor("removeMySchedule sent", () -> sent("removeMySchedule"));
    }

    @Test
    public void countsOnlyActiveSessionsInMySchedule() throws Exception {
        seed(backend);
        // Queued after seed's inserts, so session 102 ends up with status 'D'.
        backend.addQuery("1", "UPDATE event_agendas SET status = 'D' WHERE agenda_id = 102");
        DashBoardActivity dashboard = openDashboard("visitor@example.com");
        // Session 102 is still saved locally, but getMyScheduleCount must not count it because its
        // session is not active.
        ScheduleDAO.addMySchedule(dashboard, "102", null, false);
        waitFor("the saved session", () -> count("SELECT COUNT(*) FROM t_my_schedule WHERE fk_agenda_id = 102") == 1);
        assertEquals(0, ScheduleDAO.getMyScheduleCount());
    }

    /**
     * Scans the backend's recorded calls for the method name while holding the backend's monitor,
     * so the scan does not overlap other code that locks the same object.
     */
    boolean sent(String method) {
        synchronized (backend) {
            return backend.received.stream().anyMatch(r -> r.method.equals(method));
        }
    }

    /**
     * Takes the next intent started for a result, checks that it targets the expected class, and
     * builds and sets up that activity from it.
     */
    static <T extends android.app.Activity> T nextForResult(android.app.Activity from, Class<T> type) {
        android.content.Intent intent = org.robolectric.Shadows.shadowOf(from).getNextStartedActivityForResult().intent;
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return org.robolectric.Robolectric.buildActivity(type, intent).setup().get();
    }

    /**
     * The id is computed in SQL as 900 plus the argument, so the settings queued by the tests,
     * with arguments 1, 2 and 3, get ids 901, 902 and 903.
     */
    static final String SETTING = "INSERT INTO event_settings (setting_id, setting_name, setting_value, modified, fk_event_id, status) "
            + "VALUES (900 + %d, '%s', '%s', '2026-12-01 10:00:00', 1, 'A')";

    static ScheduleDetailsActivity openSession(DashBoardActivity dashboard, long id) {
        ModuleUtil.openDetail(dashboard, 1, id);
        return next(dashboard, ScheduleDetailsActivity.class);
    }

    /**
     * Returns the info layout of the first attached ScheduleDetailInfoFragment that has a view,
     * and fails the test if there is none.
     */
    static LinearLayout info(ScheduleDetailsActivity detail) {
        for (Fragment f : detail.getSupportFragmentManager().getFragments()) {
            if (f instanceof ScheduleDetailInfoFragment && f.getView() != null) {
                return f.getView().findViewById(R.id.infoLayout);
            }
        }
        throw new AssertionError("no info tab");
    }

    @Test
    public void checksInToAHappeningSession() throws Exception {
        seed(backend);
        backend.addQuery("1", String.format(SETTING, 1, "check_in", "1"));
        DashBoardActivity dashboard = openDashboard("visitor@example.com");
        ScheduleDetailsActivity detail = openSession(dashboard, 101);
        // Advances the main looper's clock by 500 ms, which runs any tasks posted with delays up
        // to that.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // The check-in control is the first child of the info layout. It is enabled for session
        // 101, which is running now.
        View button = info(detail).getChildAt(0);
        assertTrue(button.isEnabled());
        button.performClick();
        // Earlier dialogs can remain in the shown list, so the last AlertDialog shown is taken.
        AlertDialog confirm = (AlertDialog) ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof AlertDialog)
                .reduce((a, b) -> b).get();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Here count reads the checked_in value of session 101, which must now be 1.
        assertEquals(1, count("SELECT checked_in FROM event_agendas WHERE agenda_id = 101"));
        assertFalse(button.isEnabled());
        waitFor("addCheckIn sent", () -> sent("addCheckIn"));
    }

    @Test
    public void ratesASessionThroughItsCustomField() throws Exception {
        seed(backend);
        // Adds custom field 7 with field type 28 for feature 1, which gives the detail a rating
        // bar.
        backend.addQuery("1", "INSERT INTO event_small_aux (small_field_id, field_name, fk_field_type_id, show_label, show_value, "
                + "show_autolink, sort_order, fk_feature_id, fk_event_id, modified, status) VALUES (7, 'Rate it', 28, 'Y', 'Y', 'N', 1, 1, 1, "
                + "'2026-12-01 10:00:00', 'A')");
        DashBoardActivity dashboard = openDashboard("visitor@example.com");
        ScheduleDetailsActivity detail = openSession(dashboard, 102);
        waitFor("the rating bar", () -> info(detail).findViewById(R.id.rating_bar) != null);
        RatingBar bar = info(detail).findViewById(R.id.rating_bar);
        // setRating is not relied on to notify anyone, so the change listener is also called
        // directly, with fromUser set to true.
        bar.setRating(4);
        bar.getOnRatingBarChangeListener().onRatingChanged(bar, 4, true);
        // my_rating is cast to REAL so that a stored 4 and 4.0 both match.
        waitFor("my rating stored", () -> count("SELECT COUNT(*) FROM event_rating WHERE row_id = 102 AND fk_small_field_id = 7 "
                + "AND CAST(my_rating AS REAL) = 4") == 1);
        assertTrue(sent("postRatingInfo"));
    }

    @Test
    public void opensLiveQuestionsAndTheLiveFeaturePages() throws Exception {
        seed(backend);
        backend.addQuery("1", String.format(SETTING, 2, "show_live_in_agenda_detail", "1"));
        backend.addQuery("1", String.format(MODULE, 6, 48, "Live", "Live", 6));
        // Marks session 101 as live for event "1" on the backend.
        backend.setSessionLive("1", "101", true);
        DashBoardActivity dashboard = openDashboard("visitor@example.com");
        ScheduleDetailsActivity detail = openSession(dashboard, 101);
        View live = detail.findViewById(R.id.textLive);
        waitFor("the live button", () -> live.getVisibility() == View.VISIBLE);
        live.performClick();
        // The live button opens a page whose URL is passed as the "extra_url" extra.
        String url = shadowOf(detail).getNextStartedActivity().getStringExtra("extra_url");
        assertTrue(url, url.contains("/new_ee/live/device/access_code.php?"));

        // Feature 48 is the Live module queued above. Opening it from the dashboard also leads to
        // a page with an "extra_url" extra.
        ModuleUtil.openList(dashboard, 48);
        url = shadowOf(dashboard).getNextStartedActivity().getStringExtra("extra_url");
        assertTrue(url, url.contains("/new_ee/live/device/agenda_list.php?"));
    }

    @Test
    public void watchesABroadcastSessionLive() throws Exception {
        seed(backend);
        backend.addQuery("1", String.format(MODULE, 7, 53, "Go live", "Go live", 7));
        // The watch page URL is built from the backend's own base URL, so the link opened by the
        // WATCH LIVE bar must contain "/watch.php?".
        backend.addQuery("1", String.format(SETTING, 3, "webapp_attendee_webview_url", backend.baseUrl() + "watch.php"));
        // Turns broadcast on for session 101 and gives it a view link.
        backend.addQuery("1", "UPDATE event_agendas SET show_broadcast = 1, broadcast_view_link = 'room-1' WHERE agenda_id = 101");
        DashBoardActivity dashboard = openDashboard("visitor@example.com");
        ScheduleDetailsActivity detail = openSession(dashboard, 101);
        View bar = detail.findViewById(R.id.llBroadcastLive);
        waitFor("the WATCH LIVE bar", () -> bar.getVisibility() == View.VISIBLE);
        bar.performClick();
        String url = shadowOf(detail).getNextStartedActivity().getStringExtra("extra_url");
        assertTrue(url, url.contains("/watch.php?"));
    }
}
