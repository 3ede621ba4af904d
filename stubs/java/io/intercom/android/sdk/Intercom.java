/*
 * Stand-in for the Intercom support-chat SDK, which is not served: it keeps the registered user
 * in memory and logs each change (tag "Intercom"); nothing is sent.
 */
package io.intercom.android.sdk;

import android.app.Application;
import android.util.Log;

import io.intercom.android.sdk.identity.Registration;

/**
 * The support-chat client: one per process.
 */
public class Intercom {

    private static final String TAG = "Intercom";
    private static final Intercom client = new Intercom();

    private String userId;

    public static void initialize(Application application, String apiKey, String appId) {
        Log.i(TAG, "Initialized for app " + appId);
    }

    public static Intercom client() {
        return client;
    }

    public void registerIdentifiedUser(Registration registration) {
        userId = registration.getUserId();
        Log.i(TAG, "Registered user " + userId);
    }

    public void reset() {
        Log.i(TAG, "Reset user " + userId);
        userId = null;
    }
}
