/*
 * Runs on its own thread and streams one URL into a temporary file beside the target in the app's
 * files directory, then renames it onto the target name. Any answer other than 200 returns at once
 * and leaves the existing file untouched.
 */
package com.ralnevel.android.http;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads a URL into the app's files directory under the given name. The file is replaced only
 * after a complete 200 download.
 */
public class HttpFileDownload extends Thread {

    private final String url;
    private final Context context;
    private final String fileName;

    public HttpFileDownload(String url, Context context, String fileName) {
        this.url = url;
        // The application context is kept so the running thread does not hold on to an activity.
        this.context = context.getApplicationContext();
        this.fileName = fileName;
    }

    @Override
    public void run() {
        HttpURLConnection connection = null;
        File tmp = new File(context.getFilesDir(), fileName + ".tmp");
        try {
            connection = HttpURLConnectionUtility.createConnection(new URL(url));
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return;
            }
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(tmp);
            try {
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) != -1) {
                    out.write(buf, 0, n);
                }
            } finally {
                out.close();
                in.close();
            }
            File target = new File(context.getFilesDir(), fileName);
            // If the rename fails, the temporary copy is deleted and the old target stays as it
            // was.
            if (!tmp.renameTo(target)) {
                tmp.delete();
            }
        } catch (Exception e) {
            e.printStackTrace();
            // On any failure, including a broken read, the temporary file is deleted so no
            // half-written copy is left behind.
            tmp.delete();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
