/*
 * Shows a list of events from a cursor loader, draws each row through a custom view binder, and
 * handles picking an event by settling on a language before opening it. onActivityCreated reads
 * the event-time argument, caches the uppercased tag labels, starts the loader and registers a
 * local broadcast receiver. onLoadFinished builds the adapter on first use and records the column
 * indices that the binder reads. A click either opens the event directly, uses its only supported
 * language, or launches a language picker. When a language is chosen, it is saved and a background
 * task fetches login settings and then opens the event in the hosting activity.
 */
package com.ralnevel.android.eventedge.events;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ralnevel.android.eventedge.BaseCustomListFragment;
import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.appstrings.AppStringsDAO;
import com.ralnevel.android.eventedge.jfed.R;
import com.ralnevel.android.eventedge.languages.LanguageCode;
import com.ralnevel.android.eventedge.languages.LanguageListActivity;
import com.ralnevel.android.eventedge.languages.LanguagesDAO;
import com.ralnevel.android.eventedge.util.DateUtil2;
import com.ralnevel.android.eventedge.util.EventPreferenceUtil;
import com.ralnevel.android.eventedge.util.GraphicsUtil;
import com.ralnevel.android.eventedge.util.UrlUtil;
import com.ralnevel.android.storage.SharedPreferenceUtil;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.List;

public class EventListFragment extends BaseCustomListFragment
        implements LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemClickListener {
    /**
     * Broadcasts with this action, like ACTION_SORT, do not rebuild the query; they only mark the
     * current loader's content as changed.
     */
    static final String BROADCAST_ACTION= "com.ralnevel.android.eventedge.events.EventListFragment";
    public static final String ACTION_SORT = "com.ralnevel.android.eventedge.events.ACTION_SORT";
    public static final String ACTION_SEARCH_SORT = "com.ralnevel.android.eventedge.events.ACTION_SEARCH_SORT";
    public static final String EXTRA_SEARCH = "extra_search";
    public static final String EXTRA_SORT = "extra_sort";
    /**
     * The leading zero makes this an octal literal, whose value is still 1.
     */
    private static final int LOADER_ID = 01;

    private static final int REQ_SELECT_LANGUAGE = 111;
    private static  final String EVENT_DATE_FORMAT = "MMM dd, yyyy";
    /**
     * Taken from the fragment arguments and copied into every search bundle, so a restarted load
     * keeps the same time filter.
     */
    private Serializable eventTime;
    /**
     * Uppercased tag labels, looked up once and reused for every row the binder draws.
     */
    String now;
    String past;
    String comingUp;
    private SimpleCursorAdapter adapter;
    private ProgressDialog pd;
    private String imageBaseUrl;
    private Drawable defaultDrawable;
    /**
     * Column positions are filled in by onLoadFinished and read by the binder when rows are drawn;
     * they keep their previous values if the cursor is null.
     */
    private int columnEventId;
    private int columnEventIcon;
    private int columnStartDate;
    private int columnEndDate;
    private int colorTagNow;
    private int selectedRowColor;
    private SimpleDateFormat dbDateFormat;
    private SimpleDateFormat displayDateFormat;
    enum EventTime {
        Upcoming, Past
    }

    public static EventListFragment newInstance() {
        EventListFragment fragment = new EventListFragment();
        return fragment;
    }
    public static String ARG_EVENT_TIME = "arg_event_time";

    /**
     * Values of the running_now column; the binder shows any other value as past.
     */
    public static final int EVENT_NOW = 1;
    public static final int EVENT_UPCOMING = 2;

    private int colorTagComingUp;
    private int colorTagPast;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setListShownNoAnimation(true);
        // Arguments are read without a null check, so the fragment must be given an arguments
        // bundle before it is attached.
        Bundle arguments = getArguments();
        eventTime =arguments.getSerializable(ARG_EVENT_TIME);
        now = AppStringsDAO.getAppString(getActivity(), 1109).toUpperCase();
        past = AppStringsDAO.getAppString(getActivity(), 1108).toUpperCase();
        comingUp = AppStringsDAO.getAppString(getActivity(), 1110).toUpperCase();
        // Passing false uses initLoader, which reuses an existing loader with this id instead of
        // replacing its arguments.
        load(arguments, false);
        getListView().setOnItemClickListener(this);
        // The binder appends each row's icon file name to this prefix.
        imageBaseUrl =  UrlUtil.EE_BASE_URL+getString(R.string.events_icon_path);
        dbDateFormat = DateUtil2.getDbDateParser();
        displayDateFormat = new SimpleDateFormat(EVENT_DATE_FORMAT);
        defaultDrawable = ContextCompat.getDrawable(getContext(), R.drawable.shape_flat_gray_light_rounded);
        // Matched by the unregister call in onDestroy.
        registerForSearchBroadcastReceiver();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
         // The bundle is either the original fragment arguments or a search bundle built by the
         // broadcast receiver.
         return EventDAO.getEvents(getActivity(),args);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        adapter.changeCursor(null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor ds) {
        // The adapter is created on the first result and reused for every later cursor.
        if(adapter == null){
            initAdapter();
        }
        adapter.changeCursor(ds);
        adapter.notifyDataSetChanged();
        if( ds != null ) {
            // An empty result swaps in a localized empty-state message and image instead of a
            // blank list.
            if( ds.getCount() == 0 )
                setEmptyViewToListFragment(AppStringsDAO.getAppString(getActivity(), 1186), R.drawable.blank_event_list_indicator);
            columnEventId = ds.getColumnIndex("_id");
            columnEventIcon = ds.getColumnIndex("icon");
            columnStartDate = ds.getColumnIndex("start_date");
            columnEndDate = ds.getColumnIndex("end_date");
        }
    }
    private void initAdapter(){
        // Columns and view ids pair up by position. The binder takes over the icon, date, tag and
        // row-root views, while name and location fall through to plain text binding.
        String[] from = new String[]{
                "event_name",
                "icon",
                "location",
                "start_date",
                "running_now",
                "_id",
        };
        int[] to = new int[]{
                R.id.txtEventName,
                R.id.ivEventIcon,
                R.id.txtEventLocation,
                R.id.txtEventDate,
                R.id.txtEventTag,
                R.id.eventListItemMain,
        };
        // The adapter starts with no cursor; onLoadFinished supplies it through changeCursor.
        adapter = new SimpleCursorAdapter(getActivity(), R.layout.event_list_item, null, from, to, 0);
        adapter.setViewBinder(listViewBinder);
        setListShownNoAnimation(true);
        getListView().setAdapter(adapter);
        colorTagNow = ContextCompat.getColor(getContext(),R.color.event_list_tag_now);
        colorTagComingUp = ContextCompat.getColor(getContext(),R.color.event_list_tag_coming_up);
        colorTagPast = ContextCompat.getColor(getContext(),R.color.event_list_tag_past);
        // The 66 prefix is the alpha byte, 102 out of 255 (about 40 percent), so the gray
        // highlight stays translucent.
        selectedRowColor = GraphicsUtil.parseColor("#66BFBFBF");
    }
    /**
     * When val is false, an existing loader keeps its old arguments. When it is true, the loader
     * is discarded and rebuilt with args. forceLoad starts the query at once, and any exception is
     * printed and swallowed.
     */
    public void load(Bundle args,boolean val){
        try {
            if (!val)
                getLoaderManager().initLoader(LOADER_ID, args, this).forceLoad();
            else
                getLoaderManager().restartLoader(LOADER_ID, args, this).forceLoad();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    SimpleCursorAdapter.ViewBinder listViewBinder = new SimpleCursorAdapter.ViewBinder() {
        @Override
        public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
            // TextUtils.isEmpty also treats null as empty, so a row without an icon name shows the
            // default drawable instead of calling the image loader.
            if ( view.getId() == R.id.ivEventIcon ) {
                StringBuilder builder = new StringBuilder(imageBaseUrl);
                final String imageNameurl = cursor.getString(columnEventIcon);
                if(!TextUtils.isEmpty(imageNameurl))
                    EventEdgeApplication.mImageLoader.get(builder.append(imageNameurl).toString(), (ImageView) view, defaultDrawable);
                else
                    ((ImageView) view).setImageDrawable(defaultDrawable);

                return true;
            }else if(view.getId()==R.id.txtEventDate){
                StringBuilder builder = new StringBuilder();
                try {
                    builder.append(displayDateFormat.format(dbDateFormat.parse(cursor.getString(columnStartDate)))).append(" - ");
                }catch (ParseException e){
                    e.printStackTrace();
                }
                // findViewById returns the view itself when its own id matches, so this is the
                // same TextView passed in.
                TextView endDate = view.findViewById(R.id.txtEventDate);
                try {
                    builder.append(displayDateFormat.format(dbDateFormat.parse(cursor.getString(columnEndDate))));
                }catch (ParseException e){
                    e.printStackTrace();
                }
                endDate.setText(builder.toString());
                return true;
            }else if(view.getId()==R.id.txtEventTag){
                // Reads the running_now column. For example, 1 shows the now label and color, 2
                // shows coming up, and 0 or any other value shows past.
                int value = cursor.getInt(columnIndex);
                TextView txt = (TextView) view;
                if(value ==  EVENT_NOW) {
                    txt.setText(now);
                    txt.setBackgroundColor(colorTagNow);
                }else if(value == EVENT_UPCOMING){
                    txt.setText(comingUp);
                    txt.setBackgroundColor(colorTagComingUp);
                }else{
                    txt.setText(past);
                    txt.setBackgroundColor(colorTagPast);
                }
                return true;
            }else if(view.getId() == R.id.eventListItemMain){
                // Highlights the row whose _id equals the event currently stored on the
                // application; all other rows are reset to transparent because row views are
                // recycled.
                if(cursor.getString(columnEventId).equals(EventEdgeApplication.EVENT_ID))
                    view.setBackgroundColor(selectedRowColor);
                else
                    view.setBackgroundColor(Color.TRANSPARENT);
                return true;
            }
            return false;
        }
    };
    /**
     * One dialog instance is kept and reused, with only its message replaced on each call.
     */
    public void showProgressDialog(String message) {
        try {
            if( pd == null )
                pd = new ProgressDialog(getActivity());
            pd.setMessage(message);
            pd.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void stopProgressDialog() {
        try {
            if( pd != null )
                pd.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
        // For a cursor adapter, the item id is the row's _id column, so value is the event id as
        // text.
        String value = String.valueOf(id);
        boolean multilang_on = SharedPreferenceUtil.getBoolean("multi_lang", false);
        String supportedLanguageIds = EventDAO.getSupportedLanguage(value);
        // With multi-language on and a non-empty supported list, a saved language id other than 0
        // opens the event at once without fetching settings. One supported language is chosen
        // automatically, and otherwise the picker is launched.
        if(multilang_on && !TextUtils.isEmpty(supportedLanguageIds)){
            int currentSelectedLangForEvent = EventPreferenceUtil.getInt("language_id",value,0);
            if(currentSelectedLangForEvent != 0){
                ((EventListActivity)getActivity()).openEvent(value);
            }else{
                List<LanguageCode> languages = LanguagesDAO.getLanguages(supportedLanguageIds);
                if(languages != null && languages.size()==1)
                    selectedLanguageForEvent((int)languages.get(0).id,value);
                else {
                    Intent intent = new Intent(getActivity(), LanguageListActivity.class);
                    intent.putExtra("eventID", value);
                    startActivityForResult(intent, REQ_SELECT_LANGUAGE);
                }
            }
        }else{
            // Without multi-language, the saved language is used, defaulting to 1, and login
            // settings are fetched on every click.
            int preferenceLangId  = EventPreferenceUtil.getInt("language_id",value, 1);
            selectedLanguageForEvent(preferenceLangId,value);
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The picker returns the event id in its result. A missing language extra falls back to 1,
        // and a cancelled result does nothing.
        if( requestCode == REQ_SELECT_LANGUAGE ){
            if( resultCode == Activity.RESULT_OK && data != null){
                int langId = data.getIntExtra("extra_selected_lang",1);
                selectedLanguageForEvent(langId,data.getStringExtra("eventID"));
            }
        }
    }
    /**
     * Takes the parameters in order (event id, language id) and passes the event id through to
     * onPostExecute. The progress dialog is shown before the fetch and dismissed after it; the
     * activity is null-checked because the fragment may have detached meanwhile.
     */
    private class FetchLoginSettings extends AsyncTask<String, Void, String> {
        Context context;
        FetchLoginSettings(Context context){
            this.context = context;

        }
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgressDialog(AppStringsDAO.getAppString(context, 1084));
        }

        @Override
        protected String doInBackground(String... params) {
            EventDAO.fetchAndSaveLoginSettings(params[0],params[1]);
            return params[0];
        }

        @Override
        protected void onPostExecute(String eventId) {
            super.onPostExecute(eventId);
            stopProgressDialog();
            Activity activity = getActivity();
            if (activity != null)
                ((EventListActivity)activity).openEvent(eventId);
        }
    }
    private void selectedLanguageForEvent(int langId, String eventId){
        // Saving before the fetch means a later multi-language click finds a non-zero id and opens
        // the event directly.
        EventPreferenceUtil.savePreference("language_id",langId, eventId);
        new FetchLoginSettings(getActivity()).execute(eventId,String.valueOf(langId));
    }
    private void registerForSearchBroadcastReceiver(){
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ACTION_SORT);
        intentFilter.addAction(ACTION_SEARCH_SORT);
        intentFilter.addAction(BROADCAST_ACTION);
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(searchBroadcastReceiver,intentFilter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(searchBroadcastReceiver);
    }

    private BroadcastReceiver searchBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // A null action throws here and is caught. A search-sort broadcast rebuilds the
                // query with its search text, its sort mode (defaulting to the activity's), and
                // the stored event time.
                if (intent.getAction().equalsIgnoreCase(ACTION_SEARCH_SORT)) {
                    Bundle args = new Bundle();
                    args.putString(EXTRA_SEARCH, intent.getStringExtra(EXTRA_SEARCH));
                    args.putInt(EXTRA_SORT, intent.getIntExtra(EXTRA_SORT, EventListActivity.SORT_MODE));
                    args.putSerializable(ARG_EVENT_TIME,eventTime);
                    load(args,true);
                } else {
                    // onContentChanged makes a started loader reload with its existing arguments,
                    // so ACTION_SORT and BROADCAST_ACTION refresh without new search input.
                    getLoaderManager().getLoader(LOADER_ID).onContentChanged();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
}
