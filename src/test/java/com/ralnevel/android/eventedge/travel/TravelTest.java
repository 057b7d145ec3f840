/*
 * Checks the travel module (feature 38), which shows the signed-in attendee's travel fields. The
 * module row and its field definitions are queued before sign-in, and the per-profile values are
 * added afterwards as backend rows. The update sync is then run again and again until the local
 * table holds them. The detail screen is expected to list only fields that have a value, hide
 * empty links and open a filled link in the web view. Without any fields, it shows the module's
 * empty text.
 */
package com.ralnevel.android.eventedge.travel;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralnevel.android.eventedge.AppTestCase;
import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.dashboard.DashBoardActivity;
import com.ralnevel.android.eventedge.jfed.R;
import com.ralnevel.android.eventedge.materials.MediaTest;
import com.ralnevel.android.eventedge.util.ModuleUtil;
import com.ralnevel.android.eventedge.webview.WebViewActivityNew;
import com.ralnevel.android.syncutility.SyncUpdates;

import org.json.JSONObject;
import org.junit.Test;

/** Travel information: the logged-in attendee's travel fields, sent by getUpdates. */
public class TravelTest extends AppTestCase {

    /**
     * The empty_text 'No travel plans yet' is the text the second test expects when there are no
     * fields.
     */
    static final String MODULE = "INSERT INTO event_home_page (menu_id, fk_feature_id, menu_name, listing_menu_title, icon, icon_color, "
            + "empty_text, status, is_private, has_sharing, sort_order, modified, fk_event_id) VALUES (84, 38, 'Travel', 'Travel', '', "
            + "'#1565C0', 'No travel plans yet', 'A', 0, 1, 84, '2026-12-01 10:00:00', 1)";
    /**
     * Field template filled as field id, name and sort order. The fields are queued as Shuttle,
     * Hotel, Flight, but their sort order puts Flight first.
     */
    static final String FIELD = "INSERT INTO travel_aux_fields (small_field_id, field_name, fk_feature_id, sort_order, fk_event_id, "
            + "modified, status) VALUES (%d, '%s', 38, %d, 1, '2026-12-01 10:00:00', 'A')";

    void travelData(String profileId, int id, int field, String value, String link) throws Exception {
        // Each value row belongs to one profile through fk_profile_id and to one field through
        // fk_field_id.
        backend.addRow("1", "travel_aux_fields_data", new JSONObject().put("data_id", id).put("fk_field_id", field)
                .put("fk_travel_id", 1).put("value", value).put("link", link).put("created", "2026-12-01 10:00:00")
                .put("status", "A").put("fk_profile_id", profileId));
    }

    @Test
    public void travelListsMyFieldsAndOpensTheirLinks() throws Exception {
        backend.addQuery("1", MODULE);
        backend.addQuery("1", String.format(FIELD, 3, "Shuttle", 3));
        backend.addQuery("1", String.format(FIELD, 2, "Hotel", 2));
        backend.addQuery("1", String.format(FIELD, 1, "Flight", 1));
        DashBoardActivity dashboard = openDashboard("visitor@example.com");
        String me = EventEdgeApplication.PROFILE_ID;
        travelData(me, 11, 1, "LH 123", "");
        travelData(me, 12, 2, "Grand Hotel", "https://hotel.example/");
        travelData(me, 13, 3, "", "");
        // A row for another profile is added so that the sync can be shown to keep only the
        // signed-in attendee's rows.
        travelData("9999", 14, 1, "XX 999", "");
        waitFor("my three rows", () -> {
            // The sync runs inside the poll, because the rows are added after the dashboard's own
            // first sync.
            new SyncUpdates(dashboard, null, true).run();
            return "3".equals(MediaTest.one("SELECT COUNT(*) FROM travel_aux_fields_data WHERE fk_profile_id = ?", me));
        });
        // The total must equal the signed-in attendee's three rows, so the other profile's row was
        // not stored.
        assertEquals("3", MediaTest.one("SELECT COUNT(*) FROM travel_aux_fields_data"));

        ModuleUtil.openList(dashboard, 38);
        TravelDetailActivity travel = next(dashboard, TravelDetailActivity.class);
        ViewGroup rows = travel.findViewById(R.id.layout);
        // The Shuttle row has neither a value nor a link and is expected to be left out, which
        // leaves Flight and Hotel.
        waitFor("the two rows with something to show", () -> rows.getChildCount() == 2);
        View flight = rows.getChildAt(0);
        assertEquals("Flight", ((TextView) flight.findViewById(R.id.travelInfoLabel)).getText().toString());
        assertEquals("LH 123", ((TextView) flight.findViewById(R.id.travelInfoValue)).getText().toString());
        // An empty link hides the link view.
        assertEquals(View.GONE, flight.findViewById(R.id.travelInfoLink).getVisibility());
        rows.getChildAt(1).findViewById(R.id.travelInfoLink).performClick();
        // Pressing the Hotel row's link is expected to open the web view with that link as
        // extra_url.
        assertEquals("https://hotel.example/", next(travel, WebViewActivityNew.class).getIntent().getStringExtra("extra_url"));
    }

    @Test
    public void travelWithoutFieldsShowsTheModulesEmptyText() throws Exception {
        backend.addQuery("1", MODULE);
        DashBoardActivity dashboard = openDashboard("visitor@example.com");
        ModuleUtil.openList(dashboard, 38);
        TravelDetailActivity travel = next(dashboard, TravelDetailActivity.class);
        waitFor("the empty text", () -> travel.findViewById(R.id.txt_err) != null);
        assertEquals("No travel plans yet", ((TextView) travel.findViewById(R.id.txt_err)).getText().toString());
    }
}
