/*
 * Shows an event map with ground-overlay images and pins read through MapDAO, and lets the user
 * filter pins by category and act on them. When the map is ready, a background GetData task reads
 * overlays and a pin cursor, then on the UI thread clears the map, adds overlays and markers, and
 * fits the camera to the shared bounds builder. A default pin, if one is passed in, takes the
 * camera instead. Category choices from a loader-backed dialog are stored in selectedCatIds and
 * start a new GetData. Location fixes from the fused provider run a pending action (my location or
 * directions) that was recorded in actionOnGetLocation before the request.
 */
package com.ralnevel.android.eventedge.maps;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.android.volley.error.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.ui.NetworkImageView;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.GroundOverlayOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.ralnevel.android.eventedge.BaseFragment;
import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.appstrings.AppStringsDAO;
import com.ralnevel.android.eventedge.jfed.R;
import com.ralnevel.android.eventedge.schedule.ScheduleActivity;
import com.ralnevel.android.eventedge.schedule.ScheduleDAO;
import com.ralnevel.android.eventedge.socialstream.SocialStreamAdapter;
import com.ralnevel.android.eventedge.socialstream.SocialStreamPostActivity;
import com.ralnevel.android.eventedge.util.CommonUtil;
import com.ralnevel.android.eventedge.util.CommonsDAO;
import com.ralnevel.android.eventedge.util.DeviceUtil;
import com.ralnevel.android.eventedge.util.EventSettings;
import com.ralnevel.android.eventedge.util.ModuleUtil;
import com.ralnevel.android.eventedge.util.NetworkUtil;
import com.ralnevel.android.eventedge.util.UrlUtil;
import com.ralnevel.android.eventedge.webview.WebViewActivityNew;
import com.ralnevel.android.storage.DatabaseUtil;

import java.util.ArrayList;

/**
 * The fields are filled in onActivityCreated. The three interfaces carry map readiness, taps on
 * the floating buttons, and the category cursor.
 */
public class GoogleMapFragment extends BaseFragment implements OnMapReadyCallback, View.OnClickListener,
        LoaderManager.LoaderCallbacks<Cursor> {
    private View view;
    private Activity activity;
    /**
     * Null until onMapReady runs, so setupMap, setMyLocationEnable and
     * takeActionAfterGettingLocation check it before use.
     */
    private GoogleMap googleMap = null;
    private Bundle bundle;
    /**
     * These four fields come from the arguments and stay 0 or null when a key is absent. A
     * defaultMapPinId of 0 means no pin is waiting to be focused.
     */
    private int featureId;
    private int mapId;
    private int defaultMapPinId;
    private String mapTitle;

    private GetData getData;
    /**
     * Collects overlay centres, overlay corners and pin positions for the camera fit. It is
     * replaced with a fresh builder on each GetData result and when the default pin is found.
     */
    private LatLngBounds.Builder bounds = new LatLngBounds.Builder();
    private CustomInfoWindowAdapter adapter;
    /**
     * Base URLs for pin icons and overlay images; each item's file name is appended to them.
     */
    private String pinUrl, overlayUrl;
    private int markerSize;
    private FloatingActionButton fabCategory, fabLocation, fabInfo;
    private TextView textCatCountBadge;
    private MultiChoiceDialog multiChoiceDialog;
    /**
     * Starts at 51 and is replaced by mapId in initCategory, so each map uses its own loader.
     */
    private int LOADER_ID = 51;
    /**
     * Stays null until the category dialog is confirmed with a changed selection. It is sent as
     * "catIds" in the pin query bundle and compared with the dialog's selection string to skip
     * reloads that change nothing.
     */
    private String selectedCatIds = null;
    private Marker defaultMarker = null, directionMarker = null;
    private int categoryCount;
    /**
     * Pixel margin around the camera bounds. onActivityCreated replaces it with 20% of the screen
     * width, so a 1080 px wide screen gives 216, and it falls back to 100 if that call throws.
     */
    int padding = 100;
    /*
     * Location Service variables
     * */
    // Stores parameters for requests to the FusedLocationProviderApi.
    private LocationRequest mLocationRequest;

    // Stores the types of location services the client is interested in using. Used for checking
    // settings to determine if the device has optimal location settings.
    private LocationSettingsRequest mLocationSettingsRequest;
    /**
     * The fused client, the settings client and the callback are all created in initForLocation.
     */
    private FusedLocationProviderClient mFusedLocationClient;
    private SettingsClient mSettingsClient;
    private LocationCallback mLocationCallback;
    /**
     * Latest fix from either the update callback or getLastLocation; goToDirection reads it.
     */
    private Location mCurrentLocation;

    // Tracks whether location updates have been requested.
    private boolean mRequestingLocationUpdates;
    /**
     * Request codes matched in onRequestPermissionsResult and onActivityResult respectively.
     */
    private final static int REQUEST_PERMISSIONS_REQUEST_CODE = 34;
    private final static int REQUEST_CHECK_SETTINGS = 1;
    /**
     * The desired interval for location updates.
     */
    private static final long UPDATE_INTERVAL_IN_MILLISECONDS = 10000;
    /**
     * The 5000 ms floor is half of the 10000 ms desired interval, so fixes arrive no more than
     * twice as often as asked.
     */
    private static final long FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS = 5000;
    /*
     * Location Service variables
     * */
    private GoogleMap.OnMarkerClickListener onMarkerClickListener = new GoogleMap.OnMarkerClickListener() {
        @Override
        public boolean onMarkerClick(Marker marker) {
            return false;
        }
    };

    /**
     * Info-window taps are dispatched on the tapped pin's feature id. Ids other than -1, 1 and 8
     * do nothing.
     */
    private GoogleMap.OnInfoWindowClickListener infoWindowClickListener = new GoogleMap.OnInfoWindowClickListener() {
        @Override
        public void onInfoWindowClick(Marker clickedMarker) {
            // addMarkerToMap stores the pin id as the marker tag, so toString and parseInt recover
            // it. A pin with no detail row is ignored.
            MapPinDetailVO mapPinDetailVO = MapDAO.getMapPinDetail(Integer.parseInt(clickedMarker.getTag().toString()));
            if (mapPinDetailVO == null) return;
            switch (mapPinDetailVO.getFeatureId()) {
                // Records the directions action and the target marker. With no fix yet,
                // requestForLocation is called, and the next fix calls goToDirection through
                // takeActionAfterGettingLocation.
                case -1:
                    actionOnGetLocation = ACTION_TO_GET_DIRECTION;
                    directionMarker = clickedMarker;
                    if (mCurrentLocation != null) {
                        goToDirection();
                    } else {
                        requestForLocation();
                    }
                    break;
                case 1:
                    //on marker click go to schedule of location
                    if (ScheduleDAO.getAgendaCountByLocId(mapPinDetailVO.getRowId()) > 0) {
                        Intent scheduleOfLoc = new Intent(activity, ScheduleActivity.class);
                        scheduleOfLoc.putExtra("agenda", true);
                        scheduleOfLoc.putExtra("sortmode", 2);
                        scheduleOfLoc.putExtra("ARG_LOCATION_ID", String.valueOf(mapPinDetailVO.getRowId()));
                        scheduleOfLoc.putExtra("showBack", true);
                        startActivity(scheduleOfLoc);
                    }
                    break;
                case 8:
                    // The detail screen opens only if event_exhibitors has the pin's row id under
                    // exhibitor_id for this fragment's featureId. openDetail receives the pin's
                    // own feature id.
                    if (ModuleUtil.checkDetailExist("event_exhibitors", "exhibitor_id",
                            mapPinDetailVO.getRowId(), featureId)) {
                        ModuleUtil.openDetail(activity, mapPinDetailVO.getFeatureId(), mapPinDetailVO.getRowId(), true);
                    }
                    break;

            }
        }
    };
    /**
     * 0 means no pending action. It is set before a location request and reset to 0 after one run
     * in takeActionAfterGettingLocation.
     */
    private int actionOnGetLocation = 0;
    private final int ACTION_TO_MY_LOCATION = 1, ACTION_TO_GET_DIRECTION = 2;
    /**
     * Holds the last info dialog from showView so its close button can dismiss it.
     */
    private AlertDialog alertDialog = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The inflated view is kept in a field because findAllViews reads the buttons from it
        // later.
        view = inflater.inflate(R.layout.interactive_google_map_fragment, null);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Arguments are read first because featureId and mapId feed the category count and the
        // loader. Views are found before initCategory, which shows or hides the category button
        // and badge. initForLocation must precede startLocationUpdates because it creates the
        // clients and the request.
        handleIntentExtras();
        activity = getActivity();
        overlayUrl = UrlUtil.EE_BASE_URL + getString(R.string.url_map_overlay);
        pinUrl = UrlUtil.EE_BASE_URL + getString(R.string.url_map_pin_icon);
        try {
            // Example: a screen width of 1440 px gives a padding of 288.
            padding = (int) (DeviceUtil.getScreenWidth(activity) * 0.20);
        } catch (Exception e) {
            padding = 100;
        }
        System.out.println("padding: " + padding);
        init();
        findAllViews();
        initCategory();
        initForLocation();
        // Updates start at once only with permission granted and location services on. Otherwise
        // they wait until the location button or a directions tap calls requestForLocation.
        if (checkPermissions() && NetworkUtil.isLocationServiceEnabled(activity)) {
            startLocationUpdates();
        }
    }

    /**
     * Each key is optional. A missing key leaves its field at 0 or null.
     */
    private void handleIntentExtras() {
        bundle = getArguments();
        if (bundle != null) {
            if (bundle.containsKey("extra_feature_id")) {
                featureId = bundle.getInt("extra_feature_id");
            }
            if (bundle.containsKey("mapId")) {
                mapId = bundle.getInt("mapId");
            }
            if (bundle.containsKey("mapPinId")) {
                defaultMapPinId = bundle.getInt("mapPinId");
            }
            if (bundle.containsKey("mapTitle")) {
                mapTitle = bundle.getString("mapTitle");
            }
        }
    }

    private void init() {
        SupportMapFragment supportMapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(
                R.id.map);
        // Asynchronous: onMapReady later stores the map and starts the first GetData.
        supportMapFragment.getMapAsync(this);
        // Pin icons are requested at this pixel size for both width and height.
        markerSize = getResources().getDimensionPixelSize(R.dimen.map_pin_size);
        adapter = new CustomInfoWindowAdapter(getContext(), getLayoutInflater());
    }

    private void findAllViews() {
        fabCategory = (FloatingActionButton) view.findViewById(R.id.fabCategory);
        textCatCountBadge = (TextView) view.findViewById(R.id.textCatCountBadge);
        fabCategory.setOnClickListener(this);
        fabLocation = (FloatingActionButton) view.findViewById(R.id.fabLocation);
        fabLocation.setOnClickListener(this);
        fabInfo = (FloatingActionButton) view.findViewById(R.id.fabInfo);
        fabInfo.setOnClickListener(this);
    }

    private void initCategory() {
        // With no categories assigned to this feature and map, the filter button and badge are
        // hidden and no loader starts.
        categoryCount = MapDAO.getAssignedCategoryCount(featureId, mapId);
        if (categoryCount > 0) {
            fabCategory.show();
            // The fragment's arguments bundle is passed to the loader as the query arguments.
            LOADER_ID = mapId;
            loadCategories(bundle);
        } else {
            fabCategory.hide();
            textCatCountBadge.setVisibility(View.GONE);
        }
    }

    public void loadCategories(Bundle args) {
        try {
            // An existing loader is restarted so it picks up the new args. forceLoad makes either
            // path load now. Any exception is printed, which leaves multiChoiceDialog null.
            final Loader<Cursor> loader = getLoaderManager().getLoader(LOADER_ID);
            if (loader == null) {
                getLoaderManager().initLoader(LOADER_ID, args, this).forceLoad();
            } else {
                getLoaderManager().restartLoader(LOADER_ID, args, this).forceLoad();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The cursor loader comes from MapDAO, built from the args passed to initLoader or
        // restartLoader.
        return MapDAO.getAssignedCategories(activity, args);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor mCursorCategory) {
        // The dialog is built once, from the first cursor delivered, with selectedCatIds as its
        // starting selection. Later deliveries only refresh the badge.
        if (multiChoiceDialog == null) {
            multiChoiceDialog = new MultiChoiceDialog(activity, mCursorCategory, "category_name",
                    "_id", selectedCatIds);
            multiChoiceDialog.setTitle(AppStringsDAO.getAppString(activity, 1052));
        }
        showHideCatCountBadge();
    }

    private void showHideCatCountBadge() {
        int selectedCategoryCount = multiChoiceDialog.getSelectedCount();
        // The badge shows a count only for a partial selection. With 5 categories, selecting 2
        // shows "2", while selecting 0 or all 5 hides it.
        if (selectedCategoryCount != categoryCount && selectedCategoryCount != 0) {
            textCatCountBadge.setText(String.valueOf(selectedCategoryCount));
            textCatCountBadge.setVisibility(View.VISIBLE);
        } else {
            textCatCountBadge.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.fabCategory:
                // Loading is asynchronous, so if onLoadFinished has not run yet the dialog is
                // still null and this tap ends without showing anything.
                if (multiChoiceDialog == null) {
                    loadCategories(bundle);
                    // categories are still loading
                    if (multiChoiceDialog == null) {
                        break;
                    }
                }
                // The last confirmed selection is restored before showing, so changes made in a
                // dismissed dialog do not carry over.
                multiChoiceDialog.setSelectedCategories(selectedCatIds);
                multiChoiceDialog.show(AppStringsDAO.getAppString(activity, 1001),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // A reload runs only when the selection string differs from the
                                // stored one. The badge reads its count from the dialog, so
                                // updating it before storing selectedCatIds gives the same result.
                                if (!multiChoiceDialog.getSelectionString().equals(selectedCatIds)) {
                                    showHideCatCountBadge();
                                    selectedCatIds = multiChoiceDialog.getSelectionString();
                                    getData = new GetData();
                                    getData.execute();
                                }

                            }
                        });
                break;
            case R.id.fabLocation:
                // The action is set before the request so the next fix moves the camera to the
                // user.
                actionOnGetLocation = ACTION_TO_MY_LOCATION;
                requestForLocation();
                break;
            case R.id.fabInfo:
                // The info image shows only for feature 49 when no default pin is pending. Its URL
                // comes from the event setting ee_imap_msg, with a bundled drawable as the
                // fallback image.
                if (featureId == 49) {
                    if (defaultMapPinId == 0) {
                        String infoAmp = EventSettings.getString("ee_imap_msg", EventEdgeApplication.EVENT_ID);
                        showView(activity, infoAmp, R.drawable.screen_img_interactive);

                    }
                }
                break;
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Stores the map, applies UI settings and listeners, then starts the first data load.
        this.googleMap = googleMap;
        setupMap();
        getData = new GetData();
        getData.execute();
    }

    private void setupMap() {
        if (this.googleMap != null) {
            this.googleMap.getUiSettings().setZoomControlsEnabled(false);
            this.googleMap.getUiSettings().setCompassEnabled(false);
            // The my-location layer turns on only if coarse location permission is already
            // granted.
            setMyLocationEnable();

            this.googleMap.getUiSettings().setMapToolbarEnabled(false);
            // The map's own location button is turned off; fabLocation takes its place through
            // requestForLocation.
            this.googleMap.getUiSettings().setMyLocationButtonEnabled(false);
            this.googleMap.setInfoWindowAdapter(adapter);
            this.googleMap.setOnInfoWindowClickListener(infoWindowClickListener);
            this.googleMap.setOnMarkerClickListener(onMarkerClickListener);
            this.googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        }
    }

    /**
     * A new bundle, not the fragment arguments, so the pin query always gets the current
     * selectedCatIds, which may be null.
     */
    private Bundle getBundleForMapPins() {
        Bundle bundle = new Bundle();
        bundle.putInt("extra_feature_id", featureId);
        bundle.putInt("mapId", mapId);
        bundle.putString("catIds", selectedCatIds);
        return bundle;
    }

    /**
     * Action on map Share image
     */
    public void shareMap() {
        // When the sharing type is not custom, app string 1433 is used as a template: "%1$@#"
        // becomes the map title and "%2$@#" becomes the sharing text.
        String appName = CommonsDAO.getSharingText(49, String.valueOf(mapId));
        if (!CommonsDAO.isSharingTypeCustom()) {
            String defaultMessage = AppStringsDAO.getAppString(getActivity(), 1433);
            appName = defaultMessage.replace("%1$@#", mapTitle).replace("%2$@#", appName);
        }
        final String finalText = appName;

        if (this.googleMap != null) {
            // The snapshot arrives asynchronously. The bitmap is saved to a temporary file, and
            // its path and the message go to the social post screen.
            this.googleMap.snapshot(new GoogleMap.SnapshotReadyCallback() {
                @Override
                public void onSnapshotReady(Bitmap bitmap) {
                    Bundle bundle = new Bundle();
                    bundle.putInt("extra_feature_id", featureId);
                    bundle.putSerializable("extra_action", SocialStreamAdapter.Action.New);
                    bundle.putString("arg_message", finalText);
                    bundle.putString("arg_bitmap_path", CommonUtil.saveImageTemparary(bitmap, "default_share_image_name"));

                    startActivity(SocialStreamPostActivity.getSocialShareIntent(activity, bundle));
                }
            });
        }
    }

    /**
     * Bounds grow even for overlays that have no image. Image loads are asynchronous, failures are
     * ignored, and 0,0 asks Volley for the image without resizing.
     */
    private void setOverlays(ArrayList<OverlayMapVO> overlayMaps) {
        try {
            if (overlayMaps == null || overlayMaps.size() < 1)
                return;
            for (int i = 0; i < overlayMaps.size(); i++) {
                final OverlayMapVO overlayMapVO = overlayMaps.get(i);
                if (overlayMapVO.getLatLngCenter() != null) {
                    bounds.include(overlayMapVO.getLatLngCenter());
                }
                // The centre is included before this check, so an overlay without bounds still
                // affects the camera fit but gets no ground overlay.
                if (overlayMapVO.getOverlayBounds() == null)
                    continue;
                // Each overlay's northeast and southwest corners are added so the whole image fits
                // in the camera.
                if (overlayMapVO.getOverlayBounds() != null) {
                    bounds.include(overlayMapVO.getOverlayBounds().northeast);
                    bounds.include(overlayMapVO.getOverlayBounds().southwest);
                }
                if (TextUtils.isEmpty(overlayMapVO.getImage()))
                    continue;
                // The callback captures overlayMapVO, so each response positions its own image
                // within that overlay's bounds.
                EventEdgeApplication.mImageLoader.get(overlayUrl + overlayMapVO.getImage(), new ImageLoader.ImageListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                    }

                    @Override
                    public void onResponse(ImageLoader.ImageContainer container, boolean isImmediate) {
                        Bitmap bitmap = container.getBitmap();
                        if (bitmap != null) {
                            BitmapDescriptor bitmapDescriptor = BitmapDescriptorFactory.fromBitmap(bitmap);
                            GroundOverlayOptions overlayOptions = new GroundOverlayOptions().image(bitmapDescriptor)
                                    .positionFromBounds(overlayMapVO.getOverlayBounds());
                            googleMap.addGroundOverlay(overlayOptions);
                        }
                    }
                }, 0, 0);

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setLocations(Cursor mCursorMapPins) {
        if (mCursorMapPins != null) {
            // Column 0 is the pin id, 1 the "lat,lng" text and 3 the icon file name. For example,
            // "12.97, 77.59" splits and trims to LatLng(12.97, 77.59). Empty text, a single part
            // or an unparsable number skips the row.
            while (mCursorMapPins.moveToNext()) {
                LatLng location = null;
                String coordinates = mCursorMapPins.getString(1);
                if (TextUtils.isEmpty(coordinates)) continue;
                try {
                    String[] coord = coordinates.split(",");
                    if (coord.length > 1)
                        location = new LatLng(Double.parseDouble(coord[0].trim()), Double.parseDouble(coord[1].trim()));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (location != null) {
                    createMarker(mCursorMapPins.getInt(0), location, mCursorMapPins.getString(3));
                    bounds.include(location);
                }
            }
        }
        // The cursor is closed here once all rows are read. GetData passes ownership of it to this
        // method.
        DatabaseUtil.closeResource(null, mCursorMapPins);
    }

    /**
     * Skipped while a default pin is pending, so the camera stays on that pin. If nothing was
     * included, bounds.build() throws IllegalStateException, which is caught and printed, and the
     * camera does not move.
     */
    private void showAllLocations() {
        try {
            if (defaultMapPinId == 0) {
                googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds.build(), padding));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Markers without an icon name are added at once with a red default pin. Markers with one are
     * added only when the icon load answers.
     */
    private void createMarker(final int mapPinId, final LatLng latLng, final String pinIconUrl) {
        if (latLng == null)
            return;
        final MarkerOptions options = new MarkerOptions();
        options.position(latLng);
        if (!TextUtils.isEmpty(pinIconUrl)) {
            EventEdgeApplication.mImageLoader.get(pinUrl + pinIconUrl, new ImageLoader.ImageListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // A failed icon load still places the pin, using the red default marker.
                    options.icon(BitmapDescriptorFactory
                            .defaultMarker(BitmapDescriptorFactory.HUE_RED));
                    addMarkerToMap(options, mapPinId);
                }

                @Override
                public void onResponse(ImageLoader.ImageContainer container,
                                       boolean isImmediate) {
                    Bitmap bitmap = container.getBitmap();
                    if (bitmap != null) {
                        BitmapDescriptor bitmapDescriptor = BitmapDescriptorFactory.fromBitmap(bitmap);
                        options.icon(bitmapDescriptor);
                        addMarkerToMap(options, mapPinId);
                    } else if (!isImmediate) {
                        options.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED));
                        addMarkerToMap(options, mapPinId);
                    }
                }
            }, markerSize, markerSize);
        } else {
            options.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED));
            addMarkerToMap(options, mapPinId);
        }
    }

    /**
     * The pin id is stored as the tag for the info-window handler. When the default pin arrives,
     * the camera is fitted to a bounds builder that holds only its position, and its info window
     * opens.
     */
    private void addMarkerToMap(MarkerOptions options, int mapPinId) {
        Marker marker = googleMap.addMarker(options);
        marker.setTag(mapPinId);
        if (defaultMapPinId != 0 && mapPinId == defaultMapPinId) {
            defaultMarker = marker;
            bounds = new LatLngBounds.Builder();
            bounds.include(defaultMarker.getPosition());
            googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds.build(), padding));
            showDefaultMapPin();
        }
    }

    private void showDefaultMapPin() {
        if (defaultMarker != null) {
            defaultMarker.showInfoWindow();
            // Reset so the default pin is focused only once. Later reloads fit the camera to all
            // pins.
            defaultMapPinId = 0;
            defaultMarker = null;
        }
    }

    /**
     * Without permission, the flag is set so onResume starts updates once the user returns with
     * permission granted. With permission, startLocationUpdates also runs the settings check.
     */
    private void requestForLocation() {
        if (!checkPermissions()) {
            mRequestingLocationUpdates = true;
            requestPermissions();
        } else {
            startLocationUpdates();
        }
    }

    /**-----------------Location methods------------------**/
    /*Initiate Location related operation*/
    private void initForLocation() {
        // The callback and the request must exist before buildLocationSettingsRequest, which reads
        // mLocationRequest.
        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(activity);
        mSettingsClient = LocationServices.getSettingsClient(activity);
        createLocationCallback();
        createLocationRequest();
        buildLocationSettingsRequest();
    }

    private void createLocationRequest() {
        mLocationRequest = LocationRequest.create();

        // Sets the desired interval for active location updates. This interval is
        // inexact. You may not receive updates at all if no location sources are available, or
        // you may receive them slower than requested. You may also receive updates faster than
        // requested if other applications are requesting location at a faster interval.
        mLocationRequest.setInterval(UPDATE_INTERVAL_IN_MILLISECONDS);

        // Sets the fastest rate for active location updates. This interval is exact, and your
        // application will never receive updates faster than this value.
        mLocationRequest.setFastestInterval(FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS);

        // High accuracy is requested. The settings check built from this request decides whether a
        // resolution dialog is needed.
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    }

    private void createLocationCallback() {
        mLocationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                super.onLocationResult(locationResult);
                // Every fix replaces mCurrentLocation. A pending action runs only on the first fix
                // after it was set.
                mCurrentLocation = locationResult.getLastLocation();
                takeActionAfterGettingLocation();
            }
        };
    }

    private void takeActionAfterGettingLocation() {
        // Acts only while the activity is alive and the map exists. Otherwise the fix is stored
        // and the pending action stays set.
        if (activity != null && !activity.isFinishing() && googleMap != null) {

            // The action is cleared after one run, so later periodic fixes do not move the camera
            // or reopen directions.
            if (actionOnGetLocation != 0 && mCurrentLocation != null) {
                if (actionOnGetLocation == ACTION_TO_MY_LOCATION) {
                    setMyLocationEnable();
                    // The camera animates to the new fix without changing zoom.
                    googleMap.animateCamera(CameraUpdateFactory.newLatLng(new LatLng(mCurrentLocation.getLatitude(), mCurrentLocation.getLongitude())));
                } else if (actionOnGetLocation == ACTION_TO_GET_DIRECTION) {
                    goToDirection();
                }
                actionOnGetLocation = 0;
            }
        }

    }

    private void setMyLocationEnable() {
        // setMyLocationEnabled throws SecurityException without a location permission, so it is
        // called only after the coarse permission check passes.
        if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            if (googleMap != null)
                googleMap.setMyLocationEnabled(true);
        }
    }

    /**
     * Uses a {@link com.google.android.gms.location.LocationSettingsRequest.Builder} to build
     * a {@link com.google.android.gms.location.LocationSettingsRequest} that is used for checking
     * if a device has the needed location settings.
     */
    private void buildLocationSettingsRequest() {
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
        builder.addLocationRequest(mLocationRequest);
        // The settings request carries the same interval and priority as mLocationRequest, so the
        // check matches what updates will ask for.
        mLocationSettingsRequest = builder.build();
    }

    /**
     * Return the current state of the permissions needed.
     */
    private boolean checkPermissions() {
        // Only ACCESS_COARSE_LOCATION is checked and requested anywhere in this class.
        int permissionState = ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION);
        return permissionState == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resume receiving location updates if the user has requested them.
        if (mRequestingLocationUpdates && checkPermissions() && isVisible()) {
            startLocationUpdates();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Every pause tries to stop updates. stopLocationUpdates returns at once when none were
        // requested.
        stopLocationUpdates();
    }

    /**
     * Requests location updates from the FusedLocationApi. Note: we don't call this unless location
     * runtime permission has been granted.
     */
    private void startLocationUpdates() {
        // The my-location layer is enabled before the settings check, independent of its outcome.
        if (activity != null && !activity.isFinishing()) {
            setMyLocationEnable();
            mSettingsClient.checkLocationSettings(mLocationSettingsRequest)
                    .addOnSuccessListener(activity, new OnSuccessListener<LocationSettingsResponse>() {
                        @Override
                        public void onSuccess(LocationSettingsResponse locationSettingsResponse) {
                            if (activity != null && !activity.isFinishing()) {

                                // Updates are delivered on the looper of this listener's thread,
                                // and the flag lets onPause remove them.
                                mRequestingLocationUpdates = true;
                                mFusedLocationClient.requestLocationUpdates(mLocationRequest, mLocationCallback, Looper.myLooper());
                                // The last known location is used at once so a pending action need
                                // not wait up to an update interval. A null last location is
                                // ignored and the first update handles it.
                                mFusedLocationClient.getLastLocation()
                                        .addOnSuccessListener(activity, new OnSuccessListener<Location>() {
                                            @Override
                                            public void onSuccess(Location location) {
                                                if (location != null) {
                                                    mCurrentLocation = location;
                                                    takeActionAfterGettingLocation();
                                                }
                                            }
                                        });
                            }
                        }
                    })
                    .addOnFailureListener(activity, new OnFailureListener() {
                        @Override
                        public void onFailure(Exception e) {
                            if (activity != null && !activity.isFinishing()) {

                                // The failure is cast to ApiException to read its status. A
                                // resolvable failure shows the system dialog, whose result returns
                                // with REQUEST_CHECK_SETTINGS.
                                int statusCode = ((ApiException) e).getStatusCode();
                                switch (statusCode) {
                                    case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                                        // Location settings are not satisfied, but this can be fixed
                                        // by showing the user a dialog.
                                        try {
                                            // Show the dialog by calling startResolutionForResult(),
                                            // and check the result in onActivityResult().
                                            ResolvableApiException rae = (ResolvableApiException) e;
                                            rae.startResolutionForResult(activity, REQUEST_CHECK_SETTINGS);
                                        } catch (IntentSender.SendIntentException sie) {
                                            // Ignore the error.
                                        }
                                        break;
                                    case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                                        String errorMessage = AppStringsDAO.getAppString(activity, 1464);
                                        Toast.makeText(activity, errorMessage, Toast.LENGTH_LONG).show();
                                        // Settings cannot be changed on this device, so the flag
                                        // is cleared and onResume will not retry.
                                        mRequestingLocationUpdates = false;
                                }
                            }
                        }
                    });
        }
    }

    /**
     * Removes location updates from the FusedLocationApi.
     */
    private void stopLocationUpdates() {
        // Removal runs only when updates were requested.
        if (!mRequestingLocationUpdates) {
            return;
        }
        // The completion listener does nothing. The flag stays set, so onResume requests updates
        // again.
        mFusedLocationClient.removeLocationUpdates(mLocationCallback)
                .addOnCompleteListener(activity, new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> task) {

                    }
                });

    }

    /**
     * Requests the location permission, showing a rationale first when needed.
     */
    private void requestPermissions() {
        // When a rationale is due, the request is made only after the user taps the snackbar
        // action. Otherwise it is made directly. Both paths report to onRequestPermissionsResult.
        boolean shouldProvideRationale =
                ActivityCompat.shouldShowRequestPermissionRationale(activity,
                        Manifest.permission.ACCESS_COARSE_LOCATION);

        // Provide an additional rationale to the user. This would happen if the user denied the
        // request previously, but didn't check the "Don't ask again" checkbox.
        if (shouldProvideRationale) {

            CommonUtil.showSnackbar(activity, getView(), AppStringsDAO.getAppString(activity,
                    1461),
                    AppStringsDAO.getAppString(activity, 1001),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Request permission
                            requestPermissions(
                                    new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                                    REQUEST_PERMISSIONS_REQUEST_CODE);
                        }
                    });


        } else {
            // Request permission. It's possible this can be auto answered if device policy
            // sets the permission in a given state or the user denied the permission
            // previously and checked "Never ask again".
            requestPermissions(
                    new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                    REQUEST_PERMISSIONS_REQUEST_CODE);
        }
    }

    /**
     * Callback received when a permissions request has been completed.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // An empty result array, as from an interrupted request, is ignored. A grant needs no work
        // here because requestForLocation already set mRequestingLocationUpdates, and onResume
        // starts updates.
        if (requestCode == REQUEST_PERMISSIONS_REQUEST_CODE) {
            if (grantResults.length > 0) {

                // On denial, a snackbar offers a shortcut to this app's system settings page.
                if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    // Permission denied.
                    CommonUtil.showSnackbar(activity, getView(), AppStringsDAO.getAppString(activity,
                            1464),
                            AppStringsDAO.getAppString(activity, 1138),
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // Set before leaving for settings so onResume starts updates
                                    // if the user grants permission there.
                                    mRequestingLocationUpdates = true;

                                    // Build intent that displays the App settings screen.
                                    Intent intent = new Intent();
                                    intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                    // A package: URI with ACTION_APPLICATION_DETAILS_SETTINGS
                                    // opens the details screen of the named package.
                                    Uri uri = Uri.fromParts("package",
                                            "com.ralnevel.android.eventedge.jfed", null);
                                    intent.setData(uri);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    startActivity(intent);

                                }
                            });

                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_CHECK_SETTINGS:
                switch (resultCode) {
                    case Activity.RESULT_OK:
                        // OK lets onResume start updates, while cancel stops onResume from asking
                        // again.
                        mRequestingLocationUpdates = true;
                        break;
                    case Activity.RESULT_CANCELED:
                        mRequestingLocationUpdates = false;
                        break;
                }
                break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancelling makes onCancelled close the cursor. Nulling activity makes an onPostExecute
        // that still runs close the cursor and return without touching the map.
        if (getData != null) {
            getData.cancel(true);
            getData = null;
        }
        activity = null;
    }

    /**
     * Opens directions from the current location to the selected marker.
     */
    private void goToDirection() {
        // The destination (daddr) is the marker and the start (saddr) is the current fix. Both
        // callers ensure mCurrentLocation is set. The marker is cleared so each tap gives one
        // page.
        if (directionMarker != null) {
            String address = "https://maps.google.com/maps?daddr=" + directionMarker.getPosition().latitude + ","
                    + directionMarker.getPosition().longitude + "&saddr="
                    + mCurrentLocation.getLatitude()
                    + "," + mCurrentLocation.getLongitude();
            startActivity(WebViewActivityNew.getIntent(activity, address, null, true));
            directionMarker = null;
        }
    }

    /**
     * Each instance runs once. A new one is created for the first load and for each changed
     * category selection.
     */
    private class GetData extends AsyncTask<Void, Void, Void> {
        private ArrayList<OverlayMapVO> overlayMaps;
        private Cursor locationVOs;

        @Override
        protected Void doInBackground(Void... params) {
            // Both queries run off the UI thread. The pin query uses the current mapId, featureId
            // and selectedCatIds.
            overlayMaps = MapDAO.getOverlayMaps(EventEdgeApplication.EVENT_ID, mapId);
            locationVOs = MapDAO.getMapPinsWithCoordinates(getBundleForMapPins());
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (activity == null) {
                DatabaseUtil.closeResource(null, locationVOs);
                return;
            }
            // Old markers and overlays are cleared and bounds restarted, so a new category filter
            // replaces the previous pins.
            googleMap.clear();
            bounds = new LatLngBounds.Builder();
            // Overlays go in first, then pins, then the camera fit over everything included so
            // far. Icons and overlay images that load later still appear but do not move the
            // camera.
            setOverlays(overlayMaps);
            setLocations(locationVOs);
            showAllLocations();
        }

        @Override
        protected void onCancelled(Void result) {
            super.onCancelled(result);
            // Closes the pin cursor when the task is cancelled, since setLocations will not
            // receive it.
            DatabaseUtil.closeResource(null, locationVOs);
        }
    }

    /**
     * With an empty URL the image view gets null and shows only defaultImage.
     */
    private void showView(Context mContext, String url, int defaultImage) {
        View mViewInfo = LayoutInflater.from(mContext).inflate(
                R.layout.interactive_info_view, null);
        NetworkImageView viewInfo = (NetworkImageView) mViewInfo.findViewById(R.id.ivInfo);
        viewInfo.setDefaultImageResId(defaultImage);
        if (!TextUtils.isEmpty(url)) {
            viewInfo.setImageUrl(url, EventEdgeApplication.mImageLoader);
        } else viewInfo.setImageUrl(null, EventEdgeApplication.mImageLoader);

        mViewInfo.findViewById(R.id.ivClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (alertDialog != null) {
                    alertDialog.dismiss();
                }
            }
        });
        AlertDialog.Builder alert = new AlertDialog.Builder(mContext);
        // The dialog is stored so the close button above can dismiss it. Tapping outside also
        // cancels it.
        alertDialog = alert.setCancelable(true).setView(mViewInfo).create();
        // The window background is made transparent so only the inflated layout is visible.
        alertDialog.getWindow().setBackgroundDrawableResource(
                android.R.color.transparent);

        alertDialog.show();
    }

    /**
     * Empty: this fragment keeps no cursor field of its own to release.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }
}
