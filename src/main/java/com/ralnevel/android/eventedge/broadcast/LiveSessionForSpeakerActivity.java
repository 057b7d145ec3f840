/*
 * Shows the live-session list for feature 53 in a ViewPagerListFragment placed in the content
 * container, with a search box in the inflated layout that reloads the list. onCreate inflates the
 * layout, logs the visit, adds the fragment with feature, sort and logged-in speaker arguments,
 * and makes this activity the search listener. Search text goes to doSearch, which reloads a
 * visible fragment with only the text and speaker id, or otherwise replaces it with a new fragment
 * that gets the full argument set. The toSearch flag, set by isReadyToSearch and read by onSearch,
 * stops a text reset made in code from being treated as a search.
 */
package com.ralnevel.android.eventedge.broadcast;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;

import androidx.fragment.app.FragmentTransaction;

import com.flurry.android.FlurryAgent;
import com.ralnevel.android.analytics.api.AnalyticsUtil;
import com.ralnevel.android.eventedge.BaseActivity;
import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.jfed.R;
import com.ralnevel.android.eventedge.schedule.ViewPagerListFragment;
import com.ralnevel.android.ui.CustomSearchView;

public class LiveSessionForSpeakerActivity extends BaseActivity implements
        CustomSearchView.SearchViewListener {

    private CustomSearchView searchView;
    private View view;
    private int speakerId;
    /**
     * When false, onSearch ignores incoming text; only isReadyToSearch sets it false, and only for
     * a moment.
     */
    private boolean toSearch = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The order matters: findAllViews looks up the search box inside the view that init
        // inflates.
        init();
        findAllViews();
    }

    private void init() {
        inflater = LayoutInflater.from(this);
        view = inflater.inflate(R.layout.livesession_list,
                this.getMiddleContent());
        this.setHomeButton();

        setModuleNameByFeature(53);
        // Copied once at creation; the int becomes a long when stored under extra_speaker_id.
        speakerId = EventEdgeApplication.SPEAKER_ID_LOGGEDIN;
        FlurryAgent.logEvent("SpeakerLiveNum");
        AnalyticsUtil.logEvent("SpeakerLiveNum");

    }

    private void findAllViews() {
        ViewPagerListFragment fragment = new ViewPagerListFragment();
        Bundle bundle = new Bundle();
        // The else branch of doSearch rebuilds these same arguments, plus the text, when it has to
        // create a new fragment.
        bundle.putInt("extra_feature_id", 53);
        bundle.putInt("sortmode", 3);
        bundle.putString("sorting", "1");
        bundle.putLong("extra_speaker_id", speakerId);

        fragment.setArguments(bundle);
        FragmentTransaction ft = getSupportFragmentManager()
                .beginTransaction();
        // A plain commit works here because onCreate runs before state saving can have happened.
        ft.add(androidx.preference.R.id.content, fragment, ViewPagerListFragment.TAG).commit();

        searchView = (CustomSearchView) view.findViewById(R.id.customSearchView);
        searchView.setSearchListener(this);
        searchView.setSortEnable(false);
    }

    @Override
    public void onLeftActionButton1Click() {

    }

    @Override
    public void onRightActionButton1Click() {

    }

    @Override
    public void onLeftActionButton2Click() {

    }

    @Override
    public void onRightActionButton2Click() {

    }

    @Override
    public void onSearch(CharSequence text, int isCreated) {
        // Suppressed during the reset in isReadyToSearch so emptying the box does not reload the
        // list.
        if (toSearch)
            doSearch(text.toString());
    }

    private void doSearch(String searchText) {
        ViewPagerListFragment fragment = (ViewPagerListFragment) getSupportFragmentManager().findFragmentByTag(ViewPagerListFragment.TAG);
        // Example: if the fragment is present but hidden, isVisible is false, so a new fragment
        // with all five arguments replaces it.
        if (fragment != null && fragment.isVisible()) {
            //fragment has been placed in the activity.
            Bundle bundle = new Bundle();
            // The fragment keeps its own feature id, so this bundle carries only the text and
            // speaker id.
            bundle.putString("searchText", searchText);
            bundle.putLong("extra_speaker_id", speakerId);
            fragment.load(bundle);

        } else {
            Bundle bundle = new Bundle();
            bundle.putString("searchText", searchText);
            bundle.putLong("extra_speaker_id", speakerId);
            bundle.putInt("extra_feature_id", 53);
            bundle.putInt("sortmode", 3);
            bundle.putString("sorting", "1");

            FragmentTransaction ft = getSupportFragmentManager()
                    .beginTransaction();
            ViewPagerListFragment fragment1 = new ViewPagerListFragment();
            fragment1.setArguments(bundle);
            // Keeps the same TAG so that later searches locate this fragment.
            ft.replace(androidx.preference.R.id.content, fragment1, ViewPagerListFragment.TAG);
            // After onSaveInstanceState commit throws; commitAllowingStateLoss is used then and
            // accepts losing the change.
            try {
                if (getSupportFragmentManager().isStateSaved()) {
                    ft.commitAllowingStateLoss();
                } else {
                    ft.commit();
                }
            } catch (Exception e) {
                // A failed commit leaves the current list unchanged; the error is only printed.
                e.printStackTrace();
            }

        }
    }

    @Override
    public void onSearchClear() {

    }

    @Override
    public void onSort(AdapterView<?> parent, View view, int position, long id) {

    }

    public void isReadyToSearch(boolean isCleared, boolean isUpate) {
        // The sort button is hidden when isCleared is true and shown otherwise.
        searchView.getSortingButton().setVisibility(isCleared ? View.GONE : View.VISIBLE);
        if (!isCleared) {
            // The flag is lowered before setText and raised after it, so only the reset itself is
            // ignored and later typing still reaches doSearch.
            toSearch = false;
            searchView.setText("");
            toSearch = true;
        }
    }
}
