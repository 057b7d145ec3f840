/*
 * Shows one page of schedule entries in a list, fed by a cursor loader that runs either the sorted
 * schedule query or a speaker's schedules query. Each instance reads its position, My schedule
 * flag, sort mode and optional speaker id from its arguments. onActivityCreated takes a loader id
 * from a static counter, runs init to read those arguments, then starts loading. onLoadFinished
 * creates or refreshes a SimpleCursorAdapter whose ListViewBinder gets column indexes from the
 * first row, and tells a ScheduleActivity host to show or remove its title. My schedule changes
 * arrive through a local broadcast, registered between onResume and onPause, or through the
 * details screen's result, and both trigger a reload.
 */
package com.ralnevel.android.eventedge.schedule;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ralnevel.android.eventedge.BaseCustomListFragment;
import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.appstrings.AppStringsDAO;
import com.ralnevel.android.eventedge.dashboard.DashBoardActivity;
import com.ralnevel.android.eventedge.jfed.R;
import com.ralnevel.android.eventedge.speakers.SpeakerDAO;
import com.ralnevel.android.eventedge.util.CommonsDAO;
import com.ralnevel.android.eventedge.util.EventSettings;
import com.ralnevel.android.ui.parallax.FragmentScrollListner;
import com.ralnevel.android.ui.parallax.ScrollableHeaderFragment;

/**
 * Acts as its own loader callback, its own scroll listener and a page that a parallax header host
 * can scroll through adjustScroll.
 */
public class ViewPagerListFragment extends BaseCustomListFragment implements LoaderManager.LoaderCallbacks<Cursor>,
		AbsListView.OnScrollListener, ScrollableHeaderFragment {

	
	public    		 		  	 	static final String TAG = ViewPagerListFragment.class.getName();
	/**
	 * init reads this key back with the literal "position", so the two must stay equal.
	 */
	private 					 	static final String ARGUMENT_TAG = "position";
	/** SimpleCursorAdapter*/
	private SimpleCursorAdapter   	adapter; 
	
	/** LoaderManager id variable*/
	int                           	   LOADER_ID = 0;
	
	/** Column binder */
	private ListViewBinder          viewBinder;
	
	/**Scrollable header*/
	private FragmentScrollListner 		mFragmentScrollListner;
	 private ListView mListView;
	 	/**
	 	 * Set only in speaker mode and passed to the host's scroll callback so it knows which tab
	 	 * scrolled.
	 	 */
	 	private int mTabPosition;
	 	// Source of loader ids for the pages
	 static int count = 0;
	 /**
	  * Read from "extra_feature_id" only when the arguments hold a speaker id, and 0 otherwise, so
	  * setEmptyView then uses the schedule branch.
	  */
	 int featureId;
	 
	 
	 
	/**
	 * Installed only when the "available_seat" setting is false. It opens MyScheduleDialog with
	 * true to add an entry not yet in My schedule, or false to remove one already there.
	 */
	AdapterView.OnItemLongClickListener    longclicklistener = new AdapterView.OnItemLongClickListener() {

		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
			try{
			// Header rows such as the parallax placeholder report id -1 and are skipped.
			if(CommonsDAO.hasFeature(2)&&id!=-1){
				String Idvalue=""+id;
				if(!ScheduleDAO.isInMySchedule(Idvalue+"")){
	        		
	    			MyScheduleDialog.newInstance(Idvalue,true).show(getFragmentManager(),"");
	    		} else {
	    			
	    			MyScheduleDialog.newInstance(Idvalue,false).show(getFragmentManager(),"");
	    		}
			
	    		
			
				}
			}catch(Exception e){
				e.printStackTrace();
			}
			// Returns true even when nothing was shown, so the long press is always consumed and
			// no item click follows.
			return true;
		}
	};
	
	/** Sorting mode for list view */
	private int           sortMode = 0;
	/**
	 * -1 means no speaker, and onCreateLoader then never picks the speaker query.
	 */
	private long 	speakerId		= -1;
	private int 		extraPlaceHolderHeight;
 	/**
 	 * Stores the values in the arguments that init reads, under "position", "isInMtSc" and
 	 * "sortmode".
 	 */
 	public static ViewPagerListFragment newInstance(int position,boolean isInMySchedule,int sortmode) {
 		ViewPagerListFragment pagelistFragment = new ViewPagerListFragment();
        Bundle bundle = new Bundle();
        bundle.putInt(ARGUMENT_TAG,position);
        bundle.putBoolean("isInMtSc", isInMySchedule);
        bundle.putInt("sortmode", sortmode);
        pagelistFragment.setArguments(bundle);
        return pagelistFragment;
    }
 	
 	/**
 	 * Adding "extra_speaker_id" is what switches init into speaker mode. "extra_feature_id" and
 	 * "place_holder_height" are not set here, so they read as 0 and the header_height dimension
 	 * unless the caller adds them.
 	 */
 	public static ViewPagerListFragment newInstance(int position,boolean isInMySchedule,int sortmode, long speakerId) {
 		ViewPagerListFragment pagelistFragment = new ViewPagerListFragment();
        Bundle bundle = new Bundle();
        bundle.putInt(ARGUMENT_TAG,position);
        bundle.putBoolean("isInMtSc", isInMySchedule);
        bundle.putInt("sortmode", sortmode);
        bundle.putLong("extra_speaker_id", speakerId);
        pagelistFragment.setArguments(bundle);
        return pagelistFragment;
    }
 	
 	private boolean isInMySchedule = false;
 	
 	/**
 	 * Stays null when the host is not a ScheduleActivity, which is why the title and page reload
 	 * code checks it first.
 	 */
 	private ScheduleActivity scheduleActivity				= null;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		return super.onCreateView(inflater, container, savedInstanceState);
	}
	
	 @SuppressWarnings("deprecation")
	@Override
	 public void onActivityCreated(Bundle savedInstanceState) {
	        super.onActivityCreated(savedInstanceState);
	        // Each instance takes the next number from the static counter, which never resets, so
	        // pages get ids 0, 1, 2 and so on in creation order.
	        LOADER_ID = count++;
	        // init must run before load because onCreateLoader reads speakerId and featureId, and
	        // the query arguments need the "sorting" entry that init adds.
	        init();
	        load(getArguments());
	        
	    }
	 
	 /** Initialization function */
		private void init() {
			// The list is marked shown at once, without a progress animation, before any data
			// arrives.
			setListShownNoAnimation(true);
			mListView = getListView();
			mListView.setOnItemClickListener(onListViewItemClickListener);
			
			if (!EventSettings.getBoolean("available_seat", EventEdgeApplication.EVENT_ID))
			{
				mListView.setOnItemLongClickListener(longclicklistener);
			}
			
			FragmentActivity activity = getActivity();
			if (activity instanceof ScheduleActivity) {
				
				scheduleActivity = (ScheduleActivity) activity;
			}
			Bundle arguments = getArguments();
			if (arguments != null) {
				// The placeholder height defaults to the header_height dimension when the caller
				// supplied none.
				extraPlaceHolderHeight = arguments.getInt("place_holder_height", getResources().getDimensionPixelSize(R.dimen.header_height));
				if (scheduleActivity != null) {
					// The page position indexes the host's sorting list, and that entry's "id"
					// goes into the arguments as "sorting" for the query. The entry is skipped
					// when the position is past the end of the list.
					int index = getArguments().getInt("position");
					if((activity != null) && (scheduleActivity.sortingList.size()>index)){
						arguments.putString("sorting", scheduleActivity.sortingList.get(index).get("id"));
					}
				}
				
				isInMySchedule = false;
				// The flag stays false unless the key is present and true.
				if ( (arguments.containsKey("isInMtSc")) && (arguments.getBoolean("isInMtSc") == true) )
				{
					isInMySchedule = true;
				}
				
				if (arguments.containsKey( "extra_speaker_id" ))
				{
					featureId = arguments.getInt("extra_feature_id");
					
					speakerId = arguments.getLong( "extra_speaker_id" );
					
					// The placeholder header is padded by the header height so the first real row
					// starts below the parallax header. The empty view's blank area gets the same
					// padding.
					if (getActivity() instanceof FragmentScrollListner) {
						mFragmentScrollListner = (FragmentScrollListner) getActivity();
						mListView.setOnScrollListener(this);
						mTabPosition = arguments.getInt("extra_tab_position");
						View placeHolderView = View.inflate(getActivity(), R.layout.view_header_placeholder, null);
						placeHolderView.setPadding(0, extraPlaceHolderHeight, 0, 0);
						mListView.addHeaderView(placeHolderView);
						getListView().getEmptyView().findViewById(R.id.blacnkView).setPadding(0, extraPlaceHolderHeight, 0, 0);
					}
				}
				
				if ( arguments.containsKey("sortmode") )
				{
					sortMode = arguments.getInt("sortmode");
				}
			}
		}
		
		/** Sets empty view in case of no items in database for schedule. */
		private void setEmptyView() {
			// Blank case for speakers and attendees
			if (featureId == 53){
				getListView().getEmptyView().findViewById(R.id.img_blank).setBackgroundResource(R.drawable.blank_broadcast_speaker_indicator);
			}else if (featureId == 54){
				getListView().getEmptyView().findViewById(R.id.img_blank).setBackgroundResource(R.drawable.blank_broadcast_attendee_indicator);
			}
			else{
				if (isInMySchedule) {
					getListView().getEmptyView().findViewById(R.id.img_blank).setBackgroundResource(R.drawable.blank_my_schedule_indicator);
				} else {
					getListView().getEmptyView().findViewById(R.id.img_blank).setBackgroundResource(R.drawable.blank_agenda_indicator);
				}
			}
			// In My schedule mode, outside happening-now sorting and with at least one sort tab,
			// the text turns grey and uses module 2's empty text. Every other schedule case uses
			// module 1's.
			TextView txt_err = (TextView) getListView().getEmptyView().findViewById(R.id.txt_err);
			
			// Blank case for speakers and attendees
			if (featureId == 53){
				txt_err.setText(CommonsDAO.getModuleEmptyText(53, AppStringsDAO.getAppString(scheduleActivity, 1022)));
			}else if (featureId == 54){
				txt_err.setText(CommonsDAO.getModuleEmptyText(54, AppStringsDAO.getAppString(scheduleActivity, 1022)));
			}else{
				if (isInMySchedule && sortMode != ScheduleActivity.BY_HAPPENING_NOW) {
					if (scheduleActivity != null && scheduleActivity.getSortingList().size() >= 1) {
						txt_err.setTextColor(Color.GRAY);
						txt_err.setText(CommonsDAO.getModuleEmptyText(2,AppStringsDAO.getAppString(scheduleActivity, 1022)));
					} else {
						txt_err.setText(CommonsDAO.getModuleEmptyText(1,AppStringsDAO.getAppString(scheduleActivity, 1022)));
					}
				} else {
					txt_err.setText(CommonsDAO.getModuleEmptyText(1,AppStringsDAO.getAppString(scheduleActivity, 1022)));
				}
			}
		}

		/** Creates the loader for this page: speaker schedules or the sorted schedule list */
		@Override
	    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
			// A null bundle is replaced with an empty one, so the DAO queries always receive a
			// bundle.
			if(args == null) {
				args = new Bundle();
			}
			// The speaker query is used only when a speaker id is set and the feature id passes
			// checkExtraModule for 4 or 53. Otherwise the sorted schedule list is loaded.
			if ((speakerId >= 0) && (DashBoardActivity.checkExtraModule(featureId, 4) || DashBoardActivity.checkExtraModule(featureId, 53)))
			{
				return SpeakerDAO.getSchedulesForSpeaker(getActivity(),args);
			}
			return ScheduleDAO.getSortingList(getActivity(),args);
	    }

		/** Callback of loader manager onLoadFinished. */
	    @Override
	    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
	    	// The first result builds the adapter. Later results swap the cursor with
	    	// changeCursor, which also closes the previous cursor.
	    	if (adapter == null) {	//If adapter has not been created
	    		initAdapter(data);
	    	}
	    	else {
		    	((SimpleCursorAdapter)getListAdapter()).changeCursor(data);
	    	}
	    	
	    	if(data != null){
	    		// Column indexes are refreshed only when the cursor has a row, so an empty result
	    		// keeps the previous ones. getColumnIndex returns -1 for a column the query lacks.
	    		if(data.moveToFirst()){
	    			viewBinder.setColumnLocation(data.getColumnIndex("location_name"));
	        		viewBinder.setColumnStartTime(data.getColumnIndex("start_time"));
	        		viewBinder.setColumnEndTime(data.getColumnIndex("end_time"));
	        		viewBinder.setColumnOnSchedule(data.getColumnIndex("on_schedule"));
	        		viewBinder.setColumnIsHappeningNow(data.getColumnIndex("is_happening"));
	        		viewBinder.setColumnIsAssignedToSpeaker(data.getColumnIndex("isAssignedToSpeaker"));
	        		
	        		viewBinder.setColumnBroadcastLink(data.getColumnIndex("broadcast_link"));
	        		viewBinder.setColumnBroadcastViewLink(data.getColumnIndex("broadcast_view_link"));
	        	}
	    		// For No Agendas case
	    		if (scheduleActivity != null) {
	    			// For example, in My schedule with one sort tab, not sorted by happening now,
	    			// and 0 rows, the title is removed. It is also removed with 0 tabs and 0 rows.
	    			// Otherwise it is shown.
	    			if (isInMySchedule && scheduleActivity.getSortingList().size()==1 && sortMode!=ScheduleActivity.BY_HAPPENING_NOW && data.getCount()==0) {
	    				scheduleActivity.removeTitle();
	    	    	} else if(scheduleActivity.getSortingList().size()==0 && sortMode!=ScheduleActivity.BY_HAPPENING_NOW && data.getCount()==0) {
	        			scheduleActivity.removeTitle();
	        		}else {
	        			scheduleActivity.showTitle();
	        		}
	    		}
	    		
	    	}
	    	// The empty view is updated after every load, including a null cursor.
	    	setEmptyView();
	    }

		/** Initializes list adapter. */
		private void initAdapter(Cursor data) {
			// Columns and view ids pair by position, so start_time feeds both start_date and
			// txt_label2. The binder decides how each value is drawn, and flags 0 turns off the
			// adapter's own content observer.
			adapter = new SimpleCursorAdapter(getActivity(), 
		    		R.layout.schedulelistitem, data,
		    		new String[] {"start_time", "end_time", "agenda_title", "start_time", "category_color_code", "_id", "is_happening","featured","show_broadcast"}, 
		    		new int[] {R.id.start_date, R.id.end_date, R.id.txt_label1, R.id.txt_label2, R.id.img_track, R.id.img_mysc, R.id.img_ishappening,R.id.img_featured, R.id.llBroadcastLive}, 0);
			
			setListAdapter(adapter);
	    	// The binder needs sortMode, and onLoadFinished sets its column indexes right after
	    	// this call, so it must exist before that step.
	    	viewBinder = new ListViewBinder(false, sortMode, getActivity());
	    	adapter.setViewBinder(viewBinder);
		}
	    
	    @Override
	    public void onLoaderReset(Loader<Cursor> loader) {
			((SimpleCursorAdapter)getListAdapter()).changeCursor(null);
	    }
	    
	    /** Calls the loader manager initLoader or restartLoader*/
	    public void load(Bundle args) {
	    	try {
	    	// An existing loader is restarted with the new arguments, and otherwise one is
	    	// created. forceLoad starts the query immediately in both cases. Any exception is
	    	// printed and the list keeps its current data.
	    	if (((Loader<?>) getLoaderManager().getLoader(LOADER_ID)) == null) {
	    		getLoaderManager().initLoader(LOADER_ID, args, this).forceLoad();
	    	} else {
	    		getLoaderManager().restartLoader(LOADER_ID, args, this).forceLoad();
	    	}}catch(Exception e){
	    		e.printStackTrace();
	    	}
	    }

		/** Workaround: puts a dummy value into the saved state. */
		@Override
		public void onSaveInstanceState(Bundle outState) {
			outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
			super.onSaveInstanceState(outState);
		}
		
		/** Callback listener on list view item clicked.
		 * Goes to Schedule detail page*/
		private AdapterView.OnItemClickListener onListViewItemClickListener = new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> listView, View itemview,	int position, long id) {
				// Negative ids come from header rows, which have no details page.
				if (id < 0) {	//No real schedule item
					return;
				}
				Intent intent = ScheduleDetailsActivity.getIntent(getActivity(), String.valueOf(id), isInMySchedule);
				// onActivityResult does not check the request code, so any RESULT_OK result
				// reloads this page.
				startActivityForResult(intent, 100);
			}
		};
		
		public void onContentChanged() {
			// initLoader returns the existing loader with its original arguments when one exists.
			// Marking its content changed makes it reload the same query.
			getLoaderManager().initLoader(LOADER_ID, getArguments(), this).onContentChanged();
		}
		
		// For add/remove to My schedule feature
		// Registered
		private BroadcastReceiver myscheduleBroadcastReceiver = new BroadcastReceiver() {
		
			@Override
			public void onReceive(Context context, Intent intent) {
				try {
				Bundle bn = intent.getExtras();
				// The changed entry's id and status go into the binder so its row can draw the new
				// state. A non-numeric scheduleId makes parseInt throw, and the catch block prints
				// it.
				int status = bn.getInt("status");
				String scheduleId=bn.getString("scheduleId");
				ListViewBinder viewBinderTmp = (ListViewBinder) adapter.getViewBinder();
				viewBinderTmp.agendaId = Integer.parseInt(scheduleId);
				viewBinderTmp.status = status;
				// Adding or removing an entry changes which rows My schedule pages contain, so
				// after 100 ms the host rebuilds the pages. Other lists just reload their own
				// loader.
				if (isInMySchedule) {
					getListView().postDelayed(new Runnable() {
						@Override
						public void run() {
							if (scheduleActivity != null) {
								scheduleActivity.loadViewPagerAndSetProperties(sortMode, false);
							}
						}
					}, 100);
					
				} else {	//Reload this list
					getLoaderManager().getLoader(LOADER_ID).onContentChanged();
				}
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		};
		
	    @Override
		public void onPause() {
	    	super.onPause();
	    	// Broadcasts sent while paused are not received. onResume redraws the rows so the
	    	// binder's state still shows.
	    	LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(myscheduleBroadcastReceiver);
	    }
	    
	    @Override
	    public void onResume() {
	    	super.onResume();
	    	LocalBroadcastManager.getInstance(getActivity()).registerReceiver((myscheduleBroadcastReceiver),
	        	      new IntentFilter("com.ralnevel.android.eventedge.MyScheduleDialog")
	        );
	    	if (adapter != null) {
	    		adapter.notifyDataSetChanged();
	    	}
	    }
	    
	    @Override
	    public void onActivityResult(int requestCode, int resultCode, Intent data) {
	    	super.onActivityResult(requestCode, resultCode, data);
	    	// The data is reloaded first. My schedule pages are then rebuilt after 100 ms, as in
	    	// the broadcast receiver.
	    	if (resultCode == Activity.RESULT_OK) {
	    		getLoaderManager().getLoader(LOADER_ID).onContentChanged();
	    		if (isInMySchedule) {	//Reload the pages of My schedule
	    			getListView().postDelayed(new Runnable() {
						@Override
						public void run() {
							if (scheduleActivity != null) {
								scheduleActivity.loadViewPagerAndSetProperties(sortMode, false);
							}
						}
					}, 100);
	    		}
	    	}
	    }

		@Override
		public void adjustScroll(int currentScroll, int parallaxScroll) {
			// For example, a current scroll of 120 and a parallax scroll of 30 place row 1, the
			// first row after the placeholder, 150 px from the top. A total of 0 is ignored once
			// the placeholder has scrolled off, so the list keeps its own position.
			int scroll = currentScroll + parallaxScroll;
			if (mListView == null)
				return;
			if(scroll == 0 && mListView.getFirstVisiblePosition() >= 1){
				return;
			}
			mListView.setSelectionFromTop(1, scroll);
		}
		
		@Override	
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			// Passes 0 as the scroll amount, plus this page's tab position and first visible row,
			// to the host activity.
			if(mFragmentScrollListner != null)
				mFragmentScrollListner.onScroll(view, 0, mTabPosition, firstVisibleItem);
		}

		/**
		 * Left empty because only scroll positions are forwarded.
		 */
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {

		}

}
