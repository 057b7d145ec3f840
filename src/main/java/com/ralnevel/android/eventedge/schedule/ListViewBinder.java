/*
 * Binds each schedule row's views from cursor columns: start and end times, the track colour bar,
 * a second label, the my-schedule, happening-now and featured badges, and a live-broadcast panel
 * with a countdown. The adapter calls setViewValue once per mapped view; the method returns true
 * for the view ids it handles and false for the rest, so the adapter's default binding applies to
 * those. The column-index setters must run before rows are bound, because the indexes default to
 * 0. agendaId is set from outside and makes the next bind of that row play a one-time badge
 * animation.
 */
package com.ralnevel.android.eventedge.schedule;

import android.content.Context;
import android.database.Cursor;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Chronometer;
import android.widget.TextView;

import androidx.cursoradapter.widget.SimpleCursorAdapter;

import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.appstrings.AppStringsDAO;
import com.ralnevel.android.eventedge.jfed.R;
import com.ralnevel.android.eventedge.util.CommonsDAO;
import com.ralnevel.android.eventedge.util.DateUtil;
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

class ListViewBinder implements SimpleCursorAdapter.ViewBinder {
    /**
     * Parses the database start time for the second label when the list is not sorted by time.
     */
    private final SimpleDateFormat dateFormater;
    private final SimpleDateFormat displayFormat;

	/**
	 * Row id, read from cursor column 0, whose my-schedule badge should animate once; it is reset
	 * to -1 after the animation starts, so a later rebind of the same row does not replay it.
	 */
	int agendaId = -1;
	public int status;
	private int sortMode;
	private boolean isItAllPage;
	private Context context;

	int columnIsHappening;
	private int columnLocation;
	private int columnOnSchedule;
	private int columnStartTime;
	private String happeningNow;
	private String featured;
	private String myschedule;
	boolean hideHappeningNow;
	private int columnIsAssignedToSpeaker;
	private int columnBroadcastLink;
	/**
	 * Event "now" in milliseconds, re-read for each broadcast bind and compared with the session's
	 * start and end.
	 */
	long eventCurrentDateTime;
	private String go_live_in;
	private String go_live;
	private String watch_live;
	/**
	 * Shared scratch objects reused by every countdown tick listener; df is in GMT, so a duration
	 * in milliseconds formats as a clock reading, e.g. 5400 s → 5,400,000 ms → "01:30:00".
	 */
	private Date date;
	private SimpleDateFormat df;
	private int columnBroadcastViewLink;
	private int columnEndTime;
	private final boolean hasBroadcastSpeakerFeature;

	ListViewBinder(boolean isItAllPage, int sortMode, Context context){
		this.isItAllPage = isItAllPage;
		this.sortMode = sortMode;
		this.context = context;
        dateFormater = DateUtil2.
                getDbDateParserForEventTime();
        displayFormat = DateUtil2.
                getDisplayDateFormatEventTimeZone();
		// Settings and labels are read once per binder, so a changed setting or string applies
		// only to a newly created binder.
		hideHappeningNow = EventSettings.getBoolean("hide_happening_now", EventEdgeApplication.EVENT_ID, false);
		happeningNow = AppStringsDAO.getAppString(context, 1048).toUpperCase();
		featured = AppStringsDAO.getAppString(context, 1119).toUpperCase();
		myschedule = AppStringsDAO.getAppString(context, 1120).toUpperCase();
		watch_live = AppStringsDAO.getAppString(context, 1473).toUpperCase();
		go_live = AppStringsDAO.getAppString(context, 1474).toUpperCase();
		go_live_in = AppStringsDAO.getAppString(context, 1476).toUpperCase();

		date = new Date();

		df = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
		df.setTimeZone(TimeZone.getTimeZone("GMT"));
        hasBroadcastSpeakerFeature = CommonsDAO.hasFeature(53);
	}

	/**
	 * Like the other column setters, this must be called before the adapter binds rows.
	 */
	void setColumnLocation(int columnLocation) {
		this.columnLocation = columnLocation;
	}

	void setColumnOnSchedule(int columnOnSchedule) {
		this.columnOnSchedule = columnOnSchedule;
	}

	void setColumnStartTime(int columnStartTime) {
		this.columnStartTime = columnStartTime;
	}

	@Override
	public boolean setViewValue(final View view, Cursor cursor, int columnIndex) {
		// With a closed cursor it still reports the view as handled, so the adapter does not try
		// to read it.
		if (cursor.isClosed()) {
			return true;
		}
		// Show the start time as a lower-case time string
		if (view.getId() == R.id.start_date) {
			String date = cursor.getString(columnIndex);
			try {
				// If parsing fails, the error is logged and the view keeps whatever text it had.
				String timeDate = DateUtil2.getTimeDate(ScheduleDateUtil.getDBDate(date));
				((TextView) view).setText(timeDate.toLowerCase());
			} catch (Exception e) {
				e.printStackTrace();
			}
			return true;
		}
		// Show the end time as a lower-case time string
		if (view.getId() == R.id.end_date) {
			String date = cursor.getString(columnIndex);
			try {
				String timeDate = DateUtil2.getTimeDate(ScheduleDateUtil.getDBDate(date));
				((TextView) view).setText(timeDate.toLowerCase());
			} catch (Exception e) {
				e.printStackTrace();
			}
			return true;
		}

		if (view.getId() == R.id.img_track) {
			String color = cursor.getString(columnIndex);
			view.setBackgroundColor(GraphicsUtil.parseColor(color, "#999999"));
		 	return true;
		}
		if (view.getId() == R.id.txt_label2) {
			// The all page leaves this label blank.
			if(isItAllPage){
				((TextView) view).setText("");
				return true;
			}
			
			String  date = null;
			// Sorted by time, the label shows the location; otherwise it shows the start time
			// reformatted. If parsing fails, the raw database string is shown.
			if(sortMode == ScheduleActivity.BY_TIME) {
				date = cursor.getString(columnLocation);
				((TextView)view).setText(date);
			}else{
				date = cursor.getString(columnStartTime);
				try {
                    date = displayFormat.format(dateFormater.parse(date));
				} catch (ParseException e) {
					e.printStackTrace();
				}
			}
			((TextView)view).setText(date);
		 	return true;
		}
		if (view.getId() == R.id.img_mysc) {
			// The badge only appears when feature 2 is on; otherwise it is hidden for every row.
			if(CommonsDAO.hasFeature(2)) {
				int itemInSchedule = cursor.getInt(columnOnSchedule);
				if(itemInSchedule == 1) {
					// A matching id means this row was just added (scale up) or removed (scale
					// down).
					if (agendaId == cursor.getInt(0)) {
						view.startAnimation(AnimationUtils.loadAnimation(context,
								R.anim.scale_up));
						agendaId = -1;
					}
					view.setVisibility(View.VISIBLE);
					((TextView)view).setText(myschedule);
				} else {
					if (agendaId == cursor.getInt(0)) {
						view.startAnimation(AnimationUtils.loadAnimation(context,
								R.anim.scale_down));
						agendaId = -1;
					}
					view.setVisibility(View.GONE);
				}
			} else {
				view.setVisibility(View.GONE);
			}
		 	return true;
		}

		if ((view.getId() == R.id.img_ishappening)) {
			int value = cursor.getInt(columnIndex);
			// The happening-now badge stays hidden when the event setting hides it, whatever the
			// column says.
			if(value == 1 && !hideHappeningNow){
				((TextView)view).setText(happeningNow);
				view.setVisibility(View.VISIBLE);
				
			}else{
				view.setVisibility(View.GONE);
			}
			return true;
		}


		if ((view.getId() == R.id.img_featured)) {
			
			String value = cursor.getString(columnIndex);
			// Only "Y", in any case, counts as featured.
			if(value.equalsIgnoreCase("Y")){
				view.setVisibility(View.VISIBLE);
				((TextView)view).setText(featured);
				
			}else{
				view.setVisibility(View.GONE);
			}
			return true;
		}

		if(view.getId() == R.id.llBroadcastLive) {
			// Hidden first, so any path that does not meet the conditions below leaves a recycled
			// row's panel hidden.
			view.setVisibility(View.GONE);
			// columnIndex holds the broadcast flag; the speaker branch shows a countdown or
			// go-live, and the viewer branch shows watch-live.
			if(cursor.getInt(columnIndex) == 1 && hasBroadcastSpeakerFeature) {
				if(cursor.getInt(columnIsAssignedToSpeaker) == 1) {
					try {

						eventCurrentDateTime = ScheduleDAO.getEventCurrentDate().getTime();
						long booth_endTime = DateUtil.getDBDate(cursor.getString(columnEndTime)).getTime();
						// Only sessions that have not ended and have a broadcast link get the
						// speaker panel.
						if(booth_endTime > eventCurrentDateTime && !TextUtils.isEmpty(cursor.getString
                                (columnBroadcastLink))) {
							long booth_starttime = DateUtil.getDBDate(cursor.getString(columnStartTime)).getTime();
							// Example: start 10:00 and now 09:30 give 1,800,000 ms, which is 1800
							// s, under the 43,200 s limit, so the countdown shows; more than 12
							// hours ahead leaves the panel hidden.
							long remainingTime = booth_starttime - eventCurrentDateTime;

							final CustomChronometer chronometer = (CustomChronometer) view.findViewById(R.id.txtIslive);

							if (remainingTime > 0) {
								long remainingSeconds = TimeUnit.MILLISECONDS.toSeconds(remainingTime);
								long h12 = TimeUnit.HOURS.toSeconds(12);
								// Count down only when the session starts within 12 hours
								if (remainingSeconds <= h12) {
									System.out.println("search: et: " + eventCurrentDateTime + ", remainingTime: " + remainingTime);
									view.setVisibility(View.VISIBLE);
									// The tag holds the elapsed-realtime moment the session starts,
									// so each tick measures the time left against the clock. At 0
									// the chronometer stops and shows the go-live text.
									chronometer.setTag(SystemClock.elapsedRealtime() + remainingTime);
									// From API 26 on, start is posted to the view's queue so that
									// it runs after the current bind pass.
									if (Build.VERSION.SDK_INT < 26) {
										chronometer.start();
									} else {
										view.post(new Runnable() {
											@Override
											public void run() {
												chronometer.start();
											}
										});
									}

									// The listener is replaced on each bind, so a recycled row
									// counts toward this row's tag. Example: 90 s left shows the
									// go-live-in text, then " in 00:01:30".
									chronometer.setOnChronometerTickListener(new Chronometer.OnChronometerTickListener() {
										@Override
										public void onChronometerTick(Chronometer chronometer) {
											long tag = TimeUnit.MILLISECONDS.toSeconds((long) chronometer.getTag() - SystemClock.elapsedRealtime());
											System.out.println("search: tag: " + tag);
											if (tag <= 0) {
												chronometer.stop();
												chronometer.setText(go_live);
											} else {
												date.setTime(tag * 1000);
												chronometer.setText(go_live_in + " in " + df.format(date));
											}
										}
									});
								}
							} else {
								// The session has started but not ended: the countdown and
								// listener are cleared and go-live is shown at once.
								chronometer.stop();
								chronometer.setOnChronometerTickListener(null);
								chronometer.setText(go_live);
								view.setVisibility(View.VISIBLE);
							}
						}
					} catch (ParseException e) {
						// A date that can't be parsed leaves the panel hidden.
						e.printStackTrace();
					}
				} else if(cursor.getInt(columnIsHappening) == 1 && !TextUtils.isEmpty(cursor.getString(columnBroadcastViewLink))) {
					Chronometer chronometer = (Chronometer) view.findViewById(R.id.txtIslive);
					chronometer.stop();
					chronometer.setOnChronometerTickListener(null);
					chronometer.setText(watch_live);
					view.setVisibility(View.VISIBLE);
				}

			}

			return true;
		}

		// Unhandled view ids fall back to the adapter's default binding.
		return false;
	}

	public void setColumnIsHappeningNow(int columnIsHappening) {
		this.columnIsHappening = columnIsHappening;
		
	}

	public void setColumnIsAssignedToSpeaker(int value) {
		this.columnIsAssignedToSpeaker = value;
	}

	public void setColumnBroadcastLink(int value) {
		this.columnBroadcastLink = value;
	}

	public void setColumnBroadcastViewLink(int columnBroadcastViewLink) {
		this.columnBroadcastViewLink = columnBroadcastViewLink;
	}

	public void setColumnEndTime(int value) {
		this.columnEndTime = value;
	}
}
