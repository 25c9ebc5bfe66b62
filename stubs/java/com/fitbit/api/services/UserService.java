// Stand-in for the Fitbit Android library (com.fitbit.api.services): loaders of Web API resources.
package com.fitbit.api.services;

import android.app.Activity;
import android.content.Loader;

import com.fitbit.api.loaders.ResourceLoader;
import com.fitbit.api.loaders.ResourceLoaderResult;
import com.fitbit.api.models.user.UserContainer;
import com.fitbit.authentication.Scope;

public class UserService {

    public static Loader<ResourceLoaderResult<UserContainer>> getLoggedInUserLoader(Activity activity) {
        return new ResourceLoader<>(activity, ServiceUrls.USER + "profile.json", UserContainer.class, Scope.profile);
    }
}
