/*
 * Debounced universal-search screen. onCreate inflates the layout, looks up the search view, wires
 * its listener and installs the result-list fragment with empty search text. Each onSearch call
 * restarts a 400 ms Timer, and the Timer's thread posts MSG_SEARCH to the handler. On the main
 * thread, the handler reads the box's current text and either reloads the fragment or clears it.
 * onPause cancels any pending search.
 */
package com.ralnevel.android.eventedge.universalsearch;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;

import androidx.fragment.app.FragmentTransaction;

import com.ralnevel.android.eventedge.BaseActivity;
import com.ralnevel.android.eventedge.appstrings.AppStringsDAO;
import com.ralnevel.android.eventedge.jfed.R;
import com.ralnevel.android.ui.CustomSearchView;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Activity to show universal search.
 */
public class UniversalSearchActivity extends BaseActivity implements CustomSearchView.SearchViewListener {
    private CustomSearchView searchView;
    private static final int MSG_SEARCH = 1;
    private View view;
    /**
     * The no-argument Handler binds to the looper of the thread that builds the activity, the main
     * thread. handleMessage can therefore touch views and fragments.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_SEARCH:
                    // The text is read when the message arrives, not when it was typed, so the
                    // latest input is searched.
                    if (!isFinishing()) {
                        reLoadUniversalSearchListFragment(searchView
                                .getText().toString());
                    }
                    break;
            }
        }
    };
    /**
     * Holds the pending debounce; stays null until the first search.
     */
    private Timer timer = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Order matters: init inflates the view that findAllViews searches, and the later steps
        // use the searchView it finds.
        init();
        findAllViews();
        setListeners();
        setValues();
    }

    private void init() {
        view=inflater.inflate(R.layout.universal_search_main , getMiddleContent());

        setLeftActionBtn1Resource(R.attr.cancel, false, true);
        setModuleName(AppStringsDAO.getAppString(this, 1068));
    }//init()

    private void findAllViews() {
        searchView = view.findViewById(R.id.customSearchView);
    }//findAllViews()

    private void setValues() {
        // Set focus on the search box.
        searchView.getSearchBox().requestFocus();
        // The first fragment starts with empty search text and is registered under TAG so
        // reLoadUniversalSearchListFragment can find it later.
        Bundle bundle = new Bundle();
        bundle.putString("searchText", "");
        UniversalSearchListFragment fragment = new UniversalSearchListFragment();
        fragment.setArguments(bundle);
        FragmentTransaction ft1 = getSupportFragmentManager().beginTransaction();
        ft1.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        ft1.replace(androidx.preference.R.id.content, fragment, UniversalSearchListFragment.TAG);
        ft1.commit();
    }//setValues()

    private void setListeners() {
        searchView.setHint(AppStringsDAO.getAppString(this, 1068));
        searchView.setSortEnable(false);
        searchView.setSearchListener(this);
    }//setListeners()

    private void reLoadUniversalSearchListFragment(String searchString) {
        // Whitespace-only input counts as empty. For example, "  " trims to length 0 and clears
        // the list, while " ab" is loaded untrimmed as " ab".
        if (searchString.trim().length() > 0) {
            Bundle bundle = new Bundle();
            bundle.putString("searchText", searchString);
            // Relies on the fragment committed in setValues being present under TAG.
            final UniversalSearchListFragment fragment = (UniversalSearchListFragment) getSupportFragmentManager()
                    .findFragmentByTag(UniversalSearchListFragment.TAG);
            fragment.load(true, bundle);
        } else {
            final UniversalSearchListFragment fragment = (UniversalSearchListFragment) getSupportFragmentManager()
                    .findFragmentByTag(UniversalSearchListFragment.TAG);
            fragment.setEmptyAdapter();
        }
    }//reLoadUniversalSearchListFragment()

    @Override
    public void onSearch(CharSequence searchString, int count) {
        // Cancelling the previous timer means only the last keystroke within 400 ms triggers a
        // search. Typing "a" then "ab" 100 ms apart gives one search, 400 ms after "ab".
        if (timer != null) {
            timer.cancel();
        }
        // A cancelled Timer cannot be scheduled again, so each call creates a new one.
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Runs on the Timer's own thread, so the work is handed to the main-thread
                // handler.
                handler.sendEmptyMessage(MSG_SEARCH);
            }
        }, 400);
    }//onSearch()

    @Override
    public void onSort(AdapterView<?> adapterView, View v, int i, long l) {
        // Do nothing
    }//onSort()

    @Override
    public void onSearchClear() {
        // Do nothing
    }//onSearchClear()

    @Override
    public void onLeftActionButton1Click() {
        // The keyboard is hidden first. A background thread then waits 250 ms and posts finish()
        // back through the handler to the main thread.
        hideKeyBoard(searchView.getWindowToken());
        // Finish after a short delay, off the UI thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(250);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        finish();
                    }
                });
            }
        }).start();
    }//onLeftActionButton1Click()

    @Override
    public void onRightActionButton1Click() {
        // Do nothing
    }//onRightActionButton1Click()

    @Override
    public void onRightActionButton2Click() {
        // Do nothing
    }//onRightActionButton2Click()

    @Override
    public void onLeftActionButton2Click() {
        // Do nothing
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops a scheduled search from firing after the screen leaves the foreground.
        if (timer != null) {
            timer.cancel();
        }
    }

    @Override
    protected int getEnterAnimation() {
        // Slide animations used when the screen enters and exits.
        return R.anim.slide_in_left;
    }

    @Override
    protected int getExitAnimation() {
        return R.anim.slide_out_right;
    }
}
