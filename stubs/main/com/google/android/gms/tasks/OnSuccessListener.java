// Stand-in for Google Play services' OnSuccessListener (not served by the registries here): what a
// Task hands its result to.
package com.google.android.gms.tasks;

public interface OnSuccessListener<TResult> {
    void onSuccess(TResult result);
}
