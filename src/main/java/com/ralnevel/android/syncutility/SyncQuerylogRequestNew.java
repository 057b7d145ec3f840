/*
 * Downloads an event's query log with an HTTP GET and returns the response body as a string,
 * decrypting it first when the application's encryption flag is set. The constructor decides
 * whether progress is broadcast: with a context, doGet sends local broadcasts as bytes arrive. The
 * static interrupt flag is shared across instances, so another thread can set it to cancel a
 * download in progress. doGet clears the flag when it ends, whatever the outcome.
 */
package com.ralnevel.android.syncutility;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.util.EventPreferenceUtil;
import com.ralnevel.android.eventedge.util.UrlUtil;
import com.ralnevel.android.http.AES256Cipher;
import com.ralnevel.android.http.HttpURLConnectionUtility;
import com.ralnevel.android.http.RSAEncryption;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

class SyncQuerylogRequestNew {

    /**
     * Checked before reading and again for each character read; volatile so a write from another
     * thread is seen by the reading loop.
     */
    static volatile boolean interrupt = false;
    /**
     * Stays null when the constructor gets a null context, which turns off all progress broadcasts
     * in doGet.
     */
    private LocalBroadcastManager localBroadcastManager = null;

    /**
     * Constructor for SyncQuerylogRequestNew
     * @param context - Context is a requirement for getting an instance of localBroadcastManager
     */
    SyncQuerylogRequestNew(Context context) {
        if (context != null) {
            this.localBroadcastManager = LocalBroadcastManager.getInstance(context);
        }
    }

    /**
     * Handles the get REST api for querylog webservice.
     * @param eventId - The event id of which the querylog is requested on
     */
    String doGet(String eventId) throws InterruptedException{
        // Falls back to "0" when no log id has been stored for this event.
        String logId = EventPreferenceUtil.getString("log_id", eventId, "0");
        HttpURLConnection connection = null;
        InputStream inputStream = null;
        ByteArrayOutputStream out = null;
        String json = null;

        StringBuilder url = new StringBuilder(UrlUtil.EE_BASE_URL).append(UrlUtil.QUERY_LOG_COMPRESSED);
        url.append("?log_id=");
        url.append(logId);
        url.append("&event_id=");
        url.append(eventId);

        try {
            connection = HttpURLConnectionUtility.createConnection(new URL(url.toString()));
            connection.setRequestMethod("GET");
            connection.addRequestProperty("Content-Type", "application/json");
            // The same flag decides below whether the body is decrypted, so headers and decryption
            // stay in step.
            if(EventEdgeApplication.encrptd) {
                connection.addRequestProperty("pub-key", RSAEncryption.MY_PUBLIC_KEY);
                connection.addRequestProperty("semm-key", AES256Cipher.mySecrectKey);
            }

            inputStream = connection.getInputStream();

            boolean showProgress = false;
            if (this.localBroadcastManager != null) {
                showProgress = true;
                Intent intent = new Intent("com.ralnevel.android.eventedge.SyncDataService");
                intent.putExtra("SyncDataServiceStatus", 1);
                this.localBroadcastManager.sendBroadcast(intent);
            }

            // Used both to size the buffer and as the denominator for the progress percentage.
            long contentLength = Long.parseLong(connection.getHeaderField("Content-Length"));
            out = new ByteArrayOutputStream((int)contentLength);
            if(interrupt){
                throw new InterruptedException();
            }
            StringBuilder total = new StringBuilder();
            BufferedReader r = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
            int bytesRead = 0;
            int c = r.read();
            // -1 until the first percentage is known; no broadcast is sent for that first value
            int percentComplete = -1;

            while (c >= 0) {
                if(interrupt){
                    throw new InterruptedException();
                }
                if (showProgress) {
                    bytesRead++;
                    // Multiplying by 100L keeps the product in long arithmetic. With contentLength
                    // 200, the first character gives 0% and sets the baseline without a broadcast;
                    // the second gives 1% and sends one. Each higher percentage is broadcast once.
                    int downloadProgress = (int)((bytesRead * 100L) / contentLength);
                    if (downloadProgress > percentComplete) {
                        if (percentComplete != -1) {
                            Intent intent = new Intent("com.ralnevel.android.eventedge.SyncDataService");
                            intent.putExtra("SyncDataServiceStatus", 5);
                            intent.putExtra("SyncDataServiceProgress", downloadProgress);
                            this.localBroadcastManager.sendBroadcast(intent);
                        }
                        percentComplete = downloadProgress;
                    }
                }
                total.append((char) c);
                c = r.read();
            }
            json = total.toString();
            if(EventEdgeApplication.encrptd) {
                // Decryption uses the key sent back in the response header, passed through
                // RSAEncryption.decryptKey, not the key sent in the request.
                final String key = connection.getHeaderField("Semm-key");
                json = AES256Cipher.decrypt(json.getBytes(), RSAEncryption.decryptKey(key));
            }

        } catch (InterruptedException e){
            e.printStackTrace();
            throw e;
        } catch (Exception e) {
            e.printStackTrace();
        } finally{
            // Clearing the flag here means a cancel request affects only the download running at
            // that moment.
            interrupt = false;
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (connection != null) {
                connection.disconnect();
            }
        }

        // Null when the request failed before the body was read or decrypted.
        return json;

    }




}
