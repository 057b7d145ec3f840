/*
 * Drives the group chat screens against the test backend. open() adds the group chat module as
 * feature 46 and signs in. callAs() sends JSON-RPC calls as another profile, so groups, feeds and
 * topics exist on the server before or during a test and what the app saved can be read back as
 * that profile. fragment(), listOf(), rows(), row() and tap() find and drive the list views inside
 * a screen. Tests follow screens through Robolectric's queue of started activities with next() and
 * hand results back with receiveResult. List contents are polled with waitFor because they fill in
 * after a screen starts.
 */
package com.ralnevel.android.eventedge.groupchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;

import com.google.android.material.textfield.TextInputLayout;
import com.ralnevel.android.eventedge.AppTestCase;
import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.appstrings.AppStringsDAO;
import com.ralnevel.android.eventedge.dashboard.DashBoardActivity;
import com.ralnevel.android.eventedge.jfed.R;
import com.ralnevel.android.eventedge.socialstream.SocialStreamActivity;
import com.ralnevel.android.eventedge.socialstream.SocialStreamAdapter;
import com.ralnevel.android.eventedge.socialstream.SocialStreamPostActivity;
import com.ralnevel.android.eventedge.util.ModuleUtil;
import com.ralnevel.android.storage.DatabaseUtil;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/** Group chat: admin groups and their topics, user groups, their rooms and members. */
public class GroupChatTest extends AppTestCase {

    /**
     * Mixes ordinary and indexed specifiers: %d and %s take the first and second arguments, and
     * %1$d and %2$s reuse them. format(MODULE, 46, "Group chat") therefore gives menu id 46,
     * feature id 46, sort order 46, and "Group chat" as both name and title.
     */
    static final String MODULE = "INSERT INTO event_home_page (menu_id, fk_feature_id, menu_name, listing_menu_title, icon, icon_color, "
            + "empty_text, status, is_private, has_sharing, sort_order, modified, fk_event_id) VALUES (%d, %1$d, '%s', '%2$s', '', '#1565C0', "
            + "'Nothing yet', 'A', 0, 1, %1$d, '2026-12-01 10:00:00', 1)";
    /**
     * The admin group passed as ARG_DATA; its group_id 1 is the group that topic 71 is added to.
     */
    static final String GENERAL = "{\"group_id\":\"1\",\"group_name\":\"General\"}";

    /** Calls the stand-in as another attendee's device would. */
    private JSONObject callAs(String profileId, String method, JSONObject params) throws Exception {
        // Adds the event and caller ids to the caller's own params object, so the object passed in
        // is changed.
        params.put("event_id", "1").put("profile_id", profileId);
        HttpURLConnection c = (HttpURLConnection) new URL(backend.baseUrl() + "webservices/post/index.php").openConnection();
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(new JSONObject().put("jsonrpc", "2.0").put("id", 1).put("method", method).put("params", params)
                    .toString().getBytes(StandardCharsets.UTF_8));
        }
        // The \A delimiter makes next() return the whole response body. Only its result member is
        // returned, so an error reply fails here with a JSONException.
        try (Scanner in = new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A")) {
            return new JSONObject(in.next()).getJSONObject("result");
        }
    }

    private DashBoardActivity open(String email) throws Exception {
        backend.addQuery("1", String.format(MODULE, 46, "Group chat"));
        return openDashboard(email);
    }

    /**
     * Returns the first fragment of the type in the screen's fragment manager; having none is a
     * test failure.
     */
    private static <T extends Fragment> T fragment(FragmentActivity screen, Class<T> type) {
        for (Fragment f : screen.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    private static ListView listOf(Fragment f) {
        return f.getView().findViewById(R.id.listView);
    }

    /** Rows without the paging footer. */
    private static int rows(ListView list) {
        // A list with no adapter yet counts as empty, so waitFor can poll it before loading ends.
        // For example, three items plus one paging footer and no header give 3.
        return list.getAdapter() == null ? 0 : list.getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }

    private static String row(ListView list, int i, String key) {
        // Expects each adapter item to be a JSONObject. A missing key reads as an empty string.
        return ((JSONObject) list.getAdapter().getItem(i)).optString(key);
    }

    private static void tap(ListView list, int i) {
        // The row view is built through the adapter, so the item click listener gets a real view,
        // position and id.
        list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
    }

    private static String appString(Activity a, int id) {
        // Reads the text for the code in the app's current language, so assertions match whatever
        // translation is loaded.
        return AppStringsDAO.getAppString(a, id);
    }

    @Test
    public void hubListsAdminGroupsAndMyUserGroupsAndOpensEach() throws Exception {
        String bea = backend.addProfile("1", "Bea", "Other").getString("profile_id");
        DashBoardActivity dashboard = open("ann@example.com");
        String ann = EventEdgeApplication.PROFILE_ID;
        // Both groups are created by the other profile, and only the first lists the signed-in
        // user. The user tab must therefore show just "Lunch crew".
        callAs(bea, "saveUserGroup", new JSONObject().put("group_name", "Lunch crew").put("members", new JSONArray().put(ann)));
        callAs(bea, "saveUserGroup", new JSONObject().put("group_name", "Bea alone").put("members", new JSONArray()));

        ModuleUtil.openList(dashboard, 46);
        GroupChatActivity hub = next(dashboard, GroupChatActivity.class);
        ListView admin = listOf(fragment(hub, AdminListFragment.class));
        ListView user = listOf(fragment(hub, UserListFragment.class));
        // Each tab loads separately, so the check waits until both have rows.
        waitFor("both tabs", () -> rows(admin) > 0 && rows(user) > 0);
        assertEquals(1, rows(admin));
        assertEquals("General", row(admin, 0, "group_name"));
        assertEquals(1, rows(user));
        assertEquals("Lunch crew", row(user, 0, "group_name"));

        tap(admin, 0);
        AdminTopicListActivity topics = next(hub, AdminTopicListActivity.class);
        // The topic list receives the tapped group as JSON in ARG_DATA.
        assertEquals("1", new JSONObject(topics.getIntent().getStringExtra(AdminTopicListActivity.ARG_DATA)).getString("group_id"));
        tap(user, 0);
        Intent room = shadowOf(hub).getNextStartedActivity();
        assertEquals(UserTopicDetailActivity.class.getName(), room.getComponent().getClassName());
        assertEquals("G", room.getStringExtra("group_type"));
        assertEquals("Lunch crew", room.getStringExtra("row_title"));
        // The group was created by the other profile, so the room is opened with visibility false.
        assertFalse("only the group's owner adds members", room.getBooleanExtra("visibility", true));
    }

    @Test
    public void topicsOfAnAdminGroupShowWhoCreatedThemAndOpenTheirStream() throws Exception {
        // Only topic 71 belongs to group 1. Topic 72 is in group 2, so the list for GENERAL must
        // have one row.
        backend.addRow("1", "topics", new JSONObject().put("topic_id", "71").put("group_id", "1").put("title", "Keynote Q&A")
                .put("description", "Ask the speaker").put("profile_name", "Org Team"));
        backend.addRow("1", "topics", new JSONObject().put("topic_id", "72").put("group_id", "2").put("title", "Elsewhere"));
        open("ann@example.com");
        AdminTopicListActivity topics = Robolectric.buildActivity(AdminTopicListActivity.class,
                new Intent(app, AdminTopicListActivity.class).putExtra(AdminTopicListActivity.ARG_DATA, GENERAL)).setup().get();
        ListView list = listOf(fragment(topics, AdminTopicListFragment.class));
        waitFor("the topics", () -> rows(list) > 0);
        assertEquals(1, rows(list));
        View item = list.getAdapter().getView(0, null, list);
        assertEquals("Keynote Q&A", ((TextView) item.findViewById(R.id.txtTopicName)).getText().toString());
        assertTrue(((TextView) item.findViewById(R.id.txt_usrname)).getText().toString().contains("Org Team"));

        // Tapping a topic opens its stream as type T, with the topic id as row id and the module's
        // feature id.
        tap(list, 0);
        Intent stream = shadowOf(topics).getNextStartedActivity();
        assertEquals(SocialStreamActivity.class.getName(), stream.getComponent().getClassName());
        assertEquals("T", stream.getStringExtra("group_type"));
        assertEquals("71", stream.getStringExtra("row_id"));
        assertEquals(46, stream.getIntExtra("extra_feature_id", 0));
    }

    @Test
    public void aNewTopicIsSavedAndTheTopicListReloadsWithIt() throws Exception {
        open("ann@example.com");
        AdminTopicListActivity topics = Robolectric.buildActivity(AdminTopicListActivity.class,
                new Intent(app, AdminTopicListActivity.class).putExtra(AdminTopicListActivity.ARG_DATA, GENERAL)).setup().get();
        ListView list = listOf(fragment(topics, AdminTopicListFragment.class));
        // Opens the add form for a result. The request is kept so the form's result can be handed
        // back to the list at the step that delivers it.
        topics.onRightActionButton1Click();
        ShadowActivity.IntentForResult add = shadowOf(topics).getNextStartedActivityForResult();
        AddAdminTopicActivity form = next(topics, AddAdminTopicActivity.class);
        ((EditText) form.findViewById(R.id.editTopicName)).setText("Lunch spots");
        ((EditText) form.findViewById(R.id.editDesc)).setText("Where to eat nearby");
        form.onRightActionButton1Click();
        // Saving is asynchronous, and the form only finishes after the server accepts the topic.
        waitFor("the topic saved", form::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());

        // Handing RESULT_OK back makes the list reload, which shows the new topic.
        shadowOf(topics).receiveResult(add.intent, Activity.RESULT_OK, shadowOf(form).getResultIntent());
        waitFor("the new topic", () -> rows(list) == 1);
        assertEquals("Lunch spots", row(list, 0, "title"));
        assertEquals("Where to eat nearby", ((JSONObject) list.getAdapter().getItem(0)).getString("description"));
    }

    @Test
    public void aTopicNeedsANameThenADescription() throws Exception {
        open("ann@example.com");
        AddAdminTopicActivity form = Robolectric.buildActivity(AddAdminTopicActivity.class,
                new Intent(app, AddAdminTopicActivity.class).putExtra("arg_data", GENERAL)).setup().get();
        EditText desc = form.findViewById(R.id.editDesc);
        // Filling only the description still fails: the name is checked first, and the error
        // appears on the name field.
        desc.setText("No name yet");
        form.onRightActionButton1Click();
        assertEquals(appString(form, 1372), ((TextInputLayout) form.findViewById(R.id.inputTopicName)).getError().toString());

        desc.setText("");
        ((EditText) form.findViewById(R.id.editTopicName)).setText("  Named  ");
        form.onRightActionButton1Click();
        assertEquals(appString(form, 1429).replace("%1$@#", desc.getHint()),
                ((TextInputLayout) form.findViewById(R.id.inputDesc)).getError().toString());
        assertFalse(form.isFinishing());
        // Neither attempt may reach the server.
        assertTrue(backend.received.stream().noneMatch(r -> r.method.equals("addTopic")));
    }

    /**
     * The owner flag is passed as the visibility extra, and the room always uses feature 46.
     */
    private UserTopicDetailActivity room(String groupId, String name, boolean owner) {
        return Robolectric.buildActivity(UserTopicDetailActivity.class, new Intent(app, UserTopicDetailActivity.class)
                .putExtra("group_type", "G").putExtra("row_id", groupId).putExtra("row_title", name)
                .putExtra("visibility", owner).putExtra("extra_feature_id", 46)).setup().get();
    }

    private static JSONArray feedsOf(UserTopicDetailActivity room) {
        RecyclerView list = room.findViewById(R.id.recyclerView);
        // Returns an empty array until the room's list has an adapter, so waitFor can poll it from
        // the start.
        return list.getAdapter() == null ? new JSONArray() : ((SocialStreamAdapter) list.getAdapter()).getFeeds();
    }

    @Test
    public void roomPostsTextAndPhotoForTheGroupAndEarnsBonusPoints() throws Exception {
        String bea = backend.addProfile("1", "Bea", "Other").getString("profile_id");
        backend.addQuery("1", String.format(MODULE, 25, "Challenges"));
        // Bonus rule 81 is attached to posting in a room; the check at the end expects exactly one
        // redeem log row for it after both posts.
        backend.addQuery("1", "INSERT INTO gmfn_event_bonus_rules (bonus_rule_id, point_value, max_limit, min_limit, fk_rule_master_id, "
                + "attribute, rule_name, fk_event_id, modified, status) VALUES (81, 5, -1, 0, 1, '', 'Post in a room', 1, "
                + "'2026-12-01 10:00:00', 'A')");
        open("ann@example.com");
        String group = callAs(bea, "saveUserGroup", new JSONObject().put("group_name", "Lunch crew")
                .put("members", new JSONArray().put(EventEdgeApplication.PROFILE_ID))).getString("group_id");
        // The other profile posts first, so the room opens with one feed and each own post raises
        // the count by one.
        callAs(bea, "manageFeed", new JSONObject().put("action", "New").put("feed", "Hi all").put("group_type", "G").put("row_id", group));

        UserTopicDetailActivity room = room(group, "Lunch crew", false);
        waitFor("Bea's post", () -> feedsOf(room).length() == 1);
        ((EditText) room.findViewById(R.id.editComment)).setText("Pizza at one");
        room.findViewById(R.id.btnGo).performClick();
        waitFor("the text post", () -> feedsOf(room).length() == 2);

        // Writes a real 8x8 JPEG so onImageSelect gets both a bitmap and a file path; the photo
        // post then goes through uploadMedia.
        File photo = File.createTempFile("room", ".jpg");
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        room.onImageSelect(bitmap, photo.getPath());
        room.findViewById(R.id.btnGo).performClick();
        waitFor("the photo post", () -> feedsOf(room).length() == 3);

        // Feeds come back newest first. Index 0 is the photo with its media set, and index 1 is
        // the text post with no media.
        JSONArray seen = callAs(bea, "getInitialFeeds", new JSONObject().put("type", "").put("group_type", "G").put("row_id", group))
                .getJSONArray("feeds");
        assertEquals(3, seen.length());
        assertEquals("Pizza at one", seen.getJSONObject(1).getString("feed"));
        assertEquals("", seen.getJSONObject(1).getString("media"));
        assertFalse(seen.getJSONObject(0).getString("media").isEmpty());
        assertTrue(backend.received.stream().anyMatch(r -> r.method.equals("uploadMedia")));
        try (android.database.Cursor c = DatabaseUtil.getDatabaseInstance().rawQuery(
                "SELECT COUNT(*) FROM gmfn_bonus_rule_redeem_log WHERE fk_bonus_rule_id = 81", null)) {
            c.moveToFirst();
            assertEquals(1, c.getInt(0));
        }
    }

    @Test
    public void roomRefusesAnEmptyPostAndOpensTheEditOfAPostInTheGroup() throws Exception {
        open("ann@example.com");
        UserTopicDetailActivity room = room("5", "Lunch crew", false);
        EditText text = room.findViewById(R.id.editComment);
        // Spaces alone count as an empty post. The field shows the error, and no manageFeed call
        // is sent.
        text.setText("   ");
        room.findViewById(R.id.btnGo).performClick();
        assertEquals(appString(room, 1185), text.getError().toString());
        assertTrue(backend.received.stream().noneMatch(r -> r.method.equals("manageFeed")));

        // An Edit action broadcast on the stream's action string makes the room open
        // SocialStreamPostActivity with its own group type, row id and feature.
        Intent edit = new Intent("SocialStreamActivity.BROADCAST_ACTION").putExtra("extra_action", SocialStreamAdapter.Action.Edit);
        LocalBroadcastManager.getInstance(room).sendBroadcast(edit);
        // Local broadcasts are delivered on the main looper, so it is idled before the started
        // activity is read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent post = shadowOf(room).getNextStartedActivity();
        assertEquals(SocialStreamPostActivity.class.getName(), post.getComponent().getClassName());
        assertEquals("G", post.getStringExtra("group_type"));
        assertEquals("5", post.getStringExtra("row_id"));
        assertEquals(46, post.getIntExtra("extra_feature_id", 0));
    }

    @Test
    public void createsAUserGroupWithPickedMembersThatBothSee() throws Exception {
        String bea = backend.addProfile("1", "Bea", "Other").getString("profile_id");
        // With the signed-in user, the picker will list three attendees.
        backend.addProfile("1", "Cid", "Third");
        DashBoardActivity dashboard = open("ann@example.com");
        ModuleUtil.openList(dashboard, 46);
        GroupChatActivity hub = next(dashboard, GroupChatActivity.class);
        ((androidx.viewpager.widget.ViewPager) hub.findViewById(R.id.tabviewpager)).setCurrentItem(1);
        hub.onRightActionButton1Click();
        ShadowActivity.IntentForResult create = shadowOf(hub).getNextStartedActivityForResult();
        AddUserGroupActivity form = next(hub, AddUserGroupActivity.class);

        form.findViewById(R.id.btnAddMembers).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(form).getNextStartedActivityForResult();
        MemberListActivity picker = next(form, MemberListActivity.class);
        StickyListHeadersListView people = fragment(picker, MemberListFragment.class).getView().findViewById(R.id.listView);
        waitFor("the attendees", () -> people.getAdapter() != null && people.getAdapter().getCount() == 3);
        // Clicks both the signed-in user's row and the other profile's row. The result must still
        // keep the user's own id first, followed by the other profile's id.
        for (int i = 0; i < people.getAdapter().getCount(); i++) {
            if (people.getAdapter().getItemId(i) == Long.parseLong(bea)
                    || people.getAdapter().getItemId(i) == Long.parseLong(EventEdgeApplication.PROFILE_ID)) {
                people.getWrappedList().performItemClick(null, i, people.getAdapter().getItemId(i));
            }
        }
        picker.onRightActionButton1Click();
        assertEquals("own profile stays, Bea is added",
                java.util.Arrays.asList(Integer.parseInt(EventEdgeApplication.PROFILE_ID), Integer.parseInt(bea)),
                shadowOf(picker).getResultIntent().getIntegerArrayListExtra(AddUserGroupActivity.SELECTED_MEMBERS));
        // Pausing and resuming around receiveResult matches the lifecycle of returning from the
        // picker.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(form);
        shadowOf(form).receiveResult(pick.intent, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(form);
        TextView count = form.findViewById(R.id.txtMembers);
        waitFor("two members listed", () -> count.getText().toString().endsWith("(2)"));

        ((EditText) form.findViewById(R.id.editGroupName)).setText("Lunch crew");
        form.onRightActionButton1Click();
        waitFor("the group saved", form::isFinishing);
        // Forwarding the form's result code makes the hub reload the user tab.
        shadowOf(hub).receiveResult(create.intent, shadowOf(form).getResultCode(), null);
        ListView user = listOf(fragment(hub, UserListFragment.class));
        waitFor("the new group", () -> rows(user) == 1);
        assertEquals("Lunch crew", row(user, 0, "group_name"));
        // The other profile, as a member, sees the new group in its own group list.
        JSONArray beaSees = callAs(bea, "getGroupList", new JSONObject().put("type", "U")).getJSONArray("groups");
        assertEquals("Lunch crew", beaSees.getJSONObject(0).getString("group_name"));
    }

    @Test
    public void aGroupNeedsANameAndItsMembersStayPickedWhenAddingMore() throws Exception {
        String bea = backend.addProfile("1", "Bea", "Other").getString("profile_id");
        open("ann@example.com");
        String ann = EventEdgeApplication.PROFILE_ID;
        AddUserGroupActivity form = Robolectric.buildActivity(AddUserGroupActivity.class).setup().get();
        // With an empty name, the form shows the error and sends nothing to the server.
        form.onRightActionButton1Click();
        assertEquals(appString(form, 1372), ((EditText) form.findViewById(R.id.editGroupName)).getError().toString());
        assertTrue(backend.received.stream().noneMatch(r -> r.method.equals("saveUserGroup")));

        // The signed-in user owns this group, so the room is opened with visibility true and its
        // right action leads to adding members.
        String group = callAs(ann, "saveUserGroup", new JSONObject().put("group_name", "Pair")
                .put("members", new JSONArray().put(bea))).getString("group_id");
        UserTopicDetailActivity room = room(group, "Pair", true);
        room.onRightActionButton1Click();
        AddUserGroupActivity adding = next(room, AddUserGroupActivity.class);
        TextView count = adding.findViewById(R.id.txtMembers);
        // The form loads the group's two existing members and locks the name field.
        waitFor("the group's members", () -> count.getText().toString().endsWith("(2)"));
        assertFalse(adding.findViewById(R.id.editGroupName).isEnabled());

        adding.findViewById(R.id.btnAddMembers).performClick();
        MemberListActivity picker = next(adding, MemberListActivity.class);
        StickyListHeadersListView people = fragment(picker, MemberListFragment.class).getView().findViewById(R.id.listView);
        waitFor("the attendees", () -> people.getAdapter() != null && people.getAdapter().getCount() == 2);
        // Both attendees are already members, so picking them yields an empty selection.
        for (int i = 0; i < 2; i++) {
            people.getWrappedList().performItemClick(null, i, people.getAdapter().getItemId(i));
        }
        picker.onRightActionButton1Click();
        assertTrue("members already in the group are not picked again",
                shadowOf(picker).getResultIntent().getIntegerArrayListExtra(AddUserGroupActivity.SELECTED_MEMBERS).isEmpty());
    }
}
