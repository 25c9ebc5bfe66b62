package com.google.android.gms.tasks;

/** Stand-in for Play services' OnFailureListener: called on the main thread with a failed Task's exception. */
public interface OnFailureListener {
    void onFailure(Exception e);
}
