/*
 * Maps a geofencing status code to a localized message fetched through AppStringsDAO by string id.
 */
package com.ralnevel.android.eventedge.geofence;

import android.content.Context;

import com.google.android.gms.location.GeofenceStatusCodes;
import com.ralnevel.android.eventedge.appstrings.AppStringsDAO;

public class GeofenceErrorMessages {

    /**
     * The private constructor leaves the class usable only through its static method.
     */
    private GeofenceErrorMessages() {
    }

    /**
     * Returns the error string for a geofencing error code.
     */
    public static String getErrorString(Context context,int errorCode) {
        context.getResources();
        switch (errorCode) {
            case GeofenceStatusCodes.GEOFENCE_NOT_AVAILABLE:
                 return AppStringsDAO.getAppString(context,1468);
            case GeofenceStatusCodes.GEOFENCE_TOO_MANY_GEOFENCES:
                return AppStringsDAO.getAppString(context,1467);

            case GeofenceStatusCodes.GEOFENCE_TOO_MANY_PENDING_INTENTS:
                return AppStringsDAO.getAppString(context,1466);
            // Unknown codes fall back to the same string as GEOFENCE_NOT_AVAILABLE, so a string is
            // always returned.
            default:
                return AppStringsDAO.getAppString(context,1468);
        }
    }
}
