package com.google.android.gms.common;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/**
 * Stand-in for Play services' GoogleApiAvailability. The stand-in's APIs run in process, so they
 * are always available.
 */
public final class GoogleApiAvailability {

    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    private GoogleApiAvailability() {
    }

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    /**
     * Ignores api and always succeeds, unlike Play services, which fails where an API is
     * unavailable.
     */
    public Task<Void> checkApiAvailability(Object api) {
        return Tasks.forResult(null);
    }
}
