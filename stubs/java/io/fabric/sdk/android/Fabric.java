/*
 * Stand-in for the Fabric SDK, the crash-reporting and analytics service's start-up, which is
 * not served: it records that it was started and logs the kits (tag "Fabric").
 */
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

/**
 * Starts once with the given kits.
 */
public class Fabric {

    private static final String TAG = "Fabric";
    private static Fabric singleton;

    public static synchronized boolean isInitialized() {
        return singleton != null;
    }

    public static synchronized Fabric with(Context context, Crashlytics... kits) {
        if (singleton == null) {
            singleton = new Fabric();
            for (Crashlytics kit : kits) {
                Log.i(TAG, "Started " + kit.getClass().getSimpleName());
            }
        }
        return singleton;
    }
}
