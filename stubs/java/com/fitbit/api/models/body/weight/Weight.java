// Stand-in for the Fitbit Android library (com.fitbit.api.models): Web API JSON model, field names as in the Web API.
package com.fitbit.api.models.body.weight;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Weight {
    private String date;
    private String time;
    private Double weight;

    public String getDate() {
        return date;
    }

    public String getTime() {
        return time;
    }

    public Double getWeight() {
        return weight;
    }

    /** The log's date and time in the default time zone, or null when they do not parse. */
    public Date getDateTime() {
        try {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(date + " " + time);
        } catch (ParseException e) {
            return null;
        }
    }
}
