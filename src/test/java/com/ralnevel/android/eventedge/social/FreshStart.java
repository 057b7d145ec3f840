package com.ralnevel.android.eventedge.social;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;
import android.os.Looper;

import com.ralnevel.android.storage.DatabaseUtil;
import com.ralnevel.android.syncutility.SyncUpdates;

import org.json.JSONObject;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Scanner;
import java.util.concurrent.Callable;
import java.util.function.BooleanSupplier;

import backend.StandInBackEnd;

/**
 * Test aids of modules 12 and 13: a wait that moves the looper's clock, another user's JSON-RPC
 * call, one value from the database.
 */
public final class FreshStart {

    private FreshStart() {
    }

    /**
     * Like AppTestCase.waitFor, but moves the main looper's clock on 50 ms a turn, so work the app
     * posts with a delay (postDelayed, search debounce) runs.
     */
    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Calls the stand-in's JSON-RPC as another user's device would; answers the result. */
    public static JSONObject rpc(StandInBackEnd backend, String method, JSONObject params) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(backend.baseUrl() + "webservices/post/index.php").openConnection();
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(new JSONObject().put("jsonrpc", "2.0").put("id", 1).put("method", method).put("params", params)
                    .toString().getBytes(StandardCharsets.UTF_8));
        }
        try (Scanner in = new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A")) {
            return new JSONObject(in.next()).getJSONObject("result");
        }
    }

    /**
     * Runs the app's update sync until the condition holds (a run returns at once while the
     * dashboard's own run is in progress).
     */
    public static void syncUntil(Context context, String what, Callable<Boolean> condition) {
        waitFor(what, () -> {
            new SyncUpdates(context, null, true).run();
            try {
                return condition.call();
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }

    /** The first column of the first row, or null. */
    public static String one(String sql, String... args) throws Exception {
        Cursor c = DatabaseUtil.getDatabaseInstance().rawQuery(sql, args);
        try {
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
        }
    }
}
