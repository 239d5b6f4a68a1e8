// Stand-in for Answers' CustomEvent (Fabric), which no registry serves: a named usage event that
// Answers.logCustom writes to the log.
package com.crashlytics.android.answers;

public class CustomEvent {

    private final String eventName;

    public CustomEvent(String eventName) {
        this.eventName = eventName;
    }

    public String getEventName() {
        return eventName;
    }
}
