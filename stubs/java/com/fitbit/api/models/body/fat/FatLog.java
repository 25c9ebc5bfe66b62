// Stand-in for the Fitbit Android library (com.fitbit.api.models): Web API JSON model, field names as in the Web API.
package com.fitbit.api.models.body.fat;

import java.util.List;

public class FatLog {
    private List<Fat> fat;

    public List<Fat> getFat() {
        return fat;
    }
}
