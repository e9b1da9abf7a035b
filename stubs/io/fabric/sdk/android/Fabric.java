/*
 * Stand-in for the Fabric crash-reporting SDK, which no registry here serves: it accepts the
 * kits it is given and reports nothing anywhere.
 */
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {

    /** A feature module handed to {@link #with}. */
    public static abstract class Kit {
    }

    public static Fabric with(Context context, Kit... kits) {
        // Ignores both arguments and starts no kits, unlike Fabric, which initializes them.
        return new Fabric();
    }
}
