/*
 * Collects stateless helpers used across the app. They cover date arithmetic on the default-zone
 * Calendar, a reachability check by name lookup, bitmap and dialog styling, and HTML and
 * date-pattern handling chosen by API level. Others set the night mode, look up theme colors and
 * supply the PendingIntent flags that ServiceHelper's schedule and cancel methods share. Each
 * method works only on its arguments and platform state, and doCallbackGFit routes a finished
 * result back to the component that started it by its exact class.
 */
package meldetix.fittofit.util;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.text.Html;
import android.text.Spanned;
import android.text.format.DateFormat;
import android.util.TypedValue;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.work.ListenableWorker;

import meldetix.fittofit.R;
import meldetix.fittofit.activities.main.DataTransferActivity;
import meldetix.fittofit.services.autosync.AutoSyncForegroundService;
import meldetix.fittofit.services.autosync.AutoSyncJobService;
import meldetix.fittofit.services.autosync.AutoSyncWorkerService;
import meldetix.fittofit.services.importer.ImportForegroundService;
import meldetix.fittofit.services.importer.ImportJobService;
import meldetix.fittofit.services.importer.ImportWorkerService;

import java.net.InetAddress;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class StuffHelper {
	/**
	 * Compares year and day of year in the default time zone, so 23:59 and 00:01 on the next day
	 * count as different days even though they are minutes apart.
	 */
	public static boolean sameDay(Date firstDate, Date secondDate) {
		Calendar firstCal = Calendar.getInstance();
		Calendar secondCal = Calendar.getInstance();
		
		firstCal.setTime(firstDate);
		secondCal.setTime(secondDate);
		
		return firstCal.get(Calendar.YEAR) == secondCal.get(Calendar.YEAR) && firstCal.get(Calendar.DAY_OF_YEAR) == secondCal.get(Calendar.DAY_OF_YEAR);
	}
	
	/**
	 * A date picker's selection is midnight UTC of the picked day; this gives that day at local
	 * midnight, so formatting it in the default time zone shows the picked day.
	 */
	public static Date getPickedDay(long selection) {
		Calendar utcCal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		utcCal.setTimeInMillis(selection);
		
		Calendar localCal = Calendar.getInstance();
		// clear() zeroes hour, minute, second and millisecond, so the result is exactly local
		// midnight; without it the current time of day would remain.
		localCal.clear();
		localCal.set(utcCal.get(Calendar.YEAR), utcCal.get(Calendar.MONTH), utcCal.get(Calendar.DAY_OF_MONTH));
		return localCal.getTime();
	}
	
	/**
	 * Keeps the year, month and day of dateToApply and copies hour, minute, second and millisecond
	 * from timeToUse, both read in the default time zone.
	 */
	public static Date linkDateAndTime(Date dateToApply, Date timeToUse) {
		Calendar timeCal = Calendar.getInstance();
		timeCal.setTime(timeToUse);
		
		Calendar resultCal = Calendar.getInstance();
		resultCal.setTime(dateToApply);
		resultCal.set(Calendar.HOUR_OF_DAY, timeCal.get(Calendar.HOUR_OF_DAY));
		resultCal.set(Calendar.MINUTE, timeCal.get(Calendar.MINUTE));
		resultCal.set(Calendar.SECOND, timeCal.get(Calendar.SECOND));
		resultCal.set(Calendar.MILLISECOND, timeCal.get(Calendar.MILLISECOND));
		
		return resultCal.getTime();
	}
	
	/**
	 * Treats a successful name resolution of a fixed host as internet access. Any lookup failure
	 * is swallowed and reported as false, and the call blocks until the lookup resolves or fails.
	 */
	public static boolean isInternetAvailable() {
		boolean result = false;
		try {
			InetAddress inet = InetAddress.getByName("fitbit.com");
			if (inet != null) {
				result = true;
			}
		} catch (Exception ignored) {
		}
		return result;
	}
	
	/**
	 * Draws the whole image scaled into a 300 by 300 bitmap clipped to a circle, so non-square
	 * images are stretched rather than cropped.
	 */
	public static Bitmap getRoundedShape(Bitmap image) {
		int length = 300;
		Bitmap output = Bitmap.createBitmap(length, length, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		
		Path path = new Path();
		float lengthF = length;
		path.addCircle((lengthF - 1) / 2, (lengthF - 1) / 2, lengthF / 2, Path.Direction.CCW);
		canvas.clipPath(path);
		canvas.drawBitmap(image, new Rect(0, 0, image.getWidth(), image.getHeight()), new Rect(0, 0, length, length), null);
		return output;
	}
	
	public static double formatDouble(double d, int decimals) {
		// Rounds half up to the given decimals: 3.14159 with 2 gives round(314.159) = 314, then
		// 3.14.
		d = Math.round(d * Math.pow(10, decimals));
		return d / Math.pow(10, decimals);
	}
	
	public static void styleDialogButtons(AlertDialog dialog) {
		// The buttons are repainted with the default background color only before API 21.
		// getButton yields null for a button the dialog lacks, hence the checks.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			int backgroundColor = dialog.getContext().getResources().getColor(R.color.colorBackgroundDefault);
			ColorDrawable backgroundDrawable = new ColorDrawable(backgroundColor);
			
			Button positiveDialogButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
			if (positiveDialogButton != null) {
				positiveDialogButton.setBackground(backgroundDrawable);
			}
			
			Button negativeDialogButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
			if (negativeDialogButton != null) {
				negativeDialogButton.setBackground(backgroundDrawable);
			}
			
			Button neutralDialogButton = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
			if (neutralDialogButton != null) {
				neutralDialogButton.setBackground(backgroundDrawable);
			}
		}
	}
	
	public static Spanned fromHtml(String source) {
		// FROM_HTML_MODE_LEGACY keeps the older parsing behaviour, so both branches render the
		// same markup the same way.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			return Html.fromHtml(source, Html.FROM_HTML_MODE_LEGACY);
		} else {
			//noinspection deprecation
			return Html.fromHtml(source);
		}
	}
	
	public static void doCallbackGFit(@NonNull Context context, @Nullable ListenableWorker worker, Date selectedDate, boolean isSuccessful) {
		// Matching is by exact class, so subclasses match nothing. If no Context matches and
		// worker is null or of another class, no callback runs.
		if (context.getClass() == DataTransferActivity.class) {
			((DataTransferActivity) context).callbackGFit(selectedDate, isSuccessful);
		} else if (context.getClass() == AutoSyncJobService.class) {
			((AutoSyncJobService) context).callbackGFit();
		} else if (context.getClass() == AutoSyncForegroundService.class) {
			((AutoSyncForegroundService) context).callbackGFit();
		} else if (context.getClass() == ImportJobService.class) {
			((ImportJobService) context).callbackGFit();
		} else if (context.getClass() == ImportForegroundService.class) {
			((ImportForegroundService) context).callbackGFit();
		} else if (worker != null) {
			if (worker.getClass() == AutoSyncWorkerService.class) {
				((AutoSyncWorkerService) worker).callbackGFit();
			} else if (worker.getClass() == ImportWorkerService.class) {
				((ImportWorkerService) worker).callbackGFit();
			}
		}
	}
	
	public static String formatTimeZoneString(String timeZone) {
		// Only a trailing Z is rewritten, so "10:00:00Z" becomes "10:00:00+0000"; other strings
		// pass through unchanged.
		return timeZone.replaceAll("Z$", "+0000");
	}
	
	public static String generateLocaleDatePattern(String datePattern) {
		//handles intl. date pattern preference
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			// Reorders the skeleton for the default locale, for example "MMddyyyy" gives
			// "MM/dd/yyyy" for US English; older APIs use the pattern as given.
			return DateFormat.getBestDateTimePattern(Locale.getDefault(), datePattern);
		} else {
			return datePattern;
		}
	}
	
	public static void setDesignTheme(String designTheme) {
		// Any string other than the two exact mode names falls to the default branch: follow the
		// system from API 29, battery-saver based before that.
		if (designTheme.equals("MODE_NIGHT_NO")) {
			AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
		} else if (designTheme.equals("MODE_NIGHT_YES")) {
			AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
		} else {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
			} else {
				AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_AUTO_BATTERY);
			}
		}
	}
	
	public static int getThemeColor(@NonNull Context context, int themeId) {
		TypedValue value = new TypedValue();
		// With resolveRefs true, attribute references are followed down to the final value, so
		// data holds the color itself. If the attribute is not found, value.data keeps its initial
		// value.
		context.getTheme().resolveAttribute(themeId, value, true);
		return value.data;
	}
	
	public static int getDefaultIntentFlag() {
		// FLAG_IMMUTABLE is added from API 23; FLAG_UPDATE_CURRENT always, so a new notification's
		// extras replace those of the earlier one. The schedule and cancel methods both use this flag.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT : PendingIntent.FLAG_UPDATE_CURRENT;
	}
}
