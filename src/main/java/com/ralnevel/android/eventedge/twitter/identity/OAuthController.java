/*
 * Drives an OAuth 1.0a sign-in inside a WebView and spinner it is given. startAuth asks
 * OAuth1aService for a request token and loads the authorise URL. The WebViewClient watches
 * navigations for the callback URL, and onCallback takes oauth_verifier from it and trades it,
 * together with the stored requestToken, for an access token. Both success and failure reach the
 * listener as a result code plus an Intent, with failures using code 1 and the exception under
 * auth_error. requestToken is the state shared between the two steps, so the exchange works only
 * after startAuth has succeeded.
 */
package com.ralnevel.android.eventedge.twitter.identity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterAuthConfig;
import com.twitter.sdk.android.core.TwitterAuthException;
import com.twitter.sdk.android.core.TwitterAuthToken;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.internal.oauth.OAuth1aService;
import com.twitter.sdk.android.core.internal.oauth.OAuthResponse;

/**
 * Runs the OAuth 1.0a sign-in in a WebView: gets a request token, shows the authorise page, catches
 * the callback URL, exchanges the verifier for an access token and reports the token (extras tk,
 * ts, screen_name, user_id) or the error (extra auth_error) to its listener.
 */
public class OAuthController {

    /**
     * Keys of the result Intent; TwitterAuthActivity reads them through these same constants.
     */
    public static final String EXTRA_TOKEN = "tk";
    public static final String EXTRA_TOKEN_SECRET = "ts";
    public static final String EXTRA_SCREEN_NAME = "screen_name";
    public static final String EXTRA_USER_ID = "user_id";
    public static final String EXTRA_AUTH_ERROR = "auth_error";
    /**
     * The code for every failure path; it differs from Activity.RESULT_OK (-1) and RESULT_CANCELED
     * (0).
     */
    static final int RESULT_CODE_ERROR = 1;

    public interface Listener {
        void onComplete(int resultCode, Intent data);
    }

    private final ProgressBar spinner;
    private final WebView webView;
    private final TwitterAuthConfig authConfig;
    private final OAuth1aService service;
    private final Listener listener;
    /**
     * Set only when the request token arrives, and passed back for the access token exchange.
     */
    private TwitterAuthToken requestToken;

    public OAuthController(ProgressBar spinner, WebView webView, TwitterAuthConfig authConfig, OAuth1aService service,
            Listener listener) {
        this.spinner = spinner;
        this.webView = webView;
        this.authConfig = authConfig;
        this.service = service;
        this.listener = listener;
    }

    public void startAuth() {
        service.requestTempToken(new Callback<OAuthResponse>() {
            @Override
            public void success(Result<OAuthResponse> result) {
                // Keeps the request token before loading the page, because the later exchange must
                // present it with the verifier.
                requestToken = result.data.authToken;
                showAuthorizePage(service.getAuthorizeUrl(requestToken));
            }

            @Override
            public void failure(TwitterException exception) {
                handleAuthError(RESULT_CODE_ERROR, new TwitterAuthException("Failed to get request token"));
            }
        });
    }

    public void handleAuthError(int resultCode, TwitterAuthException error) {
        Intent data = new Intent();
        data.putExtra(EXTRA_AUTH_ERROR, error);
        listener.onComplete(resultCode, data);
    }

    private void showAuthorizePage(String authorizeUrl) {
        final String callbackUrl = service.buildCallbackUrl(authConfig);
        // JavaScript is enabled for the authorise page, and form data saving is turned off so the
        // WebView does not keep what is typed there.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setSaveFormData(false);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // A navigation to the callback URL is handled in code and not loaded; the prefix
                // match catches it with any query string.
                if (url.startsWith(callbackUrl)) {
                    onCallback(Uri.parse(url));
                    return true;
                }
                return false;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // This second check stops the load and handles the callback for navigations that
                // reach page start without passing through the override above.
                if (url.startsWith(callbackUrl)) {
                    view.stopLoading();
                    onCallback(Uri.parse(url));
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // The WebView becomes visible only once a page has finished, so the spinner covers
                // the initial load.
                spinner.setVisibility(View.GONE);
                view.setVisibility(View.VISIBLE);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                handleWebViewError(description);
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Cancelling refuses the page that has the certificate error, and the sign-in ends
                // as an error carrying the primary error code.
                handler.cancel();
                handleWebViewError("SSL error " + error.getPrimaryError());
            }
        });
        webView.loadUrl(authorizeUrl);
    }

    private void onCallback(Uri uri) {
        String verifier = uri.getQueryParameter("oauth_verifier");
        // The WebView and spinner are hidden before any result, so they stay hidden whether or not
        // a verifier is present.
        dismissWebView();
        // A callback URL without an oauth_verifier parameter ends the flow as an error and makes
        // no token request.
        if (verifier == null) {
            handleAuthError(RESULT_CODE_ERROR, new TwitterAuthException("Failed to get authorization, no verifier in " + uri));
            return;
        }
        service.requestAccessToken(new Callback<OAuthResponse>() {
            @Override
            public void success(Result<OAuthResponse> result) {
                OAuthResponse response = result.data;
                Intent data = new Intent();
                data.putExtra(EXTRA_SCREEN_NAME, response.userName);
                data.putExtra(EXTRA_USER_ID, response.userId);
                data.putExtra(EXTRA_TOKEN, response.authToken.token);
                data.putExtra(EXTRA_TOKEN_SECRET, response.authToken.secret);
                // Only this path reports RESULT_OK; the listener gets the token, secret, screen
                // name and user id as extras.
                listener.onComplete(Activity.RESULT_OK, data);
            }

            @Override
            public void failure(TwitterException exception) {
                handleAuthError(RESULT_CODE_ERROR, new TwitterAuthException("Failed to get access token"));
            }
        }, requestToken, verifier);
    }

    private void handleWebViewError(String description) {
        dismissWebView();
        // Load and SSL errors share this path: the view is hidden and the description goes into
        // the reported exception.
        handleAuthError(RESULT_CODE_ERROR, new TwitterAuthException("OAuth web view error: " + description));
    }

    /**
     * Hides both the page and the spinner, leaving whatever the host activity shows behind them.
     */
    private void dismissWebView() {
        webView.stopLoading();
        webView.setVisibility(View.GONE);
        spinner.setVisibility(View.GONE);
    }
}
