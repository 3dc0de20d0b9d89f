// Stand-in for Firebase Cloud Messaging (stubs/): firebase-messaging is served only as an AAR, and its push tokens come from Google's servers, which cannot be reached here.
package com.google.android.gms.tasks;

public interface OnCompleteListener<T> { void onComplete(Task<T> task); }
