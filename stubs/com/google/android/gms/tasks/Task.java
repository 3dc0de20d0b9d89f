// Stand-in for Firebase Cloud Messaging (stubs/): firebase-messaging is served only as an AAR, and its push tokens come from Google's servers, which cannot be reached here.
// Task: a finished, successful task; its listeners run on the main looper, as Google's do.
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

public class Task<T> {
    private final Handler main = new Handler(Looper.getMainLooper());
    private final T result;

    /**
     * Always already succeeded here, unlike Google's tasks, which can be pending or fail.
     */
    public Task(T result) { this.result = result; }

    public Task<T> addOnCompleteListener(OnCompleteListener<T> listener) { main.post(() -> listener.onComplete(this)); return this; }

    public Task<T> addOnSuccessListener(OnSuccessListener<? super T> listener) { main.post(() -> listener.onSuccess(result)); return this; }
}
