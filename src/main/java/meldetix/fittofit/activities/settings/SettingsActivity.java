/*
 * Shows the app's settings screen and keeps each setting's summary text and side effects in step
 * with its stored value. The activity hosts a preference fragment in its content area and
 * refreshes a static fitbit-data summary string, which the fragment copies onto the matching
 * preference. The fragment loads the preference tree from XML and gives each setting a change
 * listener. It then fires that listener once with the stored value, so reminders and auto sync are
 * scheduled or cancelled through ServiceHelper both at start and on each change. On Android 13 and
 * higher it also requests the notification permission and shows or hides a warning entry that
 * opens the system notification settings. Tapping the version entry five times adds a debugging
 * category whose entries send data or a logcat dump by mail.
 */
package meldetix.fittofit.activities.settings;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.util.TypedValue;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;
import androidx.preference.CheckBoxPreference;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.preference.PreferenceScreen;
import androidx.preference.SwitchPreference;

import com.google.android.material.timepicker.MaterialTimePicker;
import com.google.android.material.timepicker.TimeFormat;

import meldetix.fittofit.R;
import meldetix.fittofit.definitions.ImportState;
import meldetix.fittofit.definitions.TimePreference;
import meldetix.fittofit.util.FitHelper;
import meldetix.fittofit.util.ServiceHelper;
import meldetix.fittofit.util.StuffHelper;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Hosts MainPrefsFragment and refreshes the fitbit data summary each time the screen returns to
 * the foreground.
 */
public class SettingsActivity extends AppCompatActivity
{
	/**
	 * Log tag for this screen. sendLogcatMail also uses it as a logcat filter, so only lines
	 * logged under it at Info or above, plus the app-name tag, go into the mailed log.
	 */
	private static final String TAG = "FitToFit";
	/**
	 * Static so the static nested fragment can read it without a reference to the activity. It is
	 * written in onResume and copied into the fitbit data preference's summary by setUpPreference.
	 */
	private static String summary_fitbit_data;

	/**
	 * Name of the log dump created in the app's cache directory and shared through the
	 * FileProvider in sendLogcatMail.
	 */
	private static final String FILE_NAME_LOG = "fittofit_log.txt";


	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// need this to show the back button on the toolbar

		getSupportFragmentManager().beginTransaction()
			.replace(android.R.id.content, new MainPrefsFragment())
			.commit();
	}


	@Override
	protected void onResume()
	{
		super.onResume();

		// refresh the summary text of the selected fitbit data
		summary_fitbit_data = FitHelper.getSelectedFitbitDataString(this);
	}



	/**
	 * Settings screen built from R.xml.preferences. All summaries and side effects go through the
	 * listener built in setUpPreference, so a new setting whose summary must follow its value also
	 * needs a setUpPreference call in onCreatePreferences.
	 */
	public static class MainPrefsFragment extends PreferenceFragmentCompat
	{
		/**
		 * Default shared preferences. It is assigned in onCreatePreferences, which runs inside
		 * super.onCreate, so it is usable only after that call.
		 */
		private SharedPreferences prefs;
		/**
		 * False while super.onCreate builds the preferences. handleNotiPermission uses it to tell
		 * the start-up replays of stored values apart from real user changes.
		 */
		private boolean setUpFinished;
		/**
		 * True until the first permission request is launched. This limits the start-up replays to
		 * a single request, even when both reminder and auto sync are on.
		 */
		private boolean notiNotRequested;
		/**
		 * Registered only on Android 13 and higher, so it stays null on older versions and
		 * handleNotiPermission skips the request there.
		 */
		private ActivityResultLauncher<String> requestNotiPermission;
		/**
		 * Counts taps on the version entry while the debug entries are hidden. It is reset in each
		 * onCreatePreferences, so taps do not carry over when the screen is rebuilt.
		 */
		private int counterClicks;
		/**
		 * Mirrors the stored prefs_debug_visible flag and stops the tap counting once the debug
		 * category has been added.
		 */
		private boolean debugVisible;


		/**
		 * Registers the permission callback before super.onCreate because super.onCreate runs
		 * onCreatePreferences. The listener replays there can reach handleNotiPermission and
		 * launch requestNotiPermission, so the launcher must already exist.
		 */
		@Override
		public void onCreate(Bundle savedInstanceState)
		{
			setUpFinished = false;
			notiNotRequested = true;

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
				requestNotiPermission = registerForActivityResult(new ActivityResultContracts.RequestPermission(),
					isGranted ->
					{
						// On denial the warning entry is shown. The toast is added only when
						// shouldShowRequestPermissionRationale reports true for
						// POST_NOTIFICATIONS.
						if (!isGranted)
						{
							updateWarningNotificationPermission(getActivity(), true, false);

							if (ActivityCompat.shouldShowRequestPermissionRationale(
								getActivity(), Manifest.permission.POST_NOTIFICATIONS))
								Toast.makeText(getActivity(), String.format(
									getString(R.string.toast_warning_notification_permission),
									getString(R.string.reminder_and_autosync_name)),
										Toast.LENGTH_LONG).show();
						}
					});

			super.onCreate(savedInstanceState);
			// From here on, handleNotiPermission may launch a request on every switch-on, not only
			// the first one.
			setUpFinished = true;

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			{
				// A missing import state counts as STOPPED. The warning is shown at start only for
				// any other stored value while the permission is missing.
				boolean isWaitingForImport =
						(prefs.getInt(getString(R.string.prefs_data_import_state), ImportState.STOPPED)
						!= ImportState.STOPPED);

				// Passing show as true makes the warning appear with its settings intent. It stays
				// until onResume or a switch change hides it again.
				if (isWaitingForImport && !ServiceHelper.hasNotificationPermission(getActivity()))
					updateWarningNotificationPermission(getActivity(), true, false);
			}
		}


		@Override
		public void onCreatePreferences(Bundle savedInstanceState, String rootKey)
		{
			addPreferencesFromResource(R.xml.preferences);
			prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

			counterClicks = 0;
			// A stored true re-adds the debug category on each start, so the five taps are needed
			// only once.
			debugVisible = prefs.getBoolean(getString(R.string.prefs_debug_visible), false);
			if (debugVisible)
				addDebuggingPreferences(getActivity());

			// show the preference to change the color theme only on Android 12 and higher
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
			{
				Preference preference = findPreference(getString(R.string.prefs_color_theme));

				if (preference != null)
				{
					preference.setVisible(true);
					setUpPreference(findPreference(getString(R.string.prefs_color_theme)));
				}
			}

			setUpPreference(findPreference(getString(R.string.prefs_fitbit_data)));

			setUpPreference(findPreference(getString(R.string.prefs_reminderSwitch)));
			setUpPreference(findPreference(getString(R.string.prefs_remindTime)));

			// At start-up the switch, interval and time replays each call setAutoSync, so auto
			// sync is scheduled or cancelled up to three times with the same stored values.
			setUpPreference(findPreference(getString(R.string.prefs_autoSyncSwitch)));
			setUpPreference(findPreference(getString(R.string.prefs_autoSyncInterval)));
			setUpPreference(findPreference(getString(R.string.prefs_autoSyncTime)));
			setUpPreference(findPreference(getString(R.string.prefs_autoSync_noti_success)));
			setUpPreference(findPreference(getString(R.string.prefs_autoSync_wifi_only)));

			setUpPreference(findPreference(getString(R.string.prefs_import_wifi_only)));
			setUpPreference(findPreference(getString(R.string.prefs_transfer_mode)));

			setUpPreference(findPreference(getString(R.string.prefs_design_theme)));

			// set a listener to the send_feedback preference that opens an email to send feedback
			Preference feedback = findPreference(getString(R.string.prefs_send_feedback));
			// Opens a mail draft with device details; see sendFeedback.
			feedback.setOnPreferenceClickListener(preference ->
			{
				sendFeedback(getActivity());
				return true;
			});

			// show current app version and show debugging settings on five taps
			try {
				Preference appVersion = findPreference(getString(R.string.prefs_app_version));
				String versionName = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
				appVersion.setSummary(versionName);
				appVersion.setOnPreferenceClickListener( preference ->
				{
					// Example with debug hidden: taps one to four only count, and tap five shows
					// the toast and adds the category. That sets debugVisible, so tap six and
					// later do nothing.
					if (!debugVisible)
					{
						counterClicks += 1;
						if (counterClicks == 5)
						{
							Toast.makeText(getActivity(), getString(R.string.toast_debug_visible), Toast.LENGTH_SHORT).show();
							addDebuggingPreferences(getActivity());
						}
					}

					return true;
				});
			} catch (PackageManager.NameNotFoundException e) {
				// Only the version summary and the tap handler are lost here; the rest of the
				// screen is already set up.
				Log.e(TAG, "Error while prepare app version preference", e);
			}
		}


		/**
		 * Replaces the default dialog for TimePreference entries with a 24-hour
		 * MaterialTimePicker. Every other preference type keeps the library's dialog.
		 */
		@Override
		public void onDisplayPreferenceDialog(Preference prefDialog)
		{
			if (!(prefDialog instanceof TimePreference))
			{
				super.onDisplayPreferenceDialog(prefDialog);
				return;
			}

			// create the material dialog:
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat(getContext().getString(R.string.sdf_time),
					Locale.getDefault());
			// Starts from the preference's current time so the picker opens on it. Only hour and
			// minute change later, and the date part is kept.
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(((TimePreference) prefDialog).getTime());

			MaterialTimePicker timePicker = new MaterialTimePicker.Builder()
					.setHour(calendar.get(Calendar.HOUR_OF_DAY))
					.setMinute(calendar.get(Calendar.MINUTE))
					.setTimeFormat(TimeFormat.CLOCK_24H)
					.build();

			// set the listener for when changes are saved:
			timePicker.addOnPositiveButtonClickListener((listener) ->
			{
				calendar.set(Calendar.HOUR_OF_DAY, timePicker.getHour());
				calendar.set(Calendar.MINUTE, timePicker.getMinute());
				// The time goes only through callChangeListener, formatted with the sdf_time
				// pattern. The setUpPreference listener is therefore what writes it into the
				// preference with setText and reschedules.
				prefDialog.callChangeListener(simpleDateFormat.format(calendar.getTime()));
			});

			// and show the dialog:
			timePicker.show(getParentFragmentManager(), timePicker.toString());
		}


		@Override
		public void onResume()
		{
			super.onResume();

			// refresh the summary of the fitbit data preference
			setUpPreference(findPreference(getString(R.string.prefs_fitbit_data)));

			// Runs again on return from the system settings, so a permission granted there hides
			// the warning without a restart.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
				updateWarningNotificationPermission(getActivity(), false, false);
		}


		/**
		 * Gives pref a listener that sets its summary from a value and applies side effects. It
		 * then replays that listener with the stored value, so summaries and schedules match
		 * storage from the start. A null pref is ignored, so keys missing from the XML are
		 * skipped.
		 */
		private void setUpPreference(Preference pref)
		{
			if (pref == null)
				return;

			// Set change listener to update summary
			Preference.OnPreferenceChangeListener changeListener = (preference, newValue) ->
			{
				// The value is a Boolean, String or Integer depending on the caller. Its string
				// form is used for summaries and for matching list entry values; for example,
				// Integer 0 from the replay becomes "0".
				String field = newValue.toString();

				if (preference instanceof SwitchPreference)
				{
					boolean newValueBool = (boolean) newValue;
					if (preference.getKey().equals(getString(R.string.prefs_reminderSwitch)))
					{
						if (newValueBool)
							preference.setSummary(R.string.settings_summary_reminder_switch_on);
						else
							preference.setSummary(R.string.settings_summary_reminder_switch_off);

						// The listener runs before the framework stores the new state, so the new
						// value is passed in directly instead of being read back from the switch.
						setReminder(newValueBool);
					}
					else if (preference.getKey().equals(getString(R.string.prefs_autoSyncSwitch)))
					{
						if (newValueBool)
							preference.setSummary(R.string.settings_summary_autoSync_switch_on);
						else
							preference.setSummary(R.string.settings_summary_autoSync_switch_off);

						ListPreference intervalPref = findPreference(getString(R.string.prefs_autoSyncInterval));
						setAutoSync(newValueBool, intervalPref.getValue());
						enableAutoSyncTime(newValueBool, intervalPref.getValue());
					}
					else
						preference.setSummary(String.valueOf(newValueBool));
				}
				else if (preference instanceof CheckBoxPreference)
				{
					boolean newValueBool = (boolean) newValue;
					if (preference.getKey().equals(getString(R.string.prefs_autoSync_noti_success)))
					{
						if (newValueBool)
							preference.setSummary(R.string.settings_summary_autoSync_notification_on);
						else
							preference.setSummary(R.string.settings_summary_autoSync_notification_off);
					}
					else if (preference.getKey().equals(getString(R.string.prefs_autoSync_wifi_only)))
					{
						if (newValueBool)
							preference.setSummary(R.string.settings_summary_wifi_only_on);
						else
							preference.setSummary(R.string.settings_summary_wifi_only_off);
					}
					else if (preference.getKey().equals(getString(R.string.prefs_import_wifi_only)))
					{
						if (newValueBool)
							preference.setSummary(R.string.settings_summary_wifi_only_on);
						else
							preference.setSummary(R.string.settings_summary_wifi_only_off);
					}
					else
						preference.setSummary(String.valueOf(newValueBool));
				}
				else if (preference instanceof TimePreference)
				{
					if (preference.getKey().equals(getString(R.string.prefs_remindTime)))
					{
						String summ = String.format(getString(R.string.settings_summary_reminder_time), field);
						preference.setSummary(summ);

						SwitchPreference reminderSwitch = findPreference(getString(R.string.prefs_reminderSwitch));
						((TimePreference) preference).setText(field);
						setReminder(reminderSwitch.isChecked());
					}
					else if (preference.getKey().equals(getString(R.string.prefs_autoSyncTime)))
					{
						String summ = String.format(getString(R.string.settings_summary_autoSync_time), field);
						preference.setSummary(summ);

						SwitchPreference autoSyncSwitch = findPreference(getString(R.string.prefs_autoSyncSwitch));
						ListPreference intervalPref = findPreference(getString(R.string.prefs_autoSyncInterval));
						((TimePreference) preference).setText(field);
						// Same order as for the reminder time: the new time is set before
						// setAutoSync reads it through getTime.
						setAutoSync(autoSyncSwitch.isChecked(), intervalPref.getValue());
					}
					else
						preference.setSummary(field);
				}
				else if (preference instanceof ListPreference)
				{
					if (preference.getKey().equals(getString(R.string.prefs_autoSyncInterval)))
					{
						ListPreference asPref = (ListPreference) preference;
						CharSequence[] entryValues = asPref.getEntryValues();

						// Shows the label at the matching index. A value with no entry leaves the
						// previous summary in place.
						for (int i = 0; i < entryValues.length; i++)
						{
							if (entryValues[i].equals(field))
								preference.setSummary(asPref.getEntries()[i]);
						}

						SwitchPreference autoSyncSwitch = findPreference(getString(R.string.prefs_autoSyncSwitch));

						// The new interval is passed in because the ListPreference still holds the
						// old value while the listener runs.
						enableAutoSyncTime(autoSyncSwitch.isChecked(), field);
						setAutoSync(autoSyncSwitch.isChecked(), field);
					}
					else if (preference.getKey().equals(getString(R.string.prefs_transfer_mode)))
					{
						ListPreference asPref = (ListPreference) preference;
						CharSequence[] entryValues = asPref.getEntryValues();

						for (int i = 0; i < entryValues.length; i++)
						{
							if (entryValues[i].equals(field))
								preference.setSummary(asPref.getEntries()[i]);
						}
					}
					else if (preference.getKey().equals(getString(R.string.prefs_design_theme)))
					{
						ListPreference asPref = (ListPreference) preference;
						CharSequence[] entryValues = asPref.getEntryValues();

						for (int i = 0; i < entryValues.length; i++)
						{
							if (entryValues[i].equals(field))
							{
								preference.setSummary(asPref.getEntries()[i]);
								// Also applied on each replay, so the stored theme is set again
								// whenever the screen is built.
								StuffHelper.setDesignTheme(field);
							}
						}
					}
					else if (preference.getKey().equals(getString(R.string.prefs_color_theme)))
					{
						ListPreference asPref = (ListPreference) preference;
						CharSequence[] entryValues = asPref.getEntryValues();

						for (int i = 0; i < entryValues.length; i++)
						{
							if (entryValues[i].equals(field))
							{
								preference.setSummary(asPref.getEntries()[i]);

								// getValue still holds the old value while the listener runs, so
								// the toast appears only on a real change. On the start-up replay
								// the stored value equals it, and no toast is shown.
								if (!asPref.getValue().equals(field))
									Toast.makeText(getActivity(), getString(R.string.toast_change_color_theme), Toast.LENGTH_LONG).show();
							}
						}
					}
					else
						preference.setSummary(field);
				}
				else
					preference.setSummary(field);

				// Returning true lets the framework store the new value; the replay calls ignore
				// the result.
				return true;
			};
			pref.setOnPreferenceChangeListener(changeListener);

			// Trigger the listener immediately with the preference's current value
			// and take care to use 0 or false if the preference value is null,
			// otherwise the cast with Integer.parseInt() or (boolean) does not work
			if (pref instanceof SwitchPreference)
				changeListener.onPreferenceChange(pref, prefs.getBoolean(pref.getKey(), false));
			else if (pref instanceof CheckBoxPreference)
				changeListener.onPreferenceChange(pref, prefs.getBoolean(pref.getKey(), false));
			else if (pref instanceof EditTextPreference)
				changeListener.onPreferenceChange(pref, prefs.getString(pref.getKey(), ""));
			else if (pref instanceof TimePreference)
			{
				// The default times come from resources, so a setting never stored yet shows and
				// schedules with those times instead of an empty string.
				if (pref.getKey().equals(getString(R.string.prefs_remindTime)))
					changeListener.onPreferenceChange(pref, prefs.getString(pref.getKey(),
							getString(R.string.number_remind_time)));
				else if (pref.getKey().equals(getString(R.string.prefs_autoSyncTime)))
					changeListener.onPreferenceChange(pref, prefs.getString(pref.getKey(),
							getString(R.string.number_autoSync_time)));
				else
					changeListener.onPreferenceChange(pref, prefs.getString(pref.getKey(), ""));
			}
			else if (pref instanceof ListPreference)
			{
				// Interval and transfer mode are stored as strings but replayed as Integer, and
				// toString turns them back. For example, stored "0" gives 0 and then field "0",
				// which enableAutoSyncTime compares against. The stored value must be numeric, or
				// parseInt throws NumberFormatException.
				if (pref.getKey().equals(getString(R.string.prefs_autoSyncInterval)))
					changeListener.onPreferenceChange(pref, Integer.parseInt(
							prefs.getString(pref.getKey(),"0")));
				else if (pref.getKey().equals(getString(R.string.prefs_transfer_mode)))
					changeListener.onPreferenceChange(pref, Integer.parseInt(
							prefs.getString(pref.getKey(),"0")));
				else if (pref.getKey().equals(getString(R.string.prefs_design_theme)))
					changeListener.onPreferenceChange(pref, prefs.getString(pref.getKey(),
							"MODE_NIGHT_FOLLOW_SYSTEM"));
				else if (pref.getKey().equals(getString(R.string.prefs_color_theme)))
					changeListener.onPreferenceChange(pref, prefs.getString(pref.getKey(),"COLOR_THEME_APP"));
			}
			else if (pref.getKey().equals(getString(R.string.prefs_fitbit_data)))
				pref.setSummary(summary_fitbit_data);
		}


		/**
		 * Schedules the reminder at the time held by the remind-time preference, or cancels it. On
		 * Android 13 and higher, switching on may request the notification permission. Switching
		 * off tries to hide the warning, but only when auto sync is off too.
		 */
		private void setReminder(boolean newValue)
		{
			TimePreference reminderPref = findPreference(getString(R.string.prefs_remindTime));

			if (newValue)
			{
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
					handleNotiPermission();

				ServiceHelper.scheduleReminder(getActivity(), reminderPref.getTime());
			}
			else
			{
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
				{
					SwitchPreference autoSyncPref = findPreference(getString(R.string.prefs_autoSyncSwitch));

					if (!autoSyncPref.isChecked())
						updateWarningNotificationPermission(getActivity(), false, true);
				}

				ServiceHelper.cancelReminder(getActivity());
			}
		}


		/**
		 * Mirror of setReminder for auto sync. The interval is the list value string, passed to
		 * ServiceHelper unchanged together with the auto sync time.
		 */
		private void setAutoSync(boolean newValue, String interval)
		{
			TimePreference autoSyncPref = findPreference(getString(R.string.prefs_autoSyncTime));

			if (newValue)
			{
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
					handleNotiPermission();

				ServiceHelper.scheduleAutoSync(getActivity(), interval, autoSyncPref.getTime());
			}
			else
			{
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
				{
					SwitchPreference reminderPref = findPreference(getString(R.string.prefs_reminderSwitch));

					if (!reminderPref.isChecked())
						updateWarningNotificationPermission(getActivity(), false, true);
				}

				ServiceHelper.cancelAutoSync(getActivity());
			}
		}


		/**
		 * The time entry is editable only when auto sync is on and the interval value is "0".
		 * Example: on with "0" enables it; on with any other value, or off, disables it.
		 */
		private void enableAutoSyncTime(boolean autoSyncHappens, String interval)
		{
			TimePreference autoSyncPref = findPreference(getString(R.string.prefs_autoSyncTime));

			if (autoSyncHappens && interval.equals("0"))
				autoSyncPref.setEnabled(true);
			else
				autoSyncPref.setEnabled(false);
		}


		/**
		 * Launches the system request only when the permission is missing. During start-up at most
		 * one request goes out, because notiNotRequested is cleared on the first launch. After
		 * start-up each switch-on may launch again.
		 */
		private void handleNotiPermission()
		{
			if (!ServiceHelper.hasNotificationPermission(getActivity()))
			{
				if (requestNotiPermission != null 						// has been registered and...
					&& (setUpFinished || notiNotRequested))				// ...(setUp is finished or noti. not requested yet)
				{
					requestNotiPermission.launch(Manifest.permission.POST_NOTIFICATIONS);

					notiNotRequested = false;
				}
			}
		}


		/**
		 * With show true, the warning becomes visible and its click points at the app's
		 * notification settings. With show false, importGiveUp picks the rule. True hides it only
		 * when no import is waiting or the permission is granted; false hides it when
		 * ServiceHelper reports that no request is needed anymore.
		 */
		private void updateWarningNotificationPermission(Context context, boolean show, boolean importGiveUp)
		{
			Preference warningPerm = findPreference(context.getString(R.string.prefs_noti_permission));

			// if there is no preference for some reason, we can't do anything sensible here
			if (warningPerm == null)
				return;
			// nothing to do if the visibility already matches
			if (warningPerm.isVisible() == show)
				return;

			if (show)
			{
				warningPerm.setVisible(true);

				Intent intent = new Intent();
				intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				// EXTRA_APP_PACKAGE tells the settings screen which app's notification settings to
				// open.
				intent.putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName());

				warningPerm.setIntent(intent);
			}
			else if (importGiveUp)
			{
				// hide the warning if there is no data import or the notifications are allowed
				if (prefs.getInt(getString(R.string.prefs_data_import_state), ImportState.STOPPED) == ImportState.STOPPED
						|| ServiceHelper.hasNotificationPermission(getActivity()))
					warningPerm.setVisible(false);
			}
			else
			{
				// hide the warning if no notification permission request is needed anymore
				if (!ServiceHelper.needRequestNotificationPermission(getActivity()))
					warningPerm.setVisible(false);
			}
		}


		/**
		 * Opens a mail draft to the contact address with a footer of Android version, app version
		 * and device maker, brand and model. ACTION_SENDTO with a bare mailto: URI limits the
		 * choice to mail apps. If the version lookup fails, the version field stays empty.
		 */
		private static void sendFeedback(Context context)
		{
			String version = "";
			try {
				version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
			} catch (PackageManager.NameNotFoundException e) {
				Log.e(TAG, "error while getting app version", e);
			}

			String body = String.format("\n\n------------------------------------------------------------"
				+ "\n%s: %s"
				+ "\n%s: %s"
				+ "\n%s: %s"
				+ "\n%s: %s"
				+ "\n%s: %s",
				context.getString(R.string.email_body_android_version), Build.VERSION.RELEASE,
				context.getString(R.string.email_body_app_version), version,
				context.getString(R.string.email_body_device_manufacturer), Build.MANUFACTURER,
				context.getString(R.string.email_body_device_brand), Build.BRAND,
				context.getString(R.string.email_body_device_model), Build.MODEL);

			Intent intent = new Intent(Intent.ACTION_SENDTO);
			intent.setData(Uri.parse("mailto:"));
			intent.putExtra(Intent.EXTRA_EMAIL,
				new String[]{context.getString(R.string.contact_email)});
			intent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.mail_subject_feedback));
			intent.putExtra(Intent.EXTRA_TEXT, body);
			context.startActivity(intent);
		}


		/**
		 * Dumps this app's logcat lines into a cache file and attaches it to a mail to the contact
		 * address, with the same device footer as sendFeedback.
		 */
		private void sendLogcatMail(Context context)
		{
			File logFile = new File(context.getCacheDir(), FILE_NAME_LOG);
			try {
				// dump the log of this app into the cache file (rotated at 100 KiB) and wait until
				// it is written
				String cmd = String.format("logcat -d -v time -r 100 -f %s %s:I %s:D *:S",
						logFile.getAbsolutePath(), TAG, getString(R.string.app_name));
				// -d dumps the buffer and exits, so waitFor returns once the file is written, and
				// -v time adds timestamps. The filter keeps TAG at Info and up and the app-name
				// tag at Debug and up, and silences all other tags. If this fails, the mail is
				// still sent with whatever the file holds.
				Runtime.getRuntime().exec(cmd).waitFor();
			} catch(IOException | InterruptedException e) {
				Log.e(TAG, "error while getting logcat", e);
			}

			String version = "";
			try {
				version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
			} catch (PackageManager.NameNotFoundException e) {
				Log.e(TAG, "error while getting app version", e);
			}

			String body = String.format(" \n \n------------------------------------------------------------"
							+ "\n%s: %s"
							+ "\n%s: %s"
							+ "\n%s: %s"
							+ "\n%s: %s"
							+ "\n%s: %s",
					getString(R.string.email_body_android_version), Build.VERSION.RELEASE,
					getString(R.string.email_body_app_version), version,
					getString(R.string.email_body_device_manufacturer), Build.MANUFACTURER,
					getString(R.string.email_body_device_brand), Build.BRAND,
					getString(R.string.email_body_device_model), Build.MODEL);

			// The authority must match a FileProvider declared with this suffix whose paths
			// include the cache directory, otherwise getUriForFile throws
			// IllegalArgumentException.
			Uri uri = FileProvider.getUriForFile(
					context, context.getApplicationContext().getPackageName()
							+ ".definitions.provider", logFile);

			Intent intentEmail = new Intent(Intent.ACTION_SEND);
			// message/rfc822 narrows the chooser to apps that handle mail.
			intentEmail.setType("message/rfc822");
			intentEmail.putExtra(Intent.EXTRA_EMAIL,
					new String[]{getString(R.string.contact_email)});
			intentEmail.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.mail_subject_send_log));
			intentEmail.putExtra(Intent.EXTRA_TEXT, body);
			intentEmail.putExtra(Intent.EXTRA_STREAM, uri);
			// Lets the receiving app read the attachment through the content URI.
			intentEmail.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			startActivity(intentEmail);
		}


		/**
		 * Adds a debug category with two entries: one opens SendDataActivity and the other mails
		 * the log. It stores the visible flag so the category returns on the next start. The null
		 * checks make repeat calls do nothing, so the entries are never added twice.
		 */
		private void addDebuggingPreferences(Context context)
		{
			if (findPreference(context.getString(R.string.prefs_category_debug)) == null
					&& findPreference(context.getString(R.string.prefs_send_data)) == null
					&& findPreference(context.getString(R.string.prefs_send_log)) == null)
			{
				TypedValue typedValue = new TypedValue();
				// The entries are built in code, so they get a context wrapped in the screen's
				// preferenceTheme to be styled like the entries inflated from XML.
				context.getTheme().resolveAttribute(R.attr.preferenceTheme, typedValue, true);
				ContextThemeWrapper themedContext = new ContextThemeWrapper(context, typedValue.resourceId);

				PreferenceCategory category = new PreferenceCategory(themedContext);
				category.setTitle(context.getString(R.string.settings_category_debug));
				category.setKey(context.getString(R.string.prefs_category_debug));
				category.setIconSpaceReserved(false);

				Preference send_data = new Preference(themedContext);
				send_data.setKey(context.getString(R.string.prefs_send_data));
				send_data.setTitle(context.getString(R.string.settings_label_data));
				send_data.setSummary(context.getString(R.string.settings_summary_data));
				send_data.setIconSpaceReserved(false);
				send_data.setIntent(new Intent(context, SendDataActivity.class));

				Preference send_log = new Preference(themedContext);
				send_log.setKey(context.getString(R.string.prefs_send_log));
				send_log.setTitle(context.getString(R.string.settings_label_log));
				send_log.setSummary(context.getString(R.string.settings_summary_log));
				send_log.setIconSpaceReserved(false);
				send_log.setOnPreferenceClickListener(pref ->
				{
					sendLogcatMail(getActivity());
					return true;
				});

				PreferenceScreen preferenceScreen = findPreference(context.getString(R.string.prefs_screen_main));
				// The category is attached to the screen before its children are added, so it
				// already belongs to the preference manager the children join.
				preferenceScreen.addPreference(category);

				category.addPreference(send_data);
				category.addPreference(send_log);

				debugVisible = true;

				// Stored with apply, so the write happens in the background and
				// onCreatePreferences finds the flag on later starts.
				SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean(getString(R.string.prefs_debug_visible), debugVisible);
				editor.apply();
			}
		}
	}
}
