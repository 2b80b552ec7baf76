package com.motorola.motosound.checkin;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;

/**
 * One check-in event: a tag, a name, a version and its fields, written to the device's check-in
 * provider as a single insert.
 */
public class CheckinEventWrapper {
    public static final Uri CHECKIN_EVENTS_URI = Uri.parse("content://checkin/events");

    private final ContentValues mValues = new ContentValues();

    public CheckinEventWrapper(String tag, String eventName, String version) {
        if (tag == null || tag.isEmpty() || eventName == null || eventName.isEmpty()) {
            throw new IllegalArgumentException("a check-in event needs a tag and a name");
        }
        mValues.put("tag", tag);
        mValues.put("event", eventName);
        mValues.put("version", version);
    }

    public void setValue(String key, String value) {
        mValues.put(key, value);
    }

    /**
     * Throws when the provider refuses the insert, so the caller keeps its counters.
     */
    public void publish(ContentResolver resolver) {
        if (resolver.insert(CHECKIN_EVENTS_URI, mValues) == null) {
            throw new IllegalStateException("check-in provider refused the event");
        }
    }
}
