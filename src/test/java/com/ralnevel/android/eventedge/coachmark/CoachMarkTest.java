/*
 * Adds a Guide module and two guide images after the dashboard is open, then syncs until
 * CoachMarkDAO reports images. The first EventListActivity.goToDashboard call shows
 * CoachMarkActivity, where Skip and Done swap as the pager reaches the last page. The second call
 * for the same event goes straight to DashBoardActivity.
 */
package com.ralnevel.android.eventedge.coachmark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.ralnevel.android.eventedge.AppTestCase;
import com.ralnevel.android.eventedge.dashboard.DashBoardActivity;
import com.ralnevel.android.eventedge.events.EventListActivity;
import com.ralnevel.android.eventedge.jfed.R;
import com.ralnevel.android.syncutility.SyncUpdates;

import org.junit.Test;

/** The app guide, shown once per event on the way to the dashboard. */
public class CoachMarkTest extends AppTestCase {

    /**
     * The placeholders are the setting id, the image index used in the setting name, and the index
     * used in the file name.
     */
    static final String GUIDE = "INSERT INTO graphics_settings (setting_id, setting_name, setting_value, modified, fk_event_id, status) "
            + "VALUES (%d, 'bg_image_guide_android_%d', 'guide%d.png', '2026-12-01 10:00:00', 1, 'A')";

    @Test
    public void guidePagesThroughItsImagesOncePerEvent() throws Exception {
        DashBoardActivity dashboard = openDashboard("visitor@example.com");
        backend.addQuery("1", "INSERT INTO event_home_page (menu_id, fk_feature_id, menu_name, listing_menu_title, icon, icon_color, "
                + "empty_text, status, is_private, has_sharing, sort_order, modified, fk_event_id) VALUES (92, 22, 'Guide', 'Guide', '', "
                + "'#1565C0', '', 'A', 0, 1, 92, '2026-12-01 10:00:00', 1)");
        backend.addQuery("1", String.format(GUIDE, 91, 1, 1));
        backend.addQuery("1", String.format(GUIDE, 92, 2, 2));
        // Runs a sync on each check, so the rows added after the dashboard opened are pulled into
        // the local data.
        waitFor("the guide's images", () -> {
            new SyncUpdates(dashboard, null, true).run();
            return CoachMarkDAO.hasCoachMarkImages();
        });

        EventListActivity.goToDashboard(dashboard);
        CoachMarkActivity guide = next(dashboard, CoachMarkActivity.class);
        ViewPager pager = guide.findViewById(R.id.view_pager);
        assertEquals(2, pager.getAdapter().getCount());
        // On the first page Skip is shown and Done is hidden; Done appears only after moving to
        // the last page.
        assertEquals(View.VISIBLE, guide.findViewById(R.id.txtSkip).getVisibility());
        assertEquals(View.GONE, guide.findViewById(R.id.txtDone).getVisibility());
        pager.setCurrentItem(1);
        waitFor("Done on the last page", () -> guide.findViewById(R.id.txtDone).getVisibility() == View.VISIBLE);
        guide.findViewById(R.id.txtDone).performClick();
        assertTrue(guide.isFinishing());

        // Once the guide has been finished, the same event's next trip goes to the dashboard, not
        // to the guide.
        EventListActivity.goToDashboard(dashboard);
        next(dashboard, DashBoardActivity.class);
    }
}
