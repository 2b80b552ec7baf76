package com.motorola.motosound.checkin;

/**
 * One counter or value read from the check-in store, as CheckinService sends it.
 */
public class KeyValuePair {
    private final String mKey;
    private final String mValue;

    public KeyValuePair(String key, String value) {
        mKey = key;
        mValue = value;
    }

    public String getKey() {
        return mKey;
    }

    public String getValue() {
        return mValue;
    }
}
