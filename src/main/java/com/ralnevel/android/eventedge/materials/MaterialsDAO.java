/*
 * Answers the materials screens from the local SQLCipher store and keeps each material's
 * download_status in step with the files on disk. Reads use rawQuery with bound arguments and pass
 * the cursor to DatabaseUtil.closeResource in finally. Every status write goes through
 * setDownloadStatus, which sets the column to 0 or 1 for a where clause. Downloaded files are
 * named rootDir + languageId + "_" + materialId + "_" + file. Errors are printed and become false,
 * null, an empty list or no change instead of being thrown.
 */
package com.ralnevel.android.eventedge.materials;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.loader.content.Loader;

import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.languages.LanguagesDAO;
import com.ralnevel.android.eventedge.util.EventPreferenceUtil;
import com.ralnevel.android.sqlitecursorloader.SQLiteCursorLoader;
import com.ralnevel.android.storage.DatabaseUtil;

import net.sqlcipher.database.SQLiteDatabase;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Static reads and status updates of the materials module: event_materials, their connections to
 * other module rows (event_material_connection) and the files downloaded under rootDir.
 */
public abstract class MaterialsDAO {

    /**
     * Counts only connections where both the connection and the joined material have status 'A',
     * so an inactive material hides its link without deleting it.
     */
    private static final String GET_MATERIAL_COUNT_FOR_MODULE = "SELECT COUNT(connection_id) FROM event_material_connection emc"
            + " JOIN event_materials em ON em.material_id = emc.fk_material_id AND em.status = 'A'"
            + " WHERE emc.row_id = ? AND emc.fk_feature_id = ? AND emc.status = 'A'";

    /**
     * Uses the same filter as the count query, so this list and isMaterialAvailableForModule
     * agree. The column order is the one getMaterials reads by index.
     */
    private static final String GET_MATERIALS_FOR_MODULE = "SELECT material_id, title, file, download_status, em.fk_feature_id"
            + " FROM event_material_connection emc"
            + " JOIN event_materials em ON em.material_id = emc.fk_material_id AND em.status = 'A'"
            + " WHERE emc.row_id = ? AND emc.fk_feature_id = ? AND emc.status = 'A' ORDER BY title COLLATE NOCASE";

    /**
     * Unlike the module queries, this one has no status filter, so inactive materials are still
     * found by id.
     */
    private static final String GET_MATERIAL = "SELECT material_id, title, file, download_status, fk_feature_id"
            + " FROM event_materials WHERE material_id = ?";

    private static final String GET_EVENT_MATERIALS = "SELECT material_id, file FROM event_materials WHERE fk_event_id = ? AND status = 'A'";

    /**
     * Correlated subquery giving a material's alphabetically first active category name, or NULL
     * when it has none. It refers to alias em, so it only works inside queries that alias
     * event_materials as em.
     */
    private static final String CATEGORY_NAME = "(SELECT category_name FROM event_other_categories ec, event_other_category_connection ecc"
            + " WHERE ec.fk_feature_id = em.fk_feature_id AND ecc.fk_feature_id = em.fk_feature_id"
            + " AND ec.other_category_id = ecc.fk_other_category_id AND ecc.row_id = em.material_id"
            + " AND ec.status = 'A' AND ecc.status = 'A' ORDER BY category_name LIMIT 1)";

    /**
     * _groupby_ is a placeholder that getMaterialsList replaces with the grouping expression for
     * the chosen sort. The id is aliased _id because cursor adapters need that column.
     */
    private static final String GET_MATERIAL_LIST = "SELECT material_id AS _id, title, file, download_status, _groupby_ AS group_by"
            + " FROM event_materials em WHERE em.fk_event_id = ? AND em.fk_feature_id = ? AND em.status = 'A'"
            + " AND em.show_in_section = 'Y'";

    /**
     * Matches the search against the title or the category name. It carries two ? placeholders, so
     * two parameters must be added along with it.
     */
    private static final String MATERIAL_SEARCH = " AND (title LIKE ? OR " + CATEGORY_NAME + " LIKE ?)";

    private static final String URL_TYPE_PREFIX = "url_type_";

    /**
     * Returns true when at least one active connection exists; an empty cursor or a query error
     * gives false.
     */
    public static boolean isMaterialAvailableForModule(long rowId, int featureId) {
        Cursor cursor = null;
        try {
            cursor = DatabaseUtil.getDatabaseInstance().rawQuery(GET_MATERIAL_COUNT_FOR_MODULE,
                    new String[]{String.valueOf(rowId), String.valueOf(featureId)});
            if (cursor.moveToFirst()) {
                return cursor.getInt(0) > 0;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DatabaseUtil.closeResource(null, cursor);
        }
        return false;
    }

    public static List<MaterialsVO> getMaterialListForModule(long rowId, int featureId) {
        return getMaterials(GET_MATERIALS_FOR_MODULE, new String[]{String.valueOf(rowId), String.valueOf(featureId)});
    }

    public static MaterialsVO getMaterialDetail(String materialId) {
        ArrayList<MaterialsVO> list = getMaterials(GET_MATERIAL, new String[]{materialId});
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * Returns the string saved by setLocalFileNameByUrlHash for this hash, or "-1" when none has
     * been saved.
     */
    public static String getLocalFileNameByUrlHash(String urlHash) {
        return EventPreferenceUtil.getPreference(URL_TYPE_PREFIX + urlHash, "-1");
    }

    public static void setLocalFileNameByUrlHash(String urlHash, String contentType) {
        // A null content type is stored as an empty string, which a later read can tell apart from
        // the "-1" returned when nothing is stored.
        EventPreferenceUtil.savePreference(URL_TYPE_PREFIX + urlHash, contentType == null ? "" : contentType, "-1");
    }

    /**
     * Plain concatenation with no separator added after rootDir, so rootDir must end with one.
     * Example: language 2, material 15 and file a.pdf give rootDir + "2_15_a.pdf".
     */
    public static String getMaterialFullPathLanguageWise(String materialId, int languageId, String fileName) {
        return EventEdgeApplication.rootDir + languageId + "_" + materialId + "_" + fileName;
    }

    public static void changeDownloadStatus(String materialId) {
        setDownloadStatus("material_id = ?", new String[]{materialId}, 1);
    }

    /**
     * The sort mode picks both the group_by expression and the ORDER BY clause. A non-empty search
     * also appends the LIKE clause and its two arguments.
     */
    public static Loader<Cursor> getMaterialsList(Context context, Bundle args) {
        int sortMode = args.getInt(MaterialListActivity.KEY_SORT_MODE, MaterialListActivity.SORT_MODE);
        String search = args.getString(MaterialListActivity.KEY_SEARCH);
        String groupBy;
        String orderBy;
        if (sortMode == MaterialListActivity.BY_CATEGORY) {
            // Materials without a category get the key '~~~~~~~~~'. '~' sorts after digits and
            // upper-case letters, so these materials come last under upper(group_by).
            groupBy = "ifnull(" + CATEGORY_NAME + ", '~~~~~~~~~')";
            orderBy = " ORDER BY upper(group_by), title COLLATE NOCASE";
        } else if (sortMode == MaterialListActivity.BY_DOWNLOADED) {
            // The grouping key is the 0/1 flag, and DESC puts downloaded materials first.
            groupBy = "download_status";
            orderBy = " ORDER BY download_status DESC, title COLLATE NOCASE";
        } else {
            // Groups by the upper-cased first character after trimming, so ' apple' falls under
            // 'A'.
            groupBy = "upper(substr(trim(title), 1, 1))";
            orderBy = " ORDER BY title COLLATE NOCASE";
        }
        StringBuilder sql = new StringBuilder(GET_MATERIAL_LIST.replace("_groupby_", groupBy));
        ArrayList<String> params = new ArrayList<String>();
        params.add(EventEdgeApplication.EVENT_ID);
        // The feature id defaults to "11". Parameters must follow the order of the ? marks: event
        // id first, then feature id, then the two search terms.
        params.add(args.getString("extra_feature_id", "11"));
        if (!TextUtils.isEmpty(search)) {
            sql.append(MATERIAL_SEARCH);
            params.add("%" + search + "%");
            params.add("%" + search + "%");
        }
        sql.append(orderBy);
        return new SQLiteCursorLoader(context, DatabaseUtil.getmOpenHelper(), sql.toString(),
                params.toArray(new String[params.size()]));
    }

    /**
     * For every active material of the current event, sets download_status to 1 if its file exists
     * for the selected language and to 0 otherwise. A language switch or a deleted file is
     * therefore reflected after a call.
     */
    public static void updateAlreadyDownloadedMaterialStatus() {
        Cursor cursor = null;
        try {
            // The language is read once before the loop, so every file is checked against the same
            // language.
            int languageId = LanguagesDAO.getSelectedLanguage(EventEdgeApplication.EVENT_ID);
            cursor = DatabaseUtil.getDatabaseInstance().rawQuery(GET_EVENT_MATERIALS,
                    new String[]{EventEdgeApplication.EVENT_ID});
            while (cursor.moveToNext()) {
                String materialId = cursor.getString(0);
                boolean downloaded = new File(getMaterialFullPathLanguageWise(materialId, languageId,
                        cursor.getString(1))).exists();
                setDownloadStatus("material_id = ?", new String[]{materialId}, downloaded ? 1 : 0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DatabaseUtil.closeResource(null, cursor);
        }
    }

    /**
     * Clears the downloaded flag for every material of the given event, active or not, and leaves
     * the files themselves in place.
     */
    public static void resetDownloadchangeDownloadStatus(String eventId) {
        setDownloadStatus("fk_event_id = ?", new String[]{eventId}, 0);
    }

    /**
     * On error the exception is printed and the update is skipped, with no result reported to the
     * caller.
     */
    private static void setDownloadStatus(String where, String[] args, int status) {
        try {
            SQLiteDatabase db = DatabaseUtil.getDatabaseInstance();
            ContentValues values = new ContentValues();
            values.put("download_status", status);
            db.update("event_materials", values, where, args);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads columns by position, so every query passed in must select material_id, title, file,
     * download_status and fk_feature_id in that order. On error the rows read so far are still
     * returned.
     */
    private static ArrayList<MaterialsVO> getMaterials(String sql, String[] args) {
        ArrayList<MaterialsVO> list = new ArrayList<MaterialsVO>();
        Cursor cursor = null;
        try {
            cursor = DatabaseUtil.getDatabaseInstance().rawQuery(sql, args);
            while (cursor.moveToNext()) {
                MaterialsVO vo = new MaterialsVO();
                vo.setMaterial_id(cursor.getLong(0));
                vo.setTitle(cursor.getString(1));
                vo.setFile(cursor.getString(2));
                vo.setDownloadStatus(cursor.getInt(3));
                vo.fk_feature_id = cursor.getLong(4);
                list.add(vo);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DatabaseUtil.closeResource(null, cursor);
        }
        return list;
    }
}
