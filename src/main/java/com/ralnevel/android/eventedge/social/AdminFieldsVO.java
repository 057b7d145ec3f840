/*
 * Holds one admin field value of a profile with its field's label settings;
 * ProfileDAO.getAdminFiledData fills the package-private fields straight from its joined query and
 * callers read them through the getters.
 */
package com.ralnevel.android.eventedge.social;

/**
 * One admin field value of a profile (acnt_profile_admin_fields_data) with its field's label
 * settings.
 */
public class AdminFieldsVO {
    String data_id;
    int fkfieldId;
    String value;
    /**
     * True when the stored public column is "1" or "Y" in any case, as decided by
     * ProfileDAO.isTrue; a null column gives false.
     */
    boolean isPublic;
    String label;
    /**
     * False both when the setting says no and when no settings row matched the field, because the
     * query uses a LEFT JOIN.
     */
    boolean showLabel;
    boolean showValue;
    private String fkFieldTypeId;

    public String getData_id() {
        return data_id;
    }

    public int getFkfieldId() {
        return fkfieldId;
    }

    public String getValue() {
        return value;
    }

    public boolean getIsPublic() {
        return isPublic;
    }

    public String getLabel() {
        return label;
    }

    public boolean isShowLabel() {
        return showLabel;
    }

    public boolean isShowValue() {
        return showValue;
    }

    public String getFkFieldTypeId() {
        return fkFieldTypeId;
    }

    public void setFkFieldTypeId(String fkFieldTypeId) {
        this.fkFieldTypeId = fkFieldTypeId;
    }
}
