package com.crashlytics.android.answers;

/** Stand-in for the Answers custom event (not served here): a named event with text attributes. */
public class CustomEvent extends AnswersEvent {
    public CustomEvent(String eventName) {
        super(eventName);
    }

    public CustomEvent putCustomAttribute(String key, String value) {
        put(key, value);
        return this;
    }
}
