/*
 * Stand-in for the Answers analytics SDK, which is not served: events are written to the log
 * (tag "Answers") instead of being sent to the analytics service.
 */
package com.crashlytics.android.answers;

import android.util.Log;

/**
 * Logs the app's analytics events.
 */
public class Answers {

    private static final String TAG = "Answers";
    private static final Answers instance = new Answers();

    public static Answers getInstance() {
        return instance;
    }

    public void logLogin(LoginEvent event) {
        Log.i(TAG, event.toString());
    }

    public void logSignUp(SignUpEvent event) {
        Log.i(TAG, event.toString());
    }
}
