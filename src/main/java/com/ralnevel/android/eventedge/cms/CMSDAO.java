package com.ralnevel.android.eventedge.cms;

import android.database.Cursor;

import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.storage.DatabaseUtil;

/**
 * Reads the CMS sections (cms_sections) of the current event; a section's children name it in
 * parent_section_id, and top-level sections have parent "0".
 */
public class CMSDAO {

    private static final String COUNT_SUB_SECTIONS = "SELECT COUNT(section_id) FROM cms_sections "
            + "WHERE parent_section_id = ? AND fk_feature_id = ? AND fk_event_id = ? AND status = 'A'";
    private static final String GET_SECTIONS = "SELECT section_id AS _id, section_title FROM cms_sections "
            + "WHERE parent_section_id = ? AND fk_feature_id = ? AND fk_event_id = ? AND status = 'A' ORDER BY sort_order";
    private static final String GET_SECTION = "SELECT section_title, description FROM cms_sections WHERE section_id = ?";

    /**
     * True when the section has active sub-sections.
     */
    public static boolean getCMSsubCategory(String sectionId, String featureId) {
        Cursor cursor = null;
        try {
            cursor = DatabaseUtil.getDatabaseInstance().rawQuery(COUNT_SUB_SECTIONS,
                    new String[]{sectionId, featureId, EventEdgeApplication.EVENT_ID});
            return cursor.moveToFirst() && cursor.getInt(0) > 0;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DatabaseUtil.closeResource(null, cursor);
        }
        return false;
    }

    /**
     * Cursor (_id, section_title) of the active children of the section, or null on failure.
     */
    static Cursor getSections(String parentId, int featureId) {
        try {
            return DatabaseUtil.getDatabaseInstance().rawQuery(GET_SECTIONS,
                    new String[]{parentId, String.valueOf(featureId), EventEdgeApplication.EVENT_ID});
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * {title, description} of the section, or null when it is missing.
     */
    static String[] getSection(String sectionId) {
        Cursor cursor = null;
        try {
            cursor = DatabaseUtil.getDatabaseInstance().rawQuery(GET_SECTION, new String[]{sectionId});
            if (cursor.moveToFirst()) {
                return new String[]{cursor.getString(0), cursor.getString(1)};
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DatabaseUtil.closeResource(null, cursor);
        }
        return null;
    }
}
