package com.crashlytics.android.answers;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Part of the stand-in for the Answers analytics kit (not served here): an event is a name with
 * attributes in the order they were put; Answers writes it to the Android log.
 */
abstract class AnswersEvent {
    private final String mName;
    private final Map<String, Object> mAttributes = new LinkedHashMap<>();

    AnswersEvent(String name) {
        mName = name;
    }

    void put(String key, Object value) {
        mAttributes.put(key, value);
    }

    @Override
    public String toString() {
        return mName + " " + mAttributes;
    }
}
