/*
 * Holds one note for the notes screens: the module row it belongs to (featureId and rowId, both 0
 * for the general note), a title and header for display, the note text, a modified string and a
 * selected flag.
 */
package com.ralnevel.android.eventedge.notes;

/**
 * One saved note (an event_notes row, or the general note with feature 0 and row 0).
 */
public class NoteVO {

    private int featureId;
    private int rowId;
    private String title;
    private String header;
    /**
     * Starts as an empty string rather than null, so a new note reads as empty text before setNote
     * is called; setNote itself stores whatever it is given, null included.
     */
    private String note = "";
    /**
     * Kept exactly as given; nothing here parses or compares it.
     */
    private String modified;
    private boolean selected;

    public int getFeatureId() {
        return featureId;
    }

    public void setFeatureId(int featureId) {
        this.featureId = featureId;
    }

    public int getRowId() {
        return rowId;
    }

    public void setRowId(int rowId) {
        this.rowId = rowId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getHeader() {
        return header;
    }

    public void setHeader(String header) {
        this.header = header;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public String getModified() {
        return modified;
    }

    public void setModified(String modified) {
        this.modified = modified;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
