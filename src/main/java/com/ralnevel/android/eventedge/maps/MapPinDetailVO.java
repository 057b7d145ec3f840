/*
 * Holds the display fields of one map pin as a plain mutable bean: title and description text, an
 * icon and an outline colour kept as strings, and three integer ids set from outside. Nothing is
 * validated, so any value, null included, is stored as given.
 */
package com.ralnevel.android.eventedge.maps;

/**
 * One map pin (an event_map_pins row).
 */
public class MapPinDetailVO {

    private String title;
    private String description;
    private String icon;
    private String outlineColor;
    /**
     * featureId and rowId form a pair, the same pairing MaterialsDAO and NoteVO use to point at
     * one row of one module.
     */
    private int featureId;
    private int rowId;
    private int mapPinId;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getOutlineColor() {
        return outlineColor;
    }

    public void setOutlineColor(String outlineColor) {
        this.outlineColor = outlineColor;
    }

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

    public void setMapPinId(int mapPinId) {
        this.mapPinId = mapPinId;
    }
}
