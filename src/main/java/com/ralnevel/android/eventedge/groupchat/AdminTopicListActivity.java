/*
 * Shows the topics of one group, whose JSON arrives as a string in the ARG_DATA extra, with the
 * group name as the screen title. It hosts an AdminTopicListFragment in topic_content, adding it
 * only when the fragment manager does not already hold one. Search text goes to that fragment, and
 * the right action button opens AddAdminTopicActivity with the same group JSON. When an activity
 * launched from here returns RESULT_OK, the fragment reloads from the first page. A "TopicNum"
 * event with the group id is logged to Flurry and AnalyticsUtil.
 */
package com.ralnevel.android.eventedge.groupchat;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.flurry.android.FlurryAgent;
import com.ralnevel.android.analytics.api.AnalyticsUtil;
import com.ralnevel.android.eventedge.BaseActivity;
import com.ralnevel.android.eventedge.jfed.R;
import com.ralnevel.android.eventedge.util.Constants;
import com.ralnevel.android.ui.CustomSearchView;
import com.ralnevel.android.ui.ErrorView;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class AdminTopicListActivity extends BaseActivity implements
        CustomSearchView.SearchViewListener {
    private AdminTopicListFragment topicListFragment;
    /**
     * Parsed from ARG_DATA and passed on unchanged to AddAdminTopicActivity.
     */
    JSONObject group;
    private View view;
    private CustomSearchView searchView;
    private String groupId;
    /**
     * Extra key for the group JSON string, shared with AdminListFragment and
     * AddAdminTopicActivity.
     */
    public static final String ARG_DATA = "arg_data";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Inflating with a root attaches the layout and returns that root, so view is the
        // middle-content container that setErrorView empties.
        view = LayoutInflater.from(this).inflate(R.layout.topic_list, getMiddleContent());

        setHomeButton();
        setBackButton();
        startFlipping();

        searchView = (CustomSearchView) view.findViewById(R.id.customSearchView);
        searchView.setSortEnable(false);
        searchView.setIncrementalSearch(false);
        searchView.setSearchListener(this);

        setRightActionBtn1Resource(R.drawable.ic_action_add_new, R.drawable.ic_action_add_new_black);

        Bundle args = getIntent().getExtras();
        try {
            // A JSONException leaves group and groupId unset, and the title is not set.
            group = new JSONObject(args.getString(ARG_DATA));
            setModuleName(group.optString("group_name"));
            groupId = group.optString("group_id");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        FragmentManager fm = getSupportFragmentManager();
        // After recreation the fragment manager already holds the fragment, so it is reused
        // instead of being added twice.
        topicListFragment = (AdminTopicListFragment) fm.findFragmentById(R.id.topic_content);
        if (topicListFragment == null) {
            FragmentTransaction ft = fm.beginTransaction();
            topicListFragment = new AdminTopicListFragment();
            if (args.containsKey(ARG_DATA)) {
                // The fragment receives the whole extras bundle, group JSON included.
                topicListFragment.setArguments(args);
            }
            ft.add(R.id.topic_content, topicListFragment).commit();
        }
        HashMap<String, String> params = new HashMap<>();
        // If parsing failed, groupId is null and String.valueOf logs the text "null".
        params.put("group_id", String.valueOf(groupId));
        FlurryAgent.logEvent("TopicNum", params);
        AnalyticsUtil.logEvent("TopicNum", params);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any request code counts, so a RESULT_OK from any activity launched here reloads the
        // topics.
        if(resultCode == Activity.RESULT_OK){
            topicListFragment.refreshFromTop(Constants.Load.New);
        }
    }

    @Override
    public void onLeftActionButton1Click() {

    }

    @Override
    public void onRightActionButton1Click() {
        Intent intent = new Intent(this, AddAdminTopicActivity.class);
        intent.putExtra(ARG_DATA,group.toString());
        startActivityForResult(intent,0);
    }

    @Override
    public void onRightActionButton2Click() {

    }

    @Override
    public void onLeftActionButton2Click() {

    }

    @Override
    public void onSearch(CharSequence text, int method) {
        topicListFragment.search(text.toString());
    }

    @Override
    public void onSearchClear() {
        // An empty query reloads the unfiltered list.
        topicListFragment.search("");
    }

    @Override
    public void onSort(AdapterView<?> parent, View view, int position, long id) {

    }
    public void setErrorView() {
        if (view != null) {
            // Replaces every child of the middle container with a bare ErrorView, which also
            // removes the search view and the fragment container.
            ViewGroup parent = (ViewGroup) view;
            parent.removeAllViews();
            ErrorView errorView = new ErrorView(this);
            parent.addView(errorView);
        }
    }
}
