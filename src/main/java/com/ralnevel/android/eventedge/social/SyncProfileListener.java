package com.ralnevel.android.eventedge.social;

/**
 * Told when a profile sync changes state.
 */
public interface SyncProfileListener {
    void stateChange(int eventType, String error);
}
