/*
 * Stand-in for the Crashlytics kit of the Fabric SDK: it collects and sends nothing.
 */
package com.crashlytics.android;

import io.fabric.sdk.android.Fabric;

public class Crashlytics extends Fabric.Kit {
}
