/*
 * Schedules and cancels three repeating wake-up alarms through AlarmManager: a daily reminder, an
 * auto sync with a chosen interval and an hourly import. Each alarm is a broadcast to its own
 * receiver with its own request code (1, 2 and 3). Each cancel method rebuilds the same intent,
 * request code and flags as its schedule method, which is what lets AlarmManager match and drop
 * the alarm. First trigger times are computed from the current clock so runs land on a fixed
 * minute, and scheduling again with the same PendingIntent replaces the earlier alarm. It also
 * decides whether the notification permission must be requested, and builds the launcher that asks
 * for it.
 */
package meldetix.fittofit.util;

import android.Manifest;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import meldetix.fittofit.R;
import meldetix.fittofit.definitions.ImportState;
import meldetix.fittofit.services.autosync.AutoSyncReceiver;
import meldetix.fittofit.services.importer.ImportServiceReceiver;
import meldetix.fittofit.services.reminder.ReminderReceiver;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class ServiceHelper {
	/********************************************************/
	/************            REMINDER              **********/
	/********************************************************/
	public static void scheduleReminder(Context context, Date reminderTime) {
		// The receiver class and request code 1 identify this alarm; cancelReminder must build an
		// identical PendingIntent to remove it.
		Intent intent = new Intent(context, ReminderReceiver.class);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context.getApplicationContext(), 1, intent, StuffHelper.getDefaultIntentFlag());
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		
		// Only hour and minute are taken from reminderTime; the date comes from today. Example: at
		// 14:30 a reminder of 08:15 gives today 08:15, which has passed, so it moves to tomorrow
		// 08:15; a reminder of 18:00 stays today.
		Calendar rightNow = Calendar.getInstance();
		rightNow.setTimeInMillis(System.currentTimeMillis());
		
		Calendar reminderCalendar = Calendar.getInstance();
		reminderCalendar.setTime(reminderTime);
		
		rightNow.set(Calendar.HOUR_OF_DAY, reminderCalendar.get(Calendar.HOUR_OF_DAY));
		rightNow.set(Calendar.MINUTE, reminderCalendar.get(Calendar.MINUTE));
		
		if (rightNow.getTimeInMillis() < System.currentTimeMillis()) {
			rightNow.add(Calendar.DATE, 1);
		}
		
		// RTC_WAKEUP wakes the device at wall-clock time; the inexact form lets the system shift
		// each daily run to batch it with other alarms.
		alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, rightNow.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pendingIntent);
	}
	
	public static void cancelReminder(Context context) {
		Intent intent = new Intent(context, ReminderReceiver.class);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context.getApplicationContext(), 1, intent, StuffHelper.getDefaultIntentFlag());
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		
		alarmManager.cancel(pendingIntent);
	}
	
	
	/********************************************************/
	/***********            AUTO SYNC              **********/
	/********************************************************/
	public static void scheduleAutoSync(Context context, String autoSyncValue, Date autoSyncTime) {
		// Request code 2 keeps this alarm apart from the reminder and import alarms that use the
		// same receiver-broadcast mechanism.
		Intent intent = new Intent(context, AutoSyncReceiver.class);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context.getApplicationContext(), 2, intent, StuffHelper.getDefaultIntentFlag());
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		SimpleDateFormat sdfTime = new SimpleDateFormat(context.getString(R.string.sdf_time), Locale.getDefault());
		
		// The first trigger is aligned by calculateNextAutoSync, and the repeat interval below
		// follows the same value: "0" daily, "1" hourly, "2" every half hour, "3" and "6" every
		// three or six hours. For any other value no alarm is set, yet the current time is still
		// stored below.
		long nextSyncTime = calculateNextAutoSync(autoSyncValue, autoSyncTime).getTime();
		switch (autoSyncValue) {
			case "0":
				alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, nextSyncTime, AlarmManager.INTERVAL_DAY, pendingIntent);
				break;
			case "1":
				alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, nextSyncTime, AlarmManager.INTERVAL_HOUR, pendingIntent);
				break;
			case "2":
				alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, nextSyncTime, AlarmManager.INTERVAL_HALF_HOUR, pendingIntent);
				break;
			case "3":
				alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, nextSyncTime, AlarmManager.INTERVAL_HOUR * 3, pendingIntent);
				break;
			case "6":
				alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, nextSyncTime, AlarmManager.INTERVAL_HOUR * 6, pendingIntent);
				break;
		}
		// Stores the first trigger as a time string under the next-sync preference key, formatted
		// with the app's time pattern; only this first run is recorded, not the later repeats.
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString(context.getString(R.string.prefs_autoSync_next_time), sdfTime.format(new Date(nextSyncTime)));
		editor.apply();
	}
	
	public static void cancelAutoSync(Context context) {
		Intent intent = new Intent(context, AutoSyncReceiver.class);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context.getApplicationContext(), 2, intent, StuffHelper.getDefaultIntentFlag());
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		
		alarmManager.cancel(pendingIntent);
	}
	
	/**
	 * Returns the first run time for an auto sync value. Only the daily case takes its time of day
	 * from autoSyncTime; the other cases align to one minute past an interval boundary with
	 * seconds zeroed. Unknown values return the current time unchanged.
	 */
	public static Date calculateNextAutoSync(String autoSyncValue, Date autoSyncTime) {
		Calendar rightNow = Calendar.getInstance();
		rightNow.setTimeInMillis(System.currentTimeMillis());
		
		switch (autoSyncValue) {
			case "0":
				//daily
				Calendar autoSyncCalendar = Calendar.getInstance();
				autoSyncCalendar.setTime(autoSyncTime);
				
				// Example: at 21:10 with a sync time of 07:45 this gives today 07:45:00, which has
				// already passed, so it becomes tomorrow 07:45:00.
				rightNow.set(Calendar.HOUR_OF_DAY, autoSyncCalendar.get(Calendar.HOUR_OF_DAY));
				rightNow.set(Calendar.MINUTE, autoSyncCalendar.get(Calendar.MINUTE));
				rightNow.set(Calendar.SECOND, 0);
				
				if (rightNow.getTimeInMillis() < System.currentTimeMillis()) {
					rightNow.add(Calendar.DATE, 1);
				}
				break;
			case "1":
				//hourly
				rightNow.add(Calendar.HOUR_OF_DAY, 1);
				rightNow.set(Calendar.MINUTE, 1);
				rightNow.set(Calendar.SECOND, 0);
				break;
			case "2":
				//30 min
				if (rightNow.get(Calendar.MINUTE) < 30) {
					rightNow.set(Calendar.MINUTE, 31);
					rightNow.set(Calendar.SECOND, 0);
				} else {
					rightNow.add(Calendar.HOUR_OF_DAY, 1);
					rightNow.set(Calendar.MINUTE, 1);
					rightNow.set(Calendar.SECOND, 0);
				}
				break;
			case "3":
				//3 hours
				int hours = rightNow.get(Calendar.HOUR_OF_DAY);
				if (hours < 3) {
					rightNow.set(Calendar.HOUR_OF_DAY, 3);
				} else if (hours < 6) {
					rightNow.set(Calendar.HOUR_OF_DAY, 6);
				} else if (hours < 9) {
					rightNow.set(Calendar.HOUR_OF_DAY, 9);
				} else if (hours < 12) {
					rightNow.set(Calendar.HOUR_OF_DAY, 12);
				} else if (hours < 15) {
					rightNow.set(Calendar.HOUR_OF_DAY, 15);
				} else if (hours < 18) {
					rightNow.set(Calendar.HOUR_OF_DAY, 18);
				} else if (hours < 21) {
					rightNow.set(Calendar.HOUR_OF_DAY, 21);
				} else {
					rightNow.set(Calendar.HOUR_OF_DAY, 0);
					rightNow.add(Calendar.DATE, 1);
				}
				rightNow.set(Calendar.MINUTE, 1);
				rightNow.set(Calendar.SECOND, 0);
				break;
			case "6":
				//6 hours
				int hour = rightNow.get(Calendar.HOUR_OF_DAY);
				if (hour < 6) {
					rightNow.set(Calendar.HOUR_OF_DAY, 6);
				} else if (hour < 12) {
					rightNow.set(Calendar.HOUR_OF_DAY, 12);
				} else if (hour < 18) {
					rightNow.set(Calendar.HOUR_OF_DAY, 18);
				} else {
					rightNow.set(Calendar.HOUR_OF_DAY, 0);
					rightNow.add(Calendar.DATE, 1);
				}
				rightNow.set(Calendar.MINUTE, 1);
				rightNow.set(Calendar.SECOND, 0);
				break;
		}
		return rightNow.getTime();
	}
	
	
	/********************************************************/
	/************          IMPORT SERVICE          **********/
	/********************************************************/
	public static void scheduleImportService(Context context) {
		Intent intent = new Intent(context, ImportServiceReceiver.class);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context.getApplicationContext(), 3, intent, StuffHelper.getDefaultIntentFlag());
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		
		long nextImportTime = calculateNextImport().getTime();
		// The import alarm repeats hourly from minute 1 of the next hour, using request code 3.
		alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, nextImportTime, AlarmManager.INTERVAL_HOUR, pendingIntent);
	}
	
	public static void cancelImportService(Context context) {
		Intent intent = new Intent(context, ImportServiceReceiver.class);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context.getApplicationContext(), 3, intent, StuffHelper.getDefaultIntentFlag());
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		
		alarmManager.cancel(pendingIntent);
	}
	
	/**
	 * Example: 10:45:30 becomes 11:01:00; near midnight the hour add rolls into the next day.
	 */
	private static Date calculateNextImport() {
		Calendar inOneHour = Calendar.getInstance();
		inOneHour.setTimeInMillis(System.currentTimeMillis());
		inOneHour.add(Calendar.HOUR_OF_DAY, 1);
		inOneHour.set(Calendar.MINUTE, 1);
		inOneHour.set(Calendar.SECOND, 0);
		
		return inOneHour.getTime();
	}
	
	
	/****** BACKGROUND PERMISSION ******/
	public static boolean hasNotificationPermission(Context context) {
		return ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;
	}
	
	public static boolean needRequestNotificationPermission(Context context) {
		SharedPreferences defaultPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		boolean isReminderOn = defaultPreferences.getBoolean(context.getString(R.string.prefs_reminderSwitch), false);
		boolean isAutoSyncOn = defaultPreferences.getBoolean(context.getString(R.string.prefs_autoSyncSwitch), false);
		// A missing import state reads as STOPPED and counts as not waiting. Any other stored value
		// counts as waiting.
		boolean isWaitingForImport = defaultPreferences.getInt(context.getString(R.string.prefs_data_import_state), ImportState.STOPPED) != ImportState.STOPPED;
		
		//only ask for permission if a reminder, auto sync or pending import needs it
		if ((isReminderOn || isAutoSyncOn || isWaitingForImport)) {
			return !hasNotificationPermission(context);
		}
		return false;
	}
	
	/**
	 * This registers with registerForActivityResult, so it must be called before the activity is
	 * started. serviceName is inserted into the warning text through String.format.
	 */
	public static ActivityResultLauncher<String> prepareNotificationPermissionRequest(AppCompatActivity activity, String serviceName) {
		return activity.registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> {
			// Warns only when the request was denied and the system still reports that a rationale
			// should be shown; a grant, or a denial for which no rationale is due, shows nothing.
			if (!isGranted && ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.POST_NOTIFICATIONS)) {
				Toast.makeText(activity, String.format(activity.getString(R.string.toast_warning_notification_permission), serviceName), Toast.LENGTH_LONG).show();
			}
		});
	}
}
