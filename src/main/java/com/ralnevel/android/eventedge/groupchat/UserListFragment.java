/*
 * Lists the user's chat groups page by page, loading them from GroupChatAPI on a background task.
 * The first load starts once the activity exists. Pulling down reloads from the top, while pulling
 * up or scrolling to the list's end loads the next page using the token kept in the adapter;
 * search reloads with a query. The fetchUserGroup field doubles as an in-progress flag: it is set
 * when a task starts and cleared at the end of onPostExecute, and the swipe listener checks it to
 * ignore overlapping refreshes. Tapping a group opens its detail screen, and a RESULT_OK return
 * triggers a fresh load.
 */
package com.ralnevel.android.eventedge.groupchat;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayout;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;
import com.ralnevel.android.eventedge.BaseActivity;
import com.ralnevel.android.eventedge.BaseFragment;
import com.ralnevel.android.eventedge.appstrings.AppStringsDAO;
import com.ralnevel.android.eventedge.errors.ErrorsDAO;
import com.ralnevel.android.eventedge.jfed.R;
import com.ralnevel.android.eventedge.util.CommonUtil;
import com.ralnevel.android.eventedge.util.CommonsDAO;
import com.ralnevel.android.eventedge.util.Constants.Load;
import com.ralnevel.android.ui.ErrorView;
import com.ralnevel.android.ui.PageListView;
import com.ralnevel.android.ui.RetryErrorView;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserListFragment extends BaseFragment {

    private static final int MAX = 7;
    public static final String TAG = UserListFragment.class.getSimpleName();

    private SwipyRefreshLayout refreshLayout;
    private RetryErrorView retryErrorView;
    private PageListView listView;
    private ProgressBar progressBar;
    private FetchUserGroup fetchUserGroup;
    private UserGroupAdapter adapter;
    private ErrorView errorView;
    private String query, moduleName;

    /**
     * Request code that lets onActivityResult recognise the return from the group detail screen.
     */
    private int REQ_EDIT_GROUP = 101;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.common_swipe_list_layout, null);
        RelativeLayout root = (RelativeLayout) v.findViewById(R.id.root);
        root.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

        retryErrorView = (RetryErrorView) v.findViewById(R.id.offlineView);
        refreshLayout = (SwipyRefreshLayout) v.findViewById(R.id.swipe_container);
        errorView = (ErrorView) v.findViewById(R.id.errorView);
        listView = (PageListView) v.findViewById(R.id.listView);
        progressBar = (ProgressBar) v.findViewById(R.id.progressBar);
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Retaining the instance keeps the fragment, its adapter and any running task across
        // configuration changes.
        setRetainInstance(true);

        // The cast requires the host activity to be a BaseActivity.
        moduleName = ((BaseActivity) getActivity()).getModuleName();

        // Starting with no data gives the adapter an empty array, so the list is valid before the
        // first response.
        adapter = new UserGroupAdapter(getActivity(), null);
        listView.setAdapter(adapter);

        setListeners();
        setErrorView();

        // The list stays hidden behind the progress bar until the first response arrives.
        showProgress();
        refreshFromTop(Load.New);
    }

    private void showProgress() {
        refreshLayout.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
    }

    private void hideProgress() {
        refreshLayout.setRefreshing(false);
        refreshLayout.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
    }

    private void setErrorView() {
        ((ImageView) errorView.findViewById(R.id.img_blank)).setImageResource(R.drawable.blank_user_group_indicator);
        String text = AppStringsDAO.getAppString(getActivity(), 1022);
        // The empty-list text starts as app string 1022 and is passed through CommonsDAO with
        // feature id 46, the same id later sent as extra_feature_id.
        text = CommonsDAO.getModuleEmptyText(46, text);
        ((TextView) errorView.findViewById(R.id.txt_err)).setText(text);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancelling keeps a late result from touching views of a destroyed fragment.
        if (fetchUserGroup != null)
            fetchUserGroup.cancel(true);
    }

    /**
     * A Bottom load asks for the page named by adapter.nextPage, and its results are appended
     * rather than replacing the list.
     */
    public void refreshBottomList() {
        fetchUserGroup = new FetchUserGroup(Load.Bottom);
        fetchUserGroup.execute();
    }

    /**
     * Load.New shows the full-screen progress and clears the list on an empty result; Load.Top
     * only replaces the list.
     */
    public void refreshFromTop(Load load) {
        fetchUserGroup = new FetchUserGroup(load);
        fetchUserGroup.execute();
    }

    private void setListeners() {
        retryErrorView.setOnRetryListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                retryErrorView.hideError();
                refreshFromTop(Load.New);
            }
        });
        refreshLayout.setOnRefreshListener(new SwipyRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh(SwipyRefreshLayoutDirection direction) {
                // A non-null task means a load is already running, so the gesture only stops the
                // spinner.
                if (fetchUserGroup != null) {
                    refreshLayout.setRefreshing(false);
                    return;
                }
                if (direction == SwipyRefreshLayoutDirection.TOP) {
                    refreshFromTop(Load.Top);
                } else {
                    refreshBottomList();
                }
            }
        });
        // Fires when the list reaches its end while more items are allowed.
        listView.setPagingableListener(new PageListView.Pagingable() {
            @Override
            public void onLoadMoreItems() {
                refreshBottomList();
            }
        });
        refreshLayout.setColorSchemeResources(android.R.color.holo_blue_dark, android.R.color.holo_green_dark, android.R.color.holo_red_dark);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View v, int position, long id) {
                // Ids below zero belong to rows that the adapter does not back, such as the list's
                // header or footer views.
                if (id < 0)
                    return;
                JSONObject obj = adapter.getItem(position);
                Intent intent = new Intent(getActivity(), UserTopicDetailActivity.class);
                intent.putExtra("group_type", "G");
                intent.putExtra("row_id", obj.optString("group_id"));
                intent.putExtra("row_title", obj.optString(("group_name")));
                // The visibility flag is sent inverted: a group whose "visibility" reads true is
                // passed as false.
                intent.putExtra("visibility", !CommonUtil.toBoolean(obj.optString("visibility")));
                intent.putExtra("extra_feature_id", 46);
                startActivityForResult(intent, REQ_EDIT_GROUP);
            }
        });
    }

    /**
     * The query is kept in the field, so later page loads keep the same search.
     */
    public void search(String query) {
        this.query = query;
        errorView.setVisibility(View.GONE);
        retryErrorView.hideError();
        refreshFromTop(Load.New);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (REQ_EDIT_GROUP == requestCode && resultCode == Activity.RESULT_OK) {
            refreshFromTop(Load.New);
        }
    }

    private class FetchUserGroup extends AsyncTask<String, Void, JSONObject> {

        private Load load;
        private JSONArray array;
        int newCount;

        FetchUserGroup(Load load) {
            this.load = load;
        }

        @Override
        protected JSONObject doInBackground(String... params) {
            // Runs off the main thread. It sends the load kind, the adapter's current next-page
            // token, the search query and the fixed type "U".
            JSONObject result = GroupChatAPI.getGroupList(load, adapter.nextPage, query, "U");

            // The group array is kept only for a 200 response, so onPostExecute can test it for
            // null.
            if (result.optInt("code") == 200) {
                array = result.optJSONArray("groups");
            }
            return result;
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            super.onPostExecute(result);

            // Spinners and the error overlay are reset first, and paging stays off unless a full
            // page re-enables it below.
            hideProgress();
            refreshLayout.setRefreshing(false);
            listView.setHasMoreItems(false);
            retryErrorView.hideError();

            if (isCancelled() || getActivity() == null) {
                return;
            }
            if (result.optInt("code") == 200 && array != null) {
                newCount = array.length();
                // Bottom loads append to the current list; New and Top loads replace it.
                if (load == Load.Bottom) {
                    adapter.appendList(array);
                    adapter.notifyDataSetChanged();
                } else {
                    adapter.setList(array);
                    adapter.notifyDataSetChanged();
                }
            }
            if (result.optInt("code") == 200) {
                // newCount stays 0 when no array came back. A page of fewer than 10 items is taken
                // as the last, so 7 items turns paging off and 10 leaves it on.
                if (newCount > 0) {
                    // The next-page token is updated only when items arrived, so an empty page
                    // leaves the old token in place.
                    adapter.nextPage = result.optString("next");
                    if (newCount < 10)
                        listView.setHasMoreItems(false);
                    else
                        listView.setHasMoreItems(true);
                } else if (load == Load.Bottom) {
                    listView.setHasMoreItems(false);
                    // show no more items
                    String text = AppStringsDAO.getAppString(getActivity(), 1355);
                    CommonUtil.showSnackbar(getActivity(), listView, text);
                } else if (load == Load.New) {
                    // A fresh load with no groups empties the list; the adapter counts a null
                    // array as zero rows.
                    adapter.setList(null);
                    adapter.notifyDataSetChanged();
                }
                // After any successful response, the empty-state view is shown only when the
                // adapter holds nothing.
                if (adapter.getCount() == 0)
                    errorView.setVisibility(View.VISIBLE);
                else
                    errorView.setVisibility(View.GONE);
            } else if (result.optInt("code") == -1) {
                if (adapter.getCount() == 0) {
                    retryErrorView.showOfflineError();
                }
                String text = AppStringsDAO.getAppString(getActivity(), 1021);
                CommonUtil.showSnackbar(getActivity(), listView, text);
                if (load == Load.Bottom) {
                    listView.showRetryView();
                }
            } else {
                // Any other code shows the error screen with a message that ErrorsDAO derives from
                // the response.
                retryErrorView.showError(R.drawable.blank_user_group_indicator, ErrorsDAO.getErrorMessage(getActivity(), result));
            }
            // Clearing the field marks the load finished, so swipe refreshes are accepted again.
            fetchUserGroup = null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Only New loads hide the list behind the progress bar; Top and Bottom loads use the
            // swipe spinner.
            if (load == Load.New)
                showProgress();
        }
    }

    /**
     * Backs the list with a JSONArray of group objects and stores the token for the next page.
     */
    private class UserGroupAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        private String nextPage = null;
        private JSONArray userGroupArray = null;

        UserGroupAdapter(Context context, JSONArray array) {
            inflater = LayoutInflater.from(context);
            if (array == null) {
                userGroupArray = new JSONArray();
            } else {
                userGroupArray = array;
            }
        }

        /**
         * Copies each group into the current array; entries that are not JSON objects are skipped
         * by the empty catch.
         */
        void appendList(JSONArray array) {
            if (userGroupArray == null)
                userGroupArray = new JSONArray();
            for (int i = 0; i < array.length(); i++) {
                try {
                    userGroupArray.put(array.getJSONObject(i));
                } catch (Exception ignored) {
                }
            }
        }

        @Override
        public int getCount() {
            if (userGroupArray == null)
                return 0;
            return userGroupArray.length();
        }

        @Override
        public JSONObject getItem(int position) {
            // optJSONObject returns null for an index out of range or a value that is not an
            // object, so callers must allow for null.
            return userGroupArray.optJSONObject(position);
        }

        @Override
        public long getItemId(int position) {
            JSONObject obj = userGroupArray.optJSONObject(position);
            if (obj != null)
                return obj.optLong("group_id");
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            View view;
            JSONObject object;
            if (convertView == null) {
                view = inflater.inflate(R.layout.admin_group_item, null);
                holder = new ViewHolder();
                holder.name = (TextView) view.findViewById(R.id.txtAdminGroupName);
                view.setTag(holder);
            } else {
                view = convertView;
                holder = (ViewHolder) view.getTag();
            }
            object = getItem(position);
            if (object != null) {
                holder.name.setText(object.optString("group_name"));
                // A keyed tag is stored separately from the untagged holder set above, so the
                // group name sits beside the ViewHolder without replacing it.
                view.setTag(com.avast.android.dialogs.R.id.homeAsUp, object.optString("group_name"));
            }
            return view;
        }

        public void setList(JSONArray array) {
            // The array is kept by reference; null is allowed, since getCount reports 0 and
            // appendList makes a new array.
            this.userGroupArray = array;
        }

        private class ViewHolder {
            TextView name;
        }
    }
}
