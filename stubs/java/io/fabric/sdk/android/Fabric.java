/*
 * Stand-in for the Fabric SDK, the crash-reporting and analytics service's start-up, which is
 * not served: it records that it was started and logs the kits (tag "Fabric").
 */
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

/**
 * Starts once with the given kits.
 */
public class Fabric {

    private static final String TAG = "Fabric";
    private static Fabric singleton;

    public static synchronized boolean isInitialized() {
        return singleton != null;
    }

    public static synchronized Fabric with(Context context, Kit... kits) {
        if (singleton == null) {
            singleton = new Fabric();
            for (Kit kit : kits) {
                Log.i(TAG, "Started " + kit.getClass().getSimpleName());
            }
        }
        return singleton;
    }
}
