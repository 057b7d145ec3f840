/*
 * Reads and writes survey data in the local SQLCipher database: survey headers, the questions of a
 * survey with their answer options, which surveys are attached to an agenda, person or exhibitor
 * row, and completed responses. Detail and list methods run raw SQL on DatabaseUtil's shared
 * database and map cursor rows into SurveyVO, QuestionsVO and AnswersVO, closing each cursor in a
 * finally block. Errors are printed and become null, an empty list, false or -1. Saving a response
 * first looks up the connection_id that links survey, row and feature, inserts into
 * event_survey_responses, then queues the JSON for posting. Listing screens get SQLiteCursorLoader
 * objects whose SQL is built from Bundle keys, with time-limited surveys checked against
 * ScheduleDAO.getEventCurrentTime().
 */
package com.ralnevel.android.eventedge.survey;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;

import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.appstrings.AppStringsDAO;
import com.ralnevel.android.eventedge.dispatcher.QueueDAO;
import com.ralnevel.android.eventedge.schedule.ScheduleDAO;
import com.ralnevel.android.eventedge.schedule.ScheduleDateUtil;
import com.ralnevel.android.eventedge.util.CommonUtil;
import com.ralnevel.android.eventedge.util.CommonsDAO;
import com.ralnevel.android.sqlitecursorloader.SQLiteCursorLoader;
import com.ralnevel.android.storage.DatabaseUtil;

import java.util.ArrayList;
import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONObject;

public class SurveyDAO {

	public static final String TYPE_SINGLE_LINE = "single_line_text";
	public static final String TYPE_MULTI_LINE = "multi_line_text";
	public static final String TYPE_SINGLE_CHOICE = "single_choice";
	public static final String TYPE_MULTI_CHOICE = "multiple_choice";
	public static final String TYPE_DROPDOWN_LIST = "drop_down_list";
	public static final String TYPE_NPS = "NPS";

	/**
	 * Values of the "sortFlag" Bundle key read by getAllSurveys: 0 orders by title, 1 by created
	 * date descending, 2 groups by category; the first two constants share 0, so both select the
	 * title ordering.
	 */
	public static final int SORT_BY_ON_MY_SCHEDULE = 0;
	public static final int SORT_BY_TITLE = 0;
	public static final int SORT_BY_DATE = 1;
	public static final int SORT_BY_CATEGORY = 2;

	/**
	 * Keeps only modules whose home page entry is active or hidden ('A' or 'H') in the event bound
	 * to this placeholder, which is why every sub-survey argument array starts with the event id.
	 */
	private static final String JOIN_HOME_PAGE = "JOIN event_home_page hp ON hp.fk_feature_id = moduleid AND hp.status "
			+ "IN ('A', 'H') AND hp.fk_event_id=? ";

	/**
	 * A LEFT JOIN on app_user with record_id -1 checks access to the whole module; when no such
	 * row exists, connection_id stays NULL and the WHERE clause then needs hp.is_private = 0.
	 */
	private static final String JOIN_PRIVATE_MODULE = "LEFT JOIN app_user ON app_user.record_id = -1 AND app_user.status "
			+ "= 'A' AND feature_id = moduleid ";

	/**
	 * Same access check per record: record_id is matched against the listed row's _id rather than
	 * -1, so a private agenda is shown only to users with an active app_user entry for it.
	 */
	private static final String JOIN_PRIVATE_RECORD = "LEFT JOIN app_user ON app_user.record_id = _id AND app_user"
			+ ".status = 'A' AND feature_id = moduleid ";

	/**
	 * The inner join drops every row that has no active link to a survey for its feature, so only
	 * rows connected to some survey are listed.
	 */
	private static final String JOIN_SURVEY_CONNECTION_2 = "JOIN event_survey_connection esc ON  esc.row_id"
			+ " = _id AND esc.fk_feature_id = moduleid"
			+ " AND esc.status = 'A' ";

	/**
	 * Narrows the connection join to the one active survey bound here, the second placeholder in
	 * each sub-survey query.
	 */
	private static final String JOIN_SURVEY_MASTER = "JOIN event_survey_masters esm ON survey_id = esc.fk_survey_id"
			+ " AND esm.status = 'A' AND survey_id = ? ";

	/**
	 * A LEFT JOIN, so rows without a response still appear; is_attended becomes 1 only when a
	 * response exists for that exact survey-row connection.
	 */
	private static final String JOIN_SURVEY_RESPONSE = "LEFT JOIN event_survey_responses AS esr ON"
			+ " fk_module_survey_id = esc.connection_id AND esr.status = 'A' ";

    /**
     * Lists agendas attached to one survey, with feature 1 as both moduleId and main_feature_id.
     * Placeholders bind in order: event id, survey id, LIKE pattern. The _isSpeakerLoggedIn_ token
     * is not SQL and has to be replaced before the query runs.
     */
    private static final String GET_SURVEY_FOR_AGENDA = "SELECT DISTINCT agenda_id AS _id, agenda_title AS title, "
            + "event_agendas.start_time AS sub_title, event_agendas.end_time AS sub_title_2, listing_menu_title AS "
            + "header, 1 AS moduleId, 1 " + "AS main_feature_id, survey_response_id IS NOT NULL AS is_attended FROM"
            + " event_agendas " + JOIN_HOME_PAGE + JOIN_PRIVATE_RECORD + JOIN_SURVEY_CONNECTION_2 + JOIN_SURVEY_MASTER
            + JOIN_SURVEY_RESPONSE
            + " WHERE title LIKE ? AND event_agendas.status='A' "
            + " AND (app_user.connection_id IS NOT NULL OR event_agendas.is_private = 0 _isSpeakerLoggedIn_) "
            + " ORDER BY sub_title, title COLLATE NOCASE";
    /**
     * Lists people attached to one survey, as main feature 4 with the person's own fk_feature_id
     * as moduleId; private access is checked at module level through hp.is_private. Placeholders
     * bind as event id, survey id, LIKE pattern.
     */
    private static final String GET_SURVEY_FOR_SPEAKER = "SELECT DISTINCT person_id AS _id, TRIM(first_name || ' ' || last_name)"
            + " AS title, job_title AS sub_title, company_name AS sub_title_2, listing_menu_title AS header,"
            + " event_people.fk_feature_id AS moduleId, " + "4 AS main_feature_id, survey_response_id IS NOT NULL AS"
            + " is_attended FROM event_people " + JOIN_PRIVATE_MODULE + JOIN_HOME_PAGE + JOIN_SURVEY_CONNECTION_2
            + JOIN_SURVEY_MASTER + JOIN_SURVEY_RESPONSE + "WHERE title LIKE ? AND event_people.status='A' "
            + "AND (app_user.connection_id IS NOT NULL OR hp.is_private = 0)"
            + "ORDER BY last_name, first_name COLLATE NOCASE";
    /**
     * Lists exhibitors attached to one survey as main feature 8. The correlated subquery in the
     * SELECT list fills sub_title_2 with the map title and pin title of the first active pin,
     * ordered by pin title. Its hp.fk_event_id placeholder comes before those of the main query,
     * so the arguments are event id, event id, survey id, LIKE pattern.
     */
    private static final String GET_SURVEY_FOR_EXHIBITOR = "SELECT DISTINCT exhibitor_id AS _id, exhibitor_name AS "
            + "title, exhibitor_location AS sub_title, "
            + "(SELECT em.title ||' - '||emp.title FROM event_map_pins emp " + " LEFT JOIN "
            + "event_map_pin_connections empc ON emp.map_pin_id = empc.fk_map_pin_id  JOIN event_maps em ON em"
            + ".map_id = empc.fk_map_id AND em.status = 'A'  "
            + "JOIN event_home_page hp ON em.fk_feature_id= hp.fk_feature_id AND hp.status='A' AND hp.fk_event_id=? "
            + " WHERE emp.row_id = event_exhibitors"
            + ".exhibitor_id AND emp.status = 'A' AND emp.fk_feature_id=8 ORDER BY emp.title LIMIT 1)  AS sub_title_2, "
            + "listing_menu_title AS header,  event_exhibitors.fk_feature_id AS "
            + "moduleId, 8 AS main_feature_id, survey_response_id IS NOT NULL AS is_attended " + "FROM event_exhibitors"
            + " " + JOIN_PRIVATE_MODULE + JOIN_HOME_PAGE + JOIN_SURVEY_CONNECTION_2 + JOIN_SURVEY_MASTER
            + JOIN_SURVEY_RESPONSE + "WHERE title LIKE ? AND  event_exhibitors.status='A' "
            + "AND (app_user.connection_id IS NOT NULL OR hp.is_private = 0) " + "ORDER BY title COLLATE NOCASE";

    /**
     * Counts surveys linked to a row and feature whose status is not 'I'. A survey passes the time
     * check when both start_time and end_time are NULL or when the bound current time lies between
     * them. If only one bound is NULL, BETWEEN yields NULL and the survey is left out.
     */
    private static String GET_SURVEY_COUNT_FOR_SESSION = "SELECT COUNT(connection_id) FROM event_survey_connection eps,"
            + "event_survey_masters esm WHERE eps.row_id = ? AND eps.fk_feature_id = ? "
            + "AND eps.fk_survey_id = esm.survey_id AND esm.status <> 'I' AND ((datetime(start_time) IS NULL AND"
            + " datetime(end_time) IS NULL) OR datetime(?) BETWEEN datetime(start_time) AND datetime(end_time))";

	/**
	 * First half of the per-module query. It ends at "fk_feature_id = " because the caller appends
	 * the feature id as a number before the second half. Its three placeholders are moduleType,
	 * fk_module_id and moduleType again. created falls back to the survey's own created value
	 * unless exactly one response exists for this module type.
	 */
	private static String GET_SURVEY_CONNECTED_1 = "SELECT DISTINCT survey_title,  "
			+ "CASE WHEN (select COUNT(survey_response_id) FROM event_survey_responses "
			+ "WHERE  moduleType = ? "
			+ "AND event_survey_responses.fk_survey_id=survey_id) =1 " // If the user has already completed the survey
			+ "THEN event_survey_responses.completed_on  " // We will pick the completed_on date time value in the created field
			+ "ELSE created END AS created,  " // Otherwise we will pick the default created date time
			+ "CASE WHEN  event_survey_responses.fk_module_id=? AND moduleType = ? THEN 1 ELSE 0 END AS is_attended, "
			+ ""
			+ "survey_id, event_survey_responses.completed_on as modified "
			+ "FROM event_survey_masters "
			+ "LEFT JOIN event_survey_connection on  event_survey_connection.fk_feature_id = ";

	/**
	 * Second half; its placeholders continue the sequence as moduleType for the response join,
	 * row_id, then the current event time for the same NULL-or-BETWEEN window used elsewhere.
	 */
	private static String GET_SURVEY_CONNECTED_2 = " " + ""
			+ "AND survey_id = event_survey_connection.fk_survey_id  "
			+ "LEFT JOIN event_survey_responses ON (connection_id = event_survey_responses.fk_module_survey_id  "
			+ "AND moduleType = ?) "
			+ "WHERE event_survey_connection.row_id = ? "
			+ "AND event_survey_masters.status<>'I' "
			+ "AND ((datetime(start_time) IS NULL AND datetime(end_time) IS NULL) "
			+ "OR datetime(?) BETWEEN datetime(start_time) AND datetime(end_time)) "
			+ "ORDER BY survey_title,event_survey_masters.created";

	/**
	 * Detail for a survey not tied to any row: only responses with moduleType 0 count toward
	 * is_attended and completed_on. count() with no GROUP BY makes SQLite return exactly one row,
	 * even for a survey_id that does not exist.
	 */
	private static final String GET_SURVEY_DETAIL = "SELECT survey_id ,count(survey_question_id) as noofque, "
            + "survey_title, survey_description, special_instructions,"
            + "survey_response_id IS NOT NULL AS is_attended, completed_on, "
            + "event_survey_masters.fk_feature_id, "
            + "start_time, end_time, "
            + "event_survey_masters.created  "
            + "FROM event_survey_masters "
            + "LEFT JOIN event_survey_questions Q ON survey_id = Q.fk_survey_id "
            + "LEFT JOIN event_survey_responses ESR ON survey_id = ESR.fk_survey_id AND ESR.moduleType = 0 "
            + "WHERE survey_id = ?";

	/**
	 * Detail in the context of one row: the connection join takes the feature id and row id
	 * placeholders, and the response is matched through that connection, so is_attended reflects
	 * the survey answered for that row only.
	 */
	private static final String GET_CONNECTED_SURVEY_DETAIL = "SELECT survey_id ,count(survey_question_id) as noofque, "
			+ "survey_title, survey_description, special_instructions,"
			+ "survey_response_id IS NOT NULL AS is_attended, completed_on,"
			+ "event_survey_masters.fk_feature_id, "
			+ "start_time, end_time, "
			+ "event_survey_masters.created  "
			+ ", start_time, end_time "
			+ "FROM event_survey_masters "
			+ "LEFT JOIN event_survey_questions Q ON survey_id = Q.fk_survey_id "
			+ "LEFT JOIN event_survey_connection C ON C.fk_survey_id = survey_id AND C.fk_feature_id=? AND row_id=? "
			+ "LEFT JOIN event_survey_responses ESR ON fk_module_survey_id = connection_id "
			+ "WHERE survey_id=?";

	/**
	 * Active questions of one survey in sort_order. The LEFT JOIN keeps a question whose type id
	 * has no match in question_type_masters; its type name, description and code are then NULL.
	 */
	private static final String GET_QUESTIONS_LIST = "SELECT survey_question_id, question, question_instructions, page,"
			+ "sort_order, visible, required, default_value, minimum_value, maximum_value, "
			+ "type_name, type_description, type_code "
			+ "FROM event_survey_questions "
			+ "LEFT JOIN question_type_masters ON fk_question_type_id = question_type_id "
            + "WHERE (event_survey_questions.status = 'A' ) AND fk_survey_id =? ORDER BY sort_order";
	/**
	 * Active answer options for one question, in their own sort_order; run once per question by
	 * getQuestionList.
	 */
	private static final String GET_ANSWERS = "SELECT * FROM event_survey_answers WHERE fk_survey_question_id = ? AND status = 'A' ORDER BY sort_order";

    /**
     * Uncategorised surveys get '~~~~~~~~~' as their sort key, which under NOCASE sorts after
     * letters and digits, so they come last; titles then order within each group.
     */
    private static final String GET_ORDER_BY_CATEGORY = "ORDER BY CASE WHEN group_by IS NULL THEN '~~~~~~~~~' ELSE " +
            "group_by END COLLATE nocase, survey_title COLLATE nocase";

	/**
	 * Adds category columns for the category sort. A survey in several active categories produces
	 * one row per category, which the category GROUP BY keeps apart.
	 */
	private static final String JOIN_OTHER_CATEGORY = " LEFT JOIN event_other_category_connection AS EOC ON "
			+ "EOC.row_id = survey_id AND EOC.fk_feature_id=event_survey_masters.fk_feature_id AND EOC.status = 'A' "
			+ "LEFT JOIN event_other_categories  ON "
			+ "(fk_other_category_id = other_category_id AND event_other_categories.status = 'A') ";

	/**
	 * Standalone form: feature and row of 0 make the overload pick the query that looks only at
	 * moduleType 0 responses.
	 */
	public static SurveyVO getSurveyDetail(long surveyID) {
		return getSurveyDetail(surveyID, 0, 0);
	}

	/**
	 * Returns null only when the query throws or returns no row. The database instance is shared,
	 * so only the cursor is closed (null is passed for the database). For example, feature 4 and
	 * row 12 use the connected query, while feature 4 and row 0 fall back to the standalone one.
	 */
	public static SurveyVO getSurveyDetail(long surveyID, int feature_id, long row_id) {
		String MY_QUERY = "";
		SurveyVO surveyVO = null;
		SQLiteDatabase database = null;
		Cursor cursor = null;
		try {
			database = DatabaseUtil.getDatabaseInstance();
			// Both ids must be positive; one zero is enough to ignore the other.
			if (feature_id > 0 && row_id > 0) {
				MY_QUERY = GET_CONNECTED_SURVEY_DETAIL;
				cursor = database.rawQuery(MY_QUERY, new String[] { String.valueOf(feature_id), String.valueOf(row_id),
						String.valueOf(surveyID) });
			} else {
				MY_QUERY = GET_SURVEY_DETAIL;
				cursor = database.rawQuery(MY_QUERY, new String[] { String.valueOf(surveyID) });
			}
			// Because both queries aggregate, this is true even for an unknown survey id, and the
			// returned SurveyVO then carries null text fields.
			if (cursor.moveToFirst()) {
				surveyVO = new SurveyVO();
				surveyVO.setSurvey_title(cursor.getString(cursor.getColumnIndex("survey_title")));
				surveyVO.setStart_time(cursor.getString(cursor.getColumnIndex("start_time")));
				surveyVO.setEnd_time(cursor.getString(cursor.getColumnIndex("end_time")));
				surveyVO.setCreated(cursor.getString(cursor.getColumnIndex("created")));
				surveyVO.setSurvey_description(cursor.getString(cursor.getColumnIndex("survey_description")));
				surveyVO.setSpecial_instructions(cursor.getString(cursor.getColumnIndex("special_instructions")));
				surveyVO.setNoofque(cursor.getString(cursor.getColumnIndex("noofque")));
				surveyVO.setCompletedOn(cursor.getString(cursor.getColumnIndex("completed_on")));
				surveyVO.setAttended(CommonUtil.toBoolean(cursor.getString(cursor.getColumnIndex("is_attended"))));
				surveyVO.setFeaturedId(cursor.getInt(cursor.getColumnIndex("fk_feature_id")));
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DatabaseUtil.closeResource(null, cursor);
		}
		return surveyVO;
	}

	/**
	 * Never returns null: an empty list comes back when the survey has no active questions or a
	 * query fails. Each question costs one extra answer query, run on the same database while the
	 * question cursor is still open. A question without options gets no setAnswers call.
	 */
	static ArrayList<QuestionsVO> getQuestionList(long surveyID) {
		ArrayList<QuestionsVO> listQuestions = new ArrayList<QuestionsVO>();
		SQLiteDatabase database = null;
		Cursor questionCursor = null;
		try {
			database = DatabaseUtil.getDatabaseInstance();
			questionCursor = database.rawQuery(GET_QUESTIONS_LIST, new String[] { String.valueOf(surveyID) });
			// The loop is driven by this count, with moveToNext called once per pass, rather than
			// by the return value of moveToNext.
			int count = questionCursor.getCount();
			if (count > 0) {
				listQuestions = new ArrayList<QuestionsVO>();
				questionCursor.moveToFirst();
				// Column indexes are looked up once, before the loop, instead of for each row.
				int defaultIndex = questionCursor.getColumnIndex("default_value");
				int maxIndex = questionCursor.getColumnIndex("maximum_value");
				int minIndex = questionCursor.getColumnIndex("minimum_value");
				int orderIndex = questionCursor.getColumnIndex("sort_order");
				int pageIndex = questionCursor.getColumnIndex("page");
				int questionIndex = questionCursor.getColumnIndex("question");
				int instructionIndex = questionCursor.getColumnIndex("question_instructions");
				int requiedIndex = questionCursor.getColumnIndex("required");
				int questionIdIndex = questionCursor.getColumnIndex("survey_question_id");
				int descIndex = questionCursor.getColumnIndex("type_description");
				int typeIndex = questionCursor.getColumnIndex("type_code");
				int nameIndex = questionCursor.getColumnIndex("type_name");
				int visibleIndex = questionCursor.getColumnIndex("visible");
				for (int i = 0; i < count; i++) {
					QuestionsVO quevo = new QuestionsVO();
					quevo.setDefault_value(questionCursor.getString(defaultIndex));
					quevo.setMaximum_value(questionCursor.getInt(maxIndex));
					quevo.setMinimum_value(questionCursor.getInt(minIndex));
					quevo.setOrder(questionCursor.getInt(orderIndex));
					quevo.setPage(questionCursor.getInt(pageIndex));
					quevo.setQuestion(questionCursor.getString(questionIndex));
					quevo.setQuestion_instructions(questionCursor.getString(instructionIndex));
					quevo.setRequiered(questionCursor.getInt(requiedIndex));
					quevo.setSurvey_question_id(questionCursor.getString(questionIdIndex));
					quevo.setType_description(questionCursor.getString(descIndex));
					quevo.setType_code(questionCursor.getString(typeIndex));
					quevo.setType_name(questionCursor.getString(nameIndex));
					quevo.setVisible(questionCursor.getInt(visibleIndex));

					// Answers are looked up by the question id as text, the same value just stored
					// in survey_question_id.
					Cursor answerCursor = database.rawQuery(GET_ANSWERS,
							new String[] { questionCursor.getString(questionIdIndex) });
					int acount = answerCursor.getCount();
					if (acount > 0) {
						answerCursor.moveToFirst();
						ArrayList<AnswersVO> listAnswers = new ArrayList<AnswersVO>();
						int surIndex = answerCursor.getColumnIndex("survey_answers_id");
						int labelIndex = answerCursor.getColumnIndex("label");
						int aorderIndex = answerCursor.getColumnIndex("sort_order");
						int px1Index = answerCursor.getColumnIndex("parameter_1");
						int px2Index = answerCursor.getColumnIndex("parameter_2");
						int valueIndex = answerCursor.getColumnIndex("value");
						for (int j = 0; j < acount; j++) {
							AnswersVO anvo = new AnswersVO();
							anvo.setSurvey_answer_id(answerCursor.getString(surIndex));
							anvo.setLabel(answerCursor.getString(labelIndex));
							anvo.setOrder(answerCursor.getString(aorderIndex));
							anvo.setParameter_1(answerCursor.getString(px1Index));
							anvo.setParameter_2(answerCursor.getString(px2Index));
							anvo.setValue(answerCursor.getString(valueIndex));
							listAnswers.add(anvo);
							answerCursor.moveToNext();
						}
						quevo.setAnswers(listAnswers);
					}

					// Closed on every pass so that only one answer cursor is open at a time.
					DatabaseUtil.closeResource(null, answerCursor);
					listQuestions.add(quevo);
					questionCursor.moveToNext();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DatabaseUtil.closeResource(null, questionCursor);
		}
		return listQuestions;
	}

	/**
	 * Returns the new row id, or -1 if anything throws; SQLiteDatabase.insert also returns -1 when
	 * the insert fails. The response row records survey, row, feature (as moduleType) and the
	 * event id, and uses completedOn for both completed_on and modified.
	 */
	private static long saveSurveyResponse(String surveyId, long rowId, int featureId, String completedOn) {
		long rowIdll = -1;
		try {
			// The connection lookup comes first so the response carries the link id that
			// JOIN_SURVEY_RESPONSE and the connected detail query match on; with no matching link
			// the stored value is "-1".
			String connectId = getConnectionSurveyID(surveyId, String.valueOf(rowId), String.valueOf(featureId));
			SQLiteDatabase database = DatabaseUtil.getDatabaseInstance();

			ContentValues values = new ContentValues();
			values.put("fk_survey_id", surveyId);
			values.put("fk_module_id", rowId);
			values.put("fk_module_survey_id", connectId);
			values.put("moduleType", featureId);
			values.put("modified", completedOn);
			values.put("completed_on", completedOn);
			values.put("fk_event_id", EventEdgeApplication.EVENT_ID);
			values.put("status", "A");
			rowIdll = database.insert("event_survey_responses", null, values);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return rowIdll;
	}

	/**
	 * Returns the first matching connection_id as text, or "-1" when nothing matches or the query
	 * fails. The bind order (row, survey, feature) differs from the parameter order, so the array
	 * must follow the WHERE clause.
	 */
	private static String getConnectionSurveyID(String surveyId, String rowId, String featureId) {
		String MY_QUERY = "SELECT connection_id FROM event_survey_connection "
				+ "WHERE row_id = ? AND fk_survey_id = ? AND event_survey_connection.fk_feature_id = ?";
		Cursor cursor = null;
		try {
			SQLiteDatabase database = DatabaseUtil.getDatabaseInstance();
			cursor = database.rawQuery(MY_QUERY, new String[] { rowId, surveyId, featureId });
			if (cursor.moveToFirst()) {
				return cursor.getString(0);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DatabaseUtil.closeResource(null, cursor);
		}
		return "-1";
	}

	/**
	 * Reads "survey" and "completedOn" from the response JSON; optString yields "" for a missing
	 * key. The local row is written first and its result is not checked, so the queue entry is
	 * added even when the insert returned -1.
	 */
	static void saveResponse(Context context, JSONObject responseJO,
			long rowId, int feature_id) {
		try {
			String surveyId = responseJO.optString("survey");
			saveSurveyResponse(surveyId, rowId, feature_id,
					responseJO.optString("completedOn"));
			QueueDAO.addToQueue(context, responseJO, "event_survey_responses",
					"postSurvey");
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Returns null rather than an empty list when no survey matches or a query fails. Each
	 * SurveyVO gets title, id and modified, plus a created text built from one of two app strings,
	 * depending on attendance, with "%1$@#" replaced by the formatted date.
	 */
	public static List<SurveyVO> getSurveyListForModule(Context context, long rowId, int featureId) {
        List<SurveyVO> surveyId = null;
        Cursor surveyCursor = null;
        try {
            // The feature id is an int and is appended straight into the SQL between the two
            // halves; every other value is bound.
            StringBuffer buffer = new StringBuffer(GET_SURVEY_CONNECTED_1);
            buffer.append(featureId);
            String featureIdString = "" + featureId;
            String rowIdString = "" + rowId;
            // Six arguments in placeholder order: for feature 4 and row 12 they are "4", "12",
            // "4", "4", "12", then the current event time.
            surveyCursor = DatabaseUtil.getDatabaseInstance()
                    .rawQuery(buffer.append(GET_SURVEY_CONNECTED_2).toString(),
                            new String[]{featureIdString, rowIdString, featureIdString, featureIdString, rowIdString,
                                    ScheduleDAO.getEventCurrentTime()});

            if (surveyCursor.moveToFirst()) {
                String notattended = AppStringsDAO.getAppString(context, 1378);
                String attended = AppStringsDAO.getAppString(context, 1379);
                int size = surveyCursor.getCount();
                surveyId = new ArrayList<SurveyVO>(size);
                surveyCursor.moveToFirst();
                do {
                    SurveyVO vo = new SurveyVO();
                    // Columns are read by position, following the SELECT order: 0 title, 1
                    // created, 2 is_attended, 3 survey_id, 4 modified.
                    String createdDB = surveyCursor.getString(1);
                    vo.setAttended(surveyCursor.getInt(2) != 0);
                    // A date that cannot be parsed or formatted only leaves created unset; the
                    // survey is still added.
                    try {
                        if(!TextUtils.isEmpty(createdDB)) {
                            String gridViewDate = ScheduleDateUtil.getSurveyDisplayDate(ScheduleDateUtil.getDBDate(createdDB));
                            if (vo.isAttended()) {
                                vo.setCreated(attended.replace("%1$@#", gridViewDate));
                            } else {
                                vo.setCreated(notattended.replace("%1$@#", gridViewDate));
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    vo.setSurvey_title(surveyCursor.getString(0));
                    vo.setSurvey_id(surveyCursor.getString(3));
                    vo.setModified(surveyCursor.getString(4));
                    surveyId.add(vo);
                } while (surveyCursor.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DatabaseUtil.closeResource(null, surveyCursor);
        }
        return surveyId;
    }

	/**
	 * True only when at least one survey linked to this row and feature is not inactive and is
	 * open at the current event time; false on no match or on any error.
	 */
	public static boolean isSurveyAvailableForModule(long rowId, int featureId) {
		Cursor surveyCursor = null;
		try {
			surveyCursor = DatabaseUtil.getDatabaseInstance().rawQuery(GET_SURVEY_COUNT_FOR_SESSION,
					new String[] { rowId + "", featureId + "", ScheduleDAO.getEventCurrentTime() });
			if (surveyCursor.moveToFirst()) {
				int count = surveyCursor.getInt(0);
				if (count > 0) {
					return true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DatabaseUtil.closeResource(null, surveyCursor);
		}
		return false;
	}

    /**
     * Stores each object of the array as an active response, reading keys survey, row, feature,
     * completedOn and modified, and looking up the connection id per entry. No transaction is
     * used, so an exception stops the loop and leaves the entries already inserted in place;
     * fk_event_id is not set here.
     */
    public static void insertCompletedSurvey(JSONArray data) {
        try {
            SQLiteDatabase database = DatabaseUtil.getDatabaseInstance();
            for (int i = 0; i < data.length(); i++) {
                JSONObject survey = data.optJSONObject(i);
                ContentValues values = new ContentValues();
                values.put("fk_survey_id", survey.optString("survey"));
                values.put("fk_module_id", survey.optString("row"));
                values.put("fk_module_survey_id", getConnectionSurveyID(survey.optString("survey"),
                        survey.optString("row"), survey.optString("feature")));
                values.put("moduleType", survey.optString("feature"));
                values.put("completed_on", survey.optString("completedOn"));
                values.put("modified", survey.optString("modified"));
                values.put("status", "A");
                database.insert("event_survey_responses", null, values);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the loader for the main survey list of one feature. Four placeholders bind in order:
     * event id, feature id (12 unless "extra_feature_id" is given), LIKE pattern, current event
     * time. connection_count adds active people links (feature 4 or 4001 to 5000), active
     * exhibitor links (8 or 8001 to 9000) and agenda links visible to the user.
     */
    static SQLiteCursorLoader getAllSurveys(Context context, Bundle bundle) {
        String GET_ALL_SURVEY = "SELECT survey_id as _id,survey_title, start_time, end_time, created AS subtitle, "
                + "survey_response_id IS NOT NULL AS is_attended, "
                + "event_survey_responses.completed_on AS complete_on, "
                + "esc.connection_id IS NOT NULL AS has_connection, "
                + "(SELECT count(survey_response_id) FROM event_survey_responses AS esr2 "
                + "WHERE esr2.fk_survey_id = survey_id) AS completed_count,"
                + "(SELECT count(connection_id) " + "FROM event_survey_connection as esc JOIN event_people EP "
                + "ON EP.person_id = esc.row_id AND EP.status = 'A' " + "WHERE esc.fk_survey_id = survey_id "
                + "AND (esc.fk_feature_id = 4 OR  esc.fk_feature_id BETWEEN 4001 AND 5000)) + "
                + "(SELECT count(connection_id) "
                + "FROM event_survey_connection as esc JOIN event_exhibitors EE ON EE.exhibitor_id = esc.row_id "
                + "AND EE.status = 'A' " + "WHERE esc.fk_survey_id = survey_id "
                + "AND (esc.fk_feature_id = 8 OR  esc.fk_feature_id BETWEEN 8001 AND 9000)) + ("
                + "SELECT count(agenda_id) FROM event_agendas AS ea "
                + "LEFT JOIN app_user ON app_user.record_id = agenda_id AND app_user.status = 'A' AND feature_id = 1"
                + " JOIN event_survey_connection esc ON  esc.row_id = ea.agenda_id"
                + " AND esc.fk_feature_id = 1 AND  esc.fk_survey_id = survey_id AND esc.status = 'A'"
                + " WHERE ea.status='A'"
                + " AND (app_user.connection_id IS NOT NULL OR ea.is_private = 0)"
                + ") AS connection_count, "
                + (bundle != null && bundle.containsKey("sortFlag") && bundle.getInt("sortFlag") == SORT_BY_CATEGORY ? "other_category_id, category_name"
                : "survey_title") + " AS group_by"
                + " FROM event_survey_masters"
                + " LEFT JOIN event_survey_responses ON "
                + "survey_id = event_survey_responses.fk_survey_id "
                + " LEFT JOIN event_survey_connection esc ON  esc.fk_survey_id = survey_id AND esc.status = 'A'";

        String searchQuery = "";
        String searchText = null;
        int selectedFeatureId = 12;
        int sortType = 0;
        if (bundle != null) {
            if (bundle.containsKey("searchText")) {
                searchText = "%" + bundle.getString("searchText") + "%";
            }
            if (bundle.containsKey("sortFlag")) {
                sortType = bundle.getInt("sortFlag");
            }
            if (bundle.containsKey("extra_feature_id")) {
                selectedFeatureId = bundle.getInt("extra_feature_id");
            }
        }
        // Only the category sort needs the category join; title and date sorting work on survey
        // columns alone.
        if (sortType != 0) {
            if (sortType == SORT_BY_CATEGORY) {
                searchQuery += JOIN_OTHER_CATEGORY;
            }
        }
        // A survey with no connection at all is listed; a connected survey is listed only when at
        // least one linked person, exhibitor or visible agenda remains.
        searchQuery = GET_ALL_SURVEY + searchQuery + " WHERE event_survey_masters.fk_event_id=? AND "
                + "event_survey_masters.fk_feature_id = ? AND event_survey_masters.status = 'A' "
                + " AND survey_title LIKE ? AND show_in_section = 'Y' "
                + "AND ((datetime(start_time) IS NULL AND datetime(end_time) IS NULL) "
                + "OR datetime(?) BETWEEN datetime(start_time) AND datetime(end_time)) "
                + "AND (has_connection = 1 AND connection_count > 0 OR has_connection = 0) ";
        // A sortFlag other than 0, 1 or 2 adds no GROUP BY or ORDER BY, so joined rows are not
        // collapsed per survey.
        if (sortType == 0) {
            searchQuery += " GROUP BY _id ORDER BY survey_title COLLATE nocase ASC";
        } else if (sortType == SORT_BY_CATEGORY) {
            searchQuery += " GROUP BY _id, other_category_id " + GET_ORDER_BY_CATEGORY;
        } else if (sortType == SORT_BY_DATE) {
            searchQuery += " GROUP BY _id ORDER BY  created DESC";
        }

        try {
            // The loader runs the SQL itself later; any exception while building it returns null.
            SQLiteCursorLoader loader = new SQLiteCursorLoader(context, DatabaseUtil.getmOpenHelper(), searchQuery,
                    new String[]{EventEdgeApplication.EVENT_ID, String.valueOf(selectedFeatureId),
                            searchText, ScheduleDAO.getEventCurrentTime()});
            return loader;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * For one survey (Bundle "extra_id") builds one query per feature that
     * CommonsDAO.hasFeatureOrExtra reports, agendas (1), people (4) and exhibitors (8), and hands
     * the queries to the loader with matching argument arrays at the same list positions. Returns
     * null when none of the three applies or on error.
     */
    static SQLiteCursorLoader getSubSurveys(Context context, Bundle bundle) {
        ArrayList<String> allQuery = new ArrayList<String>();
        ArrayList<String[]> allArgs = new ArrayList<String[]>();
        String eventId = EventEdgeApplication.EVENT_ID;
        String survey_id = "";
        String searchText = null;
        try {
            if (bundle != null) {
                if (bundle.containsKey("searchText")) {
                    searchText = "%" + bundle.getString("searchText") + "%";
                }
                if (bundle.containsKey("extra_id")) {
                    survey_id = bundle.getString("extra_id");
                }
            }

            if (CommonsDAO.hasFeatureOrExtra(1)) {
                // a logged-in speaker also sees the private agendas matched by the speaker condition
                allQuery.add(GET_SURVEY_FOR_AGENDA.replace("_isSpeakerLoggedIn_", EventEdgeApplication.SPEAKER_ID_LOGGEDIN > 0 ?
                        CommonsDAO.getSpeakerLoggedInConditionForAgenda() : ""));
                allArgs.add(new String[] { eventId, survey_id, searchText });
            }
            if (CommonsDAO.hasFeatureOrExtra(4)) {
                allQuery.add(GET_SURVEY_FOR_SPEAKER);
                allArgs.add(new String[] { eventId, survey_id, searchText });
            }
            if (CommonsDAO.hasFeatureOrExtra(8)) {
                allQuery.add(GET_SURVEY_FOR_EXHIBITOR);
                allArgs.add(new String[] { eventId, eventId, survey_id, searchText });
            }
            // With no query built, null is returned instead of a loader.
            if(allArgs.size() > 0) {
                return new SQLiteCursorLoader(context, DatabaseUtil.getmOpenHelper(), allQuery, allArgs);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

}
