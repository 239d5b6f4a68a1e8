// Stand-in for Answers (Fabric), which no registry serves: logCustom writes the event to the log
// (android.util.Log). getInstance() works whether or not Fabric.with was called.
package com.crashlytics.android.answers;

import android.util.Log;

public class Answers {

    private static final String TAG = "Answers";

    private static final Answers INSTANCE = new Answers();

    private Answers() {
    }

    public static Answers getInstance() {
        return INSTANCE;
    }

    public void logCustom(CustomEvent event) {
        if (event == null) {
            Log.w(TAG, "logCustom called with a null event; ignored");
            return;
        }
        Log.i(TAG, "custom event: " + event.getEventName());
    }
}
