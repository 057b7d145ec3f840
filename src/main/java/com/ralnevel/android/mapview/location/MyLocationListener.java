/*
 * Filters location updates for GetLocationService, passing a fix straight on when it is accurate
 * enough and otherwise keeping the best fix as a fallback.
 */
package com.ralnevel.android.mapview.location;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

public class MyLocationListener implements LocationListener{

	/**
	 * Accuracy limit in metres, since getAccuracy reports metres.
	 */
	private static float bestAccuracy = 30;
	public static double longitude;
	public static double latitude;
	public Location bestPrevLocation = null;
	
	GetLocationService getLocationService = null;
	
	public MyLocationListener(GetLocationService getLocationService) {
		this.getLocationService = getLocationService;
	}
	
	@Override
	public void onLocationChanged(Location loc) {
		if( loc != null ){
			float accuracy = loc.getAccuracy();
			// A 25 m fix passes the check and ends the request, while a 40 m fix is only kept as a
			// candidate for the timeout.
			if( accuracy <= bestAccuracy ){
				getLocationService.updateLoc(loc);
				// This runs after updateLoc has sent the fix, so the fallback timer cannot send a
				// second result.
				getLocationService.resetTimer();
			}
			else{
				// Keep the most accurate fix seen so far as a fallback
				if( bestPrevLocation == null || 
						bestPrevLocation.getAccuracy() > accuracy ){
					bestPrevLocation= loc;
				}
			}
		}
	}
	
	@Override
	public void onProviderDisabled( String provider ) {
	}
	
	@Override
	public void onProviderEnabled( String provider ) {
	}

	@Override
	public void onStatusChanged( String provider, int status, Bundle extras ) {
	}

	
}
