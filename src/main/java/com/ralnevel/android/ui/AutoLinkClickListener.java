package com.ralnevel.android.ui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;

import com.ralnevel.android.eventedge.jfed.R;
import com.ralnevel.android.eventedge.webview.WebViewActivityNew;

/**
 * Opens a custom field's value by its field type, read from the clicked view's tags
 * R.string.tag_type and R.string.tag_url: e-mail ("2"), phone ("3"), address ("14"), and any
 * other type as a link in the in-app web view.
 */
public class AutoLinkClickListener implements View.OnClickListener {
    private Context context;
    private String url;
    private String label;

    /**
     * @param url   used when the view has no R.string.tag_url tag; may be null
     * @param label title of the web view
     */
    public AutoLinkClickListener(Context context, String url, String label) {
        this.context = context;
        this.url = url;
        this.label = label;
    }

    @Override
    public void onClick(View v) {
        String type = (String) v.getTag(R.string.tag_type);
        String value = (String) v.getTag(R.string.tag_url);
        if (value == null) {
            value = url;
        }
        if (TextUtils.isEmpty(value)) {
            return;
        }
        try {
            if ("2".equals(type)) {
                Intent intent = new Intent(Intent.ACTION_SENDTO);
                intent.setData(Uri.parse("mailto:" + value));
                context.startActivity(intent);
            } else if ("3".equals(type)) {
                Intent intent = new Intent(Intent.ACTION_DIAL);
                intent.setData(Uri.parse("tel:" + value));
                context.startActivity(intent);
            } else if ("14".equals(type)) {
                // A map app if there is one, else Google Maps in the web view.
                Intent mapIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=" + Uri.encode(value)));
                if (mapIntent.resolveActivity(context.getPackageManager()) != null) {
                    context.startActivity(mapIntent);
                } else {
                    context.startActivity(WebViewActivityNew.getIntent(context,
                            "https://www.google.com/maps?q=" + Uri.encode(value), label, true));
                }
            } else {
                context.startActivity(WebViewActivityNew.getIntent(context, value, label, true));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
