package com.google.android.gms.tasks;

/** Stand-in for Play services' OnCompleteListener: called on the main thread once a Task is done, either way. */
public interface OnCompleteListener<TResult> {
    void onComplete(Task<TResult> task);
}
