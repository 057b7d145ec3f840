/*
 * Shows a list of places for a chosen category or search term, merging Yelp Fusion search results
 * with locally stored event locations, and lets three tabs re-sort the list by distance, name or
 * rating. onCreate builds the views and tabs, reads the intent extras, wires the listeners and
 * then picks coordinates from either the event settings or the current device location before
 * starting FetchLocationTask. The task clears the shared locationVOs list, fetches JSON off the UI
 * thread, parses the businesses, appends the local locations, sorts by the current tab and binds a
 * fresh ItemAdapter. The tab listener and the debounced search box act on the same list and on
 * currentTab, re-sorting it in place or starting a new fetch.
 */
package com.ralnevel.android.eventedge.cityguide;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.ui.NetworkImageView;
import com.astuetz.PagerSlidingTabStrip;
import com.flurry.android.FlurryAgent;
import com.ralnevel.android.analytics.api.AnalyticsUtil;
import com.ralnevel.android.eventedge.BaseActivity;
import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.appstrings.AppStringsDAO;
import com.ralnevel.android.eventedge.jfed.R;
import com.ralnevel.android.eventedge.util.CommonsDAO;
import com.ralnevel.android.eventedge.util.GraphicsUtil;
import com.ralnevel.android.eventedge.util.NetworkUtil;
import com.ralnevel.android.eventedge.util.UrlUtil;
import com.ralnevel.android.ui.CustomSearchView;
import com.ralnevel.android.ui.CustomTextView;
import com.ralnevel.android.ui.CustomViewPager;
import com.ralnevel.android.ui.DummyFragment;
import com.ralnevel.android.ui.ErrorView;
import com.ralnevel.android.ui.RetryErrorView;
import com.ralnevel.android.ui.RoundedImageView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocationListActivity extends BaseActivity {

	/**
	 * JSON field names read by parseYelpLocationJson; this first group is public, while the next
	 * group stays private to this class.
	 */
	public static final String KEY_ADDRESS = "display_address", KEY_COORDINATE = "coordinates", KEY_LAT = "latitude", KEY_LONG = "longitude", KEY_NAME = "name",
			KEY_PHOTO_URL = "image_url";
	private static final String KEY_RATINGS = "rating", KEY_TITLE = "title", KEY_PAGE_URL = "url", KEY_PHONE = "phone", KEY_SNIPPET_TEXT = "snippet_text",
			KEY_REVIEW_COUNT = "review_count", KEY_LARGE_RATING_URL = "rating_img_url_large";

	private ListView listView;
	private CustomSearchView searchView;
	private ItemAdapter adapter;

	/**
	 * Boxed coordinates that stay null until onCreate picks a source; FetchLocationTask passes
	 * them straight to YelpFusionApi.
	 */
	private Double latitude, longitude;
	/**
	 * The single list shared by the task, the tab listener and ItemAdapter; setList stores this
	 * reference, so sorting it in place changes what the adapter shows.
	 */
	private ArrayList<LocationVO> locationVOs = new ArrayList<LocationVO>();
	private String categoryName, searchTerm;
	private View view, progressBar;
	private LinearLayout errorView;
	private RetryErrorView retryErrorView;
	/**
	 * currentTab 0, 1 and 2 select distance, name and rating order; categoryID is -1 when the
	 * intent has no "CategoryID" extra.
	 */
	private int currentTab, categoryID;

	/**
	 * Builds a LocationVO from one business object; missing simple fields fall back to 0 or the
	 * empty string that optString returns, and the two try blocks keep a missing "location" or
	 * "categories" from losing the other fields.
	 */
	static LocationVO parseYelpLocationJson(JSONObject object) {
		final LocationVO vo = new LocationVO();
		vo.setName(object.optString(KEY_NAME));
		vo.setReviewCount(object.optInt(KEY_REVIEW_COUNT, 0));

		try {
			// getJSONObject throws when "location" is absent, which skips the coordinates as well
			// as the address because both sit in this try block.
			JSONObject obj = object.getJSONObject("location");
			JSONObject objCoord = object.optJSONObject(KEY_COORDINATE);
			if (objCoord != null) {
				vo.setLatitude(objCoord.optDouble(KEY_LAT, 0));
				vo.setLongitude(objCoord.optDouble(KEY_LONG, 0));
			}
			// join wraps each string in quotes, so ["12 Main St","Springfield"] becomes "12 Main
			// St", "Springfield" with quotes, and the replace leaves 12 Main St, Springfield.
			vo.setAddress(obj.getJSONArray(KEY_ADDRESS).join(", ").replace("\"", ""));
		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		try {
			final JSONArray array = object.getJSONArray("categories");
			final ArrayList<String> categories = new ArrayList<String>();
			for (int i = 0; i < array.length(); i++) {
				final JSONObject obj = array.optJSONObject(i);
				categories.add(obj.optString(KEY_TITLE));
			}
			vo.setCategories(categories);
		} catch (JSONException e) {
			e.printStackTrace();
		}


		// Rating defaults to 0, and setInYelp(true) is what later picks the photo URL handling and
		// the analytics event name for this entry.
		vo.setRatings(object.optDouble(KEY_RATINGS, 0));
		vo.setPhotoURL(object.optString(KEY_PHOTO_URL));
		vo.setPageURL(object.optString(KEY_PAGE_URL));
		vo.setPhone(object.optString(KEY_PHONE));
		vo.setSnippetText(object.optString(KEY_SNIPPET_TEXT));
		vo.setInYelp(true);
		return vo;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Module number 10 is the same one setErrorView passes to CommonsDAO for the empty-state
		// text.
		setBackButton();
		setModuleNameByFeature(10);
		// init must run before setTabs, since setTabs looks up views inside the inflated view;
		// getIntentExtras must run before setListeners, which pre-fills the search box from
		// searchTerm.
		init();
		setTabs();
		getIntentExtras();

		setListeners();
		// With a forced location, the event's coordinates come from a settings map that is loaded
		// once into a static CityGuideActivity field; if either key is missing, no fetch is
		// started.
		if (CityGuideDAO.isForceLocation()) {
			if (CityGuideActivity.cityGuideSettingsMap == null)
				CityGuideActivity.cityGuideSettingsMap = CityGuideDAO.getEventLocationInfo();
			if (CityGuideActivity.cityGuideSettingsMap.containsKey("event_latitude") && CityGuideActivity.cityGuideSettingsMap.containsKey("event_longitude")) {
				// Double.valueOf parses the stored strings, so a non-numeric value would throw
				// NumberFormatException here.
				latitude = Double.valueOf(CityGuideActivity.cityGuideSettingsMap.get("event_latitude"));
				longitude = Double.valueOf(CityGuideActivity.cityGuideSettingsMap.get("event_longitude"));
				new FetchLocationTask().execute();
			}
		} else {
			if (CityGuideActivity.currentLocation == null) {
				// Without a current location, no fetch runs; the later setCancelable(false)
				// overrides the earlier true, so the only way out of this dialog is its button,
				// which closes the activity.
				new AlertDialog.Builder(this).setCancelable(true).setPositiveButton(AppStringsDAO.getAppString(this, 1001), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				}).setCancelable(false).setMessage(AppStringsDAO.getAppString(this, 1352)).show();
			} else {
				latitude = CityGuideActivity.currentLocation.getLatitude();
				longitude = CityGuideActivity.currentLocation.getLongitude();
				new FetchLocationTask().execute();
			}
		}
	}

	/**
	 * The three pager pages are placeholder fragments; selecting a tab only changes the sort order
	 * of the list, which lives outside the pager.
	 */
	private void setTabs() {
		final CustomViewPager viewPager = (CustomViewPager) view.findViewById(R.id.tabviewpager);
		final PagerSlidingTabStrip slidingTabStrip = (PagerSlidingTabStrip) view.findViewById(R.id.tabs);
		GraphicsUtil.setThemeColor(slidingTabStrip);
		viewPager.setAdapter(new ViewpagerAdapter(this));
		slidingTabStrip.setViewPager(viewPager);
		slidingTabStrip.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

			}

			@Override
			public void onPageSelected(int position) {
				currentTab = position;
				// adapter stays null until the first fetch that finds results; before that only
				// currentTab is recorded, and onPostExecute sorts by it later.
				if (adapter != null) {
					if (currentTab == 0)
						Collections.sort(locationVOs, new DistanceComparator());
					else if (currentTab == 1)
						Collections.sort(locationVOs, new NameComparator());
					else if (currentTab == 2)
						Collections.sort(locationVOs, Collections.reverseOrder(new RatingsComparator()));

					adapter.setList(locationVOs);
					adapter.notifyDataSetChanged();
				}
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
	}

	private void init() {
		view = inflater.inflate(R.layout.cityguide_location_list, getMiddleContent());
		// Shows the Yelp logo as the right action button; its click handler
		// onRightActionButton1Click does nothing.
		setRightActionBtn1Resource(R.drawable.yelplogo, false, false);
		listView = (ListView) findViewById(R.id.locationListView);
		searchView = (CustomSearchView) view.findViewById(R.id.customSearchView);
		progressBar = findViewById(R.id.progressBar);
		errorView = (ErrorView) findViewById(R.id.errorView);
		retryErrorView = (RetryErrorView) findViewById(R.id.offlineView);
	}

	private void setListeners() {
		listView.setOnItemClickListener(itemClickListener);
		if (!TextUtils.isEmpty(searchTerm)) {
			searchView.setText(searchTerm);
		}
		searchView.setSearchListener(new CustomSearchView.SearchViewListener() {

			@Override
			public void onSearchClear() {
			}

			@Override
			public void onSort(AdapterView<?> adapterView, View view, int position, long id) {
			}

			// Debounces typing: each change cancels the pending searchRunnable and reschedules it
			// 500 ms later, so quickly typing "pizza" starts one fetch, 500 ms after the last key.
			@Override
			public void onSearch(CharSequence s, int count) {
				searchTerm = searchView.getText().trim();
				handler.removeCallbacks(searchRunnable);
				handler.postDelayed(searchRunnable, 500);
			}
		});
		searchView.setSortEnable(false);
		retryErrorView.setOnRetryListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				new FetchLocationTask().execute();
			}
		});
	}

	private void getIntentExtras() {
		categoryName = getIntent().getStringExtra("Category");
		searchTerm = getIntent().getStringExtra("SearchTerm");
		categoryID = getIntent().getIntExtra("CategoryID", -1);
	}

	/**
	 * Re-reads the box text when it fires; an empty box leaves searchTerm empty, so the task falls
	 * back to the category search.
	 */
	private Runnable searchRunnable = new Runnable() {

		@Override
		public void run() {
			searchTerm = searchView.getText().trim();

			new FetchLocationTask().execute();
			// The keyboard is hidden only while the search view is still attached to a window.
			if (searchView.getWindowToken() != null)
				hideKeyBoard(searchView.getWindowToken());
		}
	};

	/**
	 * The empty-state text comes from CommonsDAO for module 10, with app string 1324 passed as the
	 * second argument.
	 */
	private void setErrorView(boolean visble) {
		if (visble) {
			errorView.setVisibility(View.VISIBLE);
			((ImageView) errorView.findViewById(R.id.img_blank)).setImageResource(R.drawable.blank_cityguide_indicator);
			String text = CommonsDAO.getModuleEmptyText(10, AppStringsDAO.getAppString(LocationListActivity.this, 1324));
			((TextView) errorView.findViewById(R.id.txt_err)).setText(text);
		} else {
			errorView.setVisibility(View.GONE);
		}
	}

	/**
	 * Runs one search: onPreExecute resets the UI and clears the list on the UI thread,
	 * doInBackground only makes the network call, and onPostExecute parses, merges and binds on
	 * the UI thread.
	 */
	private class FetchLocationTask extends AsyncTask<Void, Void, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressBar.setVisibility(View.VISIBLE);
			listView.setVisibility(View.GONE);
			retryErrorView.hideError();
			setErrorView(false);
			locationVOs.clear();
		}

		@Override
		protected String doInBackground(Void... arg0) {
			// A search term takes precedence over the category; with neither set, "{}" is
			// returned, which has no businesses, so only stored locations can appear.
			String jsonData = "{}";
			if (!TextUtils.isEmpty(searchTerm)) {
				jsonData = YelpFusionApi.searchByTerm(searchTerm, latitude, longitude);
			} else if (!TextUtils.isEmpty(categoryName)) {
				jsonData = YelpFusionApi.searchByCategory(categoryName, latitude, longitude);
			}
			return jsonData;
		}

		@Override
		protected void onPostExecute(String jsonData) {
			super.onPostExecute(jsonData);
			progressBar.setVisibility(View.GONE);

			// The offline check applies only when a category is set; with a search term only, the
			// stored locations are still appended below.
			if (!TextUtils.isEmpty(categoryName) && !NetworkUtil.isOnline(LocationListActivity.this)) {
				retryErrorView.showOfflineError();
				return;
			}

			// A null or empty response skips parsing, but the stored event locations are still
			// appended.
			if (!TextUtils.isEmpty(jsonData)) {
				try {
					JSONObject jsonObject = new JSONObject(jsonData);
					// An "error" key in the response shows the empty state and logs the error text
					// to both Flurry and the analytics utility.
					if (jsonObject.has("error")) {
						setErrorView(true);
						final HashMap<String, String> params = new HashMap<String, String>();
						params.put("error", "" + jsonObject.optString("error"));
						FlurryAgent.logEvent("AgYelpError", params);
						AnalyticsUtil.logEvent("AgYelpError", params);
					} else {
						final JSONArray array = jsonObject.optJSONArray("businesses");
						// Cleared again here so that only this response's businesses come before
						// the stored locations.
						locationVOs.clear();
						if (array != null && array.length() > 0) {
							for (int i = 0; i < array.length(); i++) {
								JSONObject object = array.getJSONObject(i);
								locationVOs.add(parseYelpLocationJson(object));
							}
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			// Stored locations are filtered by the search term, or otherwise by the category id as
			// a string, which is "-1" when the extra was absent.
			if (!TextUtils.isEmpty(searchTerm)) {
				locationVOs.addAll(CityGuideDAO.getAllEventLocations(searchTerm, null));
			} else {
				locationVOs.addAll(CityGuideDAO.getAllEventLocations(null, String.valueOf(categoryID)));
			}

			// A new adapter is built on every successful fetch and sorted by whichever tab is
			// currently selected.
			if (locationVOs.size() > 0) {
				if (currentTab == 0)
					Collections.sort(locationVOs, new DistanceComparator());
				else if (currentTab == 1)
					Collections.sort(locationVOs, new NameComparator());
				else if (currentTab == 2)
					Collections.sort(locationVOs, Collections.reverseOrder(new RatingsComparator()));

				adapter = new ItemAdapter(LocationListActivity.this);
				adapter.setList(locationVOs);
				listView.setAdapter(adapter);
				listView.setVisibility(View.VISIBLE);
			} else {
				setErrorView(true);
			}
		}
	}

	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int cellPosition, long id) {
			// Passes the tapped LocationVO and a LocationList flag to LocationDetailActivity, then
			// logs a Yelp or custom detail event depending on isInYelp.
			LocationVO locationVO = adapter.getItem(cellPosition);
			Intent intent = new Intent(LocationListActivity.this, LocationDetailActivity.class);
			intent.putExtra("locationVO", locationVO);
			intent.putExtra("LocationList", true);
			startActivity(intent);

			if (((LocationVO) listView.getAdapter().getItem(cellPosition)).isInYelp()) {
				final HashMap<String, String> params = new HashMap<String, String>();
				params.put("from", "list");
				AnalyticsUtil.logEvent("AgYelpLocDetail", params);
				FlurryAgent.logEvent("AgYelpLocDetail", params);
			} else {
				final HashMap<String, String> params = new HashMap<String, String>();
				params.put("from", "list");
				AnalyticsUtil.logEvent("AgCustomLocDetail", params);
				FlurryAgent.logEvent("AgCustomLocDetail", params);
			}
		}
	};

	/**
	 * Positions 0, 1 and 2 carry the titles from app strings 1059, 1044 and 1060; these are the
	 * same indexes onPageSelected maps to distance, name and rating order.
	 */
	private class ViewpagerAdapter extends FragmentPagerAdapter {
		private final String[] tabs;
		private final DummyFragment[] fragments;

		public ViewpagerAdapter(Context context) {
			super(getSupportFragmentManager());
			tabs = AppStringsDAO.getAppStrings(context, 1059, 1044, 1060);
			// Each fragment is created once and getItem returns the same instance, so the
			// hard-coded count of 3 must match the array sizes.
			fragments = new DummyFragment[3];
			fragments[0] = new DummyFragment();
			fragments[1] = new DummyFragment();
			fragments[2] = new DummyFragment();
		}

		@Override
		public Fragment getItem(int position) {
			return fragments[position];
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return tabs[position].toUpperCase();
		}

		@Override
		public int getCount() {
			return 3;
		}
	}

	/**
	 * Holds a reference to the activity's list rather than a copy; the miles and reviews format
	 * strings are loaded once in the constructor.
	 */
	private class ItemAdapter extends BaseAdapter {

		private ArrayList<LocationVO> list = new ArrayList<LocationVO>();
		private String milesFormat, reviewsFormat;

		ItemAdapter(Context context) {
			milesFormat = AppStringsDAO.getAppString(context, 1383);
			reviewsFormat = AppStringsDAO.getAppString(context, 1384);
		}

		public void setList(ArrayList<LocationVO> list) {
			this.list = list;
		}

		public int getCount() {
			return list.size();
		}

		public LocationVO getItem(int position) {
			return list.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			final LocationVO locationVO = getItem(position);
			View view = convertView;
			ViewHolder holder;
			// A row view is inflated only when none is recycled; the holder cached in its tag
			// avoids repeating the findViewById lookups.
			if (view == null) {
				holder = new ViewHolder();
				LayoutInflater inflater = LocationListActivity.inflater;
				view = inflater.inflate(R.layout.cityguide_location_list_item, null);
				holder.iv_image = (RoundedImageView) view.findViewById(R.id.iv_photo);
				holder.iv_rating = (NetworkImageView) view.findViewById(R.id.ivRatings);
				holder.txtName = (CustomTextView) view.findViewById(R.id.txtName);
				holder.txtAddress = (CustomTextView) view.findViewById(R.id.txtAddress);
				holder.txtCityState = (CustomTextView) view.findViewById(R.id.txtCityState);
				holder.txtDistance = (CustomTextView) view.findViewById(R.id.txtDistance);
				holder.txtReviewCounts = (CustomTextView) view.findViewById(R.id.txtReviewCount);
				holder.iv_image.setDefaultImageResId(R.drawable.cglocationpin);
				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}
			// Yelp photo URLs are used as given, while local photos are a path appended to the
			// base URL and place_img_url; the city and state line appears only for local entries.
			if (locationVO.isInYelp()) {
				holder.iv_image.setImageUrl(locationVO.getPhotoURL(), EventEdgeApplication.mImageLoader);
				holder.txtCityState.setText("");
				holder.txtCityState.setVisibility(View.GONE);
			} else {
				holder.iv_image.setImageUrl(UrlUtil.EE_BASE_URL + getString(R.string.place_img_url) + locationVO.getPhotoURL(), EventEdgeApplication.mImageLoader);
				holder.txtCityState.setText(locationVO.getCitystate());
				holder.txtCityState.setVisibility(View.VISIBLE);
			}

			// The rating image is shown only for a positive drawable id and is hidden otherwise.
			if (locationVO.getRatingDrawableId() > 0) {
				holder.iv_rating.setVisibility(View.VISIBLE);
				holder.iv_rating.setImageDrawable(getResources().getDrawable(locationVO.getRatingDrawableId()));
			} else {
				holder.iv_rating.setVisibility(View.GONE);
			}
			holder.txtName.setText(locationVO.getName());
			holder.txtAddress.setText(locationVO.getAddress());
			// App strings mark the value position with "%1$@#"
			try {
				// The distance is formatted with two decimals in the default locale, so 1.234
				// replaces "%1$@#" with 1.23, or 1,23 in a comma-decimal locale; a distance of
				// zero or less hides the field.
				if (locationVO.getDistance() > 0) {
					holder.txtDistance.setVisibility(View.VISIBLE);
					holder.txtDistance.setText(milesFormat.replace("%1$@#", String.format(Locale.getDefault(), "%.2f", locationVO.getDistance())));
				} else {
					holder.txtDistance.setVisibility(View.GONE);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				// The review count replaces the same placeholder, so 12 reviews puts 12 in place
				// of "%1$@#"; a count of 0 hides the field.
				if (locationVO.getReviewCount() > 0) {
					holder.txtReviewCounts.setVisibility(View.VISIBLE);
					holder.txtReviewCounts.setText(reviewsFormat.replace("%1$@#", String.valueOf(locationVO.getReviewCount())));
				} else {
					holder.txtReviewCounts.setVisibility(View.GONE);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return view;
		}

		private class ViewHolder {
			RoundedImageView iv_image;
			NetworkImageView iv_rating;
			CustomTextView txtName, txtAddress, txtCityState, txtDistance, txtReviewCounts;
		}
	}

	/**
	 * The left and right action button callbacks are required by BaseActivity and do nothing on
	 * this screen.
	 */
	@Override
	public void onLeftActionButton1Click() {

	}

	@Override
	public void onLeftActionButton2Click() {

	}

	@Override
	public void onRightActionButton1Click() {

	}

	@Override
	public void onRightActionButton2Click() {

	}

	private class NameComparator implements Comparator<LocationVO> {

		public int compare(LocationVO left, LocationVO right) {
			// Compares names case-insensitively, so "cafe" and "Cafe" sort as equal.
			return left.getName().compareToIgnoreCase(right.getName());
		}
	}

	private class DistanceComparator implements Comparator<LocationVO> {

		public int compare(LocationVO left, LocationVO right) {
			// Ascending distance, returning -1, 0 or 1 by direct comparison of the two values.
			return left.getDistance() < right.getDistance() ? -1 : left.getDistance() == right.getDistance() ? 0 : 1;
		}
	}

	private class RatingsComparator implements Comparator<LocationVO> {

		public int compare(LocationVO left, LocationVO right) {
			// Ascending rating; the tab listener and the task wrap this in reverseOrder to put the
			// highest rating first.
			return left.getRatings() < right.getRatings() ? -1 : left.getRatings() == right.getRatings() ? 0 : 1;
		}
	}

}
