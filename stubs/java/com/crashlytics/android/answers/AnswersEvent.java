/*
 * Stand-in for the Answers analytics SDK's event base, which is not served: keeps the event's
 * attributes in order.
 */
package com.crashlytics.android.answers;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An event's attributes; each put returns the event for chaining.
 */
@SuppressWarnings("unchecked")
public abstract class AnswersEvent<T extends AnswersEvent> {

    final Map<String, Object> attributes = new LinkedHashMap<>();

    public T putSuccess(boolean success) {
        attributes.put("success", success);
        return (T) this;
    }

    public T putCustomAttribute(String key, String value) {
        attributes.put(key, value);
        return (T) this;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + attributes;
    }
}
