/*
 * Handles notification action broadcasts. It first checks the feature flag and an extra that must
 * hold the expected value. The action then picks the notification ID to cancel, and the two
 * don't-show actions also store a setting so the notification stays hidden. When an ID is chosen,
 * the notification is cancelled and system dialogs are closed. An unknown action leaves the ID
 * invalid, and nothing happens. Any exception is caught and printed.
 */
package com.motorola.motosound.receiver;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.motorola.motosound.external.Consts;
import com.motorola.motosound.external.Util;

public class MotoSoundReceiver extends BroadcastReceiver {
    private static final String TAG = "MotoSoundReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {

        if (!Util.checkFeatureFlag(context, false)) {
            return;
        }

        String action = intent.getAction();
        Log.d(TAG, "onReceive(): action = " + action);

        try {
            String appName = intent.getStringExtra(Consts.INTENT_ACTION_MOTOSOUND_EXTRA);
            // A missing extra makes appName null, so equals throws and the catch ends handling. A
            // different value returns early.
            if (!appName.equals(Consts.INTENT_ACTION_VALUE_MOTOSOUND_EXTRA)) {
                Log.d(TAG, "onReceive(): extra parameter mismatch. Return");
                return;
            }

            // Sentinel for "no matching action". It gates the cancel below.
            int notificationID = Consts.NOTIFICATION_ID_INVALID;

            if (Consts.ACTION_CLEAR_NOTIFICATION_SECOND_BT.equals(action)) {
                Log.d(TAG, "onReceive(): dismissing notification: " + Consts.NOTIFICATION_ID_SECOND_BT);
                notificationID = Consts.NOTIFICATION_ID_SECOND_BT;
            } else if (action.equals(Consts.NOTIFICATION_ACTION_NOT_SHOW)) {
                Log.d(TAG, "onReceive(): not show action, dismissing notification: " + Consts.NOTIFICATION_DISCONNECT_ID);
                SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
                SharedPreferences.Editor editor = sharedPrefs.edit();
                // apply() updates the in-memory value at once and writes to disk in the
                // background.
                editor.putBoolean(Consts.PREF_KEY_SHOW_NOTIFICATION, false);
                editor.apply();
                notificationID = Consts.NOTIFICATION_DISCONNECT_ID;

            } else if (action.equals(Consts.NOTIFICATION_ACTION_GOTIT)) {
                Log.d(TAG, "onReceive(): got it action, dismissing notification: " + Consts.NOTIFICATION_DISCONNECT_ID);

                notificationID = Consts.NOTIFICATION_DISCONNECT_ID;
            } else if (Consts.ACTION_CLEAR_NOTIFICATION_MUTE_GOT_IT.equals(action)) {
                // Both mute actions cancel the same ID. Only the not-show-again action also stores
                // false through Util.
                notificationID = Consts.NOTIFICATION_ID_MUTE;
            } else if (Consts.ACTION_CLEAR_NOTIFICATION_MUTE_NOT_SHOW_AGAIN.equals(action)) {
                Util.onMuteShouldShowChanged(context, false);
                notificationID = Consts.NOTIFICATION_ID_MUTE;
            }

            if (notificationID != Consts.NOTIFICATION_ID_INVALID) {
                NotificationManager notificationManager = (NotificationManager) context
                        .getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.cancel(notificationID);

                // Sent after the cancel so the notification shade closes too.
                Intent closeDrawer = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
                context.sendBroadcast(closeDrawer);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
