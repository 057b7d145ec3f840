/*
 * Handles a session-reminder alarm broadcast. onReceive copies the intent extras into fields,
 * drops the alarm if its stored offset no longer matches AlarmUtil's current offset or if
 * ScheduleDAO says not to remind, and then calls appStatus. appStatus opens an in-app dialog when
 * this app is in the foreground on the same event; otherwise it posts a notification. appStatus
 * and displayNotification read those fields, so they only give correct text after onReceive has
 * filled them.
 */
package com.ralnevel.android.eventedge.schedule;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.alarm.AlarmUtil;
import com.ralnevel.android.eventedge.appstrings.AppStringsDAO;
import com.ralnevel.android.eventedge.geofence.DialogActivity;
import com.ralnevel.android.eventedge.jfed.R;
import com.ralnevel.android.eventedge.uno_dev.SplashScreen2;
import com.ralnevel.android.eventedge.util.CommonsDAO;

public class MyScheduleAlarmReceiver extends BroadcastReceiver{

	/**
	 * Per-broadcast state written by onReceive and read by the two display methods.
	 */
	int agendaId;
	String agendaTitle;
	private String eventId;
	private long timeDiff;

	@Override
	public void onReceive(Context context, Intent intent) {

		try{
			// A missing extras bundle throws here; the catch below logs it and nothing is shown.
			long agendaAlarmTime = intent.getExtras().getLong("agendaAlarmTime");
			timeDiff = AlarmUtil.getTimeDifference();
			Log.d("Debug", "Alarm From Receiver");

			// An alarm whose stored offset differs from the current one does nothing.
			if(agendaAlarmTime == timeDiff){

				agendaId = intent.getExtras().getInt("agendaId");
				agendaTitle = intent.getExtras().getString("agendaTitle");
				eventId = intent.getExtras().getString("eventID");
				Log.d("Debug", "Alarm For " + agendaTitle);
				if(!ScheduleDAO.shouldShowReminder("" + agendaId)){
					return;
				}
				appStatus(context, agendaId);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	void appStatus(Context context, int id){
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// RunningTasks lists this app's own tasks even when it is in the background, so the task is
		// used only while this process is in the foreground; otherwise, or with no task (the
		// process was started for the alarm), the notification is posted.
		java.util.List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
		// Fills importance for this process, so the foreground check does not rely on the task
		// list alone.
		ActivityManager.RunningAppProcessInfo processState = new ActivityManager.RunningAppProcessInfo();
		ActivityManager.getMyMemoryState(processState);
		String foregroundTaskPackageName = tasks.isEmpty()
				|| processState.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
				? "" : tasks.get(0).topActivity.getPackageName();

		// The dialog needs this app's package on top and the alarm's event to match the open
		// event; any other case posts a notification.
		if(foregroundTaskPackageName.equalsIgnoreCase(EventEdgeApplication.PACKAGE_NAME) 
				&& !TextUtils.isEmpty(EventEdgeApplication.EVENT_ID)
				&& EventEdgeApplication.EVENT_ID.equals(eventId)){

			Intent intent = new Intent(context, DialogActivity.class);
			// The placeholders take the title and ScheduleDAO's interval text; the notification
			// path fills the second one from timeDiff instead.
			String message = AppStringsDAO.getAppString(context, 1401).replace("%1$@#", agendaTitle)
					.replace("%2$@#",ScheduleDAO.getReminderInterval());
			intent.putExtra("agendatitle", message);
			intent.putExtra("eventID", eventId);
			intent.putExtra("scheduleid", ""+agendaId);
			intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT|
					Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);  
		}else{
			displayNotification(context, id);
		}
	}

	/**
	 * Display notification
	 */
	public void displayNotification(Context mContext, int notificationId) {
		Intent intent = new Intent(mContext, SplashScreen2.class);
		intent.setAction(Intent.ACTION_MAIN);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		intent.putExtra("eventID", eventId);
		intent.putExtra("redirect_policy", 1);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

		// The detail id is only added for positive agenda ids, so the splash screen opens without
		// a target otherwise.
		int i = agendaId;
		if(i>0){
			intent.putExtra("redirect_detail_id", String.valueOf(i));
		}

		// The request code is the agenda id, so each session's reminder keeps its own extras.
		int random = agendaId;

		PendingIntent contentIntent = PendingIntent.getActivity(mContext, random, intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);


		NotificationManager mNotificationManager = (NotificationManager)mContext.getSystemService(Context.NOTIFICATION_SERVICE);

		// timeDiff is in milliseconds, so dividing by 60,000 gives minutes, e.g. 900,000 → "15".
		String msg = AppStringsDAO.getAppString(mContext, 1401).replace("%1$@#", agendaTitle)
				.replace("%2$@#", String.valueOf(timeDiff/(60*1000)));

		String title = mContext.getString(R.string.application_name);

		NotificationCompat.Builder builder2 = new NotificationCompat
				.Builder(mContext)
				.setContentTitle(title)
				.setAutoCancel(true)
				.setOnlyAlertOnce(false)
				.setContentText(msg)
				.setDefaults(Notification.DEFAULT_ALL)
				.setSmallIcon(R.drawable.ic_stat_onesignal_default)
				.setContentIntent(contentIntent);

		// API 26 and later need a channel; creating channel "1" again with the same id does not
		// reset the user's settings for it.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {

			int importance = NotificationManager.IMPORTANCE_HIGH;
			String channelId = String.valueOf(1);
			String moduleNameByFeature = CommonsDAO.getModuleNameByFeature(1);
			NotificationChannel notificationChannel = new NotificationChannel(channelId, moduleNameByFeature,
					importance);
			builder2.setChannelId(channelId);
			mNotificationManager.createNotificationChannel(notificationChannel);
		}
		NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
		bigTextStyle.bigText(msg);
		bigTextStyle.setBigContentTitle(title);
		builder2.setStyle(bigTextStyle);

		Notification notification = builder2.build();
		notification.defaults |= Notification.DEFAULT_SOUND;
		notification.defaults |= Notification.DEFAULT_LIGHTS;
		// The id is the agenda id, so a later reminder for the same session replaces the earlier
		// notification.
		mNotificationManager.notify(notificationId, notification);

	}
}
