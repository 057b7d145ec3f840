/*
 * Shows the user's completed gamification tasks for the current event as a list backed by a local
 * database cursor, and refreshes that data from the server each time the activity is created. A
 * background task downloads the completed-task data and stores it through GamificationDAO. If
 * anything was stored, it tells the loader its content changed. At the same time the loader
 * queries the stored rows using the fragment arguments, which hold the parent group id. Each
 * loaded cursor goes to a SimpleCursorAdapter whose ListViewBinder formats every row, and a tap
 * either opens a task's detail or opens a nested list of the tapped group's sub-tasks.
 */
package com.ralnevel.android.eventedge.gamification;

import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.ralnevel.android.eventedge.BaseCustomListFragment;
import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.appstrings.AppStringsDAO;
import com.ralnevel.android.eventedge.jfed.R;
import com.ralnevel.android.eventedge.util.CommonsDAO;
import com.ralnevel.android.eventedge.util.DateUtil2;
import com.ralnevel.android.ui.CustomTextView;

import java.text.SimpleDateFormat;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class CompletedListFragment extends BaseCustomListFragment implements LoaderManager.LoaderCallbacks<Cursor> {
	public static final String TAG = CompletedListFragment.class.getSimpleName();
	/**
	 * The key string matches the extra that CompletedSubTaskActivity reads, so a group row's id
	 * travels from a click into the nested fragment's arguments.
	 */
	public static final String ARG_GROUP_ID = "arg_parent_id";
	/**
	 * Column whose value decides what a row click does.
	 */
	private static final String TASK_TYPE = "Type";
	private SimpleCursorAdapter adapter;
	private Cursor cursor;
	private FetchCompletedTask fetchCompleteListTask;

	/**
	 * The id stored here reaches the loader unchanged, because onActivityCreated passes
	 * getArguments() through load to GamificationDAO.getCompletedList.
	 */
	public static CompletedListFragment newInstance(long parent_id) {
		CompletedListFragment frag = new CompletedListFragment();
		Bundle args = new Bundle();
		args.putLong(ARG_GROUP_ID, parent_id);
		frag.setArguments(args);
		return frag;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		init();
		// Started before the loader so the server refresh runs alongside the first local query;
		// its result only matters through onContentChanged in onPostExecute.
		fetchCompleteListTask = new FetchCompletedTask();
		fetchCompleteListTask.execute();
		setListenres();

		// false selects initLoader, so an existing loader for LOADER_ID is reused rather than
		// recreated.
		boolean reload = false;
		load(reload, getArguments());
	}

	private void init() {
		setEmptyViewToListFragment(AppStringsDAO.getAppString(getActivity(), 1022), R.drawable.blank_scavenger_hunt);
	}

	private void setListenres() {
		getListView().setFooterDividersEnabled(true);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@SuppressWarnings("deprecation")
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// Hides the list, showing the progress state, until onLoadFinished shows it again.
		setListShown(false);
		return GamificationDAO.getCompletedList(getActivity(), args);
	}

	/**
	 * Column indexes cached per cursor so the binder can read the popular and featured flags for
	 * every row without looking them up again; after a null cursor they keep their last values, 0
	 * before any load.
	 */
	public int columnPopular;
	private int columnFeatured;

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		setListShown(true);
		// Built lazily on the first result, since ListViewBinder's fields read strings and colours
		// from the fragment's context.
		if (adapter == null) {
			initAdapter();
		}
		if (cursor != null) {
			columnPopular = cursor.getColumnIndex("popular");
			columnFeatured = cursor.getColumnIndex("featured");
		}
		// changeCursor closes the previous cursor, so nothing may keep using the old one.
		adapter.changeCursor(cursor);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> arg0) {
		((SimpleCursorAdapter) getListAdapter()).changeCursor(null);
	}

	private void initAdapter() {
		// Columns and views pair up by position; "_id" is listed three times only so txtlblUPTO
		// and lblPoint get a binder call, and the binder ignores the id value. The adapter starts
		// with the cursor field and receives the loaded cursor right after, in onLoadFinished.
		adapter = new SimpleCursorAdapter(getActivity(), R.layout.gamification_earn_point_item, cursor,
				new String[] { "task_name", "point_value", "complete_time", "_id", "Count", "_id", "_id", "featured" },
				new int[] { R.id.txtTitle, R.id.txtPoint, R.id.txtDate, R.id.txtlblUPTO, R.id.txtSubTaskLbl, R.id.txtlblUPTO,
						R.id.lblPoint, R.id.txtPointTag },
				0);
		// A false return from the binder falls back to SimpleCursorAdapter's default text binding.
		adapter.setViewBinder(new ListViewBinder());

		setListAdapter(adapter);
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		// The adapter positions its cursor on the clicked row when the item is fetched
		Object item = l.getItemAtPosition(position);
		Cursor cursor = item instanceof Cursor ? (Cursor) item : adapter.getCursor();
		if (cursor != null) {
			final String taskType = cursor.getString(cursor.getColumnIndex(TASK_TYPE));
			// "T" rows open the task detail by row id. Any type other than T or B, including a
			// null Type, is treated as a group, and its row id becomes the parent id of a nested
			// list.
			if ("T".equalsIgnoreCase(taskType)) {
				startActivity(GamificationDetailActivity.getIntent(getActivity(), id));
			}
			else if ("B".equalsIgnoreCase(taskType)) {

			}
			else {
				Intent subTaskListIntent = new Intent(getActivity(), CompletedSubTaskActivity.class);
				subTaskListIntent.putExtra(ARG_GROUP_ID, id);
				startActivity(subTaskListIntent);
			}
		}
	}

	/**
	 * Binds one row view at a time; each branch returns true after setting text and visibility, so
	 * the adapter's default binding is skipped. The template strings are fetched once, when the
	 * binder is built.
	 */
	private class ListViewBinder implements SimpleCursorAdapter.ViewBinder {
		private int colorPopular = ContextCompat.getColor(getContext(), R.color.color_gamification_green);
		private int colorFeatured = ContextCompat.getColor(getContext(), R.color.color_gamification_red);
		private final SimpleDateFormat dateFormatter = DateUtil2.getDbDateParserForServerTime();
		private final SimpleDateFormat displayDateFormat = DateUtil2.getGamificationDisplayFormat(getContext());
		private String arg1Completed = AppStringsDAO.getAppString(getContext(), 1171);
		private String popular, featured, pts, upto, completedOnArg1;
		String taskPoint;

		ListViewBinder() {
			popular = AppStringsDAO.getAppString(getContext(), 1158).toUpperCase();
			featured = AppStringsDAO.getAppString(getContext(), 1119).toUpperCase();
			pts = AppStringsDAO.getAppString(getContext(), 1166);
			upto = AppStringsDAO.getAppString(getContext(), 1300);
			completedOnArg1 = AppStringsDAO.getAppString(getContext(), 1379);

		}

		@Override
		public boolean setViewValue(View view, Cursor cursor, int column) {
			if (view.getId() == R.id.txtTitle) {
				String value = cursor.getString(column);
				// A null or empty title collapses the view with GONE instead of leaving a blank
				// line.
				if (value != null && value.length() > 0) {
					view.setVisibility(View.VISIBLE);
					CustomTextView TextView = (CustomTextView) view;
					TextView.setText(value);
				}
				else {
					view.setVisibility(View.GONE);
				}
				return true;
			}
			else if (view.getId() == R.id.txtlblUPTO) {
				// The up-to label always stays INVISIBLE, keeping its layout space.
				view.setVisibility(View.INVISIBLE);
				return true;
			}
			else if (view.getId() == R.id.txtPoint) {
				taskPoint = cursor.getString(column);
				if (!TextUtils.isEmpty(taskPoint)) {
					view.setVisibility(View.VISIBLE);
					try {
						// Reformats in the default locale, so "150" is shown in that locale's
						// digits; a non-integer such as "12.5" throws, the exception is swallowed,
						// and the raw text is shown.
						taskPoint = String.format(Locale.getDefault(), "%d", Integer.parseInt(taskPoint));
					}
					catch (Exception e) {
					}
					CustomTextView TextView = (CustomTextView) view;
					TextView.setText(taskPoint);
				}
				else {
					view.setVisibility(View.GONE);
				}
				return true;
			}
			else if (view.getId() == R.id.txtDate) {
				String value = cursor.getString(column);
				try {
					// Rows with a positive Count show the sub-task label instead of a date.
					// Otherwise the value is parsed with the server-time parser, formatted for
					// display and put in place of "%1$@#" in the completed-on template.
					if (TextUtils.isEmpty(value) || cursor.getInt(cursor.getColumnIndex("Count")) > 0) {
						view.setVisibility(View.GONE);
					}
					else {
						view.setVisibility(View.VISIBLE);
						CustomTextView TextView = (CustomTextView) view;
						TextView.setText(completedOnArg1.replace("%1$@#", displayDateFormat.format(dateFormatter.parse(value))));
					}
				}
				catch (Exception e) {

					e.printStackTrace();
					// On a parse failure the view is already VISIBLE, and returning false makes
					// SimpleCursorAdapter set the raw column text.
					return false;
				}
				return true;
			}
			else if (view.getId() == R.id.txtSubTaskLbl) {
				// A Count of 3 yields the completed template with "%1$@#" replaced by "3"; a Count
				// of 0 or less hides the label.
				int count = cursor.getInt(column);
				if (count > 0) {
					view.setVisibility(View.VISIBLE);
					CustomTextView TextView = (CustomTextView) view;
					TextView.setText(arg1Completed.replace("%1$@#", String.valueOf(count)));
				}
				else {
					view.setVisibility(View.GONE);
				}
				return true;
			}
			else if (view.getId() == R.id.txtlblUPTO) {
				view.setVisibility(View.INVISIBLE);
				CustomTextView TextView = (CustomTextView) view;
				TextView.setText(upto);
				return true;
			}
			else if (view.getId() == R.id.lblPoint) {
				// Ignores its bound _id and always shows the points suffix.
				TextView TextView = (TextView) view;
				TextView.setText(pts);
				view.setVisibility(View.VISIBLE);
				return true;
			}
			else if (view.getId() == R.id.txtPointTag) {
				// Featured takes precedence: a row with featured "Y" and popular 1 shows only the
				// featured tag. Both flags are read through the indexes cached in onLoadFinished.
				final String strFeatured = cursor.getString(columnFeatured);
				if (strFeatured != null && strFeatured.equalsIgnoreCase("Y")) {
					view.setVisibility(View.VISIBLE);
					CustomTextView textView = (CustomTextView) view;
					textView.setText(featured);
					textView.setBackgroundColor(colorFeatured);
				}
				else if (cursor.getInt(columnPopular) == 1) {
					view.setVisibility(View.VISIBLE);
					CustomTextView textView = (CustomTextView) view;
					textView.setText(popular);
					textView.setBackgroundColor(colorPopular);
				}
				else {
					((CustomTextView) view).setVisibility(View.GONE);
				}
				return true;
			}
			return false;
		}
	}

	/**
	 * Single loader id shared by load and FetchCompletedTask.onPostExecute.
	 */
	static final int LOADER_ID = 1;

	/**
	 * reset true discards the loader and its data through restartLoader, and false reuses it
	 * through initLoader; forceLoad then starts a fresh query in both cases, and any failure is
	 * only logged.
	 */
	public void load(boolean reset, Bundle args) {
		try {
			if (reset) {
				getLoaderManager().restartLoader(LOADER_ID, args, this).forceLoad();
			}
			else {
				getLoaderManager().initLoader(LOADER_ID, args, this).forceLoad();
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		try {
			if (fetchCompleteListTask != null) {
				// cancel(true) may interrupt the fetch, and a cancelled AsyncTask skips
				// onPostExecute, so the loader is not touched after destroy.
				fetchCompleteListTask.cancel(true);
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Downloads the completed lists, stores each non-empty one and reports whether anything was
	 * written.
	 */
	private class FetchCompletedTask extends AsyncTask<Void, Void, Boolean> {
		String eventId = null;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Read on the main thread before the background work begins, so the whole fetch uses
			// one event id.
			eventId = EventEdgeApplication.EVENT_ID;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			boolean dataChanged = false;
			final JSONObject response = GamificationAPI.getCompletedTaskList(eventId);
			// A null response or any code other than 200 leaves dataChanged false and the database
			// untouched.
			if (response != null && response.optInt("code") == 200) {
				try {
					// Each of the four arrays is stored separately and its table's last-modified
					// mark updated, and an absent or empty array is skipped. An exception stops
					// the remaining arrays, but dataChanged stays true for arrays already stored.
					JSONArray completedList = response.optJSONArray("regular_completed_task");
					if (completedList != null && completedList.length() > 0) {
						GamificationDAO.insertCompletedTask(completedList, eventId);
						CommonsDAO.updateLastModified("gmfn_completed_tasks", eventId);
						dataChanged = true;
					}
					completedList = response.optJSONArray("bonus_completed_task");
					if (completedList != null && completedList.length() > 0) {
						GamificationDAO.insertBonusPoints(completedList, eventId);
						CommonsDAO.updateLastModified("gmfn_bonus_redeem_log", eventId);
						dataChanged = true;
					}
					completedList = response.optJSONArray("bonus_rule_redeem_log");
					if (completedList != null && completedList.length() > 0) {
						GamificationDAO.insertBonusRulePoints(completedList, eventId);
						CommonsDAO.updateLastModified("gmfn_bonus_rule_redeem_log", eventId);
						dataChanged = true;
					}
					completedList = response.optJSONArray("gmfn_bonus_rule_master_count");
					if (completedList != null && completedList.length() > 0) {
						// Unlike the other three, this save takes no event id.
						GamificationDAO.saveBonusRuleMasterCount(completedList);
						CommonsDAO.updateLastModified("gmfn_bonus_rule_master_count", eventId);
						dataChanged = true;
					}
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}
			return dataChanged;
		}

		@Override
		protected void onPostExecute(Boolean dataChanged) {
			super.onPostExecute(dataChanged);
			// A null activity means the fragment is detached, so the loader is left alone.
			if (getActivity() != null && dataChanged) {
				try {
					// onContentChanged makes a started loader query again and deliver a fresh
					// cursor to onLoadFinished; if no loader exists, the exception is caught.
					getLoaderManager().getLoader(LOADER_ID).onContentChanged();
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
}
