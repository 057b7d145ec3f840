/*
 * Robolectric tests that drive the teams module screen by screen against a scripted backend.
 * openTeams registers two modules and opens the teams list from the dashboard, and otherTeam seeds
 * rows for another attendee's team. Static helpers find the list in a pager tab, unwrap its
 * adapter, read row text, send touches, click by label and run the main looper. Each child screen
 * is fetched with next, and its result is handed back to the parent with receiveResult, so the
 * parent reacts as it would after a real return.
 */
package com.ralnevel.android.eventedge.gamification;

import static com.ralnevel.android.eventedge.gamification.GamificationTest.as;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.ralnevel.android.eventedge.AppTestCase;
import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.dashboard.DashBoardActivity;
import com.ralnevel.android.eventedge.gamification.team.ColorPicker;
import com.ralnevel.android.eventedge.gamification.team.GamificationTeamActivity;
import com.ralnevel.android.eventedge.gamification.team.TeamAddEditActivity;
import com.ralnevel.android.eventedge.gamification.team.TeamDetailActivity;
import com.ralnevel.android.eventedge.jfed.R;
import com.ralnevel.android.eventedge.util.ModuleUtil;

import com.avast.android.dialogs.fragment.SimpleDialogFragment;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The teams module, a team's detail (join, leave, edit, delete) and creating or editing a team. */
public class TeamTest extends AppTestCase {

    /**
     * Registers module ids 25 and 31, opens list 31 from a freshly opened dashboard, and expects
     * the dashboard to have started the teams screen.
     */
    GamificationTeamActivity openTeams() throws Exception {
        backend.addQuery("1", String.format(GamificationTest.MODULE, 25, "Challenges"));
        backend.addQuery("1", String.format(GamificationTest.MODULE, 31, "Teams"));
        DashBoardActivity dashboard = openDashboard("player@example.com");
        ModuleUtil.openList(dashboard, 31);
        return next(dashboard, GamificationTeamActivity.class);
    }

    /** Another attendee's team with one member (its admin) and some points. */
    String otherTeam(String name, String admin) throws Exception {
        // The team id is the new profile id prefixed with "7", so a profile id of 12 gives team
        // 712; the member and completed-task rows point at the same ids.
        String id = backend.addProfile("1", admin, "Jones").getString("profile_id");
        backend.addRow("1", "teams", new JSONObject().put("id", "7" + id).put("nm", name).put("desc", "We " + name)
                .put("color", "ff0000ff").put("status", "A"));
        backend.addRow("1", "team_members", new JSONObject().put("team_id", "7" + id).put("fk_profile_id", id).put("is_admin", "1"));
        backend.addRow("1", "completed_tasks", new JSONObject().put("task", "201").put("fk_profile_id", id).put("pnts", 40).put("status", "A"));
        return "7" + id;
    }

    /**
     * instantiateItem returns the fragment the pager already holds for that tab index; fragments
     * whose layout uses the platform list id are covered by the fallback.
     */
    static ListView list(Activity screen, int tab) {
        ViewPager pager = screen.findViewById(R.id.tabviewpager);
        Fragment f = (Fragment) pager.getAdapter().instantiateItem(pager, tab);
        View v = f.getView().findViewById(R.id.listView);
        return v != null ? (ListView) v : f.getView().findViewById(android.R.id.list);
    }

    /**
     * A list with header views wraps its adapter in HeaderViewListAdapter; unwrapping it lets
     * position 0 mean the first data row rather than a header.
     */
    static BaseAdapter rows(ListView list) {
        ListAdapter a = list.getAdapter();
        return (BaseAdapter) (a instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) a).getWrappedAdapter() : a);
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Clearing the search reloads the teams after the search delay. */
    static void reload(GamificationTeamActivity teams) {
        teams.onSearchClear();
        // 600 ms of simulated time covers the delay before a cleared search reloads, without real
        // waiting.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(600));
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    TeamDetailActivity openTeam(GamificationTeamActivity teams, int position) {
        ListView list = list(teams, 0);
        // A fresh row view, its position and its adapter id reach the item click listener as a
        // real tap would deliver them.
        list.performItemClick(rows(list).getView(position, null, list), position, rows(list).getItemId(position));
        return next(teams, TeamDetailActivity.class);
    }

    static void tap(View view, float x, float y, int action) {
        // Down and up events both carry the current uptime and no meta state; only the action and
        // coordinates differ between calls.
        MotionEvent e = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0);
        view.dispatchTouchEvent(e);
    }

    /**
     * Depth-first search for a TextView whose text matches exactly; if a match's performClick
     * returns false, the search keeps trying later children.
     */
    static boolean click(View v, String text) {
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) {
            return v.performClick();
        }
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                if (click(((android.view.ViewGroup) v).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void createsATeamWithANameAndAPickedColour() throws Exception {
        GamificationTeamActivity teams = openTeams();
        ListView list = list(teams, 0);
        teams.onRightActionButton1Click();
        Intent create = shadowOf(teams).peekNextStartedActivity();
        TeamAddEditActivity form = next(teams, TeamAddEditActivity.class);
        form.onRightActionButton1Click();
        // Saving with an empty name leaves the form open and puts the as(1357) error on the name
        // field.
        assertEquals(as(1357), ((EditText) form.findViewById(R.id.editTeamName)).getError().toString());

        ((EditText) form.findViewById(R.id.editTeamName)).setText("Night Owls");
        ((EditText) form.findViewById(R.id.editDesc)).setText("Last to leave");
        form.findViewById(R.id.btnChooseColor).performClick();
        Dialog picker = ShadowDialog.getLatestDialog();
        assertTrue(picker instanceof ColorPicker);
        View wheel = picker.getWindow().getDecorView().findViewById(android.R.id.content);
        wheel = ((android.view.ViewGroup) wheel).getChildAt(0);
        // 120 dp in pixels. The touch goes down at the right edge's middle and comes up at the
        // centre; at density 1 that is down at (238, 120) and up at (120, 120).
        float size = 120 * wheel.getResources().getDisplayMetrics().density;
        tap(wheel, 2 * size - 2, size, MotionEvent.ACTION_DOWN);
        tap(wheel, size, size, MotionEvent.ACTION_UP);
        // Lifting the finger picks the colour and closes the picker.
        assertFalse(picker.isShowing());
        form.onRightActionButton1Click();
        waitFor("the new team saved", form::isFinishing);
        // Checks the colour parameter of the first addEditTeam request the backend received.
        assertEquals("ffff0000", backend.received.stream().filter(r -> r.method.equals("addEditTeam")).findFirst().get().params.getString("color"));

        // Handing the form's result back to the teams screen is what makes it show the new team.
        shadowOf(teams).receiveResult(create, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
        waitFor("the team in the list", () -> rows(list).getCount() == 1);
        View row = rows(list).getView(0, null, list);
        assertEquals("Night Owls", text(row, R.id.txtTeamName));
        // as(1266) is the tag that the member test later uses to recognise the user's own team.
        assertEquals(as(1266), text(row, R.id.txtTeamTag));
    }

    @Test
    public void joinsAnotherTeamAndSeesItsMembersAndTheTeamLeaderboard() throws Exception {
        otherTeam("Early Birds", "Ann");
        otherTeam("Bookworms", "Bob");
        GamificationTeamActivity teams = openTeams();
        ListView list = list(teams, 0);
        waitFor("two teams", () -> rows(list).getCount() == 2);
        // Tab 1 is the team leaderboard, with one row for each of the two seeded teams.
        ListView leaders = list(teams, 1);
        waitFor("the team leaderboard", () -> rows(leaders).getCount() == 2);

        ((com.ralnevel.android.ui.CustomSearchView) teams.findViewById(R.id.customSearchView)).setText("early");
        // Typing triggers a delayed search, so the looper is advanced past the delay before
        // counting rows.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(600));
        waitFor("the search", () -> rows(list).getCount() == 1);

        TeamDetailActivity detail = openTeam(teams, 0);
        assertEquals("Early Birds", ((TextView) detail.findViewById(R.id.textTeamName)).getText().toString());
        // The team name must come from the header view outside LinearLayout1, not from a copy
        // inside it.
        assertEquals(null, detail.findViewById(R.id.LinearLayout1).findViewById(R.id.textTeamName));
        ListView members = list(detail, 1);
        waitFor("the admin among the members", () -> rows(members).getCount() == 1);
        assertEquals("Ann Jones", text(rows(members).getView(0, null, members), R.id.txt_name));

        TextView action = detail.findViewById(R.id.customButton);
        // Before joining, the button reads as(1260); after the request it reads as(1156) and is
        // disabled.
        assertEquals(as(1260), action.getText().toString());
        action.performClick();
        waitFor("the request sent", () -> !action.isEnabled());
        assertEquals(as(1156), action.getText().toString());
        assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());
    }

    @Test
    public void aMemberLeavesAndTheAdminEditsAndDeletesTheTeam() throws Exception {
        String other = otherTeam("Early Birds", "Ann");
        GamificationTeamActivity teams = openTeams();
        // The membership row is added after the screen has loaded, so reload is needed before the
        // team appears with the own-team tag.
        backend.addRow("1", "team_members", new JSONObject().put("team_id", other).put("fk_profile_id", EventEdgeApplication.PROFILE_ID)
                .put("is_admin", "0"));
        reload(teams);
        ListView list = list(teams, 0);
        waitFor("my team", () -> rows(list).getCount() == 1 && text(rows(list).getView(0, null, list), R.id.txtTeamTag).equals(as(1266)));
        TeamDetailActivity detail = openTeam(teams, 0);
        TextView action = detail.findViewById(R.id.customButton);
        // Being a member shows as(1259); leaving turns the button back into the join label seen in
        // the join test.
        assertEquals(as(1259), action.getText().toString());
        action.performClick();
        waitFor("Join offered again", () -> action.getText().toString().equals(as(1260)));

        // Built directly rather than from the teams screen, so no result reaches the list; the
        // list is refreshed with reload instead.
        TeamAddEditActivity form = Robolectric.buildActivity(TeamAddEditActivity.class, new Intent(app, TeamAddEditActivity.class)).setup().get();
        ((EditText) form.findViewById(R.id.editTeamName)).setText("Mine");
        form.onRightActionButton1Click();
        waitFor("my team created", form::isFinishing);
        reload(teams);
        waitFor("two teams", () -> rows(list).getCount() == 2);
        // The newly created team is expected in the second row; its admin gets the menu button.
        TeamDetailActivity mine = openTeam(teams, 1);
        mine.onRightActionButton1Click();
        // The admin menu is a popup whose list has edit at item 0 and delete at item 1, as the
        // steps below use it.
        ListView menu = shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.categoryList);
        menu.performItemClick(menu.getChildAt(0), 0, 0);
        Intent editIntent = shadowOf(mine).peekNextStartedActivity();
        TeamAddEditActivity editor = next(mine, TeamAddEditActivity.class);
        assertEquals("Mine", ((EditText) editor.findViewById(R.id.editTeamName)).getText().toString());
        ((EditText) editor.findViewById(R.id.editTeamName)).setText("Mine renamed");
        editor.onRightActionButton1Click();
        waitFor("the edit saved", editor::isFinishing);
        // Returning the editor's result lets the detail screen show the new name without
        // reopening.
        shadowOf(mine).receiveResult(editIntent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        assertEquals("Mine renamed", ((TextView) mine.findViewById(R.id.textTeamName)).getText().toString());

        mine.onRightActionButton1Click();
        // The same popup list is clicked again after the menu is reopened.
        menu.performItemClick(menu.getChildAt(1), 1, 1);
        // Idling lets the pending transaction that adds the confirmation dialog fragment run
        // before the fragments are scanned.
        idle();
        for (Fragment f : mine.getSupportFragmentManager().getFragments()) {
            if (f instanceof SimpleDialogFragment) {
                // Presses the confirmation button labelled as(1001) inside the dialog's view.
                click(f.getView(), as(1001));
            }
        }
        waitFor("the team deleted", mine::isFinishing);
        // After deleting, the detail screen finishes with RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadowOf(mine).getResultCode());
    }
}
