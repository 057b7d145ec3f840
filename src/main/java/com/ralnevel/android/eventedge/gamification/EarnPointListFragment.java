/*
 * Shows a searchable, sortable list of tasks that earn points, loaded through a loader whose
 * cursor comes from GamificationDAO, and opens the matching detail or sub-task screen when a row
 * is tapped. The sort mode and search text come from the fragment arguments and feed the loader
 * bundle. A custom view binder fills each row, working out shown points from the point value and
 * question count and picking a featured or popular tag. A background task then refreshes the
 * popular flags in the database and tells the loader to reload, so the tags update.
 */
package com.ralnevel.android.eventedge.gamification;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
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
import com.ralnevel.android.eventedge.appstrings.AppStringsDAO;
import com.ralnevel.android.eventedge.jfed.R;
import com.ralnevel.android.eventedge.util.CommonsDAO;
import com.ralnevel.android.eventedge.util.DateUtil2;
import com.ralnevel.android.ui.CustomTextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class EarnPointListFragment extends BaseCustomListFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    public static final String TAG = EarnPointListFragment.class.getSimpleName();
    public static final String ARG_GROUP_ID = "arg_parent_id";
    public static final String ARG_SUB_TASK = "arg_sub_task";
    /**
     * Single loader id used by load and by PopularTask when it asks the loader to reload.
     */
    static final int LOADER_ID = 1;
    private static final int REQUEST_TASK_DETAIL = 100;
    private static final String STATUS_ERROR = "error";
    /**
     * Static, so the last sort mode read by handleArgument is shared by every instance and
     * outlives any one fragment.
     */
    public static int SORT_MODE = 0;//use to store sort mode
    private static final String TASK_TYPE = "Type";
    public SimpleDateFormat dateFormat = null;
    TaskRemainTimeFormatter displayDateFormater;

    private SimpleCursorAdapter adapter;
    private Cursor cursor;

    /**
     * Cursor column indexes, set in onLoadFinished before the cursor reaches the adapter, so the
     * binder reads the current cursor's layout.
     */
    private int columnPopular;
    private int columnQuestionCounts;

    //Text for search.
    private String searchtxt = "";

    /**
     * Note that the search text is stored under "searchText" next to "sortFlag", and
     * handleArgument reads only one of them.
     */
    public static EarnPointListFragment newInstance(int sortFlag, String orderFlagText, long parentTaskId) {
        EarnPointListFragment fragment = new EarnPointListFragment();
        Bundle args = new Bundle();
        args.putInt("sortFlag", sortFlag);
        args.putString("searchText", orderFlagText);
        args.putLong(ARG_GROUP_ID, parentTaskId);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // init must run first: it creates dateFormat and displayDateFormater, which the binder
        // uses once rows are bound. It also applies the arguments before the loader starts.
        init();
        setListenres();
        load(false, getArguments());
        // Runs alongside the first load; when it finishes it triggers a reload so popular tags
        // reflect the server's list.
        new PopularTask().execute();
        setRetainInstance(true);
    }

    private void init() {
        displayDateFormater = new TaskRemainTimeFormatter(getActivity());
        dateFormat = DateUtil2.getDbDateParser();
        setListShown(false);
        setEmptyViewToListFragment(CommonsDAO.getModuleEmptyText(25, AppStringsDAO.getAppString(getActivity(), 1022)),
                R.drawable.blank_scavenger_hunt);

        handleArgument(getArguments());
    }

    private void handleArgument(Bundle data) {
        if (data != null) {
            // sortFlag wins: searchText is read only when the bundle has no sortFlag key, and a
            // null bundle leaves both values unchanged.
            if (data.containsKey("sortFlag"))
                SORT_MODE = data.getInt("sortFlag");
            else if (data.containsKey("searchText")) {
                searchtxt = data.getString("searchText");
            }
        }
    }

    private void setListenres() {
        getListView().setFooterDividersEnabled(true);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // A null bundle (for example initLoader called without arguments) is replaced by one built
        // from the current search text and static sort mode, so the DAO always gets both keys.
        if (args == null) {
            args = new Bundle();
            args.putString("searchText", searchtxt);
            args.putInt("sortFlag", SORT_MODE);
        }

        return GamificationDAO.getEarnPointList(getActivity(), args);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // The adapter is created lazily on the first result, which also shows the list that init
        // hid.
        if (adapter == null) {
            initAdapter();
        }
        if (data != null) {
            // Sorting is switched off in the host search view when the result is empty, and back
            // on otherwise.
            if (getActivity() instanceof GamificationActivity) {
                if (data.getCount() == 0)
                    ((GamificationActivity) getActivity()).getSearchView().setSortEnable(false);
                else
                    ((GamificationActivity) getActivity()).getSearchView().setSortEnable(true);
            }
            //Initialize required column index
            columnPopular = data.getColumnIndex("popular");
            // getColumnIndex gives -1 when the column is absent; the binder then skips the
            // question-count multiplier.
            columnQuestionCounts = data.getColumnIndex("que");

            // In sub-task mode an empty list means nothing is left to do. The hosting activity
            // returns RESULT_OK and closes, and the cursor is never handed to the adapter.
            if (data.getCount() == 0 && getArguments() != null) {
                if (getArguments().containsKey(ARG_SUB_TASK)) {
                    getActivity().setResult(Activity.RESULT_OK);
                    getActivity().finish();
                    return;
                }
            }

        }

        // Swapping the cursor closes the previous one, and a null cursor clears the list.
        adapter.changeCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Reads the adapter back from the list rather than from the field, then detaches the
        // cursor so the loader can release it.
        SimpleCursorAdapter adapter = (SimpleCursorAdapter) getListAdapter();
        adapter.changeCursor(null);
    }

    private void initAdapter() {
        // Nine columns map to nine views. "point_value" feeds three views (number, point shape,
        // dummy shape) and "_id" feeds the two static labels, only so the binder gets a callback
        // for each of them.
        adapter =
                new SimpleCursorAdapter
                        (getActivity(),
                                R.layout.gamification_earn_point_item,
                                cursor,
                                new String[]{"task_name", "point_value", "featured", "end_time", "Count", "_id", "_id", "point_value", "point_value"},
                                new int[]{R.id.txtTitle, R.id.txtPoint, R.id.txtPointTag, R.id.txtDate, R.id.txtSubTaskLbl, R.id.txtlblUPTO, R.id.lblPoint, R.id.gamificationPointShape, R.id.gamificationDummyTaskShape},
                                0);

        adapter.setViewBinder(new ListViewBinder());
        setListAdapter(adapter);
        setListShown(true);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        Cursor cursor = adapter.getCursor();
        // List positions include header views, so the header count is taken off before the cursor
        // is moved. A miss or no cursor ignores the click.
        if (cursor == null || !cursor.moveToPosition(position - l.getHeaderViewsCount())) {
            return;
        }
        // Rows of type "T" open a single-task screen: ProductQuestionActivity when
        // isPrivateSnowShoeTask is true, otherwise the detail screen. Any other type opens the
        // sub-task list for that id.
        if (cursor.getString(cursor.getColumnIndex(TASK_TYPE)).equalsIgnoreCase("T")) {
            if (GamificationDAO.isPrivateSnowShoeTask(cursor.getString(cursor.getColumnIndex("_id")))) {
                Intent intent = new Intent(getActivity(), ProductQuestionActivity.class);
                intent.putExtra("taskID", cursor.getString(cursor.getColumnIndex("_id")));
                startActivityForResult(intent, REQUEST_TASK_DETAIL);
            } else {
                startActivityForResult(GamificationDetailActivity.getIntent(getActivity(), id), REQUEST_TASK_DETAIL);
            }
        } else {
            startActivityForResult(GamificationSubTaskActivity.getIntent(getActivity(), id), REQUEST_TASK_DETAIL);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passing RESULT_OK up lets the parent screen know something changed under a task opened
        // from this list.
        if (requestCode == REQUEST_TASK_DETAIL && resultCode == Activity.RESULT_OK) {
            getActivity().setResult(Activity.RESULT_OK);//Forward this result to the parent activity
        }
    }

    /**
     * With init true the loader is restarted with the new bundle and drops its old data. With
     * false an existing loader is reused if there is one. Either way forceLoad starts a query at
     * once.
     */
    public void load(boolean init, Bundle bundle) {
        handleArgument(bundle);

        try {
            if (init) {
                getLoaderManager().restartLoader(LOADER_ID, bundle, this).forceLoad();
            } else {
                getLoaderManager().initLoader(LOADER_ID, bundle, this).forceLoad();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Binds each row's views by hand; returning false for an unknown view leaves
     * SimpleCursorAdapter's default binding.
     */
    private class ListViewBinder implements SimpleCursorAdapter.ViewBinder {

        /**
         * Colours and localized labels are resolved once when the binder is built, so the fragment
         * must be attached by then; initAdapter builds it from onLoadFinished.
         */
        private int colorPopular = ContextCompat.getColor(getContext(), R.color.color_gamification_green);
        private int colorFeatured = ContextCompat.getColor(getContext(), R.color.color_gamification_red);
        private String popular = AppStringsDAO.getAppString(getContext(), 1158).toUpperCase();
        private String featured = AppStringsDAO.getAppString(getContext(), 1119).toUpperCase();
        private String pts = AppStringsDAO.getAppString(getContext(), 1166);
        private String endsOnArg1 = AppStringsDAO.getAppString(getContext(), 1410);
        private String arg1WaysToEarn = AppStringsDAO.getAppString(getContext(), 1399);
        private String upTo = AppStringsDAO.getAppString(getContext(), 1300);

        /**
         * Scratch value shared by the three point-based views; each branch sets it again before
         * use.
         */
        int taskPoint = 0;

        @Override
        public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
            if (view.getId() == R.id.txtTitle) {
                String text = cursor.getString(columnIndex);
                if (text == null || text.length() <= 0) {
                    view.setVisibility(View.GONE);
                } else {
                    view.setVisibility(View.VISIBLE);
                    ((CustomTextView) view).setText(text);
                }
                return true;
            } else if (view.getId() == R.id.txtPoint) {
                // Shown points are the point value times the question count when that column
                // exists and is positive. Example: point_value 5 and que 3 gives 15; que 0 leaves
                // 5. Zero or negative results show "0".
                taskPoint = cursor.getInt(columnIndex);
                if (columnQuestionCounts > 0) {
                    int index = cursor.getInt(columnQuestionCounts);
                    if (index > 0) {
                        taskPoint *= index;
                    }
                }

                if (taskPoint > 0) {
                    ((CustomTextView) view).setText(String.format(Locale.getDefault(), "%d", taskPoint));

                }
                else {
                    ((CustomTextView) view).setText(String.format(Locale.getDefault(), "%d", 0));
                }

                return true;
            } else if (view.getId() == R.id.txtPointTag) {
                String featuredTag = cursor.getString(columnIndex);
                // Featured ("Y") takes precedence over popular (flag 1). Without either, the tag
                // is INVISIBLE, not GONE, so the row keeps its layout.
                if (featuredTag != null && featuredTag.equalsIgnoreCase("Y")) {
                    view.setVisibility(View.VISIBLE);
                    CustomTextView customTextView = (CustomTextView) view;
                    customTextView.setText(featured);
                    customTextView.setBackgroundColor(colorFeatured);
                } else if (cursor.getInt(columnPopular) == 1) {
                    view.setVisibility(View.VISIBLE);
                    CustomTextView customTextView = (CustomTextView) view;
                    customTextView.setText(popular);
                    customTextView.setBackgroundColor(colorPopular);
                } else {
                    view.setVisibility(View.INVISIBLE);
                }

                return true;
            } else if (view.getId() == R.id.txtSubTaskLbl) {
                int subTaskCaount = cursor.getInt(columnIndex);
                if (subTaskCaount > 0) {
                    view.setVisibility(View.VISIBLE);
                    ((CustomTextView) view).setText(arg1WaysToEarn.replace("%1$@#", String.valueOf(subTaskCaount)));
                } else {
                    view.setVisibility(View.GONE);
                }


                return true;
            }  //"UP TO"
            else if (view.getId() == R.id.txtlblUPTO) {
                ((TextView) view).setText(upTo);
                view.setVisibility(View.VISIBLE);
                return true;
            } else if (view.getId() == R.id.lblPoint) {
                ((TextView) view).setText(pts);
                view.setVisibility(View.VISIBLE);
                return true;
            } else if (view.getId() == R.id.txtDate) {
                String text = cursor.getString(columnIndex);
                if (text != null && text.length() > 0) {
                    try {
                        Date date = dateFormat.parse(text);
                        // A date that parses but is the all-zero "0000-00-00 00:00:00" value is
                        // treated as no end date and hidden. On a parse error the view's
                        // visibility is left as it was.
                        if (date == null || text.equalsIgnoreCase("0000-00-00 00:00:00")) {
                            view.setVisibility(View.GONE);
                        } else {
                            view.setVisibility(View.VISIBLE);
                            ((CustomTextView) view).setText(endsOnArg1.replace("%1$@#", displayDateFormater.getDisplayDate(date)));
                        }
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                } else {
                    view.setVisibility(View.GONE);
                }

                return true;
            } else if (view.getId() == R.id.gamificationPointShape) {
                // Same point calculation as txtPoint. The point shape shows only for a positive
                // total, and the dummy shape below shows only otherwise, so exactly one of the two
                // is visible.
                taskPoint = cursor.getInt(columnIndex);
                if (columnQuestionCounts > 0) {
                    int index = cursor.getInt(columnQuestionCounts);
                    if (index > 0) {
                        taskPoint *= index;
                    }
                }

                view.setVisibility(taskPoint > 0 ? View.VISIBLE : View.GONE);

                return true;
            } else if (view.getId() == R.id.gamificationDummyTaskShape) {
                taskPoint = cursor.getInt(columnIndex);
                if (columnQuestionCounts > 0) {
                    int index = cursor.getInt(columnQuestionCounts);
                    if (index > 0) {
                        taskPoint *= index;
                    }
                }

                view.setVisibility(taskPoint <= 0 ? View.VISIBLE : View.GONE);

                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Fetches the popular task ids; a successful response has
     * code 200 and a "popular_tasks" array.
     */
    private class PopularTask extends AsyncTask<Void, Void, JSONArray> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected JSONArray doInBackground(Void... voids) {
            JSONObject jsonObject = GamificationAPI.getPopularTaskList();
            if (jsonObject != null) {
                // Any other code, a missing array or a null response yields null, and the stored
                // popular flags are then left alone.
                if (jsonObject.optInt("code") == 200) {
                    return jsonObject.optJSONArray("popular_tasks");
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(JSONArray jsonArray) {
            super.onPostExecute(jsonArray);

            if (jsonArray != null) {
                // All popular flags are cleared before the new ids are set, so a task no longer
                // listed loses its tag. The loader is then told its content changed so the list is
                // queried again.
                GamificationDAO.resetPopularWithZero();
                GamificationDAO.updatePopular(jsonArray);
                try {
                    // getLoader returns null when no loader with this id exists; the catch absorbs
                    // the resulting exception along with any other.
                    getLoaderManager().getLoader(EarnPointListFragment.LOADER_ID).onContentChanged();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

}
