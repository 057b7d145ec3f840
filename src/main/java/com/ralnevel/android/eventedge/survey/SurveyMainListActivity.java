/*
 * Lists all surveys for a feature in a searchable, sortable sticky-header list fed by a cursor
 * loader. init reads the saved sort mode and the feature id, logs an analytics event, and wires up
 * the list, empty view and search view; onCreate then starts the loader. The loader arguments
 * carry the search text, sort flag and feature id to SurveyDAO.getAllSurveys. Searching, sorting
 * and a successful return from a survey screen all restart the loader through load. A tapped row
 * opens a sub-list when it has connections, otherwise the survey itself.
 */
package com.ralnevel.android.eventedge.survey;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.flurry.android.FlurryAgent;
import com.ralnevel.android.analytics.api.AnalyticsUtil;
import com.ralnevel.android.eventedge.BaseActivity;
import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.appstrings.AppStringsDAO;
import com.ralnevel.android.eventedge.jfed.R;
import com.ralnevel.android.eventedge.util.CommonsDAO;
import com.ralnevel.android.eventedge.util.CroutonUtil;
import com.ralnevel.android.eventedge.util.EventSettings;
import com.ralnevel.android.ui.CustomSearchView;

import java.util.HashMap;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class SurveyMainListActivity extends BaseActivity implements LoaderManager.LoaderCallbacks<Cursor>, CustomSearchView.SearchViewListener{
	/**
	 * One loader id is used for both init and restart, so a restart replaces the running query.
	 */
	private static final int LOADER_ID = 1;
	
	/**
	 * Feature id of the module which launches this activity.
	 */
	private int featureId;
	
	/**
	 * Sort mode, the selected position of the search view's sort options.
	 */
	private int SORT_MODE = 0;
	
	private CustomSearchView searchView;

    private TextView e_textView;
    private ImageView e_imageView;

    private AllSurveyStickyHeaderAdpter adapter;
    private StickyListHeadersListView stickyList;

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// init must run first: onCreateLoader reads featureId and SORT_MODE, and onLoadFinished
		// uses the adapter.
		init();
		try {
			getSupportLoaderManager().initLoader(LOADER_ID, null, this);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	
	private void init(){
		// The saved sort position is stored per event and falls back to the current value, 0.
		SORT_MODE = EventSettings.getInt("survey_sort_order",
				EventEdgeApplication.EVENT_ID, SORT_MODE);
		
		View view = inflater.inflate(R.layout.common_listview_with_search_layout, getMiddleContent());
		
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			if (extras.containsKey("extra_feature_id")) {
				// The default 12 applies only when the key exists but does not hold an int;
				// without the key featureId stays 0.
				featureId = extras.getInt("extra_feature_id", 12);
			}
		}

		HashMap<String, String> params = new HashMap<String, String>();
		params.put("feature_id", String.valueOf(featureId));
		FlurryAgent.logEvent("SurveyNum", params);
		AnalyticsUtil.logEvent("SurveyNum",params);
		
		setModuleNameByFeature(featureId);
        setHomeButton();
		
		LinearLayout e_layout = (LinearLayout) view.findViewById(R.id.empty);
        e_imageView = (ImageView) e_layout.findViewById(R.id.img_blank);
        e_textView = (TextView) e_layout.findViewById(R.id.txt_err);
        stickyList = (StickyListHeadersListView) view.findViewById(R.id.listView);
        // The adapter starts with no cursor; data arrives in onLoadFinished.
        adapter = new AllSurveyStickyHeaderAdpter(this, null, SORT_MODE);
        stickyList.setAdapter(adapter);
        stickyList.setOnItemClickListener(onItemClickListener);
        stickyList.setDrawingListUnderStickyHeader(true);
        stickyList.setAreHeadersSticky(true);
        stickyList.setEmptyView(e_layout);
        setEmptyViewToListFragment(CommonsDAO.getModuleEmptyText(featureId, AppStringsDAO.getAppString(this, 1022)), R.drawable.blank_survey_indicator);
        
        searchView = (CustomSearchView) view.findViewById(R.id.customSearchView);
        // Three sort options; sort position 2 is the one that turns on section headers in
        // onLoadFinished.
        searchView.setSortArray(AppStringsDAO.getAppStrings(this, 1050, 
        		1051,  1010));
        searchView.setSearchListener(this);
        searchView.setSortingPosition(SORT_MODE);
	}

	private void setEmptyViewToListFragment(String emptyText, int image) {
    	e_imageView.setImageResource(image);
    	e_textView.setText(emptyText);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only successful returns from request 11 reload the list; bonus rule 8 is applied only
		// for a positive survey id under feature 12.
		if(requestCode == 11 && resultCode == RESULT_OK){
			load();
			if(data != null){
				Bundle bundle = data.getExtras();
				if(bundle != null && bundle.containsKey("extra_survey_id")) {
					long surveyId = bundle.getLong("extra_survey_id");
					if(surveyId > 0 && featureId == 12) {
						CroutonUtil.consumeBonusPoints(this, 8, String.valueOf(surveyId), CroutonUtil.RuleMatch.Exact);
					}
				}
			}
		}
	}

	/** Click listener */
	private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Cursor cursor = adapter.getCursor();
			if (cursor != null) {
                cursor.moveToPosition(position);
                // A has_connection value of 1 opens the sub-list with this feature and row id; any
                // other value starts the survey directly.
                boolean hasConnection = cursor.getInt(cursor.getColumnIndex("has_connection")) == 1;
                if(hasConnection){
                    startActivityForResult(new Intent(SurveyMainListActivity.this, SurveySubListActivity.class)
                                            .putExtra("extra_feature_id", featureId)
                                            .putExtra("extra_id", id)
                            , 11);
                }else{
                    startActivityForResult(SurveyStartActivity.getIntent(SurveyMainListActivity.this, id)
                            , 11);
                }
			}
		}
	};

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// initLoader passes null arguments, so defaults are built here; restartLoader in load
		// supplies its own bundle with the same keys.
		if (args == null) {
			args = new Bundle();
			args.putString("searchText", "");
			args.putInt("sortFlag", SORT_MODE);
			args.putInt("extra_feature_id", featureId);
		}
		Loader<Cursor> loader = SurveyDAO.getAllSurveys(this, args);
		return loader;
	}

	
	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		cursor.moveToFirst();
		adapter.setSortBy(SORT_MODE);
        // Headers are shown only in sort mode 2.
        adapter.setShowHeader(SORT_MODE ==  2);
		adapter.changeCursor(cursor);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// The adapter drops its cursor when the loader is reset.
		adapter.changeCursor(null);
	}

	
	private void load() {
		try {
			Bundle b = new Bundle();
			// The current search text is kept, so a re-sort or reload keeps the filter.
			b.putString("searchText", searchView.getText());
			b.putInt("sortFlag", SORT_MODE);
			b.putInt("extra_feature_id", featureId);
			getSupportLoaderManager().restartLoader(LOADER_ID, b, this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onLeftActionButton2Click() {
	}

	@Override
	public void onSearch(CharSequence text, int sortBy) {
		// The text and sortBy arguments are ignored; load reads the search view and the stored
		// SORT_MODE instead.
		load();
	}

	@Override
	public void onSort(AdapterView<?> parent, View view, int sortBy, long id) {
		// The new sort is stored before reloading, so both the loader bundle and onLoadFinished
		// use it.
		SORT_MODE = sortBy;
		load();
	}

	@Override
	public void onSearchClear() {
	}

	@Override
	public void onLeftActionButton1Click() {
	}

	@Override
	public void onRightActionButton1Click() {
	}

	@Override
	public void onRightActionButton2Click() {
	}

}
