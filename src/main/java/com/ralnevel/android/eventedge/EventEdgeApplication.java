/*
 * Application entry point that initialises storage, encryption keys, server configuration, push
 * notifications, the thread pool, image loading, analytics, beacons and fonts, and keeps
 * process-wide state in static fields. setCurrentEvent is the place that switches the active
 * event, persisting its id and reloading per-event identifiers, and onCreate restores the last
 * event from preferences when it still exists. The statics are filled during onCreate, so reading
 * them earlier gives their defaults. Opened push notifications are routed by
 * AppNotificationOpenedHandler into SplashScreen2 with an event id and a redirect policy.
 */
package com.ralnevel.android.eventedge;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Environment;
import android.os.StrictMode;
import android.text.TextUtils;
import android.util.SparseArray;

import androidx.multidex.MultiDexApplication;

import com.android.volley.RequestQueue;
import com.android.volley.cache.DiskLruBasedCache;
import com.android.volley.cache.SimpleImageLoader;
import com.android.volley.toolbox.Volley;
import com.estimote.sdk.BeaconManager;
import com.estimote.sdk.utils.L;
import com.flurry.android.FlurryAgent;
import com.onesignal.OSNotificationOpenResult;
import com.onesignal.OneSignal;
import com.ralnevel.android.analytics.api.AnalyticsUtil;
import com.ralnevel.android.eventedge.beacon.MyBeacon;
import com.ralnevel.android.eventedge.events.EventDAO;
import com.ralnevel.android.eventedge.jfed.R;
import com.ralnevel.android.eventedge.twitter.TwitterAuthActivity;
import com.ralnevel.android.eventedge.uno_dev.SplashScreen2;
import com.ralnevel.android.eventedge.util.AppUtil;
import com.ralnevel.android.eventedge.util.CommonsDAO;
import com.ralnevel.android.eventedge.util.Constants;
import com.ralnevel.android.eventedge.util.EventPreferenceUtil;
import com.ralnevel.android.eventedge.util.FontManager;
import com.ralnevel.android.eventedge.util.UrlUtil;
import com.ralnevel.android.http.AES256Cipher;
import com.ralnevel.android.http.RSAEncryption;
import com.ralnevel.android.remotebitmap.RemoteBitmapHandler;
import com.ralnevel.android.storage.DatabaseConfig;
import com.ralnevel.android.storage.DatabaseUtil;
import com.ralnevel.android.storage.SharedPreferenceUtil;
import com.ralnevel.android.storage.UserPreferenceUtil;
import com.ralnevel.android.threadpool.ThreadPool;

import java.io.File;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;

import net.sqlcipher.database.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventEdgeApplication extends MultiDexApplication {

	public static final String ARG_FROM_DASHBOARD = "arg_from_dashboard";
	public static final String PUSH_EXTRA_EVENT_MESSAGE = "event_message";
	public static final String PUSH_EXTRA_CONVERSATION = "conversation";
	public static final String REDIRECT_POLICY = "redirect_policy";
	public static final String REDIRECT_DETAIL_ID = "redirect_detail_id";
	public static final String PUSH_EXTRA_STACKED_NOTIFICATION = "stacked_notifications";
	public static boolean singleEvent = false;
	/** Root directory of the package */
	public static String rootDir 					= null;
	/** Public download directory */
	public static String downloadFileUrl 			= null;
	/** Directory for temporary files */
	public static String tmpFileUrl 				= null;
	/** Package name of the app */
	public static String PACKAGE_NAME = null;
	/** Application object */
	public static Application application = null;
	/** device id of the app registered with the server */
	public static String APP_DEVICE_ID = null;
	/**
	 * Set together by setCurrentEvent from the per-event preferences; the ids are null and
	 * SPEAKER_ID_LOGGEDIN is 0 while no event is selected.
	 */
	public static String EVENT_ID = null;
	public static String EVENT_NAME = null;
	public static String PROFILE_ID = null;
	public static String DEVICE_KEY = null;
	public static int SPEAKER_ID_LOGGEDIN = 0;
	public static String APP_NAME;	
	public static String versionName = null;

	public static Location currentLocation = null;
	
	public static ThreadPool threadPool;

	public static RemoteBitmapHandler imageHandler;

	public static Constants.AppLoginType appLoginType;
	
	//Volley Image Caching
	private static final String IMAGE_CACHE_DIR = "thumbs";
    public static RequestQueue requestQueue;
    public static  SimpleImageLoader mImageLoader;
    
    public static boolean scanEvent = false;
	
	
    //For estimote
    public static SparseArray<MyBeacon> myBeaconList; 
    public static BeaconManager beaconManager;
    public static boolean beaconConnected = false;
    
    /**
     * Preferences are initialised before the database; the DatabaseConfig callbacks are empty, so
     * creating or upgrading to R.integer.dbversion runs no schema changes here.
     */
    public static void initDB (Context context){
    	SharedPreferenceUtil.init(context);
		UserPreferenceUtil.init(context);
		DatabaseUtil.init(context, context.getString(R.string.dbname),
				context.getResources().getInteger(R.integer.dbversion), new DatabaseConfig() {
					@Override
					public void onCreate(SQLiteDatabase database) throws Exception {

					}
					@Override
					public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion)
							throws Exception {

					}
		});
    }
	
	private static void executeQuery(SQLiteDatabase db , String query){
		try{
			db.execSQL(query);
		}catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Initializes OneSignal push notifications with a handler for opened
	 * notifications.
	 * 
	 * @param context
	 *            Application context.
	 */
	public static void registerToParseService(Context context) {
		
		OneSignal.startInit(context)
				.inFocusDisplaying(OneSignal.OSInFocusDisplayOption.Notification)
				.setNotificationOpenedHandler(new AppNotificationOpenedHandler(context))
				.init();
	}

	/**
	 * EVENT_NAME is cleared first so getEventName reloads the name for the newly selected event.
	 */
	public static void setCurrentEvent(String eventId){
		EVENT_NAME = null;
		// A null id forgets the persisted selection and clears every per-event identifier.
		if(eventId == null){
			SharedPreferenceUtil.remove("current_event_id");
			SharedPreferenceUtil.save();
			APP_DEVICE_ID = null;
			EVENT_ID = null;
			DEVICE_KEY = null;
			PROFILE_ID = null;
			SPEAKER_ID_LOGGEDIN = 0;
		} else {
			SharedPreferenceUtil.putValue("current_event_id", eventId);
			SharedPreferenceUtil.save();
			APP_DEVICE_ID  = EventPreferenceUtil.getPreference("app_device_id", eventId);
			EVENT_ID = eventId;
			DEVICE_KEY = EventPreferenceUtil.getPreference("device_key", eventId);
			PROFILE_ID = EventPreferenceUtil.getPreference("profileid", eventId);
			// Looks up the row id for feature 4 of this profile within this event.
			SPEAKER_ID_LOGGEDIN = CommonsDAO.getRowIdOfFeatureFromProfileId(PROFILE_ID,
					4,
					eventId);
		}
	}
	
	/**
	 * Read in onCreate and by BaseFragmentActivity: when true, the config URL comes from the saved
	 * server_url preference, push registration is skipped, Estimote debug logging is on and
	 * windows are not marked secure.
	 */
	public static boolean isInDebug = false;
	public static boolean isInForeground = false;
	public static boolean encrptd;

	@Override
	public void onCreate() {
		super.onCreate();
		
		// Installs a VM policy with no detections or penalties, replacing any policy set before
		// it.
		StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
		
		registerActivityLifecycleCallbacks(new AppBasicCallbacks());

		application = EventEdgeApplication.this;

		// Storage must be ready before the preference and database reads later in this method.
		initDB (this);

		// A failure in either key setup is only logged, and start-up continues.
		try {
			AES256Cipher.initKey(); // This is should be call before using AES256Cipher methods
		} catch (IOException e) {
			e.printStackTrace();
		}
		try {
			RSAEncryption.initKey(); // This is should be call before using RSAEncryption methods
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		
		// In debug the saved server_url may be absent, leaving CONFIG_URL null.
		if(isInDebug){
			//This is used to over ride while testing
			UrlUtil.CONFIG_URL = SharedPreferenceUtil.getString("server_url",null);
		}else{
			//This is live one
			UrlUtil.CONFIG_URL = getString(R.string.config_url);
			//Register for push notifications
			registerToParseService(this);
		}

		PACKAGE_NAME = getPackageName();
		APP_NAME = getString(uk.co.senab.photoview.R.string.app_name);

		threadPool = ThreadPool.getNewIntance(2);
		imageHandler = new RemoteBitmapHandler();

		FlurryAgent.setReportLocation(true);
		FlurryAgent.setLogEnabled(false);

		// Load URL mappings to various sections.
		UrlUtil.loadURLs(this);

		// The last selected event is restored only if its id is non-empty and EventDAO still has
		// that event; otherwise the per-event statics stay at their defaults.
		String val = SharedPreferenceUtil.getString("current_event_id", null);
		if(!TextUtils.isEmpty(val)) {
			if (EventDAO.isEventExist(val)) {
				setCurrentEvent(val);
				AppUtil.setUpResource(this);
			}
		}
		AnalyticsUtil.initAmplitude(this, this);

		// initSettings runs on its own thread and is not awaited, so it may still be running after
		// onCreate returns.
		new Thread(new Runnable() {

			@Override
			public void run() {
				AppUtil.initSettings();
			}
		}).start();
		
		
		// Each path is assigned only while null, so a value set earlier in the process is kept.
		if(rootDir == null){
			rootDir = getFilesDir() + "/";
		}
		
		if(tmpFileUrl == null){			
			tmpFileUrl = getFilesDir()+File.separator+".tmp"+File.separator;
			File tmpFile = new File(tmpFileUrl);
			if(!tmpFile.exists())
				tmpFile.mkdirs();
		}
		
		if(downloadFileUrl == null){
			downloadFileUrl = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)+File.separator;
		}

		// If the package lookup fails, versionName stays null.
		try {
			versionName = "V " + getPackageManager().getPackageInfo(getPackageName(),0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}

		//volley initialisation
        requestQueue = Volley.newRequestQueue(this);
        
        mImageLoader = new SimpleImageLoader(this, null, null);
		
        DiskLruBasedCache.ImageCacheParams cacheParams = new DiskLruBasedCache.ImageCacheParams(this,IMAGE_CACHE_DIR);
        cacheParams.setMemCacheSizePercent(0.25f);
        // Replaces the loader created above with one backed by the thumbs disk cache and a memory
        // cache share of 0.25.
        mImageLoader = new SimpleImageLoader(this, null, cacheParams);
    
		
		/* Estimote beacon manager */
		beaconManager = new BeaconManager(this);
		beaconManager.setForegroundScanPeriod(5000, 5000);
		
		// Enabling debug logs in Estimote lib.
		L.enableDebugLogging(isInDebug);
    	
    	FontManager.init(getAssets());

		TwitterAuthActivity.init(this);
	}
	
	/**
	 * Passes the static application field, so it hands over null if called before onCreate has
	 * run.
	 */
	public static void initAmplitude(Context context){
		AnalyticsUtil.initAmplitude(context, application);
	}

	/**
	 * The first non-empty name is cached until setCurrentEvent changes the event.
	 */
	public static String getEventName(String eventId) {
		if (TextUtils.isEmpty(EVENT_NAME)) {
			EVENT_NAME = EventDAO.getEventName(eventId);
		}
		return EVENT_NAME;
	}

	/**
	 * Routes an opened OneSignal notification by its additional data: stacked notifications are
	 * checked first and judged by their first entry, then a single conversation, then an event
	 * message; no data, or data with none of these keys, opens nothing.
	 */
	private static class AppNotificationOpenedHandler implements OneSignal.NotificationOpenedHandler {

		Context context;

		AppNotificationOpenedHandler(Context ctx) {
			context = ctx;
		}

		@Override
		public void notificationOpened(OSNotificationOpenResult result) {
			JSONObject data = result.notification.payload.additionalData;
			if (data == null ) {
				return;
			}
			try {
				// A stacked conversation uses redirect policy 28 and a stacked event message
				// policy 9, the same values as the unstacked branches below.
				if (data.has(EventEdgeApplication.PUSH_EXTRA_STACKED_NOTIFICATION)) {
					JSONArray jsonArray = data.getJSONArray(EventEdgeApplication.PUSH_EXTRA_STACKED_NOTIFICATION);
					JSONObject jsonObject = jsonArray.getJSONObject(0);
					if (jsonObject.has(EventEdgeApplication.PUSH_EXTRA_CONVERSATION)) {
						Intent intent = null;
						JSONObject conversation = jsonObject.optJSONObject(EventEdgeApplication.PUSH_EXTRA_CONVERSATION);
						// Open a single conversation only if every stacked message comes from the same profile
						int profileId = conversation.optInt("from_profile_id", -1);
						// Example: entries from profiles 7 and 7 keep profileId 7, so
						// REDIRECT_DETAIL_ID is "7"; 7 and 9 set it to -1 and no detail id is
						// added. The loop starts at index 0, so a first entry lacking
						// from_profile_id starts at -1, reads 0 and also ends at -1.
						for (int i = 0; i < jsonArray.length(); i++) {
							// An entry without a conversation or from_profile_id reads as 0, which
							// counts as a different sender.
							JSONObject entry = jsonArray.optJSONObject(i);
							JSONObject entryConversation = entry != null ? entry.optJSONObject(EventEdgeApplication.PUSH_EXTRA_CONVERSATION) : null;
							int pid = entryConversation != null ? entryConversation.optInt("from_profile_id") : 0;
							if (profileId != pid) {
								profileId = -1;
								break;
							}
						}
						intent = new Intent(context, SplashScreen2.class);
						String eventId = conversation.optString("fk_event_id");
						intent.putExtra("eventID", eventId);
						intent.putExtra(EventEdgeApplication.REDIRECT_POLICY, 28);
						// NEW_TASK is required to start an activity from the application context,
						// and CLEAR_TASK replaces any existing task with the splash screen.
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
						if (profileId != -1) {
							intent.putExtra(EventEdgeApplication.REDIRECT_DETAIL_ID, String.valueOf(profileId));
						}
						context.startActivity(intent);
					} else if (jsonObject.has(EventEdgeApplication.PUSH_EXTRA_EVENT_MESSAGE)) {
						Intent intent = null;
						intent = new Intent(context, SplashScreen2.class);
						intent.setAction(Intent.ACTION_MAIN);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
						// The event id is the value stored under event_message itself; an empty
						// value becomes "0".
						String eventId = jsonObject.optString(EventEdgeApplication.PUSH_EXTRA_EVENT_MESSAGE);
						if (TextUtils.isEmpty(eventId)) {
							eventId = "0";
						}
						intent.putExtra("eventID", eventId);
						intent.putExtra(EventEdgeApplication.REDIRECT_POLICY, 9);
						context.startActivity(intent);
					}
				} else if (data.has(EventEdgeApplication.PUSH_EXTRA_CONVERSATION)) {
					String conversationString = data.optString(EventEdgeApplication.PUSH_EXTRA_CONVERSATION);
					// The conversation arrives as a string; every backslash is stripped before
					// parsing it as JSON.
					conversationString = conversationString.replaceAll("\\\\", "");
					JSONObject conversation = new JSONObject(conversationString);
					String profileId = conversation.optString("from_profile_id");
					String eventId = conversation.optString("fk_event_id");
					Intent intent = null;
					intent = new Intent(context, SplashScreen2.class);
					intent.putExtra("eventID", eventId);
					intent.putExtra(EventEdgeApplication.REDIRECT_POLICY, 28);
					// Here the sender id is passed as received, without the single-sender check
					// used for stacked messages.
					if (!TextUtils.isEmpty(profileId)) {
						intent.putExtra(EventEdgeApplication.REDIRECT_DETAIL_ID, profileId);
					}
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
					context.startActivity(intent);
				} else if (data.has(EventEdgeApplication.PUSH_EXTRA_EVENT_MESSAGE)) {
					Intent intent = null;
					intent = new Intent(context, SplashScreen2.class);
					intent.setAction(Intent.ACTION_MAIN);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
					String eventId = data.optString(EventEdgeApplication.PUSH_EXTRA_EVENT_MESSAGE);
					if (TextUtils.isEmpty(eventId)) {
						eventId = "0";
					}
					intent.putExtra("eventID", eventId);
					intent.putExtra(EventEdgeApplication.REDIRECT_POLICY, 9);
					context.startActivity(intent);
				}
			} catch (JSONException e) {
				// Only JSON errors are caught; since each branch starts its activity last, none is
				// started when parsing fails.
				e.printStackTrace();
			}
		}
	}
}
