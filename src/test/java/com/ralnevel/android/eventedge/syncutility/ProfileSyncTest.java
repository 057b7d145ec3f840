/*
 * Covers the profile download and the notifications that the update sync raises. openAndSettle
 * opens the dashboard and waits, through a private static flag read by reflection, until the first
 * update sync has ended. Each test therefore starts from a settled database before it changes
 * backend state with rpc calls. The tests then run ProfileSync or SyncUpdates directly and
 * synchronously, and check tables, shared preferences and the count of backend calls.
 */
package com.ralnevel.android.eventedge.syncutility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ralnevel.android.eventedge.AppTestCase;
import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.StartJobsTest;
import com.ralnevel.android.eventedge.social.FreshStart;
import com.ralnevel.android.eventedge.social.ProfileSync;
import com.ralnevel.android.eventedge.util.CommonsDAO;
import com.ralnevel.android.eventedge.util.EventPreferenceUtil;
import com.ralnevel.android.storage.SharedPreferenceUtil;
import com.ralnevel.android.syncutility.SyncUpdates;

import org.json.JSONObject;
import org.junit.Test;

import java.lang.reflect.Field;

/**
 * The profile sync (pages of profiles until has_more_data is 0, the tables it fills, the
 * admin's blocks), and the notifications the update sync makes of requests from others.
 */
public class ProfileSyncTest extends AppTestCase {

    /**
     * Home-page row template filled as menu id, feature id, menu name, listing title and sort
     * order.
     */
    static final String HOME = "INSERT INTO event_home_page (menu_id, fk_feature_id, menu_name, listing_menu_title, status, "
            + "is_private, sort_order, modified, fk_event_id) VALUES (%d, %d, '%s', '%s', 'A', 0, %d, '2026-12-01 10:00:00', 1)";

    /** Opens the dashboard and waits until its first update sync has ended. */
    String openAndSettle(String email) throws Exception {
        openDashboard(email);
        // SyncUpdates keeps a private static running flag; getBoolean(null) reads it because the
        // field is static. A last_sync above 0 alone is not enough, because a sync could still be
        // running.
        Field running = SyncUpdates.class.getDeclaredField("running");
        running.setAccessible(true);
        waitFor("the dashboard's first sync", () -> {
            try {
                return EventPreferenceUtil.getLong("last_sync", "1") > 0 && !running.getBoolean(null);
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        });
        return EventEdgeApplication.PROFILE_ID;
    }

    static long calls(backend.StandInBackEnd backend, String method) {
        return backend.received.stream().filter(r -> r.method.equals(method)).count();
    }

    @Test
    public void firstDownloadFetchesEveryPageOfProfiles() throws Exception {
        JSONObject last = null;
        // 55 profiles are added so that the first download needs more than one page, which the
        // test expects from at least three syncAllProfile calls in all.
        for (int i = 0; i < 55; i++) {
            last = backend.addProfile("1", "Guest" + i, "Paged");
        }
        openAndSettle("pages@example.com");
        assertEquals(55, StartJobsTest.count("SELECT * FROM acnt_profiles WHERE last_name = 'Paged' AND fk_event_id = 1"));
        assertTrue("two pages in the first download, then the update sync", calls(backend, "syncAllProfile") >= 3);
        assertEquals(6, StartJobsTest.count("SELECT * FROM acnt_profile_fields_settings"));
        // After the download, the stored modified mark for acnt_profiles must sort after the last
        // profile's own modified value, so the next sync asks only for later changes.
        assertTrue(CommonsDAO.getModified("acnt_profiles", "1").compareTo(last.getString("modified")) > 0);
    }

    static void adminBlock(backend.StandInBackEnd backend, String from, String profileId, int type, int on) throws Exception {
        // A from id of "-1" marks the block as coming from the admin. The block argument is 1 to
        // set a block and 0 to lift one.
        FreshStart.rpc(backend, "setPermission", new JSONObject().put("event_id", "1").put("profile_id", from)
                .put("for_profile_id", profileId).put("permission_type", String.valueOf(type)).put("block", on));
    }

    @Test
    public void adminBlocksSetTheFlagsAndForceLogoutOnlyAfterTheFirstSync() throws Exception {
        String carol = backend.addProfile("1", "Carol", "Clark").getString("profile_id");
        String me = openAndSettle("blocked@example.com");
        // Carol's block is an attendee's block, so it must store a permission row but must not set
        // the admin chat flag.
        adminBlock(backend, carol, me, 3, 1);
        adminBlock(backend, "-1", me, 5, 1);
        // The third argument true is the first-download mode; the test expects no force_logout
        // preference from it, even though an admin block is present.
        new ProfileSync("1", me, true).fetchAll(true);
        assertEquals(2, StartJobsTest.count("SELECT * FROM acnt_profile_permissions WHERE for_profile_id = ?", me));
        assertFalse("an attendee's block is no admin block", SharedPreferenceUtil.getBoolean("block_chat_admin", false));
        assertNull("no forced logout in a first download", EventPreferenceUtil.getPreference("force_logout", "1"));

        // After admin blocks of every type from 1 to 5, the normal sync must raise all four admin
        // flags and set force_logout to "1".
        for (int type = 1; type <= 5; type++) {
            adminBlock(backend, "-1", me, type, 1);
        }
        new ProfileSync("1", me).fetchAll(true);
        for (String flag : new String[]{"block_gamification_admin", "block_connection_admin", "block_chat_admin", "block_meeting_admin"}) {
            assertTrue(flag, SharedPreferenceUtil.getBoolean(flag, false));
        }
        assertEquals("1", EventPreferenceUtil.getPreference("force_logout", "1"));

        // Lifting the type 2 admin block must clear only the connection flag; the chat flag must
        // stay set.
        adminBlock(backend, "-1", me, 2, 0);
        new ProfileSync("1", me).fetchAll(true);
        assertFalse(SharedPreferenceUtil.getBoolean("block_connection_admin", true));
        assertTrue(SharedPreferenceUtil.getBoolean("block_chat_admin", false));
    }

    static String visible(int type, String actionId) throws Exception {
        return FreshStart.one("SELECT is_visible FROM acnt_notifications WHERE type = ? AND action_id = ?", String.valueOf(type), actionId);
    }

    @Test
    public void updateSyncNotifiesRequestsFromOthersAndHidesAnsweredOnes() throws Exception {
        // The contact_swap setting and a Teams home tile (menu and feature 31) are queued before
        // sign-in, so the first sync stores them.
        backend.addQuery("1", "INSERT INTO event_settings (setting_id, setting_name, setting_value, modified, fk_event_id, status) "
                + "VALUES (2601, 'contact_swap', '1', '2026-12-01 10:00:00', 1, 'A')");
        backend.addQuery("1", String.format(HOME, 31, 31, "Teams", "Teams", 31));
        String carol = backend.addProfile("1", "Carol", "Clark").getString("profile_id");
        String dave = backend.addProfile("1", "Dave", "Dean").getString("profile_id");
        String me = openAndSettle("popular@example.com");
        // Carol asks to connect to the signed-in profile, and Dave asks to join a team that the
        // signed-in profile creates.
        FreshStart.rpc(backend, "makeNewConnectionRequest", new JSONObject().put("event_id", "1")
                .put("from_profile_id", carol).put("to_profile_id", me));
        String team = FreshStart.rpc(backend, "addEditTeam", new JSONObject().put("event_id", "1").put("profile_id", me)
                .put("nm", "Blue")).getJSONObject("team").getString("id");
        FreshStart.rpc(backend, "requestJoinTeam", new JSONObject().put("event_id", "1").put("profile_id", dave).put("team_id", team));
        new SyncUpdates(app, null, true).run();
        // The connection request is expected as a type 1 notification keyed by Carol's id, and the
        // join request as a type 3 notification keyed by Dave's id and titled with the team name.
        assertEquals("1", visible(1, carol));
        assertEquals("1", visible(3, dave));
        assertEquals("Blue", FreshStart.one("SELECT title FROM acnt_notifications WHERE type = 3"));

        FreshStart.rpc(backend, "updateConnectionStatus", new JSONObject().put("event_id", "1").put("profile_id", me)
                .put("friend_profile_id", carol).put("status", "C"));
        // The type 3 notification's title2 holds the team request id that updateRequestStatus
        // needs.
        String request = FreshStart.one("SELECT title2 FROM acnt_notifications WHERE type = 3");
        FreshStart.rpc(backend, "updateRequestStatus", new JSONObject().put("event_id", "1").put("profile_id", me)
                .put("team_request_id", request).put("status", "1"));
        new SyncUpdates(app, null, true).run();
        assertEquals("0", visible(1, carol));
        assertEquals("0", visible(3, dave));
        // Answered requests are hidden by setting is_visible to 0, not deleted or duplicated, so
        // the table still holds exactly two rows.
        assertEquals(2, StartJobsTest.count("SELECT * FROM acnt_notifications"));
    }
}
