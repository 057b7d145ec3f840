package com.ralnevel.android.eventedge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import androidx.core.app.JobIntentService;

import com.ralnevel.android.eventedge.util.UrlUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import backend.StandInBackEnd;

/**
 * Robolectric is the app's host: each test gets a new application (database from the asset SQL,
 * empty preferences) and its own stand-in back end on a free loopback port, to which the app's
 * config URL points.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowJobIntentService.class)
public abstract class AppTestCase {

    protected StandInBackEnd backend;
    protected EventEdgeApplication app;

    @Before
    public void startBackEnd() throws Exception {
        ShadowJobIntentService.PENDING.clear();
        backend = StandInBackEnd.start(0, new File("stubs/backend/example"));
        UrlUtil.CONFIG_URL = backend.configUrl();
        app = (EventEdgeApplication) RuntimeEnvironment.getApplication();
    }

    @After
    public void stopBackEnd() {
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

    /** The activity that {@code from} started last, created and resumed as Android would. */
    public static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull(from.getClass().getSimpleName() + " started no activity", intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }
}
