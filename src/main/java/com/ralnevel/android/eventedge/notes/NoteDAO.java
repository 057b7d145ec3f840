/*
 * Stores per-event notes in the local SQLCipher table event_notes, keyed by event, feature and
 * row, and sends saves and deletes made here to the server as JSON requests placed on the
 * dispatcher queue through QueueDAO. saveNote writes a note and queues it with postNote, while
 * saveNotes writes rows taken from a JSON array and queues nothing. getNotes builds the displayed
 * list: the general note (feature 0, row 0) first, then the notes of each agenda, people or
 * exhibitor module listed on the event home page. Deletion removes rows locally first and then
 * queues either a delete_all flag or a map of feature id to row ids.
 */
package com.ralnevel.android.eventedge.notes;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.flurry.android.FlurryAgent;
import com.ralnevel.android.analytics.api.AnalyticsUtil;
import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.appstrings.AppStringsDAO;
import com.ralnevel.android.eventedge.dashboard.DashBoardActivity;
import com.ralnevel.android.eventedge.dispatcher.QueueDAO;
import com.ralnevel.android.eventedge.schedule.LableValue;
import com.ralnevel.android.eventedge.schedule.ScheduleDAO;
import com.ralnevel.android.eventedge.social.AccountsAPI;
import com.ralnevel.android.eventedge.util.DateUtil2;
import com.ralnevel.android.eventedge.util.EventSettings;
import com.ralnevel.android.storage.DatabaseUtil;
import com.ralnevel.android.storage.DbException;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteStatement;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NoteDAO {

	/**
	 * Appended last to each per-module notes query, so the newest notes come first within a
	 * module's section.
	 */
	private static final String ORDER_BY = " ORDER BY en.modified DESC ";
	/**
	 * Both placeholders are bound to the same %text% pattern built in getNotes. The clause starts
	 * with AND because it follows the status filter.
	 */
	private static final String WHERE_SEARCH = " AND (notes LIKE ? OR title LIKE ?) ";

	private static final String IS_ALREADY_NOTE_ADDED = "SELECT fk_row_id FROM event_notes WHERE fk_event_id = ? AND fk_feature_id = ? AND fk_row_id = ?";
	/**
	 * Placeholders in order: event, feature, row, note text, modified time, status.
	 */
	private static final String INSERT_NOTE = "INSERT OR REPLACE INTO event_notes (fk_event_id, fk_feature_id, fk_row_id, notes, modified, status) values(?,?,?,?,?,?)";
	/**
	 * Only rows with status 'A' are returned. Callers read only column 0, the note text.
	 */
	private static final String GET_NOTE = "SELECT notes, modified FROM event_notes WHERE fk_event_id = ? AND fk_feature_id = ? AND fk_row_id =? AND status = 'A'";

	/**
	 * getNotes binds feature 0 and row 0 here to fetch the general note.
	 */
	private static final String GENERAL_NOTE = "SELECT notes, en.modified FROM event_notes en WHERE en.fk_event_id = ? AND en.fk_feature_id = ? AND en.fk_row_id = ? AND status = 'A'";

	/**
	 * Each detail query returns one column aliased title, so getFeatureWiseBasicInfoForNote can
	 * read it by name whichever table it comes from.
	 */
	private static final String GET_SCHEDULE_DETAIL = "SELECT agenda_title AS title FROM event_agendas WHERE agenda_id = ? AND status = 'A' " + " ";

	private static final String GET_SPEAKER_DETAIL = "SELECT first_name || ' ' || last_name AS title FROM event_people WHERE person_id = ? AND status = 'A' " + " ";

	private static final String GET_EXHIBITOR_DETAIL = "SELECT exhibitor_name AS title FROM event_exhibitors WHERE exhibitor_id = ? AND status = 'A' " + " ";

	/**
	 * Matches feature ids 1, 4 and 8 and the ranges 1001–2000, 4001–5000 and 8001–9000. DISTINCT
	 * keeps a module listed twice from producing duplicate sections, and the ORDER BY puts the
	 * sections in menu-title order.
	 */
	private static final String GET_MODULE_LIST = "SELECT DISTINCT fk_feature_id, listing_menu_title FROM event_home_page ehp WHERE ehp.fk_event_id = ? AND ((ehp.fk_feature_id = 1 OR ehp.fk_feature_id BETWEEN 1001 AND 2000) OR (ehp.fk_feature_id = 4 OR ehp.fk_feature_id BETWEEN 4001 AND 5000) OR (ehp.fk_feature_id = 8 OR ehp.fk_feature_id BETWEEN 8001 AND 9000)) AND ehp.status ='A' ORDER BY listing_menu_title ";

	/**
	 * The title comes from a correlated subquery, so a note whose agenda row is missing or
	 * inactive still appears, with a null title. Columns 0–3 are row id, note text, modified and
	 * title, which getNotes reads by index.
	 */
	private static final String GET_AGENDA_NOTES = "SELECT en.fk_row_id, notes, en.modified " + " , (SELECT agenda_title FROM event_agendas " + "WHERE agenda_id = en.fk_row_id AND event_agendas.status = 'A') AS title " + "FROM event_notes en " + " WHERE en.fk_event_id = ? " + "AND en.fk_feature_id = ? AND en.status = 'A' ";
	private static final String GET_SPEAKER_NOTES = "SELECT en.fk_row_id, notes, en.modified " + " , (SELECT first_name || ' ' || last_name FROM event_people " + "WHERE person_id = en.fk_row_id AND event_people.status = 'A') AS title " + " FROM event_notes en " + " WHERE en.fk_event_id = ? " + "AND en.fk_feature_id = ? AND en.status = 'A' ";
	private static final String GET_EXHIBITOR_NOTES = "SELECT en.fk_row_id, notes, en.modified " + " , (SELECT exhibitor_name FROM event_exhibitors " + "WHERE exhibitor_id = en.fk_row_id AND event_exhibitors.status = 'A') AS title " + " FROM event_notes en " + " WHERE en.fk_event_id = ? " + "AND en.fk_feature_id = ? AND en.status = 'A' ";

	/**
	 * This method stores notes message in local db.
	 * 
	 * @param context
	 * @param note
	 * @param featureId
	 * @param rowId
	 */
	static void saveNote(Context context, String note, int featureId, int rowId) {
		SQLiteStatement sqLiteStatement = null;
		try {

			// The timestamp is read once and used for both the local row and the queued request,
			// so the two carry the same modified value.
			String modified = ScheduleDAO.getEventCurrentTime();
			sqLiteStatement = DatabaseUtil.getDatabaseInstance().compileStatement(INSERT_NOTE);
			sqLiteStatement.bindString(1, EventEdgeApplication.EVENT_ID);
			sqLiteStatement.bindString(2, String.valueOf(featureId));
			sqLiteStatement.bindString(3, String.valueOf(rowId));
			sqLiteStatement.bindString(4, note);
			sqLiteStatement.bindString(5, modified);
			// Status 'A' makes the row visible to GET_NOTE and to the notes list queries.
			sqLiteStatement.bindString(6, "A");
			sqLiteStatement.execute();

			// Reached only when every earlier step in the try returned normally. If getting the
			// database throws DbException, nothing is queued.
			postNote(context, String.valueOf(featureId), String.valueOf(rowId), note, modified, "saveNotes");

		} catch (DbException e) {
			e.printStackTrace();
		} finally {
			DatabaseUtil.closeResource(sqLiteStatement, null);
		}
	}

	/**
	 * This method stores notes message in local db.
	 * 
	 * @param jsonArray
	 */
	public static void saveNotes(JSONArray jsonArray) {
		SQLiteStatement sqLiteStatement = null;
		try {

			// Compiled once and reused for every array element.
			sqLiteStatement = DatabaseUtil.getDatabaseInstance().compileStatement(INSERT_NOTE);

			for (int index = 0; index < jsonArray.length(); index++) {
				JSONObject jsonObject = jsonArray.optJSONObject(index);
				// optString gives an empty string for a missing key, so an incomplete element is
				// still written, with empty fields.
				sqLiteStatement.bindString(1, jsonObject.optString("fk_event_id"));
				sqLiteStatement.bindString(2, jsonObject.optString("fk_feature_id"));
				sqLiteStatement.bindString(3, jsonObject.optString("fk_row_id"));
				sqLiteStatement.bindString(4, jsonObject.optString("notes"));
				sqLiteStatement.bindString(5, jsonObject.optString("modified"));
				sqLiteStatement.bindString(6, jsonObject.optString("status"));
				sqLiteStatement.execute();
				// Clears the bindings so no value from one element carries over to the next.
				sqLiteStatement.clearBindings();

			}
		} catch (DbException e) {
			e.printStackTrace();
		} finally {
			DatabaseUtil.closeResource(sqLiteStatement, null);
		}
	}

	/**
	 * This method returns note message .
	 * 
	 * @param featureId
	 * @param rowId
	 * @return
	 */
	static String getNote(int featureId, int rowId) {
		// Stays empty when there is no active note or when the query fails.
		String note = "";
		Cursor cursor = null;
		try {
			cursor = DatabaseUtil.getDatabaseInstance().rawQuery(GET_NOTE, new String[] { EventEdgeApplication.EVENT_ID, String.valueOf(featureId), String.valueOf(rowId) });
			if (cursor.moveToFirst()) {
				note = cursor.getString(0);
			}

		} catch (DbException e) {
			e.printStackTrace();
		} finally {
			DatabaseUtil.closeResource(null, cursor);
		}
		return note;

	}

	/**
	 * This method post json data of note to server.
	 * 
	 * @param context
	 * @param featureId
	 * @param rowId
	 * @param note
	 * @param modified
	 * @param activityName
	 */

	public static void postNote(Context context, String featureId, String rowId, String note, String modified, String activityName) {
		// Starts from the common request object and adds the note fields to it.
		JSONObject jsonObject = AccountsAPI.getEERequestJSONObject();

		try {
			jsonObject.put("feature_id", featureId);
			jsonObject.put("row_id", rowId);
			jsonObject.put("notes", note);
			jsonObject.put("modified", modified);
			// Queued with request type event_notes. saveNote passes "saveNotes" as the activity
			// name.
			QueueDAO.addToQueue(context, jsonObject, "event_notes", activityName);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * This method returns formatted generic note info.
	 * 
	 * @param featureId
	 * @param rowId
	 * @return
	 */
	static String getFormattedNote(Context context, int featureId, int rowId) {

		// The result stays an empty string when there is no active note for this feature and row.
		StringBuilder stringBuilder = new StringBuilder();
		Cursor cursor = null;
		try {
			cursor = DatabaseUtil.getDatabaseInstance().rawQuery(GET_NOTE, new String[] { EventEdgeApplication.EVENT_ID, String.valueOf(featureId), String.valueOf(rowId) });
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				// The result is the title, a blank line, then the text. For example, title Keynote
				// and note Bring slides give "Keynote\n\nBring slides".
				stringBuilder.append(getFeatureWiseBasicInfoForNote(context, featureId, String.valueOf(rowId))).append("\n\n").append(cursor.getString(0));

			}
		} catch (DbException e) {
			e.printStackTrace();
		} finally {
			DatabaseUtil.closeResource(null, cursor);
		}
		return stringBuilder.toString();
	}

	/**
	 * This method returns formatted notes info which are to be shared.
	 * 
	 * @param selectedNotesArray
	 * @return
	 */
	static String getSelectedFormattedNotesToShare(ArrayList<NoteVO> selectedNotesArray) {

		StringBuilder stringBuilder = new StringBuilder();
		if (selectedNotesArray == null || selectedNotesArray.size() == 0) {
			return "";
		}
		// Every entry is formatted, whatever its isSelected flag. For example, notes A/x and B/y
		// give "A\n\nx\n\n---\n\nB\n\ny\n\n---\n\n".
		for (int i = 0; i < selectedNotesArray.size(); i++) {

			NoteVO noteVO = selectedNotesArray.get(i);
			stringBuilder.append(noteVO.getTitle()).append("\n\n").append(noteVO.getNote()).append("\n\n").append("---").append("\n\n");
		}

		return stringBuilder.toString();
	}

	/**
	 * This method ask server to delete selected notes.
	 * 
	 * @param selectedNotesArray
	 */
	static void requestToDeleteSelectedNotes(Context context, ArrayList<NoteVO> selectedNotesArray, boolean isUnfiltered) {

		if (selectedNotesArray == null || selectedNotesArray.size() == 0) {
			return;
		}

		boolean isAllNotesToDelete = false;
		int selectedCount = 0;
		// -1 matches no feature id, so the first selected note always opens a new group.
		int previousFeatureId = -1;
		JSONArray rowIds = null;
		JSONObject rowsForFeatureJsonObject = new JSONObject();
		ArrayList<LableValue> arrayList = new ArrayList<>();
		for (int i = 0; i < selectedNotesArray.size(); i++) {

			NoteVO noteVO = selectedNotesArray.get(i);
			if (noteVO.isSelected()) {
				selectedCount++;
				// A new array starts only when the feature id differs from the previous selected
				// note's. Grouping therefore depends on each feature's notes being adjacent, as
				// getNotes lists them. For example, features 1, 1, 4 with rows 10, 11, 20 give
				// {"1":[10,11],"4":[20]}.
				if (previousFeatureId != noteVO.getFeatureId()) {
					rowIds = new JSONArray();
					rowIds.put(noteVO.getRowId());
					try {
						rowsForFeatureJsonObject.put(String.valueOf(noteVO.getFeatureId()), rowIds);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					previousFeatureId = noteVO.getFeatureId();
				} else {
					rowIds.put(noteVO.getRowId());
				}

				// Collects a feature-and-row pair for each selected note, for the local deletion.
				arrayList.add(new LableValue(String.valueOf(noteVO.getFeatureId()), String.valueOf(noteVO.getRowId())));
			}
		}

		// Delete-all is chosen only when every entry of the unfiltered list is selected. The
		// request then carries delete_all instead of the per-feature row map, and the event's
		// local notes are deleted.
		if (isUnfiltered && selectedCount == selectedNotesArray.size()) {
			isAllNotesToDelete = true;
		}

		JSONObject jsonObject = AccountsAPI.getEERequestJSONObject();
		try {
			// The delete request carries the event's current time as its modified value.
			jsonObject.put("modified", ScheduleDAO.getEventCurrentTime());

			if (isAllNotesToDelete) {
				jsonObject.put("delete_all", "1");
				// Local rows are deleted before the request is queued. The local delete methods
				// catch their own failures, so the request is queued even if the local delete
				// fails.
				deleteAllNotesLocally();
			} else {
				jsonObject.put("data", rowsForFeatureJsonObject);
				deleteSelectedNotesLocally(arrayList);
			}

			// Queued with the same request type as saves, using the activity name deleteNotes.
			QueueDAO.addToQueue(context, jsonObject, "event_notes", "deleteNotes");

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * This method deletes selected notes from local db.
	 * 
	 * @param selectedNotesArray
	 */
	private static void deleteSelectedNotesLocally(ArrayList<LableValue> selectedNotesArray) {

		if (selectedNotesArray == null || selectedNotesArray.size() == 0) {
			return;
		}

		try {
			SQLiteDatabase database = DatabaseUtil.getDatabaseInstance();
			LableValue lableValue;
			for (int i = 0; i < selectedNotesArray.size(); i++) {
				lableValue = selectedNotesArray.get(i);
				// The label holds the feature id and the value holds the row id, as filled by
				// requestToDeleteSelectedNotes. Matching rows are removed whatever their status.
				// An exception stops the remaining deletes.
				database.delete("event_notes", "fk_feature_id = ? AND fk_row_id = ? AND fk_event_id = ?", new String[] { lableValue.getLable(), lableValue.getValue(), EventEdgeApplication.EVENT_ID });
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DatabaseUtil.closeResource(null, null);
		}
	}

	/**
	 * This method deletes all notes from local db.
	 */
	private static void deleteAllNotesLocally() {

		try {
			// Removes every note of the current event, including the general note.
			DatabaseUtil.getDatabaseInstance().delete("event_notes", "fk_event_id = ?", new String[] { EventEdgeApplication.EVENT_ID });
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DatabaseUtil.closeResource(null, null);
		}
	}

	/**
	 * This method returns formatted info of note.
	 * 
	 * @param featureId
	 * @param rowId
	 * @return
	 */
	private static String getFeatureWiseBasicInfoForNote(Context context, int featureId, String rowId) {

		String infoString = null;
		// The general note needs no lookup and takes its title from app string 1006.
		if (featureId == 0) {
			return AppStringsDAO.getAppString(context, 1006);
		}

		Cursor cursor = null;

		try {
			String query = "";
			SQLiteDatabase database = DatabaseUtil.getDatabaseInstance();
			// The feature is matched either by its base id or by checkExtraModule against that
			// base, and the branch chosen decides which table supplies the title.
			if (featureId == 1 || DashBoardActivity.checkExtraModule(featureId, 1)) {
				query = GET_SCHEDULE_DETAIL;
			} else if (featureId == 4 || DashBoardActivity.checkExtraModule(featureId, 4)) {
				query = GET_SPEAKER_DETAIL;
			} else if (featureId == 8 || DashBoardActivity.checkExtraModule(featureId, 8)) {
				query = GET_EXHIBITOR_DETAIL;
			}
			cursor = database.rawQuery(query, new String[] { String.valueOf(rowId) });

			cursor.moveToFirst();
			// When no row matches, getString throws, and the catch leaves the result null.
			infoString = cursor.getString(cursor.getColumnIndex("title"));
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DatabaseUtil.closeResource(null, cursor);
		}
		return infoString;
	}

	/**
	 * This method log flurryevent on basis of value added in notes or not.
	 * 
	 * @param eventId
	 * @param featureId
	 * @param rowId
	 * @return isAddFlurryEvent
	 */
	static boolean trackNoteAddedEvent(String eventId, int featureId, int rowId) {
		boolean isAddFlurryEvent = false;

		Cursor cursor = null;
		try {
			// The existence check ignores status. The event is logged only while no row exists yet
			// for this event, feature and row, so it must run before the note is saved to count a
			// first note.
			cursor = DatabaseUtil.getDatabaseInstance().rawQuery(IS_ALREADY_NOTE_ADDED, new String[] { eventId, String.valueOf(featureId), String.valueOf(rowId) });
			if (!cursor.moveToFirst()) {
				// if no value added earlier
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("feature_id", String.valueOf(featureId));
				map.put("id", String.valueOf(rowId));// id=row_id

				// The same event name and parameters go to both analytics services.
				AnalyticsUtil.logEvent("AddNote", map);
				FlurryAgent.logEvent("AddNote", map);
			}

		} catch (DbException e) {
			e.printStackTrace();
		} finally {
			DatabaseUtil.closeResource(null, cursor);
		}
		return isAddFlurryEvent;
	}

	/**
	 * This method returns notes on basis of search text.
	 * 
	 * @param searchString
	 * @return
	 */
	static ArrayList<NoteVO> getNotes(Context context, String searchString) {

		ArrayList<NoteVO> notesList = new ArrayList<>();
		Cursor cursor = null, cursorModule = null;
		NoteVO noteVO;
		// Stored modified values are parsed with the database format and shown with the note
		// display format.
		SimpleDateFormat simpleDateFormat = DateUtil2.getDbDateParser();
		SimpleDateFormat outPutSimpleDateFormat = DateUtil2.getNoteDisplayDate();
		String header;
		int featureId;

		try {
			SQLiteDatabase database = DatabaseUtil.getDatabaseInstance();
			cursorModule = database.rawQuery(GET_MODULE_LIST, new String[] { EventEdgeApplication.EVENT_ID });
			// lest add general note at top
			cursor = database.rawQuery(GENERAL_NOTE, new String[] { EventEdgeApplication.EVENT_ID, String.valueOf(0), String.valueOf(0) });
			// The general note entry is always built. Its text and date are filled in only if a
			// saved note exists.
			noteVO = new NoteVO();
			noteVO.setFeatureId(0);
			noteVO.setRowId(0);
			noteVO.setTitle(AppStringsDAO.getAppString(context, 1006));
			noteVO.setHeader(AppStringsDAO.getAppString(context, 1005));
			if (cursor.moveToFirst()) {
				noteVO.setNote(cursor.getString(0));
				try {
					// If parsing fails, modified stays unset and the note is still listed.
					noteVO.setModified(outPutSimpleDateFormat.format(simpleDateFormat.parse(cursor.getString(1))));
				} catch (ParseException e) {
					e.printStackTrace();
				}
			}
			// The general note is matched in Java by a case-insensitive substring test on its
			// title or text, because it does not go through WHERE_SEARCH.
			if (!TextUtils.isEmpty(searchString)) {
				String lowerSearchString = searchString.toLowerCase();
				if (noteVO.getTitle().toLowerCase().contains(lowerSearchString) || noteVO.getNote().toLowerCase().contains(lowerSearchString)) {
					notesList.add(noteVO);
				}
			} else {
				notesList.add(noteVO);
			}

			if (!TextUtils.isEmpty(searchString)) {
				// The pattern is built only after the general-note check, which needs the plain
				// text. For example, "keynote" becomes "%keynote%".
				searchString = "%" + searchString.toLowerCase() + "%";
			}

			if (cursorModule.moveToFirst()) {
				cursorModule.moveToFirst();
				do {
					StringBuilder queryBuilder = new StringBuilder();
					featureId = cursorModule.getInt(0);
					// The setting key is per feature, for example hide_notes_in_4. Inside
					// do-while, continue jumps to moveToNext, so the next module is still read.
					if (EventSettings.getBoolean("hide_notes_in_" + featureId, EventEdgeApplication.EVENT_ID, false)) {
						// hide notes for this module so skip this module
						continue;
					} else {
						ArrayList<String> whereArgs = new ArrayList<>();

						header = cursorModule.getString(1);

						// whereArgs follows the placeholder order: event, feature, then the two
						// search patterns.
						if (DashBoardActivity.checkExtraModule(featureId, 1)) {

							queryBuilder.append(GET_AGENDA_NOTES);
							whereArgs.add(EventEdgeApplication.EVENT_ID);
							whereArgs.add(String.valueOf(featureId));
							if (!TextUtils.isEmpty(searchString)) {
								queryBuilder.append(WHERE_SEARCH);
								whereArgs.add(searchString);
								whereArgs.add(searchString);
							}

							// The cursor from the general note or the previous module is closed
							// before it is replaced.
							DatabaseUtil.closeResource(null, cursor);
							cursor = database.rawQuery(queryBuilder.append(ORDER_BY).toString(), whereArgs.toArray(new String[0]));
						} else if (DashBoardActivity.checkExtraModule(featureId, 4)) {

							queryBuilder.append(GET_SPEAKER_NOTES);
							whereArgs.add(EventEdgeApplication.EVENT_ID);
							whereArgs.add(String.valueOf(featureId));
							if (!TextUtils.isEmpty(searchString)) {
								queryBuilder.append(WHERE_SEARCH);
								whereArgs.add(searchString);
								whereArgs.add(searchString);
							}

							DatabaseUtil.closeResource(null, cursor);
							cursor = database.rawQuery(queryBuilder.append(ORDER_BY).toString(), whereArgs.toArray(new String[0]));
						} else if (DashBoardActivity.checkExtraModule(featureId, 8)) {
							queryBuilder.append(GET_EXHIBITOR_NOTES);
							whereArgs.add(EventEdgeApplication.EVENT_ID);
							whereArgs.add(String.valueOf(featureId));
							if (!TextUtils.isEmpty(searchString)) {
								queryBuilder.append(WHERE_SEARCH);
								whereArgs.add(searchString);
								whereArgs.add(searchString);
							}

							DatabaseUtil.closeResource(null, cursor);
							cursor = database.rawQuery(queryBuilder.append(ORDER_BY).toString(), whereArgs.toArray(new String[0]));
						}
						// Each row becomes one entry, with columns read by index in the order set
						// by the notes queries.
						if (cursor.moveToFirst()) {
							cursor.moveToFirst();
							do {
								noteVO = new NoteVO();
								noteVO.setFeatureId(featureId);
								noteVO.setRowId(cursor.getInt(0));
								noteVO.setNote(cursor.getString(1));

								try {
									noteVO.setModified(outPutSimpleDateFormat.format(simpleDateFormat.parse(cursor.getString(2))));
								} catch (ParseException e) {
									e.printStackTrace();
								}
								noteVO.setTitle(cursor.getString(3));
								// Every note of a module carries that module's menu title as its
								// header, which groups the list into sections.
								noteVO.setHeader(header);
								notesList.add(noteVO);
							}while(cursor.moveToNext());
						}
					}
				}while(cursorModule.moveToNext());
			}

		} catch (DbException e) {
			e.printStackTrace();
		} finally {
			// Only the last cursor assigned is closed here; each earlier cursor is closed
			// before it is replaced.
			DatabaseUtil.closeResource(null, cursor);
			DatabaseUtil.closeResource(null, cursorModule);
		}
		return notesList;

	}
}
