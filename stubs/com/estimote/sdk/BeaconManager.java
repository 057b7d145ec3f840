/* Stand-in for the Estimote SDK 0.x BeaconManager: keeps its context and scan settings; nothing scans. */
package com.estimote.sdk;

import android.content.Context;

public class BeaconManager {

    private final Context context;
    private long foregroundScanPeriodMillis;
    private long foregroundWaitTimeMillis;

    public BeaconManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public void setForegroundScanPeriod(long scanPeriodMillis, long waitTimeMillis) {
        foregroundScanPeriodMillis = scanPeriodMillis;
        foregroundWaitTimeMillis = waitTimeMillis;
    }
}
