/*
 * Runs a two-tab city guide screen, with a list page and a map page in a swipeable pager, plus a
 * category filter popup and device location tracking. Category picks and the first location fix
 * reach the page fragments as local broadcasts with CHANGE_CATEGORY_ACTION, and the static
 * currentLocation field holds the position they can read. Location comes either from a forced
 * value in CityGuideDAO or from a Google API client that is built in onCreate, connected in
 * onStart and disconnected in onStop. Once connected, the permission is checked or requested, the
 * last known fix is taken and periodic updates begin.
 */
package com.ralnevel.android.eventedge.cityguide;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.AdapterView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.astuetz.PagerSlidingTabStrip;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.ralnevel.android.analytics.api.AnalyticsUtil;
import com.ralnevel.android.eventedge.BaseActivity;
import com.ralnevel.android.eventedge.appstrings.AppStringsDAO;
import com.ralnevel.android.eventedge.dashboard.DashBoardActivity;
import com.ralnevel.android.eventedge.jfed.R;
import com.ralnevel.android.eventedge.util.Constants;
import com.ralnevel.android.eventedge.util.DeviceUtil;
import com.ralnevel.android.eventedge.util.GraphicsUtil;
import com.ralnevel.android.eventedge.util.NetworkUtil;
import com.ralnevel.android.ui.CustomViewPager;
import com.ralnevel.android.ui.SortingPopup;

import java.util.ArrayList;
import java.util.HashMap;

/*
 * This is a main class for city guide functionality
 */
public class CityGuideActivity extends BaseActivity  implements GoogleApiClient.ConnectionCallbacks,GoogleApiClient.OnConnectionFailedListener {
   
	/**
	 * Action for local broadcasts whose extras carry either yelpcategoryname and yelpcategoryvalue
	 * after a filter pick, or update_location set to true when the first location arrives.
	 */
	public static final String CHANGE_CATEGORY_ACTION="CityGuideActivity.CHANGE_CATEGORY_ACTION";
	/**
	 * Request code handed to the Play services error dialog; onActivityResult matches it to retry
	 * the connection.
	 */
	private static final int CONNECTION_FAILURE_RESOLUTION_REQUEST = 9000;
	/**
	 * Backs both the popup rows and getCategoryName; a popup row position is used directly as an
	 * index into this list.
	 */
	private ArrayList<CategoryVO> yelpCategoryList;
	/**
	 * Index of the selected category in yelpCategoryList; it starts at 0, so the first category is
	 * the default, and the popup marks this row when shown.
	 */
	private int currentCategoryPosition;
	private SortingPopup categoryPopupWindow; 
	
	/**
	 * Static and package-visible, so the event location info loaded in init is shared with other
	 * classes in the package and across instances.
	 */
	static HashMap<String, String> cityGuideSettingsMap;
	/**
	 * Shared last known location; it stays null until the first fix or a forced location, and
	 * setCurrentLocation uses that null state to detect the first fix.
	 */
	public static Location currentLocation;
	private View view;
	/**
	 * Stays null when a forced location is in use, which is why every lifecycle method checks it
	 * before use.
	 */
	private GoogleApiClient mGoogleApiClient;
	private static final int REQUEST_LOCATION_PERMISSION = 15001;
	/**
	 * Static, so the opening analytics event is logged once per process rather than once per
	 * activity instance.
	 */
	private static boolean trackCityGuide=true; 

	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		// When launched with IsLocationDetailActivity, this opens the dashboard with CLEAR_TOP,
		// which removes activities above an existing dashboard in the task, passes sync as false
		// and finishes this activity.
		if (getIntent().getBooleanExtra("IsLocationDetailActivity", false)) {
			Intent dashboardpage = new Intent(this,DashBoardActivity.class);
			dashboardpage.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			dashboardpage.putExtra("sync", false);
			startActivity(dashboardpage);
			finish();
		}
		
		view =  inflater.inflate(R.layout.cityguide_temp, getMiddleContent());
		setHomeButton();
		// The order matters: init loads categories and hides the filter button before findAllViews
		// adds the page listener that can show it, and checkForForceLocation must build the client
		// before onStart tries to connect it.
		init();
		findAllViews();
		setListeners();
		startFlipping();
		initCategoryPopUpWindow();
		checkForForceLocation();
		if(trackCityGuide) {
			FlurryAgent.logEvent("AgNum");
			AnalyticsUtil.logEvent("AgNum");
			trackCityGuide=false;
		}

	}
	
	
	/**
	 * Either builds the client, which connects in onStart and reports back to this activity's
	 * callbacks, or copies the forced location straight into currentLocation; that path sends no
	 * update_location broadcast.
	 */
	private void checkForForceLocation(){
		if(!CityGuideDAO.isForceLocation()){		
			 mGoogleApiClient =new GoogleApiClient.Builder(this)
				.addApi(LocationServices.API)
				.addConnectionCallbacks(this)
				.addOnConnectionFailedListener(this)
				.build();
		}else{
			currentLocation = CityGuideDAO.getCurrentLocation();
		}
	}

	private void findAllViews() {
		CustomViewPager fragmentPager = (CustomViewPager) view
				.findViewById(R.id.tabviewpager);
		PagerSlidingTabStrip tabs = (PagerSlidingTabStrip) view.findViewById(R.id.tabs);
		GraphicsUtil.setThemeColor(tabs);
		// The filter button shows only on page 1, the map page, and only when categories exist;
		// every other page hides it.
		tabs.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrollStateChanged(int state) {
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageSelected(int position) {
				if (position == 1) {

					if (yelpCategoryList.size() > 0) {
						rightActionBtn1.setVisibility(View.VISIBLE);
					}
					AnalyticsUtil.logEvent("AgMap");
					FlurryAgent.logEvent("AgMap");
				} else {
					rightActionBtn1.setVisibility(View.GONE);
				}
			}
		});
		// The adapter creates both fragments, and the tabs are bound after the adapter is set so
		// they can read the page titles.
		fragmentPager.setAdapter(new ViewpagerAdapter(this));
		fragmentPager.setPageMargin(0);
		tabs.setViewPager(fragmentPager);
	}
	
	private void setListeners(){
		// The title text opens the same category popup as the filter button.
		txtRightText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showCategoryPopUpWindow();
			}
		});
	}
	
	private void showCategoryPopUpWindow(){
		// The popup is anchored to the filter button and highlights the current selection.
		categoryPopupWindow.showPopup(rightActionBtn1, currentCategoryPosition);
	}

	/**
	 * Initial settings for view
	 */
	private void init() {
		setModuleNameByFeature(10);	
		cityGuideSettingsMap = CityGuideDAO.getEventLocationInfo();
		yelpCategoryList =  CityGuideDAO.getCategoryList(Constants.AREA_GUIDE_CATEGORY.YELP_ONLY);
		// The icon is set only when categories exist, but the button starts hidden either way; the
		// page listener reveals it on the map page.
		if (yelpCategoryList!=null && yelpCategoryList.size() > 0) {
		    setRightActionBtn1Resource(R.drawable.ic_filter_list, R.drawable.ic_filter_list_black);
		   }
		rightActionBtn1.setVisibility(View.GONE);

	}
	
	private void initCategoryPopUpWindow(){
		// Built only once: the list is reloaded and each name is copied in order, so row i matches
		// yelpCategoryList index i; the 250dp width is converted to pixels for this device.
		if (categoryPopupWindow==null) {
			yelpCategoryList=CityGuideDAO.getCategoryList(Constants.AREA_GUIDE_CATEGORY.YELP_ONLY);
			ArrayList<String> tempStringList = new ArrayList<String>();
			for (int i = 0; i < yelpCategoryList.size(); i++) {
				tempStringList.add(yelpCategoryList.get(i).getCategoryName());
			}
			categoryPopupWindow = new SortingPopup(this, tempStringList);
			categoryPopupWindow.getSortingListview().setOnItemClickListener(popUpItemClickListener);			
			categoryPopupWindow.setWidth(DeviceUtil.convertDpToPixel(250f, this));
		}
	}
	
	/**
	 * Returns the value, not the display name, of the selected category, or an empty string when
	 * the list is null or empty.
	 */
	public String getCategoryName(){
		if (yelpCategoryList!=null && yelpCategoryList.size() > 0) {
			return yelpCategoryList.get(currentCategoryPosition).getCategoryValue();
		}else{
			return "";
		}
	}
	
	@Override
	public void onRightActionButton1Click() {
		showCategoryPopUpWindow();
	}

	/**
	 * On a pick, this stores the position, tags the filter button with the category value, hides
	 * the popup and broadcasts both the name and the value to the fragments.
	 */
	private AdapterView.OnItemClickListener popUpItemClickListener = new AdapterView.OnItemClickListener() {		

		@Override
		public void onItemClick(AdapterView<?> parent, View itemView, int position,
				long id) {
			CategoryVO categoryVO=yelpCategoryList.get(position);
			currentCategoryPosition=position;
			rightActionBtn1.setTag(categoryVO.getCategoryValue());
			categoryPopupWindow.hidePopup();
			Intent intent=new Intent(CHANGE_CATEGORY_ACTION);
			intent.putExtra("yelpcategoryname", categoryVO.getCategoryName());
			intent.putExtra("yelpcategoryvalue", categoryVO.getCategoryValue());
			LocalBroadcastManager.getInstance(CityGuideActivity.this).sendBroadcast(intent);			
		}
	};

	@Override
	public void onLeftActionButton1Click() {

	}

	@Override
	public void onLeftActionButton2Click() {

	}

	@Override
	public void onRightActionButton2Click() {

	}

	@Override
	public void onImageDownload(int imageType) {
		super.onImageDownload(imageType);
	}

	/**
	 * Both fragments are created eagerly in the constructor and kept in the list, so getItem
	 * returns the same instance for a position and getCount is 2.
	 */
	private class ViewpagerAdapter extends FragmentPagerAdapter {

		private Context context;
		private ArrayList<Fragment> fragmentArrayList;

		ViewpagerAdapter(Context context) {
			super(getSupportFragmentManager());
			this.context = context;
			fragmentArrayList = new ArrayList<>();
			fragmentArrayList.add(new CitiGuideListFragment());
			fragmentArrayList.add(new CityGuideMapFragment());
		}

		@Override
		public Fragment getItem(int position) {
			return fragmentArrayList.get(position);
		}

		@Override
		public int getCount() {
			return fragmentArrayList.size();
		}

		@Override
		public CharSequence getPageTitle(int position) {
			// Position 0 gets the list title; any other position gets the map title, both from app
			// strings.
			if (position == 0) {
				return AppStringsDAO.getAppString(context,1322);
			}
            return AppStringsDAO.getAppString(context,1319);
        }
	}

	/**
	 * Only checks; returns true only when coarse location is granted and never starts a request.
	 */
	protected boolean checkLocationPermission(Context ctx) {
		if (ActivityCompat.checkSelfPermission(ctx,
				Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			return false;
		}
		return true;
	}

	/**
	 * Returns true when coarse location is already granted. Otherwise it starts a request, first
	 * through an explanation dialog if the system asks for a rationale and directly if not, and
	 * the answer arrives in onRequestPermissionsResult.
	 */
	private boolean assertLocationPermission() {
		boolean hasLocationPermission=true;
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.ACCESS_COARSE_LOCATION)

				!= PackageManager.PERMISSION_GRANTED) {
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.ACCESS_COARSE_LOCATION)) {
				// Show an explanation to the user *asynchronously* -- don't block
				// this thread waiting for the user's response! After the user
				// sees the explanation, try again to request the permission.
				new AlertDialog.Builder(this)
						.setTitle(AppStringsDAO.getAppString(this,1451))
						.setMessage(
								AppStringsDAO
										.getAppString(this,1461))
						.setPositiveButton(AppStringsDAO.getAppString(this,1001),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
														int whichButton) {
										ActivityCompat.requestPermissions(CityGuideActivity.this,
												new String[] { Manifest.permission.ACCESS_COARSE_LOCATION },
												REQUEST_LOCATION_PERMISSION);
									}
								})
						.setCancelable(false).create().show();

			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
						new String[] { Manifest.permission.ACCESS_COARSE_LOCATION },
						REQUEST_LOCATION_PERMISSION);
			}

			// False while the request is still pending, so onConnected skips fetching;
			// requestLocation runs later from the grant callback.
			hasLocationPermission = false;
		} else {
			hasLocationPermission = true;
		}
	return hasLocationPermission;
	}
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults) {
		switch (requestCode) {
		case REQUEST_LOCATION_PERMISSION: {
			// On a grant, location is fetched, but checkLocationEnabled is not called on this
			// path. On a denial, a dialog appears only when the system no longer offers a
			// rationale, and its button just dismisses it.
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				//granted
				requestLocation();
			} else {
				if (!ActivityCompat.shouldShowRequestPermissionRationale(this,
						Manifest.permission.ACCESS_COARSE_LOCATION)) {

					// The message joins two app strings with a blank line and replaces the
					// placeholder %1$@# with the app name.
					new AlertDialog.Builder(this)
							.setTitle(AppStringsDAO.getAppString(this,1452))
							.setMessage(
									AppStringsDAO.getAppString(this,1462)
											+ "\n\n"
											+ AppStringsDAO
													.getAppString(this,1460)
													.replace(
															"%1$@#",
															getString(R.string.app_name)))
							.setPositiveButton(AppStringsDAO.getAppString(this,1001),
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												final DialogInterface dialog,
												final int id) {
										}
									}).setCancelable(false).create().show();

				}
			}
		}
			break;
		}
	}
	@Override
	public void onConnected(Bundle connectionHint) {
		// Fetching and the location services check happen here only when permission is already
		// held.
		if(assertLocationPermission()){
			requestLocation();
			checkLocationEnabled();
		}

	}
	@Override
	public void onConnectionSuspended(int cause) {
		
	}

	/**
	 * Every update goes through setCurrentLocation, so the first-fix broadcast logic applies to it
	 * too.
	 */
	private LocationListener locationListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			setCurrentLocation(location);
		}
	};

	public void setCurrentLocation(Location currentLocation) {
		// The broadcast goes out only when moving from null to the first fix; later updates
		// overwrite the field silently. LocalBroadcastManager.sendBroadcast delivers on a later
		// main-loop pass, so receivers see the field already set by the next statement.
		if(CityGuideActivity.currentLocation==null){
			Intent intent=new Intent(CHANGE_CATEGORY_ACTION);
			intent.putExtra("update_location",true);
			LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
		}
		
		CityGuideActivity.currentLocation = currentLocation;
	}
	private void checkLocationEnabled() {
		// When location services are off, a dialog offers to open the system location settings or
		// to cancel.
		if (!NetworkUtil.isLocationServiceEnabled(this)) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(AppStringsDAO.getAppString(this,1465))
					.setCancelable(false)
					.setPositiveButton(AppStringsDAO.getAppString(this,1446),
							new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							Intent intent = new Intent(
									Settings.ACTION_LOCATION_SOURCE_SETTINGS);
							startActivity(intent);
						}
					});
			builder.setNegativeButton(AppStringsDAO.getAppString(this,1000),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});
			AlertDialog alert = builder.create();
			alert.show();
		}
	}
	private void requestLocation(){

		// getLastLocation can return null when no fix exists yet; in that case only the periodic
		// updates started below will set the location.
		if (ActivityCompat.checkSelfPermission(this,
				Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
			Location location = LocationServices.FusedLocationApi
					.getLastLocation(mGoogleApiClient);
			if(location!=null){
				setCurrentLocation(location);
			}
			startLocationUpdates();
		}
	}
	protected void startLocationUpdates() {
		// Create the location request
		LocationRequest mLocationRequest = new LocationRequest();
		// Balanced power accuracy, about every 10 seconds, and no more often than every 5 seconds.
		mLocationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
		mLocationRequest.setInterval(10000L);
		mLocationRequest.setFastestInterval(5000L);
		if (ActivityCompat.checkSelfPermission(this,
				Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
			LocationServices.FusedLocationApi.requestLocationUpdates(
					mGoogleApiClient, mLocationRequest, locationListener);
		}
	}
	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
		
	}

	@Override
	protected void onStart() {
		super.onStart();
		if(mGoogleApiClient != null){
		// Connects only when a client exists and Play services are available; otherwise the error
		// dialog is shown and onActivityResult retries after RESULT_OK.
		if(isGooglePlayServicesAvailable()){
		    mGoogleApiClient.connect();
		}
	}
	}
	private boolean isGooglePlayServicesAvailable() {
		GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
		int result = googleAPI.isGooglePlayServicesAvailable(this);
		if (result != ConnectionResult.SUCCESS) {
	    	googleAPI.showErrorDialogFragment(this,result,CONNECTION_FAILURE_RESOLUTION_REQUEST);
			return false;
		}

		return true;
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
	   // Any other request code or result is ignored, so a cancelled resolution leaves the client
	   // unconnected until the next onStart.
	   if (requestCode==CONNECTION_FAILURE_RESOLUTION_REQUEST && resultCode == RESULT_OK) {
		  if(mGoogleApiClient!=null){
		   mGoogleApiClient.connect();
		  }
		}
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		// Updates are removed before disconnect because removal needs a connected client. Exceptions
		// are caught, for example when updates were never started.
		try{
		if (mGoogleApiClient!=null) {
			if (mGoogleApiClient.isConnected()) {
				LocationServices.FusedLocationApi.removeLocationUpdates(
						mGoogleApiClient, locationListener);
			}
			mGoogleApiClient.disconnect();
		}
		}catch (Exception e) {
			e.printStackTrace();
		}
	}
}
