/*
 * Runs a bound service that answers one location request per client registration. A client sends
 * MSG_REGISTER_CLIENT through the messenger. getCurrentLocation then listens to the network
 * provider, and also to GPS when arg2 is PROVIDER_GPS, and arms a 15-second fallback timer.
 * updateLoc delivers once per request, either the given fix or the listener's best earlier one, by
 * posting GOT_LOCATION to the handler. The handler stores the fix in the application and forwards
 * it to the client's replyTo messenger, and the service calls stopSelf after posting.
 */
package com.ralnevel.android.mapview.location;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.ralnevel.android.eventedge.EventEdgeApplication;

import java.util.Timer;
import java.util.TimerTask;

public class GetLocationService extends Service
	{
		public static final int MSG_REGISTER_CLIENT= 1;
		public static final int GOT_LOCATION= 2;
		public static final int SEND_LOC_TO_CALLBACK= 3;
		public static final int SCHEDULED_REQUEST= 4;
		public static final int PROVIDER_GPS= 5;
		/**
		 * Binder-side entry point. Its handler is a separate instance from handler below, but both
		 * run the same switch, so messages from clients and from updateLoc take the same path.
		 */
		final Messenger mMessenger= new Messenger( new IncomingHandler() );
		/**
		 * Set from replyTo on each registration, so the latest client replaces any earlier one and
		 * is the only one that receives the location.
		 */
		Messenger mClient= null;
		private LocationManager gpsLocationManager;
		private LocationManager networkLocationManager;
		
		private boolean isScheduled= false;
		private boolean isGPSEnabled= false;
		
		private IncomingHandler handler= new IncomingHandler();
		private MyLocationListener locationListener= null;
		/**
		 * Cleared at the start of every request and set by the first updateLoc call, so whichever
		 * comes second, a late fix or the timer, is dropped.
		 */
		private boolean locationDelivered= false;
		public GetLocationService(){
			super();
		}

		@Override
		public IBinder onBind( Intent intent ){
			return mMessenger.getBinder();
		}
		
		/**
		 * Restarting a request first detaches the previous listener and timer, so a
		 * re-registration never leaves two listeners or two fallback timers alive. Time and
		 * distance of 0 ask for every update the providers produce.
		 */
		private synchronized void getCurrentLocation() {
		    if( locationListener != null ){
		    	gpsLocationManager.removeUpdates(locationListener);
		    	networkLocationManager.removeUpdates(locationListener);
		    }
		    if( timer != null )
		    	timer.cancel();
		    locationDelivered= false;
		    locationListener= 
		    		new MyLocationListener(this);
		    gpsLocationManager= 
		    		(LocationManager) getSystemService(Context.LOCATION_SERVICE);
		    if(isGPSEnabled) {
		   	  	gpsLocationManager.
		   	  			requestLocationUpdates(LocationManager.GPS_PROVIDER, 
		   	  									0, 0, locationListener);
		    }
		    
		    networkLocationManager= 
		    		(LocationManager)getSystemService(Context.LOCATION_SERVICE);
		    networkLocationManager.
		    	requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 
		    							0, 0, locationListener);
		    
		    // Fall back to the best location seen so far after the delay
		    timer= new Timer();
		    // Runs on the timer thread, which is why updateLoc is synchronized. With no fix
		    // delivered after 15000 ms, it falls back to the listener's bestPrevLocation.
		    timer.schedule( new TimerTask(){
		    	public void run(){
		    		updateLoc( null );
		    	}
		    }, DELAY );
		}
		
		private Timer timer;
		private static final long DELAY= 15000l;
		public void resetTimer(){
			timer.cancel();
		}
		
		
		//Handles client registrations and found locations
		class IncomingHandler extends Handler{
			@Override
			public void handleMessage( Message msg ){
				switch ( msg.what ) {
					case MSG_REGISTER_CLIENT:{
						// Registrations with any other arg1 are ignored and start no request.
						if( msg.arg1== SEND_LOC_TO_CALLBACK ){
							isScheduled= false;
							mClient= msg.replyTo;
							isGPSEnabled= msg.arg2== PROVIDER_GPS ? true: false;
							getCurrentLocation();
						}
						break;
					}
					
					case GOT_LOCATION:{
						// A null obj leaves the stored application location unchanged but is still
						// forwarded to the client.
						if( (Location)msg.obj != null )
							EventEdgeApplication.currentLocation= (Location)msg.obj;
						if( !isScheduled ){
							try{
								if( mClient != null ){
									// The reply carries only obj, and what stays at its default 0,
									// so the client must read the location from obj.
									Message toActivity= Message.obtain();
									toActivity.obj= msg.obj;
									mClient.send ( toActivity );
								}
							}
							catch ( RemoteException e ){
								e.printStackTrace();
							}
						}
						else{
							Timer timer= new Timer();
							timer.schedule( new TimerTask(){
								@Override
								public void run(){
								}
							} , 0 );
						}
						break;
					}	
				}
			}
		}
		
		@Override
		public void onCreate() {
			super.onCreate();
		}
		
		/**
		 * May run on a listener callback or on the timer thread. The Message goes to handler,
		 * which was created when the service was constructed and so dispatches on that thread's
		 * looper.
		 */
		public synchronized void updateLoc(Location location){
			if( locationDelivered )
				return;
			locationDelivered= true;
			gpsLocationManager.removeUpdates(locationListener);
			networkLocationManager.removeUpdates(locationListener);
			Message message = new Message();
			message.what = GOT_LOCATION;
			// Timer path: with no earlier fix, the service stops without replying, so the client
			// gets no message at all.
			if( location == null ){
				if( locationListener.bestPrevLocation == null ){
					if( !isScheduled )
						stopSelf();
					return;
				}
				else
					location= locationListener.bestPrevLocation;
			}
			if( location != null ){
				message.obj = location;
				handler.sendMessage(message);
			}
			if( !isScheduled )
				stopSelf();
		}	
	}
