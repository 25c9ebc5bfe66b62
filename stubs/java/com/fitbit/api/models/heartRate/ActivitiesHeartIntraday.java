// Stand-in for the Fitbit Android library (com.fitbit.api.models): Web API JSON model, field names as in the Web API.
package com.fitbit.api.models.heartRate;

import java.util.List;

public class ActivitiesHeartIntraday {
    private List<IntradayDataset> dataset;

    public List<IntradayDataset> getDataset() {
        return dataset;
    }
}
