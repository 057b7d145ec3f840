/* Stand-in for Play services location: the fused provider client, answering from LocationServices' stand-in location. */
package com.google.android.gms.location;

import android.location.Location;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FusedLocationProviderClient {

    FusedLocationProviderClient() {
    }

    /** Succeeds with the location a test set, or with null when none is known. */
    public Task<Location> getLastLocation() {
        return Tasks.forResult(LocationServices.getLastLocation());
    }

    public Task<Void> requestLocationUpdates(LocationRequest request, LocationCallback callback, Looper looper) {
        LocationServices.addReceiver(callback, looper);
        return Tasks.forResult(null);
    }

    public Task<Void> removeLocationUpdates(LocationCallback callback) {
        LocationServices.removeReceiver(callback);
        return Tasks.forResult(null);
    }
}
