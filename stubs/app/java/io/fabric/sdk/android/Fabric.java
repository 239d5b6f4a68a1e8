// Stand-in for the Fabric SDK, which no registry serves: Fabric.with writes the kits it is given
// to the log (android.util.Log); nothing is sent anywhere.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

public class Fabric {

    public static void with(Context context, Kit... kits) {
        for (Kit kit : kits) {
            Log.i("Fabric", "stand-in started with " + kit.getClass().getSimpleName() + " (nothing is reported)");
        }
    }
}
