/*
 * Shows a searchable, paged list of teams fetched from GamificationTeamAPI, and opens a team's
 * detail screen when a row is tapped. onActivityCreated builds a TeamAdapter, wires the listeners
 * and starts the first FetchTeamTask. Later fetches come from search, from pull-to-refresh at the
 * top or bottom, from the list's load-more callback or from the retry view. Each FetchTeamTask
 * reads and advances the adapter's nextPage token in the background. On the UI thread it then
 * replaces the rows (New/Top) or appends them (Bottom), and switches the empty, offline and error
 * views. The fetchTeamTask field marks a fetch in flight: swipe refreshes are ignored while it is
 * set, and it is cleared once a result has been handled.
 */
package com.ralnevel.android.eventedge.gamification.team;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayout;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayout.OnRefreshListener;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;
import com.ralnevel.android.eventedge.BaseFragment;
import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.appstrings.AppStringsDAO;
import com.ralnevel.android.eventedge.errors.ErrorsDAO;
import com.ralnevel.android.eventedge.jfed.R;
import com.ralnevel.android.eventedge.util.CommonUtil;
import com.ralnevel.android.eventedge.util.CommonsDAO;
import com.ralnevel.android.eventedge.util.Constants.Load;
import com.ralnevel.android.eventedge.util.DeviceUtil;
import com.ralnevel.android.eventedge.util.EventSettings;
import com.ralnevel.android.eventedge.util.GraphicsUtil;
import com.ralnevel.android.ui.ErrorView;
import com.ralnevel.android.ui.PageListView;
import com.ralnevel.android.ui.PageListView.Pagingable;
import com.ralnevel.android.ui.RetryErrorView;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class TeamListFragment extends BaseFragment {

	public static final String TAG = TeamListFragment.class.getSimpleName();
	private SwipyRefreshLayout refreshLayout;
	private PageListView listView;
	private TeamAdapter adapter;

	private FetchTeamTask fetchTeamTask;
	private ProgressBar progressBar;
	private RetryErrorView retryErrorView;
	private ErrorView errorView;
	/**
	 * Search text sent with every fetch; search sets it, and it stays in force for later pages and
	 * refreshes.
	 */
	private String query;

	private static final int MAX = 7;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflating with a null parent drops the XML root's layout params, which is why
		// MATCH_PARENT params are set on the root explicitly just below.
		View theView = inflater.inflate(R.layout.common_swipe_list_layout, null);
		RelativeLayout rootLayout = theView.findViewById(R.id.root);
		ViewGroup.LayoutParams mParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		rootLayout.setLayoutParams(mParams);
		refreshLayout = theView.findViewById(R.id.swipe_container);
		errorView = theView.findViewById(R.id.errorView);
		listView = theView.findViewById(R.id.listView);
		progressBar = theView.findViewById(R.id.progressBar);
		retryErrorView = theView.findViewById(R.id.offlineView);
		return theView;
	}

	/**
	 * Builds a 60dp by 60dp oval filled with the given color, used as the background of each row's
	 * points badge.
	 */
	private GradientDrawable getRoundedDrawable(int color) {
		GradientDrawable shape = new GradientDrawable();
		shape.setColor(color);
		shape.setShape(GradientDrawable.OVAL);
		shape.setSize(DeviceUtil.convertDpToPixel(60, getActivity()), DeviceUtil.convertDpToPixel(60, getActivity()));
		return shape;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Keeps this fragment instance, including the adapter, query and running task fields,
		// across configuration changes.
		setRetainInstance(true);

		adapter = new TeamAdapter(getActivity(), null);
		listView.setAdapter(adapter);

		setListeners();
		setErrorView();
		// The first load uses New, so the progress bar replaces the list until results arrive.
		refreshFromTop(Load.New);
	}

	private class TeamAdapter extends BaseAdapter {

		private LayoutInflater inflater;
		private JSONArray teamArray = null;
		/**
		 * Paging token taken from "next" in the last response that returned rows; FetchTeamTask
		 * sends it with each request and switches to New when it is empty.
		 */
		private String nextPage = null;
		private int myTeamBackColor;
		/**
		 * The team_size event setting, or an empty string when unset; it fills the members label
		 * for teams whose "members" value is 0.
		 */
		private String maxCount;
		private String myTeam;
		private String requested;
		private String points;
		private String arg1SpotsLeft;
		private String arg1Members;

		TeamAdapter(Context context, JSONArray array) {
			inflater = LayoutInflater.from(context);
			if (array == null) {
				teamArray = new JSONArray();
			}
			else {
				teamArray = array;
			}
			myTeamBackColor = ContextCompat.getColor(context, R.color.my_cell_color);
			maxCount = EventSettings.getString("team_size", EventEdgeApplication.EVENT_ID, "");
			myTeam = AppStringsDAO.getAppString(context, 1266);
			requested = AppStringsDAO.getAppString(context, 1156);
			points = AppStringsDAO.getAppString(context, 1162);
			arg1SpotsLeft = AppStringsDAO.getAppString(context, 1388);
			arg1Members = AppStringsDAO.getAppString(context, 1387);
		}

		/**
		 * Appending list to adapter list object
		 * 
		 * @param mylist
		 */
		void appendList(JSONArray mylist) {
			// setList(null) can leave the array null, so appending has to recreate it first.
			if (teamArray == null) {
				teamArray = new JSONArray();
			}
			for (int i = 0; i < mylist.length(); i++) {
				try {
					// Entries that are not JSON objects throw here and are skipped silently.
					teamArray.put(mylist.getJSONObject(i));
				} catch (Exception e) {
				}
			}
		}

		@Override
		public int getCount() {
			// Null is allowed after setList(null) and counts as an empty list.
			if (teamArray == null) {
				return 0;
			}
			return teamArray.length();
		}

		@Override
		public JSONObject getItem(int position) {
			return teamArray.optJSONObject(position);
		}

		@Override
		public long getItemId(int position) {
			// The row id is the team's "id" field, or 0 when the position holds no object.
			JSONObject data = teamArray.optJSONObject(position);
			if (data != null) {
				return data.optLong("id");
			}
			return 0;
		}

		@Override
		public View getView(int position, View view, ViewGroup container) {
			ViewHolder holder;
			// A new row caches its view lookups in a ViewHolder and sets the fixed label texts
			// once; recycled rows reuse that holder.
			if (view == null) {
				view = inflater.inflate(R.layout.team_list_item, null);
				holder = new ViewHolder();
				holder.name = view.findViewById(R.id.txtTeamName);
				holder.desc = view.findViewById(R.id.txtTeamDesc);
				holder.points = view.findViewById(R.id.txtTeamPoint);
				holder.txtPointLbl = view.findViewById(R.id.txtPointLbl);
				holder.tag = view.findViewById(R.id.txtTeamTag);
				holder.txtRequestedTag = view.findViewById(R.id.txtRequestedTag);
				holder.txtRequestedTag.setText(requested);
				holder.teamColorLayout = view.findViewById(R.id.layoutTeamPoints);
				holder.txtPointLbl.setText(points);
				view.setTag(holder);
			}
			else {
				holder = (ViewHolder) view.getTag();
			}
			JSONObject obj = getItem(position);
			if (obj != null) {
				holder.name.setText(obj.optString("nm"));
				holder.desc.setText(obj.optString("desc"));
				holder.points.setText(String.format(Locale.getDefault(), "%d", obj.optInt("points")));
				// The "is_req" string is turned into a boolean by CommonUtil.toBoolean, and the
				// requested tag is shown or hidden to match.
				if (CommonUtil.toBoolean(obj.optString("is_req"))) {
					holder.txtRequestedTag.setVisibility(View.VISIBLE);
				}
				else {
					holder.txtRequestedTag.setVisibility(View.GONE);
				}
				// The user's own team gets the highlight color; other rows reset to transparent
				// because a recycled view may still carry the highlight.
				if (CommonUtil.toBoolean(obj.optString("my_team"))) {
					holder.tag.setText(myTeam);
					view.setBackgroundColor(myTeamBackColor);
				}
				else {
					// A "members" value of 0 fills the members template with maxCount; any other
					// value, for example 3, fills the spots-left template with "3". The "%1$@#"
					// placeholder is replaced as plain text.
					int memberCount = obj.optInt("members");
					if (memberCount == 0) {
						holder.tag.setText(arg1Members.replace("%1$@#", String.valueOf(maxCount)));
					}
					else {
						holder.tag.setText(arg1SpotsLeft.replace("%1$@#", String.valueOf(memberCount)));
					}
					view.setBackgroundColor(Color.TRANSPARENT);
				}
				// If parsing or applying "color" throws, the exception is swallowed and the badge
				// keeps whatever background the view already had.
				try {
					GraphicsUtil.setBackground(holder.teamColorLayout, getRoundedDrawable(GraphicsUtil.parseColor(obj.optString("color"))));
				} catch (Exception e) {
				}
			}

			return view;
		}

		public void setList(JSONArray arr) {
			// Replaces the whole array; null is accepted and shows as an empty list.
			this.teamArray = arr;

		}

		private class ViewHolder {
			TextView name;
			TextView points;
			TextView desc;
			TextView tag;
			LinearLayout teamColorLayout;
			TextView txtPointLbl;
			TextView txtRequestedTag;

		}

	}

	/**
	 * Used only for New loads: the whole swipe layout is hidden behind the progress bar.
	 */
	private void showProgress() {
		refreshLayout.setVisibility(View.GONE);
		progressBar.setVisibility(View.VISIBLE);
	}

	private void hideProgress() {
		refreshLayout.setRefreshing(false);
		refreshLayout.setVisibility(View.VISIBLE);
		progressBar.setVisibility(View.GONE);
	}

	@SuppressWarnings("deprecation")
	private void setErrorView() {
		ImageView emptyImageView = errorView.findViewById(R.id.img_blank);
		emptyImageView.setImageResource(R.drawable.blank_team_indicator);
		TextView emptyTextView = errorView.findViewById(R.id.txt_err);
		emptyTextView.setText(CommonsDAO.getModuleEmptyText(31, AppStringsDAO.getAppString(getActivity(), 1022)));
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (fetchTeamTask != null) {
			// A task cancelled here skips onPostExecute, so a late response does not touch the
			// views of a destroyed fragment.
			fetchTeamTask.cancel(true);
		}
	}

	/**
	 * Requests the page after nextPage; if nextPage is empty, the task turns this into a fresh New
	 * load.
	 */
	public void refreshBottomList() {
		fetchTeamTask = new FetchTeamTask(Load.Bottom);
		fetchTeamTask.execute();
	}

	public void refreshFromTop(Load val) {
		fetchTeamTask = new FetchTeamTask(val);
		fetchTeamTask.execute();
	}

	private class FetchTeamTask extends AsyncTask<String, Void, Integer> {

		private JSONObject resultJSON;
		private JSONArray array;
		private Load load;
		/**
		 * Stays 0 unless a non-empty page arrives; onPostExecute uses it to decide whether paging
		 * continues.
		 */
		int newCount = 0;

		FetchTeamTask(Load load) {
			this.load = load;
		}

		@Override
		protected Integer doInBackground(String... params) {
			// Without a next-page token there is nothing to page from, so load afresh
			if (TextUtils.isEmpty(adapter.nextPage)) {
				load = Load.New;
			}

			// The response must carry a "code": 200 means success, -1 is handled as offline, and
			// any other value as a server error.
			resultJSON = GamificationTeamAPI.getTeamList(load, adapter.nextPage, query);
			int code = resultJSON.optInt("code");
			if (code == 200) {
				array = resultJSON.optJSONArray("team");
				// An empty page leaves nextPage as it was.
				if (array != null && array.length() > 0) {
					adapter.nextPage = resultJSON.optString("next");
				}
			}
			return code;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			// getActivity() is null once the fragment is detached; in that case the result is
			// dropped and fetchTeamTask stays set.
			if (!isCancelled() && getActivity() != null) {
				hideProgress();
				refreshLayout.setRefreshing(false);
				retryErrorView.hideError();
				// Offline: the full-screen offline view appears only when there are no rows to
				// show. The snackbar is always shown, and a Bottom load also gets the list's retry
				// footer.
				if (result == -1) {
					if (adapter.getCount() == 0) {
						retryErrorView.showOfflineError();
					}
					CommonUtil.showSnackbar(getActivity(), listView, AppStringsDAO.getAppString(getActivity(), 1021));
					if (load == Load.Bottom) {
						listView.showRetryView();
					}
				}
				else

					if (result == 200) {

						if (array != null && array.length() > 0) {
							newCount = array.length();
							if (load == Load.Bottom) {
								adapter.appendList(array);
							}
							else {
								adapter.setList(array);
							}
							adapter.notifyDataSetChanged();
						}

						// No new rows: a Bottom load stops paging and tells the user; a New load
						// clears the list; a Top load keeps the existing rows.
						if (newCount <= 0) {
							if (load == Load.Bottom) {
								listView.setHasMoreItems(false);
								CommonUtil.showSnackbar(getActivity(), listView, AppStringsDAO.getAppString(getActivity(), 1355));
							}
							else

								if (load == Load.New) {
									adapter.setList(null);
									adapter.notifyDataSetChanged();
								}
						}
						else

							if (newCount < 10) {
								listView.setHasMoreItems(false);
							}
							else {
								listView.setHasMoreItems(true);
							}
						if (adapter.getCount() == 0) {
							errorView.setVisibility(View.VISIBLE);
						}
						else {
							errorView.setVisibility(View.GONE);
						}
					}

					else {
						// Any other code shows the retry error view with the message ErrorsDAO
						// builds from the response.
						retryErrorView.showError(R.drawable.blank_team_indicator, ErrorsDAO.getErrorMessage(getActivity(), resultJSON));
					}
				fetchTeamTask = null;
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Top and Bottom loads rely on the swipe spinner instead of the full-screen progress
			// bar.
			if (load == Load.New) {
				showProgress();
			}
		}

	}

	/**
	 * Ignored while detached; otherwise it stores the query, hides both error views and reloads
	 * with New, so the results replace the current rows.
	 */
	public void search(String query) {
		if (getActivity() != null) {
			this.query = query;
			retryErrorView.hideError();
			errorView.setVisibility(View.GONE);
			refreshFromTop(Load.New);
		}
	}

	private void setListeners() {
		retryErrorView.setOnRetryListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				retryErrorView.hideError();
				refreshFromTop(Load.New);
			}
		});

		listView.setPagingableListener(new Pagingable() {
			@Override
			public void onLoadMoreItems() {
				refreshBottomList();
			}
		});

		refreshLayout.setOnRefreshListener(new OnRefreshListener() {
			@Override
			public void onRefresh(SwipyRefreshLayoutDirection direction) {
				// While a fetch is in flight the swipe is ignored and its spinner is stopped at
				// once.
				if (fetchTeamTask != null) {
					refreshLayout.setRefreshing(false);
				}
				else {
					if (direction == SwipyRefreshLayoutDirection.TOP) {
						refreshFromTop(Load.Top);
					}
					else {
						refreshBottomList();
					}
				}
			}
		});
		refreshLayout.setColorSchemeResources(android.R.color.holo_blue_dark, android.R.color.holo_green_dark, android.R.color.holo_red_dark);

		// The footer retry only clears the error state and the spinner; it does not start a fetch
		// itself.
		listView.setRetryListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				retryErrorView.hideError();
				refreshLayout.setRefreshing(false);
			}
		});

		listView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Rows with an id below zero do nothing when tapped.
				if (id < 0) {
					return;
				}

				JSONObject object = adapter.getItem(position);
				Intent intent = new Intent(getActivity(), TeamDetailActivity.class);
				intent.putExtra("arg_data", object.toString());
				// Started from the activity, so the result with request code 1 goes to the
				// activity's onActivityResult, not to this fragment.
				getActivity().startActivityForResult(intent, 1);
			}
		});
	}

}
