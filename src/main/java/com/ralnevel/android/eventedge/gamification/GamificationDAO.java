/*
 * Reads and writes the gamification tables of the local SQLCipher database: completed tasks,
 * redeem codes, bonus logs, bonus rule redeem logs and per-master-rule counters. Sync payloads
 * arrive as JSONArrays and are written by looping one compiled INSERT OR REPLACE statement over
 * the rows, while single local actions such as a finished task or an earned bonus rule are written
 * one row at a time. Reads either return SQLiteCursorLoaders for the earn-points and completed
 * lists or map single rows into HashMaps and GamificationVO objects. Several methods take the
 * event and profile from EventEdgeApplication statics, so those must be set before calling. Errors
 * are caught and printed, so callers see empty, null, false or zero results instead of exceptions.
 */
package com.ralnevel.android.eventedge.gamification;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;

import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.schedule.ScheduleDAO;
import com.ralnevel.android.eventedge.util.CommonUtil;
import com.ralnevel.android.eventedge.util.CommonsDAO;
import com.ralnevel.android.eventedge.util.Constants;
import com.ralnevel.android.eventedge.util.CroutonUtil;
import com.ralnevel.android.eventedge.util.EventSettings;
import com.ralnevel.android.sqlitecursorloader.SQLiteCursorLoader;
import com.ralnevel.android.storage.DatabaseUtil;
import com.ralnevel.android.storage.DbException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteStatement;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every member is static and the class keeps no state of its own; each method reaches the database
 * through DatabaseUtil.
 */
public class GamificationDAO {

	public static final String GMFN_TASK_ID = "gmfn_task_id";
	/**
	 * Used both as the map key and as the cursor column name in getPointValueList and
	 * getPointsByTask, so it must stay equal to the gmfn_code_id column those queries select.
	 */
	public static final String GMFN_REDEEM_CODE_ID = "gmfn_code_id";
	/**
	 * Doubles as the column name read from GET_REDEEM_TYPE and as the key of each map getTypeList
	 * returns.
	 */
	public static final String GMFN_REDEEM_TYPE_ID = "gmfn_redeem_type_id";
	public static final String GMFN_REDEEM_VALUE = "redeem_value";
	public static final String GMFN_TYPE_NAME = "type_name";
	public static final String GMFN_TYPE_DESCRIPTION = "type_description";
	/**
	 * Map key and column name for points in getPointValueList and getPointsByTask.
	 */
	public static final String GMFN_POINT_VALUE = "point_value";

	public static final String GMFN_IS_WRONG_ANSWER = "gmfc_wrong_ans";

	/**
	 * Bind order is task id, code id, completion time, question id, event id, modified; both
	 * saveCompletedTask overloads and insertCompletedTask depend on it. OR REPLACE makes a row
	 * that hits an existing key overwrite it instead of failing.
	 */
	private static final String INSERT_COMPLETED = "INSERT OR REPLACE into gmfn_completed_tasks (fk_gmfn_task_id,fk_gmfn_code_id,complete_time,fk_question_id,fk_event_id,modified) values(?,?,?,?,?,?)";

	/**
	 * isPrivateSnowShoeTask reads aux1 from this row and looks for the value S.
	 */
	private static final String IS_PRIVATE_SNOWSHOE_TASK = "SELECT aux1 FROM gmfn_task_master WHERE gmfn_task_id = ? AND fk_event_id = ?";
	
	private static final String INSERT_BONUS = "INSERT OR REPLACE into gmfn_bonus_redeem_log (gmfn_log_id,fk_event_id,point_value,remark ,modified, status) values(?,?,?,?,?,?)";
	
	/**
	 * Eight parameters, the last being uid; insertBonusRulePoint binds the same uid as the log id
	 * so the local row can later be found by uid.
	 */
	private static final String INSERT_BONUS_RULE = "INSERT OR REPLACE into gmfn_bonus_rule_redeem_log (bonus_rule_redeem_log_id,fk_event_id,fk_bonus_rule_id,completed,modified,status,fk_profile_id,uid) values(?,?,?,?,?,?,?,?)";
	
	/**
	 * Swaps the uid-based log id of a locally created row for another id while leaving uid
	 * untouched.
	 */
	private static final String UPDATE_BONUS_RULE_LOG_ID = "UPDATE gmfn_bonus_rule_redeem_log SET bonus_rule_redeem_log_id = ? WHERE uid=?";
	
	private static final String INSERT_BONUS_RULE_MASTER_COUNT = "INSERT OR REPLACE INTO gmfn_bonus_rule_master_count (count_id,fk_event_id,fk_bonus_rule_master_id,count,modified,status) values(?,?,?,?,?,?)";

	/**
	 * Adds one to an existing counter row; it changes nothing when no row exists, which is why
	 * increaseMasterConsumeCount checks first.
	 */
	private static final String INCREASE_MASTER_RULE_COUNTER = "UPDATE gmfn_bonus_rule_master_count SET count=count+1 WHERE fk_bonus_rule_master_id=? AND fk_event_id=?";
	
	/**
	 * MAX keeps the stored count from ever going down, e.g. stored 7 with 5 bound stays 7.
	 */
	private static final String UPDATE_MASTER_RULE_COUNTER = "UPDATE gmfn_bonus_rule_master_count SET count=MAX(count, ?) WHERE fk_bonus_rule_master_id=? AND fk_event_id=?";
	
	/**
	 * Same table as INSERT_BONUS_RULE but without uid, for rows that come in through sync.
	 */
	private static final String INSERT_BONUS_RULES = "INSERT OR REPLACE into gmfn_bonus_rule_redeem_log (bonus_rule_redeem_log_id,fk_event_id,fk_bonus_rule_id,completed,modified,status,fk_profile_id) values(?,?,?,?,?,?,?)";

	/**
	 * Parameters are event id then group id; lists completed tasks of one group, oldest completion
	 * first, then by name.
	 */
	private static final String SUB_COMPLETED_LIST = "SELECT gmfn_task_id as _id , task_name,task_description ,image,start_time, point_value AS point_value, gmfn_completed_tasks.complete_time, 'T' as Type,  0 AS Count ,a.featured as featured,a.popular as popular FROM gmfn_task_master a , gmfn_group_tasks b JOIN gmfn_completed_tasks ON (gmfn_task_id = gmfn_completed_tasks.fk_gmfn_task_id) LEFT JOIN gmfn_redeem_code ON (gmfn_redeem_code.gmfn_code_id = gmfn_completed_tasks.fk_gmfn_code_id ) WHERE a.fk_event_id=? AND a.status != 'D' AND _id IN (select fk_gmfn_task_id from gmfn_group_tasks) AND b.fk_gmfn_group_id = ? AND a.gmfn_task_id = b.fk_gmfn_task_id GROUP BY _id ORDER BY complete_time,task_name ";

	/**
	 * Parameters are event id, group id, then the event's current time twice. Only active,
	 * uncompleted tasks of that group whose window contains now are returned; the all-zero
	 * timestamp stands for an open start or end. It ends in GROUP BY so getEarnPointList can
	 * append an ORDER BY.
	 */
	private static final String GET_SUBTASK_POINT = "SELECT gmfn_task_id as _id , task_name,task_description ,image,start_time,end_time,featured, MAX(point_value) AS point_value, 'T' as Type, popular, 0 AS Count , a.sort_order as order1 FROM gmfn_task_master a , gmfn_group_tasks b \tLEFT JOIN gmfn_task_redeem_codes ON (gmfn_task_redeem_codes.fk_gmfn_task_id = a.gmfn_task_id  AND gmfn_task_redeem_codes.status = 'A') \tLEFT JOIN gmfn_redeem_code ON (gmfn_redeem_code.gmfn_code_id = gmfn_task_redeem_codes.fk_gmfn_code_id AND gmfn_redeem_code.status = 'A') WHERE a.fk_event_id=? AND a.status = 'A' And _id NOT IN (select fk_gmfn_task_id from gmfn_completed_tasks) AND _id IN (select fk_gmfn_task_id from gmfn_group_tasks) and  b.fk_gmfn_group_id = ? AND a.gmfn_task_id = b.fk_gmfn_task_id   AND  (end_time >= ? OR end_time = '0000-00-00 00:00:00')   AND (start_time <= ? OR start_time = '0000-00-00 00:00:00') GROUP BY _id  ";

	/**
	 * Standalone tasks only: tasks that belong to a group are excluded here and appear through
	 * their group row in part 3. Parameters are event id, LIKE pattern, current time, current
	 * time.
	 */
	private static final String GET_EARN_POINT_Part1 = "SELECT gmfn_task_id as _id, task_name, task_description, image,start_time, end_time,featured,MAX(point_value) AS point_value, 'T' as Type, popular, 0 AS Count ,a.sort_order as order1, count(survey_question_id)/2 AS que FROM gmfn_task_master a LEFT JOIN event_survey_questions ON (fk_survey_id = gmfn_task_id AND type = 'T' AND event_survey_questions.status = 'A') LEFT JOIN gmfn_task_redeem_codes ON (gmfn_task_redeem_codes.fk_gmfn_task_id = a.gmfn_task_id AND gmfn_task_redeem_codes.status = 'A' ) AND gmfn_task_redeem_codes.fk_gmfn_task_id = a.gmfn_task_id LEFT JOIN gmfn_redeem_code ON (gmfn_redeem_code.gmfn_code_id = gmfn_task_redeem_codes.fk_gmfn_code_id  AND gmfn_redeem_code.status = 'A' ) WHERE a.fk_event_id=? AND task_name LIKE ? AND a.status = 'A' And _id NOT IN (select fk_gmfn_task_id from gmfn_completed_tasks) AND _id NOT IN (select fk_gmfn_task_id from gmfn_group_tasks)  AND (end_time >= ? OR end_time = '0000-00-00 00:00:00') AND (start_time <= ? OR start_time = '0000-00-00 00:00:00') GROUP BY _id ";
	/**
	 * Joins part 3 and part 1; both select the same thirteen columns in the same order, from _id
	 * through que, which UNION ALL requires.
	 */
	private static final String GET_EARN_POINT_Part2 = " UNION ALL ";
	/**
	 * One row per group with Type G. Its end_time is the zero timestamp when the smallest end_time
	 * of its tasks is the zero timestamp, otherwise the latest end_time, and its point_value sums
	 * the highest code value of each open, uncompleted task. Parameters are current time twice for
	 * the subquery, then event id, LIKE pattern and current time twice.
	 */
	private static final String GET_EARN_POINT_Part3 = "SELECT gmfn_group_id AS _id , group_name AS task_name, group_description AS task_description, NULL AS image, MIN(start_time) AS start_time,  CASE WHEN MIN(end_time) ='0000-00-00 00:00:00' THEN '0000-00-00 00:00:00'  ELSE  MAX(end_time)  END AS end_time, a.featured AS featured , (SELECT SUM(point_value) FROM (SELECT MAX(point_value) AS point_value FROM gmfn_redeem_code LEFT JOIN gmfn_task_redeem_codes ON (gmfn_task_redeem_codes.fk_gmfn_code_id = gmfn_code_id AND gmfn_task_redeem_codes.status = 'A' )  LEFT JOIN gmfn_group_tasks ON (gmfn_task_redeem_codes.fk_gmfn_task_id = gmfn_group_tasks.fk_gmfn_task_id AND gmfn_group_tasks.status = 'A' )  LEFT JOIN gmfn_task_master ON (gmfn_task_redeem_codes.fk_gmfn_task_id = gmfn_task_id AND gmfn_task_master.status = 'A') WHERE gmfn_redeem_code.status = 'A' AND  fk_gmfn_group_id = a.gmfn_group_id AND gmfn_group_tasks.fk_gmfn_task_id  NOT IN (select fk_gmfn_task_id from gmfn_completed_tasks) AND  (end_time >= ? OR end_time = '0000-00-00 00:00:00') AND (start_time <= ? OR start_time = '0000-00-00 00:00:00')  GROUP BY gmfn_task_redeem_codes.fk_gmfn_task_id)) AS point_value, 'G' AS Type , a.popular AS popular, COUNT(fk_gmfn_task_id) AS Count , a.sort_order as order1, 0 AS que FROM gmfn_group_master a LEFT JOIN gmfn_group_tasks ON (gmfn_group_id = gmfn_group_tasks.fk_gmfn_group_id AND gmfn_group_tasks.status = 'A' ) LEFT JOIN gmfn_task_master ON (gmfn_task_id = gmfn_group_tasks.fk_gmfn_task_id AND gmfn_task_master.status = 'A' ) WHERE a.fk_event_id=? AND group_name LIKE ? AND a.status = 'A' And fk_gmfn_task_id NOT IN (select fk_gmfn_task_id from gmfn_completed_tasks)   AND  (end_time >= ? OR end_time = '0000-00-00 00:00:00') AND (start_time <= ? OR start_time = '0000-00-00 00:00:00') GROUP BY fk_gmfn_group_id ";

	/**
	 * The same task id is bound twice. When the task has a completion time the row is narrowed to
	 * the code recorded in gmfn_completed_tasks, so point_value reflects what was redeemed;
	 * otherwise MAX gives the best available points. is_completed comes out as 1 or 0.
	 */
	private static final String GET_DETAIL = "SELECT gmfn_task_id,task_name,task_description,image,start_time,end_time,featured,MAX(point_value) AS point_value, completed_task_id IS NOT NULL AS  is_completed,complete_time FROM gmfn_task_master a LEFT JOIN gmfn_task_redeem_codes ON (gmfn_task_redeem_codes.fk_gmfn_task_id = a.gmfn_task_id AND gmfn_task_redeem_codes.status = 'A' )  LEFT JOIN gmfn_redeem_code ON (gmfn_redeem_code.gmfn_code_id = gmfn_task_redeem_codes.fk_gmfn_code_id  AND gmfn_redeem_code.status = 'A' ) LEFT JOIN gmfn_completed_tasks AS gct ON gct.fk_gmfn_task_id = a.gmfn_task_id WHERE  CASE WHEN complete_time IS NOT NULL THEN gmfn_task_id=? AND gct.fk_gmfn_code_id = gmfn_code_id ELSE gmfn_task_id=? END ";

	/**
	 * Parameters are event, profile, event for the counter join, master rule id, event.
	 * earned_count counts this profile's active log rows for each rule, and count is the shared
	 * master counter. Rows come in ascending min_limit, which decides which rule is taken first in
	 * getEarnedBonusByRule.
	 */
	public static final String GET_BONUS_RULE_DETAIL = "SELECT bonus_rule_id,point_value,max_limit,min_limit, fk_rule_master_id, count, (SELECT COUNT(bonus_rule_redeem_log_id) FROM gmfn_bonus_rule_redeem_log WHERE fk_bonus_rule_id = bonus_rule_id AND fk_event_id = ? AND fk_profile_id = ? AND status = 'A') AS earned_count,attribute FROM gmfn_event_bonus_rules a LEFT JOIN gmfn_bonus_rule_master_count counter ON counter.fk_bonus_rule_master_id = fk_rule_master_id AND counter.status = 'A' AND counter.fk_event_id=? WHERE a.fk_rule_master_id=? AND a.status='A' AND a.fk_event_id=? ORDER BY min_limit";

	/**
	 * One row per answer choice of a task: code id, answer text and points, read by position in
	 * getProductQuestionDetails.
	 */
	private static final String GET_PRODUCT_QUEST_ANSWERS = "SELECT gmfn_code_id, redeem_value, point_value FROM gmfn_redeem_code grc, gmfn_task_redeem_codes gtrc, gmfn_task_master gtm WHERE gtrc.fk_gmfn_task_id = gtm.gmfn_task_id AND gtrc.fk_gmfn_code_id = grc.gmfn_code_id AND grc.fk_gmfn_redeem_type_id = 5 AND  gtm.gmfn_task_id = ? AND grc.status = 'A' AND gtm.status = 'A' AND gtrc.status = 'A' ";

	/**
	 * Distinct redeem types that have codes attached to the given task; parameters are event id
	 * then task id.
	 */
	private static final String GET_REDEEM_TYPE = "SELECT DISTINCT gmfn_redeem_type_id , type_name , type_description FROM gmfn_task_redeem_codes trc  LEFT JOIN gmfn_redeem_code rc ON (trc.fk_gmfn_code_id = rc.gmfn_code_id AND rc.status = 'A' ) JOIN gmfn_redeem_type_master rtm ON (rc.fk_gmfn_redeem_type_id = rtm.gmfn_redeem_type_id AND rtm.status = 'A' AND rtm.fk_event_id=?) WHERE trc.fk_gmfn_task_id = ? ORDER BY gmfn_redeem_type_id  ";
	/**
	 * The caller upper-cases the entered value and the column is wrapped in UPPER, so the
	 * comparison ignores case on both sides.
	 */
	private static final String GET_REDEEM_VALUE = "SELECT gmfn_code_id, point_value FROM gmfn_redeem_code JOIN gmfn_task_redeem_codes ON (fk_gmfn_code_id = gmfn_code_id) WHERE UPPER(redeem_value) = ? AND fk_gmfn_task_id = ? AND fk_gmfn_redeem_type_id = ? COLLATE NOCASE";

	/**
	 * Run per task id after UPDATE_POPULAR_ZERO has cleared the event, so only the listed tasks
	 * end up flagged.
	 */
	private static final String UPDATE_POPULAR = "UPDATE gmfn_task_master SET popular=1 WHERE gmfn_task_id=?";

	private static final String UPDATE_POPULAR_ZERO = "UPDATE gmfn_task_master SET popular=0 WHERE fk_event_id=?";

	/**
	 * Compares redeem_value exactly as given, without the upper-casing used by GET_REDEEM_VALUE.
	 */
	private static final String
			GET_POINTS = "SELECT gmfn_code_id, point_value FROM gmfn_redeem_code JOIN gmfn_task_redeem_codes ON (fk_gmfn_code_id = gmfn_code_id) WHERE fk_gmfn_redeem_type_id = ? AND fk_gmfn_task_id = ? AND redeem_value=?";

	/**
	 * Four UNION ALL parts: standalone completed tasks with fk_question_id 0, groups with at least
	 * one completed task, the bonus log, and the bonus rule log. Bonus rows use _id -1 and Type B.
	 * All four parameters are the event id, and rows sort featured first, then newest completion.
	 */
	private static final String SELECT_COMPLETED = "SELECT gc.fk_gmfn_task_id  as _id,a.task_name as task_name ,a.task_description as task_description,a.image as image ,a.start_time ,point_value,complete_time,'T' AS Type , 0 AS Count,a.featured as featured,a.popular as popular   FROM gmfn_completed_tasks gc,gmfn_task_master a JOIN gmfn_redeem_code grc ON (grc.gmfn_code_id = gc.fk_gmfn_code_id) WHERE a.fk_event_id=? AND a.status != 'D' AND a.gmfn_task_id =gc.fk_gmfn_task_id AND _id NOT IN (SELECT fk_gmfn_task_id FROM gmfn_group_tasks) AND fk_question_id = 0 UNION ALL SELECT gmfn_group_id AS _id , group_name AS task_name, task_description ,image,start_time,(SELECT SUM(point_value) FROM (SELECT point_value AS point_value  FROM gmfn_redeem_code  JOIN gmfn_completed_tasks ON (gmfn_code_id  = gmfn_completed_tasks.fk_gmfn_code_id  )\t JOIN gmfn_task_master ON (gmfn_task_id = gmfn_completed_tasks.fk_gmfn_task_id  )  LEFT JOIN gmfn_group_tasks ON (gmfn_completed_tasks .fk_gmfn_task_id = gmfn_group_tasks.fk_gmfn_task_id) WHERE gmfn_redeem_code.status != 'D' AND fk_gmfn_group_id = a.gmfn_group_id  GROUP BY gmfn_completed_tasks.fk_gmfn_task_id)) AS point_value, (SELECT MAX(complete_time) FROM gmfn_completed_tasks JOIN gmfn_task_master ON (gmfn_task_id = gmfn_completed_tasks.fk_gmfn_task_id ) JOIN gmfn_group_tasks gt ON (gt.fk_gmfn_task_id = gmfn_completed_tasks.fk_gmfn_task_id) WHERE gt.fk_gmfn_group_id = a.gmfn_group_id) AS complete_time,'G' AS Type , COUNT(fk_gmfn_task_id) AS Count,a.featured as featured,a.popular AS popular FROM gmfn_group_master a LEFT JOIN gmfn_group_tasks ON (gmfn_group_id = gmfn_group_tasks.fk_gmfn_group_id  )\tLEFT JOIN gmfn_task_master ON (gmfn_task_id = gmfn_group_tasks.fk_gmfn_task_id )\tWHERE a.fk_event_id=? AND a.status != 'D' AND fk_gmfn_task_id IN (SELECT fk_gmfn_task_id FROM gmfn_completed_tasks) GROUP BY fk_gmfn_group_id  UNION ALL SELECT -1 AS _id, remark AS task_name, '' AS task_desciption, '' AS image, '' AS start_time, point_value, modified AS complete_time, 'B' AS Type, 0 AS Count, 'N' AS featured, 0 AS popular FROM gmfn_bonus_redeem_log WHERE gmfn_bonus_redeem_log.status='A' AND fk_event_id = ? UNION ALL SELECT -1 AS _id, CASE WHEN attribute = '' THEN rule_name ELSE rule_name END AS task_name, '' AS task_desciption, '' AS image, '' AS start_time, point_value, gbrl.modified AS complete_time, 'B' AS Type, 0 AS Count, 'N' AS featured, 0 AS popular FROM gmfn_bonus_rule_redeem_log gbrl JOIN gmfn_event_bonus_rules ON fk_bonus_rule_id = bonus_rule_id AND gbrl.status='A' WHERE gbrl.fk_event_id = ? ORDER BY featured DESC, complete_time DESC, task_name";

	/**
	 * Values read from the sortFlag argument in getEarnPointList; any value other than 0 or 1
	 * falls through to sorting by end_time.
	 */
	public static final int SORT_BY_ON_TASKNAME = 0;
	public static final int SORT_BY_POINT = 1;
	public static final int SORT_BY_DATE = 2;


	/**
	 * Records a task completed on the device with question id 0 and a null modified value.
	 */
	public static void saveCompletedTask(String taskId, String codeId, String completedOn, String eventId) {
		SQLiteStatement statement = null;
		try {
			SQLiteDatabase db = DatabaseUtil.getDatabaseInstance();
			statement = db.compileStatement(INSERT_COMPLETED);
			statement.bindString(1, taskId);
			statement.bindString(2, codeId);
			statement.bindString(3, completedOn);
			statement.bindString(4, "0");
			statement.bindString(5, eventId);
			statement.bindNull(6);
			statement.execute();

		} catch (DbException e) {
			e.printStackTrace();
		} finally {
			DatabaseUtil.closeResource(statement, null);
		}
	}

	/**
	 * Same write as the overload above, but stores wrongQuestion in fk_question_id; rows where it
	 * is not 0 are left out of the standalone part of SELECT_COMPLETED.
	 */
	public static void saveCompletedTask(String taskId, String codeId, String completedOn, String wrongQuestion, String eventId) {
		SQLiteStatement statement = null;

		try {
			SQLiteDatabase db = DatabaseUtil.getDatabaseInstance();

			statement = db.compileStatement(INSERT_COMPLETED);

			statement.bindString(1, taskId);
			statement.bindString(2, codeId);
			statement.bindString(3, completedOn);
			statement.bindString(4, wrongQuestion);
			statement.bindString(5, eventId);
			statement.bindNull(6);
			statement.execute();

		} catch (DbException e) {
			e.printStackTrace();
		} finally {
			DatabaseUtil.closeResource(statement, null);
		}
	}

	/**
	 * Applies synced completed-task rows: status D deletes every completion of that task for the
	 * event, any other status upserts the row. A missing question_id becomes 0.
	 */
	public static void insertCompletedTask(JSONArray completedTask, String eventId) {
		SQLiteStatement statement = null;
		try {
			SQLiteDatabase db = DatabaseUtil.getDatabaseInstance();
			if (completedTask != null && completedTask.length() > 0) {
				statement = db.compileStatement(INSERT_COMPLETED);
				for (int i = 0; i < completedTask.length(); i++) {
					JSONObject completedTaskObj = completedTask.optJSONObject(i);
					if (completedTaskObj.optString("status").equalsIgnoreCase("D")) {
						db.delete("gmfn_completed_tasks", "fk_event_id=? AND fk_gmfn_task_id=?", new String[]{eventId, completedTaskObj.optString("task")});
					} else {
						statement.bindString(1, completedTaskObj.optString("task"));
						statement.bindString(2, completedTaskObj.optString("code"));
						statement.bindString(3, completedTaskObj.optString("completedOn"));
						statement.bindString(4, completedTaskObj.optString("question_id", "0"));
						statement.bindString(5, eventId);
						statement.bindString(6, completedTaskObj.optString("modified"));
						statement.execute();
						// Resets the reused statement before the next row binds its values.
						statement.clearBindings();
					}
				}
			}
		} catch (DbException e) {
			e.printStackTrace();
		} finally {
			DatabaseUtil.closeResource(statement, null);
		}
	}
	
	/**
	 * Each array entry is a task id to flag as popular. A JSONException on one entry is caught
	 * inside the loop, so only that entry is skipped.
	 */
	static void updatePopular(JSONArray result) {
		SQLiteStatement statement = null;
		try {
			if (result != null && result.length() != 0) {
				SQLiteDatabase db = DatabaseUtil.getDatabaseInstance();
				statement = db.compileStatement(UPDATE_POPULAR);
				for (int index = 0; index < result.length(); index++) {
					try {
						statement.bindString(1, result.getString(index));
						statement.execute();
						statement.clearBindings();
					} catch (JSONException jsonEx) {
						jsonEx.printStackTrace();
					}
				}
			}
		} catch (DbException e) {
			e.printStackTrace();
		} finally {
			DatabaseUtil.closeResource(statement, null);
		}
	}

	/**
	 * Clears the popular flag on every task of the current event; updatePopular then sets the new
	 * ones, so calling them the other way round would lose the new flags.
	 */
	static void resetPopularWithZero() {
		SQLiteStatement statement = null;
		try {
			SQLiteDatabase db = DatabaseUtil.getDatabaseInstance();
			statement = db.compileStatement(UPDATE_POPULAR_ZERO);
			statement.bindString(1, EventEdgeApplication.EVENT_ID);

			statement.execute();
		} catch (DbException e) {
			e.printStackTrace();
		} finally {
			DatabaseUtil.closeResource(statement, null);
		}
	}

	/**
	 * Builds the loader for the earn-points list. With no searchText the pattern %% matches every
	 * name, and with no sortFlag no ORDER BY is added.
	 */
	static SQLiteCursorLoader getEarnPointList(Context context, Bundle arguments) {
		StringBuilder orderBy = new StringBuilder();
		String searchString = "%%";
		
		if (arguments != null) {
			// The text is wrapped in wildcards, so run becomes %run% and matches Fun Run.
			if (arguments.containsKey("searchText"))
				searchString = "%" + arguments.getString("searchText") + "%";
			// Every sort option puts featured rows first.
			if (arguments.containsKey("sortFlag")) {
				int sortType = arguments.getInt("sortFlag");
				if (sortType == SORT_BY_ON_TASKNAME)
					orderBy.append(" ORDER BY  featured DESC,").append(" task_name COLLATE NOCASE");

				else if (sortType == SORT_BY_POINT)
					orderBy.append(" ORDER BY  featured DESC,").append(" point_value DESC");

				else
					orderBy.append(" ORDER BY  featured DESC,").append(" end_time DESC");
			}
		}

		// Bundle.getLong returns 0 for a missing key, so with no parent id this goes to the
		// top-level list. The group branch does not apply the search pattern.
		if (arguments != null && arguments.getLong("arg_parent_id") > 0) {
			long group_id = arguments.getLong("arg_parent_id");

			return new SQLiteCursorLoader(context, DatabaseUtil.getmOpenHelper(), GET_SUBTASK_POINT + orderBy.toString(), new String[]{EventEdgeApplication.EVENT_ID,
					group_id+"", ScheduleDAO.getEventCurrentTime(), ScheduleDAO.getEventCurrentTime()});

		} else {
			// Ten values in the order the placeholders appear in part 3 then part 1: two times for
			// the point subquery, event id, pattern, two times, then event id, pattern, two times.
			String[] args = new String[]{ScheduleDAO.getEventCurrentTime(),
					ScheduleDAO.getEventCurrentTime(),
					EventEdgeApplication.EVENT_ID, searchString,
					ScheduleDAO.getEventCurrentTime(),
					ScheduleDAO.getEventCurrentTime(),
					EventEdgeApplication.EVENT_ID, searchString,
					ScheduleDAO.getEventCurrentTime(),
					ScheduleDAO.getEventCurrentTime()};
			// Part 3 comes first, and the ORDER BY appended after part 1 sorts the whole union by
			// result column names.
			return new SQLiteCursorLoader(context, DatabaseUtil.getmOpenHelper(), (GET_EARN_POINT_Part3
					+ GET_EARN_POINT_Part2 + GET_EARN_POINT_Part1 + orderBy), args);

		}

	}

	/**
	 * A positive arg_parent_id loads the completed tasks of that group; otherwise SELECT_COMPLETED
	 * loads the top-level list, which takes the event id four times.
	 */
	static SQLiteCursorLoader getCompletedList(Context context, Bundle arguments) {
		String eventId = EventEdgeApplication.EVENT_ID;

		if (arguments != null && arguments.getLong("arg_parent_id") > 0) {
			long group_id = arguments.getLong("arg_parent_id");

			return new SQLiteCursorLoader(context, DatabaseUtil.getmOpenHelper(), SUB_COMPLETED_LIST, new String[]{eventId, String.valueOf(group_id)});

		} else {
			String[] args = new String[]{eventId, eventId, eventId, eventId};
			return new SQLiteCursorLoader(context, DatabaseUtil.getmOpenHelper(), SELECT_COMPLETED, args);

		}

	}

	/**
	 * Returns a list that is empty when the task has no types or the query fails; the capacity of
	 * 3 is only an initial size.
	 */
	static List<HashMap<String, String>> getTypeList(int taskId) {
		Cursor cursor = null;
		List<HashMap<String, String>> mTypeList = new ArrayList<HashMap<String, String>>(3);
		try {
			SQLiteDatabase db = DatabaseUtil.getDatabaseInstance();
			cursor = db.rawQuery(GET_REDEEM_TYPE, new String[]{EventEdgeApplication.EVENT_ID, String.valueOf(taskId)});
			// Redeem type 3 is only listed when the event setting enables it
			boolean enableSnowShoeGamification = EventSettings.getInt("snow_shoe_for_gamification", EventEdgeApplication.EVENT_ID) == 1 ? true : false;
			// Each kept row becomes a map keyed by the redeem type id, name and description
			// constants.
			if (cursor.moveToFirst()) {
				do {
					if (enableSnowShoeGamification || !String.valueOf(cursor.getInt(cursor.getColumnIndex(GMFN_REDEEM_TYPE_ID))).equalsIgnoreCase("3")) {
						HashMap<String, String> mTypeMap = new HashMap<String, String>();
						mTypeMap.put(GMFN_REDEEM_TYPE_ID, String.valueOf(cursor.getInt(cursor.getColumnIndex(GMFN_REDEEM_TYPE_ID))));
						mTypeMap.put(GMFN_TYPE_NAME, cursor.getString(cursor.getColumnIndex(GMFN_TYPE_NAME)));
						mTypeMap.put(GMFN_TYPE_DESCRIPTION, cursor.getString(cursor.getColumnIndex(GMFN_TYPE_DESCRIPTION)));
						mTypeList.add(mTypeMap);
					}
				} while (cursor.moveToNext());
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			DatabaseUtil.closeResource(null, cursor);
		}
		return mTypeList;
	}

	/**
	 * Looks up the redeem code and points for a value entered on a task.
	 *
	 * @return the code id and point value, or null when nothing matches
	 */
	static HashMap<String, String> getPointValueList(String typeId, String value, int taskId) {
		// Only the first matching row is used. value must not be null, since it is upper-cased
		// before binding.
		HashMap<String, String> pointValueMap = new HashMap<String, String>();
		Cursor cursor = null;
		try {
			// Example: an entered abc12 is sent as ABC12 and matches a stored Abc12 for this task
			// and type.
			cursor = DatabaseUtil.getDatabaseInstance().rawQuery(GET_REDEEM_VALUE, new String[]{value.toUpperCase(), taskId + "", typeId});
			if (cursor.moveToFirst()) {
				pointValueMap.put(GMFN_REDEEM_CODE_ID, cursor.getInt(cursor.getColumnIndex(GMFN_REDEEM_CODE_ID)) + "");
				pointValueMap.put(GMFN_POINT_VALUE, cursor.getString(cursor.getColumnIndex(GMFN_POINT_VALUE)));

				return pointValueMap;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			
		} finally {
			DatabaseUtil.closeResource(null, cursor);
		}
		return null;
	}

	/**
	 * Unlike getPointValueList, returns an empty map instead of null when no code matches or the
	 * query fails, so callers must check for the keys.
	 */
	public static HashMap<String, Integer> getPointsByTask(String typeId, String taskId, String redeemCode) {
		HashMap<String, Integer> pointsMap = new HashMap<String, Integer>(2);
		Cursor cursor = null;
		try {
			SQLiteDatabase db = DatabaseUtil.getDatabaseInstance();
			cursor = db.rawQuery(GET_POINTS, new String[]{typeId, taskId, redeemCode});
			if (cursor.moveToFirst()) {
				pointsMap.put(GMFN_REDEEM_CODE_ID, cursor.getInt(cursor.getColumnIndex(GMFN_REDEEM_CODE_ID)));
				pointsMap.put(GMFN_POINT_VALUE, cursor.getInt(cursor.getColumnIndex(GMFN_POINT_VALUE)));

			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			DatabaseUtil.closeResource(null, cursor);
		}
		return pointsMap;
	}

	/**
	 * Deletes every completed-task row of the event.
	 */
	public static void clearCompletedTask(String eventID) {
		try {
			DatabaseUtil.getDatabaseInstance().delete("gmfn_completed_tasks", "fk_event_id=?", new String[]{eventID});
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Deletes the bonus log rows of the event; bonus rule log rows are left in place.
	 */
	public static void clearBonuses(String eventId) {
		try {
			DatabaseUtil.getDatabaseInstance().delete("gmfn_bonus_redeem_log", "fk_event_id=?", new String[]{eventId});
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * The event id for each row comes from the row's own fk_event_id field, not from the eventId
	 * argument.
	 */
	public static void insertBonusPoints(JSONArray bonusData, String eventId) {
		SQLiteStatement statement = null;
		if (bonusData != null && bonusData.length() > 0) {
			try {
				SQLiteDatabase db = DatabaseUtil.getDatabaseInstance();
				statement = db.compileStatement(INSERT_BONUS);
				for (int i = 0; i < bonusData.length(); i++) {
					try {
						JSONObject obj = bonusData.optJSONObject(i);

						statement.bindString(1, obj.optString("gmfn_log_id"));
						statement.bindString(2, obj.optString("fk_event_id"));
						statement.bindString(3, obj.optString("point_value"));
						statement.bindString(4, obj.optString("remark"));
						statement.bindString(5, obj.optString("modified"));
						statement.bindString(6, obj.optString("status"));
						statement.execute();

					} catch (Exception ex) {
					}
					statement.clearBindings();
				}
			} catch (DbException e) {
				e.printStackTrace();
			} finally {
				DatabaseUtil.closeResource(statement, null);
			}
		}
	}

	/**
	 * Synced bonus rule log rows; the completedOn field fills the completed column, and no uid is
	 * written.
	 */
	public static void insertBonusRulePoints(JSONArray bonusData, String eventId) {
		SQLiteStatement statement = null;
		if (bonusData != null && bonusData.length() > 0) {
			try {
				SQLiteDatabase db = DatabaseUtil.getDatabaseInstance();
				statement = db.compileStatement(INSERT_BONUS_RULES);
				for (int i = 0; i < bonusData.length(); i++) {
					try {
						JSONObject obj = bonusData.optJSONObject(i);

						statement.bindString(1, obj.optString("bonus_rule_redeem_log_id"));
						statement.bindString(2, obj.optString("fk_event_id"));
						statement.bindString(3, obj.optString("fk_bonus_rule_id"));
						statement.bindString(4, obj.optString("completedOn"));
						statement.bindString(5, obj.optString("modified"));
						statement.bindString(6, obj.optString("status"));
						statement.bindString(7, obj.optString("fk_profile_id"));
						statement.execute();

					} catch (Exception ex) {
					}
					statement.clearBindings();
				}
			} catch (DbException e) {
				e.printStackTrace();
			} finally {
				DatabaseUtil.closeResource(statement, null);
			}
		}
	}

	/**
	 * Writes a bonus rule earned on the device: uid serves as both log id and uid, completeTime
	 * fills completed and modified, and status A makes the row count in earned_count of
	 * GET_BONUS_RULE_DETAIL.
	 */
	static void insertBonusRulePoint(final String bonusRuleId, final String completeTime, final String uid) {
		SQLiteStatement statement = null;

		try {
			SQLiteDatabase db = DatabaseUtil.getDatabaseInstance();
			statement = db.compileStatement(INSERT_BONUS_RULE);
			try {
				statement.bindString(1, uid);
				statement.bindString(2, EventEdgeApplication.EVENT_ID);
				statement.bindString(3, bonusRuleId);
				statement.bindString(4, completeTime);
				statement.bindString(5, completeTime);
				statement.bindString(6, "A");
				statement.bindString(7, EventEdgeApplication.PROFILE_ID);

				statement.bindString(8, uid);
				statement.execute();
			} catch (Exception ex) {
				ex.printStackTrace();
			}

		} catch (DbException e) {
			e.printStackTrace();
		} finally {
			DatabaseUtil.closeResource(statement, null);
		}
	}


	/**
	 * Appends the rules of one master rule that can be awarded now to earnedList and returns it. A
	 * null list is created only when rows exist, so null in with no rows gives null back. For each
	 * row the count checked against max_limit is this profile's earned_count, or the shared master
	 * counter when min_limit is above 0.
	 */
	public static ArrayList<CroutonUtil.BonusRule> getEarnedBonusByRule(int earnedRuleId,  String attribute, CroutonUtil.RuleMatch matchType,
			ArrayList<CroutonUtil.BonusRule> earnedList) {

		Cursor cursor = null;
		try {
			SQLiteDatabase db = DatabaseUtil.getDatabaseInstance();
			
			cursor = db.rawQuery(GET_BONUS_RULE_DETAIL, new String[] { EventEdgeApplication.EVENT_ID, EventEdgeApplication.PROFILE_ID, EventEdgeApplication.EVENT_ID, earnedRuleId+"", EventEdgeApplication.EVENT_ID });
			if (cursor.moveToFirst()) { 
				if (earnedList == null)
					earnedList = new ArrayList<CroutonUtil.BonusRule>(cursor.getCount());
				cursor.moveToFirst();
				String currentAttribute = null;
				boolean contains = !TextUtils.isEmpty(attribute);
				int ruleAttributeCol = cursor.getColumnIndex("attribute");
				int count;
				int maxLimit;
				int minLimit;
				boolean canAdd;
				int maxLimitCol = cursor.getColumnIndex("max_limit");
				int earnCol = cursor.getColumnIndex("earned_count");
				int ruleIdCol = cursor.getColumnIndex("bonus_rule_id");
				int pointCol = cursor.getColumnIndex("point_value");
				int minLimitCol = cursor.getColumnIndex("min_limit");
				int counterCol = cursor.getColumnIndex("count");
				int masterRuleCol =  cursor.getColumnIndex("fk_rule_master_id");
				do {
					canAdd = false;
					// -1 in max_limit means the rule has no upper limit.
					maxLimit = cursor.getInt(maxLimitCol);
					count = cursor.getInt(earnCol);
					minLimit =  cursor.getInt(minLimitCol);
					int totalCount = cursor.getInt(counterCol);
					if (minLimit > 0) {
						count = totalCount;
					}
					
					if (maxLimit != -1) {
						// Example: max_limit 5 with count 5 gives 0, so the rule is skipped; count
						// 4 gives 1 and it passes.
						if ((maxLimit - count) > 0)
							canAdd = true;
					} else // no max limit
						canAdd = true;
						
					// With an attribute given, a rule passes when its own attribute is empty, or
					// matches by word sequence for Contains, or by exact equality otherwise.
					if (canAdd && contains) {
						canAdd = false;
						currentAttribute = cursor.getString(ruleAttributeCol);
						
						if (TextUtils.isEmpty(currentAttribute) || (matchType == CroutonUtil.RuleMatch.Contains ? attributeMatch(attribute, currentAttribute) : currentAttribute.equals(attribute)))
							canAdd = true;
					} 
					
					
					if (canAdd) {
						CroutonUtil.BonusRule rule = new CroutonUtil.BonusRule();
						rule.id = cursor.getString(ruleIdCol);
						rule.point = cursor.getInt(pointCol);
						// Points are then set by the min_limit check: with min_limit 3, a counter
						// of 1 gives 1+1=2 below 3 and a point value of 0, while a counter of 2
						// reaches 3 and keeps the full points.
						rule.masterRuleId = cursor.getInt(masterRuleCol);
						
						if (minLimit == 0 || (totalCount+1) >= minLimit)
							rule.point = cursor.getInt(pointCol);
						else
							rule.point = 0;
						// With both a min and a max limit, add only while the total count stays within the max
						if (minLimit <= 0 || maxLimit == -1 || (count+1) <= maxLimit) {
							// Rules that pass are still added with 0 points while below min_limit.
							earnedList.add(rule);
						}
						
						// For rule master 9 only the first matching rule is taken
						if (earnedRuleId == 9 && earnedList.size() == 1)
							break;
					}
				} while (cursor.moveToNext());
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			DatabaseUtil.closeResource(null, cursor);
		}
		return earnedList;
	}
	
	/**
	 * Returns true when the words of matchWith appear as a consecutive run in attribute. attribute
	 * loses newlines, the listed punctuation and case before being split on single spaces, and
	 * words are compared ignoring case.
	 */
	private static boolean attributeMatch(String attribute, String matchWith) {
		attribute = attribute.replaceAll("\n", " ").replaceAll("[.!,'\";:]", "").toLowerCase();
		List<String> matchList = Arrays.asList(attribute.split(" "));
		String[] attrArray = matchWith.trim().split(" ");
		boolean match = false;
		int index  = 0;
		for (int listIndex = 0; listIndex < matchList.size(); listIndex++) {
			if (index == attrArray.length)
				break;
			if (matchList.get(listIndex).trim().equalsIgnoreCase(attrArray[index])) {
				index++;
				if (index == attrArray.length) {
					match = true;
					break;
				}
			} else if (index != 0)  {
				//Shift the previously matched string, for the possible match in next index
				listIndex--;
				// Example: attribute Great great session! with matchWith great session. Word 0
				// matches; word 1 fails against session, so the step back retries word 1 as a new
				// start, it matches, word 2 matches session and the result is true.
				index = 0;
			}
		}
		return match;
	}
	
		/**
		 * Replaces the log id of the row found by uid with the given value; uid is kept, so the
		 * row can still be found later.
		 */
		public static void updateBonusRuleId(String uid, String bonusRuleId) {
		SQLiteStatement statement = null;
		
		try {
			SQLiteDatabase db = DatabaseUtil.getDatabaseInstance();
			statement = db.compileStatement(UPDATE_BONUS_RULE_LOG_ID);
			
			statement.bindString(1, bonusRuleId);		
			statement.bindString(2, uid);
			statement.execute(); 
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			DatabaseUtil.closeResource(statement, null);
		}
	}

	/**
	 * Removes the row through the uid that insertBonusRulePoint stored.
	 */
	public static void deleteBonusRuleId(String uid) {
		try {

			DatabaseUtil.getDatabaseInstance().delete("gmfn_bonus_rule_redeem_log", "uid=?", new String[]{uid});
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Columns are read by position, so the SELECT order of GET_DETAIL must not change. Returns
	 * null when no row matches or the query fails.
	 */
	static GamificationVO getGamificationVO(String id) {
		GamificationVO gmVO = null;
		Cursor cursor = null;
		try {
			SQLiteDatabase db = DatabaseUtil.getDatabaseInstance();
			cursor = db.rawQuery(GET_DETAIL, new String[]{ id, id });
			if (cursor.moveToFirst()) {
				gmVO = new GamificationVO();
				gmVO.setGmfn_task_id(cursor.getInt(0));
				gmVO.setTask_name(cursor.getString(1));
				gmVO.setTask_description(cursor.getString(2));
				gmVO.setImage(cursor.getString(3));
				gmVO.setStart_time(cursor.getString(4));
				gmVO.setEnd_time(cursor.getString(5));
				gmVO.setFeatured(cursor.getString(6));
				gmVO.setPoint_value(cursor.getString(7));
				gmVO.setFromCompleted(CommonUtil.toBoolean(cursor.getString(8)));
				gmVO.setCompletedOn(cursor.getString(9));
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			DatabaseUtil.closeResource(null, cursor);
		}
		return gmVO;
	}

	/**
	 * Keeps the larger of the stored and server counts, except that a server count of 0 resets to
	 * 0. Example: stored 4 and server 2 writes 4; stored 4 and server 0 writes 0.
	 */
	public static void saveBonusRuleMasterCount(JSONArray bonusCount) {
		SQLiteStatement statement = null;
		try {
			SQLiteDatabase db = DatabaseUtil.getDatabaseInstance();
			statement = db.compileStatement(INSERT_BONUS_RULE_MASTER_COUNT);
			for (int index = 0; index < bonusCount.length(); index++) {
				JSONObject obj = bonusCount.optJSONObject(index);
				if (obj != null) {
					int countInDB = getMasterRuleCount(obj.optString("fk_bonus_rule_master_id"), obj.optString("fk_event_id"));
					int countInServer = obj.optInt("count");
					if (countInServer == 0) {
						countInDB = 0;
					}
					statement.bindString(1, obj.optString("count_id"));
					statement.bindString(2, obj.optString("fk_event_id"));
					statement.bindString(3, obj.optString("fk_bonus_rule_master_id"));
					statement.bindLong(4, Math.max(countInDB, countInServer));
					statement.bindString(5, obj.optString("modified"));
					statement.bindString(6, obj.optString("status"));
					statement.execute();
					statement.clearBindings();
				}
			}
		} catch (DbException e) {
			e.printStackTrace();
		} finally {
			DatabaseUtil.closeResource(statement, null);
		}
	}

	/**
	 * Returns the count of this master rule in the given event, or 0 when none exists or the
	 * query fails.
	 */
	private static int getMasterRuleCount(String masterRuleId, String eventId) {
		// Only the first matching row is read.
		int count = 0;
		Cursor cursor = null;
		try {
			SQLiteDatabase db = DatabaseUtil.getDatabaseInstance();
			cursor = db.rawQuery("SELECT count FROM gmfn_bonus_rule_master_count WHERE fk_bonus_rule_master_id=? AND fk_event_id=?",
					new String[]{String.valueOf(masterRuleId), eventId});
			if (cursor.moveToFirst()) {
				count = cursor.getInt(0);
			}
		} catch (DbException e) {
			e.printStackTrace();
		} finally {
			DatabaseUtil.closeResource(null, cursor);
		}
		return count;
	}
	
	/**
	 * Adds one to the counter when a row exists; otherwise inserts one with count 1, a null
	 * count_id, the empty-date constant as modified and status A.
	 */
	static void increaseMasterConsumeCount(String masterRuleId, String eventId) {
		SQLiteStatement statement = null;
		Cursor cursor = null;
		try {
			SQLiteDatabase db = DatabaseUtil.getDatabaseInstance();
			cursor = db.rawQuery("SELECT count FROM gmfn_bonus_rule_master_count WHERE fk_bonus_rule_master_id=? AND fk_event_id=?", new String[] { masterRuleId, eventId });
			if (cursor.moveToFirst()) {
				statement = db.compileStatement(INCREASE_MASTER_RULE_COUNTER);
				statement.bindString(1, String.valueOf(masterRuleId));
				statement.bindString(2, eventId);
				statement.execute();
			} else {
				// The new row's event comes from EventEdgeApplication.EVENT_ID.
				statement = db.compileStatement(INSERT_BONUS_RULE_MASTER_COUNT);
				statement.bindNull(1);
				statement.bindString(2, EventEdgeApplication.EVENT_ID);
				statement.bindString(3, masterRuleId);
				statement.bindString(4, "1");
				statement.bindString(5, Constants.EMPTY_DATE_STR);
				statement.bindString(6, "A");
				statement.execute();
			}
			if (cursor != null)
				cursor.close();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DatabaseUtil.closeResource(statement, null);
		}
	}

	/**
	 * Only raises a counter, never lowers it, and never creates one: with no row the stored count
	 * reads as 0, but the UPDATE finds nothing. Example: stored 3 and count 5 writes 5; count 2
	 * does nothing.
	 */
	public static void updateMasterConsumeCount(String masterRuleId, int count, String eventId) {
		SQLiteStatement statement = null;
		try {
			SQLiteDatabase db = DatabaseUtil.getDatabaseInstance();
			int countInDB = getMasterRuleCount(String.valueOf(masterRuleId), eventId);
			if (count > countInDB) {
				statement = db.compileStatement(UPDATE_MASTER_RULE_COUNTER);
				statement.bindString(1, String.valueOf(count));
				statement.bindString(2, masterRuleId);
				statement.bindString(3, eventId);
				statement.execute();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DatabaseUtil.closeResource(statement, null);
		}
	}

	/**
	 * tableName must have an fk_event_id column. After the delete, it resets the last-modified
	 * value that CommonsDAO keeps for that table and event.
	 */
	public static void clearGamificationData(String tableName, String eventId) {
		try {

			DatabaseUtil.getDatabaseInstance().delete(tableName, "fk_event_id=?", new String[]{eventId});
			CommonsDAO.resetLastModified(tableName, eventId);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Returns null when the task is not found; when it is found but has no answer rows, the answer
	 * list stays null rather than empty.
	 */
	public static GamificationVO getProductQuestionDetails(String taskId) {
		Cursor cursor = null;
		GamificationVO gmVO = null;
		try {			
			gmVO = getGamificationVO(taskId);
			if (gmVO !=  null) {
				SQLiteDatabase db = DatabaseUtil.getDatabaseInstance();
				cursor = db.rawQuery(GET_PRODUCT_QUEST_ANSWERS, new String[] { taskId });
				if (cursor.moveToFirst()) {
					do {
						GMProductQuestionAnsVO ansVO = new GMProductQuestionAnsVO();
						ansVO.setCodeId(cursor.getString(0));
						ansVO.setDesc(cursor.getString(1));
						ansVO.setPoint(cursor.getString(2));
						if (gmVO.getProductAnswersList() == null) {
							gmVO.setProductAnswersList(new ArrayList<GMProductQuestionAnsVO>());
						}
						gmVO.getProductAnswersList().add(ansVO);	
					} while (cursor.moveToNext());
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			DatabaseUtil.closeResource(null, cursor);
		}
		return gmVO;
	}

	/**
	 * True only when aux1 equals S ignoring case; a missing row, an empty value or a database
	 * error all give false.
	 */
	public static boolean isPrivateSnowShoeTask(String taskId) {
		Cursor c = null;
		try {
			c = DatabaseUtil.getDatabaseInstance().rawQuery(IS_PRIVATE_SNOWSHOE_TASK,
					new String[]{taskId, EventEdgeApplication.EVENT_ID});

			if (c.moveToFirst() && !TextUtils.isEmpty(c.getString(0))) {
				if (c.getString(0).equalsIgnoreCase("S")) {
					return true;
				}
			}
		} catch (DbException e) {
			e.printStackTrace();
		} finally {
			DatabaseUtil.closeResource(null, c);
		}
		return false;
	}
}
