/*
 * Covers the message board. openBoard seeds the messages module, a user_post_message setting of 1
 * and one past organiser message, then waits until the board lists that row. Some tests post
 * through the post screen, which is started for a result, hand its result back to the board by
 * hand, and then watch the sync column and the requests the backend received. Others post twice
 * through the DAO, post against an unreachable server, or pull to refresh after new rows are
 * queued on the backend. The helper one reads a single value from the app database.
 */
package com.ralnevel.android.eventedge.messageboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.pm.Signature;
import android.database.Cursor;
import android.graphics.Color;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.test.platform.app.InstrumentationRegistry;

import com.ralnevel.android.eventedge.AppTestCase;
import com.ralnevel.android.eventedge.appstrings.AppStringsDAO;
import com.ralnevel.android.eventedge.dashboard.DashBoardActivity;
import com.ralnevel.android.eventedge.jfed.R;
import com.ralnevel.android.eventedge.socialstream.SocialStreamPostActivity;
import com.ralnevel.android.eventedge.util.ModuleUtil;
import com.ralnevel.android.eventedge.util.UrlUtil;
import com.ralnevel.android.storage.DatabaseUtil;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;

/** Message board: the organiser's messages, posting one, marking them read, pull to sync. */
public class MsgBoardTest extends AppTestCase {

    /**
     * Menu and feature id are both 9, which openBoard opens.
     */
    static final String MODULE = "INSERT INTO event_home_page (menu_id, fk_feature_id, menu_name, listing_menu_title, icon, icon_color, "
            + "empty_text, status, is_private, has_sharing, sort_order, modified, fk_event_id) VALUES (9, 9, 'Messages', 'Messages', '', "
            + "'#1565C0', 'No messages', 'A', 0, 1, 9, '2026-12-01 10:00:00', 1)";
    /**
     * Arguments are message id, post time, text and is_private; %2$s reuses the post time as
     * scheduled_on, so a future time makes a message not yet due.
     */
    static final String MESSAGE = "INSERT INTO event_chat_messages (message_id, nick_name, post_time, message_text, modified, source, "
            + "sync, read, img, fk_event_id, status, scheduled_on, is_private) VALUES (%d, 'Org Team', '%s', '%s', '2026-12-01 10:00:00', "
            + "'A', 1, 0, '', 1, 'A', '%2$s', %d)";
    /**
     * This post time is in the past, so the seeded message is already due.
     */
    static final String PAST = "2020-01-05 09:00:00";

    private MsgBoardListActivity openBoard() throws Exception {
        // the post screen logs the app's signature hash, which Robolectric's package info lacks
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[]{new Signature("3082")};
        // The setting row with user_post_message 1 is seeded together with the module.
        backend.addQuery("1", MODULE);
        backend.addQuery("1", "INSERT INTO event_settings (setting_id, setting_name, setting_value, modified, fk_event_id, status) "
                + "VALUES (951, 'user_post_message', '1', '2026-12-01 10:00:00', 1, 'A')");
        backend.addQuery("1", String.format(MESSAGE, 501, PAST, "Welcome to the event", 0));
        DashBoardActivity dashboard = openDashboard("ann@example.com");
        ModuleUtil.openList(dashboard, 9);
        MsgBoardListActivity board = next(dashboard, MsgBoardListActivity.class);
        // A count of one means the seeded message was fetched and listed.
        waitFor("the organiser's message", () -> list(board).getCount() == 1);
        return board;
    }

    private static ListView list(MsgBoardListActivity board) {
        return board.findViewById(R.id.listView);
    }

    /**
     * Returns the first column of the first row, or null when there are none; any exception
     * becomes an assertion failure.
     */
    private static String one(String sql, String... args) {
        try (Cursor c = DatabaseUtil.getDatabaseInstance().rawQuery(sql, args)) {
            return c.moveToFirst() ? c.getString(0) : null;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Writes a message on the post screen the board's add button opens; answers the post screen. */
    private static SocialStreamPostActivity compose(MsgBoardListActivity board, String text) {
        // The add button starts the post screen for a result; the post activity is returned so
        // callers can read its result code and result intent.
        board.onRightActionButton1Click();
        SocialStreamPostActivity post = next(board, SocialStreamPostActivity.class);
        ((EditText) post.findViewById(R.id.et_msg)).setText(text);
        post.findViewById(R.id.btnSocialShareDone).performClick();
        return post;
    }

    @Test
    public void aPostedMessageIsSentOverJsonRpcAndLeavingMarksAllRead() throws Exception {
        MsgBoardListActivity board = openBoard();
        View first = list(board).getAdapter().getView(0, null, list(board));
        // An unread message is shown in black text.
        assertEquals(Color.BLACK, ((TextView) first.findViewById(R.id.txt_msg)).getCurrentTextColor());

        // The text is typed with surrounding spaces; the queries below look for the trimmed text,
        // so the stored and sent message is trimmed.
        SocialStreamPostActivity post = compose(board, "  Meet at booth 4  ");
        // Robolectric does not deliver activity results by itself, so the board's pending request
        // is taken and answered by hand with the post screen's result.
        ShadowActivity.IntentForResult pick = shadowOf(board).getNextStartedActivityForResult();
        assertEquals(Activity.RESULT_OK, shadowOf(post).getResultCode());
        shadowOf(board).receiveResult(pick.intent, Activity.RESULT_OK, shadowOf(post).getResultIntent());
        // sync becomes 1 once the server has accepted the post.
        waitFor("the server's id", () -> "1".equals(one("SELECT sync FROM event_chat_messages WHERE message_text = ?", "Meet at booth 4")));
        // Your own message is listed first, and its Sending label hides once it has synced.
        waitFor("both messages listed, mine sent", () -> list(board).getCount() == 2 && list(board).getAdapter()
                .getView(0, null, list(board)).findViewById(R.id.lbl_Sending).getVisibility() == View.GONE);
        View mine = list(board).getAdapter().getView(0, null, list(board));
        assertEquals("Meet at booth 4", ((TextView) mine.findViewById(R.id.txt_msg)).getText().toString());
        assertEquals(View.GONE, mine.findViewById(R.id.lbl_Sending).getVisibility());
        // Exactly one postMessage request with the trimmed text and source D must reach the
        // backend.
        assertEquals(1, backend.received.stream().filter(r -> r.method.equals("postMessage")
                && r.get("msg_txt").equals("Meet at booth 4") && r.get("source").equals("D")).count());
        assertFalse("the text is not posted to the social stream", backend.received.stream().anyMatch(r -> r.method.equals("manageFeed")));

        // Both messages count as unread until the board pauses, and then all of them are marked
        // read.
        assertEquals(2, MsgBoardDAO.getUnreadCount("1"));
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(board);
        assertEquals(0, MsgBoardDAO.getUnreadCount("1"));
    }

    @Test
    public void twoMessagesPostedInTheSameSecondAreBothKeptAndSent() throws Exception {
        MsgBoardListActivity board = openBoard();
        // Two posts are made back to back, typically within one second; both must reach sync 1, so
        // neither replaces the other.
        MsgBoardDAO.postMessage(board, "Ann", "First note");
        MsgBoardDAO.postMessage(board, "Ann", "Second note");
        waitFor("both messages sent", () -> "1".equals(one("SELECT sync FROM event_chat_messages WHERE message_text = ?", "First note"))
                && "1".equals(one("SELECT sync FROM event_chat_messages WHERE message_text = ?", "Second note")));
    }

    @Test
    public void offlineAPostStaysSendingAndAnEmptyOneGetsTheAppsMessage() throws Exception {
        MsgBoardListActivity board = openBoard();
        // A text of only spaces makes the post screen show app string 1356 in an alert and stay
        // open.
        SocialStreamPostActivity empty = compose(board, "   ");
        Dialog alert = ShadowDialog.getLatestDialog();
        assertEquals(AppStringsDAO.getAppString(empty, 1356), ((TextView) alert.findViewById(android.R.id.message)).getText().toString());
        assertFalse(empty.isFinishing());
        // Discards the start request that the empty attempt left queued.
        shadowOf(board).getNextStartedActivityForResult();

        // The base URL is swapped for an unreachable local port and restored in finally, so later
        // code sees the real URL again.
        String online = UrlUtil.EE_BASE_URL;
        UrlUtil.EE_BASE_URL = "http://127.0.0.1:9/";
        try {
            SocialStreamPostActivity post = compose(board, "No signal here");
            ShadowActivity.IntentForResult pick = shadowOf(board).getNextStartedActivityForResult();
            shadowOf(board).receiveResult(pick.intent, Activity.RESULT_OK, shadowOf(post).getResultIntent());
            waitFor("the local message", () -> list(board).getCount() == 2);
            // Gives the failing send time to finish before the URL is restored.
            Thread.sleep(500);
        } finally {
            UrlUtil.EE_BASE_URL = online;
        }
        View mine = list(board).getAdapter().getView(0, null, list(board));
        assertEquals("No signal here", ((TextView) mine.findViewById(R.id.txt_msg)).getText().toString());
        // The unsent message keeps its Sending label and stays at sync 0.
        assertEquals(View.VISIBLE, mine.findViewById(R.id.lbl_Sending).getVisibility());
        assertEquals("0", one("SELECT sync FROM event_chat_messages WHERE message_text = ?", "No signal here"));
    }

    @Test
    public void pullFetchesNewMessagesAndShowsOnlyDuePublicOnesThatMatchTheSearch() throws Exception {
        MsgBoardListActivity board = openBoard();
        // Rows queued after opening: a due public message, one scheduled far in the future and a
        // private one.
        backend.addQuery("1", String.format(MESSAGE, 502, "2020-01-05 10:00:00", "Lunch is served in hall B", 0));
        backend.addQuery("1", String.format(MESSAGE, 503, "2099-01-01 10:00:00", "Scheduled for later", 0));
        backend.addQuery("1", String.format(MESSAGE, 504, "2020-01-05 11:00:00", "Only for a group", 1));

        SwipeRefreshLayout pull = board.findViewById(R.id.swipe_container);
        // The refresh listener is read from SwipeRefreshLayout's private mListener field by
        // reflection and called directly, in place of a pull gesture.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(pull)).onRefresh();
        // Pending jobs run before the list is polled.
        runJobs();
        waitFor("the new message", () -> list(board).getCount() == 2);
        // Column 3 of the list cursor holds the message text, and only the due public message is
        // added.
        assertEquals("Lunch is served in hall B", ((Cursor) list(board).getAdapter().getItem(0)).getString(3));
        // Messages 503 and 504 are stored even though the list hides them.
        assertEquals("503", one("SELECT message_id FROM event_chat_messages WHERE message_id = 503"));
        assertNotEquals(null, one("SELECT message_id FROM event_chat_messages WHERE message_id = 504"));

        // Searching for hall leaves only the lunch message.
        board.onSearch("hall", 0);
        waitFor("the search result", () -> list(board).getCount() == 1);
        assertEquals("Lunch is served in hall B", ((Cursor) list(board).getAdapter().getItem(0)).getString(3));
    }
}
