/*
 * Shows a paged, pull-to-refresh list of groups fetched through GroupChatAPI.getGroupList with the
 * type "A", and opens AdminTopicListActivity for a tapped group. onCreateView binds the views, and
 * onActivityCreated builds an empty adapter, wires the listeners and starts the first load. Each
 * load runs a FetchAdminGroup AsyncTask that calls the API off the UI thread. When it finishes, it
 * replaces or appends the adapter's array, stores the next-page cursor in the adapter, and
 * switches between the list, the empty view and the offline/error view. The fetchAdminGroup field
 * holds the running task, which the swipe listener checks so it does not start overlapping loads.
 */
package com.ralnevel.android.eventedge.groupchat;

import android.content.Context;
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
import com.ralnevel.android.eventedge.util.Constants;
import com.ralnevel.android.ui.ErrorView;
import com.ralnevel.android.ui.PageListView;
import com.ralnevel.android.ui.RetryErrorView;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdminListFragment extends BaseFragment {
    private static final int MAX = 7;
    public static final String TAG = AdminListFragment.class.getSimpleName();

    private SwipyRefreshLayout refreshLayout;
    private PageListView listView;
    private RetryErrorView retryErrorView;
    private ErrorView errorView;
    private AdminGroupAdapter adapter;
    private ProgressBar progressBar;
    private String moduleName;
    private int REQ_TOPIC = 1;
    private String query;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle
            savedInstanceState) {
        View view = inflater.inflate(com.ralnevel.android.eventedge.jfed.R.layout
                .common_swipe_list_layout, null);

        RelativeLayout root = (RelativeLayout) view.findViewById(com.ralnevel.android.eventedge.jfed.R.id.root);
        // The layout was inflated with a null parent, so its XML layout params are dropped; they
        // are set here so the root fills its container.
        root.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        refreshLayout = (SwipyRefreshLayout) view.findViewById(com.ralnevel.android.eventedge.jfed.R
                .id.swipe_container);
        retryErrorView = (RetryErrorView) view.findViewById(com.ralnevel.android
                .eventedge.jfed.R.id.offlineView);
        errorView = (ErrorView) view.findViewById(com.ralnevel.android
                .eventedge.jfed.R.id.errorView);
        listView = (PageListView) view.findViewById(com.ralnevel.android.eventedge.jfed.R.id.listView);
        progressBar = (ProgressBar) view.findViewById(com.ralnevel.android.eventedge.jfed.R.id.progressBar);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The fragment instance survives configuration changes, so query and the task reference
        // persist; this method still runs again and rebuilds the adapter.
        setRetainInstance(true);
        moduleName = ((BaseActivity) getActivity()).getModuleName();
        JSONArray array = new JSONArray();
        adapter = new AdminGroupAdapter(getActivity(), array);
        listView.setAdapter(adapter);
        setListeners();
        setErrorView();
        // The first load uses New, which hides the swipe layout behind the full-screen progress
        // bar until a result arrives.
        showProgress();
        refreshFromTop(Constants.Load.New);
    }

    private void showProgress() {
        refreshLayout.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
    }

    /**
     * Used after every result: it stops the swipe spinner as well as hiding the full-screen
     * progress bar.
     */
    private void hideProgress() {
        refreshLayout.setRefreshing(false);
        refreshLayout.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
    }

    private void setErrorView() {
        ImageView img_blank = (ImageView) errorView.findViewById(com.ralnevel.android.eventedge.jfed.R.id.img_blank);
        img_blank.setImageResource(com.ralnevel.android.eventedge.jfed.R.drawable
                .blank_user_group_indicator);

        TextView txt_err = (TextView) errorView.findViewById(com.ralnevel.android.eventedge.jfed.R.id.txt_err);
        // Text shown by errorView when a successful load leaves the adapter empty.
        txt_err.setText(CommonsDAO.getModuleEmptyText(46, AppStringsDAO.getAppString(getActivity(), 1022)));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // cancel(true) interrupts the background request, and AsyncTask then skips onPostExecute,
        // so no views are touched after destruction.
        if (fetchAdminGroup != null)
            fetchAdminGroup.cancel(true);
    }

    /**
     * Non-null from the start of a load until its result is handled; refreshBottomList and
     * refreshFromTop overwrite it without checking it.
     */
    private FetchAdminGroup fetchAdminGroup;

    /**
     * Bottom requests the page after adapter.nextPage and appends it to the list.
     */
    public void refreshBottomList() {
        fetchAdminGroup = new FetchAdminGroup(Constants.Load.Bottom);
        fetchAdminGroup.execute();
    }

    /**
     * New shows full-screen progress; Top relies on the swipe spinner. Both replace the list
     * contents.
     */
    public void refreshFromTop(Constants.Load loadFlag) {
        fetchAdminGroup = new FetchAdminGroup(loadFlag);
        fetchAdminGroup.execute();
    }

    private class FetchAdminGroup extends AsyncTask<String, Void, JSONObject> {
        private JSONArray array;
        private Constants.Load load;

        FetchAdminGroup(Constants.Load load) {
            this.load = load;
        }

        /**
         * Size of the page just received; it stays 0 when the response had no "groups" array.
         */
        int newCount;

        @Override
        protected JSONObject doInBackground(String... params) {
            // With no cursor (first load, or a previous response with an empty "next"), the load
            // is forced to New. The field is changed, so onPostExecute also replaces rather than
            // appends; for example, a bottom pull before any page loads resets the list.
            if (TextUtils.isEmpty(adapter.nextPage))
                load = Constants.Load.New;
            // Runs on the background thread but reads the adapter's cursor and the fragment's
            // current query.
            JSONObject jsonObject = GroupChatAPI.getGroupList(load, adapter.nextPage, query, "A");
            // array is only set for code 200, so for any other code it stays null.
            if (jsonObject.optInt("code") == 200) {
                array = jsonObject.optJSONArray("groups");
            }
            return jsonObject;
        }

        @SuppressWarnings("deprecation")
        @Override
        protected void onPostExecute(JSONObject jsonObject) {
            super.onPostExecute(jsonObject);
            // Loading indicators and the paging flag are reset before any early return, so no
            // spinner is left running.
            hideProgress();
            refreshLayout.setRefreshing(false);
            listView.setHasMoreItems(false);
            retryErrorView.hideError();
            // A detached fragment has no activity for the snackbar or error lookups below.
            if (isCancelled() || getActivity() == null)
                return;
            int code = jsonObject.optInt("code");
            if (code == 200) {
                if (array != null) {
                    newCount = array.length();
                    if (load == Constants.Load.Bottom)
                        adapter.appendList(array);
                    else
                        adapter.setList(array);
                    adapter.notifyDataSetChanged();
                }
                // The cursor is only stored for a non-empty page. Fewer than 10 items counts as
                // the last page: 7 items disable paging, while 10 enable it again.
                if (newCount > 0) {
                    adapter.nextPage = jsonObject.optString("next");
                    if (newCount < 10) {
                        listView.setHasMoreItems(false);
                    } else {
                        listView.setHasMoreItems(true);
                    }
                } else {
                    // An empty New result clears the list (getCount treats null as 0); an empty
                    // Top result leaves the current rows as they are.
                    if (load == Constants.Load.New) {
                        adapter.setList(null);
                        adapter.notifyDataSetChanged();
                    } else if (load == Constants.Load.Bottom) {
                        listView.setHasMoreItems(false);
                        CommonUtil.showSnackbar(getActivity(),
                                listView,
                                AppStringsDAO.getAppString(getActivity(), 1355));
                    }
                }
                // The empty view depends on the whole adapter, not on this page, so an empty later
                // page keeps the existing rows visible.
                if (adapter.getCount() == 0) {
                    errorView.setVisibility(View.VISIBLE);
                } else {
                    errorView.setVisibility(View.GONE);
                }
            } else if (code == -1) {
                if (adapter.getCount() == 0) {
                    retryErrorView.showOfflineError();
                }
                CommonUtil.showSnackbar(getActivity(),
                        listView,
                        AppStringsDAO.getAppString(getActivity(), 1021));
                if (load == Constants.Load.Bottom) {
                    listView.showRetryView();
                }
            } else {
                // Any other code shows the full-screen error with the message ErrorsDAO derives
                // from the response.
                retryErrorView.showError(R.drawable.blank_leaderboard_indicator,
                        ErrorsDAO.getErrorMessage(getActivity(), jsonObject));
            }
            // Clearing the reference lets the next swipe start a load.
            fetchAdminGroup = null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Only New hides the list behind the progress bar; Top and Bottom keep the rows
            // visible.
            if (load == Constants.Load.New) {
                showProgress();
            }
        }
    }

    /**
     * Holds the group JSON objects shown as rows, plus the nextPage cursor that FetchAdminGroup
     * reads and writes.
     */
    private class AdminGroupAdapter extends BaseAdapter {
        private JSONArray adminGroupArray = null;
        private LayoutInflater inflater = null;
        private String nextPage = null;

        AdminGroupAdapter(Context context, JSONArray array) {
            inflater = LayoutInflater.from(context);
            if (array == null) {
                adminGroupArray = new JSONArray();
            } else {
                this.adminGroupArray = array;
            }
        }

        /**
         * Copies entries one by one into the existing array; an entry that is not a JSON object
         * throws and is skipped.
         */
        void appendList(JSONArray array) {
            if (adminGroupArray == null)
                adminGroupArray = new JSONArray();
            for (int i = 0; i < array.length(); i++) {
                try {
                    adminGroupArray.put(array.getJSONObject(i));
                } catch (Exception ignored) {
                }
            }
        }

        @Override
        public int getCount() {
            // adminGroupArray is null after setList(null) for an empty New load.
            if (adminGroupArray == null) {
                return 0;
            }
            return adminGroupArray.length();
        }

        @Override
        public JSONObject getItem(int arg0) {
            // optJSONObject returns null for an out-of-range position or a non-object entry.
            return adminGroupArray.optJSONObject(arg0);
        }

        @Override
        public long getItemId(int arg0) {
            JSONObject object = adminGroupArray.optJSONObject(arg0);
            if (object != null) {
                // Row id is the group's "group_id", or 0 when it is absent.
                return object.optLong("group_id");
            }
            return 0;
        }

        @Override
        public View getView(int pos, View view, ViewGroup parent) {
            ViewHolder holder;
            // A new row is inflated only when no recycled view is offered; recycled rows reuse the
            // ViewHolder stored in the tag.
            if (view == null) {
                view = inflater.inflate(com.ralnevel.android.eventedge.jfed.R.layout.admin_group_item, null);
                holder = new ViewHolder();
                holder.name = (TextView) view
                        .findViewById(com.ralnevel.android.eventedge.jfed.R.id.txtAdminGroupName);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            final JSONObject json = getItem(pos);
            if (json != null) {
                holder.name.setText(json.optString("group_name"));
            }

            return view;
        }

        /**
         * Keeps the given array itself, or null, with no copy.
         */
        public void setList(JSONArray array) {
            this.adminGroupArray = array;
        }

        private class ViewHolder {
            TextView name;
        }
    }

    private void setListeners() {
        retryErrorView.setOnRetryListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Retrying from the full-screen error reloads from the first page.
                retryErrorView.hideError();
                refreshFromTop(Constants.Load.New);
            }
        });


        listView.setRetryListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Only clears the error view and stops the spinner; no request is started here.
                retryErrorView.hideError();
                refreshLayout.setRefreshing(false);
            }
        });
        refreshLayout.setOnRefreshListener(new SwipyRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh(SwipyRefreshLayoutDirection direction) {
                // A pull during a running load only stops its spinner, so there is at most one
                // task from this listener.
                if (fetchAdminGroup != null) {
                    refreshLayout.setRefreshing(false);
                } else {
                    // A pull at the top refreshes the list; any other direction fetches the next
                    // page.
                    if (direction == SwipyRefreshLayoutDirection.TOP) {
                        refreshFromTop(Constants.Load.Top);
                    } else {
                        refreshBottomList();
                    }
                }
            }
        });
        listView.setPagingableListener(new PageListView.Pagingable() {

            @Override
            public void onLoadMoreItems() {
                // PageListView asks for more rows here; the next page is appended.
                refreshBottomList();
            }
        });

        refreshLayout.setColorSchemeResources(android.R.color.holo_blue_dark,
                android.R.color.holo_green_dark, android.R.color.holo_red_dark);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                JSONObject group = adapter.getItem(position);
                Intent intent = new Intent(getActivity(), AdminTopicListActivity.class);
                // The tapped group travels as a JSON string. The result is delivered to the
                // activity's onActivityResult, not to this fragment.
                intent.putExtra(AdminTopicListActivity.ARG_DATA, group.toString());
                getActivity().startActivityForResult(intent, REQ_TOPIC);
            }
        });
    }


    public void search(String searchQuery) {
        // The query is kept and sent with every later request, including next pages, until the
        // next search.
        query = searchQuery;
        errorView.setVisibility(View.GONE);
        retryErrorView.hideError();
        refreshFromTop(Constants.Load.New);
    }
}
