package com.ralnevel.android.eventedge.cityguide;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Map tab of the area guide: Yelp businesses of the selected category and the event's own places
 * around the current (or forced) location; a marker tap opens the place.
 */
public class CityGuideMapFragment extends SupportMapFragment implements OnMapReadyCallback, GoogleMap.OnMarkerClickListener {

    private GoogleMap googleMap;
    private String categoryValue;
    private LoadTask loadTask;

    private final BroadcastReceiver changeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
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
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(changeReceiver,
                new IntentFilter(CityGuideActivity.CHANGE_CATEGORY_ACTION));
        getMapAsync(this);
    }

    @Override
    public void onDestroyView() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(changeReceiver);
        if (loadTask != null) {
            loadTask.cancel(true);
        }
        super.onDestroyView();
    }

    @Override
    public void onMapReady(GoogleMap map) {
        googleMap = map;
        googleMap.getUiSettings().setZoomControlsEnabled(false);
        googleMap.getUiSettings().setMapToolbarEnabled(false);
        googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        googleMap.setOnMarkerClickListener(this);
        load();
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        if (marker.getTag() instanceof LocationVO) {
            Intent intent = new Intent(getActivity(), LocationDetailActivity.class);
            intent.putExtra("locationVO", (LocationVO) marker.getTag());
            intent.putExtra("LocationList", false);
            startActivity(intent);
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
            if (!TextUtils.isEmpty(category)) {
                String json = YelpFusionApi.searchByCategory(category, latitude, longitude);
                if (!TextUtils.isEmpty(json)) {
                    try {
                        JSONArray businesses = new JSONObject(json).optJSONArray("businesses");
                        for (int i = 0; businesses != null && i < businesses.length(); i++) {
                            places.add(LocationListActivity.parseYelpLocationJson(businesses.getJSONObject(i)));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            places.addAll(CityGuideDAO.getAllEventLocations(null, null));
            return places;
        }

        @Override
        protected void onPostExecute(ArrayList<LocationVO> places) {
            if (!isAdded() || googleMap == null) {
                return;
            }
            googleMap.clear();
            LatLng center = new LatLng(latitude, longitude);
            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(center, 13));
            for (LocationVO place : places) {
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
