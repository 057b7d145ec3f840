/*
 * Drives the live-session and search screens through Robolectric against the backend owned by
 * AppTestCase. Each test seeds rows with backend.addQuery, opens the dashboard for an email, opens
 * a feature with ModuleUtil.openList, and takes the started screen with next. The live-session
 * tests find the ViewPagerListFragment by its tag and wait on count. The search tests type into
 * the universal search box and wait until the sticky list holds a result. Assertions follow each
 * waitFor, because the lists fill asynchronously after the screen opens.
 */
package com.ralnevel.android.eventedge.broadcast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.ralnevel.android.eventedge.AppTestCase;
import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.dashboard.DashBoardActivity;
import com.ralnevel.android.eventedge.schedule.AgendaTest;
import com.ralnevel.android.eventedge.schedule.ViewPagerListFragment;
import com.ralnevel.android.eventedge.universalsearch.UniversalSearchActivity;
import com.ralnevel.android.eventedge.universalsearch.UniversalSearchListFragment;
import com.ralnevel.android.eventedge.util.ModuleUtil;
import com.ralnevel.android.eventedge.webview.BroadCastWebViewActivity;
import com.ralnevel.android.ui.CustomSearchView;

import org.junit.Test;

/** Live sessions of the logged-in speaker, live sessions for attendees, live feature page with full-screen video, universal search. */
public class LiveAndSearchTest extends AppTestCase {

    /**
     * Returns the number of data rows, leaving out header views: an adapter count of 3 with 1
     * header gives 2. It returns -1 while the list view or its adapter does not exist yet, so a
     * waitFor on "== 1" keeps failing until loading ends.
     */
    static int count(ViewPagerListFragment list) {
        return list.getListView() == null || list.getListView().getAdapter() == null ? -1
                : list.getListView().getAdapter().getCount() - list.getListView().getHeaderViewsCount();
    }

    @Test
    public void speakerLiveListShowsOnlyTheLoggedInSpeakersSessions() throws Exception {
        AgendaTest.seed(backend);
        // Adds person 71 to event 1. The next row links that person to agenda 102, which is the
        // only session the speaker list should then show.
        backend.addQuery("1", "INSERT INTO event_people (person_id, first_name, last_name, fk_feature_id, fk_event_id, modified, status) "
                + "VALUES (71, 'Ada', 'Lovelace', 4, 1, '2026-12-01 10:00:00', 'A')");
        backend.addQuery("1", "INSERT INTO event_agenda_people (event_agenda_person_id, fk_agenda_id, fk_person_id, modified, status) "
                + "VALUES (71, 102, 71, '2026-12-01 10:00:00', 'A')");
        // Ties the login email to person 71 of event 1, which is why SPEAKER_ID_LOGGEDIN reads 71
        // once the dashboard for that email is open.
        backend.linkSpeaker("ada@example.com", "1", "71");
        DashBoardActivity dashboard = openDashboard("ada@example.com");
        assertEquals(71, EventEdgeApplication.SPEAKER_ID_LOGGEDIN);
        ModuleUtil.openList(dashboard, 53);
        LiveSessionForSpeakerActivity live = next(dashboard, LiveSessionForSpeakerActivity.class);
        ViewPagerListFragment list = (ViewPagerListFragment) live.getSupportFragmentManager().findFragmentByTag(ViewPagerListFragment.TAG);
        waitFor("her one session", () -> count(list) == 1);
        // The position equal to the header count is the first data row, and its item id is
        // expected to be the linked agenda 102.
        assertEquals(102, list.getListView().getItemIdAtPosition(list.getListView().getHeaderViewsCount()));
    }

    @Test
    public void attendeeLiveListShowsOnlySessionsWithAViewLink() throws Exception {
        AgendaTest.seed(backend);
        // Only agenda 101 gets show_broadcast and a view link, so the attendee list is expected to
        // hold exactly that one row.
        backend.addQuery("1", "UPDATE event_agendas SET show_broadcast = 1, broadcast_view_link = 'https://live.example/101' WHERE agenda_id = 101");
        DashBoardActivity dashboard = openDashboard("visitor@example.com");
        ModuleUtil.openList(dashboard, 54);
        LiveSessionForAttendeeActivity live = next(dashboard, LiveSessionForAttendeeActivity.class);
        ViewPagerListFragment list = (ViewPagerListFragment) live.getSupportFragmentManager().findFragmentByTag(ViewPagerListFragment.TAG);
        waitFor("the one live session", () -> count(list) == 1);
    }

    @Test
    public void liveFeaturePageOpensInTheFullScreenVideoWebView() throws Exception {
        DashBoardActivity dashboard = openDashboard("visitor@example.com");
        ModuleUtil.openList(dashboard, 48);
        BroadCastWebViewActivity page = next(dashboard, BroadCastWebViewActivity.class);
        // Only the URL passed in the started intent's extra_url is checked, by substring, not the
        // page that loads.
        assertTrue(page.getIntent().getStringExtra("extra_url").contains("new_ee/live/device/agenda_list.php"));
    }

    @Test
    public void dashboardSearchFindsSessionsAcrossModules() throws Exception {
        AgendaTest.seed(backend);
        dashboardSearchShows("Workshop", "the hit");
    }

    @Test
    public void dashboardSearchFindsAttendeesOfAnExtraAttendeesModule() throws Exception {
        // Makes the existing feature-26 home-page row inactive and adds an active row with feature
        // id 26001. The search for the profile added next then has to go through that added row.
        backend.addQuery("1", "UPDATE event_home_page SET status = 'I' WHERE fk_feature_id = 26");
        backend.addQuery("1", "INSERT INTO event_home_page (menu_id, fk_feature_id, menu_name, listing_menu_title, status, "
                + "is_private, sort_order, modified, fk_event_id) VALUES (126, 26001, 'Delegates', 'Delegates', 'A', 0, 126, "
                + "'2026-12-01 10:00:00', 1)");
        // Profile 961 is active and marked searchable 'Y', and its last name is the text the
        // search types.
        backend.addQuery("1", "INSERT INTO acnt_profiles (profile_id, salutation, first_name, last_name, nick_name, picture, company, "
                + "designation, modified, searchable, status, fk_event_id) VALUES (961, '', 'Zorana', 'Quill', '', '', 'Acme', 'Engineer', "
                + "'2026-12-01 10:00:00', 'Y', 'A', 1)");
        dashboardSearchShows("Quill", "the attendee");
    }

    /** The dashboard's search, given this text, lists at least one result. */
    private void dashboardSearchShows(String text, String what) throws Exception {
        DashBoardActivity dashboard = openDashboard("visitor@example.com");
        // The dashboard's first right action button starts UniversalSearchActivity, which next
        // then picks up.
        dashboard.onRightActionButton1Click();
        UniversalSearchActivity search = next(dashboard, UniversalSearchActivity.class);
        CustomSearchView box = search.findViewById(com.ralnevel.android.eventedge.jfed.R.id.customSearchView);
        // The text is set directly on the box's EditText; nothing else is pressed to start the
        // search.
        box.getSearchBox().setText(text);
        UniversalSearchListFragment results = (UniversalSearchListFragment) search.getSupportFragmentManager()
                .findFragmentByTag(UniversalSearchListFragment.TAG);
        waitFor(what, () -> {
            // Advances the main looper by 500 ms on every check, so work the search posts with a
            // delay gets to run between checks.
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
            // The fragment's view can still be null when the check first runs, hence the null
            // guards. The check passes once the sticky list has an adapter and at least one row.
            se.emilsjolander.stickylistheaders.StickyListHeadersListView l = results.getView() == null ? null
                    : results.getView().findViewById(com.ralnevel.android.eventedge.jfed.R.id.listView);
            return l != null && l.getAdapter() != null && l.getCount() >= 1;
        });
    }
}
