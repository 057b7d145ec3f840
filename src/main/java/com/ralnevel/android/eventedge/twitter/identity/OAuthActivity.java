/*
 * Runs the Twitter OAuth sign-in web flow inside the app's shared activity frame. onCreate
 * inflates the layout, sets up the top bar according to the "IS_SOCIAL" extra, and then builds an
 * OAuthController. The controller gets the spinner, the web view, the TwitterAuthConfig from the
 * launch intent and an OAuth1aService, and starts immediately. The controller reports back through
 * the Listener callback onComplete, which hands the result to the caller and finishes. A back
 * press is routed through the controller as a cancellation, and spinner visibility survives
 * recreation through the saved-state bundle.
 */
package com.ralnevel.android.eventedge.twitter.identity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.ralnevel.android.eventedge.BaseActivity;
import com.ralnevel.android.eventedge.appstrings.AppStringsDAO;
import com.ralnevel.android.eventedge.jfed.R;
import com.twitter.sdk.android.core.TwitterAuthConfig;
import com.twitter.sdk.android.core.TwitterAuthException;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.internal.TwitterApi;
import com.twitter.sdk.android.core.internal.oauth.OAuth1aService;

public class OAuthActivity extends BaseActivity implements OAuthController.Listener {
    /**
     * Key under which the launching intent must carry the TwitterAuthConfig parcelable that
     * onCreate passes to the controller.
     */
    static final String EXTRA_AUTH_CONFIG = "auth_config";

    private ProgressBar spinner;
    private WebView webView;
    OAuthController oAuthController;
    private View view;
    /**
     * Saved-state key for whether the spinner was visible.
     */
    private static final String STATE_PROGRESS = "progress";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        view=getLayoutInflater().inflate(R.layout.tw__activity_oauth, getMiddleContent());
        Intent launchIntent =  getIntent();
        // With "IS_SOCIAL" true the top bar is hidden; otherwise it gets a title, flipping and a
        // back button.
        if(launchIntent.getBooleanExtra("IS_SOCIAL",false)){
            hideTopBar();
        }else{
            setModuleName(AppStringsDAO.getAppString(this, 1147));
            startFlipping();
            setBackButton();
        }
        spinner = findViewById(R.id.tw__spinner);
        webView = findViewById(R.id.tw__web_view);

        // A fresh start shows the spinner. After recreation it shows only if the saved flag was
        // written, because a missing key reads as false.
        boolean showProgress = true;
        if (savedInstanceState != null) {
            showProgress = savedInstanceState.getBoolean(STATE_PROGRESS, false);
        }
        spinner.setVisibility(showProgress ? View.VISIBLE : View.GONE);

        final TwitterCore twitterCore = TwitterCore.getInstance();
        // A new controller is built on every onCreate, including after recreation, so
        // authorization is started again each time.
        oAuthController = new OAuthController(spinner,  webView,
                (TwitterAuthConfig) getIntent().getParcelableExtra(EXTRA_AUTH_CONFIG),
                new OAuth1aService(twitterCore, new TwitterApi()), this);
        oAuthController.startAuth();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The flag is written only when the spinner is visible, which matches the false default
        // read back in onCreate.
        if (spinner.getVisibility() == View.VISIBLE) {
            outState.putBoolean(STATE_PROGRESS, true);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onBackPressed() {
        // Instead of the default back handling, the controller receives a cancellation with
        // RESULT_CANCELED; the activity does not finish itself here.
        oAuthController.handleAuthError(RESULT_CANCELED,
                new TwitterAuthException("Authorization failed, request was canceled."));
    }

    @Override
    public void onComplete(int resultCode, Intent data) {
        // Passes the controller's result code and data to the caller before closing.
        setResult(resultCode, data);
        finish();
    }

    @Override
    public void onLeftActionButton1Click() {

    }

    @Override
    public void onRightActionButton1Click() {

    }

    @Override
    public void onRightActionButton2Click() {

    }

    @Override
    public void onLeftActionButton2Click() {

    }
}
