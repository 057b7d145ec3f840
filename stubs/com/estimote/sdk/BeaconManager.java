/*
 * Stand-in for the Estimote SDK 0.x BeaconManager: keeps its context, scan settings and the
 * monitored regions; nothing scans. A test reports a beacon's entry or exit with enterRegion /
 * exitRegion, which reach the app's monitoring listener as the SDK would report them.
 */
package com.estimote.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BeaconManager {

    public interface ServiceReadyCallback {
        void onServiceReady();
    }

    public interface MonitoringListener {
        void onEnteredRegion(Region region, List<Beacon> beacons);

        void onExitedRegion(Region region);
    }

    private final Context context;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<Region> monitored = new ArrayList<>();
    private long foregroundScanPeriodMillis;
    private long foregroundWaitTimeMillis;
    private MonitoringListener monitoringListener;

    public BeaconManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public void setForegroundScanPeriod(long scanPeriodMillis, long waitTimeMillis) {
        foregroundScanPeriodMillis = scanPeriodMillis;
        foregroundWaitTimeMillis = waitTimeMillis;
    }

    public void setMonitoringListener(MonitoringListener listener) {
        monitoringListener = listener;
    }

    /** The service is ready on the next main-loop turn. */
    public void connect(final ServiceReadyCallback callback) {
        main.post(new Runnable() {
            @Override
            public void run() {
                callback.onServiceReady();
            }
        });
    }

    public void startMonitoring(Region region) throws RemoteException {
        monitored.add(region);
    }

    public void stopMonitoring(Region region) throws RemoteException {
        monitored.remove(region);
    }

    /** Stand-in only: the device came into range of the beacon with this major. */
    public void enterRegion(int major) {
        Region region = regionOf(major);
        if (region != null && monitoringListener != null) {
            monitoringListener.onEnteredRegion(region, Collections.singletonList(new Beacon(major)));
        }
    }

    /** Stand-in only: the device left the range of the beacon with this major. */
    public void exitRegion(int major) {
        Region region = regionOf(major);
        if (region != null && monitoringListener != null) {
            monitoringListener.onExitedRegion(region);
        }
    }

    private Region regionOf(int major) {
        for (Region region : monitored) {
            if (region.getMajor() == null || region.getMajor() == major) {
                return region;
            }
        }
        return null;
    }
}
