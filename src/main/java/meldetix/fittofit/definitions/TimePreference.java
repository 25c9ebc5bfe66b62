/*
 * Dialog preference that keeps a time of day in a Calendar and stores it as a string in the
 * pattern from the sdf_time resource. setText parses a string into the calendar and setTime takes
 * a Date. Both write the formatted calendar value back to storage. getText and getTime read only
 * from the calendar.
 */
package meldetix.fittofit.definitions;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.Log;

import androidx.preference.DialogPreference;

import meldetix.fittofit.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class TimePreference extends DialogPreference {

    /**
     * Formats with the default locale; field initializers run after the superclass constructor, so
     * getContext is already available here.
     */
    private final SimpleDateFormat timeFormatter = new SimpleDateFormat(getContext().getString(R.string.sdf_time), Locale.getDefault());

    private final Calendar cal = Calendar.getInstance();

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getString(index);
    }

    @Override
    protected void onSetInitialValue(Object defaultValue) {
        // With no default, the stored string is restored, or the current time when nothing is
        // stored; a non-null default from XML goes through setText, which also stores it.
        if (defaultValue == null) {
            setText(getPersistedString(timeFormatter.format(cal.getTime())));
        } else {
            setText((String)defaultValue);
        }
    }

    public TimePreference(Context context) {
        this(context, null);
    }

    public TimePreference(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.dialogPreferenceStyle);
    }

    public TimePreference(Context context, AttributeSet attrs, int defStyle) {
        // The three-argument form passes defStyle as both the style attribute and the style
        // resource.
        this(context, attrs, defStyle, defStyle);
    }

    public TimePreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public String getText() {
        return timeFormatter.format(cal.getTime());
    }

    /**
     * Returns the calendar's full Date, which may carry more detail than the stored string written
     * in the pattern.
     */
    public Date getTime() {
        return cal.getTime();
    }

    public void setText(String time) {
        Date date = Calendar.getInstance().getTime();
        // If parsing fails, date keeps the current moment, so the calendar is set to now and now
        // is stored.
        try {
             date = timeFormatter.parse(time);
        } catch (ParseException e) {
            Log.e("FitToFit", "TimePreference class: error while parsing date", e);
        }

        cal.setTime(date);
        persistString(timeFormatter.format(cal.getTime()));
    }

    public void setTime(Date date) {
        cal.setTime(date);
        persistString(timeFormatter.format(cal.getTime()));
    }
}
