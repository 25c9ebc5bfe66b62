package com.google.android.gms.tasks;

/** Stand-in for Play services' OnSuccessListener: called on the main thread with a successful Task's result. */
public interface OnSuccessListener<TResult> {
    void onSuccess(TResult result);
}
