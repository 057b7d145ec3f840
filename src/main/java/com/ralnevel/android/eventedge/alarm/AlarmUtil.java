/*
 * Starts the alarm check on a new background thread and turns the stored schedule-reminder setting
 * into a lead time in milliseconds.
 */
package com.ralnevel.android.eventedge.alarm;

import android.content.Context;

import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.util.EventPreferenceUtil;

public class AlarmUtil {
    public static void checkNow(Context context){
        new Thread(new AlarmRunnable(context)).start();
    }

    public static long getTimeDifference() {
        long timeDiff;

        // A setting of 1, which is also the default, gives 300000 ms (5 minutes); 2 gives 10
        // minutes; any other value gives 15 minutes.
        int scheduleReminder = EventPreferenceUtil.getInt("mySchedule_reminder", EventEdgeApplication.EVENT_ID, 1);
        switch (scheduleReminder){
            case 1:
                timeDiff = 300000;
                break;
            case 2:
                timeDiff = 600000;
                break;
            default:
                timeDiff = 900000;
                break;
        }
        return timeDiff;
    }
}
