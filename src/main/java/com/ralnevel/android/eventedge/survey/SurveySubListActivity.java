/*
 * Lists the sub-surveys linked to one survey in a sticky-header list backed by a cursor loader.
 * init reads the feature and survey ids and shows the title and a date line. It also builds the
 * list, the empty view and the search box. The first query uses empty search text. A search, or a
 * completed survey, restarts the loader with the current text. Tapping a row opens
 * SurveyStartActivity for that row's module and row id. A successful result with a positive survey
 * id may then consume bonus points.
 */
package com.ralnevel.android.eventedge.survey;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.ralnevel.android.eventedge.BaseActivity;
import com.ralnevel.android.eventedge.appstrings.AppStringsDAO;
import com.ralnevel.android.eventedge.jfed.R;
import com.ralnevel.android.eventedge.util.CommonsDAO;
import com.ralnevel.android.eventedge.util.Constants;
import com.ralnevel.android.eventedge.util.CroutonUtil;
import com.ralnevel.android.eventedge.util.DateUtil2;
import com.ralnevel.android.ui.CustomSearchView;

import java.text.ParseException;
import java.text.SimpleDateFormat;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class SurveySubListActivity extends BaseActivity implements LoaderManager.LoaderCallbacks<Cursor>, CustomSearchView.SearchViewListener {

    /**
     * The same id is used by both initLoader and restartLoader, so a restart replaces the running
     * query instead of adding a second one.
     */
    private static final int LOADER_ID = 1;

    private SubSurveyStickyHeaderAdpter adapter;

    private long surveyId;
    private int featureId;

    private ImageView e_imageView;
    private TextView e_textView;

    private CustomSearchView searchView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // init must run before initLoader, because onCreateLoader reads surveyId and the load
        // callbacks use the adapter.
        init();
        setBackButton();
        try {
            getSupportLoaderManager().initLoader(LOADER_ID, null, this);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void init() {
        View view = inflater.inflate(R.layout.survey_sublist_layout, getMiddleContent());

        Bundle extras = getIntent().getExtras();
        // Both ids are read only when the feature id key is present; otherwise each stays 0.
        if (extras != null && extras.containsKey("extra_feature_id")) {
            featureId = extras.getInt("extra_feature_id");
            surveyId = extras.getLong("extra_id");
        }

        SurveyVO surveyVO = SurveyDAO.getSurveyDetail(surveyId);
        ((TextView) view.findViewById(R.id.txt_title)).setText(surveyVO.getSurvey_title());

        SimpleDateFormat serverFormat = DateUtil2.getDbDateParserForServerTime();
        SimpleDateFormat sdf = DateUtil2.getDisplayShortDateFormat();
        SimpleDateFormat eventTimeFormat = DateUtil2.getDbDateParserForEventTime();
        TextView txtDateText = (TextView) view.findViewById(R.id.txt_label2);
        String endDate = surveyVO.getEnd_time();
        // A missing or sentinel end date shows the created time, parsed as server time. Otherwise
        // the end time is parsed as event time. On a parse failure the label keeps the layout's
        // visibility.
        if (TextUtils.isEmpty(endDate) || endDate.equals(Constants.EMPTY_DATE_STR)) {
            String date = surveyVO.getCreated();
            try {
                txtDateText.setText(AppStringsDAO.getAppString(this, 1378).replace("%1$@#", sdf.format(serverFormat.parse(date))));
                txtDateText.setVisibility(View.VISIBLE);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        } else {
            try {
                txtDateText.setText(AppStringsDAO.getAppString(this, 1410).replace("%1$@#", sdf.format(eventTimeFormat.parse(endDate))));
                txtDateText.setVisibility(View.VISIBLE);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        setModuleNameByFeature(featureId);

        setHomeButton();

        LinearLayout layout = (LinearLayout) view.findViewById(R.id.empty);
        e_imageView = (ImageView) layout.findViewById(R.id.img_blank);
        e_textView = (TextView) layout.findViewById(R.id.txt_err);

        StickyListHeadersListView listSurvey = (StickyListHeadersListView) view.findViewById(R.id.listView);
        // Starts with no cursor; onLoadFinished supplies one.
        adapter = new SubSurveyStickyHeaderAdpter(this, null);
        adapter.setShowHeader(true);
        listSurvey.setAdapter(adapter);
        listSurvey.setOnItemClickListener(onItemClickListener);
        listSurvey.setDrawingListUnderStickyHeader(true);
        listSurvey.setAreHeadersSticky(true);

        // The list shows this layout whenever the adapter has no rows.
        listSurvey.setEmptyView(layout);

        // Uses the module's own empty text, falling back to app string 1022.
        setEmptyViewToListFragment(CommonsDAO.getModuleEmptyText(featureId, AppStringsDAO.getAppString(this, 1022)), R.drawable.blank_survey_indicator);

        searchView = (CustomSearchView) view.findViewById(R.id.customSearchView);
        searchView.setSearchListener(this);
        // Sorting is disabled, which is why onSort does nothing.
        searchView.setSortEnable(false);
    }

    private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The clicked position is used directly as the cursor row. The adapter's row id
            // becomes the connected row id passed to the start screen.
            Cursor c = adapter.getCursor();
            if (c != null) {
                c.moveToPosition(position);
                int connectingTo = c.getInt(c.getColumnIndex("moduleId"));
                startActivityForResult(SurveyStartActivity.getIntent(SurveySubListActivity.this, surveyId, connectingTo, id), 11);
            }
        }
    };

    @Override
    public void onSort(AdapterView<?> parent, View view, int position, long id) {

    }

    @Override
    public void onSearchClear() {

    }

    private void setEmptyViewToListFragment(String emptyText, int resId) {
        e_imageView.setImageResource(resId);
        e_textView.setText(emptyText);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful completion reloads the list, using the current search text so the
        // filter survives.
        if (requestCode == 11 && resultCode == RESULT_OK) {
            load();
            if (null != data) {
                Bundle extras = data.getExtras();
                if (null != extras) {
                    if (extras.containsKey(SurveyStartActivity.EXTRA_SURVEY_ID)) {
                        long surveyId = extras.getLong(SurveyStartActivity.EXTRA_SURVEY_ID);
                        // A missing or 0 survey id skips the bonus. For feature 12, rule 8 is
                        // matched exactly against the survey id.
                        if (surveyId > 0) {
                            if (featureId == 12) {
                                CroutonUtil.consumeBonusPoints(this, 8, String.valueOf(surveyId), CroutonUtil.RuleMatch.Exact);
                            }
                        }
                    }
                }
            }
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

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
        // The bundle is null only on the initLoader path. That default omits the feature id, which
        // load() adds.
        if (null == bundle) {
            bundle = new Bundle();
            bundle.putString("searchText", "");
            bundle.putString("extra_id", String.valueOf(surveyId));
        }
        return SurveyDAO.getSubSurveys(this, bundle);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // The new cursor is positioned on its first row before the adapter takes it.
        data.moveToFirst();
        adapter.changeCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // The adapter drops the cursor when the loader is reset, so it holds none that is no
        // longer valid.
        adapter.changeCursor(null);
    }

    private void load() {
        try {
            Bundle bundle = new Bundle();
            // Carries the current search text, so a reload after finishing a survey keeps the
            // user's filter.
            bundle.putString("searchText", searchView.getText());
            bundle.putInt("extra_feature_id", featureId);
            bundle.putString("extra_id", String.valueOf(surveyId));
            getSupportLoaderManager().restartLoader(LOADER_ID, bundle, this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onSearch(CharSequence text, int moduleId) {
        // The moduleId argument is ignored; every search just restarts the loader with the box's
        // current text.
        load();
    }

}
