/*
 * Seeds gamification data into the test back end through SQL templates and opens the Challenges
 * module, menu 25, from the dashboard. The data covers modules, tasks, redeem codes and types, a
 * task group and bonus rules. Tests act on GamificationActivity's tab, task detail, QR scanner,
 * product question screen, leaderboard and profile. Each checks local tables
 * (gmfn_completed_tasks, gmfn_bonus_rule_redeem_log, request_queue) and the requests the back end
 * recorded. Helpers render list rows through the adapter to read the title and point tag, take the
 * latest request of a method for its parameters, and read crouton text after idling the main
 * looper.
 */
package com.ralnevel.android.eventedge.gamification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import android.database.Cursor;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.ralnevel.android.eventedge.AppTestCase;
import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.appstrings.AppStringsDAO;
import com.ralnevel.android.eventedge.util.CroutonUtil;
import com.ralnevel.android.storage.SharedPreferenceUtil;
import com.ralnevel.android.eventedge.dashboard.DashBoardActivity;
import com.ralnevel.android.eventedge.jfed.R;
import com.ralnevel.android.eventedge.util.ModuleUtil;
import com.ralnevel.android.storage.DatabaseUtil;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** Challenges, the leaderboard, completing a task, product questions, my profile, bonus points. */
public class GamificationTest extends AppTestCase {

    /**
     * The first argument fills menu_id, fk_feature_id and sort_order through %1$d, and the name
     * fills both titles through %2$s. For example, format(MODULE, 25, "Challenges") gives menu 25,
     * feature 25 and sort 25.
     */
    static final String MODULE = "INSERT INTO event_home_page (menu_id, fk_feature_id, menu_name, listing_menu_title, icon, icon_color, "
            + "empty_text, status, is_private, has_sharing, sort_order, modified, fk_event_id) VALUES (%d, %1$d, '%s', '%2$s', '', '#1565C0', "
            + "'Nothing yet', 'A', 0, 1, %1$d, '2026-12-01 10:00:00', 1)";
    /**
     * Arguments are ID, name, featured flag and aux1; the description reuses the name as "Do
     * <name>". The zero start time and 2099 end time keep every seeded task open.
     */
    static final String TASK = "INSERT INTO gmfn_task_master (gmfn_task_id, task_name, task_description, image, start_time, end_time, "
            + "featured, popular, sort_order, aux1, fk_event_id, modified, status) VALUES (%d, '%s', 'Do %2$s', '', '0000-00-00 00:00:00', "
            + "'2099-12-31 23:00:00', '%s', 0, 1, '%s', 1, '2026-12-01 10:00:00', 'A')";
    /**
     * Arguments are code ID, points, the value the user must match and the redeem type ID.
     */
    static final String CODE = "INSERT INTO gmfn_redeem_code (gmfn_code_id, point_value, redeem_value, fk_gmfn_redeem_type_id, modified, "
            + "status) VALUES (%d, %d, '%s', %d, '2026-12-01 10:00:00', 'A')";
    /**
     * Links a task to one of its codes; a task may have several.
     */
    static final String TASK_CODE = "INSERT INTO gmfn_task_redeem_codes (fk_gmfn_task_id, fk_gmfn_code_id, modified, status) "
            + "VALUES (%d, %d, '2026-12-01 10:00:00', 'A')";
    /**
     * Arguments are type ID, type name and description, all for event 1.
     */
    static final String TYPE = "INSERT INTO gmfn_redeem_type_master (gmfn_redeem_type_id, type_name, type_description, fk_event_id, "
            + "modified, status) VALUES (%d, '%s', '%s', 1, '2026-12-01 10:00:00', 'A')";

    /** Two tasks (QR or typed code; featured typed code), a group of two and a product question. */
    void seed() {
        // Adds the menu entry that open() uses.
        backend.addQuery("1", String.format(MODULE, 25, "Challenges"));
        // Type 1 (QR code), type 2 (Code) and type 5 (Answer) are what the codes below refer to.
        backend.addQuery("1", String.format(TYPE, 1, "QR code", "Scan the code at the booth"));
        backend.addQuery("1", String.format(TYPE, 2, "Code", "Type the code you were given"));
        backend.addQuery("1", String.format(TYPE, 5, "Answer", "Answer the question"));
        // Task 201 has two codes, a 50-point QR code and a 30-point typed code, which is why its
        // detail offers a chooser with two entries.
        task(201, "Visit the booth", "N", "", 301, 50, "BOOTH-QR", 1);
        code(201, 302, 30, "booth", 2);
        // Task 202 is featured, and its only code is a typed one worth 20.
        task(202, "Meet a speaker", "Y", "", 303, 20, "SPEAKER", 2);
        // Tasks 203 and 204 are joined into group 401 below and appear in the list only as "Door
        // hunt".
        task(203, "Find the red door", "N", "", 304, 10, "RED", 2);
        task(204, "Find the blue door", "N", "", 305, 15, "BLUE", 2);
        backend.addQuery("1", "INSERT INTO gmfn_group_master (gmfn_group_id, group_name, group_description, featured, popular, sort_order, "
                + "fk_event_id, modified, status) VALUES (401, 'Door hunt', 'Find the doors', 'N', 0, 2, 1, '2026-12-01 10:00:00', 'A')");
        for (int t = 203; t <= 204; t++) {
            backend.addQuery("1", "INSERT INTO gmfn_group_tasks (fk_gmfn_group_id, fk_gmfn_task_id, modified, status) VALUES (401, " + t
                    + ", '2026-12-01 10:00:00', 'A')");
        }
        // aux1 "S" with two type 5 codes makes task 205 a question with two answers: Blue for 5
        // points and Green for 8.
        task(205, "Product quiz", "N", "S", 306, 5, "Blue", 5);
        code(205, 307, 8, "Green", 5);
    }

    /**
     * Inserts the task and then its first code, so every task made here has at least one code.
     */
    void task(int id, String name, String featured, String aux1, int codeId, int points, String value, int type) {
        backend.addQuery("1", String.format(TASK, id, name, featured, aux1));
        code(id, codeId, points, value, type);
    }

    void code(int taskId, int codeId, int points, String value, int type) {
        backend.addQuery("1", String.format(CODE, codeId, points, value, type));
        backend.addQuery("1", String.format(TASK_CODE, taskId, codeId));
    }

    /**
     * Returns the first column of the first row, with args bound to ? placeholders, and closes the
     * cursor either way. An empty result makes getInt throw, and any failure becomes an
     * AssertionError so the method can be used inside waitFor.
     */
    static int count(String sql, String... args) {
        try (Cursor c = DatabaseUtil.getDatabaseInstance().rawQuery(sql, args)) {
            c.moveToFirst();
            return c.getInt(0);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    boolean sent(String method) {
        // True if the back end has recorded any request with this method.
        return backend.received.stream().anyMatch(r -> r.method.equals(method));
    }

    JSONObject request(String method) {
        // Keeps the last matching request, so repeated calls are checked by their latest
        // parameters. It throws NoSuchElementException when none arrived.
        return backend.received.stream().filter(r -> r.method.equals(method)).reduce((a, b) -> b).get().params;
    }

    static Fragment tab(GamificationActivity screen, int position) {
        ViewPager pager = screen.findViewById(R.id.tabviewpager);
        // Asks the pager adapter for the item at this position instead of searching the fragment
        // manager.
        return (Fragment) pager.getAdapter().instantiateItem(pager, position);
    }

    static String title(ListView list, int position) {
        // Builds a fresh row view with no recycled view, so it reads rows that are not on screen
        // too.
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.txtTitle)).getText().toString();
    }

    static String tag(ListView list, int position) {
        // A hidden tag reads as "", so rows() shows such a row as "Title/".
        View v = list.getAdapter().getView(position, null, list).findViewById(R.id.txtPointTag);
        return v.getVisibility() == View.VISIBLE ? ((TextView) v).getText().toString() : "";
    }

    GamificationActivity open(DashBoardActivity dashboard) {
        ModuleUtil.openList(dashboard, 25);
        return next(dashboard, GamificationActivity.class);
    }

    /**
     * Checks the default order of the challenge list, sorting by points, the popular tag, search
     * and opening a group.
     */
    @Test
    public void browsesTasksAndGroupsWithSearchSortAndPopularFlags() throws Exception {
        seed();
        // A completion of task 201 by another profile; with it, the list tags Visit the booth
        // POPULAR.
        backend.addRow("1", "completed_tasks", new JSONObject().put("task", "201").put("fk_profile_id", "999").put("status", "A"));
        DashBoardActivity dashboard = openDashboard("player@example.com");
        GamificationActivity screen = open(dashboard);
        ListView list = ((EarnPointListFragment) tab(screen, 0)).getListView();
        // Four entries: tasks 201, 202 and 205 and the group, not its two tasks.
        waitFor("the four open challenges", () -> list.getCount() == 4);
        waitFor("the popular flag", () -> tag(list, 3).equals("POPULAR"));
        assertEquals("[Meet a speaker/FEATURED, Door hunt/, Product quiz/, Visit the booth/POPULAR]", rows(list));

        // The search view's sort position is set as well as calling onSort, so the view matches
        // the chosen sort.
        screen.getSearchView().setSortingPosition(GamificationDAO.SORT_BY_POINT);
        screen.onSort(null, null, GamificationDAO.SORT_BY_POINT, 0);
        // Sorted by points, featured Meet a speaker stays first and Visit the booth (50 points)
        // moves to second.
        waitFor("the points order", () -> title(list, 1).equals("Visit the booth"));
        assertEquals("[Meet a speaker/FEATURED, Visit the booth/POPULAR, Door hunt/, Product quiz/]", rows(list));

        // "door" matches only the group's name.
        screen.getSearchView().setText("door");
        waitFor("the search", () -> list.getCount() == 1);
        assertEquals("Door hunt", title(list, 0));
        // Clicking a group opens GamificationSubTaskActivity, which lists the group's tasks
        // instead of a detail screen.
        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        GamificationSubTaskActivity group = next(screen, GamificationSubTaskActivity.class);
        ListView tasks = ((EarnPointListFragment) group.getSupportFragmentManager().findFragmentByTag(EarnPointListFragment.TAG)).getListView();
        waitFor("the group's two tasks", () -> tasks.getCount() == 2);
    }

    static String rows(ListView list) {
        // Joins rows as "[Title/TAG, ...]". The opening bracket is added only with row 0, so an
        // empty list gives "]".
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < list.getCount(); i++) {
            b.append(i == 0 ? "[" : ", ").append(title(list, i)).append('/').append(tag(list, i));
        }
        return b.append(']').toString();
    }

    static String as(int id) {
        return AppStringsDAO.getAppString(RuntimeEnvironment.getApplication(), id);
    }

    /** The crouton's text once it is shown (Crouton shows it after 200 ms). */
    static String crouton(Activity screen) {
        // Idles the main looper for 300 ms so the crouton has been shown. Returns null when its
        // label is not on the screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        TextView label = screen.findViewById(R.id.txtLable);
        return label == null ? null : label.getText().toString();
    }

    GamificationDetailActivity openTask(GamificationActivity screen, String name) {
        ListView list = ((EarnPointListFragment) tab(screen, 0)).getListView();
        // Waits until the name is rendered, then scans for its index. The empty loop only advances
        // i and would run past the end if the name vanished.
        waitFor("the task " + name, () -> rows(list).contains(name));
        int i;
        for (i = 0; !title(list, i).equals(name); i++) {
        }
        list.performItemClick(list.getChildAt(i), i, list.getItemIdAtPosition(i));
        return next(screen, GamificationDetailActivity.class);
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void completesATaskByScanningItsQrCodeAndQueuesIt() throws Exception {
        seed();
        GamificationActivity screen = open(openDashboard("player@example.com"));
        // Completes task 201 by its QR code: choose QR in the chooser, fail one scan, then scan
        // the right value.
        GamificationDetailActivity detail = openTask(screen, "Visit the booth");
        assertEquals("50", text(detail, R.id.txtPoint));
        detail.findViewById(R.id.lytRedeem).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The redeem button shows a dialog fragment tagged "Dialog" listing task 201's two codes;
        // entry 0 is taken to be the QR code.
        AlertDialog chooser = (AlertDialog) ((DialogFragment) detail.getSupportFragmentManager().findFragmentByTag("Dialog")).getDialog();
        assertEquals(2, chooser.getListView().getCount());
        chooser.getListView().setItemChecked(0, true);
        chooser.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The camera permission is granted before the scanner is built, so it opens instead of
        // asking.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // The intent is only peeked, not consumed, so next() can still build the scanner and the
        // result can be delivered on it afterwards.
        Intent scan = shadowOf(detail).peekNextStartedActivity();
        EarnPointsQrActivity scanner = next(detail, EarnPointsQrActivity.class);
        // A value matching no code shows a retry dialog. Confirming it keeps the scanner open for
        // another try.
        scanner.handleResult(new Result("WRONG", null, null, BarcodeFormat.QR_CODE));
        AlertDialog retry = (AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertTrue(retry.isShowing());
        retry.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(!scanner.isFinishing());
        // "booth-qr" is accepted for the stored "BOOTH-QR", so the match ignores case, and the
        // scanner finishes with its result.
        scanner.handleResult(new Result("booth-qr", null, null, BarcodeFormat.QR_CODE));
        assertTrue(scanner.isFinishing());
        // Hands the scanner's result code and intent back to the detail screen, which marks the
        // task done.
        shadowOf(detail).receiveResult(scan, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());

        // The done tag shows app string 1164 in upper case.
        assertEquals(as(1164).toUpperCase(), text(detail, R.id.txtPointTag));
        assertTrue(crouton(detail).contains("50"));
        // The completion is saved locally against the QR code (301), not the typed one.
        assertEquals(1, count("SELECT COUNT(*) FROM gmfn_completed_tasks WHERE fk_gmfn_task_id = 201 AND fk_gmfn_code_id = 301"));
        // The completion reaches the back end with code 301 and the QR code's 50 points.
        waitFor("completeTask sent", () -> sent("completeTask"));
        assertEquals("301", request("completeTask").getString("code"));
        assertEquals("50", request("completeTask").getString("pnts"));
        assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());
    }

    @Test
    public void withTeamsOnATypedCodeIsSentAtOnceAndWrongOrEmptyCodesAreRefused() throws Exception {
        seed();
        // A Teams module is added; with it, a typed code is sent directly, so no queue row is
        // written.
        backend.addQuery("1", String.format(MODULE, 31, "Teams"));
        GamificationActivity screen = open(openDashboard("player@example.com"));
        GamificationDetailActivity detail = openTask(screen, "Meet a speaker");
        // Task 202 has only a typed code, so redeem opens a code dialog instead of the chooser.
        assertTrue(detail.findViewById(R.id.lytRedeem).isShown());
        detail.findViewById(R.id.lytRedeem).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        GamificationDetailActivity.RedeemViaCodeDialogFragment dialog = (GamificationDetailActivity.RedeemViaCodeDialogFragment)
                detail.getSupportFragmentManager().findFragmentByTag("Dialog");
        AlertDialog box = (AlertDialog) dialog.getDialog();
        // Confirming with an empty code sets app string 1299 as the field error.
        box.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(as(1299), dialog.editCode.getError().toString());

        // A wrong code completes nothing, even after 400 ms of main looper time.
        dialog.editCode.setText("guess");
        box.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals(0, count("SELECT COUNT(*) FROM gmfn_completed_tasks"));

        // The dialog is opened again, and the new fragment is looked up because the earlier one
        // may be gone.
        detail.findViewById(R.id.lytRedeem).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        dialog = (GamificationDetailActivity.RedeemViaCodeDialogFragment) detail.getSupportFragmentManager().findFragmentByTag("Dialog");
        // Surrounding spaces and lower case still match the stored "SPEAKER".
        dialog.editCode.setText(" speaker ");
        ((AlertDialog) dialog.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("the live completion", () -> count("SELECT COUNT(*) FROM gmfn_completed_tasks WHERE fk_gmfn_task_id = 202") == 1);
        // No completeTask row in request_queue, while the back end still got code 303.
        assertEquals(0, count("SELECT COUNT(*) FROM request_queue WHERE method = 'completeTask'"));
        assertEquals("303", request("completeTask").getString("code"));
        assertEquals(as(1164).toUpperCase(), text(detail, R.id.txtPointTag));
    }

    @Test
    public void answersAProductQuestion() throws Exception {
        seed();
        GamificationActivity screen = open(openDashboard("player@example.com"));
        ListView list = ((EarnPointListFragment) tab(screen, 0)).getListView();
        waitFor("the quiz", () -> list.getCount() == 4);
        // Position 2 is Product quiz in the default order shown by the first test.
        list.performItemClick(list.getChildAt(2), 2, list.getItemIdAtPosition(2));
        ProductQuestionActivity quiz = next(screen, ProductQuestionActivity.class);
        assertEquals("Product quiz", text(quiz, R.id.txtTitle));
        RadioGroup answers = quiz.findViewById(R.id.radioGroup);
        // One radio button per answer code of task 205.
        assertEquals(2, answers.getChildCount());
        assertTrue(quiz.findViewById(R.id.lytRedeem).isShown());
        // Redeeming with no answer chosen only shows app string 1284 as a toast.
        quiz.findViewById(R.id.lytRedeem).performClick();
        assertEquals(as(1284), ShadowToast.getTextOfLatestToast());

        ((RadioButton) answers.getChildAt(1)).setChecked(true);
        quiz.findViewById(R.id.lytRedeem).performClick();
        assertTrue(crouton(quiz).contains("8"));
        // After the crouton, a second of main looper time lets the quiz finish with RESULT_OK.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(quiz.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(quiz).getResultCode());
        waitFor("completeTask sent", () -> sent("completeTask"));
        // The chosen answer's value and points are what the back end receives.
        assertEquals("Green", request("completeTask").getString("answer_value"));
        assertEquals("8", request("completeTask").getString("pnts"));
    }

    @Test
    public void aQuizWithoutAnswersSaysSoAndCloses() throws Exception {
        seed();
        // Task 206 is a question task (aux1 "S") with no codes, so it has no answers.
        backend.addQuery("1", String.format(TASK, 206, "Empty quiz", "N", "S"));
        openDashboard("player@example.com");
        // The quiz is started directly with the task ID; openDashboard first brings the seeded
        // data to the device.
        Intent intent = new Intent(app, ProductQuestionActivity.class).putExtra("taskID", "206");
        ProductQuestionActivity quiz = org.robolectric.Robolectric.buildActivity(ProductQuestionActivity.class, intent).setup().get();
        // With no answers the quiz shows app string 1285 and finishes at once.
        assertEquals(as(1285), ShadowToast.getTextOfLatestToast());
        assertTrue(quiz.isFinishing());
    }

    @Test
    public void leaderboardPagesSearchesAndMarksMyRow() throws Exception {
        seed();
        backend.addQuery("1", String.format(MODULE, 34, "Leaderboard"));
        // Runner i completes task 201 on the server for i × 10 points, so the runners hold 10 to
        // 240 points.
        for (int i = 1; i <= 24; i++) {
            String id = backend.addProfile("1", "Runner" + i, "Smith").getString("profile_id");
            backend.addRow("1", "completed_tasks", new JSONObject().put("task", "201").put("fk_profile_id", id).put("pnts", i * 10)
                    .put("status", "A"));
        }
        DashBoardActivity dashboard = openDashboard("player@example.com");
        // Added after the dashboard opened, so this player's 95 points exist on the server and can
        // only come from getLeaderboard.
        backend.addRow("1", "completed_tasks", new JSONObject().put("task", "202").put("fk_profile_id", EventEdgeApplication.PROFILE_ID)
                .put("pnts", 95).put("status", "A"));
        ModuleUtil.openList(dashboard, 34);
        GamificationActivity screen = next(dashboard, GamificationActivity.class);
        LeaderBoardFragment board = (LeaderBoardFragment) tab(screen, 0);
        ListView list = screen.findViewById(R.id.listView);
        LeaderBoardFragment.LeaderBoardBaseAdapter rows = (LeaderBoardFragment.LeaderBoardBaseAdapter)
                ((android.widget.HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        // The first page holds 20 rows; #1 is the 240-point runner.
        waitFor("the first page", () -> rows.getCount() == 20);
        View first = rows.getView(0, null, list);
        assertEquals("#1", ((TextView) first.findViewById(R.id.txthashNumber)).getText().toString());
        assertEquals("240", ((TextView) first.findViewById(R.id.txtPointNumber)).getText().toString());
        // Loading the rest brings 25 rows: 24 runners plus this player.
        board.refreshBottomList();
        waitFor("the last page", () -> rows.getCount() == 25);
        // The request count before searching, so the search can be shown to add exactly one
        // request.
        long asked = backend.received.stream().filter(r -> r.method.equals("getLeaderboard")).count();
        // Fifteen runners have more than 95 points (runners 10 to 24, with 100 to 240), so this
        // player is rank 16, at index 15. The row is marked "me".
        JSONObject mine = rows.getItem(15);
        assertEquals("me", mine.getString("prf_id"));
        assertEquals(16, mine.getInt("rank"));

        screen.getSearchView().setText("runner2");
        // The search goes to the back end as q when the search action is pressed.
        screen.getSearchView().getSearchBox().onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // "runner2" matches Runner2 and Runner20 to Runner24, six rows.
        waitFor("the runners 2 and 20-24", () -> rows.getCount() == 6);
        assertEquals(asked + 1, backend.received.stream().filter(r -> r.method.equals("getLeaderboard")).count());
        assertEquals("runner2", request("getLeaderboard").getString("q"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void myProfileShowsServerPointsAndTasksCompletedElsewhere() throws Exception {
        seed();
        GamificationActivity screen = open(openDashboard("player@example.com"));
        // Added on the server after the screen opened, so the profile's 20 points and one
        // completed task must come from the server.
        backend.addRow("1", "completed_tasks", new JSONObject().put("task", "202").put("code", "303").put("question_id", "0")
                .put("completedOn", "2026-12-01 11:00:00").put("fk_profile_id", EventEdgeApplication.PROFILE_ID).put("pnts", 20).put("status", "A"));
        screen.findViewById(R.id.customButton).performClick();
        GamificationProfileActivity profile = next(screen, GamificationProfileActivity.class);
        TextView rank = profile.findViewById(R.id.rankingPoint).findViewById(R.id.txtPoint);
        TextView points = profile.findViewById(R.id.totalPoint).findViewById(R.id.txtPoint);
        TextView tasks = profile.findViewById(R.id.taskPoint).findViewById(R.id.txtPoint);
        waitFor("the server's points", () -> points.getText().toString().equals("20"));
        assertEquals("#1", rank.getText().toString());
        assertEquals("1", tasks.getText().toString());
        // The centre pixel of each ring must differ from its number's text colour, so the number
        // is visible on it.
        for (TextView number : new TextView[]{rank, points, tasks}) {
            Bitmap ring = ((BitmapDrawable) ((View) number.getParent()).getBackground()).getBitmap();
            assertNotEquals(number.getCurrentTextColor(), ring.getPixel(ring.getWidth() / 2, ring.getHeight() / 2));
        }
        // The completed list shows task 202 even though it was completed only on the server.
        ListView list = ((CompletedListFragment) profile.getSupportFragmentManager().findFragmentByTag(CompletedListFragment.TAG)).getListView();
        waitFor("the completed task", () -> list.getCount() == 1);
        assertEquals("Meet a speaker", title(list, 0));
    }

    /**
     * Arguments are rule ID, points, max limit, min limit, rule master ID, attribute and rule
     * name.
     */
    static final String RULE = "INSERT INTO gmfn_event_bonus_rules (bonus_rule_id, point_value, max_limit, min_limit, fk_rule_master_id, "
            + "attribute, rule_name, fk_event_id, modified, status) VALUES (%d, %d, %d, %d, %d, '%s', '%s', 1, '2026-12-01 10:00:00', 'A')";

    @Test
    public void bonusRulesGivePointsWithinTheirLimitsAndAttributes() throws Exception {
        seed();
        // Rule 501 gives 5 points for master 4, with no attribute, at most twice.
        backend.addQuery("1", String.format(RULE, 501, 5, 2, 0, 4, "", "Plan your day"));
        // Rule 502 gives 7 points for master 7 only with attribute "12". Its max limit is -1, and
        // the test expects one award per matching call.
        backend.addQuery("1", String.format(RULE, 502, 7, -1, 0, 7, "12", "Visit sponsor 12"));
        GamificationActivity screen = open(openDashboard("player@example.com"));

        // The first award shows app string 1411 with its placeholder replaced by the 5 points.
        CroutonUtil.consumeBonusPoints(screen, 4);
        assertEquals(as(1411).replace("%1$@#", "5"), crouton(screen));
        // Four seconds of main looper time let that crouton go before the next awards.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        CroutonUtil.consumeBonusPoints(screen, 4);
        // A third award is blocked by max limit 2, so rule 501 has two log rows.
        CroutonUtil.consumeBonusPoints(screen, 4);
        assertEquals(2, count("SELECT COUNT(*) FROM gmfn_bonus_rule_redeem_log WHERE fk_bonus_rule_id = 501"));

        // "13" does not exactly match the attribute "12" and awards nothing; "12" awards once.
        CroutonUtil.consumeBonusPoints(screen, 7, "13", CroutonUtil.RuleMatch.Exact);
        CroutonUtil.consumeBonusPoints(screen, 7, "12", CroutonUtil.RuleMatch.Exact);
        assertEquals(1, count("SELECT COUNT(*) FROM gmfn_bonus_rule_redeem_log WHERE fk_bonus_rule_id = 502"));
        // Three awards so far (two from rule 501, one from rule 502), each sent as
        // postBonusActivity.
        waitFor("three postBonusActivity", () -> backend.received.stream().filter(r -> r.method.equals("postBonusActivity")).count() == 3);
        // a sync after the replies swaps the local rows for the server's own, which have its ids and no uid
        waitFor("the server's ids on the bonus rows", () -> count("SELECT COUNT(*) FROM gmfn_bonus_rule_redeem_log") == 3
                && count("SELECT COUNT(*) FROM gmfn_bonus_rule_redeem_log WHERE bonus_rule_redeem_log_id = uid") == 0);

        // With this preference saved, a matching event no longer writes a log row.
        SharedPreferenceUtil.putValue("block_gamification_admin", true);
        SharedPreferenceUtil.save();
        CroutonUtil.consumeBonusPoints(screen, 7, "12", CroutonUtil.RuleMatch.Exact);
        assertEquals(1, count("SELECT COUNT(*) FROM gmfn_bonus_rule_redeem_log WHERE fk_bonus_rule_id = 502"));

        // On the server the profile totals 5 + 5 + 7 = 17 points from the three awards.
        screen.findViewById(R.id.customButton).performClick();
        GamificationProfileActivity profile = next(screen, GamificationProfileActivity.class);
        TextView points = profile.findViewById(R.id.totalPoint).findViewById(R.id.txtPoint);
        waitFor("the bonus points on the server", () -> points.getText().toString().equals("17"));
    }
}
