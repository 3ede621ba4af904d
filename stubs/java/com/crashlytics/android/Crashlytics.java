/*
 * Stand-in for the Crashlytics crash-reporting SDK, which is not served: only the kit that the
 * app hands to Fabric.with; it reports nothing anywhere.
 */
package com.crashlytics.android;

/**
 * The crash-reporting kit.
 */
public class Crashlytics {
}
