/*
 * Downloads one URL into a local file on whatever thread runs it, reporting percentage progress
 * and a final result through Callback. run opens an HttpURLConnection with a 10-second connect
 * timeout and a 15-second read timeout. It copies the body to localFilePath in 1 KB chunks and
 * deletes the partial file after any exception. onDownload is reported at the end of every run,
 * with success false when the url is empty or the copy fails.
 */
package com.ralnevel.android.localbitmap;

import android.text.TextUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadFileToSD implements Runnable{
    public interface Callback{
        void onProgress(int id,int percentage);
        void onDownload(boolean success,int id,String onlineImagePath, String localImagePath);
    }

    private String url;
    private String localFilePath;
    private int id;
    private Callback callback;

    /**
     * callback may be null, in which case nothing is reported; id is passed back unchanged so the
     * receiver can tell downloads apart.
     */
    public DownloadFileToSD(int id,String url, String localFilePath,Callback callback) {
        this.id =id;
        this.url = url;
        this.localFilePath = localFilePath;
        this.callback =callback;
    }

    @Override
    public void run() {
        boolean success= false;
        if(!TextUtils.isEmpty(url)) {
            BufferedInputStream in = null;
            BufferedOutputStream out = null;
            try {
                // -1 means no percentage seen yet; the first computed value only initialises it,
                // so onProgress fires only when a later chunk raises the percentage.
                int lastProgress=-1;
                HttpURLConnection cxp = (HttpURLConnection) new URL(url).openConnection();
                cxp.setConnectTimeout(10 * 1000);
                cxp.setReadTimeout(15 * 1000);
                if (cxp != null) {
                    // Taken from the Content-Length header and used as the divisor for
                    // percentages.
                    long total = cxp.getContentLength();
                    long length = 0;
                    in = new BufferedInputStream(cxp.getInputStream(), 6000);
                    out = new BufferedOutputStream(new FileOutputStream(localFilePath));
                    byte[] buff = new byte[1024];
                    int len;
                    while ((len = in.read(buff)) > 0) {
                        if(callback!=null) {
                            length += len;
                            // Example: with total 2048, the first 1024-byte chunk gives 50 and the
                            // second gives 100; progress is only tracked when a callback exists.
                            int progress = (int) (length * 100 / total);
                            if (progress>lastProgress) {
                                if(lastProgress!=-1)
                                callback.onProgress(id, progress);
                                lastProgress =progress;
                            }
                        }
                        out.write(buff, 0, len);
                    }
                    out.flush();
                    // Set only after the whole stream has been read and flushed, so any exception
                    // leaves it false.
                    success =true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (in != null)
                    try {
                        in.close();
                    } catch (Exception e2) {
                    }
                if (out != null)
                    try {
                        out.close();
                    } catch (Exception e2) {
                    }
                // On failure the partial file is removed, so no truncated file stays at
                // localFilePath.
                if (!success) {
                    File file = new File(localFilePath);// delete it
                    if (file.exists())
                        file.delete();
                }
            }
        }
        // Runs whatever the outcome, including when the url was empty and nothing was attempted.
        if (callback != null)
            callback.onDownload(success, id,url, localFilePath);
    }
}
