/*
 * Tests one-to-one chat between the logged-in attendee and a second profile whose side is played
 * by posting JSON-RPC calls straight to the backend through callAs. A message sent this way is
 * read back through ChatActivity's list. A reply typed in ChatConversationActivity is checked
 * first in the local chat_conversations table through statusOf, then by syncing as the other
 * profile. Each conversation screen passed through opened is destroyed by destroyConversations
 * after the test. Other tests cover the connected-contact picker, the block_chat_admin preference,
 * a contact dialog for an unknown attendee and blank input.
 */
package com.ralnevel.android.eventedge.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;

import com.ralnevel.android.eventedge.AppTestCase;
import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.dashboard.DashBoardActivity;
import com.ralnevel.android.eventedge.jfed.R;
import com.ralnevel.android.eventedge.social.ProfileDAO;
import com.ralnevel.android.storage.SharedPreferenceUtil;
import com.ralnevel.android.eventedge.util.ModuleUtil;
import com.ralnevel.android.storage.DatabaseUtil;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/** One-to-one chat: what one attendee sends, the other's device reads back. */
public class ChatTest extends AppTestCase {

    /** The conversation screens the test opened; each runs a 30 s send timer until it is destroyed. */
    private final List<ChatConversationActivity> conversations = new ArrayList<>();

    /**
     * Records the screen and returns it unchanged, so it can wrap next(...) or
     * buildActivity(...).get() inline. A conversation not passed through here is left running
     * after the test.
     */
    private ChatConversationActivity opened(ChatConversationActivity talk) {
        conversations.add(talk);
        return talk;
    }

    /** Their timers would otherwise go on sending into the databases of the tests that follow. */
    @After
    public void destroyConversations() {
        for (ChatConversationActivity talk : conversations) {
            // Runs onDestroy on each recorded screen, which is what ends its send timer.
            InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(talk);
        }
    }

    /** Calls the stand-in as another attendee's device would. */
    private JSONObject callAs(String profileId, String method, JSONObject params) throws Exception {
        // Adds event 1 and the caller's profile id to params in place, replacing any values
        // already under those keys.
        params.put("event_id", "1").put("profile_id", profileId);
        HttpURLConnection c = (HttpURLConnection) new URL(backend.baseUrl() + "webservices/post/index.php").openConnection();
        // setDoOutput makes the connection send the body as a POST.
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            // Wraps the method and params in a JSON-RPC 2.0 envelope with a fixed id of 1.
            out.write(new JSONObject().put("jsonrpc", "2.0").put("id", 1).put("method", method).put("params", params)
                    .toString().getBytes(StandardCharsets.UTF_8));
        }
        // The "\\A" delimiter makes next() return the whole response body. Only the "result"
        // object is returned, and getJSONObject throws if the reply has none.
        try (Scanner in = new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A")) {
            return new JSONObject(in.next()).getJSONObject("result");
        }
    }

    /**
     * Returns the status of the first row whose msg matches exactly, or null when there is no such
     * row. Any database error is turned into an AssertionError so the test fails.
     */
    private static String statusOf(String msg) {
        try (Cursor c = DatabaseUtil.getDatabaseInstance().rawQuery(
                "SELECT status FROM chat_conversations WHERE msg = ?", new String[]{msg})) {
            return c.moveToFirst() ? c.getString(0) : null;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void recentChatsShowAnIncomingMessageAndAReplyReachesTheSender() throws Exception {
        String bea = backend.addProfile("1", "Bea", "Other").getString("profile_id");
        DashBoardActivity dashboard = openDashboard("ann@example.com");
        String ann = EventEdgeApplication.PROFILE_ID;
        // Bea's message reaches the backend before the chat list is opened, so the list's first
        // load can show it.
        callAs(bea, "sendChat", new JSONObject().put("from_profile_id", bea).put("to_profile_id", ann).put("msg", "Coffee at ten?"));

        ModuleUtil.openList(dashboard, 28);
        ChatActivity chats = next(dashboard, ChatActivity.class);
        ListView list = chats.findViewById(R.id.listView);
        // One row is expected: the single conversation with Bea.
        waitFor("the incoming chat", () -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        Cursor row = (Cursor) list.getAdapter().getItem(0);
        assertEquals("Coffee at ten?", row.getString(row.getColumnIndex("msg")));
        // The cnt column reads 1 for the one incoming message.
        assertEquals(1, row.getInt(row.getColumnIndex("cnt")));
        assertEquals("Bea Other", row.getString(row.getColumnIndex("title")));

        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        ChatConversationActivity talk = opened(next(chats, ChatConversationActivity.class));
        // Waits for the conversation to load before typing, so the send runs against a ready
        // screen.
        waitFor("the conversation loaded", () -> talk.<RecyclerView>findViewById(R.id.listView).getAdapter() != null);
        ((EditText) talk.findViewById(R.id.editComment)).setText("  Yes, see you  ");
        talk.findViewById(R.id.btnGo).performClick();
        // The local row moves to status 'S' once the reply has been sent.
        waitFor("the reply sent", () -> "S".equals(statusOf("Yes, see you")));

        // Syncing as Bea with an empty chat_conversations value returns her side of the thread:
        // her message first, then Ann's reply.
        JSONArray beaSees = callAs(bea, "syncChat", new JSONObject().put("chat_conversations", ""))
                .getJSONArray("chat_conversations");
        assertEquals(2, beaSees.length());
        assertEquals("Yes, see you", beaSees.getJSONObject(1).getString("msg"));
        assertEquals(ann, beaSees.getJSONObject(1).getString("from_profile_id"));
    }

    @Test
    public void newChatOffersOnlyConnectedContactsAndOpensTheConversationWithThePickedOne() throws Exception {
        String bea = backend.addProfile("1", "Bea", "Other").getString("profile_id");
        backend.addProfile("1", "Cid", "Stranger");
        DashBoardActivity dashboard = openDashboard("ann@example.com");
        // Only Bea is marked connected ("C"); Cid is not, so the picker should list one contact.
        ProfileDAO.updateMyConnections("C", bea);

        ModuleUtil.openList(dashboard, 28);
        ChatActivity chats = next(dashboard, ChatActivity.class);
        chats.onRightActionButton1Click();
        // Takes the start-for-result request now, because its intent is needed later to route the
        // picker's result back to ChatActivity.
        ShadowActivity.IntentForResult pick = shadowOf(chats).getNextStartedActivityForResult();
        ConnectedChatListActivity contacts = next(chats, ConnectedChatListActivity.class);
        StickyListHeadersListView list = contacts.findViewById(R.id.listView);
        waitFor("the connected contacts", () -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        assertEquals(1, list.getAdapter().getCount());
        // The row's item id is the profile id, so it must equal Bea's id parsed as a long.
        assertEquals(Long.parseLong(bea), list.getAdapter().getItemId(0));

        // The click goes to the wrapped ListView, since StickyListHeadersListView wraps a plain
        // list.
        list.getWrappedList().performItemClick(list.getWrappedList().getChildAt(0), 0, list.getAdapter().getItemId(0));
        assertTrue(contacts.isFinishing());
        // Hands the picker's result code and intent back to ChatActivity, which then opens the
        // conversation with the picked contact.
        shadowOf(chats).receiveResult(pick.intent, shadowOf(contacts).getResultCode(), shadowOf(contacts).getResultIntent());
        ChatConversationActivity talk = opened(next(chats, ChatConversationActivity.class));
        assertEquals(bea, talk.getIntent().getStringExtra("attendeeId"));
    }

    @Test
    public void whileTheOrganiserBlocksChatAPickedContactIsNotReturned() throws Exception {
        String bea = backend.addProfile("1", "Bea", "Other").getString("profile_id");
        openDashboard("ann@example.com");
        ProfileDAO.updateMyConnections("C", bea);
        // The preference is saved before the picker is built, so the block is already set when the
        // row is clicked.
        SharedPreferenceUtil.putValue("block_chat_admin", true);
        SharedPreferenceUtil.save();
        // The picker is built on its own here, since only its own result is checked.
        ConnectedChatListActivity contacts = Robolectric.buildActivity(ConnectedChatListActivity.class).setup().get();
        StickyListHeadersListView list = contacts.findViewById(R.id.listView);
        waitFor("the connected contacts", () -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        list.getWrappedList().performItemClick(list.getWrappedList().getChildAt(0), 0, list.getAdapter().getItemId(0));
        // With chat blocked, the click neither finishes the picker nor sets a result, so the
        // result code stays RESULT_CANCELED.
        assertFalse(contacts.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(contacts).getResultCode());
    }

    @Test
    public void addingAnAttendeeWithNoLocalProfileToContactsOpensNothing() throws Exception {
        DashBoardActivity dashboard = openDashboard("ann@example.com");
        // Attendee 999 has no profile row in the local data.
        ChatConversationActivity talk = opened(Robolectric.buildActivity(ChatConversationActivity.class,
                new Intent(dashboard, ChatConversationActivity.class).putExtra("attendeeId", "999")).setup().get());
        talk.showContactDialog();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work posted by the positive button, so a start of an activity, if any, would be
        // recorded before the check.
        ShadowLooper.idleMainLooper();
        assertNull(shadowOf(talk).getNextStartedActivity());
    }

    @Test
    public void aBlankMessageIsNotSentAndGetsTheAppsMessage() throws Exception {
        String bea = backend.addProfile("1", "Bea", "Other").getString("profile_id");
        DashBoardActivity dashboard = openDashboard("ann@example.com");
        ChatConversationActivity talk = opened(org.robolectric.Robolectric.buildActivity(ChatConversationActivity.class,
                new android.content.Intent(dashboard, ChatConversationActivity.class).putExtra("attendeeId", bea)).setup().get());
        EditText text = talk.findViewById(R.id.editComment);
        text.setText("   ");
        talk.findViewById(R.id.btnGo).performClick();
        // The field's error text must equal app string 1185 as AppStringsDAO returns it for this
        // screen.
        assertEquals(com.ralnevel.android.eventedge.appstrings.AppStringsDAO.getAppString(talk, 1185), text.getError().toString());
        // An empty table shows that the blank message was never stored locally.
        try (Cursor c = DatabaseUtil.getDatabaseInstance().rawQuery("SELECT COUNT(*) FROM chat_conversations", null)) {
            assertTrue(c.moveToFirst());
            assertEquals(0, c.getInt(0));
        }
    }
}
