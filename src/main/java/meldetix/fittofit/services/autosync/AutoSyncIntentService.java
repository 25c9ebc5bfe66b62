/*
 * Starts an AutoSync run from an IntentService, whose onHandleIntent runs on a worker thread for
 * each start request.
 */
package meldetix.fittofit.services.autosync;

import android.app.IntentService;
import android.content.Intent;

import androidx.annotation.Nullable;

public class AutoSyncIntentService extends IntentService {

    public AutoSyncIntentService() {
        super("AutoSyncIntentService");
    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent) {

        // start autoSync
        new AutoSyncFunction(this);
    }

}
