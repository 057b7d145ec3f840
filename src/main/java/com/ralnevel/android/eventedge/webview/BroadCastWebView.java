package com.ralnevel.android.eventedge.webview;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * The web view of the broadcast screen (layout webview_broadcast), whose HTML5 videos can go full
 * screen through VideoEnabledWebChromeClient.
 */
public class BroadCastWebView extends WebView {

    public BroadCastWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
