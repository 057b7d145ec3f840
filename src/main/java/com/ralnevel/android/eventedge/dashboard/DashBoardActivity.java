/*
 * The event's home screen. It shows a grid with one tile per dashboard module and routes intent
 * extras for logout, event switching, reloads and deep-link redirects. While the screen is resumed
 * it runs SyncUpdates on a Timer and flushes the request queue. The modules list is shared by
 * loadModules, the tile click handler and ModuleAdapter. onStateChange reloads that list after a
 * sync, and onImageDownload redraws the tiles and the background as images arrive. handleExtras
 * sets syncNow, and the next onResume consumes it to decide whether the first sync runs
 * immediately.
 */
package com.ralnevel.android.eventedge.dashboard;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.ralnevel.android.analytics.api.AnalyticsException;
import com.ralnevel.android.analytics.api.AnalyticsUtil;
import com.ralnevel.android.analytics.api.DispatcherService;
import com.ralnevel.android.eventedge.BaseActivity;
import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.chat.ChatConversationActivity;
import com.ralnevel.android.eventedge.dispatcher.QueueSender;
import com.ralnevel.android.eventedge.events.EventDAO;
import com.ralnevel.android.eventedge.jfed.R;
import com.ralnevel.android.eventedge.social.MainProfileActivity;
import com.ralnevel.android.eventedge.universalsearch.UniversalSearchActivity;
import com.ralnevel.android.eventedge.uno_dev.SplashScreen2;
import com.ralnevel.android.eventedge.util.AppUtil;
import com.ralnevel.android.eventedge.util.ModuleUtil;
import com.ralnevel.android.eventedge.util.ThemeUtil;
import com.ralnevel.android.eventedge.util.UrlUtil;
import com.ralnevel.android.remotebitmap.RemoteBitmapDescriptor;
import com.ralnevel.android.storage.SharedPreferenceUtil;
import com.ralnevel.android.syncutility.SyncUpdates;
import com.ralnevel.android.ui.DashboardIconView;

import java.util.ArrayList;
import java.util.Timer;

/**
 * The event's home screen: one tile per module of DashBoardDAO.getDashboardIcons, the bottom bar,
 * search and profile buttons, routing of redirect extras, and a SyncUpdates run every
 * sync_interval ms while shown; registers the device for analytics and uploads its queue.
 */
public class DashBoardActivity extends BaseActivity implements SyncUpdates.UpdateListener {

    /**
     * 15 × 60000 ms = 900000 ms, i.e. 15 minutes.
     */
    private static final long DEFAULT_SYNC_INTERVAL = 15 * 60000;

    private final ArrayList<ModuleVO> modules = new ArrayList<ModuleVO>();
    private ModuleAdapter adapter;
    private RemoteBitmapDescriptor iconDescriptor;
    private Timer syncTimer;
    /**
     * Set by handleExtras and cleared in onResume after it picks the first delay.
     */
    private boolean syncNow;

    /**
     * True when featureId is the base module or one of its extra modules (base*1000+1 ...
     * base*1000+1000).
     */
    public static boolean checkExtraModule(int featureId, int baseFeatureId) {
        // Example for baseFeatureId 5: 5 and 5001 through 6000 return true, while 5000 and 6001
        // return false.
        return featureId == baseFeatureId
                || (featureId > baseFeatureId * 1000 && featureId <= baseFeatureId * 1000 + 1000);
    }

    /**
     * Drops the cached state of the previous event (event name, top-bar sponsors).
     */
    public static void switchEvent() {
        EventEdgeApplication.EVENT_NAME = null;
        BaseActivity.sponsorsList = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getLayoutInflater().inflate(R.layout.dashboard, getMiddleContent());
        setRightActionBtn1Resource(android.R.drawable.ic_menu_search, android.R.drawable.ic_menu_search);
        setRightActionBtn2Resource(android.R.drawable.ic_menu_myplaces, android.R.drawable.ic_menu_myplaces);

        iconDescriptor = new RemoteBitmapDescriptor(this, this, null, null, true, "icons");
        // The adapter must exist before loadModules, because loadModules notifies it.
        adapter = new ModuleAdapter();
        GridView gridView = (GridView) findViewById(R.id.gridView);
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ModuleUtil.openList(DashBoardActivity.this, modules.get(position).getFk_feature_id());
            }
        });
        // After recreation the fragment manager restores the bottom bar itself. Adding it again
        // would create a second one.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.bottomBar, new BottomBarFragment(), BottomBarFragment.TAG).commit();
        }
        loadModules();
        showBackground();
        handleExtras(getIntent());
        // Analytics setup runs off the UI thread, and the dispatcher service starts only when init
        // returns true.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (AnalyticsUtil.init(getApplicationContext(), UrlUtil.ANALYTICS_APP_KEY, true, EventEdgeApplication.EVENT_ID)) {
                        startService(new Intent(getApplicationContext(), DispatcherService.class));
                    }
                } catch (AnalyticsException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stores the new intent so later getIntent calls see its extras.
        setIntent(intent);
        handleExtras(intent);
    }

    private void handleExtras(Intent intent) {
        // Logout restarts at the splash screen in a cleared task and skips all other extras.
        if (intent.getBooleanExtra("key_logout", false)) {
            Intent splash = new Intent(this, SplashScreen2.class);
            splash.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(splash);
            finish();
            return;
        }
        String eventId = intent.getStringExtra("eventID");
        // Switches only to a different event that exists locally. It clears the old event's cached
        // state, applies the new event's resources and reloads the tiles.
        if (!TextUtils.isEmpty(eventId) && !eventId.equals(EventEdgeApplication.EVENT_ID) && EventDAO.isEventExist(eventId)) {
            switchEvent();
            EventEdgeApplication.setCurrentEvent(eventId);
            AppUtil.setUpResource(this);
            loadModules();
        }
        boolean reload = intent.getBooleanExtra("arg_reload", false) || intent.getBooleanExtra("arg_relogin", false)
                || intent.getBooleanExtra("sync_dashboard", false);
        // Any reload flag forces an immediate sync. Otherwise the "sync" extra decides, defaulting
        // to true unless ARG_HOME_MENU is set. For example, ARG_HOME_MENU=true with no "sync"
        // extra gives false.
        syncNow = reload || intent.getBooleanExtra("sync", !intent.getBooleanExtra("ARG_HOME_MENU", false));
        if (reload) {
            loadModules();
        }
        setModuleName(EventEdgeApplication.getEventName(EventEdgeApplication.EVENT_ID));

        int redirectPolicy = intent.getIntExtra(EventEdgeApplication.REDIRECT_POLICY, 0);
        if (redirectPolicy > 0) {
            String detailId = intent.getStringExtra(EventEdgeApplication.REDIRECT_DETAIL_ID);
            // The extra is removed so the same intent does not redirect a second time, for example
            // when onCreate reads getIntent again after recreation.
            intent.removeExtra(EventEdgeApplication.REDIRECT_POLICY);
            long id = 0;
            try {
                // An empty or non-numeric detail id becomes 0, which sends the user to the
                // module's list instead of a detail screen.
                id = TextUtils.isEmpty(detailId) ? 0 : Long.parseLong(detailId);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
            // Policy 28 with a positive id opens a chat, passing the id as the original string.
            if (redirectPolicy == 28 && id > 0) {
                startActivity(new Intent(this, ChatConversationActivity.class).putExtra("attendeeId", detailId));
            } else if (id > 0) {
                ModuleUtil.openDetail(this, redirectPolicy, id);
            } else {
                ModuleUtil.openList(this, redirectPolicy);
            }
        }
    }

    private void loadModules() {
        modules.clear();
        modules.addAll(DashBoardDAO.getDashboardIcons());
        adapter.notifyDataSetChanged();
    }

    /**
     * The event's bg_image_android behind the tiles, fetched once and kept in ThemeUtil under its
     * name; onImageDownload calls this again when it arrives.
     */
    private void showBackground() {
        ThemeUtil theme = ThemeUtil.getInstance();
        String name = theme.getDashboardBackgroundName();
        if (theme.getDashboardDrawable() == null && !TextUtils.isEmpty(name) && EventEdgeApplication.imageHandler != null) {
            theme.setBackground(EventEdgeApplication.imageHandler.getRemoteImage(UrlUtil.EE_BASE_URL
                    + getString(R.string.dashboard_bg_image_url) + name, iconDescriptor, -1), name);
        }
        if (theme.getDashboardDrawable() != null) {
            getMiddleContent().setBackground(new BitmapDrawable(getResources(), theme.getDashboardDrawable()));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A stored value of zero or less falls back to the 15-minute default.
        long interval = SharedPreferenceUtil.getLong("sync_interval", DEFAULT_SYNC_INTERVAL);
        if (interval <= 0) {
            interval = DEFAULT_SYNC_INTERVAL;
        }
        // A cancelled java.util.Timer cannot be reused, so each resume creates a new one.
        syncTimer = new Timer();
        // The first run starts at once when syncNow is set, otherwise after one interval, and then
        // repeats every interval. Clearing syncNow makes later resumes wait.
        syncTimer.schedule(new SyncUpdates(this, this, true), syncNow ? 0 : interval, interval);
        syncNow = false;
        QueueSender.send(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cancelling here means syncs only run while the screen is resumed.
        if (syncTimer != null) {
            syncTimer.cancel();
            syncTimer = null;
        }
    }

    @Override
    public void onStateChange(int newState) {
        // The reload is posted to the UI thread because it changes the list the grid adapter
        // reads.
        if (newState == SyncUpdates.STATE_UPDATED || newState == SyncUpdates.STATE_QUERYLOG_UPDATED) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    loadModules();
                }
            });
        } else if (newState == SyncUpdates.STATE_DONE) {
            // When a sync finishes, queued requests are flushed and the analytics dispatcher is
            // started.
            QueueSender.send(this);
            startService(new Intent(getApplicationContext(), DispatcherService.class));
        }
    }

    @Override
    public void onStateChange(int newState, String connectionId) {
    }

    @Override
    public void onImageDownload(int index) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                adapter.notifyDataSetChanged();
                showBackground();
            }
        });
    }

    @Override
    public void onRightActionButton1Click() {
        startActivity(new Intent(this, UniversalSearchActivity.class));
    }

    @Override
    public void onRightActionButton2Click() {
        startActivity(new Intent(this, MainProfileActivity.class));
    }

    @Override
    public void onLeftActionButton1Click() {
    }

    @Override
    public void onLeftActionButton2Click() {
    }

    private class ModuleAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return modules.size();
        }

        @Override
        public Object getItem(int position) {
            return modules.get(position);
        }

        @Override
        public long getItemId(int position) {
            // A tile's id is its feature id.
            return modules.get(position).getFk_feature_id();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.dashboard_item, parent, false);
            }
            ModuleVO module = modules.get(position);
            DashboardIconView icon = (DashboardIconView) convertView.findViewById(R.id.img_icon);
            TextView title = (TextView) convertView.findViewById(R.id.txt_title);
            title.setText(module.getMenu_name());
            // Titles are black on the THEME_BLACK dashboard theme and white otherwise.
            title.setTextColor(ThemeUtil.getInstance().getDashboardTheme() == ThemeUtil.THEME_BLACK ? Color.BLACK : Color.WHITE);
            Bitmap bitmap = null;
            // The tile position is passed as the image index. Until a bitmap is available, the
            // tile shows the module's plain colour.
            if (!TextUtils.isEmpty(module.getIcon()) && EventEdgeApplication.imageHandler != null) {
                bitmap = EventEdgeApplication.imageHandler.getRemoteImage(UrlUtil.EE_BASE_URL
                        + getString(R.string.iconimageurl) + module.getIcon(), iconDescriptor, position);
            }
            if (bitmap != null) {
                icon.setImageBitmap(bitmap);
            } else {
                icon.setImageDrawable(new ColorDrawable(module.getColor()));
            }
            return convertView;
        }
    }
}
