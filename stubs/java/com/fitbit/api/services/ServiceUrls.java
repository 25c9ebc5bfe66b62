// Stand-in for the Fitbit Android library (com.fitbit.api.services): loaders of Web API resources.
package com.fitbit.api.services;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

class ServiceUrls {
    static final String USER = "https://api.fitbit.com/1/user/-/";

    static String day(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(date);
    }
}
