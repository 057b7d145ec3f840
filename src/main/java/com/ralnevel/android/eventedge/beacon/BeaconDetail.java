package com.ralnevel.android.eventedge.beacon;

/**
 * One beacon connection (a beacon_connections row): the target module row and its messages.
 */
public class BeaconDetail {

    public int id;
    public int featureId;
    public int rowId;
    public String enterMessage;
    public String exitMessage;
    public int nav_type;

    @Override
    public String toString() {
        return "BeaconDetail{id=" + id + ", featureId=" + featureId + ", rowId=" + rowId + ", nav_type=" + nav_type
                + ", enterMessage=" + enterMessage + ", exitMessage=" + exitMessage + "}";
    }
}
