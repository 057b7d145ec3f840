package com.ralnevel.android.eventedge.beacon;

/**
 * One beacon of the event (a beacon_master row) and its ranging state.
 */
public class MyBeacon {

    public int id;
    public int major;
    public double minDistance;
    public double maxDistance;
    public String name;
    public boolean entered;
    public boolean exited;
    public boolean notified;
    public long lastNotified;
}
