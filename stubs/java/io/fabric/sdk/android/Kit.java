/*
 * Stand-in for the Fabric SDK's Kit, which is not served: the base type of what Fabric.with
 * is started with.
 */
package io.fabric.sdk.android;

/**
 * A part of the crash-reporting and analytics service.
 */
public abstract class Kit {
}
