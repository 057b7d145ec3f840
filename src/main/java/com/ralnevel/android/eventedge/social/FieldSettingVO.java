/*
 * Holds one row of the event's profile field settings; ProfileDAO.getFieldSettingsOrder fills the
 * package-private fields directly, keeping the query's sort order, and getFieldSettings re-keys
 * the same objects by field id.
 */
package com.ralnevel.android.eventedge.social;

/**
 * One profile field setting of acnt_profile_fields_settings.
 */
public class FieldSettingVO {
    int fieldId;
    int fieldRefId;
    String fieldLabel;
    String fieldTypeId;
    String showOnDevice;
    /**
     * The three flags below are true only for a stored "1" or "Y" (any case); every other value,
     * null included, gives false.
     */
    boolean required;
    boolean allowAddMore;
    boolean onlyForAdmin;
    int minAdd;

    public int getFieldId() {
        return fieldId;
    }

    public int getFieldRefId() {
        return fieldRefId;
    }

    public String getFieldLabel() {
        return fieldLabel;
    }

    public String getFieldTypeId() {
        return fieldTypeId;
    }

    public String getShowOnDevice() {
        return showOnDevice;
    }

    public boolean isRequired() {
        return required;
    }

    public boolean isAllowAddMore() {
        return allowAddMore;
    }

    public boolean isOnlyForAdmin() {
        return onlyForAdmin;
    }

    public int getMinAdd() {
        return minAdd;
    }
}
