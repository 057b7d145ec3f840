/*
 * Shows the live-session list for feature 54 in a ViewPagerListFragment placed in the content
 * container, with a search box in the inflated layout that reloads the list. onCreate inflates the
 * layout, logs the visit, then adds the fragment with feature, sort and logged-in speaker
 * arguments and connects the search view to this activity. Each search text goes to doSearch,
 * which reloads the visible fragment in place or replaces it with a new one built from the same
 * arguments plus the text. The toSearch flag, shared by onSearch and isReadyToSearch, keeps a text
 * reset made in code from starting a search.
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

public class LiveSessionForAttendeeActivity extends BaseActivity implements
        CustomSearchView.SearchViewListener {

    private CustomSearchView searchView;
    private View view;
    private int speakerId;
    /**
     * Read by onSearch; it is true except during the text reset in isReadyToSearch.
     */
    private boolean toSearch = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // init has to run first, because it inflates the layout into view, and findAllViews then
        // looks up the search box inside that view.
        init();
        findAllViews();
    }

    private void init() {
        inflater = LayoutInflater.from(this);
        view = inflater.inflate(R.layout.livesession_list,
                this.getMiddleContent());
        this.setHomeButton();

        setModuleNameByFeature(54);
        // Read once at creation, so a speaker id set afterwards is not seen by this activity; the
        // int is widened to a long when put into bundles.
        speakerId = EventEdgeApplication.SPEAKER_ID_LOGGEDIN;

        FlurryAgent.logEvent("AttendeeLiveNum");
        AnalyticsUtil.logEvent("AttendeeLiveNum");
    }

    private void findAllViews() {
        ViewPagerListFragment fragment = new ViewPagerListFragment();
        Bundle bundle = new Bundle();
        // doSearch puts these same keys and values again, so a searched list is requested with the
        // same feature, sort and speaker settings as the first one.
        bundle.putInt("extra_feature_id", 54);
        bundle.putInt("sortmode", 3);
        bundle.putString("sorting", "1");
        bundle.putLong("extra_speaker_id", speakerId);

        fragment.setArguments(bundle);
        FragmentTransaction ft = getSupportFragmentManager()
                .beginTransaction();
        // A plain commit is enough here because onCreate runs before the activity's state is
        // saved.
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
        // Skipped while isReadyToSearch clears the box, so that reset does not reload the list
        // with empty text.
        if (toSearch)
            doSearch(text.toString());
    }

    private void doSearch(String searchText) {
        ViewPagerListFragment fragment = (ViewPagerListFragment) getSupportFragmentManager().findFragmentByTag(ViewPagerListFragment.TAG);
        // A fragment that is found but not visible, or one that is missing, takes the else branch
        // and is replaced instead of reloaded.
        if (fragment != null && fragment.isVisible()) {
            //fragment has been placed in the activity.
            Bundle bundle = new Bundle();
            bundle.putString("searchText", searchText);
            bundle.putInt("sortmode", 3);
            bundle.putString("sorting", "1");
            bundle.putLong("extra_speaker_id", speakerId);
            bundle.putInt("extra_feature_id", 54);
            fragment.load(bundle);

        } else {
            Bundle bundle = new Bundle();
            bundle.putString("searchText", searchText);
            bundle.putInt("sortmode", 3);
            bundle.putString("sorting", "1");
            bundle.putLong("extra_speaker_id", speakerId);
            bundle.putInt("extra_feature_id", 54);

            FragmentTransaction ft = getSupportFragmentManager()
                    .beginTransaction();
            ViewPagerListFragment fragment1 = new ViewPagerListFragment();
            fragment1.setArguments(bundle);
            // Using the same TAG lets the next doSearch find this new instance through
            // findFragmentByTag.
            ft.replace(androidx.preference.R.id.content, fragment1, ViewPagerListFragment.TAG);
            // commit throws once the activity state is saved, so commitAllowingStateLoss is
            // used in that case.
            try {
                if (getSupportFragmentManager().isStateSaved()) {
                    ft.commitAllowingStateLoss();
                } else {
                    ft.commit();
                }
            } catch (Exception e) {
                // On failure the search is dropped, and only the stack trace is printed.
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
        // The sort button is shown only when isCleared is false.
        searchView.getSortingButton().setVisibility(isCleared ? View.GONE : View.VISIBLE);
        if (!isCleared) {
            // toSearch is switched off around setText so that any onSearch raised by emptying the
            // box is ignored, then switched back on so later typing searches again.
            toSearch = false;
            searchView.setText("");
            toSearch = true;
        }
    }
}
