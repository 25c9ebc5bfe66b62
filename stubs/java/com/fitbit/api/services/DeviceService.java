// Stand-in for the Fitbit Android library (com.fitbit.api.services): loaders of Web API resources.
package com.fitbit.api.services;

import android.app.Activity;
import android.content.Loader;

import com.fitbit.api.loaders.ResourceLoader;
import com.fitbit.api.loaders.ResourceLoaderResult;
import com.fitbit.api.models.device.Device;
import com.fitbit.authentication.Scope;

public class DeviceService {

    public static Loader<ResourceLoaderResult<Device[]>> getUserDevicesLoader(Activity activity) {
        return new ResourceLoader<>(activity, ServiceUrls.USER + "devices.json", Device[].class, Scope.settings);
    }
}
