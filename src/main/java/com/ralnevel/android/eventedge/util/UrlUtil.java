/*
 * Holds the app's server and analytics addresses as static fields and fills them, along with
 * several application-wide flags and stored preferences, from a JSON configuration kept in shared
 * preferences under "server-config-data". loadURLs first reads the "ee" object for the base URL,
 * sync interval, encryption, access code, login type, language mode, event id, theme color and
 * scan flag. It then reads the "analytics" object for analytics endpoints and keys. The non-final
 * statics keep their defaults, or stay null, until loadURLs has run.
 */
package com.ralnevel.android.eventedge.util;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;

import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.jfed.R;
import com.ralnevel.android.storage.SharedPreferenceUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handler for handling URLs
 */
public class UrlUtil {
    /**
     * Null until loadURLs reads "ee.url"; optString yields an empty string when that key is
     * absent.
     */
    public static String EE_BASE_URL;
    public static String CONFIG_URL;
    public static final String URL_WEBSERVICES = "webservices/post/index.php";
    public static String RSS_URL = "uploads/rss/";
    public static final String URL_IMG_UPLOAD = "webservices/account/imageupload.php";

    /*Analytics urls and keys*/
    public static String ANALYTICS_REG_URL;
    /**
     * These three are set only when a non-empty "analytics" object exists, each built as the
     * analytics base url plus a string resource path.
     */
    public static String ANALYTICS_UPLOAD_URL;
    public static String ANALYTICS_VERIFY_KEY_URL;
    /**
     * Stays empty unless the configuration supplies a non-empty app_key, so an empty value never
     * overwrites an earlier one.
     */
    public static String ANALYTICS_APP_KEY = "";
    /**
     * Unlike the app key, this is overwritten whenever an analytics block exists, even with an
     * empty string.
     */
    public static String AMPLITUDE_KEY = "";


    /*Configuration urls*/
    public static String YELP_URL = "https://api.yelp.com/";

    public static String STATIC_PAGE_URL = "https://www.conference-app.example/devices/";

    /*Live Feature urls*/
    public static String LIVE_FEATURE_WEB_URL = "new_ee/live/device/access_code.php";
    public static String MODULE_LIVE_FEATURE_WEB_URL = "new_ee/live/device/agenda_list.php";
    public static String QUERY_LOG_COMPRESSED = "webservices/sync/";


    /**
     * Loading product specific server urls from server-config-data key from shared preference
     * @return True if configuration successfully loaded, False otherwise.
     */
    public static boolean loadURLs(Context context){
        JSONObject jsonOb;
        JSONObject innerOb;
        // Only a missing or empty "ee" block turns this false; the analytics block never affects
        // the result.
        boolean loaded = true;

        try {

            // With no stored configuration the empty default makes the JSONObject constructor
            // throw JSONException, which returns false below.
            jsonOb = new JSONObject(SharedPreferenceUtil.getString("server-config-data", ""));
            // An empty object such as "{}" returns false before any static or preference is
            // touched.
            if (jsonOb.length() <= 0) {
                return false;
            }
            innerOb = jsonOb.optJSONObject("ee");
            if (innerOb != null && innerOb.length() > 0) {
                EE_BASE_URL = innerOb.optString("url");
                if (EventEdgeApplication.isInDebug){
                    System.out.println(">>>>CONFIG "+innerOb.toString());
                }
                if(innerOb.has("sync_interval")){
                    // Stored in milliseconds: a configured 30 becomes 30 * 60000 = 1,800,000; a
                    // non-numeric value falls back to 15 minutes.
                    SharedPreferenceUtil.putValue("sync_interval", innerOb.optLong("sync_interval",15)*60000);
                    SharedPreferenceUtil.save();
                }
                //Get encryption type
                EventEdgeApplication.encrptd = CommonUtil.toBoolean(innerOb.optString("encryption", "0"));
                // Saved only when non-empty, so a previously stored access code survives a
                // configuration without one.
                if(innerOb.has("access_code") && !TextUtils.isEmpty(innerOb.optString("access_code"))){
                    SharedPreferenceUtil.putValue("access_code",innerOb.optString("access_code"));
                    SharedPreferenceUtil.save();
                }

                //Set app login type. By default app is post login
                if(innerOb.optString("login_type").equals(Constants.Api.SignUp.APP_LOGIN_PRE)){
                    EventEdgeApplication.appLoginType = Constants.AppLoginType.Pre;
                } else {
                    EventEdgeApplication.appLoginType = Constants.AppLoginType.Post;
                }
                //Set multi-lang info
                SharedPreferenceUtil.putValue("multi_lang", innerOb.optInt("multi_lang") == 1);
                SharedPreferenceUtil.save();

                //Single event scenario check
                if(innerOb.has("event_id") || innerOb.has("android_event_id")){
                    EventEdgeApplication.singleEvent = true;
                    //Get Event Id
                    String evId = innerOb.optString("event_id");
                    if(TextUtils.isEmpty(evId)){
                        evId = innerOb.optString("android_event_id");
                    }
                    //Logout incase different event is loaded
                    String curEv = SharedPreferenceUtil.getString("current_event_id",null);
                    // The logout runs before setCurrentEvent, and only when a different event was
                    // stored; a null stored id skips it.
                    if(curEv != null && !curEv.equals(evId)){
                        CommonsDAO.logoutFromEventList(context);
                    }
                    EventEdgeApplication.setCurrentEvent(evId);
                } else {
                    EventEdgeApplication.singleEvent = false;
                }
                //Set App color for single theme apps
                ThemeUtil.appColor = GraphicsUtil.parseColor(innerOb.optString("app_color"), Color.WHITE);
                //Scan Event
                try {
                    // Wrapped separately so a failing scan flag sets false instead of aborting the
                    // rest of the load.
                    EventEdgeApplication.scanEvent = CommonUtil.toBoolean(innerOb.optString("scan_event"));
                }catch (Exception e){
                    e.printStackTrace();
                    EventEdgeApplication.scanEvent = false;
                }
            } else {
                // The analytics block below is still processed even though the method will report
                // failure.
                loaded = false;
            }

            /*Get Analytics configuration*/
            JSONObject analyticsInfo = jsonOb.optJSONObject("analytics");
            if(analyticsInfo != null && analyticsInfo.length() > 0){
                String url = analyticsInfo.optString("url");
                ANALYTICS_REG_URL = url + context.getString(R.string.analytics_reg_url);
                ANALYTICS_UPLOAD_URL = url + context.getString(R.string.analytics_upload_url);
                ANALYTICS_VERIFY_KEY_URL = url + context.getString(R.string.analytics_verify_key_url);
                if(!TextUtils.isEmpty(analyticsInfo.optString("app_key"))){
                    ANALYTICS_APP_KEY = analyticsInfo.optString("app_key");
                }
                // Both keys are assigned before initAmplitude is called.
                AMPLITUDE_KEY = analyticsInfo.optString("amplitude_key");
                //Register amplitude SDK
                EventEdgeApplication.initAmplitude(context);
            }
            //Register push SDK. Disabling registration for all other environments other than debug
            if(EventEdgeApplication.isInDebug) {
                EventEdgeApplication.registerToParseService(context);
            }
        } catch (JSONException e) {
            return false;
        }
        return  loaded;
    }
}
