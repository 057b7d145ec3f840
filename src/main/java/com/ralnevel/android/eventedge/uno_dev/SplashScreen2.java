/*
 * Startup screen that refreshes the server configuration, optionally asks for a language, fetches
 * event data and then sends the user to the event list, the login screen or the dashboard.
 * onCreate prepares the window and either shows a debug config-URL picker or starts SetupSyncTask;
 * the picker's OK button also starts SetupSyncTask. SetupSyncTask calls loadBaseUrlIfChanged in
 * the background, then either goes through language selection (selectedLanguage, then
 * FetchLanguageTask) or calls onLoadUpComplete directly. onLoadUpComplete picks the next screen
 * from stored preferences, or shows an error dialog whose button closes the activity. The task
 * fields are kept so the back key can cancel whichever task is running.
 */
package com.ralnevel.android.eventedge.uno_dev;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.RadioGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.res.ResourcesCompat;

import com.avast.android.dialogs.fragment.SimpleDialogFragment;
import com.avast.android.dialogs.iface.ISimpleDialogListener;
import com.crashlytics.android.Crashlytics;
import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.appstrings.AppStringsDAO;
import com.ralnevel.android.eventedge.dashboard.DashBoardActivity;
import com.ralnevel.android.eventedge.events.EventDAO;
import com.ralnevel.android.eventedge.events.EventListActivity;
import com.ralnevel.android.eventedge.events.SyncEventFragment;
import com.ralnevel.android.eventedge.jfed.R;
import com.ralnevel.android.eventedge.languages.LanguageCode;
import com.ralnevel.android.eventedge.languages.LanguageListActivity;
import com.ralnevel.android.eventedge.languages.LanguagesDAO;
import com.ralnevel.android.eventedge.social.AccountsAPI;
import com.ralnevel.android.eventedge.util.AppUtil;
import com.ralnevel.android.eventedge.util.Constants;
import com.ralnevel.android.eventedge.util.DeviceUtil;
import com.ralnevel.android.eventedge.util.EventPreferenceUtil;
import com.ralnevel.android.eventedge.util.LogUtil;
import com.ralnevel.android.eventedge.util.NetworkUtil;
import com.ralnevel.android.eventedge.util.UrlUtil;
import com.ralnevel.android.http.HttpFileDownload;
import com.ralnevel.android.storage.SharedPreferenceUtil;

import io.fabric.sdk.android.Fabric;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import org.json.JSONObject;

public class SplashScreen2 extends AppCompatActivity implements ISimpleDialogListener {

    /**
     * Created while the activity is constructed, so it posts to the main thread; finishLater uses
     * it to delay finish().
     */
    Handler handler = new Handler();
    /**
     * Running setup task, or null once onLoadUpComplete has run; the back key cancels it.
     */
    private AsyncTask<Void, Void, Boolean> syncTask;
    public static String APP_PIN = "app_pin";
    /**
     * Set by selectedLanguage; the back key cancels it.
     */
    private FetchLanguageTask fetchLanguageTask;
    /**
     * Kept so chooseConfigURL does not stack a second dialog while one is showing; set to null
     * when the dialog is dismissed without OK.
     */
    private AlertDialog serverConfigDialog;
    /**
     * Request code for LanguageListActivity, matched in onActivityResult.
     */
    private static final int REQ_SELECT_LANGUAGE = 110;

    /**
     * Downloads the config JSON only when the server's Last-Modified time is newer than the stored
     * one, then loads URLs through UrlUtil.loadURLs. With checkHTTPHeader false, the result is
     * always that of loadURLs, even if the request failed. With true, it is false unless a new
     * config was saved in this call.
     */
    public static boolean loadBaseUrlIfChanged(Context context, boolean checkHTTPHeader) {
        InputStream is = null;
        int req_code;
        boolean containsWay = false;
        HttpURLConnection urlConnection = null;
        try {
            // A stored value of 0 means no config has been saved yet, so the first fetch gets 10 s
            // to connect and 15 s to read; later fetches get 2.5 s each.
            long defaultModifiedTime = SharedPreferenceUtil.getLong("last-modified:baseurl", 0);

            URL url = new URL(UrlUtil.CONFIG_URL);
            urlConnection = (HttpURLConnection)url.openConnection();
            urlConnection.setConnectTimeout(defaultModifiedTime == 0 ? 10000 : 2500);
            urlConnection.setReadTimeout(defaultModifiedTime == 0 ? 15000 : 2500);
            int responseCode = urlConnection.getResponseCode();
            // Only a 301, 302 or 303 is handled here, and only once: the connection is reopened to
            // the Location header, and a further redirect from that address is not followed by
            // this code.
            if (responseCode != HttpURLConnection.HTTP_OK && (responseCode == HttpURLConnection.HTTP_MOVED_TEMP
                    || responseCode == HttpURLConnection.HTTP_MOVED_PERM
                    || responseCode == HttpURLConnection.HTTP_SEE_OTHER)){
                String newURL = urlConnection.getHeaderField("Location");
                // The first connection is disconnected before it is replaced; the redirected one is
                // closed in the finally block.
                urlConnection.disconnect();
                urlConnection = (HttpURLConnection)new URL(newURL).openConnection();
                urlConnection.setConnectTimeout(defaultModifiedTime == 0 ? 10000 : 2500);
                urlConnection.setReadTimeout(defaultModifiedTime == 0 ? 15000 : 2500);
                System.out.println("Redirect to URL : " + newURL);
            }

            // HttpURLConnection returns 0 when the Last-Modified header is missing. With a stored
            // time of 0, the check 0 < 0 then fails and nothing is downloaded.
            long modifiedTime = urlConnection.getLastModified();
            // Only a strictly newer time counts. A stored 1000 with a server value of 1000 keeps
            // the saved config.
            if (defaultModifiedTime < modifiedTime) {
                req_code = 1;
            } else {
                req_code = 0;
            }
            if (req_code == 1) {
                is = urlConnection.getInputStream();
                StringBuilder sb = new StringBuilder();
                BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
                int c;
                // Reads one character at a time until read() returns -1.
                while ((c = reader.read()) >= 0) {
                    sb.append((char) c);
                }
                // The body and its timestamp are saved only after the whole body is read. A read
                // that fails part way leaves the old timestamp, so the next launch tries again.
                SharedPreferenceUtil.putValue("server-config-data", sb.toString());
                SharedPreferenceUtil.putValue("last-modified:baseurl", modifiedTime);
                SharedPreferenceUtil.save();
                containsWay = true;
            }
        } catch (Exception e) {
            // Any failure, such as a timeout, a bad URL or a missing Location header, is only
            // printed; containsWay stays false.
            e.printStackTrace();
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if(urlConnection != null) {
                try {
                    urlConnection.disconnect();
                } catch (Exception e) {
                }
            }

        }
        // Callers that pass true get false whenever the config was already current, even though
        // loadURLs could still succeed.
        if (checkHTTPHeader) {
            if (containsWay) {
                return UrlUtil.loadURLs(context);
            } else {
                return false;
            }
        } else {
            return UrlUtil.loadURLs(context);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Language resources are reset and applied before super.onCreate and setContentView, so
        // the splash layout inflates with them.
        LanguagesDAO.resetCurrentLanguageCode();
        //load up the resources
        LanguagesDAO.updateResources(getBaseContext(), null);

        super.onCreate(savedInstanceState);

        if (!EventEdgeApplication.isInDebug) {
            // Outside debug builds, FLAG_SECURE stops this window from appearing in screenshots
            // and screen recordings.
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                    WindowManager.LayoutParams.FLAG_SECURE);
        }

        Fabric.with(this, new Crashlytics());
        setContentView(R.layout.splash);

        // Colour the status bar on Lollipop and above
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(ResourcesCompat.getColor(getResources(), R.color.primary_dark, null));
        }

        Bundle b = getIntent().getExtras();
        // An eventID extra on the launching intent makes that event the current one before setup
        // runs.
        if (b != null && b.containsKey("eventID")) {
            EventEdgeApplication.setCurrentEvent(b.getString("eventID"));
        }

        // Log tracking starts only when the stored "key_log_on_off" switch is on; it defaults to
        // off.
        boolean is_required_log = SharedPreferenceUtil.getBoolean("key_log_on_off", false);

        if (is_required_log) {
            LogUtil.startLogTracking();
        }

        if (NetworkUtil.isOnline(this)) {
            // The about page is fetched only when online, and started here without waiting for it.
            downloadAboutFiles();
        }

        DeviceUtil.getDPIofDevice(this);
        // Debug builds without a config URL let the user pick one first
        if (EventEdgeApplication.isInDebug && TextUtils.isEmpty(UrlUtil.CONFIG_URL)) {
            chooseConfigURL();
        } else {
            syncTask = new SetupSyncTask();
            syncTask.execute();
        }
    }

    @Override
    public void onPositiveButtonClicked(int requestCode) {
        finish();
    }

    @Override
    public void onNegativeButtonClicked(int requestCode) {

    }


    @Override
    public void onNeutralButtonClicked(int requestCode) {

    }

    /**
     * Picks the next screen in one of three branches: the stored event needs no login, the app
     * uses pre-login, or login depends on the event. A "log_id" of "0" (the default when none is
     * stored) always leads to the event list. For example, a NoLogin event with log_id "5" opens
     * its dashboard. On failure, the error dialog is shown instead and the splash stays open.
     */
    public void onLoadUpComplete( boolean result ) {
        syncTask = null;
        if( result ) {
            // The login type is looked up for the stored "current_event_id", which can be null if
            // no event was chosen before.
            if( EventDAO.getEventLoginType( SharedPreferenceUtil.getString( "current_event_id", null ) ) == Constants.EventLoginType.NoLogin ) {
                String selectedEventId = SharedPreferenceUtil.getString( "current_event_id", null );
                String archEventId = EventPreferenceUtil.getString( "log_id", String.valueOf( selectedEventId ), "0" );
                if( archEventId.equals( "0" ) ) {
                    startActivity( new Intent( this, EventListActivity.class ) );
                } else if (EventEdgeApplication.singleEvent) {
                    gotoDashboard(selectedEventId);
                } else {
                    if (!TextUtils.isEmpty(selectedEventId)) {
                        gotoDashboard(selectedEventId);
                    } else {
                        startActivity(new Intent(this, EventListActivity.class));
                    }
                }
            } else {
                if( EventEdgeApplication.appLoginType == Constants.AppLoginType.Pre ) {
                    // Read with "-1" where other calls pass an event ID, so this flag is not tied
                    // to the selected event.
                    boolean logged_in = EventPreferenceUtil.getBoolean( "logged_in", "-1" );
                    if( !logged_in ) {
                        String selectedEventId = SharedPreferenceUtil.getString( "current_event_id", null );
                        // Users who are not logged in go to LoginActivity, which receives the
                        // stored event ID, possibly null.
                        startActivity( LoginActivity.getIntent( this, Constants.AppLoginType.Pre, Constants.TransitionFrom.SplashScreen, selectedEventId ));
                    } else {
                        String selectedEventId = SharedPreferenceUtil.getString( "current_event_id", null );
                        if( !TextUtils.isEmpty( selectedEventId ) ) {
                            String archEventId = EventPreferenceUtil.getString( "log_id", String.valueOf( selectedEventId ), "0" );
                            if( archEventId.equals( "0" ) ) {
                                startActivity( new Intent( this, EventListActivity.class ) );
                            } else {
                                gotoDashboard(selectedEventId);
                            }
                        } else {
                            startActivity( new Intent( this, EventListActivity.class ) );
                        }
                    }
                } else {
                    String selectedEventId = SharedPreferenceUtil.getString( "current_event_id", null );
                    // The event list is shown when no event is stored, or when the stored event
                    // requires login and the user is not logged in to it.
                    if( TextUtils.isEmpty( selectedEventId ) || ( EventDAO.getEventLoginType( selectedEventId ) == Constants.EventLoginType.LoginRequired && !EventPreferenceUtil.getBoolean( "logged_in", selectedEventId ) ) ) {
                        startActivity( new Intent( this, EventListActivity.class ) );
                    } else {
                        String archEventId = EventPreferenceUtil.getString( "log_id", String.valueOf(selectedEventId), "0" );
                        if( archEventId.equals( "0" ) ) {
                            startActivity( new Intent( this, EventListActivity.class ) );
                        } else if (EventEdgeApplication.singleEvent) {
                            gotoDashboard(selectedEventId);
                        } else {
                            if (!TextUtils.isEmpty(selectedEventId)) {
                                gotoDashboard(selectedEventId);
                            } else {
                                startActivity(new Intent(this, EventListActivity.class));
                            }
                        }
                    }
                }
            }
            // The splash is closed only on success, and after a delay, so the new activity has
            // started before this one finishes.
            finishLater();
        } else {
            showInternetError();
        }
    }

    /**
     * Sets the current event before AppUtil.setUpResource, which depends on it, then opens the
     * dashboard.
     */
    public void gotoDashboard(String eventid) {
        EventEdgeApplication.setCurrentEvent(eventid);
        AppUtil.setUpResource(this);//EventId has been set up.So setup the resources
        Intent intent = new Intent( this, DashBoardActivity.class );
        intent.putExtra( "ARG_FROM_SPASH_SCREEN", true );
        Bundle extras = getIntent().getExtras();
        // Launch extras are forwarded only if they contain "redirect_policy" and the activity was
        // not relaunched from recents. Removing the key afterwards stops a later call from
        // forwarding it again.
        if( extras != null && ( getIntent().getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY ) == 0 ) {
            if( extras.containsKey( "redirect_policy" ) ) {
                intent.putExtras( extras );
                getIntent().removeExtra( "redirect_policy" );
            }

        }
        startActivity( intent );
    }

    private void finishLater(){
        // 300 ms delay on the main-thread handler; a back press during that time does not cancel
        // it.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        }, 300);
    }

    private void downloadAboutFiles(){
        // The file is saved under the same name, "mainabout.html", that is appended to
        // STATIC_PAGE_URL.
        new HttpFileDownload(UrlUtil.STATIC_PAGE_URL + "mainabout.html",SplashScreen2.this,"mainabout.html").start();
    }

    public void showInternetError(){
        // Title comes from resources; message and button text are looked up by numeric IDs in
        // AppStringsDAO.
        SimpleDialogFragment.SimpleDialogBuilder sb = SimpleDialogFragment.createBuilder(this,getSupportFragmentManager());
        sb.setTitle(R.string.application_name).setMessage(AppStringsDAO.getAppString(this, 1021))
                .setPositiveButtonText(AppStringsDAO.getAppString(this, 1001))
                .setCancelable(false);
        // Not cancelable, so the only way out is the positive button. showAllowingStateLoss is
        // used because this can run from a task callback after the activity's state has been
        // saved, and the isFinishing check skips a closing activity.
        if (!isFinishing())
            sb.showAllowingStateLoss();

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Cancelling with interrupt means AsyncTask will not call onPostExecute, so no navigation
        // happens after back is pressed.
        if( keyCode == KeyEvent.KEYCODE_BACK ) {
            if( syncTask != null ) {
                syncTask.cancel(true);
            }
            if( fetchLanguageTask != null ) {
                fetchLanguageTask.cancel(true);
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    private void chooseConfigURL() {
        // A dialog that is already showing is left as it is.
        if (serverConfigDialog != null && serverConfigDialog.isShowing()) {
            return;
        }

        final View layout = LayoutInflater.from(SplashScreen2.this).inflate(R.layout.choose_config_detail, null);
        final RadioGroup radioGroup = (RadioGroup) layout.findViewById(R.id.configUrlGroup);
        final EditText edCustomConfig = (EditText) layout.findViewById(R.id.editConfigUrl);
        final EditText edProjectNumber = (EditText) layout.findViewById(R.id.editProjectNumber);
        final EditText edPhoneAPPID = (EditText) layout.findViewById(R.id.editAppId);
        // These fields are hidden but still filled and saved when OK is pressed.
        edProjectNumber.setVisibility(View.GONE);
        edPhoneAPPID.setVisibility(View.GONE);

        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // "Other" fills resource defaults and lets the user edit them; the two preset
                // choices fill fixed values and lock the fields.
                if (checkedId == R.id.serverOther) {
                    edCustomConfig.setText(getString(R.string.config_url));
                    edCustomConfig.setEnabled(true);
                    edCustomConfig.requestFocus();
                    edProjectNumber.setText(getString(R.string.parse_application_id));
                    edProjectNumber.setEnabled(true);
                    edPhoneAPPID.setText(getString(R.string.parse_client_key));
                    edPhoneAPPID.setEnabled(true);
                } else if (checkedId == R.id.serverPost) {
                    edCustomConfig.setEnabled(false);
                    edProjectNumber.setEnabled(false);
                    edPhoneAPPID.setEnabled(false);
                    edCustomConfig.setText("https://config-host.example/server_configs/dev-localization_post-server-config.json");
                    edProjectNumber.setText("POST_SERVER_PROJECT_NUMBER");
                    edPhoneAPPID.setText("POST_SERVER_ONESIGNAL_APP_ID");
                } else if (checkedId == R.id.serverPre) {
                    edCustomConfig.setEnabled(false);
                    edProjectNumber.setEnabled(false);
                    edPhoneAPPID.setEnabled(false);
                    edCustomConfig.setText("https://config-host.example/server_configs/dev-localization-server-config.json");
                    edProjectNumber.setText("PRE_SERVER_PROJECT_NUMBER");
                    edPhoneAPPID.setText("PRE_SERVER_ONESIGNAL_APP_ID");
                }
            }
        });
        // check() fires the listener above, which overwrites all three fields with the preset for
        // that option.
        radioGroup.check(SharedPreferenceUtil.getInt("server_id", R.id.serverOther));
        // Restored after check() so previously saved values replace the preset text the listener
        // just wrote.
        edCustomConfig.setText(SharedPreferenceUtil.getString("server_url", getString(R.string.config_url)));
        edProjectNumber.setText(SharedPreferenceUtil.getString("onesignal_project_number", getString(R.string.parse_application_id)));
        edPhoneAPPID.setText(SharedPreferenceUtil.getString("onesignal_app_id", getString(R.string.parse_client_key)));

        serverConfigDialog = new AlertDialog.Builder(this)
                .setView(layout)
                .setTitle(R.string.application_name)
                .setCancelable(true)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The trimmed URL becomes the global config URL used by
                        // loadBaseUrlIfChanged. All four values are saved so the dialog opens with
                        // them next time.
                        UrlUtil.CONFIG_URL = edCustomConfig.getText().toString().trim();
                        SharedPreferenceUtil.putValue("server_url", UrlUtil.CONFIG_URL);
                        final int checkedId = radioGroup.getCheckedRadioButtonId();
                        SharedPreferenceUtil.putValue("server_id", checkedId);
                        SharedPreferenceUtil.putValue("onesignal_project_number", edProjectNumber.getText().toString().trim());
                        SharedPreferenceUtil.putValue("onesignal_app_id", edPhoneAPPID.getText().toString().trim());
                        SharedPreferenceUtil.save();

                        // The setup task starts only after the settings are committed.
                        syncTask = new SetupSyncTask();
                        syncTask.execute();

                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancel, back or tapping outside closes the splash without running setup.
                        finish();
                        serverConfigDialog = null;
                    }
                })
                .create();

        serverConfigDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                finish();
                serverConfigDialog = null;
            }
        });

        serverConfigDialog.show();
    }

    /**
     * Background setup. A selectedLang of 0 means no language has been chosen yet.
     */
    private class SetupSyncTask extends AsyncTask<Void, Void, Boolean> {

        private int selectedLang;
        private boolean hasMultiLang;
        private JSONObject languageResponse;

        @Override
        protected void onPreExecute() {
            // Read on the UI thread before doInBackground, which depends on it.
            selectedLang = SharedPreferenceUtil.getInt("selected_language", 0);
        }

        @Override
        protected Boolean doInBackground(Void... params) {

            // With false, the result is that of loadURLs even when nothing was downloaded.
            boolean result = loadBaseUrlIfChanged(getApplicationContext(), false);
            hasMultiLang = SharedPreferenceUtil.getBoolean("multi_lang", false);
            // Offline, nothing is fetched; the 1.5 s sleep keeps the splash on screen.
            if (!NetworkUtil.isOnline(SplashScreen2.this)) {
                try {
                    Thread.sleep(1500);
                } catch (Exception ignored) {
                }
            } else {

                // The language list is fetched only for multi-language setups without a chosen
                // language. Otherwise events are fetched for the chosen language, and 0 becomes
                // "1".
                if( hasMultiLang && selectedLang == 0 ) {
                    languageResponse = AccountsAPI.getSupportedLanguages();
                    // The list is saved only on code 200. Otherwise onPostExecute reads whatever
                    // languages were saved earlier.
                    if( languageResponse.optInt( "code" ) == 200 ) {
                        LanguagesDAO.saveLanguagesMaster( languageResponse );
                    }
                } else {
                    EventDAO.fetchAndSaveEvents(String.valueOf(selectedLang == 0 ? 1 : selectedLang));
                }
            }

            // Login settings are fetched only when an event ID is set and no language is chosen,
            // so "0" is always the language passed.
            if( !TextUtils.isEmpty( EventEdgeApplication.EVENT_ID ) && selectedLang == 0 ){
                EventDAO.fetchAndSaveLoginSettings( EventEdgeApplication.EVENT_ID , String.valueOf( selectedLang ) );
            }

            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Same test as doInBackground. Exactly one language is chosen automatically; zero,
            // null or several languages open the list screen.
            if( hasMultiLang && selectedLang == 0 ) {
                List<LanguageCode> languages = LanguagesDAO.getLanguages( null );
                if( languages != null && languages.size() == 1 )  {
                    int newSelectedLang = (int) languages.get( 0 ).id;
                    selectedLanguage( newSelectedLang );
                } else {
                    Intent intent = new Intent( SplashScreen2.this, LanguageListActivity.class );
                    startActivityForResult( intent, REQ_SELECT_LANGUAGE );
                }
            } else {
                // When a language-change reload is pending, SyncEventFragment takes over and
                // onLoadUpComplete is not called here.
                if( SharedPreferenceUtil.getBoolean( "key_reload_for_lang_change", false ) ) {
                    SyncEventFragment.show( SplashScreen2.this, String.valueOf( EventEdgeApplication.EVENT_ID ) );
                } else {
                    onLoadUpComplete(result);
                }
            }

        }

    }

    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent data ) {
        super.onActivityResult(requestCode, resultCode, data);

        // OK with data applies the chosen language, defaulting to ID 1; OK with null data does
        // nothing; any other result closes the splash.
        if( requestCode == REQ_SELECT_LANGUAGE ) {
            if( resultCode == Activity.RESULT_OK ) {
                if( data != null ) {
                    int newSelectedLangId = data.getIntExtra( "extra_selected_lang", 1 );
                    selectedLanguage( newSelectedLangId );
                }
            } else {
                finish();
            }
        }

    }

    /**
     * Saves the choice globally, and for the event too when the app has a single event, then
     * fetches events in that language.
     */
    private void selectedLanguage( int newSelectedLangId ) {
        SharedPreferenceUtil.putValue( "selected_language", newSelectedLangId );
        SharedPreferenceUtil.save();
        if( EventEdgeApplication.singleEvent ) {
            EventPreferenceUtil.savePreference( "language_id", newSelectedLangId, EventEdgeApplication.EVENT_ID );
        }
        fetchLanguageTask = new FetchLanguageTask();
        fetchLanguageTask.execute( newSelectedLangId );
    }

    /**
     * Fetches events for the given language ID; the returned status is 200 on success.
     */
    private class FetchLanguageTask extends AsyncTask<Integer, Void, Integer> {

        @Override
        protected Integer doInBackground( Integer... params ) {
            return EventDAO.fetchAndSaveEvents( String.valueOf( params[ 0 ] ) );
        }

        @Override
        protected void onPostExecute( Integer integer ) {
            super.onPostExecute( integer );
            // Any status other than 200 counts as failure, so onLoadUpComplete shows the error
            // dialog.
            onLoadUpComplete( integer == 200 );
        }

    }
}
