// Stand-in for the Fitbit Android library (com.fitbit.api.models): Web API JSON model, field names as in the Web API.
package com.fitbit.api.models.spo2;

import java.util.List;

public class SpO2Intraday {
    private List<SpO2Dataset> minutes;

    public List<SpO2Dataset> getMinutes() {
        return minutes;
    }
}
