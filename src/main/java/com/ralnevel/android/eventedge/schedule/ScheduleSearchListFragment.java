/*
 * Searches schedule sessions through a loader from ScheduleDAO.getSearchingList and shows the rows
 * in a sticky-header list whose inner adapter binds each cursor row. onActivityCreated wires the
 * tap and long-press listeners, reads the "isInMtSc" and "sortmode" arguments and starts the
 * loader. onLoadFinished creates the adapter on first use, stores the cursor's column indexes in
 * fields the adapter reads, swaps the cursor in and sets the empty-view text and image. A
 * RESULT_OK from the details screen, or a local broadcast on the MyScheduleDialog action, marks
 * the loader's content changed so the search reruns; the broadcast also gives the adapter a
 * session id so that row's badge animates once. The receiver is registered in onResume and
 * unregistered in onPause.
 */
package com.ralnevel.android.eventedge.schedule;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Build;
import android.os.SystemClock;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ralnevel.android.eventedge.BaseFragment;
import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.appstrings.AppStringsDAO;
import com.ralnevel.android.eventedge.broadcast.LiveSessionForAttendeeActivity;
import com.ralnevel.android.eventedge.jfed.R;
import com.ralnevel.android.eventedge.socialstream.SocialStreamAdapter;
import com.ralnevel.android.eventedge.socialstream.SocialStreamPostActivity;
import com.ralnevel.android.eventedge.util.CommonsDAO;
import com.ralnevel.android.eventedge.util.DateUtil2;
import com.ralnevel.android.eventedge.util.EventSettings;
import com.ralnevel.android.eventedge.util.GraphicsUtil;
import com.ralnevel.android.ui.CustomChronometer;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class ScheduleSearchListFragment extends BaseFragment implements
        LoaderManager.LoaderCallbacks<Cursor> {

    public static final String TAG = ScheduleSearchListFragment.class
            .getSimpleName();

    /**
     * Image and text of the empty layout, filled by setEmptyViewToListFragment after every load.
     */
    private ImageView e_imageView;
    private TextView e_textView;
    /**
     * Sticky-header list; its empty view is the layout that holds e_imageView and e_textView.
     */
    private StickyListHeadersListView stickyList;
    /**
     * Read from the "isInMtSc" argument. It picks the empty-view text and image, goes into the
     * loader bundle that onCreateLoader builds itself, and is the tap listener's fallback when the
     * host is not a ScheduleActivity.
     */
    private boolean isInMySchedule;
    /**
     * Read from the "sortmode" argument, default 0. It is compared with ScheduleActivity.BY_TIME
     * and BY_HAPPENING_NOW to choose each row's second label and how headers are worded.
     */
    int sortMode = 0;
    /**
     * A long press opens MyScheduleDialog for the pressed session. It passes true as the second
     * argument when ScheduleDAO reports the session is not in My Schedule, and false when it is.
     */
    AdapterView.OnItemLongClickListener longclicklistener = new AdapterView.OnItemLongClickListener() {

        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View itemView,
                                       int position, long id) {

            // Acts only when feature 2 is on and the row has a real id; that id is the row's "_id"
            // value from getItemId. The listener returns true in every case, so a long press never
            // also fires a tap.
            if (CommonsDAO.hasFeature(2) && id != -1) {

                String sessionId = id + "";
                scheduleTitle = ScheduleDAO.getSessionName(sessionId);

                if (!ScheduleDAO.isInMySchedule(sessionId + "")) {
                    MyScheduleDialog dia = MyScheduleDialog.newInstance(
                            sessionId + "", true);
                    dia.show(getFragmentManager(), "");
                } else {
                    MyScheduleDialog dia = MyScheduleDialog.newInstance(
                            sessionId + "", false);
                    dia.show(getFragmentManager(), "");
                }
            }

            return true;
        }
    };
    /**
     * Created by the first onLoadFinished, so it is null until the first load finishes.
     */
    private ScheduleSearchAdapter adapter;
    private AdapterView.OnItemClickListener onListViewItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View itemView, int position,
                                long id) {
            // The My Schedule flag comes from the host ScheduleActivity when there is one,
            // otherwise from this fragment's arguments. The details screen is started with request
            // code 100, and onActivityResult reloads on RESULT_OK without checking that code.
            boolean inMySchedule = getActivity() instanceof ScheduleActivity
                    ? getScheduleActivity().isInMySchedule() : isInMySchedule;
            startActivityForResult(ScheduleDetailsActivity.getIntent(getActivity(), String.valueOf(id), inMySchedule), 100);
        }
    };


    private String scheduleTitle;
    private BroadcastReceiver myscheduleBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                Bundle bundle = intent.getExtras();
                // The "status" and "scheduleId" extras are stored on the adapter before the
                // reload, so the next bind of the row whose first column equals the id plays the
                // badge animation. A non-numeric id, or any other exception, is printed and the
                // reload is skipped.
                int status = bundle.getInt("status");
                String sessionId = bundle.getString("scheduleId");

                adapter.agendaId = Integer.parseInt(sessionId);
                adapter.status = status;

                // onContentChanged makes the existing loader load again, which ends in
                // onLoadFinished with a fresh cursor.
                getLoaderManager().getLoader(LOADER_ID).onContentChanged();

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The empty layout both supplies the empty-state views and serves as the list's empty
        // view, which is shown while the adapter reports zero rows.
        View view = inflater.inflate(R.layout.new_listfragment_layout, container, false);
        LinearLayout emptyLayout = (LinearLayout) view.findViewById(R.id.empty);
        e_imageView = (ImageView) emptyLayout.findViewById(R.id.img_blank);
        e_textView = (TextView) emptyLayout.findViewById(R.id.txt_err);
        stickyList = (StickyListHeadersListView) view.findViewById(R.id.listView);
        // Headers stay pinned at the top while their section scrolls, and rows draw beneath the
        // pinned header.
        stickyList.setDrawingListUnderStickyHeader(true);
        stickyList.setAreHeadersSticky(true);
        stickyList.setEmptyView(emptyLayout);
        return view;
    }

    /**
     * Sets the empty-state image and message; it is called after every load so they match the
     * current mode.
     */
    private void setEmptyViewToListFragment(String text, int imageresource) {
        e_imageView.setImageResource(imageresource);
        e_textView.setText(text);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Listeners and arguments are set before the first load, because onCreateLoader and the
        // adapter read isInMySchedule and sortMode.
        init();
        handleArguements();
        // With restart false, an existing loader with this id is reused rather than replaced; the
        // fragment's arguments serve as the loader bundle.
        load(false, getArguments());
    }

    private void handleArguements() {
        // getArguments must be non-null here; both keys come from the bundle the fragment was
        // created with.
        isInMySchedule = getArguments().getBoolean("isInMtSc");
        sortMode = getArguments().getInt("sortmode", 0);
    }

    private void init() {
        stickyList.setOnItemClickListener(onListViewItemClickListener);
        stickyList.setOnItemLongClickListener(longclicklistener);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Whichever of the two known host activities holds the fragment gets
        // isReadyToSearch(false, false); other hosts are left alone.
        FragmentActivity fragmentActivity = getActivity();
        if (fragmentActivity instanceof ScheduleActivity) {
            ((ScheduleActivity) fragmentActivity).isReadyToSearch(false, false);
        } else if (fragmentActivity instanceof LiveSessionForAttendeeActivity) {
            ((LiveSessionForAttendeeActivity) fragmentActivity).isReadyToSearch(false, false);
        }
    }

    /**
     * Single loader id, shared by load, the broadcast receiver and onActivityResult.
     */
    static final int LOADER_ID = 1;

    /**
     * The cast holds only when the host is a ScheduleActivity; the tap listener checks that before
     * calling.
     */
    private ScheduleActivity getScheduleActivity() {
        return (ScheduleActivity) getActivity();
    }

    /**
     * With restart true, restartLoader drops the old loader and builds a new one from the given
     * bundle, as for a new search text; otherwise initLoader keeps the current one. In both cases
     * forceLoad starts loading right away, and any exception is printed rather than thrown.
     */
    public void load(boolean restart, Bundle bundle) {
        try {
            if (restart)
                this.getLoaderManager().restartLoader(LOADER_ID, bundle, this).forceLoad();

            else
                this.getLoaderManager().initLoader(LOADER_ID, bundle, this).forceLoad();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
        // With no bundle, one is built from the fragment's "searchText" argument and
        // isInMySchedule, so the query falls back to the original search.
        if (bundle == null) {
            bundle = new Bundle();
            bundle.putString("searchText", getArguments().getString("searchText"));
            bundle.putBoolean("isInMtSc", isInMySchedule);
        }
        return ScheduleDAO.getSearchingList(getActivity(), bundle);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // The adapter is built on the first result, so it exists before any cursor is handed to
        // it.
        if (adapter == null)
            initAdapter();

        // Indexes are refreshed only when the cursor has a first row. With a null or empty cursor
        // the old values stay, and getCount then returns 0, so no row or header is bound.
        // getColumnIndex gives -1 for any column the query lacks.
        if (cursor != null && cursor.moveToFirst()) {
            COLUMN_TITLE = cursor.getColumnIndex("agenda_title");
            COLUMN_LOCATION = cursor.getColumnIndex("location_name");
            COLUMN_START_TIME = cursor.getColumnIndex("start_time");
            COLUMN_END_TIME = cursor.getColumnIndex("end_time");
            COLUMN_IS_HAPPENING = cursor.getColumnIndex("is_happening");
            COLUMN_SHOW_BROADCAST = cursor.getColumnIndex("show_broadcast");
            COLUMN_IS_ASSIGNED_TO_SPEAKER = cursor.getColumnIndex("isAssignedToSpeaker");
            COLUMN_SHOW_BROADCAST_LINK = cursor.getColumnIndex("broadcast_link");
            COLUMN_SHOW_BROADCAST_VIEW_LINK = cursor.getColumnIndex("broadcast_view_link");
            COLUMN_ON_SCHEDULE = cursor.getColumnIndex("on_schedule");
            COLUMN_IS_FEATURED = cursor.getColumnIndex("featured");
            COLUMN_GROUPBY = cursor.getColumnIndex("groupby");
            COLUMN_CATEGORY_COLOR_CODE = cursor.getColumnIndex("category_color_code");

        }

        // groupBy is the index of the "groupby" column, which getHeaderView and getHeaderId read.
        adapter.setGroupBy(COLUMN_GROUPBY);
        adapter.changeCursor(cursor);
        // Module 2 is passed in My Schedule mode and 1 otherwise, with app string 1022 as the
        // second argument; the drawable switches the same way.
        setEmptyViewToListFragment(CommonsDAO.getModuleEmptyText(isInMySchedule ? 2
                        : 1,
                AppStringsDAO.getAppString(getActivity(), 1022)),
                isInMySchedule ? R.drawable.blank_my_schedule_indicator : R.drawable.blank_agenda_indicator);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the cursor, so the adapter stops reading data the loader is releasing and shows
        // zero rows.
        adapter.changeCursor(null);
    }

    /**
     * Cursor column indexes, filled in onLoadFinished and read by the adapter on each bind.
     */
    private int COLUMN_TITLE;
    private int COLUMN_LOCATION;
    private int COLUMN_START_TIME;
    private int COLUMN_END_TIME;
    private int COLUMN_IS_HAPPENING;
    private int COLUMN_SHOW_BROADCAST;
    private int COLUMN_IS_ASSIGNED_TO_SPEAKER;
    private int COLUMN_SHOW_BROADCAST_LINK;
    private int COLUMN_SHOW_BROADCAST_VIEW_LINK;
    private int COLUMN_ON_SCHEDULE;
    private int COLUMN_IS_FEATURED;
    private int COLUMN_GROUPBY;
    private int COLUMN_CATEGORY_COLOR_CODE;

    private void initAdapter() {
        adapter = new ScheduleSearchAdapter(getActivity(), null);
        stickyList.setAdapter(adapter);
    }

    /**
     * Cursor-backed adapter for the sticky list. Each row shows a title, a location or date, start
     * and end times, badges, a track colour and a live-broadcast strip, and headers group rows by
     * the "groupby" column.
     */
    private class ScheduleSearchAdapter extends BaseAdapter implements
            StickyListHeadersAdapter {
        private Cursor cursor;
        private Context context;
        private LayoutInflater inflater;
        /**
         * Badge and header labels are fetched once from app strings; the badge labels are
         * upper-cased.
         */
        private String happeningNow, featured, myschedule, upcoming, previous;
        /**
         * The "hide_happening_now" setting for the current event; when it is true, the
         * happening-now badge stays hidden.
         */
        boolean hideHappeningNow;
        private final boolean hasBroadcastSpeakerFeature;


        /**
         * Broadcast strip labels, upper-cased; go_live also prefixes the countdown text.
         */
        private String watch_live, go_live;

        /**
         * Formats the countdown's remaining seconds as HH:mm:ss.
         */
        private SimpleDateFormat df;

        /**
         * One Date reused by every tick listener, so each tick does not allocate a new one.
         */
        private Date date;
        /**
         * Refreshed from ScheduleDAO on each bind of a speaker broadcast row; the countdown's diff
         * is measured against it.
         */
        long eventCurrentDateTime;
        private int groupBy;
        /**
         * Session id from the last MyScheduleDialog broadcast, or -1 when no badge animation is
         * pending. getView sets it back to -1 after animating the matching row.
         */
        int agendaId = -1;
        public int status;

        ScheduleSearchAdapter(Context context, Cursor cursor) {
            this.cursor = cursor;
            this.context = context;
            this.inflater = LayoutInflater.from(context);
            happeningNow = AppStringsDAO.getAppString(context, 1048).toUpperCase();
            featured = AppStringsDAO.getAppString(context, 1119).toUpperCase();
            myschedule = AppStringsDAO.getAppString(context, 1120).toUpperCase();
            upcoming = AppStringsDAO.getAppString(context, 1094);
            previous = AppStringsDAO.getAppString(context, 1328);
            hideHappeningNow = EventSettings.getBoolean("hide_happening_now", EventEdgeApplication.EVENT_ID, false);
            watch_live = AppStringsDAO.getAppString(context, 1473).toUpperCase();
            go_live = AppStringsDAO.getAppString(context, 1474).toUpperCase();
            date = new Date();
            df = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
            // GMT keeps the formatter from shifting an epoch offset by the device's zone, so a
            // Date built from N seconds prints as an N-second duration.
            df.setTimeZone(TimeZone.getTimeZone("GMT"));
            // Feature 53 is read once, when the adapter is built.
            hasBroadcastSpeakerFeature = CommonsDAO.hasFeature(53);

        }

        /**
         * Swaps in the new cursor and redraws the list; a null cursor shows zero rows.
         */
        public void changeCursor(Cursor cursor) {
            this.cursor = cursor;
            notifyDataSetChanged();
        }

        public void setGroupBy(int groupBy) {
            this.groupBy = groupBy;
        }

        /**
         * Returns zero when there is no cursor or it has no rows.
         */
        public int getCount() {
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getCount();
            }

            return 0;
        }

        /**
         * Returns the position itself; rows are read straight from the cursor.
         */
        public Object getItem(int position) {
            return position;
        }

        /**
         * The row's "_id" value, which both click listeners use as the session id; 0 when the
         * position cannot be reached.
         */
        public long getItemId(int position) {
            if (cursor != null && cursor.moveToPosition(position)) {
                return cursor.getLong(cursor.getColumnIndex("_id"));
            }
            return 0;
        }

        /**
         * Caches a row's views, so a recycled row skips findViewById.
         */
        class ViewHolder {
            TextView start_date, end_date, txt_label1, txt_label2, img_mysc, img_featured, img_ishappening;
            ImageView img_track;
            CustomChronometer txtIslive;
            LinearLayout llBroadcastLive;
        }

        public View getView(final int position, View convertView, ViewGroup parent) {

            // The cursor is moved first, so every column read below comes from this row.
            cursor.moveToPosition(position);

            ViewHolder holder;
            if (convertView == null) {

                holder = new ViewHolder();
                convertView = inflater.inflate(R.layout.schedulelistitem, null);
                holder.start_date = (TextView) (convertView
                        .findViewById(R.id.start_date));
                holder.end_date = (TextView) (convertView
                        .findViewById(R.id.end_date));
                holder.txt_label1 = (TextView) convertView
                        .findViewById(R.id.txt_label1);
                holder.txt_label2 = (TextView) convertView
                        .findViewById(R.id.txt_label2);
                holder.img_track = (ImageView) convertView
                        .findViewById(R.id.img_track);
                holder.img_mysc = (TextView) convertView
                        .findViewById(R.id.img_mysc);
                holder.img_featured = (TextView) convertView
                        .findViewById(R.id.img_featured);
                holder.img_ishappening = (TextView) convertView
                        .findViewById(R.id.img_ishappening);
                holder.txtIslive = (CustomChronometer) (convertView
                        .findViewById(R.id.txtIslive));
                holder.llBroadcastLive = (LinearLayout) convertView
                        .findViewById(R.id.llBroadcastLive);

                // Badge texts never change, so they are set once at inflation.
                holder.img_ishappening.setText(happeningNow);
                holder.img_featured.setText(featured);
                holder.img_mysc.setText(myschedule);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            String title = cursor.getString(COLUMN_TITLE);
            holder.txt_label1.setText(title);

            // In BY_TIME mode, where headers show dates, the second line shows the location. In
            // other modes it shows the formatted start date, or the raw database string if parsing
            // fails.
            if (sortMode == ScheduleActivity.BY_TIME) {
                String location = cursor.getString(COLUMN_LOCATION);
                holder.txt_label2.setText(location);
            } else {
                String start_datestr = cursor.getString(COLUMN_START_TIME);
                try {
                    start_datestr = ScheduleDateUtil
                            .getDisplayDate(ScheduleDateUtil.getDBDate(start_datestr));
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                holder.txt_label2.setText(start_datestr);

            }
            // Start and end are parsed from the database format and shown in lowercase time form.
            // On failure the exception is printed and the label is not set.
            String startTime = cursor.getString(COLUMN_START_TIME);
            try {
                startTime = DateUtil2.getTimeDateLowercase(ScheduleDateUtil.getDBDate(startTime));
                holder.start_date.setText(startTime);
            } catch (Exception e) {
                e.printStackTrace();
            }

            String endTime = cursor.getString(COLUMN_END_TIME);

            try {
                endTime = DateUtil2.getTimeDateLowercase(ScheduleDateUtil.getDBDate(endTime));
                holder.end_date.setText(endTime);

            } catch (Exception e) {
                e.printStackTrace();
            }

            int isHappening = cursor.getInt(COLUMN_IS_HAPPENING);
            // The badge needs both a happening flag of 1 and the event setting not hiding it.
            if (isHappening == 1 && !hideHappeningNow) {
                holder.img_ishappening.setVisibility(View.VISIBLE);
            } else {
                holder.img_ishappening.setVisibility(View.GONE);
            }

            // Hidden first because rows are recycled; each branch below shows the strip again only
            // when it applies.
            holder.llBroadcastLive.setVisibility(View.GONE);
            // The strip appears only for broadcast sessions with feature 53 on. Speaker-assigned
            // sessions get a go-live countdown or label; other sessions get a watch-live label
            // while happening, if a view link exists.
            if (cursor.getInt(COLUMN_SHOW_BROADCAST) == 1 && hasBroadcastSpeakerFeature) {

                if (cursor.getInt(COLUMN_IS_ASSIGNED_TO_SPEAKER) == 1) {
                    try {
                        eventCurrentDateTime = ScheduleDAO.getEventCurrentDate().getTime(); //event local current time
                        System.out.println("eventCurrentDateTime: " + eventCurrentDateTime);

                        // The countdown branch runs only while the session has not ended and has a
                        // broadcast link.
                        if (ScheduleDateUtil.getDBDate(cursor.getString(COLUMN_END_TIME)).getTime() > eventCurrentDateTime &&
                                !TextUtils.isEmpty(cursor.getString(COLUMN_SHOW_BROADCAST_LINK))) {
                            // diff is the time until the start, in milliseconds. For example, a
                            // start at 14:30 with event time 13:00 gives 5,400,000, within 12
                            // hours, so the strip shows and the tag becomes elapsedRealtime plus
                            // 5,400,000. Half an hour later a tick computes 3,600 seconds and
                            // prints go_live + " in 01:00:00". A start 13 hours away shows
                            // nothing.
                            long diff = ScheduleDateUtil.getDBDate(cursor.getString(COLUMN_START_TIME)).getTime() - eventCurrentDateTime;
                            if (diff > 0) {
                                // countdown shown only within 12 hours of the start
                                if (TimeUnit.MILLISECONDS.toSeconds(diff) <= TimeUnit.HOURS.toSeconds(12)) {
                                    holder.llBroadcastLive.setVisibility(View.VISIBLE);
                                    // The elapsed-realtime moment of the start rides on the
                                    // chronometer's tag, so each tick measures the time left
                                    // against the clock, also after ticks paused while hidden.
                                    holder.txtIslive.setTag(SystemClock.elapsedRealtime() + diff);
                                    // Final copy, so the posted runnable and the tick listener can
                                    // reach this row's views.
                                    final ViewHolder tickHolder = holder;
                                    // Below API 26 the chronometer starts at once; from API 26 the
                                    // start is posted to the row's message queue and runs after
                                    // getView returns.
                                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                                        holder.txtIslive.start();
                                    } else {
                                        convertView.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                tickHolder.txtIslive.start();
                                            }
                                        });
                                    }
                                    // Replaces any listener left by a recycled row. When the
                                    // remaining time reaches zero, the chronometer stops and shows
                                    // go_live alone.
                                    holder.txtIslive.setOnChronometerTickListener(new Chronometer.OnChronometerTickListener() {
                                        @Override
                                        public void onChronometerTick(Chronometer chronometer) {
                                            long time = TimeUnit.MILLISECONDS.toSeconds((Long) chronometer.getTag() - SystemClock.elapsedRealtime());
                                            if (time <= 0) {
                                                tickHolder.txtIslive.stop();
                                                tickHolder.txtIslive.setText(go_live);
                                            } else {
                                                date.setTime(time * 1000L);
                                                tickHolder.txtIslive.setText(go_live + " in " + df.format(date));
                                            }
                                        }
                                    });
                                }
                            } else {
                                // The session has started but not ended, so no countdown runs. The
                                // chronometer is stopped and its listener cleared so a tick left
                                // by a recycled row cannot overwrite the go_live text.
                                holder.txtIslive.stop();
                                holder.txtIslive.setOnChronometerTickListener(null);
                                holder.txtIslive.setText(go_live);
                                holder.llBroadcastLive.setVisibility(View.VISIBLE);
                            }
                        }
                    } catch (ParseException e) {
                        // A start or end time that fails to parse leaves the strip hidden.
                        e.printStackTrace();
                    }
                } else if (isHappening == 1 && !TextUtils.isEmpty(cursor.getString(COLUMN_SHOW_BROADCAST_VIEW_LINK))) {
                    // For the same recycling reason, the chronometer is stopped before it shows
                    // the watch_live label.
                    holder.txtIslive.stop();
                    holder.txtIslive.setOnChronometerTickListener(null);
                    holder.txtIslive.setText(watch_live);
                    holder.llBroadcastLive.setVisibility(View.VISIBLE);
                }
            }

            int onSchedule = cursor.getInt(COLUMN_ON_SCHEDULE);
            // With feature 2 off, the My Schedule badge stays hidden.
            if (CommonsDAO.hasFeature(2)) {
                if (onSchedule == 1) {
                    // Column 0 is compared with the id from the last broadcast. On a match the
                    // badge scales up if the session is now on the schedule, or down if it left,
                    // and agendaId returns to -1 so the animation plays only once.
                    if (agendaId == cursor.getInt(0)) {
                        Animation scale = AnimationUtils.loadAnimation(context, R.anim.scale_up);
                        holder.img_mysc.startAnimation(scale);
                        agendaId = -1;
                    }
                    holder.img_mysc.setVisibility(View.VISIBLE);
                } else {
                    if (agendaId == cursor.getInt(0)) {
                        Animation scale = AnimationUtils.loadAnimation(context, R.anim.scale_down);
                        holder.img_mysc.startAnimation(scale);
                        agendaId = -1;
                    }
                    holder.img_mysc.setVisibility(View.GONE);
                }
            } else {
                holder.img_mysc.setVisibility(View.GONE);
            }


            String trackColorCode = cursor.getString(COLUMN_CATEGORY_COLOR_CODE);
            // The category colour paints the track strip, with "#999999" passed to
            // GraphicsUtil.parseColor as the fallback.
            holder.img_track.setBackgroundColor(GraphicsUtil.parseColor(trackColorCode, "#999999"));


            // The featured badge shows when the column holds "Y" in any letter case.
            if (cursor.getString(COLUMN_IS_FEATURED).equalsIgnoreCase("Y")) {
                holder.img_featured.setVisibility(View.VISIBLE);
            } else {
                holder.img_featured.setVisibility(View.GONE);
            }


            return convertView;
        }

        @Override
        public View getHeaderView(int position, View convertView,
                                  ViewGroup parent) {
            cursor.moveToPosition(position);
            HeaderViewHolder holder;
            if (convertView == null) {
                holder = new HeaderViewHolder();
                convertView = inflater.inflate(R.layout.header_speaker, null);
                holder.text = (TextView) convertView
                        .findViewById(R.id.txtLabel);
                convertView.setTag(holder);
            } else {
                holder = (HeaderViewHolder) convertView.getTag();
            }
            // A null or empty group value gives a blank header, and "~~~~~~~~~" shows as
            // "Uncategorized". BY_TIME parses the value as a simple date and shows it as a display
            // date. BY_HAPPENING_NOW maps "0" to the previous label, "1" to happening now and
            // anything else to upcoming. Other modes show the raw value.
            String headerText = cursor.getString(groupBy);
            if (!TextUtils.isEmpty(headerText))
                if (headerText.equals("~~~~~~~~~")) {
                    holder.text.setText("Uncategorized");
                } else if (sortMode == ScheduleActivity.BY_TIME) {
                    try {
                        headerText = DateUtil2
                                .getDisplayDate((ScheduleDateUtil
                                        .getSimpleDate(headerText)));
                        holder.text.setText(headerText);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }

                } else if (sortMode == ScheduleActivity.BY_HAPPENING_NOW) {
                    if (headerText.equalsIgnoreCase("0")) {
                        headerText = previous;
                        holder.text.setText(headerText);
                    } else {
                        if (headerText
                                .equalsIgnoreCase("1")) {
                            headerText = happeningNow;
                            holder.text.setText(headerText);
                        } else {
                            headerText = upcoming;
                            holder.text.setText(headerText);
                        }
                    }

                } else {
                    holder.text.setText(cursor.getString(groupBy));
                }
            else
                holder.text.setText("");

            return convertView;
        }

        @Override
        public long getHeaderId(int position) {
            // Rows with equal group strings get the same id, and only consecutive rows with one id
            // share a header, so the loader's row order decides the sections.
            cursor.moveToPosition(position);
            return cursor.getString(groupBy).hashCode();
        }

        class HeaderViewHolder {
            TextView text;
        }
    }




    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any RESULT_OK, whatever the request code, marks the loader changed, so the list reloads
        // and reflects changes made on the details screen.
        if (resultCode == Activity.RESULT_OK) {
            getLoaderManager().getLoader(LOADER_ID).onContentChanged();
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with registration in onResume, so broadcasts reach the adapter only while the
        // fragment is resumed; one sent while it is paused is missed.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(myscheduleBroadcastReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(myscheduleBroadcastReceiver,
                new IntentFilter("com.ralnevel.android.eventedge.MyScheduleDialog"));
    }

}
