// Stand-in for Answers (Fabric), which no registry serves: logCustom writes the event to the log
// (android.util.Log). getInstance() works whether or not Fabric.with was called.
package com.crashlytics.android.answers;

import android.util.Log;

public class Answers {

    private static final Answers INSTANCE = new Answers();

    public static Answers getInstance() {
        return INSTANCE;
    }

    public void logCustom(CustomEvent event) {
        Log.i("Answers", "custom event: " + event.getEventName());
    }
}
