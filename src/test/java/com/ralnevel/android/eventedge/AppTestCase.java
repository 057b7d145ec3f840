package com.ralnevel.android.eventedge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import androidx.core.app.JobIntentService;
import androidx.core.content.FileProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.test.platform.app.InstrumentationRegistry;

import com.ralnevel.android.eventedge.dashboard.DashBoardActivity;
import com.ralnevel.android.eventedge.events.EventListActivity;
import com.ralnevel.android.eventedge.jfed.R;
import com.ralnevel.android.eventedge.languages.LanguageListActivity;
import com.ralnevel.android.eventedge.social.ProfileActivity;
import com.ralnevel.android.eventedge.uno_dev.LoginActivity;
import com.ralnevel.android.eventedge.uno_dev.SplashScreen2;
import com.ralnevel.android.eventedge.util.AppUtil;
import com.ralnevel.android.eventedge.util.UrlUtil;
import com.ralnevel.android.storage.DatabaseUtil;
import com.ralnevel.android.syncutility.SyncDataService;
import com.ralnevel.android.syncutility.SyncUpdates;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import backend.StandInBackEnd;

/**
 * Robolectric is the app's host: each test gets a new application (database from the asset SQL,
 * empty preferences) and its own stand-in back end on a free loopback port, to which the app's
 * config URL and static page URL point.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowJobIntentService.class)
public abstract class AppTestCase {

    protected StandInBackEnd backend;
    protected EventEdgeApplication app;
    private final List<DashBoardActivity> dashboards = new ArrayList<>();

    /**
     * Starts as a new install: DatabaseUtil keeps its open helper, and the application its current
     * event, in static fields that outlive the previous test's application; AsyncTasks the previous
     * test left queued or running end first, so they don't write into the new database.
     */
    @Before
    public void startBackEnd() throws Exception {
        CountDownLatch drained = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(drained::countDown);
        drained.await(30, TimeUnit.SECONDS);
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        for (int i = 0; i < 1500 && pool.getActiveCount() > 0; i++) {
            Thread.sleep(20);
        }
        ShadowJobIntentService.PENDING.clear();
        backend = StandInBackEnd.start(0, new File(System.getProperty("app.backend.data", "stubs/backend/example")));
        UrlUtil.CONFIG_URL = backend.configUrl();
        UrlUtil.STATIC_PAGE_URL = backend.baseUrl() + "devices/";
        app = (EventEdgeApplication) RuntimeEnvironment.getApplication();
        // a device with memory free (Robolectric reports none, which leaves a floor plan no pixels)
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        memory.availMem = 512L << 20;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
        // The old database stays open (closing it under the previous test's threads can crash the
        // JVM); the new application gets its own.
        for (String name : new String[]{"mOpenHelper", "sqLiteDatabase"}) {
            Field field = DatabaseUtil.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
        // the previous test's screens keep their receivers in the old broadcast manager
        Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
        broadcasts.setAccessible(true);
        broadcasts.set(null, null);
        // FileProvider keeps the folders of the first application that used it as its roots
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        EventEdgeApplication.setCurrentEvent(null);
        // rootDir is set once, by the first application; each test's application has its own files dir
        EventEdgeApplication.rootDir = app.getFilesDir() + "/";
        EventEdgeApplication.initDB(app);
        AppUtil.initSettings();
    }

    /** Pauses the dashboards the test opened, so their sync timers stop, and waits for a running sync. */
    @After
    public void stopBackEnd() throws Exception {
        for (DashBoardActivity dashboard : dashboards) {
            if (!dashboard.isFinishing()) {
                InstrumentationRegistry.getInstrumentation().callActivityOnPause(dashboard);
            }
        }
        Field running = SyncUpdates.class.getDeclaredField("running");
        running.setAccessible(true);
        waitFor("the update sync to end", () -> {
            try {
                return !running.getBoolean(null);
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        });
        backend.stop();
    }

    /** Runs the main looper until the condition holds; background work runs on its own threads. */
    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the work the app gave its JobIntentServices, as the system would. */
    public static void runJobs() throws Exception {
        Method handle = JobIntentService.class.getDeclaredMethod("onHandleWork", Intent.class);
        handle.setAccessible(true);
        while (true) {
            Object[] job;
            synchronized (ShadowJobIntentService.PENDING) {
                if (ShadowJobIntentService.PENDING.isEmpty()) {
                    return;
                }
                job = ShadowJobIntentService.PENDING.remove(0);
            }
            @SuppressWarnings("unchecked")
            Class<? extends JobIntentService> cls = (Class<? extends JobIntentService>) job[0];
            JobIntentService service = Robolectric.buildService(cls).create().get();
            handle.invoke(service, job[1]);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Sees each screen the start passes, e.g. to save a screenshot of it. */
    public interface Screens {
        void passed(String name, Activity screen);
    }

    /**
     * Goes the new user's way from the launcher: the event list, the first event opened (in the
     * preselected language when it asks for one), login with
     * the PIN the stand-in logged, the profile screen (first name from the e-mail, last name
     * "Example") while the account's profile is missing or incomplete, the first download; answers
     * the dashboard it opens.
     */
    public DashBoardActivity openDashboard(String email, Screens screens) throws Exception {
        SplashScreen2 splash = Robolectric.buildActivity(SplashScreen2.class).setup().get();
        screens.passed("1_splash", splash);
        waitFor("the event list", () -> shadowOf(splash).peekNextStartedActivity() != null);
        EventListActivity events = next(splash, EventListActivity.class);
        ListView list = events.findViewById(android.R.id.list);
        waitFor("an event in the list", () -> list.getCount() > 0);
        screens.passed("2_event_list", events);

        // Robolectric also lists plain starts (the splash's) among the starts for a result
        while (shadowOf(events).getNextStartedActivityForResult() != null) {
            shadowOf(events).getNextStartedActivity();
        }
        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        waitFor("the login screen", () -> shadowOf(events).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult login = shadowOf(events).getNextStartedActivityForResult();
        if (login.intent.getComponent().getClassName().equals(LanguageListActivity.class.getName())) {
            // an event in several languages asks for its language first, the app's preselected
            LanguageListActivity languages = Robolectric.buildActivity(LanguageListActivity.class, login.intent).setup().get();
            View save = languages.findViewById(R.id.btnRightAction);
            waitFor("the event's language", save::isEnabled);
            screens.passed("2_event_languages", languages);
            save.performClick();
            returnResult(events, login.intent, languages);
            waitFor("the login screen", () -> shadowOf(events).peekNextStartedActivityForResult() != null);
            login = shadowOf(events).getNextStartedActivityForResult();
        }
        assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());
        LoginActivity loginActivity = Robolectric.buildActivity(LoginActivity.class, login.intent).setup().get();
        ((EditText) loginActivity.findViewById(R.id.edtPreRegEmail)).setText(email);
        loginActivity.findViewById(R.id.buttonVerify).performClick();
        waitFor("the PIN boxes", () -> loginActivity.findViewById(R.id.lytConfirm).getVisibility() == View.VISIBLE);
        screens.passed("3_login", loginActivity);
        String pin = backend.pinFor(email);
        int[] boxes = {R.id.edtpin1, R.id.edtpin2, R.id.edtpin3, R.id.edtpin4};
        for (int i = 0; i < 4; i++) {
            ((EditText) loginActivity.findViewById(boxes[i])).setText(pin.substring(i, i + 1));
        }
        loginActivity.findViewById(R.id.buttonConfirm).performClick();
        waitFor("the login result", loginActivity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(loginActivity).getResultCode());
        returnResult(events, login.intent, loginActivity);

        // a chat screen left open by an earlier test may queue its own sync meanwhile
        BooleanSupplier download = () -> {
            synchronized (ShadowJobIntentService.PENDING) {
                return ShadowJobIntentService.PENDING.stream().anyMatch(job -> job[0] == SyncDataService.class);
            }
        };
        // an account without a complete profile for the event fills the profile screen first
        waitFor("the profile screen or the first download", () -> download.getAsBoolean()
                || shadowOf(events).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult profile = shadowOf(events).getNextStartedActivityForResult();
        if (profile != null) {
            assertEquals(ProfileActivity.class.getName(), profile.intent.getComponent().getClassName());
            ProfileActivity form = Robolectric.buildActivity(ProfileActivity.class, profile.intent).setup().get();
            View done = form.findViewById(R.id.btnDone);
            waitFor("the profile form", done::isEnabled);
            ViewGroup names = form.findViewById(R.id.basicInfo);
            ((EditText) names.getChildAt(0).findViewById(R.id.editTexName)).setText(email.substring(0, email.indexOf('@')));
            ((EditText) names.getChildAt(1).findViewById(R.id.editTexName)).setText("Example");
            screens.passed("4_profile", form);
            done.performClick();
            waitFor("the new profile", form::isFinishing);
            returnResult(events, profile.intent, form);
        }
        waitFor("the first download to start", download);
        screens.passed("5_download", events);
        runJobs();
        waitFor("the dashboard", () -> shadowOf(events).peekNextStartedActivity() != null);
        DashBoardActivity dashboard = next(events, DashBoardActivity.class);
        dashboards.add(dashboard);
        return dashboard;
    }

    public DashBoardActivity openDashboard(String email) throws Exception {
        return openDashboard(email, (name, screen) -> { });
    }

    /**
     * Gives the caller the result of the finished screen it started for one; Robolectric lists that
     * start among the plain starts too, and those are dropped first.
     */
    public static void returnResult(Activity caller, Intent request, Activity screen) {
        while (shadowOf(caller).getNextStartedActivity() != null) {
            // the screen's own start
        }
        shadowOf(caller).receiveResult(request, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    /** An outside app that views files of the given MIME type, as a device has one. */
    public void installViewer(String mimeType) throws Exception {
        ComponentName viewer = new ComponentName("org.example.viewer", "org.example.viewer.ViewActivity");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(viewer);
        IntentFilter filter = IntentFilter.create(Intent.ACTION_VIEW, mimeType);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(viewer, filter);
    }

    /**
     * The screen as Android restores it in a new process after it was killed in the background:
     * its saved state is kept, while the named static fields of {@code owner} start empty again.
     */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T restoredInANewProcess(T screen, Class<?> owner, String... staticFields) throws Exception {
        Bundle saved = new Bundle();
        InstrumentationRegistry.getInstrumentation().callActivityOnSaveInstanceState(screen, saved);
        for (String name : staticFields) {
            Field field = owner.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
        return Robolectric.buildActivity((Class<T>) screen.getClass(), screen.getIntent()).setup(saved).get();
    }

    /** The activity that {@code from} started last, created and resumed as Android would. */
    public static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull(from.getClass().getSimpleName() + " started no activity", intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }
}
