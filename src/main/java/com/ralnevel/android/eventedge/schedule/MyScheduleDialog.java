/*
 * Shows a confirmation dialog for adding one schedule item to, or removing it from, the user's
 * schedule, and carries out the choice. In add mode, onCreateDialog inflates a view with an
 * add-to-calendar checkbox, a reminder checkbox, a calendar spinner and a time-clash warning. The
 * positive or neutral button calls addToMySchedule, which saves the checkbox choices and starts
 * AddToMyScheduleTask. Remove mode starts RemoveMyScheduleTas. Each task posts to the server in
 * the background, then updates local records and the device calendar on the main thread and sends
 * a local broadcast with the outcome. The fields scheduleId, context and the views are set only in
 * onCreateDialog, so every other method depends on it having run first.
 */
package com.ralnevel.android.eventedge.schedule;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.flurry.android.FlurryAgent;
import com.ralnevel.android.analytics.api.AnalyticsUtil;
import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.alarm.AlarmUtil;
import com.ralnevel.android.eventedge.appstrings.AppStringsDAO;
import com.ralnevel.android.eventedge.jfed.R;
import com.ralnevel.android.eventedge.util.CommonUtil;
import com.ralnevel.android.eventedge.util.CommonsDAO;
import com.ralnevel.android.eventedge.util.EventPreferenceUtil;
import com.ralnevel.android.eventedge.util.EventSettings;
import com.ralnevel.android.storage.DatabaseUtil;
import com.ralnevel.android.storage.SharedPreferenceUtil;

import java.util.ArrayList;

import org.json.JSONObject;

public class MyScheduleDialog extends DialogFragment {

    /**
     * Action of the local broadcast that both tasks send once the server call returns. Its extras
     * use the EXTRA_* keys below.
     */
    public static final String BROADCAST_MYSCHEDULE_ACTION = "com.ralnevel.android.eventedge.MyScheduleDialog";
    public static final String EXTRA_ID = "scheduleId";
    public static final String EXTRA_STATUS = "status";
    public static final String EXTRA_REMINDER = "remider";
    public static final String EXTRA_SEAT_COUNT = "seat_count";
    /**
     * Sentinel values placed under EXTRA_SEAT_COUNT when the response has no "seat_count". The add
     * task uses RACE_CONDITION for code 2056 and SEAT_ADDED_TO_MYSCHEDULE for code 200. The remove
     * task uses NO_SEAT_COUNT_IN_RESPONSE when the code is neither 2058 nor accompanied by a seat
     * count.
     */
    public static final int RACE_CONDITION = -999;
    public static final int SEAT_ADDED_TO_MYSCHEDULE = -555;
    public static final int NO_SEAT_COUNT_IN_RESPONSE = -1111;
    public static final String EXTRA_ERROR_MESSAGE = "ErrorMessage";
    /**
     * Matched in onRequestPermissionsResult. Any other request code is passed to super.
     */
    private static final int REQUEST_CALENDAR_PERMISSIONS = 1503;
    public static final String EXTRA_CAL_EVENT_ID = "calEventId";
    /**
     * Only the add task sends on this second action, with the same extras it sent on
     * BROADCAST_MYSCHEDULE_ACTION.
     */
    public static final String BROADCAST_MYSCHEDULE_SHARE_ACTION = "com.ralnevel.android.eventedge.MyScheduleDialog.Share";

    /**
     * Values stored under EXTRA_STATUS, and only when the server did not reject the change. The
     * add task chooses between the first two depending on which button was pressed.
     */
    public static final int STATUS_ADDED = 1;
    public static final int STATUS_ADDED_WITH_SHARE = 2;
    public static final int STATUS_REMOVED = 3;
    /**
     * The views and calendarList are assigned only in the add branch of onCreateDialog, so
     * addToMySchedule and the permission callbacks rely on the dialog being in add mode.
     */
    private CheckBox cbAddToCalendar;
    private CheckBox cbReminder;
    private AppCompatSpinner spinnerCalendar;
    /**
     * Stays null until showChooseCalendar runs. addToMySchedule then skips saving a calendar
     * choice.
     */
    private ArrayList<LableValue> calendarList;
    private String scheduleId;
    private Context context;
    private View layoutCalendars;

    /**
     * Creates a dialog for adding the given schedule item to, or removing it from, my schedule.
     */
    public static MyScheduleDialog newInstance(final String scheduleID, final boolean isAdd) {
        // The id and mode go into the arguments Bundle, which the fragment framework restores when
        // it recreates the fragment. onCreateDialog reads them back under the same keys
        // "scheduleId" and "add".
        MyScheduleDialog dialog = new MyScheduleDialog();
        Bundle args = new Bundle();
        args.putString("scheduleId", scheduleID);
        args.putBoolean("add", isAdd);
        dialog.setArguments(args);
        return dialog;
    }

    /**
     * Receives the reminder checkbox state. When it is checked and the event preference
     * "mySchedule_reminder" is 0 or unset, the preference is set to "1". Any existing nonzero
     * value is left alone. A nonzero value later lets onCreateDialog preselect the reminder and
     * take the label's minutes from AlarmUtil.
     */
    protected void updateScheduleReminder(boolean isAutoAdd) {
        if (isAutoAdd) {
            int appFor = EventPreferenceUtil.getInt("mySchedule_reminder", EventEdgeApplication.EVENT_ID,
                                                    0);
            if (appFor == 0) {
                EventPreferenceUtil.savePreference("mySchedule_reminder", "1",
                                                   EventEdgeApplication.EVENT_ID);
            }
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        Bundle bundle = getArguments();
        // Fetched before the branch because only the reminder label uses it. The text is expected
        // to contain the "%1$@#" placeholder.
        String strRemember = AppStringsDAO.getAppString(getContext(), 1400);
        scheduleId = bundle.getString("scheduleId");
        boolean addToMySchedule = bundle.getBoolean("add");
        // Cached for the listeners, for getCalendars, and for assertCalenderPermission, which
        // casts it to Activity.
        context = getContext();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        if (addToMySchedule) {
            LayoutInflater inflater = LayoutInflater.from(getActivity());
            View view = inflater.inflate(R.layout.add_remove_dialog, null);
            //calendar options
            TextView txtChooseCalender = (TextView) view.findViewById(R.id.txtChooseCalender);
            txtChooseCalender.setText(AppStringsDAO.getAppString(context, 1282));

            cbAddToCalendar = (CheckBox) view.findViewById(R.id.checkBox1);
            cbAddToCalendar.setText(AppStringsDAO.getAppString(context, 1114));

            cbReminder = (CheckBox) view.findViewById(R.id.checkBox2);
            layoutCalendars = view.findViewById(R.id.layoutCalendars);
            // The calendar chooser stays hidden until permission is held and the calendar list is
            // known.
            layoutCalendars.setVisibility(View.GONE);
            spinnerCalendar = (AppCompatSpinner) view.findViewById(R.id.spinnerCalendar);

            if (!ScheduleDAO.canShowReminderOption(scheduleId)) {
                cbReminder.setVisibility(View.GONE);
            } else {
                cbReminder.setVisibility(View.VISIBLE);

                // The reminder is preselected only when the last saved checkbox state is true and
                // "mySchedule_reminder" is nonzero. For example, a saved true with the preference
                // at 0 leaves the box unchecked.
                boolean reminder = EventPreferenceUtil.getBoolean("myscheduleReminderChceked",
                                                                  EventEdgeApplication.EVENT_ID);
                if (reminder) {
                    int appFor = EventPreferenceUtil.getInt("mySchedule_reminder",
                                                            EventEdgeApplication.EVENT_ID, 0);
                    reminder = appFor != 0;
                }
                cbReminder.setChecked(reminder);
            }

            // The number shown in the reminder label is AlarmUtil.getTimeDifference() divided by
            // 60 and then by 1000 when the preference is nonzero. For example, 900000 becomes
            // "15". Otherwise the fixed value 5 is shown.
            int appFor = EventPreferenceUtil.getInt("mySchedule_reminder", EventEdgeApplication.EVENT_ID, 0);
            if (appFor != 0) {
                long minutes = AlarmUtil.getTimeDifference();
                cbReminder.setText(strRemember.replace("%1$@#", String.valueOf((minutes / 60) / 1000)));
            } else {
                cbReminder.setText(strRemember.replace("%1$@#", String.valueOf(5)));
            }

            // Each toggle is saved immediately, so the next dialog restores it even if this one is
            // cancelled.
            cbReminder.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
                    EventPreferenceUtil.savePreference("myscheduleReminderChceked",
                                                       CommonUtil.toString(isChecked), EventEdgeApplication.EVENT_ID);

                }
            });

            // Checking the box shows the calendar chooser at once only when
            // assertCalenderPermission returns true. Otherwise the result arrives later in
            // onRequestPermissionsResult. Unchecking hides the chooser but keeps calendarList.
            cbAddToCalendar.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener
                    () {
                @Override
                public void onCheckedChanged(final CompoundButton buttonView, final boolean
                        isChecked) {
                    if (isChecked) {
                        if (assertCalenderPermission()) {
                            showChooseCalendar();
                        }
                    } else {
                        layoutCalendars.setVisibility(View.GONE);
                    }
                }
            });

            // This runs after the listener is attached, so restoring a checked state fires the
            // listener and fills the chooser. The box is restored as checked only when both
            // calendar permissions are held and the last saved "addtocal" is true.
            cbAddToCalendar.setChecked(hasCalendarPermission() && EventPreferenceUtil.getBoolean
                    ("addtocal", EventEdgeApplication.EVENT_ID));

            // The first two elements are passed to the clash check as the start and end of the
            // item.
            String[] time = ScheduleDAO.getScheduleTime(scheduleId);
            final TextView txtConflictsMessage = (TextView) view.findViewById(R.id
                                                                                      .txtConflictsMessage);
            txtConflictsMessage.setText(AppStringsDAO.getAppString(getActivity(), 1118));

            // On a clash the warning is shown, and its pulse animation starts 500 ms later.
            if (ScheduleDAO.isTimeClashes(time[0], time[1])) {
                txtConflictsMessage.setVisibility(View.VISIBLE);
                txtConflictsMessage.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        txtConflictsMessage.startAnimation(AnimationUtils.loadAnimation(context,
                                                                                        R.anim
                                                                                                .anim_pulse));
                    }
                }, 500);
            } else {
                txtConflictsMessage.setVisibility(View.GONE);
            }

            // An AlertDialog button dismisses the dialog after its listener runs, so the negative
            // button needs no body. The positive button adds without share.
            builder.setTitle(AppStringsDAO.getAppString(getActivity(), 1112))
                    .setView(view)
                    .setMessage(AppStringsDAO.getAppString(getActivity(), 1115))
                    .setPositiveButton(AppStringsDAO.getAppString(getActivity(), 1008),
                                       new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            addToMySchedule(false);
                        }
                    }).setNegativeButton(AppStringsDAO.getAppString(getActivity(), 1009),
                                         new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    /* Simply close the dialog */
                }
            });
            // The share button appears only when CommonsDAO.isHasSharing(1) is true. It adds with
            // share set, which makes the task report STATUS_ADDED_WITH_SHARE.
            if (CommonsDAO.isHasSharing(1)) {
                builder.setNeutralButton(AppStringsDAO.getAppString(context, 1323), new DialogInterface
                        .OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        addToMySchedule(true);
                    }
                });
            }
        } else {
            // Items added from the backend get an OK-only notice with a different message, so they
            // cannot be removed from this dialog.
            if (!ScheduleDAO.isAddedFromBackend(scheduleId)) {
                builder.setTitle(AppStringsDAO.getAppString(getActivity(), 1113)).setMessage(
                        AppStringsDAO.getAppString(getActivity(), 1116)).setPositiveButton
                        (AppStringsDAO.getAppString(getActivity(), 1008), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                removeFromMySchedule();
                            }
                        }).setNegativeButton(AppStringsDAO.getAppString(getActivity(), 1009),
                                             new DialogInterface.OnClickListener
                        () {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        /* Simply close the dialog */
                    }
                });
            } else {
                builder.setTitle(AppStringsDAO.getAppString(getActivity(), 1113)).setMessage(
                        AppStringsDAO.getAppString(getActivity(), 1117)).setPositiveButton
                        (AppStringsDAO.getAppString(getActivity(), 1001), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                /* Simply close the dialog */
                            }
                        });
            }
        }
        return builder.create();
    }

    /**
     * Requires both permissions. It is used only to decide the initial state of the calendar
     * checkbox.
     */
    private boolean hasCalendarPermission() {
        return ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_CALENDAR)
                == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission
                (getActivity(), Manifest.permission.READ_CALENDAR) == PackageManager
                .PERMISSION_GRANTED;
    }

    /**
     * With no calendars, nothing changes. With several, the spinner is shown and preselects the
     * stored "selected_calendar_id". The loop keeps the last match, and falls back to position 0
     * when nothing matches or the stored id is 0. With exactly one calendar, the chooser is hidden
     * and that calendar's id is saved at once.
     */
    private void showChooseCalendar() {
        calendarList = getCalendars();
        if (calendarList.size() > 0) {
            //add select spinner if more than one calendar.
            //If only one, select that as default
            if (calendarList.size() > 1) {
                layoutCalendars.setVisibility(View.VISIBLE);
                int selectedCalenderId = SharedPreferenceUtil.getInt("selected_calendar_id", 0);
                int selectedPos = 0;
                if (selectedCalenderId > 0) {
                    for (int s = 0; s < calendarList.size(); s++) {
                        if (calendarList.get(s).getValue().equals(String.valueOf(selectedCalenderId))) {
                            selectedPos = s;
                        }
                    }
                }
                spinnerCalendar.setAdapter(new MySpinnerAdapter(getContext(), calendarList));
                spinnerCalendar.setSelection(selectedPos);
            } else {
                layoutCalendars.setVisibility(View.GONE);
                // The value was built in getCalendars from an int, so parsing it back gives the
                // same id.
                SharedPreferenceUtil.putValue("selected_calendar_id", Integer
                        .parseInt(calendarList.get(0).getValue()));
                SharedPreferenceUtil.save();

            }
        }
    }

    private void removeFromMySchedule() {
        // The task is a static nested class, so the id and context are passed in explicitly.
        new RemoveMyScheduleTas(scheduleId, context).execute();
    }

    /**
     * The checkbox state is written to both the event preferences and the shared preferences. The
     * chosen calendar id is also saved before the background task starts.
     */
    private void addToMySchedule(final boolean checkShare) {
        EventPreferenceUtil.savePreference("addtocal", cbAddToCalendar
                .isChecked(), EventEdgeApplication.EVENT_ID);

        SharedPreferenceUtil.putValue("addtocal", cbAddToCalendar.isChecked());
        if (calendarList != null) {
            LableValue data;
            // With a single calendar the spinner has no adapter, so the only entry is used
            // directly.
            if (calendarList.size() == 1) {
                data = calendarList.get(0);
            } else {
                data = (LableValue) spinnerCalendar.getSelectedItem();
            }
            if (data != null) {
                SharedPreferenceUtil.putValue("selected_calendar_id", Integer
                        .parseInt(data.getValue()));
            }
        }
        // One save commits both puts made above.
        SharedPreferenceUtil.save();

        updateScheduleReminder(cbReminder.isChecked());

        // The checkbox states are captured as booleans now and passed to the task for its
        // post-execute work.
        new AddToMyScheduleTask(getContext(), checkShare, cbReminder.isChecked(), cbAddToCalendar
                .isChecked()).execute();
    }

    /**
     * Queries the calendar provider for each calendar's id and display name. Each row becomes a
     * LableValue whose label is the name and whose value is the id as a string. A null cursor, no
     * rows, or any exception (such as a SecurityException without permission) yields an empty
     * list. The cursor is closed in finally on every path.
     */
    private ArrayList<LableValue> getCalendars() {
        Cursor cursor = null;
        ArrayList<LableValue> calendars = new ArrayList<>();
        try {
            String[] projection = new String[]{
                    CalendarContract.Calendars._ID,
                    CalendarContract.Calendars.CALENDAR_DISPLAY_NAME};
            cursor = context.getContentResolver()
                            .query(CalendarContract.Calendars.CONTENT_URI, projection, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    calendars.add(new LableValue(cursor.getString(cursor.getColumnIndex
                            (CalendarContract.Calendars.CALENDAR_DISPLAY_NAME)),
                                                 String.valueOf(cursor.getInt
                                                                        (cursor.getColumnIndex
                                                                                 (CalendarContract.Calendars._ID)))));
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DatabaseUtil.closeResource(null, cursor);
        }
        return calendars;
    }

    /**
     * Returns true when either calendar permission is already granted. Otherwise it requests both
     * and returns false, and the answer comes back through onRequestPermissionsResult. When the
     * system says a rationale should be shown, a non-cancelable explanation dialog comes first,
     * and its OK button makes the request.
     */
    protected boolean assertCalenderPermission() {
        int permissionCheckWrite = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_CALENDAR);
        int permissionCheckRead = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_CALENDAR);
        if (permissionCheckWrite == PackageManager.PERMISSION_GRANTED
                || permissionCheckRead == PackageManager.PERMISSION_GRANTED) {
            return true;
        }

        if (ActivityCompat.shouldShowRequestPermissionRationale((Activity) context,
                                                                Manifest.permission.WRITE_CALENDAR)
            || ActivityCompat.shouldShowRequestPermissionRationale((Activity) context,
                                                                   Manifest.permission.READ_CALENDAR)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            AlertDialog dialog = builder.setTitle(AppStringsDAO.getAppString(getActivity(), 1451))
                    .setMessage(AppStringsDAO.getAppString(getActivity(), 1453))
                    .setPositiveButton(AppStringsDAO.getAppString(context, 1001),
                                       new DialogInterface.OnClickListener() {
                                           public void onClick(DialogInterface dialog, int whichButton) {
                                               // Requesting through the fragment rather than the
                                               // activity routes the result to this fragment's
                                               // onRequestPermissionsResult.
                                               MyScheduleDialog.this.requestPermissions(
                                                       new String[]{Manifest.permission
                                                                            .WRITE_CALENDAR, Manifest.permission.READ_CALENDAR},
                                                       REQUEST_CALENDAR_PERMISSIONS);
                                           }
                                       }).setCancelable(false).create();
            dialog.show();
        } else {
            requestPermissions(new String[]{Manifest.permission.WRITE_CALENDAR,
                    Manifest.permission.READ_CALENDAR}, REQUEST_CALENDAR_PERMISSIONS);
        }
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, final String[] permissions, final int[]
            grantResults) {
        switch (requestCode) {
            case REQUEST_CALENDAR_PERMISSIONS:
                if (grantResults.length > 0 && grantResults[0] == PackageManager
                        .PERMISSION_GRANTED) {
                    showChooseCalendar();
                } else {
                    cbAddToCalendar.setChecked(false);
                    // When the system no longer wants a rationale after a denial, a dialog is
                    // shown. Its message is string 1454 followed by string 1460, with the
                    // placeholder replaced by the app name. Otherwise a short toast is shown.
                    if (!ActivityCompat.shouldShowRequestPermissionRationale
                            (getActivity(), Manifest.permission.WRITE_CALENDAR)) {
                        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                                .setTitle(R.string.application_name)
                                .setMessage(AppStringsDAO.getAppString(getActivity(), 1454)
                                                    + "\n\n" + AppStringsDAO.getAppString(getActivity(), 1460)
                                                                       .replace("%1$@#", getString(
                                                                               uk.co.senab.photoview.R.string.app_name)))
                                .setPositiveButton(
                                        AppStringsDAO.getAppString(getActivity(), 1001),
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(
                                                    DialogInterface dialog,
                                                    int whichButton) {
                                                /* Simply close the dialog */
                                            }
                                        })
                                .setCancelable(false)
                                .create();
                        dialog.show();
                    } else {
                        Toast.makeText(getActivity(),
                                       AppStringsDAO.getAppString(getActivity(), 1455),
                                       Toast.LENGTH_SHORT)
                             .show();
                    }
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * A non-static inner class, so it reads the dialog's scheduleId and cbReminder directly.
     */
    private class AddToMyScheduleTask extends AsyncTask<Void, Void, JSONObject> {
        private final Context context;
        private final boolean reminderChecked;
        private final boolean addToCalendarChecked;
        private boolean share;

        AddToMyScheduleTask(Context context, boolean addToShare, boolean reminderChecked, boolean
                addToCalendarChecked) {
            this.context = context;
            this.share = addToShare;
            this.reminderChecked = reminderChecked;
            this.addToCalendarChecked = addToCalendarChecked;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected JSONObject doInBackground(final Void... params) {
            JSONObject json = null;
            if (EventSettings.getBoolean("available_seat",
                                         EventEdgeApplication.EVENT_ID)) {
                json = ScheduleDAO.postMyScheduleLive(scheduleId, "addMySchedule");
            } else {
                ScheduleDAO.postMySchedule(context, scheduleId, "addMySchedule");
            }
            return json;
        }

        @Override
        protected void onPostExecute(final JSONObject jsonObject) {
            super.onPostExecute(jsonObject);
            Intent intent = new Intent(BROADCAST_MYSCHEDULE_ACTION);
            Bundle extra = new Bundle();
            // Success means a null result, a result with no "code", or code 200. For example,
            // {"code":2056} skips the local add, so no status is set and only the seat-count extra
            // is sent.
            if (null == jsonObject || !jsonObject.has("code") || (jsonObject.has("code") &&
                    jsonObject.optInt("code") == 200)) {
                String calEventId = null;
                // A calendar event is created only when the box was checked and the DAO returns a
                // positive calendar id. Otherwise calEventId stays null and is stored with the
                // record as null.
                if (addToCalendarChecked) {
                    int calendarID = ScheduleDAO.listSelectedCalendars(context);
                    if (calendarID > 0) {
                        calEventId = ScheduleDAO.makeNewCalendarEntry(context, calendarID, scheduleId);
                    }
                }
                ScheduleDAO.addMySchedule(context, scheduleId, calEventId, reminderChecked);
                extra.putString(EXTRA_CAL_EVENT_ID, calEventId);
                extra.putString(EXTRA_ID, scheduleId);
                extra.putBoolean(EXTRA_REMINDER, cbReminder.isChecked());
                extra.putInt(EXTRA_STATUS, (share) ? STATUS_ADDED_WITH_SHARE : STATUS_ADDED);
                FlurryAgent.logEvent("AddToMySchedule", null);
                AnalyticsUtil.logEvent("AddToMySchedule", null);
            }
            // An explicit "seat_count" takes precedence, then code 2056, then code 200. Any other
            // code adds no seat extra. optInt gives 0 when "code" is missing.
            if (null != jsonObject) {
                int resultCode = jsonObject.optInt("code");
                if (jsonObject.has("seat_count")) {
                    extra.putInt(EXTRA_SEAT_COUNT, jsonObject.optInt("seat_count"));
                } else if (resultCode == 2056) {
                    extra.putInt(EXTRA_SEAT_COUNT, RACE_CONDITION);
                } else if (resultCode == 200) {
                    extra.putInt(EXTRA_SEAT_COUNT, SEAT_ADDED_TO_MYSCHEDULE);
                }
            }

            // The same extras go out on both actions, and they are sent even when the add failed.
            intent.putExtras(extra);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            //Broadcast for Share Schedule
            intent = new Intent(BROADCAST_MYSCHEDULE_SHARE_ACTION);
            intent.putExtras(extra);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }
    }

    /**
     * Static, so it holds its own copies of the id and context instead of reading the dialog.
     */
    private static class RemoveMyScheduleTas extends AsyncTask<Boolean, Void, JSONObject> {

        private String scheduleId;
        private Context context;

        RemoveMyScheduleTas(String scheduleId, Context context) {
            this.scheduleId = scheduleId;
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected JSONObject doInBackground(final Boolean... params) {
            JSONObject json = null;
            if (EventSettings.getBoolean("available_seat",
                                         EventEdgeApplication.EVENT_ID)) {
                json = ScheduleDAO.postMyScheduleLive(scheduleId, "removeMySchedule");
            } else {
                ScheduleDAO.postMySchedule(context, scheduleId, "removeMySchedule");
            }
            return json;
        }

        @Override
        protected void onPostExecute(final JSONObject jsonObject) {
            super.onPostExecute(jsonObject);
            Intent intent = new Intent(BROADCAST_MYSCHEDULE_ACTION);
            // On success, the alert notification is removed first. The calendar event is deleted
            // only when a positive event id is stored, and then the local record is removed.
            if (null == jsonObject || !jsonObject.has("code") || (jsonObject.has("code") &&
                    jsonObject.optInt("code") == 200)) {
                ScheduleDAO.removeAlertNotification(context, scheduleId);
                int calendarEventID = ScheduleDAO.getCalendarEventID(scheduleId);
                if (calendarEventID > 0) {
                    ScheduleDAO.deleteCalendarEntry(context, calendarEventID);
                }
                ScheduleDAO.removeMySchedule(scheduleId);
                intent.putExtra(EXTRA_ID, scheduleId);
                intent.putExtra(EXTRA_STATUS, STATUS_REMOVED);
                FlurryAgent.logEvent("RemoveFromMySchedule", null);
                AnalyticsUtil.logEvent("RemoveFromMySchedule", null);
            }

            // An explicit "seat_count" wins. Code 2058 is passed through with the server's
            // message. Anything else, including code 200 without a count, gets
            // NO_SEAT_COUNT_IN_RESPONSE. A null result adds no seat extra.
            if (null != jsonObject) {
                if (jsonObject.has("seat_count")) {
                    intent.putExtra(EXTRA_SEAT_COUNT, jsonObject.optInt("seat_count"));
                } else if (jsonObject.optInt("code") == 2058) {
                    intent.putExtra(EXTRA_SEAT_COUNT, 2058);
                    intent.putExtra(EXTRA_ERROR_MESSAGE, jsonObject.optString("message"));
                } else {
                    intent.putExtra(EXTRA_SEAT_COUNT, NO_SEAT_COUNT_IN_RESPONSE);
                }
            }

            // Unlike the add task, this sends only on the main action.
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }
    }

    /**
     * Resource id 0 is passed to super because both view methods inflate their own layouts. Both
     * show only each item's label.
     */
    public class MySpinnerAdapter extends ArrayAdapter<LableValue> {

        MySpinnerAdapter(Context context, ArrayList<LableValue> data) {
            super(context, 0, data);
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {

            //Get the data item for this position
            LableValue data = getItem(position);

            //Only create a new view if one is not being reused
            if (convertView == null) {
                // A recycled row is reused as is, and only its text is replaced.
                convertView = LayoutInflater.from(parent.getContext())
                                            .inflate(R.layout.simple_dropdown_view_item, parent, false);
            }

            //Lookup view for data population
            TextView tvLable = (TextView) convertView.findViewById(R.id.text1);

            //Populate the data into template
            tvLable.setText(data.getLable());

            return convertView;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Same as getDropDownView, but uses the layout for the closed spinner.
            LableValue data = getItem(position);
            if (convertView == null) {
                convertView = LayoutInflater.from(parent.getContext())
                                            .inflate(R.layout.simple_list_item, parent, false);
            }
            TextView tvLable = (TextView) convertView.findViewById(R.id.text1);
            tvLable.setText(data.getLable());
            return convertView;
        }
    }
}
