/*
 * Stand-in for Play services location: no GPS or network fixes. The location is whatever a test
 * gave setLocation (none otherwise); it is handed to every registered callback and listener.
 */
package com.google.android.gms.location;

import android.app.Activity;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.Api;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public final class LocationServices {

    public static final Api API = new Api("LocationServices.API");
    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();

    private static final Map<Object, Handler> RECEIVERS = new LinkedHashMap<>();
    private static Location location;

    private LocationServices() {
    }

    public static FusedLocationProviderClient getFusedLocationProviderClient(Activity activity) {
        return new FusedLocationProviderClient();
    }

    public static SettingsClient getSettingsClient(Activity activity) {
        return new SettingsClient();
    }

    /** Stand-in only: the device is now at this location (null: no fix known). */
    public static void setLocation(Location newLocation) {
        Map<Object, Handler> receivers;
        synchronized (LocationServices.class) {
            location = newLocation == null ? null : new Location(newLocation);
            receivers = new LinkedHashMap<>(RECEIVERS);
        }
        if (newLocation != null) {
            for (Map.Entry<Object, Handler> receiver : receivers.entrySet()) {
                deliver(receiver.getKey(), receiver.getValue(), newLocation);
            }
        }
    }

    static synchronized Location getLastLocation() {
        return location == null ? null : new Location(location);
    }

    /**
     * Registers a LocationCallback or LocationListener for updates on the looper's thread (the
     * caller's when null); a known location is sent to it right away.
     */
    static void addReceiver(Object receiver, Looper looper) {
        Handler handler = new Handler(looper != null ? looper : Looper.myLooper());
        Location current;
        synchronized (LocationServices.class) {
            RECEIVERS.put(receiver, handler);
            current = location;
        }
        if (current != null) {
            deliver(receiver, handler, current);
        }
    }

    static synchronized void removeReceiver(Object receiver) {
        RECEIVERS.remove(receiver);
    }

    private static void deliver(final Object receiver, Handler handler, Location fix) {
        final Location copy = new Location(fix);
        handler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (LocationServices.class) {
                    if (!RECEIVERS.containsKey(receiver)) {
                        return;
                    }
                }
                if (receiver instanceof LocationCallback) {
                    ((LocationCallback) receiver).onLocationResult(
                            LocationResult.create(Collections.singletonList(copy)));
                } else {
                    ((LocationListener) receiver).onLocationChanged(copy);
                }
            }
        });
    }
}
