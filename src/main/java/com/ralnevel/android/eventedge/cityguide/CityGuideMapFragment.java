/*
 * Draws area-guide places as markers around CityGuideActivity.currentLocation and reloads them
 * when a CHANGE_CATEGORY_ACTION broadcast arrives. Loading waits for both the map (onMapReady) and
 * a location; each load cancels the previous LoadTask, which fetches Yelp businesses for the
 * category plus every event place off the main thread and replaces all markers. When no location
 * is known and coarse location permission is granted, the fragment binds GetLocationService,
 * registers a Messenger for the reply and unbinds after the first reply message. The receiver, the
 * running task and the binding are released in onDestroyView.
 */
package com.ralnevel.android.eventedge.cityguide;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.ralnevel.android.mapview.location.GetLocationService;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Map tab of the area guide: Yelp businesses of the selected category and the event's own places
 * around the current (or forced) location; a marker tap opens the place. With no fix yet, one
 * current location is asked of GetLocationService.
 */
public class CityGuideMapFragment extends SupportMapFragment implements OnMapReadyCallback, GoogleMap.OnMarkerClickListener {

    private GoogleMap googleMap;
    /**
     * Yelp category alias for the next load; empty or null loads only the event's places.
     */
    private String categoryValue;
    private LoadTask loadTask;
    /**
     * True only while a successful bindService has not been undone, so unbindService is not called
     * twice or without a binding.
     */
    private boolean locationBound;

    private final Handler locationReplyHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Any reply message ends the binding, even one without a Location; this handler does
            // not start a load itself.
            if (msg.obj instanceof Location && getActivity() instanceof CityGuideActivity) {
                ((CityGuideActivity) getActivity()).setCurrentLocation((Location) msg.obj);
            }
            unbindLocation();
        }
    };

    private final ServiceConnection locationConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Registers as a client with SEND_LOC_TO_CALLBACK as arg1; replies come to
            // locationReplyHandler through replyTo.
            Message msg = Message.obtain(null, GetLocationService.MSG_REGISTER_CLIENT, GetLocationService.SEND_LOC_TO_CALLBACK, 0);
            msg.replyTo = new Messenger(locationReplyHandler);
            try {
                new Messenger(service).send(msg);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    private final BroadcastReceiver changeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast without the extra reloads with the current category.
            if (intent.hasExtra("yelpcategoryvalue")) {
                categoryValue = intent.getStringExtra("yelpcategoryvalue");
            }
            load();
        }
    };

    public CityGuideMapFragment() {
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (getActivity() instanceof CityGuideActivity) {
            categoryValue = ((CityGuideActivity) getActivity()).getCategoryName();
        }
        // Paired with the unregister in onDestroyView.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(changeReceiver,
                new IntentFilter(CityGuideActivity.CHANGE_CATEGORY_ACTION));
        getMapAsync(this);
    }

    @Override
    public void onDestroyView() {
        // The receiver is removed first so no new load starts while the current task is cancelled
        // and the location binding released.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(changeReceiver);
        if (loadTask != null) {
            // A cancelled AsyncTask skips onPostExecute if it has not run yet, so no markers are
            // drawn on a destroyed map.
            loadTask.cancel(true);
        }
        unbindLocation();
        super.onDestroyView();
    }

    @Override
    public void onMapReady(GoogleMap map) {
        googleMap = map;
        googleMap.getUiSettings().setZoomControlsEnabled(false);
        googleMap.getUiSettings().setMapToolbarEnabled(false);
        googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        googleMap.setOnMarkerClickListener(this);
        // The location service is only used when no location is known yet.
        if (CityGuideActivity.currentLocation == null && ContextCompat.checkSelfPermission(getActivity(),
                Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            locationBound = getActivity().bindService(new Intent(getActivity(), GetLocationService.class),
                    locationConnection, Context.BIND_AUTO_CREATE);
        }
        // Runs right away; it returns early while the location is still unknown.
        load();
    }

    private void unbindLocation() {
        // After detachment getActivity is null, so the unbind is skipped but the flag is still
        // cleared.
        if (locationBound && getActivity() != null) {
            getActivity().unbindService(locationConnection);
        }
        locationBound = false;
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        if (marker.getTag() instanceof LocationVO) {
            Intent intent = new Intent(getActivity(), LocationDetailActivity.class);
            intent.putExtra("locationVO", (LocationVO) marker.getTag());
            intent.putExtra("LocationList", false);
            startActivity(intent);
            // Returning true consumes the tap, so the map's default info window and camera move do
            // not run.
            return true;
        }
        return false;
    }

    private void load() {
        Location location = CityGuideActivity.currentLocation;
        if (googleMap == null || location == null) {
            return;
        }
        if (loadTask != null) {
            loadTask.cancel(true);
        }
        // The task gets its own copy of the coordinates and category, so later changes do not
        // affect a running load.
        loadTask = new LoadTask(location.getLatitude(), location.getLongitude(), categoryValue);
        loadTask.execute();
    }

    private class LoadTask extends AsyncTask<Void, Void, ArrayList<LocationVO>> {

        private final double latitude;
        private final double longitude;
        private final String category;

        LoadTask(double latitude, double longitude, String category) {
            this.latitude = latitude;
            this.longitude = longitude;
            this.category = category;
        }

        @Override
        protected ArrayList<LocationVO> doInBackground(Void... params) {
            ArrayList<LocationVO> places = new ArrayList<LocationVO>();
            // An empty category skips Yelp, so event-only categories (empty alias) show just the
            // event places.
            if (!TextUtils.isEmpty(category)) {
                String json = YelpFusionApi.searchByCategory(category, latitude, longitude);
                if (!TextUtils.isEmpty(json)) {
                    try {
                        JSONArray businesses = new JSONObject(json).optJSONArray("businesses");
                        // The null check in the condition covers a reply without a businesses
                        // array.
                        for (int i = 0; businesses != null && i < businesses.length(); i++) {
                            places.add(LocationListActivity.parseYelpLocationJson(businesses.getJSONObject(i)));
                        }
                    } catch (Exception e) {
                        // A bad entry stops the loop; businesses parsed before it are kept and the
                        // event places are still added.
                        e.printStackTrace();
                    }
                }
            }
            // Every active event place is added regardless of the selected category.
            places.addAll(CityGuideDAO.getAllEventLocations(null, null));
            return places;
        }

        @Override
        protected void onPostExecute(ArrayList<LocationVO> places) {
            // The fragment may have been detached while the task ran.
            if (!isAdded() || googleMap == null) {
                return;
            }
            googleMap.clear();
            LatLng center = new LatLng(latitude, longitude);
            // The camera centres at zoom 13 on the coordinates the task was started with, not on
            // the markers.
            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(center, 13));
            for (LocationVO place : places) {
                // Red markers for Yelp businesses, azure for the event's own places.
                Marker marker = googleMap.addMarker(new MarkerOptions()
                        .position(new LatLng(place.getLatitude(), place.getLongitude()))
                        .title(place.getName())
                        .icon(BitmapDescriptorFactory.defaultMarker(place.isInYelp()
                                ? BitmapDescriptorFactory.HUE_RED : BitmapDescriptorFactory.HUE_AZURE)));
                marker.setTag(place);
            }
        }
    }
}
