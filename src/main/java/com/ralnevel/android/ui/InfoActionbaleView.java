/*
 * Inflates one tappable row for a contact detail, picking its icon from a numeric tag-type string
 * and storing type, identifier and title as tags on the row's layout. One shared click listener
 * reads those tags back and routes by type: email to a mail app, phone to the dialer, address to a
 * map app or a web map, and social or website entries to the in-app web view. The static fields
 * hold a context only during one build or one click.
 */
package com.ralnevel.android.ui;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.ralnevel.android.analytics.api.AnalyticsUtil;
import com.ralnevel.android.eventedge.jfed.R;
import com.ralnevel.android.eventedge.webview.WebViewActivityNew;

/**
 * Builds contact-info rows; all state is static, and each click uses the context of the clicked
 * row.
 */
public class InfoActionbaleView {
    private static String value;
    private static LinearLayout mainLayout;
    private static ImageView iconView;
    private static TextView title;
    private static View view;
    private static Context context;

    /**
     * name becomes the visible text, and tagIdentifier is what a click acts on, such as a number,
     * address or URL; a tagType matching no branch gets no icon set here.
     */
    public static View getActionbaleView(Context ctx, String name, String tagType, String tagIdentifier, String tagTitle) {
        context = ctx;
        value = name;
        LayoutInflater inflater = LayoutInflater.from(context);
        view = inflater.inflate(R.layout.info_iconable_item_1, null);
        title = view.findViewById(R.id.txt_title);
        iconView = view.findViewById(R.id.icon);
        mainLayout = view.findViewById(R.id.mainLayout);
        if (tagType.equals("17")) {
            iconView.setImageResource(R.drawable.info_twitter_icon);
        }
        else if (tagType.equals("15")) {
            iconView.setImageResource(R.drawable.info_facebook_icon);
        }
        else if (tagType.equals("16")) {
            iconView.setImageResource(R.drawable.info_linkedin_icon);
        }
        else if (tagType.equals("18")) {
            iconView.setImageResource(R.drawable.info_g_plus_icon);
        }
        else if (tagType.equals("2")) {
            iconView.setImageResource(R.drawable.info_email_icon);
        }
        else if (tagType.equals("3")) {
            iconView.setImageResource(R.drawable.info_phone_icon);
        }
        else if (tagType.equals("14")) {
            iconView.setImageResource(R.drawable.info_address_icon);
        }
        else if (tagType.equals("4")) {
            iconView.setImageResource(R.drawable.info_website_icon);
        }

        title.setText(value);
        // The tags travel with the view, so each row carries its own data even though the listener
        // is one shared static instance.
        mainLayout.setTag(R.id.key_tag_type, tagType);
        mainLayout.setTag(R.id.key_tag_id, tagIdentifier);
        mainLayout.setTag(R.id.key_tag_title, tagTitle);
        mainLayout.setOnClickListener(info_tag_clickListener);

        // Copying the view out before nulling the statics lets it be returned while the class
        // stops referencing the caller's context and the inflated views.
        View result = view;
        view = null;
        title = null;
        iconView = null;
        mainLayout = null;
        context = null;
        return result;
    }

    private static View.OnClickListener info_tag_clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            FlurryAgent.logEvent("AttendeeContactInfoTouchedNum");
            AnalyticsUtil.logEvent("AttendeeContactInfoTouchedNum");

            String tagType = (String) view.getTag(R.id.key_tag_type);
            String tagId = (String) view.getTag(R.id.key_tag_id);
            String tagTitle = (String) view.getTag(R.id.key_tag_title);
            // The helpers read the static context, which getActionbaleView nulled, so it is
            // refilled from the clicked view here and nulled again at the end; a type outside the
            // listed cases does nothing.
            context = view.getContext();
            
            switch (tagType) {
                case "2":
                    openEmail(tagId);
                    break;
                case "3":
                    openDialer(tagId);
                    break;
                case "14":
                    openAddress(tagId, tagTitle);
                    break;
                case "4":
                    openLink(tagId);
                    break;
                case "5":
                case "17":
                    String twitterURL = "";
                    // For "@name" the "@" is removed and the rest fills the handle URL template;
                    // any other identifier loses its first character and fills the search URL
                    // template.
                    if (tagId.startsWith("@")) {
                        String handle = tagId.replaceFirst("@", "");
                        twitterURL = context.getString(R.string.twitter_handle_url, handle);
                    }
                    else {
                        twitterURL = context.getString(R.string.twitter_search_url, tagId.substring(1, tagId.length()));
                    }
                    openLink(twitterURL);
                    break;
                case "15":
                    openLink(tagId);
                    break;
                case "16":
                    openLink(tagId);
                    break;
                case "18":
                    openLink(tagId);
                    break;
            }
            context = null;
        }
    };

    /**
     * Tries an installed app first; resolveActivity returns null when none can handle the parsed
     * URI, and then the web map page opens in the in-app web view with desc passed along. Any
     * exception, including a failed start, is printed and swallowed.
     */
    private static void openAddress(String address, String desc) {
        try {
            Intent mapIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(address));
            if (mapIntent.resolveActivity(context.getPackageManager()) != null) {
                context.startActivity(
                        new Intent(Intent.ACTION_VIEW, Uri.parse(address)));
            }
            else {
                // The query after the "=" is used; for "geo:0,0?q=Main St" the URL ends in
                // "?q=Main St". An address without "=" is used whole.
                String url = "https://www.google.com/maps?q=" + address.substring(address.indexOf("=") + 1) ;
                context.startActivity(WebViewActivityNew.getIntent(context, url, desc, true));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void openLink(String link) {
        context.startActivity(WebViewActivityNew.getIntent(context, link, null, true));
    }

    /**
     * ACTION_DIAL only opens the dialer with the number filled in, so the user still places the
     * call; with no app to handle it the exception is printed and nothing opens.
     */
    private static void openDialer(String phone) {
        Intent intent = new Intent(Intent.ACTION_DIAL);
        intent.setData(Uri.parse("tel:" + phone));
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * ACTION_SENDTO with a mailto: URI limits the choice to apps that send email, with the address
     * prefilled as recipient.
     */
    private static void openEmail(String email) {
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.setData(Uri.parse("mailto:" + email));
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }
}
