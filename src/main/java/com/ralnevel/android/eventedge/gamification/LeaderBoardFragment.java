/*
 * Shows a paged, searchable leaderboard that a background AsyncTask fetches from GamificationAPI
 * and an inner BaseAdapter renders from a JSONArray. Every fetch goes through refreshFromTop or
 * refreshBottomList, which store the running task in getLeaderTask. That task reads and advances
 * the adapter's nextPage cursor. Its result code then picks the view to show: the list, the
 * offline or retry view, the empty-state view or a server error. New and Top loads replace the
 * adapter's list, Bottom loads append to it, and search or load change the query before reloading
 * from the first page.
 */
package com.ralnevel.android.eventedge.gamification;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayout;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;
import com.ralnevel.android.eventedge.BaseFragment;
import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.appstrings.AppStringsDAO;
import com.ralnevel.android.eventedge.errors.ErrorsDAO;
import com.ralnevel.android.eventedge.jfed.R;
import com.ralnevel.android.eventedge.util.CommonUtil;
import com.ralnevel.android.eventedge.util.CommonsDAO;
import com.ralnevel.android.eventedge.util.Constants;
import com.ralnevel.android.eventedge.util.UrlUtil;
import com.ralnevel.android.ui.ErrorView;
import com.ralnevel.android.ui.PageListView;
import com.ralnevel.android.ui.RetryErrorView;
import com.ralnevel.android.ui.RoundedImageView;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class LeaderBoardFragment extends BaseFragment
{
	/**
	 * JSON keys read from each leaderboard entry when a row is bound in getView.
	 */
	public static final String KEY_RANK = "rank";
	public static final String KEY_ID = "prf_id";
	public static final String KEY_TITLE = "name";
	public static final String KEY_IMAGE = "img";
	public static final String KEY_POINT = "pnts";
	private PageListView listView;

	private static final int MAX = 7;
	private ProgressBar progressBar;
	LeaderBoardBaseAdapter adapter;
	/**
	 * Running fetch, or null when idle; swipe refresh will not start a second fetch while it is
	 * set, onPostExecute clears it and onDestroy cancels it.
	 */
	protected AsyncTask<String, Void, Integer> getLeaderTask;
	private RetryErrorView retryErrorView;
	private SwipyRefreshLayout refreshLayout;

	/**
	 * Search text sent with every leaderboard request; stays null until search or load sets it.
	 */
	private String query;

	private ErrorView errorView;

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
	{
		// Inflated with no parent, so the root's match-parent layout params are set by hand on the
		// next line.
		View view = inflater.inflate(R.layout.common_swipe_list_layout, null);
		((RelativeLayout) view.findViewById(R.id.root)).setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		refreshLayout = (SwipyRefreshLayout) view.findViewById(R.id.swipe_container);
		retryErrorView = (RetryErrorView) view.findViewById(R.id.offlineView);
		errorView = (ErrorView) view.findViewById(R.id.errorView);
		listView = (PageListView) view.findViewById(R.id.listView);
		progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
		return view;
	}

	@Override
	public void onActivityCreated(final Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		// init must run before the first fetch, because the task reads adapter.nextPage in the
		// background.
		init();
		setListeners();
		setErrorView();
		refreshFromTop(Constants.Load.New);
	}

	private void setListeners()
	{
		retryErrorView.setOnRetryListener(new View.OnClickListener()
		{

			@Override
			public void onClick(final View v)
			{
				retryErrorView.hideError();
				refreshFromTop(Constants.Load.New);
			}
		});
		// Scrolling to the end of the list requests the next page.
		listView.setPagingableListener(new PageListView.Pagingable()
		{
			@Override
			public void onLoadMoreItems()
			{
				refreshBottomList();
			}
		});
		// swipe refresh layout listener
		refreshLayout.setOnRefreshListener(new SwipyRefreshLayout.OnRefreshListener()
		{
			@Override
			public void onRefresh(final SwipyRefreshLayoutDirection direction)
			{
				// While a fetch is in flight a swipe only stops the spinner, so two tasks never
				// write to the adapter at once from swiping.
				if (getLeaderTask != null) {
					refreshLayout.setRefreshing(false);
				}
				else {
					if (direction == SwipyRefreshLayoutDirection.TOP) {
						refreshFromTop(Constants.Load.Top);
					}
					else {
						refreshBottomList();
					}
				}
			}
		});
		refreshLayout.setColorSchemeResources(android.R.color.holo_blue_dark, android.R.color.holo_green_dark, android.R.color.holo_red_dark);

		listView.setSelector(android.R.color.transparent);
		// The list footer's retry only clears the error and spinner; the next page load comes from
		// the paging or swipe listeners.
		listView.setRetryListener(new View.OnClickListener()
		{
			@Override
			public void onClick(final View view)
			{
				retryErrorView.hideError();
				refreshLayout.setRefreshing(false);

			}
		});
	}

	/**
	 * New hides the list behind the progress bar in onPreExecute, while Top keeps the list visible
	 * under the swipe spinner.
	 */
	public void refreshFromTop(final Constants.Load load)
	{
		getLeaderTask = new GetLeaderBoardTask(load);
		getLeaderTask.execute();
	}

	protected void refreshBottomList()
	{
		// execute returns the task itself, so the field still holds the running fetch.
		getLeaderTask = new GetLeaderBoardTask(Constants.Load.Bottom).execute();
	}

	private void init()
	{
		// The list stays hidden until the first response arrives and hideProgress runs.
		showProgress();
		adapter = new LeaderBoardBaseAdapter(this);
		listView.setAdapter(adapter);
	}

	private void showProgress()
	{
		refreshLayout.setVisibility(View.GONE);
		progressBar.setVisibility(View.VISIBLE);
	}

	private void hideProgress()
	{
		refreshLayout.setVisibility(View.VISIBLE);
		progressBar.setVisibility(View.GONE);
	}

	/**
	 * Empty-state view shown when a successful load leaves the adapter with no rows.
	 */
	private void setErrorView()
	{
		((ImageView) errorView.findViewById(R.id.img_blank)).setImageResource(R.drawable.blank_leaderboard_indicator);
		((TextView) errorView.findViewById(R.id.txt_err)).setText(CommonsDAO.getModuleEmptyText(34, AppStringsDAO.getAppString(getActivity(), 1022)));
	}

	private class GetLeaderBoardTask extends AsyncTask<String, Void, Integer>
	{
		private JSONObject resultJSON;
		private JSONArray array;
		private Constants.Load load;
		/**
		 * Number of entries in this response; 0 when the "lead" array is missing.
		 */
		private int newCount;

		GetLeaderBoardTask(final Constants.Load load)
		{
			this.load = load;
		}

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();

			if (load == Constants.Load.New) {
				showProgress();
			}
		}

		@Override
		protected Integer doInBackground(final String... params)
		{

			// Without a cursor any request is treated as a first page, so a Bottom load before any
			// page has been read replaces the list instead of appending to it.
			if (TextUtils.isEmpty(adapter.nextPage))
			{
				load = Constants.Load.New;
			}

			// Runs off the main thread; the "code" field is returned, and -1 is handled in
			// onPostExecute as being offline.
			resultJSON = GamificationAPI.getLeaderboardList(load, adapter.nextPage,query);

			if (resultJSON.optInt("code") == 200)
			{
				array = resultJSON.optJSONArray("lead");
				newCount = array == null ? 0 : array.length();
				// The cursor moves only when the page had entries, so an empty page keeps the
				// previous cursor for the next Bottom load.
				if (newCount > 0)
					adapter.nextPage = resultJSON.optString("next");
			}

			return resultJSON.optInt("code");
		}

		@Override
		protected void onPostExecute(final Integer result)
		{
			super.onPostExecute(result);
			hideProgress();
			refreshLayout.setRefreshing(false);
			// Paging is switched off first; only a full page turns it back on below.
			listView.setHasMoreItems(false);
			retryErrorView.hideError();
			// Once the fragment is detached or the task cancelled, no more UI is touched past this
			// point.
			if (getActivity() == null || isCancelled())
			{
				return;
			}

			// Offline: the full-screen offline view appears only when there is nothing to show,
			// and a failed Bottom load adds a retry footer at the end of the list.
			if (result == -1)
			{
				errorView.setVisibility(View.GONE);
				if (adapter.getCount() == 0) {
					retryErrorView.showOfflineError();
				}
				if (load == Constants.Load.Bottom) {
					listView.showRetryView();
				}
			}
			else if (result == 200)
			{
				retryErrorView.hideError();

				// add new entries
				if (array != null)
				{
					if (load == Constants.Load.Bottom) {
						adapter.appendList(array);
					}
					else {
						adapter.setList(array);
					}

					adapter.notifyDataSetChanged();
				}

				// checks for more items in bottom refresh
				if (newCount == 0)
				{
					if (load == Constants.Load.Bottom)
					{
						listView.setHasMoreItems(false);
						CommonUtil.showSnackbar(getActivity(), listView, AppStringsDAO.getAppString(getActivity(), 1355));
					}
					else if (load == Constants.Load.New)
					{
						adapter.setList(null);
						adapter.notifyDataSetChanged();
					}
				}
				else if (newCount < 20) {
					listView.setHasMoreItems(false);
				}
				else {
					listView.setHasMoreItems(true);
				}
				// Shown after every successful load, so the empty state appears whenever the
				// adapter ends up with 0 rows.
				if (adapter.getCount() == 0) {
					errorView.setVisibility(View.VISIBLE);
				}
				else {
					errorView.setVisibility(View.GONE);
				}

			}
			else
			{
				// Any other code shows the error view with the message ErrorsDAO derives from the
				// response.
				retryErrorView.showError(R.drawable.blank_leaderboard_indicator, ErrorsDAO.getErrorMessage(getActivity(), resultJSON));
			}
			// Clearing the field lets the next swipe start a new fetch.
			getLeaderTask = null;
		}
	}

	public void onDestroy()
	{
		super.onDestroy();
		// AsyncTask does not call onPostExecute for a cancelled task, so no UI work follows
		// destruction.
		if (getLeaderTask != null) {
			getLeaderTask.cancel(true);
		}
	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
	}

	// ////////////////////////////////////////////////////////////
	public class LeaderBoardBaseAdapter extends BaseAdapter
	{
		/**
		 * The context.
		 */
		private Context context;
		/**
		 * The layout inflater.
		 */
		private LayoutInflater mInflater;
		/**
		 * The results.
		 */
		private JSONArray arrayList;

		/**
		 * Reused by getView to build each profile image URL.
		 */
		private StringBuffer buffer;
		/**
		 * Points label from the app strings, set once on each newly inflated row.
		 */
		private String pts;
		/**
		 * Paging cursor taken from the last non-empty response's "next" field; the task reads and
		 * writes it.
		 */
		private String nextPage = null;

		LeaderBoardBaseAdapter()
		{
			context = getContext();
		}

		/**
		 * Instantiates a new list adapter.
		 *
		 * @param activity
		 *            the owning fragment
		 */
		LeaderBoardBaseAdapter(final LeaderBoardFragment activity)
		{
			// Rows are inflated from the hosting activity.
			this.mInflater = LayoutInflater.from(getActivity());
			context = getContext();
			pts = AppStringsDAO.getAppString(context, 1166);
		}

		/**
		 * Sets the list.
		 *
		 * @param arrayList
		 *            the arrayList
		 */
		public void setList(final JSONArray arrayList)
		{
			this.arrayList = arrayList;
		}

		/**
		 * add array to previous array
		 *
		 * @param arrayList
		 */
		void appendList(final JSONArray arrayList)
		{
			// A null current list starts as an empty one. Entries that are not JSON objects are
			// skipped.
			if (this.arrayList == null) {
				this.arrayList = new JSONArray();
			}
			for (int i = 0; i < arrayList.length(); i++)
			{
				try
				{
					this.arrayList.put(arrayList.getJSONObject(i));
				}
				catch (Exception e)
				{

				}

			}
		}

		/**
		 * Gets the member list.
		 *
		 * @return the member list
		 */
		public JSONArray getMemberArrayList()
		{
			return arrayList;
		}

		/*
		 * (not-Javadoc)
		 * @see android.widget.Adapter#getCount()
		 */
		@Override
		public int getCount()
		{
			// A null list counts as 0 rows, which drives the empty and offline checks.
			return arrayList == null ? 0 : arrayList.length();
		}

		/*
		 * (not-Javadoc)
		 * @see android.widget.Adapter#getItem(int)
		 */
		@Override
		public JSONObject getItem(final int position)
		{
			return arrayList.optJSONObject(position);
		}

		/*
		 * (not-Javadoc)
		 * @see android.widget.Adapter#getItemId(int)
		 */
		@Override
		public long getItemId(final int i)
		{
			return i;
		}

		/*
		 * (not-Javadoc)
		 * @see android.widget.Adapter#getView(int, android.view.View,
		 * android.view.ViewGroup)
		 */
		@Override
		public View getView(final int position, View convertView, final ViewGroup parent)
		{
			ViewHolder holder;
			// Holder pattern: new rows inflate and cache their child views in the tag, and
			// recycled rows read them back.
			if (convertView == null)
			{

				convertView = mInflater.inflate(R.layout.gamification_leaderboard_item, null);

				holder = new ViewHolder();
				holder.txthashNumber = (TextView) convertView.findViewById(R.id.txthashNumber);
				holder.txt_title = (TextView) convertView.findViewById(R.id.txt_title);
				holder.txtPointNumber = (TextView) convertView.findViewById(R.id.txtPointNumber);
				holder.img_icon = (RoundedImageView) convertView.findViewById(R.id.img_icon);
				holder.txtPointType = (TextView) convertView.findViewById(R.id.txtPointType);
				// The label and placeholder image are the same for every row, so they are set only
				// at inflation.
				holder.txtPointType.setText(pts);
				holder.img_icon.setDefaultImageResId(R.drawable.default_people_rounded);
				convertView.setTag(holder);
			}
			else
			{
				holder = (ViewHolder) convertView.getTag();
			}
			final JSONObject item = arrayList.optJSONObject(position);
			// The current user's row (prf_id "me", any case) is highlighted; the else branch
			// resets the colour, because recycled rows keep their last background.
			if (item.optString(KEY_ID).equalsIgnoreCase("me")) {
				convertView.setBackgroundColor(ContextCompat.getColor(context, R.color.my_cell_color));
			}
			else {
				convertView.setBackgroundColor(ContextCompat.getColor(context, R.color.white));
			}
			holder.txthashNumber.setText(getString(R.string.gamification_leaderboard_ranking_, item.optInt(KEY_RANK)));
			// A missing points value prints as 0, in digits of the default locale.
			holder.txtPointNumber.setText(String.format(Locale.getDefault(), "%d", item.optInt(KEY_POINT)));
			holder.txt_title.setText(item.optString(KEY_TITLE));

			try
			{
				// The URL is built as base URL, then profile image path, then image name; an empty
				// name passes null, so a recycled row does not keep its earlier image URL.
				if (!TextUtils.isEmpty(item.optString(KEY_IMAGE)))
				{
					buffer = new StringBuffer();
					buffer.append(UrlUtil.EE_BASE_URL).append(getString(R.string.profile_image_path)).append(item.optString(KEY_IMAGE));
				holder.img_icon.setImageUrl(buffer.toString(), EventEdgeApplication.mImageLoader);
				}
				else
				{
					holder.img_icon.setImageUrl(null, EventEdgeApplication.mImageLoader);
				}

			}
			catch (Exception e)
			{
				e.printStackTrace();
			}

			return convertView;
		}

		class ViewHolder
		{
			TextView txthashNumber;
			TextView txt_title;
			TextView txtPointNumber;
			RoundedImageView img_icon;
			TextView txtPointType;
		}
	}

	/**
	 * Stores the query and reloads from the first page; when the fragment is detached it only
	 * stores the query, for the next load.
	 */
	public void search(final String query)
	{
		this.query = query;
		if (getActivity() != null) {
			retryErrorView.hideError();
			errorView.setVisibility(View.GONE);
			refreshFromTop(Constants.Load.New);
		}

	}

	/**
	 * Takes the query from the bundle's "searchText" and reloads from the first page; bundle must
	 * not be null.
	 */
	public void load(final boolean isImmediate, final Bundle bundle)
	{
		query = bundle.getString("searchText");
		refreshFromTop(Constants.Load.New);
	}

	public String getQuery()
	{
		return query;
	}
}
