/*
 * Hosts an InteractiveImageMapFragment, kept under the tag "imageMapFragment", inside the base
 * screen and feeds it the current intent's extras. onCreate reads the feature id and back-button
 * flag, inflates the layout, sets the back or home button and module name, then finds or adds the
 * fragment and logs one event to each of two analytics services. onNewIntent swaps in the new
 * intent and reloads the fragment with its extras. The second right action button shares the map,
 * and activity results are passed on to the fragment.
 */
package com.ralnevel.android.eventedge.maps;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentTransaction;
import androidx.preference.R;

import com.flurry.android.FlurryAgent;
import com.ralnevel.android.analytics.api.AnalyticsUtil;
import com.ralnevel.android.eventedge.BaseActivity;

public class InteractiveMapActivity extends BaseActivity {

    /**
     * Used for the module name; stays 49 unless an intent's extras carry extra_feature_id.
     */
    private int featureId = 49;
    private boolean showBack;
    private InteractiveImageMapFragment interactiveImageMapFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before init, which reads showBack and featureId to pick the button and module
        // name.
        handleExtras();
        init();
        findAllViews();
        AnalyticsUtil.logEvent("InteractiveMapNum");
        FlurryAgent.logEvent("InteractiveMapNum");
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Replaces the stored intent so handleExtras and getIntent() below read the new extras,
        // not those that started the activity.
        setIntent(intent);

        handleExtras();
        try {
            interactiveImageMapFragment = (InteractiveImageMapFragment) getSupportFragmentManager().findFragmentByTag(
                    "imageMapFragment");
            // An existing fragment just reloads; otherwise a new one is added and run at once so
            // reloadData is called on an attached fragment.
            if (interactiveImageMapFragment != null) {
                interactiveImageMapFragment.reloadData(intent.getExtras());
            } else {
                interactiveImageMapFragment = new InteractiveImageMapFragment();
                FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                fragmentTransaction.add(R.id.content, interactiveImageMapFragment,
                        "imageMapFragment");
                fragmentTransaction.commit();
                getSupportFragmentManager().executePendingTransactions();
                interactiveImageMapFragment.setArguments(getIntent().getExtras());
                interactiveImageMapFragment.reloadData(intent.getExtras());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Handle extras.
     */
    private void handleExtras() {
        // With no extras the fields keep their current values: 49 and false on first creation, or
        // the previous intent's values after onNewIntent.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            this.featureId = extras.getInt("extra_feature_id",
                    49);
            showBack = extras.getBoolean("showBack", false);
        }
    }

    /**
     * Initialize the UI.
     */
    private void init() {
        inflater.inflate(com.ralnevel.android.eventedge.jfed.R.layout.interactivemap_main, this.getMiddleContent());
        if (showBack) {
            setBackButton();
        } else {
            setHomeButton();
        }
        setModuleNameByFeature(featureId);
        startFlipping();
    }

    /**
     * Find all views.
     */
    private void findAllViews() {
        try {
            interactiveImageMapFragment = (InteractiveImageMapFragment) getSupportFragmentManager().findFragmentByTag(
                    "imageMapFragment");
            if (interactiveImageMapFragment == null) {
                interactiveImageMapFragment = new InteractiveImageMapFragment();
                FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                fragmentTransaction.add(R.id.content, interactiveImageMapFragment,
                        "imageMapFragment");
                fragmentTransaction.commit();
                // Runs the queued add now, not on a later main-thread pass, so the fragment is in
                // the manager before its arguments are set below.
                getSupportFragmentManager().executePendingTransactions();
            }
            // Reached both for a fragment restored under the tag and a freshly added one; any
            // exception here is printed and the activity carries on.
            interactiveImageMapFragment.setArguments(getIntent().getExtras());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onLeftActionButton1Click() {

    }

    @Override
    public void onLeftActionButton2Click() {

    }

    @Override
    public void onRightActionButton1Click() {
    }

    @Override
    public void onRightActionButton2Click() {
        // The field is null only if the lookup or creation in findAllViews or onNewIntent threw.
        if (interactiveImageMapFragment != null) {
            interactiveImageMapFragment.shareMap();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (interactiveImageMapFragment != null) {
            // Lets the fragment handle results of activities launched through this activity.
            interactiveImageMapFragment.onActivityResult(requestCode, resultCode, data);
        }
    }
}
