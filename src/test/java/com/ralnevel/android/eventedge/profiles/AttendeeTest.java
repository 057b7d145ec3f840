/*
 * Tests attendee browsing, connections, blocking and contact swap. Before each test, fresh adds
 * the Attendees menu (feature 26), turns on contact_swap and registers two profiles on the
 * backend. Tests open the list through the dashboard, open a profile by its id, and check both
 * local tables (acnt_my_connections, acnt_profile_permissions, request_queue) through
 * FreshStart.one and the RPCs recorded in backend.received. nextFor drains Robolectric's record of
 * started activities to find the screen a click opened.
 */
package com.ralnevel.android.eventedge.profiles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.ralnevel.android.eventedge.AppTestCase;
import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.dashboard.DashBoardActivity;
import com.ralnevel.android.eventedge.jfed.R;
import com.ralnevel.android.eventedge.qr.QRCodeScannerActivity;
import com.ralnevel.android.eventedge.social.FreshStart;
import com.ralnevel.android.eventedge.util.ModuleUtil;
import com.ralnevel.android.storage.SharedPreferenceUtil;
import com.ralnevel.android.ui.CustomSearchView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/** Browse attendees, attendee profile and connection actions, swap contacts by code. */
public class AttendeeTest extends AppTestCase {

    /**
     * Unlike the photo tests, the value is a placeholder too.
     */
    static final String SETTING = "INSERT INTO event_settings (setting_id, setting_name, setting_value, modified, fk_event_id, status) "
            + "VALUES (%d, '%s', '%s', '2026-12-01 10:00:00', 1, 'A')";

    /**
     * The JSON records addProfile returns. Tests read their profile_id, fname and pin.
     */
    private JSONObject bob;
    private JSONObject carol;

    @Before
    public void fresh() throws Exception {
        backend.addQuery("1", "INSERT INTO event_home_page (menu_id, fk_feature_id, menu_name, listing_menu_title, icon, icon_color, "
                + "empty_text, status, is_private, has_sharing, sort_order, modified, fk_event_id) VALUES (26, 26, 'Attendees', "
                + "'Attendees', '', '#00695C', 'No attendees', 'A', 0, 0, 26, '2026-12-01 10:00:00', 1)");
        // Setting 2601 sets contact_swap to "1" for event 1.
        backend.addQuery("1", String.format(SETTING, 2601, "contact_swap", "1"));
        bob = backend.addProfile("1", "Bob", "Builder");
        carol = backend.addProfile("1", "Carol", "Clark");
    }

    private ProfileListActivity openAttendees() throws Exception {
        DashBoardActivity dashboard = openDashboard("visitor@example.com");
        ModuleUtil.openList(dashboard, 26);
        return next(dashboard, ProfileListActivity.class);
    }

    private static StickyListHeadersListView attendees(ProfileListActivity screen) {
        for (Fragment f : screen.getSupportFragmentManager().getFragments()) {
            if (f instanceof ProfileListFragment && f.getView() != null) {
                return f.getView().findViewById(R.id.listView);
            }
        }
        throw new AssertionError("no attendee list");
    }

    /** Taps the row of a profile and answers the detail screen it opens. */
    private static ProfileDetailActivity open(ProfileListActivity screen, StickyListHeadersListView list, JSONObject who) {
        // Item ids are compared as strings against profile_id. Waiting first lets rows that load
        // late appear before the click.
        String id = who.optString("profile_id");
        FreshStart.waitFor(who.optString("fname") + " in the list", () -> {
            for (int i = 0; i < list.getCount(); i++) {
                if (String.valueOf(list.getAdapter().getItemId(i)).equals(id)) {
                    return true;
                }
            }
            return false;
        });
        ListView rows = list.getWrappedList();
        // Every position whose id matches is clicked; with duplicate rows each would start a
        // screen, and nextFor keeps the last.
        for (int i = 0; i < list.getCount(); i++) {
            if (String.valueOf(list.getAdapter().getItemId(i)).equals(id)) {
                rows.performItemClick(null, i, rows.getItemIdAtPosition(i));
            }
        }
        return nextFor(screen, ProfileDetailActivity.class);
    }

    /** The last activity of this type started (Robolectric keeps one list for all activities). */
    static <T extends Activity> T nextFor(Activity from, Class<T> type) {
        // Pops every recorded plain start and keeps the last whose component matches type; the
        // others are discarded. Fails when none matches.
        Intent found = null;
        for (Intent i = shadowOf(from).getNextStartedActivity(); i != null; i = shadowOf(from).getNextStartedActivity()) {
            if (i.getComponent() != null && type.getName().equals(i.getComponent().getClassName())) {
                found = i;
            }
        }
        assertNotNull(type.getSimpleName() + " not started", found);
        return Robolectric.buildActivity(type, found).setup().get();
    }

    private static String status(JSONObject who) throws Exception {
        // Reads the status of the local connection row whose friend id is that profile.
        return FreshStart.one("SELECT status FROM acnt_my_connections WHERE fk_friend_id = ?", who.getString("profile_id"));
    }

    /**
     * True when the queue holds at least one request for the method. The checked exception is
     * wrapped in AssertionError so the method can serve inside a waitFor lambda.
     */
    static boolean queued(String method) {
        try {
            return !"0".equals(FreshStart.one("SELECT COUNT(*) FROM request_queue WHERE method = ?", method));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void browsesAttendees() throws Exception {
        ProfileListActivity screen = openAttendees();
        StickyListHeadersListView list = attendees(screen);
        // At least the two profiles added in fresh must be listed.
        FreshStart.waitFor("the attendees", () -> list.getCount() >= 2);
        ProfileDetailActivity detail = open(screen, list, carol);
        assertEquals("Carol Clark", ((TextView) detail.findViewById(R.id.txt_fname)).getText().toString());
    }

    @Test
    public void searchesFromThreeCharacters() throws Exception {
        ProfileListActivity screen = openAttendees();
        StickyListHeadersListView list = attendees(screen);
        // Three rows are listed before any filtering.
        FreshStart.waitFor("the attendees", () -> list.getCount() == 3);
        CustomSearchView search = screen.findViewById(R.id.search_with_spinner);
        // With two characters typed, the main looper is idled past any delay and a real sleep
        // gives background work time to finish. The count staying at 3 then shows no filter ran,
        // not that a result is still on its way.
        search.setText("Cl");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, list.getCount());
        search.setText("Cla");
        // Three characters filter the list, leaving only the profile with matching item id.
        FreshStart.waitFor("Carol alone", () -> list.getCount() == 1 && list.getAdapter().getItemId(0) == carol.optLong("profile_id"));
    }

    @Test
    public void connectsAndBlocks() throws Exception {
        ProfileListActivity screen = openAttendees();
        ProfileDetailActivity detail = open(screen, attendees(screen), bob);
        detail.findViewById(R.id.btnConnectRequest).performClick();
        // The local status becomes "P" as soon as the button is pressed; the server request
        // follows later.
        assertEquals("P", status(bob));
        FreshStart.waitFor("the request at the server",
                () -> backend.received.stream().anyMatch(r -> r.method.equals("makeNewConnectionRequest")));

        // Block toggles: the label changes and permission 2 for that profile gets status "1"; a
        // second tap restores the label and sets "0".
        ProfileDetailActivity other = open(screen, attendees(screen), carol);
        TextView block = other.findViewById(R.id.btnAttendeeBlock);
        String offer = block.getText().toString();
        block.performClick();
        FreshStart.waitFor("the block stored", () -> !block.getText().toString().equals(offer));
        assertEquals("1", FreshStart.one("SELECT status FROM acnt_profile_permissions WHERE for_profile_id = ? AND fk_permission_id = 2",
                carol.getString("profile_id")));
        block.performClick();
        FreshStart.waitFor("the unblock stored", () -> block.getText().toString().equals(offer));
        assertEquals("0", FreshStart.one("SELECT status FROM acnt_profile_permissions WHERE for_profile_id = ? AND fk_permission_id = 2",
                carol.getString("profile_id")));
    }

    @Test
    public void acceptsARequestFromAnotherAttendee() throws Exception {
        ProfileListActivity screen = openAttendees();
        // The server receives a request from the other profile to the app's own profile. syncUntil
        // waits until the app has synced it locally as pending.
        FreshStart.rpc(backend, "makeNewConnectionRequest", new JSONObject().put("event_id", "1")
                .put("from_profile_id", carol.getString("profile_id")).put("to_profile_id", EventEdgeApplication.PROFILE_ID));
        FreshStart.syncUntil(screen, "the request", () -> "P".equals(status(carol)));

        ProfileDetailActivity detail = open(screen, attendees(screen), carol);
        // An incoming pending request shows the reply controls. Accepting sets the local status to
        // "C" and sends updateConnectionStatus.
        assertEquals(View.VISIBLE, detail.findViewById(R.id.layoutConnectionReply).getVisibility());
        detail.findViewById(R.id.btnAcceptRequest).performClick();
        assertEquals("C", status(carol));
        FreshStart.waitFor("the reply at the server",
                () -> backend.received.stream().anyMatch(r -> r.method.equals("updateConnectionStatus")));
    }

    @Test
    public void swapsContactsByScanningACode() throws Exception {
        ProfileListActivity screen = openAttendees();
        screen.findViewById(R.id.customButton).performClick();
        // The QR screen must show the app profile's own pin as stored locally.
        ProfileQRCodeActivity qr = nextFor(screen, ProfileQRCodeActivity.class);
        assertEquals(FreshStart.one("SELECT pin FROM acnt_profiles WHERE profile_id = ?", EventEdgeApplication.PROFILE_ID),
                ((TextView) qr.findViewById(R.id.textMyPin)).getText().toString());

        // The camera permission is granted before the scan button is pressed.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        qr.findViewById(R.id.btnScanQR).performClick();
        ShadowActivity.IntentForResult scan = shadowOf(qr).getNextStartedActivityForResult();
        shadowOf(qr).getNextStartedActivity(); // the scanner's start, listed among the plain starts too
        QRCodeScannerActivity scanner = Robolectric.buildActivity(QRCodeScannerActivity.class, scan.intent).setup().get();
        // Hands the scanner the other profile's pin as if it had been read from a code. The
        // scanner finishes, and its result code and intent are passed back to the QR screen.
        scanner.handleResult(new Result(bob.getString("pin"), null, null, BarcodeFormat.QR_CODE));
        assertTrue(scanner.isFinishing());
        shadowOf(qr).receiveResult(scan.intent, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());

        // The QR screen starts the friend's profile once the server answers; the connection is
        // then stored locally as "C".
        FreshStart.waitFor("the friend's profile", () -> shadowOf(qr).peekNextStartedActivity() != null);
        ProfileDetailActivity friend = nextFor(qr, ProfileDetailActivity.class);
        assertEquals("Bob Builder", ((TextView) friend.findViewById(R.id.txt_fname)).getText().toString());
        assertEquals("C", status(bob));
    }

    @Test
    public void typedCodeIsCheckedAndQueuedOffline() throws Exception {
        ProfileListActivity screen = openAttendees();
        // Stored before the QR screen opens, so the screen reads the value when it starts.
        SharedPreferenceUtil.putValue("my_contactswap_methods", "C");
        SharedPreferenceUtil.save();
        screen.findViewById(R.id.customButton).performClick();
        ProfileQRCodeActivity qr = nextFor(screen, ProfileQRCodeActivity.class);
        EditText code = qr.findViewById(R.id.editEnterCode);
        qr.findViewById(R.id.btnScanQR).performClick();
        // An empty code puts an error on the field instead of calling the server.
        assertNotNull("an empty code gets the app's message", code.getError());

        // An unknown code reaches the server as connectViaCode. The screen must stay open
        // afterwards.
        code.setText("nobody");
        qr.findViewById(R.id.btnScanQR).performClick();
        FreshStart.waitFor("the server's answer", () -> backend.received.stream().anyMatch(r -> r.method.equals("connectViaCode")));
        FreshStart.waitFor("the progress gone", () -> !qr.isFinishing());

        // With the backend stopped, a valid pin is stored in request_queue as connectionRequest
        // instead of being sent.
        backend.stop();
        code.setText(carol.getString("pin"));
        qr.findViewById(R.id.btnScanQR).performClick();
        FreshStart.waitFor("the queued request", () -> queued("connectionRequest"));
        // While offline, none of the remaining starts may open a profile detail.
        for (Intent i = shadowOf(qr).getNextStartedActivity(); i != null; i = shadowOf(qr).getNextStartedActivity()) {
            assertTrue(i.toString(), i.getComponent() == null || !i.getComponent().getClassName().endsWith("ProfileDetailActivity"));
        }
    }
}
