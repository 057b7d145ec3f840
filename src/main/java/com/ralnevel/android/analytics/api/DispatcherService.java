/*
 * Uploads queued analytics data in the background when the service is created, then stops the
 * service. onCreate starts a worker thread that calls uploadQueuedData, which gets the device id,
 * reads queued data for that device and the current event, and posts it. After each post it
 * validates and parses the response, then reads the queue again. It loops until the queue is
 * empty, a post returns null or a response fails validation. The static isRunning flag is shared
 * by all instances and keeps a new run from starting while one is in progress.
 */
package com.ralnevel.android.analytics.api;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.util.UrlUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.zip.GZIPOutputStream;

import org.json.JSONObject;

public class DispatcherService extends Service {
	AnalyticsHttpRequest request;
	private final IBinder mBinder = new ServiceBinder();
	/**
	 * Set to true at the start of an upload run and cleared in its finally block.
	 */
	public static boolean isRunning;

	/**
	 * Null or empty input is returned unchanged, and an IOException also returns the input. The
	 * result is the gzip bytes turned into a String with ISO-8859-1, one char per byte.
	 */
	public static String compress(String str) {
		if (str == null || str.length() == 0) {
			return str;
		}
		ByteArrayOutputStream outStr = new ByteArrayOutputStream();
		try {
			GZIPOutputStream gzip = new GZIPOutputStream(outStr);
			gzip.write(str.getBytes());
			gzip.close();
			return outStr.toString("ISO-8859-1");
		} catch (IOException e) {
			e.printStackTrace();
		}
		return str;
	}

	public class ServiceBinder extends Binder {
		DispatcherService getService() {
			return DispatcherService.this;
		}
	}

	@Override
	public void onCreate() {

		// The upload does network I/O, so it runs off the main thread. Any exception is swallowed
		// so that stopSelf is still reached.
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					uploadQueuedData();
				} catch (Exception e) {
				}
				DispatcherService.this.stopSelf();
			}
		}).start();

	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	private void uploadQueuedData() {

		if (isRunning) {
			return;
		}
		isRunning = true;
		try {
			String deviceId = AnalyticsDAO.getMyDeviceID(UrlUtil.ANALYTICS_APP_KEY);

			if (!TextUtils.isEmpty(deviceId)) {
				String eventId = EventEdgeApplication.EVENT_ID;
				String data = AnalyticsDAO.getQueuedData(this, deviceId, eventId);
				if (AnalyticsUtil.DEBUG)
					Log.d(AnalyticsUtil.TAG, "Starting Sync : " + new Date());
				if (!TextUtils.isEmpty(data)) {

					request = new AnalyticsHttpRequest(UrlUtil.ANALYTICS_UPLOAD_URL);
					try {

						// Each pass posts the current data and then reads the queue again after
						// parsing the response. A null result or an invalid response returns
						// early.
						while (true) {
							if (AnalyticsUtil.DEBUG)
								Log.d(AnalyticsUtil.TAG, "POSTING : " + data);
							String result = request.doPost(null, data, 1);
							if (AnalyticsUtil.DEBUG)
								Log.d(AnalyticsUtil.TAG, "RESPONSE : " + result);
							if (result == null) {
								return;
							}
							JSONObject response = AnalyticsUtil.validateResponse(result);
							if (response != null) {
								AnalyticsDAO.parseResponse(response);
							} else {
								return;
							}
							data = AnalyticsDAO.getQueuedData(this, deviceId, eventId);
							if (data == null || data.length() <= 0) {
								break;
							}
						}
					} catch (Exception e) {
						e.printStackTrace();

					}

				} else {
					if (AnalyticsUtil.DEBUG)
						Log.d(AnalyticsUtil.TAG, "No Data to post");

				}
			} else {
				if (AnalyticsUtil.DEBUG)
					Log.d(AnalyticsUtil.TAG, "No Device id");

			}

		} catch (Exception e) {

			e.printStackTrace();
		} finally {
			// Runs on every exit, including the early returns inside the loop, so a later service
			// start can upload again.
			isRunning = false;
		}
	}

}
