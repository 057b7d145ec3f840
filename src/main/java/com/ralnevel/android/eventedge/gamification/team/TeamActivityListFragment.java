/*
 * Shows a team's activity feed as a paged list, fetched from GamificationTeamAPI on a background
 * AsyncTask and drawn by an inner adapter backed by a JSONArray. The first load, a
 * pull-to-refresh, a search and reaching the list end each start a FetchActivities task tagged
 * with a load direction. That task sends the nextpage_ts cursor, moves it to the "ts" of the last
 * row it got, and then, on the UI thread, either replaces or appends the adapter's rows. The
 * loading and hasMoreRecords flags are shared between the scroll listener and the task: they stop
 * bottom fetches from overlapping, and stop them altogether once a bottom fetch returns nothing.
 */
package com.ralnevel.android.eventedge.gamification.team;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.ralnevel.android.eventedge.BaseFragment;
import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.appstrings.AppStringsDAO;
import com.ralnevel.android.eventedge.errors.ErrorsDAO;
import com.ralnevel.android.eventedge.jfed.R;
import com.ralnevel.android.eventedge.util.Constants;
import com.ralnevel.android.eventedge.util.DateUtil;
import com.ralnevel.android.eventedge.util.EventSettings;
import com.ralnevel.android.eventedge.util.UrlUtil;
import com.ralnevel.android.ui.ErrorView;
import com.ralnevel.android.ui.RoundedImageView;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public class TeamActivityListFragment extends BaseFragment {
	
	public static final String TAG = TeamActivityListFragment.class.getSimpleName();

	private 			String 	query;
	
	private 			SwipeRefreshLayout 	refreshLayout;
	private 			ErrorView 			errorView;
	private 			ProgressBar 		progressBar;
	private 			ListView 			listView;
	
	private TeamActivityAdapter adapter;
	/**
	 * Base URL for member pictures; each row appends its "pic" value to it.
	 */
	private String 				imageUrl;
	/**
	 * Task started last; cancelled in onDestroy and set back to null when it finishes.
	 */
	private FetchActivities 	fetchActivity;
	private String teamId;
	/**
	 * Inflated once in onActivityCreated and attached to the list only while a bottom fetch is
	 * running.
	 */
	private View footerView;
	/**
	 * Paging cursor sent with every request and overwritten by the background task with the "ts"
	 * of the last row received; an empty value turns the next fetch into a fresh New load.
	 */
	public String					nextpage_ts			= "0000-00-00 00:00:00";
	
	/**
	 * Hides the list and error view behind the spinner; it is called only for the New direction,
	 * from FetchActivities.onPreExecute.
	 */
	private void showProgress() {
		refreshLayout.setVisibility(View.GONE);
		errorView.setVisibility(View.GONE);
		
		progressBar.setVisibility(View.VISIBLE);
	}

	/**
	 * Also makes the error view visible, so onPostExecute has to hide it again once the adapter
	 * holds rows.
	 */
	private void hideProgress() {
		// stop refreshing if user pulled to refresh top
		refreshLayout.setRefreshing(false);

		refreshLayout.setVisibility(View.VISIBLE);
		errorView.setVisibility(View.VISIBLE);
		progressBar.setVisibility(View.GONE);
	}

	private void setErrorView() {
		((ImageView) errorView.findViewById(R.id.img_blank)).setImageResource(R.drawable.blank_activity_indicator);
		((TextView) errorView.findViewById(R.id.txt_err)).setText(AppStringsDAO.getAppString(getActivity(), 1267));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated without a parent, so the root has no layout params of its own; they are set
		// below so it fills the container.
		View view = inflater.inflate(R.layout.layout_common_swipe_list, null);
		
		RelativeLayout root = (RelativeLayout) view.findViewById(R.id.root);
		root.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_container);
		errorView = (ErrorView) view.findViewById(R.id.errorView);
		listView = (ListView) view.findViewById(R.id.listView);
		progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
		
		return view;
	}

	/**
	 * Cleared when a bottom fetch returns no rows and set again by refreshFromTop; while it is
	 * false, scrolling to the end starts no fetch.
	 */
	private boolean	hasMoreRecords	= true;

	/** called when user scrolls */
	protected boolean load(int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// True only when the last visible row is the last list row and its bottom edge lies inside
		// the list, e.g. first 5 + visible 8 == total 13 with that row fully shown. More than 10
		// rows must already be loaded, so a short first page never triggers paging.
		boolean hasReachedListEnd = firstVisibleItem + visibleItemCount == totalItemCount
				&& listView.getChildAt(visibleItemCount - 1) != null
				&& listView.getChildAt(visibleItemCount - 1).getBottom() <= listView.getHeight();
		boolean isThereEnoughRecords = adapter.getCount() > 10;

		if (hasMoreRecords && isThereEnoughRecords && hasReachedListEnd) {
			return true;
		}

		return false;
	}
	
	/**
	 * Set by the scroll listener before a bottom fetch and cleared in onPostExecute, so repeated
	 * onScroll calls at the list end start only one fetch.
	 */
	private boolean loading;
	@Override
	public void onActivityCreated(Bundle bundle) {
		super.onActivityCreated(bundle);
		// The fragment instance, together with its adapter, cursor and running task, is kept
		// across configuration changes.
		setRetainInstance(true);

		imageUrl = UrlUtil.EE_BASE_URL + getString(R.string.team_member_image_base_path);
		if (getArguments() != null) {
			// Sent with every request; it stays null when no arguments were supplied.
			teamId = getArguments().getString("team_id");
		}

		adapter = new TeamActivityAdapter(getActivity(), null);
		listView.setAdapter(adapter);
		listView.setSelector(android.R.color.transparent);
		footerView = getActivity().getLayoutInflater().inflate(R.layout.footer, null);

		setListeners();
		setErrorView();

		// Initial load; the New direction shows the full-screen progress bar until the first page
		// arrives.
		refreshFromTop(Constants.Load.New);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// A cancelled AsyncTask skips onPostExecute, so no views are touched after the fragment is
		// gone.
		if (fetchActivity != null) fetchActivity.cancel(true);
	}

	/**
	 * Search activities
	 * and reset the list
	 */
	public void search(String query) {
		// The query is sent with every later request, including bottom pages, until it is
		// replaced.
		this.query = query;
		refreshFromTop(Constants.Load.New);
	}
	
	public void refreshBottomList() {
		fetchActivity = new FetchActivities(Constants.Load.Bottom);
		fetchActivity.execute();
	}

	public void refreshFromTop(Constants.Load direction) {
		// Re-enables paging, which an earlier empty bottom fetch may have switched off.
		hasMoreRecords = true;
		
		fetchActivity = new FetchActivities(direction);
		fetchActivity.execute();
	}

	private void setListeners() {
		refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				refreshFromTop(Constants.Load.Top);
			}
		});
		refreshLayout.setColorSchemeResources(android.R.color.holo_blue_dark, android.R.color.holo_green_dark, android.R.color.holo_red_dark);
		
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

				// The footer spinner marks the list end; any pull-to-refresh spinner is stopped so
				// that only one indicator shows.
				if (!loading && load(firstVisibleItem, visibleItemCount, totalItemCount)) {
					loading = true;
					listView.addFooterView(footerView);
					refreshLayout.setRefreshing(false);
					refreshBottomList();
				}
			}
		});

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				
			}
		});
	}
	
	/**
	 * Fetches one page in the background. It updates the paging cursor, and onPostExecute then
	 * applies the new rows to the adapter and refreshes the list on the UI thread.
	 */
	private class FetchActivities extends AsyncTask<String, Void, Integer> {
		private int newCount = 0;
		private JSONArray newItems;
		private JSONObject resultJSON;
		private Constants.Load load;

		FetchActivities(Constants.Load load) {
			this.load = load;
		}

		@Override
		protected Integer doInBackground(String... params) {
			// without a page timestamp, load from scratch
			if(TextUtils.isEmpty(nextpage_ts)) load = Constants.Load.New;
			
			// A code other than 200 leaves newItems null and newCount 0, and onPostExecute shows
			// the error from resultJSON.
			resultJSON = GamificationTeamAPI.getTeamActivityList(load, teamId, nextpage_ts, query);
			int code = resultJSON.optInt("code");

			if (code == 200) {
				JSONArray eventJSONArray = resultJSON.optJSONArray("activity");
				int length = eventJSONArray != null ? eventJSONArray.length() : 0;
				
				// A missing or empty "activity" array leaves newCount at 0, which onPostExecute
				// treats as the end of the data.
				if (length > 0) {
					this.newCount = length;
					
					JSONObject lastSessionObject = eventJSONArray.optJSONObject(eventJSONArray.length()-1);
					// The last row's "ts" becomes the cursor for the next page.
					nextpage_ts = lastSessionObject.optString("ts");

					newItems = eventJSONArray;
				}
			}

			return code;
		}

		@Override
		protected void onPostExecute(Integer code) {
			super.onPostExecute(code);
			if (isCancelled()
					|| getActivity() == null // fragment is not attached to activity anymore 
					)
				return;
			
			// Each direction stops its own indicator: the pull spinner, the progress bar, or the
			// footer together with the loading flag.
			if (load == Constants.Load.Top) { // pulled to refresh top
				refreshLayout.setRefreshing(false);
			} else if (load == Constants.Load.New) { // app is freshly loaded
				hideProgress();
			} else if (load == Constants.Load.Bottom){
				listView.removeFooterView(footerView);
				loading = false;
			}

			// Runs for every direction, so the list and the error view become visible again even
			// after a pull or a bottom fetch.
			hideProgress();

			if (code == 200) {

				if (newItems != null) {
					// Bottom pages go after the existing rows; New and Top replace the whole list
					// with the fetched array.
					if (load == Constants.Load.Bottom) {
						adapter.appendList(newItems);
					} else {
						adapter.setList(newItems);
					}
				}

				if (adapter.getCount() > 0) errorView.setVisibility(View.GONE);

				adapter.notifyDataSetChanged(); // refresh list

				// With no new rows, a bottom fetch ends paging, a New load empties the list and
				// shows the error view, and a Top refresh keeps the current rows.
				if (newCount == 0) {
					if (load == Constants.Load.Bottom) { // if there are no more items and request was to fetch bottom list
						hasMoreRecords = false;
					} else if (load == Constants.Load.New) {
						// nothing found
						adapter.setList(null);
						adapter.notifyDataSetChanged(); // refresh list
						errorView.setVisibility(View.VISIBLE);
					}
				}
			} else {
				ErrorsDAO.showSnackbarError(getContext(), listView, resultJSON);
			}

			// Cleared so that onDestroy does not cancel a task that has already finished.
			fetchActivity = null;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			if (load == Constants.Load.New) showProgress();
		}
	}

	private class TeamActivityAdapter extends BaseAdapter {
		private String upto, pts, points, timezone, earnOnArg1;
		/**
		 * Starts as an empty array; setList may set it to null, which getCount reports as zero
		 * rows.
		 */
		private JSONArray activitymArray = null;
		private LayoutInflater inflater;

		TeamActivityAdapter(Context context, JSONArray jsonArray) {
			inflater = LayoutInflater.from(context);
			if(jsonArray == null)
				activitymArray = new JSONArray();
			else
				activitymArray = jsonArray;
			
			// A space plus the server timezone, falling back to the device zone's short name for
			// its current daylight state, is appended to each raw "ts" before parsing.
			TimeZone deviceZone = Calendar.getInstance().getTimeZone();
			timezone = " " + EventSettings.getString("server_timezone",
					EventEdgeApplication.EVENT_ID, deviceZone.getDisplayName(deviceZone.inDaylightTime(new Date()), TimeZone.SHORT));
			
			pts = AppStringsDAO.getAppString(getContext(), 1166);
			points = AppStringsDAO.getAppString(getContext(), 1162);
			upto = AppStringsDAO.getAppString(getContext(), 1300);
			earnOnArg1 = AppStringsDAO.getAppString(getContext(), 1386);
		}

		/**
		 * Copies only entries that are JSON objects; any other entry throws, and the exception is
		 * swallowed so that entry is skipped.
		 */
		void appendList(JSONArray array) {
			for (int i = 0; i < array.length(); i++) {
				try {
					this.activitymArray.put(array.getJSONObject(i));
				} catch (Exception e) {
				}
			}
		}

		@Override
		public int getCount() {
			return (activitymArray == null) ? 0 : activitymArray.length();
		}

		@Override
		public JSONObject getItem(int position) {
			return activitymArray.optJSONObject(position);
		}

		@Override
		public long getItemId(int position) {
			// Falls back to 0 when the position holds no JSON object.
			JSONObject jsonObj = activitymArray.optJSONObject(position);

			if (jsonObj != null) {
				return jsonObj.optLong("id");
			} else {
				return 0;
			}
		}

		/**
		 * Stored in each row view's tag, so recycled rows reuse their child views without calling
		 * findViewById again.
		 */
		private class ViewHolder
		{
			RoundedImageView 	iv_image;
			TextView 	txtTitle;
			TextView 	txtDate;
			TextView 	txtPoint;
			TextView   lblPoint;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;

			if (convertView == null) {
				holder = new ViewHolder();
				convertView = inflater.inflate(R.layout.team_activity_item, null);

				holder.iv_image =(RoundedImageView)(convertView.findViewById(R.id.iv_userPic));
				holder.txtTitle = (TextView) convertView.findViewById(R.id.txtTitle);
				holder.txtDate = (TextView) convertView.findViewById(R.id.txtDate);
				holder.txtPoint = (TextView) convertView.findViewById(R.id.txtPoint);
				
				holder.lblPoint = (TextView) convertView.findViewById(R.id.lblPoint);
				// Only a first value: binding a row replaces this label with the points string.
				holder.lblPoint.setText(pts);
				
				// These two labels stay in the layout but are hidden in every row.
				convertView.findViewById(R.id.txtlblUPTO).setVisibility(View.INVISIBLE);
				((TextView)(convertView.findViewById(R.id.txtlblUPTO))).setText(upto);
				convertView.findViewById(R.id.txtPointTag).setVisibility(View.INVISIBLE);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
				JSONObject obj = getItem(position);
				if (obj != null) {				 
					holder.txtTitle.setText(obj.optString("task_name"));
					
					String date = null;
					try {
						date = obj.optString("ts");
						// The "%1$@#" placeholder in the label is replaced with the formatted
						// date. If parsing fails, the date text is cleared.
						holder.txtDate.setText(earnOnArg1.replace("%1$@#", DateUtil.getGamifucationDate(DateUtil.getFullDate(date + timezone))));
					} catch (ParseException e) {
						e.printStackTrace();
						holder.txtDate.setText("");
					}
					// Points are printed as a plain integer in the device locale; a missing value
					// shows 0.
					holder.txtPoint.setText(String.format(Locale.getDefault(), "%d", obj.optInt("points")));
					// Loads the member picture from imageUrl plus the row's "pic", showing the
					// standard drawable until the picture arrives.
					EventEdgeApplication.mImageLoader.get(imageUrl + obj.optString("pic"), holder.iv_image, ContextCompat.getDrawable(convertView.getContext(), R.drawable.speakerstandard));
					holder.lblPoint.setText(points);
				}
			return convertView;
		}

		/**
		 * Keeps the passed array itself rather than a copy, so later appendList calls add to that
		 * same array; passing null empties the list.
		 */
		public void setList(JSONArray list) {
			this.activitymArray = list;
		}
	}
}
