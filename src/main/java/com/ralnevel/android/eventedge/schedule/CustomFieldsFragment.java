/*
 * Builds a vertical list of custom-field views for one feature row and keeps its rating widgets in
 * step with a remote rating service. The fragment's arguments give the feature id and row id, and
 * onActivityCreated reads them. setSmallValues then loads field definitions and stored values from
 * CommonsDAO and turns each into a text row, social button, image or rating bar through the static
 * add methods. CheckRatedTask then fetches rating data, stores it locally and refreshes the rating
 * bars. User rating changes go through PostRatingTask, which stores the server reply or an offline
 * record and refreshes the bars again.
 */
package com.ralnevel.android.eventedge.schedule;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.android.volley.ui.NetworkImageView;
import com.ralnevel.android.eventedge.BaseFragment;
import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.jfed.R;
import com.ralnevel.android.eventedge.social.AccountsAPI;
import com.ralnevel.android.eventedge.speakers.ImageViewActivity;
import com.ralnevel.android.eventedge.util.CommonUtil;
import com.ralnevel.android.eventedge.util.CommonsDAO;
import com.ralnevel.android.eventedge.util.GraphicsUtil;
import com.ralnevel.android.eventedge.util.UrlUtil;
import com.ralnevel.android.eventedge.webview.WebViewActivityNew;
import com.ralnevel.android.ui.AutoLinkClickListener;
import com.ralnevel.android.ui.CustomTextView;
import com.ralnevel.android.ui.LinkEnabledTextView;
import com.ralnevel.android.ui.TextLinkClickListener;

import java.util.ArrayList;
import java.util.HashMap;

import org.alexd.jsonrpc.JSONRPCException;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fragment whose whole view is one LinearLayout filled in code; the static add methods are public
 * and take their own context and parent layout, so they do not depend on a fragment instance.
 */
public class CustomFieldsFragment extends BaseFragment {
    private static final String ARG_FEATURE_ID = "feature_id";
    private static final String ARG_ROW_ID = "row_id";
    public static final String TAG = CustomFieldsFragment.class.getSimpleName();
    /**
     * Kept from onCreateView so that setSmallValues, which runs later in onActivityCreated, can
     * inflate rows.
     */
    private LayoutInflater inflater;
    private int featureId;
    private String rowId = null;
    private String imageUrl = null;
    /**
     * Root container returned by onCreateView; every field view is appended here, and
     * updateRateViews scans its direct children for rating views.
     */
    private LinearLayout outLayout = null;
    private String imageUrlThumb = null;

    /**
     * Stores the ids in the argument bundle so handleExtras can read them back after the fragment
     * is created; if no arguments are set, featureId stays 0 and rowId stays null.
     */
    public static CustomFieldsFragment getCustomFieldsFragment(int feature_id, String rowId) {
        CustomFieldsFragment f = new CustomFieldsFragment();
        Bundle bundle = new Bundle();
        bundle.putInt(ARG_FEATURE_ID, feature_id);
        bundle.putString(ARG_ROW_ID, rowId);
        f.setArguments(bundle);
        return f;
    }

    /**
     * Adds an image row: the thumbnail URL is imageUrlThumb with value appended and the full-size
     * URL is imageUrl with value appended, so with value "a.png" both URLs end in "a.png". Tapping
     * the image opens ImageViewActivity on the full-size URL, and an empty label hides the title.
     */
    public static void addImageCustomField(final Context context, LayoutInflater inflater, LinearLayout
            parentLayout, String lable, String value, String imageUrlThumb, String imageUrl) {
        View view = inflater.inflate(R.layout.info_image_item, null);
        NetworkImageView customImage = view.findViewById(R.id.customImage);
        CustomTextView txtTitle = view.findViewById(R.id.txt_title);
        if (TextUtils.isEmpty(lable)) {
            txtTitle.setVisibility(View.GONE);
        } else {
            txtTitle.setText(lable);
        }
        customImage.setImageUrl(imageUrlThumb + value, EventEdgeApplication.mImageLoader);
        customImage.setOnClickListener(new ImageClickListener(context, imageUrl + value));
        parentLayout.addView(view);
    }

    /**
     * Overload that passes autoLink as false, so the value text gets no link detection.
     */
    public static void addCustomField(final Context context, LayoutInflater inflater,
                                      LinearLayout parentLayout, String fk_field_type_id,
                                      String lable, String value, boolean label, boolean showValue) {
        addCustomField(context, inflater, parentLayout, fk_field_type_id, lable, value, label, showValue, false);
    }

    /**
     * Turns one field into a view based on its type id: ids "21" to "24" become a social button,
     * and every other id becomes a label-and-value text row. url starts as the raw value and is
     * rewritten only when a social value lacks an http or https prefix.
     */
    public static void addCustomField(final Context context, LayoutInflater inflater,
                                      LinearLayout parentLayout, String fk_field_type_id,
                                      String lable, String value, boolean label, boolean showValue, boolean autoLink) {
        String url = value;
        switch (fk_field_type_id) {
            case "21": //Facebook
            case "22": //Linked In
            case "23": //Twitter
            case "24": //Google
                LinearLayout button = (LinearLayout) inflater.inflate(R.layout.social_button_layout, null, false);
                ImageView imageView = button.findViewById(R.id.socialIcon);
                // Maps the type id to a local index; -1 cannot remain because the outer cases only
                // admit these four ids.
                int type = -1;
                switch (fk_field_type_id) {
                    case "21": //Facebook
                        type = 0;
                        break;
                    case "22": //Linked In
                        type = 1;
                        break;
                    case "24": //Google
                        type = 2;
                        break;
                    case "23": //Twitter
                        type = 3;
                        break;
                }
                switch (type) {
                    case 0:
                        // A bare Facebook value, such as a profile name, is formatted into the
                        // profile URL string; full http or https URLs are kept as they are.
                        if (!(value.startsWith("http://") || value.startsWith("https://"))) {
                            url = context.getString(R.string.facebook_profile_url, value);
                        }
                        imageView.setImageResource(R.drawable.social_button_facebook);
                        GraphicsUtil.setSelector(button, ContextCompat.getColor(context, R.color.social_button_background_facebook));
                        break;
                    case 1:
                        // LinkedIn values are never rewritten, so url stays equal to value.
                        imageView.setImageResource(R.drawable.social_button_linked_in);
                        GraphicsUtil.setSelector(button, ContextCompat.getColor(context, R.color.social_button_background_linkedin));
                        break;
                    case 2:
                        if (!(value.startsWith("http://") || value.startsWith("https://"))) {
                            url = context.getString(R.string.google_profile_url, value);
                        }
                        imageView.setImageResource(R.drawable.social_button_google);
                        GraphicsUtil.setSelector(button, ContextCompat.getColor(context, R.color.social_button_background_google));
                        break;
                    case 3:
                        // A handle such as "@name" loses only its first "@" before formatting,
                        // giving the handle URL for "name"; any other value without an http or
                        // https prefix is formatted as it is.
                        if (value.startsWith("@")) {
                            url = context.getString(R.string.twitter_handle_url, value.replaceFirst("@", ""));
                        } else if (!(value.startsWith("http://") || value.startsWith("https://"))) {
                            url = context.getString(R.string.twitter_handle_url, value);
                        }
                        imageView.setImageResource(R.drawable.social_button_twitter);
                        GraphicsUtil.setSelector(button, ContextCompat.getColor(context, R.color.social_button_background_twitter));
                        break;
                }
                // The listener gets no URL of its own; the type and final url go into the button's
                // tags just below, so those tags must be set before the button can be tapped.
                button.setOnClickListener(new AutoLinkClickListener(context, null, lable));

                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);

                // Bottom margin of the default padding keeps stacked social buttons apart.
                params.setMargins(0, 0, 0, context.getResources().getDimensionPixelSize(R.dimen.default_view_padding));
                button.setTag(R.string.tag_type, fk_field_type_id);
                button.setTag(R.string.tag_url, url);
                parentLayout.addView(button, params);

                break;
            default:
                View view = inflater.inflate(R.layout.info_text_item, null);
                CustomTextView txtTitle = view.findViewById(R.id.txt_title);
                LinkEnabledTextView txtDetail = view.findViewById(R.id.txt_detail);
                LinearLayout mainLayout = view.findViewById(R.id.mainLayout);
                // label controls the title and showValue controls the detail line, each
                // independently, so a row can show only a title, only a value, both, or neither.
                if (label) {
                    txtTitle.setText(lable);
                } else {
                    txtTitle.setVisibility(View.GONE);
                }
                if (showValue) {
                    txtDetail.setText(value);
                    if (autoLink) {
                        // Link detection runs only when the value is shown; gatherLinksForText
                        // works on the text just set, so setText must come first.
                        txtDetail.setAutoLinkMask(Linkify.ALL);
                        txtDetail.gatherLinksForText();
                        txtDetail.setOnTextLinkClickListener(new TextLinkClickListener() {
                            @Override
                            public void onTextLinkClick(View textView, String clickedString) {
                                // Mail addresses and phone numbers are handed to openMailOrDialer
                                // first; when it reports it handled the click, no web page is
                                // opened.
                                if (CommonUtil.openMailOrDialer(context, clickedString)) {
                                    return;
                                }
                                String url = clickedString;
                                // A clicked "@name" is formatted into the handle URL with its "@"
                                // kept, while "#tag" has its "#" removed and becomes a search URL
                                // for "tag"; any other string is opened as it is.
                                if (url.startsWith("@") || url.startsWith("#")) {
                                    if (url.startsWith("@")) {
                                        url = context.getString(R.string.twitter_handle_url, url);
                                    } else {
                                        url = url.substring(1, url.length());
                                        url = context.getString(R.string.twitter_search_url, url);
                                    }
                                }

                                context.startActivity(WebViewActivityNew.getIntent(context, url, null, true));
                            }
                        });
                    }
                } else {
                    txtDetail.setVisibility(View.GONE);
                }

                // Type ids "1" and "19" get no tags and no click listener, so their rows are not
                // tappable; every other text row carries its type and raw value for
                // AutoLinkClickListener.
                if (!fk_field_type_id.equals("1") && !fk_field_type_id.equals("19")) {
                    mainLayout.setTag(R.string.tag_type, fk_field_type_id);
                    mainLayout.setTag(R.string.tag_url, value);
                    mainLayout.setOnClickListener(new AutoLinkClickListener(context, null, lable));
                }
                parentLayout.addView(view);
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only the empty container is created here; rows are added later because the arguments and
        // image URLs are read in onActivityCreated.
        this.inflater = inflater;
        outLayout = new LinearLayout(getActivity());
        outLayout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        outLayout.setLayoutParams(layoutParams);

        return outLayout;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Order matters: handleExtras sets featureId and rowId, and the two image URLs are built
        // before setSmallValues uses all of them; the rating fetch starts last so the rating views
        // it refreshes already exist.
        handleExtras();
        imageUrl = UrlUtil.EE_BASE_URL + getString(R.string.custom_image_url);
        imageUrlThumb = UrlUtil.EE_BASE_URL + getString(R.string.custom_image_url_thumb);
        setSmallValues();
        new CheckRatedTask(getActivity()).execute(String.valueOf(featureId), rowId);
    }

    private void handleExtras() {
        if (getArguments() != null) {
            featureId = getArguments().getInt(ARG_FEATURE_ID);
            rowId = getArguments().getString(ARG_ROW_ID);
        }
    }

    /**
     * Builds every row for the current featureId and rowId. Any exception, such as a missing flag
     * string on a field, is caught for the whole loop, so the fields after the failing one are not
     * added.
     */
    private void setSmallValues() {
        CommonsDAO.CustomFields smallLable = CommonsDAO.getSmallLable(featureId);
        ArrayList<CustomFieldVO> alist = smallLable.list;
        try {
            if (alist != null && alist.size() > 0) {
                String smallFieldsIds = smallLable.ids;
                if (!TextUtils.isEmpty(smallFieldsIds)) {
                    // Looks up all values for this row in one query using the comma-free id string
                    // from getSmallLable, keyed by small field id.
                    HashMap<String, String> hashValues = CommonsDAO
                            .getSmallValueInfo(rowId, smallFieldsIds);
                    String value;
                    String fk_field_type_id;
                    boolean showLabel;
                    boolean showValue;
                    boolean autoLink;

                    FragmentActivity activity = getActivity();
                    for (int i = 0; i < alist.size(); i++) {
                        CustomFieldVO pojo = alist.get(i);
                        fk_field_type_id = pojo.getFk_field_type_id();
                        String label = pojo.getField_name();
                        // Flags count as set only for "Y" in either case; any other value is
                        // false.
                        showLabel = pojo.getShow_label().equalsIgnoreCase("Y");
                        showValue = pojo.getShow_value().equalsIgnoreCase("Y");
                        autoLink = pojo.getShow_autolink().equalsIgnoreCase("Y");
                        // A field with a stored value is shown even when its value is hidden; for
                        // example, show_value "N" with value "" still adds a row with only its
                        // title. With show_value "Y", an empty value skips the field.
                        if (hashValues.get(pojo.getSmall_field_id()) != null) {
                            value = hashValues.get(pojo.getSmall_field_id());
                            if (!showValue) {
                                // Image fields ("10") still load the image when showValue is
                                // false, because addImageCustomField does not take that flag.
                                if (fk_field_type_id.equals("10")) {
                                    addImageCustomField(activity, inflater, outLayout,
                                            showLabel ? label : null, value, imageUrlThumb, imageUrl);
                                } else {
                                    addCustomField(activity, inflater, outLayout, fk_field_type_id,
                                            label, value, showLabel, false, autoLink);
                                }
                            } else if (!TextUtils.isEmpty(value)) {
                                if (fk_field_type_id.equals("10")) {
                                    addImageCustomField(activity, inflater, outLayout,
                                            showLabel ? label : null, value, imageUrlThumb, imageUrl);
                                } else {
                                    addCustomField(activity, inflater, outLayout, fk_field_type_id,
                                            label, value, showLabel, true, autoLink);
                                }
                            }
                        } else {
                            // Fields with no stored value produce a view only when they are
                            // ratings; all others are skipped.
                            if (fk_field_type_id.equals("28")) { // Rating
                                addRatingBar(inflater, outLayout, showLabel ? label : null, pojo.getSmall_field_id(), rowId, showLabel, showValue);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * True once at least one field view has been added; it is false before onCreateView runs or
     * when setSmallValues added nothing.
     */
    public boolean hasChild() {
        return outLayout != null && outLayout.getChildCount() > 0;
    }

    /**
     * Static nested listener so it holds no reference to the fragment, only the given context and
     * full-size image URL.
     */
    private static class ImageClickListener implements View.OnClickListener {
        private Context context;
        private String url;

        ImageClickListener(Context context, String url) {
            this.context = context;
            this.url = url;
        }

        @Override
        public void onClick(View v) {
            context.startActivity(ImageViewActivity.getIntent(context, url));
        }
    }

    /**
     * Adds a rating view only if its label or its bars will show. The row id and field id are
     * stored in its tags, which updateRateViews uses to find and refresh it.
     */
    private void addRatingBar(LayoutInflater inflater, LinearLayout parentLayout, String lable, String field_id, String rowId,
                              boolean showLabel, boolean showValue) {
        if (showLabel || showValue) {
            // Reads the user's own rating and the average for this field and row from local
            // storage before the server data arrives.
            float rate = ScheduleDAO.getMyRating(field_id, rowId);
            float rateOptional = ScheduleDAO.getAvgRating(field_id, rowId);

            View view = inflater.inflate(R.layout.rating_dialog, null);

            if (showLabel) {
                if (TextUtils.isEmpty(lable))
                    view.findViewById(R.id.txt_rate_label).setVisibility(View.GONE);
                else
                    ((CustomTextView) view.findViewById(R.id.txt_rate_label)).setText(lable);
            } else {
                view.findViewById(R.id.txt_rate_label).setVisibility(View.GONE);
            }
            // With showValue false both bars are hidden, which also makes setLabel return early on
            // every later refresh of this view.
            if (!showValue) {
                view.findViewById(R.id.rating_bar).setVisibility(View.GONE);
                view.findViewById(R.id.rating_bar_red).setVisibility(View.GONE);
            } else {
                // A zero personal rating is passed as -1; setLabel only uses a personal rating
                // above zero, so the average is shown instead when one exists.
                setLabel(view, rate == 0 ? -1 : rate, rateOptional);
            }
            view.setTag(R.id.key_tag_id, rowId);
            view.setTag(R.id.key_tag_actionId, field_id);
            parentLayout.addView(view);
        }
    }

    /**
     * Fetches rating info for the feature id and row id passed to execute, in that order. The
     * result is null when the JSON-RPC call throws.
     */
    private class CheckRatedTask extends AsyncTask<String, Void, JSONObject> {

        private Activity activity;

        CheckRatedTask(Activity activity) {
            this.activity = activity;
        }

        @Override
        protected JSONObject doInBackground(String... params) {
            try {
                return AccountsAPI.getRatingInfo(params[0], params[1]);
            } catch (JSONRPCException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            super.onPostExecute(result);
            // Skips all work when the activity is gone or finishing, the task was cancelled or the
            // call failed.
            if (activity != null && !activity.isFinishing() && !isCancelled() && result != null) {
                if (result.optInt("code") == 200 && result.has("data")) {
                    JSONArray dataArray = result.optJSONArray("data");
                    if (dataArray != null && dataArray.length() > 0) {
                        // A reply with code 200 and a "data" key refreshes the bars even when the
                        // array is empty; only non-empty arrays are written to storage.
                        CommonsDAO.insertRatingData(dataArray, false);
                    }
                    updateRateViews();
                }
            }
        }
    }

    /**
     * Expects four params in order: feature id, row id, rating as text and field (action) id. Any
     * exception is printed and swallowed, and the bars are refreshed afterwards in every case.
     */
    private class PostRatingTask extends AsyncTask<String, Void, Void> {
        @Override
        protected Void doInBackground(String... params) {
            try {
                JSONObject result = AccountsAPI.postRatingInfo(getContext(), params[0], params[1], params[2], params[3]);
                if (result != null) {
                    if (result.optInt("code") == 200) {
                        CommonsDAO.insertRatingData(result.optJSONArray("data"), false);
                    }
                } else { // this should be offline
                    // The offline record takes row id, field id, then rating, which is a different
                    // order from the params array.
                    CommonsDAO.insertRatingOfflineData(params[1], params[3], params[2]);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            updateRateViews();
        }
    }

    /**
     * Only rating views carry the key_tag_id tag, so text, image and social rows are skipped; each
     * rating view is redrawn from the ratings currently in local storage.
     */
    private void updateRateViews() {
        if (outLayout != null && outLayout.getChildCount() != 0) {
            for (int i = 0; i < outLayout.getChildCount(); i++) {
                if (outLayout.getChildAt(i).getTag(R.id.key_tag_id) != null) {
                    String rowId = (String) outLayout.getChildAt(i).getTag(R.id.key_tag_id);
                    String actionId = (String) outLayout.getChildAt(i).getTag(R.id.key_tag_actionId);
                    setLabel(outLayout.getChildAt(i), ScheduleDAO.getMyRating(actionId, rowId), ScheduleDAO.getAvgRating(actionId, rowId));
                }
            }
        }
    }

    /**
     * Picks which bar to show: a personal rating above zero fills the main bar, otherwise an
     * average above zero fills the red bar, otherwise the main bar shows empty. For example,
     * myRating 0 and avgRating 3.5 shows the red bar at 3.5. Listeners are set, not added, so
     * repeated refreshes replace them.
     */
    private void setLabel(View view, float myRating, float avgRating) {
        if (view == null)
            return;
        final RatingBar ratingBar = view.findViewById(R.id.rating_bar);
        final RatingBar ratingBarRed = view.findViewById(R.id.rating_bar_red);
        if (ratingBar.getVisibility() == View.GONE && ratingBarRed.getVisibility() == View.GONE) {
            return;
        }
        if (myRating > 0) {
            ratingBar.setRating(myRating);
            ratingBar.setVisibility(View.VISIBLE);
            ratingBarRed.setVisibility(View.GONE);
        } else if (avgRating > 0) {
            ratingBarRed.setRating(avgRating);
            ratingBar.setVisibility(View.GONE);
            ratingBarRed.setVisibility(View.VISIBLE);
        } else {
            ratingBar.setVisibility(View.VISIBLE);
            ratingBarRed.setVisibility(View.GONE);
        }

        ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBarChanged, final float rating, boolean fromUser) {
                System.out.println("RATE:" + ratingBar.getRating() + ", " + ratingBarRed.getRating());
                if (fromUser) {
                    // The field id is read from the bar's parent view tag, so this works only when
                    // the bar sits directly inside the tagged rating view; the row id comes from
                    // the fragment field.
                    new PostRatingTask().execute(String.valueOf(featureId), rowId, "" + ratingBar.getRating(), (String) ((View) ratingBarChanged.getParent()).getTag(R.id.key_tag_actionId));
                }
            }
        });

        ratingBarRed.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBarChanged, final float rating, boolean fromUser) {
                // Tapping the average bar switches to the personal bar with the tapped value. The
                // setRating call fires the main bar's listener with fromUser false, so only the
                // post below is sent.
                ratingBar.setVisibility(View.VISIBLE);
                ratingBarRed.setVisibility(View.GONE);
                ratingBar.setRating(ratingBarRed.getRating());
                System.out.println("RATE:RED:" + ratingBar.getRating() + ", " + ratingBarRed.getRating());
                if (fromUser) {
                    new PostRatingTask().execute(String.valueOf(featureId), rowId, "" + ratingBar.getRating(), (String) ((View) ratingBarChanged.getParent()).getTag(R.id.key_tag_actionId));
                }
            }
        });
    }
}
