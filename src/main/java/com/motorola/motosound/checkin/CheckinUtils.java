/*
 * Static helpers for the check-in code: they format the current date, read the app's versionCode,
 * report whether Wi-Fi is enabled, and draw random integers from one shared Random.
 */
package com.motorola.motosound.checkin;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;

public class CheckinUtils {

    private static final String TAG = CheckinUtils.class.getSimpleName();

    /**
     * Dash-separated four-digit year, two-digit month and two-digit day, in the default time zone.
     */
    private static final DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

    private static final Random random = new Random();

    public static String getCurrentDateAsString() {
        final Date date = new Date();
        return dateFormat.format(date);
    }

    /**
     * Returns the versionCode as a decimal string, or "" when the package lookup fails or yields
     * null.
     */
    public static String getApplicationVersion(Context context) {
        try {
            final PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0 /* basic info */);
            if (packageInfo != null) {
                return String.valueOf(packageInfo.versionCode);
            }
        }
        catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "Unable to retrieve package version for package:" + context.getPackageName());
        }
        return ""; //$NON-NLS-1$
    }

    public static boolean isWifiEnabled(Context context) {
        return getWifiState(context) == WifiManager.WIFI_STATE_ENABLED;
    }

    /**
     * Returns -1 without a WifiManager, so isWifiEnabled is false for that case and for the
     * enabling, disabling and unknown states.
     */
    public static int getWifiState(Context context) {
        final WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        return (wifiManager != null) ? wifiManager.getWifiState() : -1;
    }

    /**
     * Result lies in 0 to max-1, so max 5 gives 0 to 4; a max of zero or less makes nextInt throw
     * IllegalArgumentException.
     */
    public static int getRandomInt(int max) {
        return random.nextInt(max);
    }
}
