/* Stand-in for Google Maps (play-services-maps): told when a stand-in GoogleMap is ready. */
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
