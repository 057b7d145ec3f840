/* Stand-in for Play services location: receives fixes from the older fused location API. */
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
    void onLocationChanged(Location location);
}
