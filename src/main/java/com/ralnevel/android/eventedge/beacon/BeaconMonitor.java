/*
 * Monitors the current event's beacons and reports each region entry or exit as a broadcast
 * carrying the beacon's major. start reads the application's beacon manager and event id, and does
 * nothing when either is missing or when that pair is already being monitored. Otherwise it stops
 * the regions it started earlier on the same manager. It then connects and starts one region per
 * beacon in BeaconDAO's list. The three static fields record what is currently running, so that
 * repeated start calls are cheap. report looks the beacon up by major, sets its entered and exited
 * flags, and sends the broadcast.
 */
package com.ralnevel.android.eventedge.beacon;

import android.content.Context;
import android.content.Intent;
import android.os.RemoteException;
import android.util.SparseArray;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.estimote.sdk.Beacon;
import com.estimote.sdk.BeaconManager;
import com.estimote.sdk.Region;
import com.ralnevel.android.eventedge.EventEdgeApplication;

import java.util.ArrayList;
import java.util.List;

/**
 * Monitors the current event's beacons (beacon_master) with the Estimote manager and tells the
 * resumed screen's BeaconBroadcastReceiver of each entry or exit, or the manifest's receiver while
 * the app is not in front.
 */
public final class BeaconMonitor {

    private static BeaconManager monitoringManager;
    private static String monitoredEventId;
    private static final List<Region> monitoredRegions = new ArrayList<>();

    private BeaconMonitor() {
    }

    public static void start(Context context) {
        final BeaconManager manager = EventEdgeApplication.beaconManager;
        final String eventId = EventEdgeApplication.EVENT_ID;
        // Repeated calls for the same manager and event return here, so resuming screens does not
        // restart monitoring.
        if (manager == null || eventId == null || (manager == monitoringManager && eventId.equals(monitoredEventId))) {
            return;
        }
        final SparseArray<MyBeacon> list = BeaconDAO.getMyBeaconList();
        // Regions are stopped only when the manager is the one that started them. A different
        // manager never received those regions.
        if (manager == monitoringManager) {
            for (Region region : monitoredRegions) {
                try {
                    manager.stopMonitoring(region);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }
        monitoredRegions.clear();
        // With no beacon list, monitoredEventId stays null, so a later start for the same event
        // tries again instead of returning early.
        if (list == null) {
            monitoredEventId = null;
            return;
        }
        monitoringManager = manager;
        monitoredEventId = eventId;
        // The listener outlives the caller, so it keeps the application context rather than the
        // screen.
        final Context appContext = context.getApplicationContext();
        manager.setMonitoringListener(new BeaconManager.MonitoringListener() {
            @Override
            public void onEnteredRegion(Region region, List<Beacon> beacons) {
                report(appContext, region, true);
            }

            @Override
            public void onExitedRegion(Region region) {
                report(appContext, region, false);
            }
        });
        manager.connect(new BeaconManager.ServiceReadyCallback() {
            @Override
            public void onServiceReady() {
                for (int i = 0; i < list.size(); i++) {
                    try {
                        // One region per beacon, named after its id and matching on the
                        // SparseArray key as major, with UUID and minor left null.
                        Region region = new Region(String.valueOf(list.valueAt(i).id), null, list.keyAt(i), null);
                        manager.startMonitoring(region);
                        // Only regions that actually started are recorded, so the next switch
                        // stops exactly those.
                        monitoredRegions.add(region);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    private static void report(Context context, Region region, boolean entered) {
        SparseArray<MyBeacon> list = EventEdgeApplication.myBeaconList;
        // Looks the beacon up in EventEdgeApplication.myBeaconList by the region's major. A region
        // with no major, or a major not in that list, is ignored.
        MyBeacon beacon = list == null || region.getMajor() == null ? null : list.get(region.getMajor());
        if (beacon != null) {
            beacon.entered = entered;
            beacon.exited = !entered;
            Intent intent = new Intent(BeaconBroadcastReceiver.BROADCAST_ACTION);
            intent.putExtra(BeaconBroadcastReceiver.EXTRA_BEACON_MAJOR, beacon.major);
            // A screen in front receives the local broadcast. Otherwise the intent is made
            // explicit so the manifest receiver gets it.
            if (EventEdgeApplication.isInForeground) {
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            } else {
                context.sendBroadcast(intent.setClass(context, BeaconBroadcastReceiver.class));
            }
        }
    }
}
