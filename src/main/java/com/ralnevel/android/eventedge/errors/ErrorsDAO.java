/*
 * Looks up the display text for a server error code in event_error_messages, preferring a row in
 * the current language, and shows it in a dialog or a snackbar. Every path ends in
 * getErrorMessage(Context, String, String). Code -1 returns app string 1021 without a query, and a
 * missing or empty message falls back to the caller's default. The JSONObject overload decides
 * between the reply's code and its message before delegating. currentLanguageId is static state
 * that setCurrentLanguageId must fill, or language "1" is used.
 */
package com.ralnevel.android.eventedge.errors;

import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.ralnevel.android.eventedge.appstrings.AppStringsDAO;
import com.ralnevel.android.eventedge.util.CommonUtil;
import com.ralnevel.android.storage.DatabaseUtil;

import org.json.JSONObject;

/**
 * Localized texts of server error codes from the event_error_messages table, and the dialogs and
 * snackbars that show them. Code -1 (offline) shows app string 1021.
 */
public class ErrorsDAO {

    /**
     * A row in the current language wins over rows in other languages.
     */
    private static final String GET_ERROR_MESSAGE = "SELECT error_msg FROM event_error_messages WHERE error_code = ? AND status = 'A' "
            + "ORDER BY fk_language_id = ? DESC LIMIT 1";

    /**
     * When null or empty, queries use language "1".
     */
    private static String currentLanguageId;

    public static void setCurrentLanguageId(String currentLanguageId) {
        ErrorsDAO.currentLanguageId = currentLanguageId;
    }

    public static String getErrorMessage(Context context, int code, String def) {
        return getErrorMessage(context, String.valueOf(code), def);
    }

    /**
     * Returns def when there is no message for the code.
     */
    public static String getErrorMessage(Context context, String code, String def) {
        // Code -1 is answered from app strings without touching the database.
        if ("-1".equals(code)) {
            return AppStringsDAO.getAppString(context, 1021);
        }
        String msg = null;
        Cursor cursor = null;
        try {
            String languageId = TextUtils.isEmpty(currentLanguageId) ? "1" : currentLanguageId;
            cursor = DatabaseUtil.getDatabaseInstance().rawQuery(GET_ERROR_MESSAGE, new String[]{code, languageId});
            if (cursor.moveToFirst()) {
                msg = cursor.getString(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DatabaseUtil.closeResource(null, cursor);
        }
        // A query failure, a missing row or an empty error_msg all return def.
        return TextUtils.isEmpty(msg) ? def : msg;
    }

    /**
     * The message for the reply's code, falling back to the reply's own message.
     */
    public static String getErrorMessage(Context context, JSONObject response) {
        if (response == null) {
            return AppStringsDAO.getAppString(context, 1021);
        }
        // A reply with a message but no code returns that message as is. For example,
        // {"message":"x"} gives "x", while {} falls through with code -1 and shows app string
        // 1021.
        if (!response.has("code") && !TextUtils.isEmpty(response.optString("message"))) {
            return response.optString("message");
        }
        // The reply's message becomes the fallback when the table has no text for its code.
        return getErrorMessage(context, response.optInt("code", -1), response.optString("message"));
    }

    public static void showResponseError(Context context, JSONObject response, String title) {
        showDialog(context, title, getErrorMessage(context, response));
    }

    public static void showResponseError(Context context, int errorCode, int titleResId, String message) {
        showResponseError(context, errorCode, context.getString(titleResId), message);
    }

    public static void showResponseError(Context context, int errorCode, String title, String message) {
        showDialog(context, title, getErrorMessage(context, errorCode, message));
    }

    public static void showSnackbarError(Context context, View anchor, JSONObject response) {
        CommonUtil.showSnackbar(context, anchor, getErrorMessage(context, response));
    }

    private static void showDialog(Context context, String title, String message) {
        // The dialog has a single button labelled with app string 1001 that only dismisses it.
        new AlertDialog.Builder(context).setTitle(title).setMessage(message).setCancelable(true)
                .setPositiveButton(AppStringsDAO.getAppString(context, 1001), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).show();
    }
}
