/*
 * Tests the tables module. seed builds on the agenda seed and adds the Tables menu (feature 44),
 * two table sessions, three profiles and four seats, all as backend queries for event "1". Tests
 * open the table list from the dashboard, or build the attendee screen directly. list finds the
 * shown list, and click taps a row with a real view and id.
 */
package com.ralnevel.android.eventedge.pod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.ListFragment;

import com.ralnevel.android.eventedge.AppTestCase;
import com.ralnevel.android.eventedge.dashboard.DashBoardActivity;
import com.ralnevel.android.eventedge.jfed.R;
import com.ralnevel.android.eventedge.profiles.ProfileDetailActivity;
import com.ralnevel.android.eventedge.schedule.AgendaTest;
import com.ralnevel.android.eventedge.util.ModuleUtil;

import org.junit.Test;
import org.robolectric.Robolectric;

import backend.StandInBackEnd;

/** Table list, attendees at a table, one attendee's tables. */
public class PodTest extends AppTestCase {

    /**
     * The placeholders are the table id, the agenda id it belongs to, and the table number as
     * text.
     */
    static final String TABLE = "INSERT INTO event_table_agendas (table_agendas_id, fk_agenda_id, table_num, modified, status) "
            + "VALUES (%d, %d, '%s', '2026-12-01 10:00:00', 'A')";
    /**
     * The last placeholder is the seat's status; every seed here uses 'A'.
     */
    static final String SEAT = "INSERT INTO event_table_attendees (fk_table_id, fk_profile_id, modified, status) "
            + "VALUES (%d, %d, '2026-12-01 10:00:00', '%s')";
    /**
     * The %s placeholders are first name, last name, company and the searchable flag. Every
     * profile gets the same designation and belongs to event 1.
     */
    static final String PROFILE = "INSERT INTO acnt_profiles (profile_id, salutation, first_name, last_name, nick_name, picture, company, "
            + "designation, modified, searchable, status, fk_event_id) VALUES (%d, '', '%s', '%s', '', '', '%s', 'Engineer', "
            + "'2026-12-01 10:00:00', '%s', 'A', 1)";

    /** Two table sessions; table 7 seats Ada and Bob (and a hidden profile), table 8 seats Ada. */
    static void seed(StandInBackEnd backend) {
        AgendaTest.seed(backend);
        backend.addQuery("1", "INSERT INTO event_home_page (menu_id, fk_feature_id, menu_name, listing_menu_title, icon, icon_color, "
                + "empty_text, status, is_private, has_sharing, sort_order, modified, fk_event_id) VALUES (9, 44, 'Tables', 'Tables', '', "
                + "'#1565C0', 'No tables', 'A', 0, 0, 9, '2026-12-01 10:00:00', 1)");
        // Table 7 belongs to agenda 101. Table 8 belongs to agenda 102 but shows the number "12".
        backend.addQuery("1", String.format(TABLE, 7, 101, "7"));
        backend.addQuery("1", String.format(TABLE, 8, 102, "12"));
        backend.addQuery("1", String.format(PROFILE, 501, "Ada", "Byron", "Engines Ltd", "Y"));
        backend.addQuery("1", String.format(PROFILE, 502, "Bob", "Stone", "Quarry", "Y"));
        // Profile 503 is seeded with searchable 'N', yet it is seated at table 7 below.
        backend.addQuery("1", String.format(PROFILE, 503, "Hid", "Den", "Secret", "N"));
        backend.addQuery("1", String.format(SEAT, 7, 501, "A"));
        backend.addQuery("1", String.format(SEAT, 7, 502, "A"));
        backend.addQuery("1", String.format(SEAT, 7, 503, "A"));
        backend.addQuery("1", String.format(SEAT, 8, 501, "A"));
    }

    /**
     * Returns the first ListFragment whose view exists and throws AssertionError when there is
     * none, so callers get a clear failure instead of a null.
     */
    static ListView list(androidx.fragment.app.FragmentActivity screen) {
        for (Fragment f : screen.getSupportFragmentManager().getFragments()) {
            if (f instanceof ListFragment && f.getView() != null) {
                return ((ListFragment) f).getListView();
            }
        }
        throw new AssertionError("no list");
    }

    static void click(ListView list, int position) {
        // Builds the row's view through the adapter and passes it with the row's id, so a click
        // listener that reads either one gets real values.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getItemIdAtPosition(position));
    }

    @Test
    public void tableListOpensTheTableWithItsAttendees() throws Exception {
        seed(backend);
        DashBoardActivity dashboard = openDashboard("visitor@example.com");
        ModuleUtil.openList(dashboard, 44);
        PodListActivity tables = next(dashboard, PodListActivity.class);
        ListView rows = list(tables);
        waitFor("the two table sessions", () -> rows.getCount() == 2);
        TextView table = rows.getAdapter().getView(0, null, rows).findViewById(R.id.txt_table);
        // Only the ending is checked, since the label may put text before the number.
        assertTrue(table.getText().toString().endsWith("7"));

        click(rows, 0);
        PodDetailActivity detail = next(tables, PodDetailActivity.class);
        // The detail screen shows the title of the session the table belongs to.
        assertEquals("Keynote Opening", ((TextView) detail.findViewById(R.id.podScheduleTitle)).getText().toString());
        ListView attendees = list(detail);
        // Table 7 has three seats, but two attendees are expected; the third seat's profile is not
        // searchable.
        waitFor("the table's attendees", () -> attendees.getCount() == 2);
        click(attendees, 0);
        // Tapping an attendee starts ProfileDetailActivity.
        Intent profile = org.robolectric.Shadows.shadowOf(detail).getNextStartedActivity();
        assertEquals(ProfileDetailActivity.class.getName(), profile.getComponent().getClassName());
    }

    @Test
    public void attendeeTablesListOnlyThatAttendeesSeats() throws Exception {
        seed(backend);
        openDashboard("visitor@example.com");
        // The attendee is passed as a value object in the intent. Only id and name are set; the
        // screen shows the name and lists that profile's tables.
        PodDetailsListFragment.PodAttendeeVO vo = new PodDetailsListFragment.PodAttendeeVO();
        vo.id = "502";
        vo.name = "Bob Stone";
        Intent intent = new Intent(app, AttendeePodDetailActivity.class).putExtra(AttendeePodDetailActivity.ARG_ATTENDEE_DETAIL, vo);
        AttendeePodDetailActivity screen = Robolectric.buildActivity(AttendeePodDetailActivity.class, intent).setup().get();
        assertEquals("Bob Stone", ((TextView) screen.findViewById(R.id.txt_name)).getText().toString());
        ListView rows = list(screen);
        // Profile 502 is seated only at table 7, so one row remains.
        waitFor("Bob's one table", () -> rows.getCount() == 1);
    }
}
