/*
 * Exercises the speaker module from end to end: three speakers are queued on the test backend for
 * event 1, and the dashboard opens the module with feature id 4. The tests then work on the tabbed
 * lists of SpeakerActivity. list() finds one tab's list among the activity's fragments, and row()
 * waits for a laid-out row. Each test therefore opens the module and waits for the All count to
 * reach 3 before it touches any row. Favouring, sorting, searching and opening the detail screen
 * are each checked through views, the local database or the calls the backend received.
 */
package com.ralnevel.android.eventedge.speakers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.view.View;

import androidx.viewpager.widget.ViewPager;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.ralnevel.android.eventedge.AppTestCase;
import com.ralnevel.android.eventedge.dashboard.DashBoardActivity;
import com.ralnevel.android.eventedge.jfed.R;
import com.ralnevel.android.eventedge.util.Constants;
import com.ralnevel.android.eventedge.social.FreshStart;
import com.ralnevel.android.eventedge.util.ModuleUtil;
import com.ralnevel.android.ui.CustomSearchView;

import org.junit.Test;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/** Browse speakers, speaker detail. */
public class SpeakerTest extends AppTestCase {

    /**
     * Row template filled as person_id, first name, last name, company and featured flag, with
     * feature 4 and event 1 fixed. Only Turing is seeded with 'Y', which is why the Featured tab
     * is expected to hold exactly one row.
     */
    static final String SPEAKER = "INSERT INTO event_people (person_id, salutation, first_name, last_name, person_image, job_title, "
            + "company_name, featured, fk_feature_id, fk_event_id, modified, status) VALUES (%d, '', '%s', '%s', '', 'CTO', '%s', '%s', 4, 1, '2026-12-01 10:00:00', 'A')";

    private void seedSpeakers() {
        backend.addQuery("1", String.format(SPEAKER, 11, "Ada", "Lovelace", "Engines Ltd", "N"));
        backend.addQuery("1", String.format(SPEAKER, 12, "Alan", "Turing", "Bletchley", "Y"));
        backend.addQuery("1", String.format(SPEAKER, 13, "Grace", "Hopper", "Navy", "N"));
    }

    static StickyListHeadersListView list(SpeakerActivity screen, Constants.ListTab tab) {
        for (Fragment f : screen.getSupportFragmentManager().getFragments()) {
            Bundle args = f.getArguments();
            // A tab is matched by the extra_list_tab argument, and its fragment must already have
            // a view, because a ViewPager page that has not been created yet has no view. A tab
            // that is not found fails the test at once rather than returning null.
            if (f instanceof SpeakerListFragment && args != null && tab.equals(args.getSerializable("extra_list_tab"))
                    && f.getView() != null) {
                return f.getView().findViewById(R.id.listView);
            }
        }
        throw new AssertionError("no " + tab + " tab");
    }

    /** The row view at a position, once laid out. */
    static View row(StickyListHeadersListView list, int position) {
        // getChildAt counts the visible children of the wrapped ListView, not adapter positions,
        // so a position here matches the adapter position only while the list is scrolled to its
        // top.
        FreshStart.waitFor("row " + position, () -> list.getWrappedList().getChildAt(position) != null);
        return list.getWrappedList().getChildAt(position);
    }

    @Test
    public void browsesSpeakersAndStarsOne() throws Exception {
        seedSpeakers();
        DashBoardActivity dashboard = openDashboard("visitor@example.com");
        ModuleUtil.openList(dashboard, 4);
        SpeakerActivity screen = next(dashboard, SpeakerActivity.class);
        StickyListHeadersListView all = list(screen, Constants.ListTab.All);
        FreshStart.waitFor("the speakers", () -> all.getCount() == 3);
        StickyListHeadersListView featured = list(screen, Constants.ListTab.Featured);
        FreshStart.waitFor("the featured speaker", () -> featured.getCount() == 1);

        // The star of the first All row is pressed, and the favourite is expected as one active
        // event_favorites row for feature 4.
        row(all, 0).findViewById(R.id.ivFavorite).performClick();
        assertEquals("1", FreshStart.one("SELECT COUNT(*) FROM event_favorites WHERE fk_feature_id = 4 AND status = 'A'"));
        ((ViewPager) screen.findViewById(R.id.pager)).setCurrentItem(2);
        StickyListHeadersListView favorites = list(screen, Constants.ListTab.Favorited);
        FreshStart.waitFor("the starred speaker in Favorited", () -> favorites.getCount() == 1);
        // The favourite is only seen by the backend after the queue is sent, so the wait checks
        // for a received postFavorite call.
        com.ralnevel.android.eventedge.dispatcher.QueueSender.send(screen);
        FreshStart.waitFor("the favourite posted", () -> backend.received.stream().anyMatch(r -> r.method.equals("postFavorite")));
    }

    static String firstName(StickyListHeadersListView list) {
        return String.valueOf(((TextView) row(list, 0).findViewById(R.id.txt_name)).getText());
    }

    @Test
    public void searchesAndSortsSpeakers() throws Exception {
        seedSpeakers();
        DashBoardActivity dashboard = openDashboard("visitor@example.com");
        ModuleUtil.openList(dashboard, 4);
        SpeakerActivity screen = next(dashboard, SpeakerActivity.class);
        StickyListHeadersListView all = list(screen, Constants.ListTab.All);
        FreshStart.waitFor("the speakers", () -> all.getCount() == 3);
        // Before any sort is chosen, Hopper is expected first; of the three last names, Hopper is
        // alphabetically first.
        assertTrue(firstName(all).contains("Hopper"));
        screen.setSortingPosition(SpeakerActivity.SORT_BY_FNAME);
        // The sort position and the onSort callback are both driven directly. Sorting by first
        // name gives Ada, Alan, Grace, so Ada must come to the top.
        screen.onSort(null, null, SpeakerActivity.SORT_BY_FNAME, 0);
        FreshStart.waitFor("Ada first", () -> firstName(all).contains("Ada"));
        CustomSearchView search = screen.findViewById(R.id.customSearchView);
        // The text "Navy" matches only Hopper's company, so the search is expected to leave a
        // single row.
        search.setText("Navy");
        FreshStart.waitFor("the one from the Navy", () -> all.getCount() == 1);
    }

    @Test
    public void opensSpeakerDetail() throws Exception {
        seedSpeakers();
        DashBoardActivity dashboard = openDashboard("visitor@example.com");
        ModuleUtil.openList(dashboard, 4);
        SpeakerActivity screen = next(dashboard, SpeakerActivity.class);
        StickyListHeadersListView all = list(screen, Constants.ListTab.All);
        FreshStart.waitFor("the speakers", () -> all.getCount() == 3);
        // The click goes to the row's RelativeLayout1 view, and it is expected to start
        // SpeakerDetailActivity for the first row.
        row(all, 0).findViewById(R.id.RelativeLayout1).performClick();
        SpeakerDetailActivity detail = next(screen, SpeakerDetailActivity.class);
        String name = ((TextView) detail.findViewById(R.id.txt_fname)).getText().toString();
        assertTrue(name + " / " + detail.getIntent().getExtras(), name.contains("Hopper"));
        // The detail screen's txt_email view is expected to show the company seeded for Hopper.
        assertEquals("Navy", ((TextView) detail.findViewById(R.id.txt_email)).getText().toString());
    }
}
