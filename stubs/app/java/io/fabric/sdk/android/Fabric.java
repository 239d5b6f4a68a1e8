// Stand-in for the Fabric SDK, which no registry serves: Fabric.with only records the kits and
// writes them to the log (android.util.Log); nothing is sent anywhere.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

public class Fabric {

    private static final String TAG = "Fabric";

    private static volatile Fabric singleton;

    private final Kit[] kits;

    private Fabric(Kit[] kits) {
        this.kits = kits;
    }

    /**
     * Starts Fabric with the given kits. Only the first call takes effect, as with the SDK;
     * later calls return the same instance.
     */
    public static Fabric with(Context context, Kit... kits) {
        if (context == null) {
            throw new IllegalArgumentException("Context must not be null.");
        }
        if (singleton == null) {
            synchronized (Fabric.class) {
                if (singleton == null) {
                    Kit[] copy = kits == null ? new Kit[0] : kits.clone();
                    singleton = new Fabric(copy);
                    Log.i(TAG, "Fabric stand-in started with " + describe(copy)
                            + " (nothing is reported)");
                }
            }
        }
        return singleton;
    }

    private static String describe(Kit[] kits) {
        if (kits.length == 0) {
            return "no kits";
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < kits.length; i++) {
            if (i > 0) {
                sb.append(", ");
            }
            sb.append(kits[i] == null ? "null" : kits[i].getClass().getSimpleName());
        }
        return sb.toString();
    }
}
