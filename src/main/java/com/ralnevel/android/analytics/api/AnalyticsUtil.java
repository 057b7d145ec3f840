/*
 * Registers the device with the analytics server, turns app events and session markers into JSON
 * records that AnalyticsDAO queues on a two-thread pool, and mirrors each named event to
 * Amplitude. init must run first: it stores the shared context and creates the pool, and
 * EventLogger.log queues nothing while the pool is null. Registration posts device details, and
 * validateResponse accepts only a code of 200. The returned device id and event list are then
 * saved through AnalyticsDAO. Session start and end are queued under the event codes "-1" and
 * "-2".
 */
package com.ralnevel.android.analytics.api;

import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.amplitude.api.Amplitude;
import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.util.AppUtil;
import com.ralnevel.android.eventedge.util.DateUtil;
import com.ralnevel.android.eventedge.util.DeviceUtil;
import com.ralnevel.android.eventedge.util.EventPreferenceUtil;
import com.ralnevel.android.eventedge.util.UrlUtil;
import com.ralnevel.android.threadpool.ThreadPool;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This is the main class which acts an entry point to all the Analytics function. 
 */

public class AnalyticsUtil {
	/**
	 * Created once by init with two threads and reused after that; while it is null,
	 * EventLogger.log drops records.
	 */
	private static ThreadPool threadPool;
	private static final int SUCCESS = 200;
	/**
	 * Set by init and read by logEvents, so logEvent before init passes a null context to
	 * AnalyticsDAO.addToQueue.
	 */
	private static Context context;
	public static final boolean DEBUG = EventEdgeApplication.isInDebug;
	static String TAG = "Analytics";

	/**
	 * This method initializes the Analytics module and, when requested,
	 * registers the device if it has no device id yet.
	 * 
	 * @param context
	 * @param eventId
	 *            App key sent with the registration request.
	 * @param register
	 *            Whether the device should be registered
	 * @param event_Id
	 *            Event whose queue is cleared before registering
	 * @throws AnalyticsException
	 */
	public static boolean init(Context context, String eventId, boolean register, String event_Id) throws AnalyticsException {
		AnalyticsUtil.context = context;
		if (threadPool == null) {
			threadPool = ThreadPool.getNewIntance(2);
		}
		if (register) {

			// A non-empty stored id for this app key means registration already happened, so init
			// returns true without a network call.
			String deviceId = AnalyticsDAO.getMyDeviceID(eventId);
			if (deviceId != null && deviceId.length() > 0) {
				if (DEBUG) {
					Log.d(TAG, "Device is already registered");
				}
				return true;
			}
			// Records queued for event_Id are removed before a fresh registration starts.
			AnalyticsDAO.clearQueue(event_Id);
			AnalyticsHttpRequest regRequest = new AnalyticsHttpRequest(UrlUtil.ANALYTICS_REG_URL);
			JSONObject regRequestRequesteBody = new JSONObject();
			// A failing put is ignored, so the request is still sent with whichever fields were
			// set before the failure.
			try {

				regRequestRequesteBody.put("app_key", eventId);
				regRequestRequesteBody.put("udid", DeviceUtil.getUDID(context));
				regRequestRequesteBody.put("platform", "1");
				regRequestRequesteBody.put("os", "" + Build.VERSION.SDK_INT);
				regRequestRequesteBody.put("model", Build.MODEL);
				regRequestRequesteBody.put("app_version", EventEdgeApplication.versionName);
			} catch (Exception e) {

			}
			if (DEBUG) {
				Log.d(TAG, "REQUEST : " + regRequestRequesteBody.toString());
			}
			String result = regRequest.doPost(null, regRequestRequesteBody.toString(), 1);
			if (DEBUG) {
				Log.d(TAG, "RESPONSE : " + result);
			}
			try {
				// validateResponse throws instead of returning null on failure, so the catch below
				// is the usual false path.
				JSONObject response = validateResponse(result);
				if (response != null) {
					// optString gives "" when device_id is absent, and an empty stored id makes
					// the next init register again.
					AnalyticsDAO.addDevice(response.optString("device_id"), eventId);
					AnalyticsDAO.addEvents(response.optJSONArray("events"));
				} else {
					return false;
				}
			} catch (AnalyticsException e) {
				e.printStackTrace();
				return false;
			}

		}
		return true;
	}

	/**
	 * A null input becomes CAN_NOT_CONNECT, and unparsable JSON or a missing code becomes
	 * INVALID_RESPONSE. For example, {"code":200} is returned as is, {"code":401,"message":"x"}
	 * throws "x", and a non-200 code without a message falls into the JSONException path.
	 */
	public static JSONObject validateResponse(String res) throws AnalyticsException {
		if (res == null) {
			throw new AnalyticsException(AnalyticsException.CAN_NOT_CONNECT);
		}
		try {
			JSONObject object = new JSONObject(res);
			if (object.getInt("code") != SUCCESS) {
				String errorMsg = new JSONObject(res).getString("message");
				throw new AnalyticsException(errorMsg);
			} else {
				return object;
			}
		} catch (JSONException e) {
			e.printStackTrace();
			throw new AnalyticsException(AnalyticsException.INVALID_RESPONSE);
		}

	}

	/**
	 * Queues an event for upload.
	 * 
	 * @param jsonObject
	 * @param eventCode
	 */
	private static void logEvents(JSONObject jsonObject, String eventCode) {
		// Uses the context stored by init rather than a caller-supplied one.
		new EventLogger(context, eventCode, jsonObject, EventEdgeApplication.EVENT_ID).log();

	}

	/**
	 * Log event without params
	 * 
	 * @param eventCode
	 */
	public static void logEvent(String eventCode) {
		// A null map yields a record holding only the time field, and Amplitude gets only the
		// fixed properties.
		AnalyticsUtil.logEvent(eventCode, null);
	}

	/**
	 * Log event with params
	 * 
	 * @param eventCode
	 * @param map
	 */
	public static void logEvent(String eventCode, HashMap<String, String> map) {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("time", DateUtil.getDBDate(new Date(System.currentTimeMillis())));
			if (map != null) {
				Set<String> keys = map.keySet();
				Iterator<String> it = keys.iterator();
				JSONArray paramArray = new JSONArray();
				while (it.hasNext()) {
					try {
						JSONObject paramObject = new JSONObject();
						String key = it.next();
						// The parameter is resolved against this event code's id. A known name is
						// sent as param_id, otherwise the raw key goes out as param_name.
						String paramId = AnalyticsDAO.getParamId(key, AnalyticsDAO.getEventId(eventCode,
								EventEdgeApplication.EVENT_ID));
						if (paramId != null) {
							paramObject.put("param_id", paramId);
						} else {
							paramObject.put("param_name", key);
						}
						String value = map.get(key);
						paramObject.put("value", value);
						paramArray.put(paramObject);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				// Set only when a map was given, so an empty map produces an empty params array.
				jsonObject.put("params", paramArray);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The record is queued even if building it failed part way, and Amplitude is called
		// regardless of the queue outcome.
		logEvents(jsonObject, eventCode);
		logAmplitudeEvent(eventCode, map);
	}

	/**
	 * This function should be called when app session starts.
	 * 
	 * @param context
	 */
	public static void startSession(Context context) {

		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("time", DateUtil.getDBDate(new Date(System.currentTimeMillis())));
			// "-1" marks a session start; unlike logEvent, this uses the context passed in.
			new EventLogger(context, "-1", jsonObject, EventEdgeApplication.EVENT_ID).log();
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	/**
	 * This function should be called when app session ends.
	 * 
	 * @param context
	 */
	public static void endSession(Context context) {

		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("time", DateUtil.getDBDate(new Date(System.currentTimeMillis())));
			// "-2" marks a session end, queued the same way as the start marker.
			new EventLogger(context, "-2", jsonObject, EventEdgeApplication.EVENT_ID).log();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Captures one record's values so the database insert can run later on a pool thread instead
	 * of the caller's thread.
	 */
	static class EventLogger {
		private String eventCode;
		private String eventId;

		private JSONObject json;
		private Context context;

		public EventLogger(Context context, String eventCode, JSONObject json, String event_id) {
			this.eventCode = eventCode;
			this.json = json;
			eventId = event_id;
			this.context = context;

		}

		public void log() {
			if (threadPool != null) {

				threadPool.execute(new Runnable() {

					@Override
					public void run() {
						AnalyticsDAO.addToQueue(context, eventCode, json, eventId);
					}
				});
			}
		}
	}

	/**
	 * Returns the raw response text without validateResponse, so the caller must parse and check
	 * the code itself.
	 */
	public static String verifyAnalyticsKey(String analyticsKey) {
		AnalyticsHttpRequest regRequest = new AnalyticsHttpRequest(UrlUtil.ANALYTICS_VERIFY_KEY_URL);
		JSONObject regRequestRequesteBody = new JSONObject();
		try {

			regRequestRequesteBody.put("analytics_key", analyticsKey);
			regRequestRequesteBody.put("method", "checkEventKey");
			regRequestRequesteBody.put("event_id", EventEdgeApplication.EVENT_ID);

		} catch (Exception e) {

		}
		if (DEBUG) {
			Log.d(TAG, "REQUEST : " + regRequestRequesteBody.toString());
		}
		String result = regRequest.doPost(null, regRequestRequesteBody.toString(), 1);
		if (DEBUG) {
			Log.d(TAG, "RESPONSE : " + result);
		}
		return result;
	}

	/**
	 * Initializes Amplitude, using the logged-in user's email as user id
	 * 
	 * @param context
	 * @param app
	 */

	public static void initAmplitude(Context context, Application app) {
		// Amplitude is set up only with a non-empty key and both arguments present; otherwise this
		// just logs.
		if (context != null && app != null && !TextUtils.isEmpty(UrlUtil.AMPLITUDE_KEY)) {
			String userEmail = null;

			// The stored email becomes the Amplitude user id only when an event id is set and a
			// user is logged in; otherwise the user id is null.
			if (!TextUtils.isEmpty(EventEdgeApplication.EVENT_ID) && AppUtil.isUserLoggedIn()) {
				userEmail = EventPreferenceUtil.getString("user_email", EventEdgeApplication.EVENT_ID);

			}

			Amplitude.getInstance().initialize(context, UrlUtil.AMPLITUDE_KEY, userEmail);
			Amplitude.getInstance().enableForegroundTracking(app).trackSessionEvents(true);

			Amplitude.getInstance().setLogLevel(Log.VERBOSE);
		} else {
			Log.d(TAG, "Something is null");

		}

	}

	/**
	 * To set the user Email id or User id to amplitude
	 * 
	 * @param id
	 */
	public static void setUserId(String id) {

		Amplitude.getInstance().setUserId(id);

	}

	/**
	 * To set event to amplitude
	 * 
	 * @param eventName
	 * @param maps
	 */

	public static void logAmplitudeEvent(String eventName, HashMap<String, String> maps) {
		try {
			JSONObject object = new JSONObject();
			// Map entries are copied first, so the fixed keys put below replace any map entry with
			// the same name, e.g. a caller's "app_name".
			if (maps != null)
				object = new JSONObject(maps);
			object.put("event_id", EventEdgeApplication.EVENT_ID);
			object.put("package_name", EventEdgeApplication.PACKAGE_NAME);
			object.put("event_name", EventEdgeApplication.getEventName(EventEdgeApplication.EVENT_ID));
			object.put("app_name", EventEdgeApplication.APP_NAME);
			Amplitude.getInstance().logEvent(eventName, object);
		} catch (JSONException e) {

			e.printStackTrace();
		}

	}
}
