/*
 * Takes a survey through its screens and checks the link between a survey and an agenda session.
 * start() seeds the agenda, one survey (id 5, feature 12) whose window runs from a day before to a
 * day after now, and one required single-line text question with a minimum value of 5, then signs
 * in. Screens that are started for a result are only recorded by Robolectric, so each next screen
 * is built by hand from the recorded intent. responses() reads the local response table directly,
 * so the tests can tell a rejected answer, which leaves no row, from an accepted one.
 */
package com.ralnevel.android.eventedge.survey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.ralnevel.android.eventedge.dashboard.DashBoardActivity;
import com.ralnevel.android.eventedge.jfed.R;
import com.ralnevel.android.eventedge.schedule.AgendaTest;
import com.ralnevel.android.eventedge.AppTestCase;
import com.ralnevel.android.eventedge.util.ModuleUtil;
import com.ralnevel.android.storage.DatabaseUtil;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/** Survey list, take a survey (text answer with a minimum length), the survey of a session. */
public class SurveyTest extends AppTestCase {

    private DashBoardActivity start() throws Exception {
        AgendaTest.seed(backend);
        // AgendaTest.in is given minute offsets of minus and plus 24 hours, so the survey is open
        // at the time the test runs.
        backend.addQuery("1", "INSERT INTO event_survey_masters (survey_id, survey_title, survey_description, special_instructions, "
                + "start_time, end_time, created, show_in_section, fk_feature_id, fk_event_id, modified, status) VALUES (5, 'Feedback', "
                + "'Tell us', '', '" + AgendaTest.in(-24 * 60) + "', '" + AgendaTest.in(24 * 60) + "', '2026-12-01 10:00:00', 'Y', 12, 1, "
                + "'2026-12-01 10:00:00', 'A')");
        backend.addQuery("1", "INSERT INTO question_type_masters (question_type_id, type_name, type_description, type_code, modified, "
                + "status) VALUES (2, 'Text', 'Single line', 'single_line_text', '2026-12-01 10:00:00', 'A')");
        // Question 51 is required and has minimum_value 5. The test expects "ok" (2 characters) to
        // be refused and "The keynote" (11 characters) to be accepted.
        backend.addQuery("1", "INSERT INTO event_survey_questions (survey_question_id, question, question_instructions, page, sort_order, "
                + "visible, required, default_value, minimum_value, maximum_value, fk_question_type_id, fk_survey_id, type, modified, status) "
                + "VALUES (51, 'What did you like?', '', 1, 1, 'Y', 1, '', 5, 0, 2, 5, '', '2026-12-01 10:00:00', 'A')");
        return openDashboard("visitor@example.com");
    }

    static int responses() throws Exception {
        // The try-with-resources block closes the cursor, even when moveToFirst or getInt throws.
        try (android.database.Cursor c = DatabaseUtil.getDatabaseInstance().rawQuery(
                "SELECT COUNT(*) FROM event_survey_responses WHERE fk_survey_id = 5", null)) {
            c.moveToFirst();
            return c.getInt(0);
        }
    }

    @Test
    public void takesASurveyFromTheListAndItShowsCompleted() throws Exception {
        DashBoardActivity dashboard = start();
        ModuleUtil.openList(dashboard, 12);
        SurveyMainListActivity list = next(dashboard, SurveyMainListActivity.class);
        StickyListHeadersListView rows = list.findViewById(R.id.listView);
        waitFor("the survey", () -> rows.getCount() == 1);
        // The item click passes the row's adapter id, which the list activity uses to start the
        // survey's intro screen for a result.
        rows.getWrappedList().performItemClick(null, 0, rows.getAdapter().getItemId(0));
        Intent startIntent = shadowOf(list).getNextStartedActivityForResult().intent;
        SurveyStartActivity intro = Robolectric.buildActivity(SurveyStartActivity.class, startIntent).setup().get();
        intro.findViewById(R.id.btnStart).performClick();
        Intent questionsIntent = shadowOf(intro).getNextStartedActivityForResult().intent;
        SurveyQuestionActivity questions = Robolectric.buildActivity(SurveyQuestionActivity.class, questionsIntent).setup().get();

        // An empty answer is submitted first; the screen must stay open and store nothing.
        questions.onSurveyComplete(null);
        waitFor("the check of the empty answer", () -> true);
        Thread.sleep(300);
        assertFalse(questions.isFinishing());
        EditText answer = questions.findViewById(R.id.editText);
        answer.setText("ok");
        questions.onSurveyComplete(null);
        Thread.sleep(300);
        waitFor("the check of the short answer", () -> true);
        assertFalse(questions.isFinishing());
        // Neither rejected attempt may have stored a response.
        assertEquals(0, responses());

        answer.setText("The keynote");
        questions.onSurveyComplete(null);
        // Only a valid answer ends the screen, so finishing is the signal that the survey was
        // accepted.
        waitFor("the survey submitted", questions::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(questions).getResultCode());
        assertEquals(1, responses());
        waitFor("postSurvey sent", () -> {
            // The received list is read under the backend's monitor, as the other helpers read it.
            synchronized (backend) {
                return backend.received.stream().anyMatch(r -> r.method.equals("postSurvey"));
            }
        });
        JSONObject sent = backend.received.stream().filter(r -> r.method.equals("postSurvey")).findFirst().get().params;
        assertEquals("5", sent.getString("survey"));
        // The posted details array must carry the typed answer text.
        assertTrue(sent.getJSONArray("details").toString(), sent.getJSONArray("details").toString().contains("The keynote"));

        // Reopening the intro screen with the same intent must hide the start button, because the
        // survey is now recorded as taken.
        SurveyStartActivity again = Robolectric.buildActivity(SurveyStartActivity.class, startIntent).setup().get();
        assertEquals(android.view.View.GONE, again.findViewById(R.id.btnStart).getVisibility());
    }

    @Test
    public void showsTheSessionsOfAConnectedSurveyAndTheSurveyInTheSession() throws Exception {
        // This connection row ties survey 5 to row 101 of feature 1, the agenda session seeded by
        // AgendaTest.
        backend.addQuery("1", "INSERT INTO event_survey_connection (connection_id, row_id, fk_feature_id, fk_survey_id, modified, status) "
                + "VALUES (8, 101, 1, 5, '2026-12-01 10:00:00', 'A')");
        DashBoardActivity dashboard = start();
        // Opening the survey's detail lists its connected targets, and the one row's item id must
        // be the session id 101.
        ModuleUtil.openDetail(dashboard, 12, 5);
        SurveySubListActivity targets = next(dashboard, SurveySubListActivity.class);
        StickyListHeadersListView rows = targets.findViewById(R.id.listView);
        waitFor("the connected session", () -> rows.getCount() == 1);
        assertEquals(101, rows.getAdapter().getItemId(0));

        ModuleUtil.openDetail(dashboard, 1, 101);
        com.ralnevel.android.eventedge.schedule.ScheduleDetailsActivity detail =
                next(dashboard, com.ralnevel.android.eventedge.schedule.ScheduleDetailsActivity.class);
        // The session screen is polled until a ConnectedSurveyFragment exists and has a view,
        // since both appear only after loading.
        waitFor("the survey row in the info tab", () -> findConnected(detail) != null && findConnected(detail).getView() != null);
    }

    static ConnectedSurveyFragment findConnected(androidx.fragment.app.FragmentActivity screen) {
        for (androidx.fragment.app.Fragment f : screen.getSupportFragmentManager().getFragments()) {
            // getChildFragmentManager throws for a fragment that is not attached, so fragments
            // that are not added are skipped. A null return lets callers poll until the fragment
            // appears.
            androidx.fragment.app.Fragment c = f.isAdded() ? f.getChildFragmentManager().findFragmentByTag(ConnectedSurveyFragment.TAG) : null;
            if (c != null) {
                return (ConnectedSurveyFragment) c;
            }
        }
        return null;
    }
}
