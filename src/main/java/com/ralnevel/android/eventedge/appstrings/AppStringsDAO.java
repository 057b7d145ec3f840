package com.ralnevel.android.eventedge.appstrings;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.ralnevel.android.eventedge.jfed.R;
import com.ralnevel.android.storage.DatabaseUtil;
import com.ralnevel.android.storage.DbException;

import java.util.Arrays;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * A data access object representing the <code>app_strings</code> database table.
 */
public class AppStringsDAO {

    private static final String GET_APP_STRING = "SELECT string_msg FROM app_strings WHERE string_code = ? AND fk_language_id=? AND status= 'A'";

    /**
     * Placeholder that is replaced by the comma-separated list of requested codes.
     */
    private static final String CODES ="$CODES$";
    private static final String GET_APP_STRINGS = "SELECT string_msg, string_code FROM app_strings WHERE string_code IN ("+CODES+") AND fk_language_id=? AND status= 'A'";


    private static String currentLanguageId;

    public static void setCurrentLanguageId(String currentLanguageId) {
        AppStringsDAO.currentLanguageId = currentLanguageId;
    }

    /**
     * Gets the app string for the code.
     * 
     * @param context
     *            the calling context
     * @param code
     *            the code (index) for the app string
     * @return the app string for the given code or the string code itself if not found. If the string id provided is
     *         invalid (e.g., -1), then an error is returned.
     */
    public static String getAppString(Context context, int code) {
        String defValue = "";
        return getAppString(context,code,defValue);
    }
    public static String getAppString(Context context, int code, String defValue) {
        String msg = null;
        Cursor cursor = null;
        try {

            // Code -1 is looked up as string 1021 instead.
            if (code == -1) {
                msg = getAppString(context, 1021);
                return msg;
            }
            SQLiteDatabase database = DatabaseUtil.getDatabaseInstance();

            // An unset language id falls back to "1", and that value is kept in the static field
            // for later calls.
            if(TextUtils.isEmpty(currentLanguageId)){
                currentLanguageId = String.valueOf(1);
            }

            cursor = database.rawQuery(GET_APP_STRING, new String[] { String.valueOf(code), currentLanguageId });
            if (cursor.moveToFirst()) {
                msg = cursor.getString(0);
            }
        } catch (DbException de) {
            de.printStackTrace();
        } finally {
            DatabaseUtil.closeResource(null, cursor);
        }
        // When there is no row or the message is empty, the code itself is returned. For example,
        // code 1072 gives "1072", and with defValue "Call" it gives "1072 : Call".
        if (TextUtils.isEmpty(msg)) {
            if(TextUtils.isEmpty(defValue)) {
                msg = String.valueOf(code);
            }else{
                msg = code + " : "+ defValue; // returning the string code as default string
            }
        }
        return msg;
    }

    public static String[] getAppStrings(Context context, int... code) {
        String msgs[] = null;
        String errMsg = context.getString(R.string.err_no_string_code);
        Cursor cursor = null;
        try {
            SQLiteDatabase database = DatabaseUtil.getDatabaseInstance();

            if(TextUtils.isEmpty(currentLanguageId)){
                currentLanguageId = String.valueOf(1);
            }
            StringBuilder sb = new StringBuilder(GET_APP_STRINGS);
            // Arrays.toString of {1001, 1072} gives "[1001, 1072]". Removing the brackets leaves
            // "1001, 1072" for the IN list. The codes are ints, so no quoting is needed.
            String codehelp = Arrays.toString(code);
            codehelp = codehelp.substring(1,codehelp.length()-1);
             /*
             Keep the results in the order the codes were requested
             */
            sb.append(" ORDER BY CASE string_code ");
            // Builds a CASE that sorts each row by the position of its code in the request, e.g.
            // WHEN 1001 THEN 0.
            for(int i=0; i<code.length;i++)
                sb.append(" WHEN "+ code[i] + " THEN " + i);
            sb.append(" END");
            cursor = database.rawQuery(sb.toString().replace(CODES,codehelp)  , new String[]{currentLanguageId});
            if (cursor.moveToFirst()) {
                // The array has one entry per requested code; a code with no row keeps the code
                // itself. The result stays null when no rows match or on a database error.
                msgs = new String[code.length];
                for (int i = 0; i < code.length; i++) msgs[i] = String.valueOf(code[i]);
                do {
                    String msg = cursor.getString(0);
                    if (TextUtils.isEmpty(msg)) {
                        // An empty message falls back to the code column.
                        msg = cursor.getString(1);
                    }
                    for (int i = 0; i < code.length; i++) if (code[i] == cursor.getInt(1)) msgs[i] = msg;
                } while (cursor.moveToNext());
            }
        } catch (DbException de) {
            de.printStackTrace();
        } finally {
            DatabaseUtil.closeResource(null, cursor);
        }

        return msgs;
    }

}
