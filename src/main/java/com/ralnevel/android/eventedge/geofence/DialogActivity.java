/*
 * Turns its launch extras into one dialog whose title is the event name and whose message is the
 * agendatitle extra. A scheduleid extra adds a second button and makes the positive button open
 * that session's detail; without it, the positive button just closes. Positive, negative and
 * cancel all finish the activity.
 */
package com.ralnevel.android.eventedge.geofence;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import com.avast.android.dialogs.fragment.SimpleDialogFragment;
import com.avast.android.dialogs.iface.ISimpleDialogCancelListener;
import com.avast.android.dialogs.iface.ISimpleDialogListener;
import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.appstrings.AppStringsDAO;
import com.ralnevel.android.eventedge.events.EventDAO;
import com.ralnevel.android.eventedge.util.ModuleUtil;

/**
 * Shows a geofence message or a session reminder (extras agendatitle, eventID and, for a reminder,
 * scheduleid) as a dialog over the running app; a reminder can open its session.
 */
public class DialogActivity extends AppCompatActivity implements ISimpleDialogListener, ISimpleDialogCancelListener {

    private String scheduleId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Outside debug builds, FLAG_SECURE keeps the window out of screenshots and screen
        // recording.
        if (!EventEdgeApplication.isInDebug) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        }

        String message = null;
        String eventId = null;
        Bundle bundle = getIntent().getExtras();
        // With no extras, message, eventId and scheduleId stay null and the dialog shows only the
        // positive button.
        if (bundle != null) {
            message = bundle.getString("agendatitle");
            eventId = bundle.getString("eventID");
            scheduleId = bundle.getString("scheduleid");
        }

        SimpleDialogFragment.SimpleDialogBuilder builder = SimpleDialogFragment
                .createBuilder(this, getSupportFragmentManager())
                .setTitle(EventDAO.getEventName(eventId)).setMessage(message);
        builder.setPositiveButtonText(AppStringsDAO.getAppString(this, 1001));
        if (!TextUtils.isEmpty(scheduleId)) {
            builder.setNegativeButtonText(AppStringsDAO.getAppString(this, 1000));
        }
        builder.show();
    }

    @Override
    public void onPositiveButtonClicked(int requestCode) {
        if (!TextUtils.isEmpty(scheduleId)) {
            // scheduleid must be a decimal number here, as Long.parseLong throws otherwise.
            ModuleUtil.openDetail(this, 1, Long.parseLong(scheduleId));
        }
        finish();
    }

    @Override
    public void onNegativeButtonClicked(int requestCode) {
        finish();
    }

    /**
     * No neutral button is set, so this stays empty and does not finish.
     */
    @Override
    public void onNeutralButtonClicked(int requestCode) {
    }

    @Override
    public void onCancelled(int requestCode) {
        finish();
    }
}
