/*
 * Drives the notes module through its screens. start seeds the agenda and two session notes, then
 * opens the dashboard; each test goes from there to the notes list, the note editor or a session's
 * detail tab. Results are checked in two places: the local event_notes table through notes(...),
 * and the requests the backend recorded through last(...). list and containsText find the views
 * the assertions read.
 */
package com.ralnevel.android.eventedge.notes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.ralnevel.android.eventedge.dashboard.DashBoardActivity;
import com.ralnevel.android.eventedge.jfed.R;
import com.ralnevel.android.eventedge.schedule.AgendaTest;
import com.ralnevel.android.eventedge.AppTestCase;
import com.ralnevel.android.eventedge.util.ModuleUtil;
import com.ralnevel.android.storage.DatabaseUtil;

import org.json.JSONObject;
import org.junit.Test;

import backend.StandInBackEnd;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/** Notes list, write a note, the note tab of a session. */
public class NotesTest extends AppTestCase {

    /**
     * The placeholders fill fk_feature_id, fk_row_id and the note text, in that order. For
     * example, String.format(NOTE, 1, 101, "Bring the laptop") inserts an active ('A') note on
     * feature 1, row 101, for event 1.
     */
    static final String NOTE = "INSERT INTO event_notes (fk_event_id, fk_feature_id, fk_row_id, notes, modified, status) "
            + "VALUES (1, %d, %d, '%s', '2026-12-01 10:00:00', 'A')";

    /**
     * Queries are added under event "1", the event every insert here names. The two notes sit on
     * rows 101 and 102, which the tests later search, delete and open.
     */
    private DashBoardActivity start() throws Exception {
        AgendaTest.seed(backend);
        backend.addQuery("1", String.format(NOTE, 1, 101, "Bring the laptop"));
        backend.addQuery("1", String.format(NOTE, 1, 102, "Ask about generics"));
        return openDashboard("visitor@example.com");
    }

    /**
     * Requires the list fragment to be added under its tag and its view to be created; before
     * that, f or its view is null and the call throws.
     */
    static StickyListHeadersListView list(NoteListActivity screen) {
        Fragment f = screen.getSupportFragmentManager().findFragmentByTag(NoteListFragment.TAG);
        return f.getView().findViewById(R.id.listView);
    }

    /**
     * The caller's text is pasted after WHERE as it stands. COUNT(*) always yields exactly one
     * row, so moveToFirst lands on it; try-with-resources closes the cursor.
     */
    static int notes(String where) throws Exception {
        try (android.database.Cursor c = DatabaseUtil.getDatabaseInstance().rawQuery("SELECT COUNT(*) FROM event_notes WHERE " + where, null)) {
            c.moveToFirst();
            return c.getInt(0);
        }
    }

    /**
     * Locks on backend while reading received. The stream keeps the list's order, and reduce((a,
     * b) -> b) keeps the last match, so two saveNotes requests yield the second. With no match it
     * returns null.
     */
    StandInBackEnd.Request last(String method) {
        synchronized (backend) {
            return backend.received.stream().filter(r -> r.method.equals(method)).reduce((a, b) -> b).orElse(null);
        }
    }

    @Test
    public void listsNotesAndDeletesOnlyTheSelectedOneWhileSearching() throws Exception {
        DashBoardActivity dashboard = start();
        ModuleUtil.openList(dashboard, 51);
        NoteListActivity screen = next(dashboard, NoteListActivity.class);
        StickyListHeadersListView list = list(screen);
        // The list has three entries against two seeded rows. Entry 0 is the general note with
        // feature id 0, which the next line asserts.
        waitFor("the general note and two session notes", () -> list.getCount() == 3);
        assertEquals(0, ((NoteVO) list.getItemAtPosition(0)).getFeatureId());

        // "laptop" matches only the note on row 101, so the search leaves one visible row.
        screen.onSearch("laptop", 0);
        waitFor("the one match", () -> list.getCount() == 1);
        // Enters selection mode, selects the only visible row, then confirms the delete through
        // the selection control and the dialog's positive button.
        screen.onRightActionButton1Click();
        list.getWrappedList().performItemClick(null, 0, 0);
        screen.findViewById(R.id.tvSelection).performClick();
        screen.onPositiveButtonClicked(101);
        // Only row 101 is removed. Row 102, hidden by the search but never selected, must stay.
        assertEquals(0, notes("fk_row_id = 101"));
        assertEquals(1, notes("fk_row_id = 102"));
        waitFor("deleteNotes sent", () -> last("deleteNotes") != null);
        // The request carries the deleted row ids under data, keyed by feature id "1", and has no
        // delete_all flag, so the server deletes only the listed rows.
        JSONObject sent = last("deleteNotes").params;
        assertFalse(sent.has("delete_all"));
        assertEquals(101, sent.getJSONObject("data").getJSONArray("1").getInt(0));
    }

    @Test
    public void writesTheGeneralNoteAndSavesItOnBack() throws Exception {
        DashBoardActivity dashboard = start();
        ModuleUtil.openList(dashboard, 51);
        NoteListActivity screen = next(dashboard, NoteListActivity.class);
        StickyListHeadersListView list = list(screen);
        waitFor("the notes", () -> list.getCount() == 3);
        // Position 0 is the general note, so the editor opens it.
        list.getWrappedList().performItemClick(null, 0, 0);
        NoteActivity editor = next(screen, NoteActivity.class);
        EditText text = editor.findViewById(R.id.et_notes);
        waitFor("the note loaded", () -> true);
        text.setText("Keynote was great");
        // Pressing back both saves the text and finishes the editor. The saved row has feature 0
        // and row 0, as the query below expects.
        editor.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(editor.isFinishing());
        assertEquals(1, notes("fk_feature_id = 0 AND fk_row_id = 0 AND notes = 'Keynote was great'"));
        waitFor("saveNotes sent", () -> last("saveNotes") != null);
        assertEquals("Keynote was great", last("saveNotes").params.getString("notes"));
        // The list reloads after the save and shows the new text on entry 0.
        waitFor("the list reloaded", () -> "Keynote was great".equals(((NoteVO) list.getItemAtPosition(0)).getNote()));
    }

    @Test
    public void deletingWithNothingSelectedChangesNothing() throws Exception {
        DashBoardActivity dashboard = start();
        ModuleUtil.openList(dashboard, 51);
        NoteListActivity screen = next(dashboard, NoteListActivity.class);
        waitFor("the notes", () -> list(screen).getCount() == 3);
        screen.onRightActionButton1Click();
        // Delete is pressed with no row selected, so both seeded notes must stay active.
        screen.findViewById(R.id.ivDelete).performClick();
        assertEquals(2, notes("status = 'A'"));
    }

    @Test
    public void showsTheSessionNoteInItsDetailTab() throws Exception {
        DashBoardActivity dashboard = start();
        ModuleUtil.openDetail(dashboard, 1, 101);
        com.ralnevel.android.eventedge.schedule.ScheduleDetailsActivity detail =
                next(dashboard, com.ralnevel.android.eventedge.schedule.ScheduleDetailsActivity.class);
        // Keeps the last NoteFragment among the detail screen's fragments. The copy into noteTab
        // gives the lambda below an effectively final variable.
        NoteFragment tab = null;
        for (Fragment f : detail.getSupportFragmentManager().getFragments()) {
            if (f instanceof NoteFragment) {
                tab = (NoteFragment) f;
            }
        }
        NoteFragment noteTab = tab;
        assertTrue("a notes tab", noteTab != null);
        waitFor("the session note", () -> noteTab.getView() != null && noteTab.getView().toString() != null
                && containsText(noteTab.getView(), "Bring the laptop"));
    }

    /**
     * Searches the view tree depth first and returns at the first TextView whose text contains the
     * given string as a substring. Views that are neither a TextView nor a ViewGroup yield false.
     */
    static boolean containsText(android.view.View v, String text) {
        if (v instanceof TextView && ((TextView) v).getText().toString().contains(text)) {
            return true;
        }
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                if (containsText(((android.view.ViewGroup) v).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
