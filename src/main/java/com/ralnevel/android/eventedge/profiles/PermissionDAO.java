/*
 * Reports whether a block exists by checking acnt_profile_permissions for an active row (status 1)
 * that matches a from-profile, a for-profile and a permission id. All four public checks run the
 * same query with different arguments, and ADMIN ("-1") fills one of the profile slots for the
 * admin cases. If the query throws, the exception is printed and the check returns false; the
 * cursor is closed in every case.
 */
package com.ralnevel.android.eventedge.profiles;

import android.database.Cursor;

import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.storage.DatabaseUtil;

/**
 * The Class PermissionDAO.
 */
public class PermissionDAO {
	private static final String ADMIN = "-1";
	/**
	 * Only the presence of a row matters, and callers test it with moveToFirst.
	 */
	private static final String GET_ATTENDEE_PERMISSION_STATUS = "SELECT acnt_profile_permission_id "
			+ "FROM acnt_profile_permissions " + "WHERE from_profile_id = ?  " + "AND for_profile_id = ? "
			+ "AND fk_permission_id = ? " + "AND status = 1 ";

	// check all connection is block
	public static boolean isAllConnectionBlockByMe() {
		boolean isAllBlock = false;
		Cursor cursor = null;
		// The current profile is the from-profile and ADMIN is the for-profile, with permission id
		// 2, the same id isConnectionBlockForAttendee uses.
		String[] selectionArgs = { EventEdgeApplication.PROFILE_ID, ADMIN, String.valueOf(2) };
		try {
			cursor = DatabaseUtil.getDatabaseInstance().rawQuery(GET_ATTENDEE_PERMISSION_STATUS, selectionArgs);
			isAllBlock = cursor.moveToFirst();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DatabaseUtil.closeResource(null, cursor);
		}
		return isAllBlock;
	}

	public static boolean isConnectionBlockByAdmin() {
		boolean isAllBlock = false;
		Cursor cursor = null;
		// The order is reversed from isAllConnectionBlockByMe: ADMIN is the from-profile and the
		// current profile is the for-profile.
		String[] selectionArgs = { ADMIN, EventEdgeApplication.PROFILE_ID, String.valueOf(2) };
		try {
			cursor = DatabaseUtil.getDatabaseInstance().rawQuery(GET_ATTENDEE_PERMISSION_STATUS, selectionArgs);
			isAllBlock = cursor.moveToFirst();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DatabaseUtil.closeResource(null, cursor);
		}
		return isAllBlock;
	}

	public static boolean isConnectionBlockForAttendee(final String attendeeProfilId) {
		return isBlockForAttendee(String.valueOf(2), attendeeProfilId);
	}

	// check particular user is block (Chat block)
	public static boolean isChatBlockForAttendee(final String attendeeProfilId) {
		return isBlockForAttendee(String.valueOf(3), attendeeProfilId);
	}

	private static boolean isBlockForAttendee(final String permissionId, final String attendeeProfilId) {
		boolean isBlock = false;
		Cursor cursor = null;
		// The current profile is always the from-profile here, so this finds only blocks it set on
		// the given attendee.
		String[] selectionArgs = { EventEdgeApplication.PROFILE_ID, attendeeProfilId, permissionId };
		try {
			cursor = DatabaseUtil.getDatabaseInstance().rawQuery(GET_ATTENDEE_PERMISSION_STATUS, selectionArgs);
			isBlock = cursor.moveToFirst();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DatabaseUtil.closeResource(null, cursor);
		}
		return isBlock;
	}
}
