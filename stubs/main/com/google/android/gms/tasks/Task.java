// Stand-in for Google Play services' Task (not served by the registries here): only a task that is
// already done with a result, which is all FirebaseMessaging.getToken needs. addOnSuccessListener
// posts the listener to the main looper, so it runs after the caller has returned, on the main
// thread (a test idles the main looper to see it).
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

public final class Task<TResult> {
    private final TResult result;

    public Task(TResult result) {
        this.result = result;
    }

    public Task<TResult> addOnSuccessListener(OnSuccessListener<? super TResult> listener) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onSuccess(result));
        return this;
    }
}
