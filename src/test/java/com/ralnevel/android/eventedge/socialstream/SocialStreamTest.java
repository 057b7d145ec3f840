/*
 * Drives the social stream screens end to end in Robolectric, with the posts of another attendee,
 * Ann, created through backend RPCs. openStream signs in through the dashboard, opens the stream
 * module and keeps its controller. Each screen the app starts for a result is built from its
 * recorded intent by startedForResult. Results go back to the screen that started it by hand
 * through receiveResult. Each controller built is added to opened so the @After method can tear it
 * down. The ann id is shared across the helpers of a test and is created at most once per test.
 * Row-level helpers lay out the RecyclerView at a fixed size so that view holders exist to click,
 * read or long-press.
 */
package com.ralnevel.android.eventedge.socialstream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.Signature;
import android.view.ContextMenu;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.ralnevel.android.eventedge.AppTestCase;
import com.ralnevel.android.eventedge.jfed.R;
import com.ralnevel.android.eventedge.social.FreshStart;
import com.ralnevel.android.eventedge.util.ModuleUtil;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

/** Social stream: what another attendee posts through the stand-in, read, answered, changed. */
public class SocialStreamTest extends AppTestCase {

    /**
     * Each controller built here or in startedForResult, in creation order, for teardown after the
     * test.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();
    /**
     * Ann's profile id, created by openStream unless a test has already set it.
     */
    private String ann;

    /** The stream's Timer would keep firing into later tests. */
    @After
    public void closeScreens() {
        // Walks each screen through pause, stop and destroy, in that lifecycle order.
        for (ActivityController<?> c : opened) {
            c.pause().stop().destroy();
        }
    }

    private String post(String profileId, String text) throws Exception {
        // Posts as the given profile in event 1 and returns the new post's id, taken from the
        // "feed" object of the reply.
        return FreshStart.rpc(backend, "manageFeed", new JSONObject().put("event_id", "1").put("profile_id", profileId)
                .put("action", "New").put("feed", text).put("p_id", 0)).getJSONObject("feed").getString("id");
    }

    /**
     * Kept so a test can pause and resume the stream while another screen covers it.
     */
    private ActivityController<SocialStreamActivity> streamC;

    private SocialStreamActivity openStream() throws Exception {
        // an installed app is signed; the post screen logs the signature's hash
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[]{new Signature("3082")};
        // Reuses an id a test set beforehand, so its own posts and this one share one author.
        ann = ann != null ? ann : backend.addProfile("1", "Ann", "Author").getString("profile_id");
        // Posted before the stream opens, so it is the newest post on the first load.
        post(ann, "Coffee is served in hall B");
        Activity dashboard = openDashboard("streamer@example.com");
        ModuleUtil.openList(dashboard, 39);
        // Builds the stream from the intent the dashboard recorded for the module.
        streamC = Robolectric.buildActivity(SocialStreamActivity.class, shadowOf(dashboard).getNextStartedActivity()).setup();
        // Robolectric also lists plain starts among the starts for a result
        while (shadowOf(dashboard).getNextStartedActivityForResult() != null) {
            // Clears the plain-start queue too, so later checks on the dashboard see only new
            // starts.
            shadowOf(dashboard).getNextStartedActivity();
        }
        opened.add(streamC);
        return streamC.get();
    }

    private static RecyclerView list(Fragment fragment) {
        return fragment.getView().findViewById(R.id.recyclerView);
    }

    private static SocialStreamFragment fragment(SocialStreamActivity stream, int index) {
        androidx.viewpager.widget.ViewPager pager = stream.findViewById(R.id.pager);
        // Index 1 is the tab the tests call All; the fragments come from the pager adapter's own
        // list.
        return (SocialStreamFragment) ((SocialStreamActivity.FragmentPagerAdapter) pager.getAdapter()).fragments.get(index);
    }

    private static RecyclerView tab(SocialStreamActivity stream, int index) {
        return list(fragment(stream, index));
    }

    /** The context menu the row offers, as a long press would build it. */
    private static RoboMenu menuOf(RecyclerView list, int position) {
        RoboMenu items = new RoboMenu(list.getContext());
        // RoboMenu is not a ContextMenu, so a proxy forwards each call made on the ContextMenu to
        // the RoboMenu, which collects the items.
        ContextMenu menu = (ContextMenu) Proxy.newProxyInstance(ContextMenu.class.getClassLoader(),
                new Class<?>[]{ContextMenu.class}, (proxy, method, args) -> method.invoke(items, args));
        View view = row(list, position);
        ((View.OnCreateContextMenuListener) list.getChildViewHolder(view)).onCreateContextMenu(menu, view, null);
        return items;
    }

    private static JSONArray feeds(RecyclerView list) {
        return ((SocialStreamAdapter) list.getAdapter()).getFeeds();
    }

    /**
     * Returns the position of the first feed whose text matches exactly, or -1 if none does.
     */
    private static int indexOf(RecyclerView list, String text) {
        JSONArray feeds = feeds(list);
        for (int i = 0; i < feeds.length(); i++) {
            if (feeds.optJSONObject(i).optString("feed").equals(text)) {
                return i;
            }
        }
        return -1;
    }

    /** The row at the position, laid out as the screen would show it. */
    private static View row(RecyclerView list, int position) {
        // Without a measure and layout the RecyclerView binds no holder, and
        // findViewHolderForAdapterPosition would return null. The layout also binds the row, which
        // is how the paging test reaches row 20.
        list.scrollToPosition(position);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static <T extends Activity> ActivityController<T> startedForResult(Activity from, Class<T> type,
                                                                             List<ActivityController<?>> opened) {
        // Takes the oldest start-for-result still queued; it must exist and be of the expected
        // type before it is built.
        ShadowActivity.IntentForResult started = shadowOf(from).getNextStartedActivityForResult();
        assertNotNull(from.getClass().getSimpleName() + " started nothing", started);
        assertEquals(type.getName(), started.intent.getComponent().getClassName());
        ActivityController<T> c = Robolectric.buildActivity(type, started.intent).setup();
        opened.add(c);
        return c;
    }

    private static String dialogMessage() {
        // Reads the message text of the most recent dialog shown.
        Dialog dialog = ShadowDialog.getLatestDialog();
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void anotherAttendeesPostIsReadAndMyReplyReachesThem() throws Exception {
        SocialStreamActivity stream = openStream();
        RecyclerView all = tab(stream, 1);
        // Ann's post must be the top row of the All tab.
        waitFor("Ann's post in the All tab", () -> indexOf(all, "Coffee is served in hall B") == 0);

        // The row opens the thread
        row(all, 0).performClick();
        waitFor("the thread to open", () -> shadowOf(stream).peekNextStartedActivityForResult() != null);
        // Paused as if covered by the thread, so the later resume shows what the stream does on
        // return.
        streamC.pause();
        SocialStreamDetailActivity detail = startedForResult(stream, SocialStreamDetailActivity.class, opened).get();
        RecyclerView thread = list(detail.getSupportFragmentManager().findFragmentByTag(SocialStreamFragment.TAG));
        // Only the parent post is in the thread before the reply.
        waitFor("the thread's parent", () -> feeds(thread).length() == 1);

        // Reply from the thread
        row(thread, 0).findViewById(R.id.txtReply).performClick();
        waitFor("the reply screen", () -> shadowOf(detail).peekNextStartedActivityForResult() != null);
        SocialStreamPostActivity post = startedForResult(detail, SocialStreamPostActivity.class, opened).get();
        EditText text = post.findViewById(R.id.et_msg);
        // The reply screen starts with a mention built from Ann's first and last names, joined by
        // an underscore and followed by a space.
        assertEquals("@Ann_Author ", text.getText().toString());
        text.append("Thanks, on my way");
        post.findViewById(R.id.btnSocialShareDone).performClick();
        // Finishing is the sign that the post was sent and accepted.
        waitFor("the reply to be posted", post::isFinishing);
        // Robolectric does not return the result on its own, so the reply screen's result intent
        // is handed to the thread by hand.
        shadowOf(detail).receiveResult(new Intent(detail, SocialStreamPostActivity.class), Activity.RESULT_OK,
                shadowOf(post).getResultIntent());
        // The reply lands right after its parent.
        waitFor("the reply in the thread", () -> indexOf(thread, "Thanks, on my way") == 1);

        // Ann's device reads it back
        JSONArray annSees = FreshStart.rpc(backend, "getFeedDetail", new JSONObject().put("event_id", "1")
                .put("profile_id", ann).put("feed_id", feeds(all).optJSONObject(0).optString("id"))).getJSONArray("feeds");
        assertEquals("Thanks, on my way", annSees.getJSONObject(1).getString("feed"));

        detail.finish();
        // Returns the thread's result to the stream before resuming it, as on a real return.
        shadowOf(stream).receiveResult(new Intent(stream, SocialStreamDetailActivity.class), Activity.RESULT_OK,
                shadowOf(detail).getResultIntent());
        streamC.resume().postResume();
        // The stream row's reply count must reflect the one reply.
        waitFor("the reply count in the stream", () -> feeds(all).optJSONObject(0).optInt("replies") == 1);
    }

    @Test
    public void pagesOnScrollAndRefreshesOnItsOwnWithANewStoriesBanner() throws Exception {
        ann = backend.addProfile("1", "Ann", "Author").getString("profile_id");
        // 24 posts plus the coffee post from openStream make 25, more than the 20 a first page
        // holds.
        for (int i = 1; i <= 24; i++) {
            post(ann, "Update " + i);
        }
        SocialStreamActivity stream = openStream();
        RecyclerView all = tab(stream, 1);
        waitFor("the first page", () -> feeds(all).length() == 20);
        // The adapter shows one row beyond the 20 feeds.
        assertEquals(21, all.getAdapter().getItemCount());
        // Laying out that extra row at position 20 is what asks for the next page.
        row(all, 20);
        waitFor("the next page", () -> feeds(all).length() == 25);
        // Newest first: coffee at 0, Update 24 at 1, down to Update 1 at 24.
        assertEquals("Update 1", feeds(all).optJSONObject(24).optString("feed"));
        // the first row of the next page shows its own feed (slip 55)
        TextView first = row(all, 20).findViewById(R.id.txtDetail);
        // Position 20 holds Update 5 (25 minus 20), and its row must show that feed's own text.
        assertEquals(feeds(all).optJSONObject(20).optString("feed"), first.getText().toString());

        post(ann, "Lunch moved to noon");
        // Posted after the stream opened, so only a timed reload can bring it to the top.
        waitFor("the timed refresh", () -> indexOf(all, "Lunch moved to noon") == 0);
        assertEquals(View.VISIBLE, fragment(stream, 1).getView().findViewById(R.id.txtNewStories).getVisibility());
    }

    @Test
    public void searchFindsPostsByText() throws Exception {
        SocialStreamActivity stream = openStream();
        post(ann, "Bicycle parking is behind the venue");
        // The lowercase query must still find the capitalized post, and only that one.
        stream.onSearch("bicycle", 7);
        FreshStart.waitFor("the search results", () -> {
            Fragment search = stream.getSupportFragmentManager().findFragmentByTag(SocialStreamFragment.TAG);
            // The search fragment and its view appear asynchronously, so each is checked for null
            // before the list is read.
            return search != null && search.getView() != null && feeds(list(search)).length() == 1;
        });
        Fragment search = stream.getSupportFragmentManager().findFragmentByTag(SocialStreamFragment.TAG);
        assertEquals(0, indexOf(list(search), "Bicycle parking is behind the venue"));
    }

    @Test
    public void emptyOrOverLongPostsGetTheAppsMessageAndAreNotSent() throws Exception {
        SocialStreamActivity stream = openStream();
        stream.findViewById(R.id.img_right_1).performClick();
        SocialStreamPostActivity post = startedForResult(stream, SocialStreamPostActivity.class, opened).get();
        EditText text = post.findViewById(R.id.et_msg);
        TextView counter = post.findViewById(R.id.txt_charleft);

        // Whitespace only counts as empty.
        text.setText("   ");
        post.findViewById(R.id.btnSocialShareDone).performClick();
        assertEquals("Please write a message or add a photo.", dialogMessage());

        StringBuilder longText = new StringBuilder();
        // 281 characters, one over the 280 limit.
        while (longText.length() < 281) {
            longText.append("a");
        }
        text.setText(longText);
        // The counter shows 280 minus the length, here 280 - 281 = -1.
        assertEquals("-1/280", counter.getText().toString());
        post.findViewById(R.id.btnSocialShareDone).performClick();
        assertEquals("Please enter no more than 280 characters.", dialogMessage());
        // After the warning the post screen stays open.
        assertFalse(post.isFinishing());
        for (backend.StandInBackEnd.Request request : backend.received) {
            // No manageFeed request may carry a blank feed or the over-long text.
            assertFalse(request.method.equals("manageFeed") && (request.get("feed").trim().isEmpty() || request.get("feed").startsWith("aaa")));
        }
    }

    @Test
    public void myNewPostCanBeEditedAndDeletedWhileAnothersOffersNoMenu() throws Exception {
        SocialStreamActivity stream = openStream();
        RecyclerView all = tab(stream, 1);
        waitFor("Ann's post", () -> indexOf(all, "Coffee is served in hall B") == 0);
        stream.findViewById(R.id.img_right_1).performClick();
        SocialStreamPostActivity post = startedForResult(stream, SocialStreamPostActivity.class, opened).get();
        ((EditText) post.findViewById(R.id.et_msg)).setText("Typo in my pots");
        post.findViewById(R.id.btnSocialShareDone).performClick();
        waitFor("the new post", post::isFinishing);
        shadowOf(stream).receiveResult(new Intent(stream, SocialStreamPostActivity.class), Activity.RESULT_OK,
                shadowOf(post).getResultIntent());
        waitFor("my post on top", () -> indexOf(all, "Typo in my pots") == 0);

        // Ann's post, now second, offers no menu at all; the user's own post offers two items.
        assertEquals(0, menuOf(all, 1).size());
        RoboMenu mine = menuOf(all, 0);
        assertEquals(2, mine.size());
        fragment(stream, 1).onContextItemSelected(mine.findItem(R.id.option_edit));
        waitFor("the edit screen", () -> shadowOf(stream).peekNextStartedActivityForResult() != null);
        SocialStreamPostActivity edit = startedForResult(stream, SocialStreamPostActivity.class, opened).get();
        EditText text = edit.findViewById(R.id.et_msg);
        // The edit screen starts with the post's current text.
        assertEquals("Typo in my pots", text.getText().toString());
        text.setText("Typo fixed");
        edit.findViewById(R.id.btnSocialShareDone).performClick();
        waitFor("the edit", edit::isFinishing);
        shadowOf(stream).receiveResult(new Intent(stream, SocialStreamPostActivity.class), Activity.RESULT_OK,
                shadowOf(edit).getResultIntent());
        // The edit replaces the post in place: the new text is on top and the old text is gone.
        waitFor("the edited post", () -> indexOf(all, "Typo fixed") == 0 && indexOf(all, "Typo in my pots") < 0);

        fragment(stream, 1).onContextItemSelected(menuOf(all, 0).findItem(R.id.option_delete));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("my post gone", () -> indexOf(all, "Typo fixed") < 0);
        JSONArray annSees = FreshStart.rpc(backend, "getInitialFeeds", new JSONObject().put("event_id", "1")
                .put("profile_id", ann).put("type", "")).getJSONArray("feeds");
        // Ann's own fresh load holds only her coffee post, so the delete reached the backend.
        assertEquals(1, annSees.length());
    }
}
