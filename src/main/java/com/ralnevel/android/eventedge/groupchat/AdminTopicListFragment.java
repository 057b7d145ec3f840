/*
 * Shows a group's topics as a paged, swipe-refreshable and searchable list, and opens a tapped
 * topic in SocialStreamActivity. A FetchAdminTopics task fetches one page from GroupChatAPI in the
 * background and applies it to AdminTopicAdapter on the UI thread. The first load (New) shows the
 * progress bar, a pull-down runs a Top load, and scrolling to the end of a long enough list runs a
 * Bottom load behind a footer row. The task and the fragment share the adapter's nextPage cursor,
 * the current query and the loading/hasMoreRecords flags, and each fetch reads the cursor and
 * rewrites it.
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
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.ralnevel.android.eventedge.BaseFragment;
import com.ralnevel.android.eventedge.appstrings.AppStringsDAO;
import com.ralnevel.android.eventedge.errors.ErrorsDAO;
import com.ralnevel.android.eventedge.jfed.R;
import com.ralnevel.android.eventedge.socialstream.SocialStreamActivity;
import com.ralnevel.android.eventedge.util.CommonsDAO;
import com.ralnevel.android.eventedge.util.Constants;
import com.ralnevel.android.ui.ErrorView;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdminTopicListFragment extends BaseFragment {

    public final static String TAG = AdminTopicListFragment.class.getSimpleName();
    /**
     * Bottom paging only starts once the adapter holds more than this many rows, so at least 8.
     */
    private static final int MAX = 7;
    private ListView listView;
    private View footerView;
    private String query;
    private ProgressBar progressBar;
    private ErrorView errorView;
    private SwipeRefreshLayout refreshLayout;
    /**
     * Set true by refreshFromTop and set false when a Bottom page comes back empty; while it is
     * false, reaching the end of the list fetches nothing more.
     */
    private boolean hasMoreRecords;
    /**
     * True from the moment a bottom fetch starts until its onPostExecute runs, because onScroll
     * fires many times while the list sits at its end and must start only one fetch.
     */
    private boolean loading;
    /**
     * Holds only the task started last, since each refresh overwrites it; onPostExecute sets it to
     * null and onDestroy cancels whatever it still holds.
     */
    private FetchAdminTopics fetchAdminTopic;
    private AdminTopicAdapter adapter;
    public String groupId;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.groupchat_admin_layout, null);
        RelativeLayout wrapper = (RelativeLayout) view.findViewById(R.id.root);
        wrapper.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT));

        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_container);
        errorView = (ErrorView) view.findViewById(R.id.errorView);
        listView = (ListView) view.findViewById(R.id.listView);
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        return view;
    }

    /**
     * Example: firstVisibleItem 4, visibleItemCount 4, totalItemCount 8, and the last visible
     * child ends within the list height, so the bottom is reached; with 8 rows in the adapter
     * (more than MAX) and hasMoreRecords set, it returns true.
     */
    protected boolean load(int first, int count, int total) {
        boolean hasReachedBottom = (first + count) == total
                && listView.getChildAt(count - 1) != null
                && listView.getChildAt(count - 1).getBottom() <= listView.getHeight();

        boolean hasEnoughRecords = adapter.getCount() > MAX;

        return hasMoreRecords && hasEnoughRecords && hasReachedBottom;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setRetainInstance(true);
        Bundle arguments = getArguments();
        if (arguments != null) {
            try {
                // The argument is a JSON string; optString yields an empty string when group_id is
                // absent, and a parse failure is printed while groupId keeps its earlier value.
                JSONObject argument = new JSONObject(arguments.getString("arg_data"));
                groupId = argument.optString("group_id");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        adapter = new AdminTopicAdapter(getActivity(), null);
        listView.setAdapter(adapter);
        // The footer is inflated once here, then added before each bottom fetch and removed in
        // that fetch's onPostExecute.
        footerView = getActivity().getLayoutInflater().inflate(R.layout.footer, null);
        setListeners();
        setErrorView();
        showProgress();

        refreshFromTop(Constants.Load.New);

    }

    private void showProgress() {
        refreshLayout.setVisibility(View.GONE);
        errorView.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
    }

    /**
     * This makes errorView visible in every case, so onPostExecute must decide its visibility
     * afterwards, from the row count.
     */
    private void hideProgress() {
        refreshLayout.setVisibility(View.VISIBLE);
        errorView.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
    }

    private void setErrorView() {
        ImageView imageView = (ImageView) errorView.findViewById(R.id.img_blank);
        imageView.setImageResource(R.drawable.blank_user_group_indicator);

        TextView errText = (TextView) errorView.findViewById(R.id.txt_err);
        errText.setText(CommonsDAO.getModuleEmptyText(46, AppStringsDAO.getAppString(getActivity(), 1022)));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (fetchAdminTopic != null) {
            // Cancelling only stops onPostExecute from acting, so the fetched page is then not
            // applied to the adapter.
            fetchAdminTopic.cancel(true);
        }
    }

    /**
     * Unlike refreshFromTop, this leaves hasMoreRecords unchanged.
     */
    public void refreshBottomList() {
        fetchAdminTopic = new FetchAdminTopics(Constants.Load.Bottom);
        fetchAdminTopic.execute();
    }

    public void refreshFromTop(Constants.Load load) {
        // Resetting the flag lets bottom paging resume after an earlier Bottom page came back
        // empty.
        hasMoreRecords = true;
        fetchAdminTopic = new FetchAdminTopics(load);
        fetchAdminTopic.execute();
    }

    private void setListeners() {

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshFromTop(Constants.Load.Top);
            }
        });
        refreshLayout.setColorSchemeResources(android.R.color.holo_blue_dark,
                android.R.color.holo_green_dark,
                android.R.color.holo_red_dark);

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                // Both the loading guard and load() must pass before a fetch starts; the flag is
                // set before the fetch so the next scroll callback is rejected.
                if (!loading && load(firstVisibleItem, visibleItemCount, totalItemCount)) {
                    loading = true;
                    listView.addFooterView(footerView);
                    // Stops any swipe spinner so it does not show alongside the footer.
                    refreshLayout.setRefreshing(false);
                    refreshBottomList();
                }
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
                                        {
                                            @Override
                                            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                                                // getItem uses optJSONObject, which returns null for
                                                // any position past the end of the array.
                                                JSONObject item = adapter.getItem(position);
                                                // the loading footer has no topic behind it
                                                if (item == null) {
                                                    return;
                                                }
                                                // The topic's id and title go to the stream screen,
                                                // along with the fixed group type and feature id
                                                // that this list always sends.
                                                Intent intent = new Intent(getActivity(), SocialStreamActivity.class);
                                                intent.putExtra("group_type", "T");
                                                intent.putExtra("row_id", item.optString("topic_id"));
                                                intent.putExtra("row_title", item.optString("title"));
                                                intent.putExtra("extra_feature_id", 46);
                                                getActivity().startActivity(intent);
                                            }
                                        }

        );

    }

    public void search(String query) {
        // The query is kept and sent with every later fetch, including Bottom pages, until search
        // runs again.
        this.query = query;
        refreshFromTop(Constants.Load.New);
    }

    /**
     * Fetches one page. The page is fetched on the background thread and applied to the list and
     * announced with notifyDataSetChanged in onPostExecute.
     */
    private class FetchAdminTopics extends AsyncTask<String, Void, JSONObject> {

        /**
         * Not final: doInBackground may switch it to New, and onPostExecute then acts on the
         * switched value.
         */
        private Constants.Load load;
        /**
         * Captured before any switch, so a Bottom fetch that doInBackground turned into New still
         * removes the footer and clears loading.
         */
        private final boolean fromBottom;
        private JSONArray topics;
        /**
         * Stays 0 unless the response carried a topics array, and 0 is treated as an empty page.
         */
        int newCount;

        FetchAdminTopics(Constants.Load load) {
            this.load = load;
            this.fromBottom = load == Constants.Load.Bottom;
        }

        @Override
        protected JSONObject doInBackground(String... params) {
            // With no cursor, for example on the first fetch or after a response without "next",
            // any request is sent as New.
            if (TextUtils.isEmpty(adapter.nextPage))
                load = Constants.Load.New;
            // Runs on the background thread while the UI thread may be reading the same adapter.
            JSONObject jsonObject = GroupChatAPI.getAdminTopicList(load, adapter.nextPage, query, groupId);
            if (jsonObject.optInt("code") == 200) {
                // optString gives an empty string when "next" is absent, so the following fetch
                // runs as New.
                adapter.nextPage = jsonObject.optString("next");

                JSONArray jsonArray = jsonObject.optJSONArray("topics");
                if (jsonArray != null) {
                    newCount = jsonArray.length();
                    topics = jsonArray;
                }

            }
            return jsonObject;
        }


        @Override
        protected void onPostExecute(JSONObject result) {
            super.onPostExecute(result);
            // After cancellation or once the fragment has left its activity, nothing is touched,
            // so the footer and loading flag are left as they were.
            if (isCancelled() || getActivity() == null) return;

            if (load == Constants.Load.Top) {
                refreshLayout.setRefreshing(false);
            } else if (load == Constants.Load.New) {
                refreshLayout.setRefreshing(false);
                hideProgress();
            }
            // Done before checking the result code, so a failed page also releases the loading
            // lock.
            if (fromBottom) {
                listView.removeFooterView(footerView);
                loading = false;
            }
            if (result.optInt("code") == 200) {
                if (topics != null) {
                    // Bottom pages are added to the end of the list; New and Top pages replace it.
                    if (load == Constants.Load.Bottom) {
                        adapter.appendList(topics);
                    } else {
                        adapter.setList(topics);
                    }
                    adapter.notifyDataSetChanged();
                }
                if (newCount > 0) {
                    adapter.notifyDataSetChanged();
                } else {
                    // An empty Bottom page ends paging, an empty New result clears the list, and
                    // an empty Top result leaves the list as it was.
                    if (load == Constants.Load.Bottom) {
                        hasMoreRecords = false;
                    } else if (load == Constants.Load.New) {
                        // setList(null) leaves the adapter with a null array, which getCount
                        // reports as 0.
                        adapter.setList(null);
                        adapter.notifyDataSetChanged();
                    }
                }
            } else {
                ErrorsDAO.showSnackbarError(getActivity(), listView, result);

            }
            fetchAdminTopic = null;
            // The empty-state view shows exactly when the adapter has no rows, whatever the
            // outcome of the fetch.
            if (adapter != null && adapter.getCount() > 0) {
                errorView.setVisibility(View.GONE);
            } else {
                errorView.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // This sees load before doInBackground can switch it, so a Bottom fetch that becomes
            // New shows no progress bar, yet onPostExecute still calls hideProgress.
            if (load == Constants.Load.New) {
                showProgress();
            }
        }
    }

    private class AdminTopicAdapter extends BaseAdapter {
        private JSONArray adminTopicArray = null;
        private LayoutInflater inflater;
        /**
         * Paging cursor from the last successful response, read and written by FetchAdminTopics.
         */
        private String nextPage = null;
        private String createdByText;
        private String admin;

        AdminTopicAdapter(Context context, JSONArray jsonArray) {
            inflater = LayoutInflater.from(context);
            if (jsonArray == null)
                adminTopicArray = new JSONArray();
            else
                adminTopicArray = jsonArray;

            // This string holds a "%1$@#" marker, which getView replaces with the topic creator's
            // name.
            createdByText =
                    AppStringsDAO.getAppString(context, 1412);
            admin =
                    AppStringsDAO.getAppString(context, 1368);
        }


        void appendList(JSONArray array) {
            for (int i = 0; i < array.length(); i++) {
                try {
                    this.adminTopicArray.put(array.getJSONObject(i));
                } catch (Exception ignored) {
                }
            }
        }

        @Override
        public int getCount() {
            // The array can be null after setList(null).
            if (adminTopicArray == null) return 0;
            return adminTopicArray.length();
        }

        @Override
        public JSONObject getItem(int i) {
            return adminTopicArray.optJSONObject(i);
        }

        @Override
        public long getItemId(int i) {
            JSONObject jsonObject = adminTopicArray.optJSONObject(i);
            if (jsonObject != null) {
                // optLong gives 0 when topic_id is missing or not numeric.
                return jsonObject.optLong("topic_id");
            }
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final ViewHolder holder;

            // Views are recycled through the ViewHolder stored as the tag, so the three lookups
            // happen only when a row is first inflated.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.admin_topic_item, null);
                holder = new ViewHolder();
                holder.name = (TextView) convertView.findViewById(R.id.txtTopicName);
                holder.txt_description = (TextView) convertView.findViewById(R.id.txt_msg);
                holder.txt_usrname = (TextView) convertView.findViewById(R.id.txt_usrname);
                convertView.setTag(holder);
            } else
                holder = (ViewHolder) convertView.getTag();


            JSONObject jsonObject = getItem(position);
            // When the position has no object, a recycled row keeps the text it showed before.
            if (jsonObject != null) {
                holder.name.setText(jsonObject.optString("title"));
                holder.txt_description.setText(jsonObject.optString("description"));
                // Falls back to the admin string when profile_name is missing or empty.
                String profileName = TextUtils.isEmpty(jsonObject.optString("profile_name")) ? admin : jsonObject.optString("profile_name");

                holder.txt_usrname.setText(createdByText.replace("%1$@#", profileName));
            }
            return convertView;
        }

        public void setList(JSONArray array) {
            // The array is used as given, and null is allowed.
            this.adminTopicArray = array;
        }


        private class ViewHolder {
            TextView name, txt_description, txt_usrname;
        }
    }


}
