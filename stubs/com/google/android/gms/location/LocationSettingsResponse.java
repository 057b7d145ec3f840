/* Stand-in for Play services location: the answer of a settings check (settings satisfied). */
package com.google.android.gms.location;

public final class LocationSettingsResponse {

    LocationSettingsResponse() {
    }
}
