package meldetix.fittofit.services.importer;

import android.app.IntentService;
import android.content.Intent;

/**
 * Service for the import in a background process via service intent below Android 6.
 *
 * @see meldetix.fittofit.services.importer.ImportWorkerService
 *
 */
public class ImportIntentService extends IntentService
{

	public ImportIntentService()
	{
		super("ImportIntentService");
	}


	@Override
	protected void onHandleIntent(Intent intent)
	{
		// This runs on the IntentService worker thread. The service stops itself once the method
		// returns.
		new ImportServiceFunction(this);
	}

}
