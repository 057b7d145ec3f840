/*
 * Shows the maps of one feature as swipeable pages under a title tab strip, and keeps an "n/total"
 * selector button in the host activity's toolbar in step with the visible page. Arguments or
 * reload extras fill the id fields. loadData then queries MapDAO, picks the page whose map id
 * matches the requested one, and rebuilds the popup, the button text and the pager adapter. Page
 * swipes and popup picks both end in selectMap, which sets currentMapIndex and the button text.
 * While the fragment is resumed, local broadcasts fade the button in or out, and shareMap and
 * activity results are handed to the live page fragment.
 */
package com.ralnevel.android.eventedge.maps;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.ralnevel.android.eventedge.BaseActivity;
import com.ralnevel.android.eventedge.BaseFragment;
import com.ralnevel.android.eventedge.dashboard.DashBoardActivity;
import com.ralnevel.android.eventedge.jfed.R;
import com.ralnevel.android.eventedge.util.CommonsDAO;
import com.ralnevel.android.eventedge.util.ThemeUtil;
import com.ralnevel.android.ui.CustomPagerTabStrip;
import com.ralnevel.android.ui.CustomTextView;
import com.ralnevel.android.ui.PressedEffectStateListDrawable;
import com.ralnevel.android.ui.SortingPopup;

import java.util.ArrayList;

public class InteractiveImageMapFragment extends BaseFragment implements View.OnClickListener {

	/**
	 * Action of the local broadcast handled by broadcastReceiver; the sender puts a SHOW_INDEX
	 * boolean extra to show or hide the selector button.
	 */
	public static final String BROADCAST_ACTION = "com.ralnevel.android.eventedge.maps.TAB_CHANGED";
	public static final String SHOW_INDEX = "showIndex";

	/**
	 * Used when no arguments are given; handleExtras also falls back to 49 when a bundle lacks the
	 * key.
	 */
	private int featureId = 49;
	private BaseActivity activity;
	private View view;
	private ArrayList<MapVO> mapList;
	private String[] mapNames;
	private int mapSize;
	/**
	 * Index into mapList of the page on screen; it keeps its previous value when no loaded map
	 * matches defaultMapId.
	 */
	private int currentMapIndex;
	/**
	 * Zero means no pin was requested; getItem passes the pin on only when this is non-zero.
	 */
	private int defaultMapPinId;
	private int defaultMapId;
	private int fromFeatureId;

	private CustomPagerTabStrip titlePageIndicator;
	private CustomTextView customButton;
	private View errorView;

	private ViewPager viewPager;
	private SortingPopup mapNumberPopup;
	private PagerAdapter pagerAdapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		view = inflater.inflate(R.layout.interactive_imagemap_main, null);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		activity = (BaseActivity) getActivity();
		// Must run before loadData, which reads featureId, fromFeatureId and defaultMapId.
		handleExtras(getArguments());
		// Must run before loadData, which touches customButton, errorView and viewPager.
		findAllViews();
		loadData();
	}

	/**
	 * Keys missing from the new extras keep their earlier values, because handleExtras only
	 * overwrites keys that are present; featureId is the exception and drops back to 49.
	 */
	protected void reloadData(Bundle extras) {
		handleExtras(extras);
		loadData();
	}

	private void handleExtras(Bundle intent) {
		if (intent != null) {
			featureId = intent.getInt("extra_feature_id", 49);
			if (intent.containsKey("mapId")) {
				defaultMapId = intent.getInt("mapId");
			}
			if (intent.containsKey("mapPinId")) {
				defaultMapPinId = (intent.getInt("mapPinId"));
			}
			if (intent.containsKey("from_feature_id")) {
				int tempFeatureId = intent.getInt("from_feature_id");

				fromFeatureId = tempFeatureId;
			}
		}
	}

	private void findAllViews() {
		viewPager = (ViewPager) view.findViewById(R.id.pager);
		titlePageIndicator = (CustomPagerTabStrip) view.findViewById(R.id.indicator);
		viewPager.addOnPageChangeListener(onPageChangeListener);

		titlePageIndicator.setTabIndicatorColor(ThemeUtil.getInstance().getControllerColor());

		errorView = view.findViewById(R.id.errorLayout);
		((TextView) errorView.findViewById(R.id.txtError)).setText(CommonsDAO.getModuleEmptyText(49, ""));

		// The button lives in the activity's layout, not in this fragment's view, so its
		// visibility and listener are shared with the host; it is made visible only when the host
		// is an InteractiveMapActivity.
		customButton = (CustomTextView) activity.findViewById(R.id.customButton);
		Drawable image = new PressedEffectStateListDrawable(activity.getDrawableByTheme(R.drawable.topbar_dropdown, R.drawable.topbar_dropdown_black), Color.GRAY);
		customButton.setCompoundDrawablesWithIntrinsicBounds(null, null, image, null);
		if (activity instanceof InteractiveMapActivity) {
			customButton.setVisibility(View.VISIBLE);
		}
	}

	private void loadData() {
		// Converts the dashboard check into the 1 or 0 flag that MapDAO.getMaps expects.
		int isFromDashboard = DashBoardActivity.checkExtraModule(fromFeatureId, 8) ? 1 : 0;
		mapList = MapDAO.getMaps(featureId, isFromDashboard);
		mapSize = mapList.size();
		mapNames = new String[mapSize];
		// If several maps share defaultMapId, the last one wins: ids [5, 7, 5] with defaultMapId 5
		// give currentMapIndex 2.
		for (int i = 0; i < mapSize; i++) {
			mapNames[i] = mapList.get(i).getTitle();
			if (mapList.get(i).getMapId() == defaultMapId) {
				currentMapIndex = i;
			}
		}
		// With no maps the error layout replaces the tab strip, but the steps below still run,
		// leaving an empty popup and a zero-count adapter.
		if (mapSize <= 0) {
			showEmpty();
			customButton.setVisibility(View.GONE);
		} else {
			if (activity instanceof InteractiveMapActivity) {
				customButton.setVisibility(View.VISIBLE);
			}
			customButton.setOnClickListener(this);
			errorView.setVisibility(View.GONE);
			titlePageIndicator.setVisibility(View.VISIBLE);
		}

		// Rebuilt on every load so the popup rows match the new mapNames.
		initMapNumberPopUpWindow();
		selectMap(currentMapIndex);
		initViewPager();
		// ViewPager raises any limit below 1 to 1, so one page on each side of the current one
		// stays created.
		viewPager.setOffscreenPageLimit(0);
		viewPager.setCurrentItem(currentMapIndex);

	}

	private void initMapNumberPopUpWindow() {
		mapNumberPopup = new SortingPopup(activity, mapNames);
		mapNumberPopup.getSortingListview().setOnItemClickListener(sortingPopupItemClick);
	}

	@Override
	public void onClick(View view) {
		final int id = view.getId();
		if (id == R.id.customButton) {
			// Passes currentMapIndex so the popup can mark the map now shown.
			mapNumberPopup.showPopup(customButton, 0, 0, currentMapIndex);
		}
	}

	private void selectMap(int position) {
		currentMapIndex = position;
		// The index is zero-based, so index 2 of five maps shows "3/5".
		customButton.setText((currentMapIndex + 1) + "/" + mapNames.length);
	}

	private void initViewPager() {
		// The adapter is created only once; later loads swap its data, and getItemPosition forces
		// the pages to be rebuilt.
		if (pagerAdapter == null) {
			pagerAdapter = new PagerAdapter(getChildFragmentManager());
			viewPager.setAdapter(pagerAdapter);
		}
		pagerAdapter.setData(mapList);
	}

	private void showEmpty() {
		errorView.setVisibility(View.VISIBLE);
		titlePageIndicator.setVisibility(View.GONE);
	}

	/**
	 * Moving the pager also fires onPageSelected when the page actually changes.
	 */
	private void setMap(int position) {
		this.currentMapIndex = position;
		viewPager.setCurrentItem(currentMapIndex);
	}

	/**
	 * PageListener
	 */
	private ViewPager.OnPageChangeListener onPageChangeListener = new ViewPager.OnPageChangeListener() {

		@Override
		public void onPageSelected(int chosenPage) {
            // Reached both from user swipes and from setCurrentItem calls in loadData and setMap.
            currentMapIndex = chosenPage;
            selectMap(currentMapIndex);
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}

		@Override
		public void onPageScrollStateChanged(int arg0) {
		}
	};
	private AdapterView.OnItemClickListener sortingPopupItemClick = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// selectMap updates the button text at once, even if the pager is already on that page
			// and fires no page change.
			mapNumberPopup.hidePopup();
            selectMap(position);
            setMap(position);
		}
	};

	public void shareMap() {
		// instantiateItem returns the live page on screen (getItem would build a new fragment).
		Fragment fragment = (Fragment) pagerAdapter.instantiateItem(viewPager, viewPager.getCurrentItem());
		if (fragment != null) {
			if (fragment instanceof InteractiveImageFragment) {
				((InteractiveImageFragment)fragment).shareMap();
			} else if (fragment instanceof GoogleMapFragment) {
				((GoogleMapFragment)fragment).shareMap();
			}
		}
	}
	
	/**
	 * Builds one child fragment per MapVO through the child fragment manager, so page state is
	 * kept apart from the activity's fragments.
	 */
	private class PagerAdapter extends FragmentStatePagerAdapter {

		private ArrayList<MapVO> mapList;
		/**
		 * Cached by setData so getCount stays valid when mapList is null.
		 */
		int count;

		public PagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public int getCount() {
			return count;
		}

		@Override
		public Fragment getItem(int position) {
			Bundle bundle = new Bundle();
			bundle.putInt("extra_feature_id", featureId);
			bundle.putInt("mapId", mapList.get(position).getMapId());
			// The pin id goes only to the page whose map is defaultMapId, and only when a pin was
			// requested.
			if (defaultMapPinId != 0 && mapList.get(position).getMapId() == defaultMapId) {
				bundle.putInt("mapPinId", defaultMapPinId);
			}
			// Types 2 and 3 get a GoogleMapFragment, which also receives the title; every other
			// type gets an InteractiveImageFragment.
			if (mapList.get(position).getType() == 2 || mapList.get(position).getType() == 3) {
				bundle.putString("mapTitle", mapList.get(position).getTitle());
				Fragment fragment = new GoogleMapFragment();
				fragment.setArguments(bundle);
				return fragment;
			} else {
				Fragment fragment = new InteractiveImageFragment();
				fragment.setArguments(bundle);
				return fragment;
			}
		}

		@Override
		public CharSequence getPageTitle(int position) {
			// Upper-cased with the device's default locale.
			return mapList.get(position).getTitle().toUpperCase();
		}

		public void setData(ArrayList<MapVO> mapList) {
			this.mapList = mapList;
			if(mapList != null){
				count = mapList.size();
			} else{
				count = 0;
			}
			notifyDataSetChanged();
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			return super.instantiateItem(container, position);
		}

		@Override
		public int getItemPosition(Object object) {
			// POSITION_NONE marks every existing page as removed after notifyDataSetChanged, so
			// each page is rebuilt from the new list instead of showing a stale map.
			return POSITION_NONE;
		}

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		try {
			// Any exception here, such as a null pagerAdapter or an empty pager, is printed and
			// the result is dropped.
			Fragment currentFragment = (Fragment) pagerAdapter.instantiateItem(viewPager, viewPager.getCurrentItem());
			currentFragment.onActivityResult(requestCode, resultCode, intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	@Override
	public void onResume() 
	{
		super.onResume();	
		// Paired with the unregister in onPause, so broadcasts only affect the button while the
		// fragment is resumed.
		LocalBroadcastManager.getInstance(activity).registerReceiver(broadcastReceiver, new IntentFilter(BROADCAST_ACTION));
	}
	
	
	@Override
	public void onPause() 
	{
		super.onPause();
		LocalBroadcastManager.getInstance(activity).unregisterReceiver(broadcastReceiver);
	}

	
	BroadcastReceiver broadcastReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{	         
			if(intent != null ){
				
				boolean needShow = intent.getBooleanExtra(SHOW_INDEX, false);
				
				// A button set to GONE, as in the empty state, is left alone by both branches.
				// Hiding uses INVISIBLE so that a later show broadcast can bring the button back.
				if (needShow && mapSize > 0) {
					if (customButton.getVisibility() != View.GONE) {
						Animation animation = AnimationUtils.loadAnimation(activity, R.anim.fade);
						customButton.startAnimation(animation);
						customButton.setVisibility(View.VISIBLE);
					}
				} else {
					if (customButton.getVisibility() != View.GONE) {
						Animation animation = AnimationUtils.loadAnimation(activity, R.anim.fade_out);
						customButton.startAnimation(animation);
						customButton.setVisibility(View.INVISIBLE);

					}
				}
			}
		}
	};
	
}
