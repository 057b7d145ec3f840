/*
 * Hosts PodListFragment as the content of a screen titled with feature 44's module name. The
 * fragment is added only on first create, because the fragment manager restores it after
 * recreation. All four action buttons do nothing.
 */
package com.ralnevel.android.eventedge.pod;

import android.os.Bundle;

import com.ralnevel.android.eventedge.BaseActivity;
import com.ralnevel.android.eventedge.jfed.R;

/**
 * The table seating module (feature 44): every table agenda of the event.
 */
public class PodListActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHomeButton();
        setModuleNameByFeature(44);
        startFlipping();
        if (savedInstanceState == null) {
            // No arguments are set, so the fragment's getArguments() is null when it starts its
            // loader.
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.middlelayout, new PodListFragment(), null).commit();
        }
    }

    @Override
    public void onRightActionButton2Click() {
    }

    @Override
    public void onRightActionButton1Click() {
    }

    @Override
    public void onLeftActionButton2Click() {
    }

    @Override
    public void onLeftActionButton1Click() {
    }
}
