/*
 * Starts one logcat child process that writes to app_log.txt in the app's files directory,
 * rotating at 1024 KB and keeping two rotated files. Later calls return while the process is held.
 * If exec fails, the field stays null and the next call tries again.
 */
package com.ralnevel.android.eventedge.util;

import com.ralnevel.android.eventedge.EventEdgeApplication;

import java.io.File;
import java.io.IOException;

/**
 * Captures the app's logcat output into a file under the app's root directory.
 */
public class LogUtil {

    private static Process logProcess;

    public static synchronized void startLogTracking() {
        if (logProcess != null || EventEdgeApplication.application == null) {
            return;
        }
        File file = new File(EventEdgeApplication.application.getFilesDir(), "app_log.txt");
        try {
            logProcess = Runtime.getRuntime().exec(new String[]{"logcat", "-f", file.getAbsolutePath(), "-r", "1024", "-n", "2"});
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
