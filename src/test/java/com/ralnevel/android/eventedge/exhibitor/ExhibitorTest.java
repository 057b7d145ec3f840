/*
 * Seeds the test back end with an Exhibitors module and numbered exhibitor rows. Each test opens
 * that module from the dashboard into ExhibitorMapActivity. It then checks the All, Featured and
 * Favorited tabs, the detail screen, search and paging. A tab's list is found by walking every
 * fragment and its child fragments for an ExhibitorListFragment whose list-tab argument matches. A
 * star is confirmed through the local event_favorites table.
 */
package com.ralnevel.android.eventedge.exhibitor;

import static org.junit.Assert.assertEquals;

import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.ralnevel.android.eventedge.AppTestCase;
import com.ralnevel.android.eventedge.dashboard.DashBoardActivity;
import com.ralnevel.android.eventedge.jfed.R;
import com.ralnevel.android.eventedge.social.FreshStart;
import com.ralnevel.android.eventedge.util.Constants;
import com.ralnevel.android.eventedge.util.ModuleUtil;
import com.ralnevel.android.ui.CustomSearchView;

import org.junit.Before;
import org.junit.Test;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/** Browse exhibitors, exhibitor detail. */
public class ExhibitorTest extends AppTestCase {

    /**
     * Placeholders, in order: exhibitor ID, name, hall number, the word after "We make" and the
     * featured flag. fk_feature_id 8 attaches every row to the Exhibitors module of event 1.
     */
    static final String EXHIBITOR = "INSERT INTO event_exhibitors (exhibitor_id, exhibitor_name, exhibitor_location, exhibitor_phone, "
            + "exhibitor_email, exhibitor_website, exhibitor_text, exhibitor_logo, facebook_url, twitter_tag, linkedin_url, featured, "
            + "fk_feature_id, fk_event_id, modified, status) VALUES (%d, '%s', 'Hall %d', '', 'info@example.com', '', 'We make %s', '', '', '', '', '%s', 8, 1, "
            + "'2026-12-01 10:00:00', 'A')";

    @Before
    public void fresh() {
        // Runs before each test so the dashboard has a menu entry for feature 8, which
        // ModuleUtil.openList(dashboard, 8) opens.
        backend.addQuery("1", "INSERT INTO event_home_page (menu_id, fk_feature_id, menu_name, listing_menu_title, icon, icon_color, "
                + "empty_text, status, is_private, has_sharing, sort_order, modified, fk_event_id) VALUES (8, 8, 'Exhibitors', "
                + "'Exhibitors', '', '#6A1B9A', 'No exhibitors', 'A', 0, 1, 8, '2026-12-01 10:00:00', 1)");
    }

    static StickyListHeadersListView list(FragmentActivity screen, Constants.ListTab tab) {
        // Child fragments are appended to the same list being walked by index, so nested fragments
        // are visited too; the loop ends when no new ones are added.
        List<Fragment> all = new ArrayList<Fragment>(screen.getSupportFragmentManager().getFragments());
        for (int i = 0; i < all.size(); i++) {
            Fragment f = all.get(i);
            all.addAll(f.getChildFragmentManager().getFragments());
            Bundle args = f.getArguments();
            // The tab must have arguments with a matching list tab and a created view; otherwise
            // the search goes on and, if nothing matches, throws.
            if (f instanceof ExhibitorListFragment && args != null && tab.equals(args.getSerializable("extra_list_tab"))
                    && f.getView() != null) {
                return f.getView().findViewById(R.id.listView);
            }
        }
        throw new AssertionError("no " + tab + " tab");
    }

    static View row(StickyListHeadersListView list, int position) {
        // The position is a child index of the wrapped list, so the row must have been laid out
        // before it can be taken.
        FreshStart.waitFor("row " + position, () -> list.getWrappedList().getChildAt(position) != null);
        return list.getWrappedList().getChildAt(position);
    }

    private ExhibitorMapActivity openExhibitors(int count) throws Exception {
        // Exhibitor i gets ID 100 + i, name "Stand" plus the i-th letter, and hall i; for example
        // i = 2 gives 102, "Stand B", Hall 2. Only i = 1 is featured.
        for (int i = 1; i <= count; i++) {
            backend.addQuery("1", String.format(EXHIBITOR, 100 + i, "Stand " + (char) ('A' + i - 1), i, "things", i == 1 ? "Y" : "N"));
        }
        DashBoardActivity dashboard = openDashboard("visitor@example.com");
        ModuleUtil.openList(dashboard, 8);
        return next(dashboard, ExhibitorMapActivity.class);
    }

    @Test
    public void browsesExhibitorsAndStarsOne() throws Exception {
        ExhibitorMapActivity screen = openExhibitors(3);
        StickyListHeadersListView all = list(screen, Constants.ListTab.All);
        // Rows load asynchronously after the screen opens, so the count is only asserted once some
        // have appeared.
        FreshStart.waitFor("the exhibitors", () -> all.getCount() > 0);
        assertEquals(3, all.getCount());
        StickyListHeadersListView featured = list(screen, Constants.ListTab.Featured);
        // Only Stand A carries featured "Y", so the Featured tab shows one row.
        FreshStart.waitFor("the featured exhibitor", () -> featured.getCount() == 1);

        // Row 1 is Stand B (ID 102). Starring it must write an active favorite for feature 8 and
        // row 102 at once.
        row(all, 1).findViewById(R.id.ivFavorite).performClick();
        assertEquals("1", FreshStart.one("SELECT COUNT(*) FROM event_favorites WHERE fk_feature_id = 8 AND fk_row_id = 102 AND status = 'A'"));
        ((ViewPager) screen.findViewById(R.id.pager)).setCurrentItem(2);
        StickyListHeadersListView favorites = list(screen, Constants.ListTab.Favorited);
        FreshStart.waitFor("the starred exhibitor in Favorited", () -> favorites.getCount() == 1);
    }

    @Test
    public void opensExhibitorDetail() throws Exception {
        ExhibitorMapActivity screen = openExhibitors(2);
        StickyListHeadersListView all = list(screen, Constants.ListTab.All);
        FreshStart.waitFor("the exhibitors", () -> all.getCount() > 0);
        assertEquals(2, all.getCount());
        // Clicking Stand B's row opens its detail screen with that name as the title.
        row(all, 1).findViewById(R.id.llExhibitorItem).performClick();
        ExhibitorDetailActivity detail = next(screen, ExhibitorDetailActivity.class);
        assertEquals("Stand B", ((TextView) detail.findViewById(R.id.txt_ex_title)).getText().toString());
        // The detail screen's favorite tag writes the same local row as the list's star.
        detail.findViewById(R.id.tagFavorited).performClick();
        assertEquals("1", FreshStart.one("SELECT COUNT(*) FROM event_favorites WHERE fk_feature_id = 8 AND fk_row_id = 102 AND status = 'A'"));
    }

    @Test
    public void searchesFromThreeCharacters() throws Exception {
        ExhibitorMapActivity screen = openExhibitors(3);
        StickyListHeadersListView all = list(screen, Constants.ListTab.All);
        FreshStart.waitFor("the exhibitors", () -> all.getCount() == 3);
        CustomSearchView search = screen.findViewById(R.id.customSearchView);
        // Two characters must not filter. The main looper is idled past 600 ms, and the thread
        // sleeps so any work off the main thread can post back; the three rows remain.
        search.setText("St");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, all.getCount());
        // "and C" has enough characters to filter and matches only "Stand C", item ID 103.
        search.setText("and C");
        FreshStart.waitFor("one match", () -> all.getCount() == 1 && all.getAdapter().getItemId(0) == 103);
    }

    @Test
    public void pagesExhibitors400AtATime() throws Exception {
        // 401 exhibitors is one more than a page.
        ExhibitorMapActivity screen = openExhibitors(401);
        StickyListHeadersListView all = list(screen, Constants.ListTab.All);
        // The first load stops at 400 rows.
        FreshStart.waitFor("the first page", () -> all.getCount() == 400);
        // Selecting the last loaded row makes the list load the next page, which adds the 401st
        // exhibitor.
        all.setSelection(399);
        FreshStart.waitFor("the next page", () -> all.getCount() == 401);
    }
}
