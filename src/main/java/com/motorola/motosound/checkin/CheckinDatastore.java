/*
 * Holds one process-wide instance of a private SharedPreferences file that collects counters and
 * string values until the daily upload reads them all and clears them. getInstance only builds the
 * empty holder, so init(context) must run before any read or write; otherwise mSharedPrefs is null
 * and every call throws NullPointerException. Writes use apply, so the in-memory value is visible
 * at once while the disk write happens in the background.
 */
package com.motorola.motosound.checkin;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

/**
 * Class to hold values to be uploaded to checkin
 */
public class CheckinDatastore {

    /**
     * Values returned when a key is absent: a missing string reads as null, and missing numbers
     * read as zero and booleans as false.
     */
    private static final String DEFAULT_STRING_VALUE = null; // a default value
    private static final int DEFAULT_INT_VALUE = 0;
    private static final long DEFAULT_LONG_VALUE = 0L;
    private static final boolean DEFAULT_BOOLEAN_VALUE = false;

    private static CheckinDatastore _instance = null;
    private SharedPreferences mSharedPrefs;
    private final String mDatastoreName = "checkin.local_events"; //$NON-NLS-1$

    private CheckinDatastore() {
        // do not instantiate mSharedPrefs here as it depends on Context
    }

    public static synchronized CheckinDatastore getInstance() {
        if(_instance == null) {
            _instance = new CheckinDatastore();
        }
        return _instance;
    }

    /**
     * Only the first call opens the file; later calls return early and ignore their context. Being
     * synchronized keeps two concurrent first calls from both opening it.
     */
    public synchronized void init(Context context) {
        if(mSharedPrefs != null) {
            return;
        }
        mSharedPrefs = context.getSharedPreferences(mDatastoreName, Context.MODE_PRIVATE);
    }

    public String getName() {
        return mDatastoreName;
    }

    /**
     * Removes every key, so each counter afterwards reads as 0 again and each string reads as
     * null.
     */
    public void resetValues() {
        mSharedPrefs.edit().clear().apply();
    }

    public long getLongValue(final String key) {
        return mSharedPrefs.getLong(key, DEFAULT_LONG_VALUE);
    }

    public long getLongValue(final String key, final long defValue) {
        return mSharedPrefs.getLong(key, defValue);
    }

    public int getIntValue(final String key) {
        return mSharedPrefs.getInt(key, DEFAULT_INT_VALUE);
    }

    public int getIntValue(final String key, final int defValue) {
        return mSharedPrefs.getInt(key, defValue);
    }

    public boolean getBooleanValue(final String key) {
        return mSharedPrefs.getBoolean(key, DEFAULT_BOOLEAN_VALUE);
    }

    public String getStringValue(final String key) {
        return mSharedPrefs.getString(key, DEFAULT_STRING_VALUE);
    }

    public void setLongValue(final String key, final long value) {
        mSharedPrefs.edit().putLong(key, value).apply();
    }

    public void setIntValue(final String key, final int value) {
        mSharedPrefs.edit().putInt(key, value).apply();
    }

    public void setBooleanValue(final String key, final boolean value) {
        mSharedPrefs.edit().putBoolean(key, value).apply();
    }

    public void setStringValue(final String key, final String value) {
        mSharedPrefs.edit().putString(key, value).apply();
    }

    /**
     * A missing key starts from 0, so adding 3 to an absent key stores 3. A key already stored as
     * another type makes getLong throw ClassCastException.
     */
    public void addToLongValue(final String key, final long delta) {
        long currentValue = mSharedPrefs.getLong(key, 0);
        setLongValue(key, currentValue + delta);
    }

    public void incrementLongValue(final String key) {
        long currentValue = mSharedPrefs.getLong(key, 0);
        setLongValue(key, currentValue + 1);
    }

    /**
     * Int sums wrap on overflow: Integer.MAX_VALUE plus 1 is stored as Integer.MIN_VALUE.
     */
    public void addToIntValue(final String key, final int delta) {
        int currentValue = mSharedPrefs.getInt(key, 0);
        setIntValue(key, currentValue + delta);
    }

    public void incrementIntValue(final String key) {
        int currentValue = mSharedPrefs.getInt(key, 0);
        setIntValue(key, currentValue + 1);
    }

    /**
     * The map mixes Integer, Long, String and Boolean values, matching the types each key was
     * written with.
     */
    public Map<String, ?> getAll(){
        return mSharedPrefs.getAll();
    }

}
