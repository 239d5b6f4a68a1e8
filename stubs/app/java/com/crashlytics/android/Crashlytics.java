// Stand-in for Crashlytics (Fabric), which no registry serves: a kit that does nothing beyond
// being handed to Fabric.with, which logs it. Crashes are not reported.
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
}
