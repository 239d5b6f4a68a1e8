// Stand-in for Answers' CustomEvent (Fabric), which no registry serves: a named usage event that
// Answers.logCustom writes to the log.
package com.crashlytics.android.answers;

public class CustomEvent {

    private final String eventName;

    public CustomEvent(String eventName) {
        if (eventName == null) {
            throw new NullPointerException("eventName must not be null");
        }
        this.eventName = eventName;
    }

    public String getEventName() {
        return eventName;
    }

    @Override
    public String toString() {
        return "CustomEvent{eventName=" + eventName + "}";
    }
}
