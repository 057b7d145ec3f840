/*
 * Bean describing one custom field: its name, id, type id and three display switches. All are
 * stored as the Strings given, and nothing is parsed or checked here.
 */
package com.ralnevel.android.eventedge.schedule;

/**
 * One custom field definition of event_small_aux.
 */
public class CustomFieldVO {
    private String field_name;
    private String small_field_id;
    private String fk_field_type_id;
    /**
     * The three show_ fields are Strings, not booleans; callers compare them against whatever flag
     * values the data holds, and nothing here converts them.
     */
    private String show_label;
    private String show_value;
    private String show_autolink;

    /**
     * All fields start as null until their setters are called.
     */
    public CustomFieldVO() {
    }

    public String getField_name() {
        return field_name;
    }

    public void setField_name(String field_name) {
        this.field_name = field_name;
    }

    public String getSmall_field_id() {
        return small_field_id;
    }

    public void setSmall_field_id(String small_field_id) {
        this.small_field_id = small_field_id;
    }

    public String getFk_field_type_id() {
        return fk_field_type_id;
    }

    public void setFk_field_type_id(String fk_field_type_id) {
        this.fk_field_type_id = fk_field_type_id;
    }

    public String getShow_label() {
        return show_label;
    }

    public void setShow_label(String show_label) {
        this.show_label = show_label;
    }

    public String getShow_value() {
        return show_value;
    }

    public void setShow_value(String show_value) {
        this.show_value = show_value;
    }

    public String getShow_autolink() {
        return show_autolink;
    }

    public void setShow_autolink(String show_autolink) {
        this.show_autolink = show_autolink;
    }
}
