// Stand-in for the Fitbit Android library (com.fitbit.api.loaders): a framework loader that checks the
// token's scopes, requests a Web API URL with it on a background thread and parses the body with Gson.
package com.fitbit.api.loaders;

import android.app.Activity;
import android.content.AsyncTaskLoader;

import com.fitbit.api.APIUtils;
import com.fitbit.api.exceptions.MissingScopesException;
import com.fitbit.authentication.AuthenticationManager;
import com.fitbit.authentication.Scope;
import com.fitbit.fitbitcommon.network.BasicHttpResponse;
import com.google.gson.Gson;

public class ResourceLoader<T> extends AsyncTaskLoader<ResourceLoaderResult<T>> {
    private final String url;
    private final Class<T> type;
    private final Scope[] requiredScopes;

    public ResourceLoader(Activity activity, String url, Class<T> type, Scope... requiredScopes) {
        super(activity);
        this.url = url;
        this.type = type;
        this.requiredScopes = requiredScopes;
    }

    @Override
    public ResourceLoaderResult<T> loadInBackground() {
        try {
            APIUtils.validateToken(getContext(), AuthenticationManager.getCurrentAccessToken(), requiredScopes);
        } catch (MissingScopesException e) {
            return ResourceLoaderResult.onException(e);
        } catch (IllegalStateException e) {
            return ResourceLoaderResult.onLoggedOut(0, e);
        }
        try {
            BasicHttpResponse response = AuthenticationManager.createSignedRequest()
                    .setContentType("application/json").setUrl(url).build().execute();
            if (response.isSuccessful()) {
                return ResourceLoaderResult.onSuccess(new Gson().fromJson(response.getBodyAsString(), type), response.getStatusCode());
            } else if (response.getStatusCode() == 401) {
                return ResourceLoaderResult.onLoggedOut(401, null);
            }
            return ResourceLoaderResult.onError(response.getStatusCode(),
                    "HTTP " + response.getStatusCode() + ": " + response.getBodyAsString());
        } catch (Exception e) {
            return ResourceLoaderResult.onException(e);
        }
    }
}
