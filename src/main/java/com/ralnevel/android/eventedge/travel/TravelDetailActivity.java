/*
 * Shows the travel fields for one feature. The feature id is taken from the intent, and rows are
 * loaded off the UI thread through TravelDAO.getTravelInfo. Each row with a value or a link
 * becomes an item view, and tapping a link opens it in WebViewActivityNew. When no row has
 * anything to show, the screen content is replaced by a centred placeholder with an empty-state
 * text and image.
 */
package com.ralnevel.android.eventedge.travel;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.ralnevel.android.analytics.api.AnalyticsUtil;
import com.ralnevel.android.eventedge.BaseActivity;
import com.ralnevel.android.eventedge.appstrings.AppStringsDAO;
import com.ralnevel.android.eventedge.jfed.R;
import com.ralnevel.android.eventedge.util.CommonsDAO;
import com.ralnevel.android.eventedge.webview.WebViewActivityNew;

import java.util.ArrayList;

public class TravelDetailActivity extends BaseActivity {
    private ViewGroup baseView;
    /**
     * This default is used when the intent carries no extras.
     */
    private int featureId = 38;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setModuleNameByFeature and the task, because both read featureId.
        handleExtras();
        setModuleNameByFeature(featureId);
        startFlipping();
        setHomeButton();

        inflater = LayoutInflater.from(this);
        // travel_main goes into the base activity's middle area, and its R.id.layout container
        // receives the item views.
        View middle_Content = inflater.inflate(R.layout.travel_main, getMiddleContent());
        baseView = (ViewGroup) middle_Content.findViewById(R.id.layout);

        // The query runs in doInBackground, and all view work happens in onPostExecute.
        new TravelInfoTask(this).execute();

        FlurryAgent.logEvent("TravelNum");
        AnalyticsUtil.logEvent("TravelNum");
    }

    private void handleExtras() {
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // If the extra is missing, the feature is 38, as when the intent has no extras at all.
            featureId = extras.getInt("extra_feature_id", 38);
        }
    }

    @Override
    public void onLeftActionButton1Click() {
    }

    @Override
    public void onLeftActionButton2Click() {
    }

    @Override
    public void onRightActionButton1Click() {
    }

    @Override
    public void onRightActionButton2Click() {
    }

    /**
     * Item link views keep their URL in the view tag. A null or empty tag makes the click do
     * nothing, and a non-empty one opens the URL titled with this feature's module name.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            String link = (String) v.getTag();
            if (!TextUtils.isEmpty(link)) {
                Intent intent = WebViewActivityNew.getIntent(
                        TravelDetailActivity.this, link, CommonsDAO.getModuleNameByFeature(featureId), true);
                startActivity(intent);
            }
        }
    };

    /**
     * A non-static inner class, so it uses the activity's inflater, baseView and featureId
     * directly.
     */
    protected class TravelInfoTask extends AsyncTask<Void, Void, ArrayList<TravelInfoVO>> {

        Context context;

        TravelInfoTask(Context c) {
            context = c;
        }

        @Override
        protected ArrayList<TravelInfoVO> doInBackground(Void... params) {
            return TravelDAO.getTravelInfo(featureId);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(ArrayList<TravelInfoVO> result) {
            super.onPostExecute(result);
            // stays true unless at least one row has a value or a link to show
            boolean showBlankImage = true;
            if (result != null && result.size() > 0) {
                for (TravelInfoVO vo : result) {
                    // Each item is inflated without a parent and is attached only if it has a
                    // value or a link.
                    View view = inflater.inflate(R.layout.travel_item, null);
                    TextView label = (TextView) view.findViewById(R.id.travelInfoLabel);
                    TextView linkView = (TextView) view.findViewById(R.id.travelInfoLink);
                    TextView value = (TextView) view.findViewById(R.id.travelInfoValue);
                    label.setText(vo.getFieldName());
                    boolean showView = false;
                    if (!TextUtils.isEmpty(vo.getValue())) {
                        value.setText(vo.getValue());
                        showView = true;
                    } else {
                        value.setVisibility(View.GONE);
                    }

                    if (!TextUtils.isEmpty(vo.getLink())) {
                        linkView.setTag(vo.getLink());
                        showView = true;
                    } else {
                        linkView.setVisibility(View.GONE);
                    }
                    // The link caption and click listener are set even when the link view is
                    // hidden. The listener ignores views without a tag.
                    linkView.setText(vo.getFieldName() + " " + AppStringsDAO.getAppString(context, 1076));
                    linkView.setOnClickListener(clickListener);
                    // A row with a value "" and a non-empty link hides its value, shows its link
                    // and is added. A row with both empty is dropped.
                    if (showView) {
                        showBlankImage = false;
                        baseView.addView(view);
                    }
                }
            }

            // Also reached when the result is null, whether because there were no rows or because
            // the query failed. Clearing the middle content removes the inflated travel_main
            // layout before the placeholder is added.
            if (showBlankImage) {
                getMiddleContent().removeAllViews();
                View view = inflater.inflate(R.layout.blank_view, null);
                TextView textView = (TextView) view.findViewById(R.id.txt_err);
                textView.setText(CommonsDAO.getModuleEmptyText(featureId,
                        AppStringsDAO.getAppString(TravelDetailActivity.this, 1022)));

                ImageView img_blank = (ImageView) view.findViewById(R.id.img_blank);
                img_blank.setImageResource(R.drawable.blank_travel_indicator);

                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                lp.gravity = Gravity.CENTER;
                view.setLayoutParams(lp);
                getMiddleContent().addView(view);
            }
        }
    }
}
