/*
 * Watches hotspot and Wi-Fi connection broadcasts and, when Util.isAp24GHZ or isWifi24GHZ holds or
 * a connection drops, binds the IMeltevia service to trim connected devices and adjust
 * auto-connect. onReceive only sets two boolean flags and starts a bind. The work runs later in
 * onServiceConnected, which reads and clears the flags, calls disconnectDevices before
 * updateAutoConnect, and then unbinds. disconnectDevices may post a notification naming the
 * devices it dropped. A static Wi-Fi state keeps check-in reports from repeating across
 * broadcasts.
 */
package com.motorola.motosound.receiver;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.IBinder;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.motorola.motosound.R;
import com.motorola.motosound.checkin.CheckinEventHandler;
import com.motorola.motosound.external.Consts;
import com.motorola.motosound.external.Util;
import com.meltevia.shared.IMeltevia;
import com.meltevia.shared.MelteviaDevice;

import java.util.ArrayList;
import java.util.List;

/**
 * Reacts to hotspot and Wi-Fi connection changes by binding the Meltevia service once per event,
 * running the queued work, then unbinding.
 */
public class WifiBroadcastReceiver extends BroadcastReceiver{
    private static final String TAG = "WifiBroadcastReceiver";

    // Context
    private Context mContext;
    /**
     * These flags queue work for the asynchronous service callback. They must be set before
     * bindMelteviaService, because onServiceConnected reads them later.
     */
    private boolean mIsDisconnectDevices = false;
    private boolean mIsUpdateAutoConnect = false;
    /**
     * Static, so it outlives each receiver instance within the process. It holds the last
     * CONNECTED or DISCONNECTED state reported to check-in and starts null, so the first such
     * broadcast always reports.
     */
    private static NetworkInfo.State currentWifiState = null;

    // Meltevia Control API
    private IMeltevia mMelteviaService;

    @Override
    public void onReceive(Context context, Intent intent) {
        mContext = context.getApplicationContext();
        String action = intent.getAction();

        if (!Util.checkFeatureFlag(mContext.getApplicationContext(), false)) {
            return;
        }
        Log.d(TAG, "onReceive action: " + intent.toString());

        if (action.equals("android.net.wifi.WIFI_AP_STATE_CHANGED")) {
            int state = intent.getIntExtra("wifi_state", 0);
            Log.d(TAG, "onReceive: state " + state);
            // 13: hotspot enabled
            if (state == Consts.WIFI_AP_STATE_ENABLED) {
                boolean isAp24Ghz = Util.isAp24GHZ(mContext);
                // Enabling the hotspot queues work only when isAp24GHZ holds; disabling it always
                // queues an auto-connect update but never a disconnect.
                if (isAp24Ghz) {
                    mIsDisconnectDevices = true;
                    mIsUpdateAutoConnect = true;
                    bindMelteviaService(context);
                }
            // 11: hotspot disabled
            } else if (state == Consts.WIFI_AP_STATE_DISABLED) {
                mIsUpdateAutoConnect = true;
                bindMelteviaService(context);
            }
        }

        // Only the network-state branch is inside this try; any exception in it is printed and
        // swallowed, so the broadcast simply ends.
        try {
            if (action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
                NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                if (info.getState() == NetworkInfo.State.CONNECTED) {
                    boolean isWifi24Ghz = Util.isWifi24GHZ(context.getApplicationContext());
                    if (isWifi24Ghz) {
                        Log.d(TAG, "onReceive(): wifi 2.4G is turn on");
                        mIsDisconnectDevices = true;
                        mIsUpdateAutoConnect = true;
                        bindMelteviaService(context);
                    }
                    NetworkInfo.State receivedWifiState = info.getState();
                    // Reports only on a transition: two CONNECTED broadcasts in a row report once,
                    // and a later DISCONNECTED reports again.
                    if (currentWifiState != receivedWifiState) {
                        CheckinEventHandler.getInstance().wifiStateChanged(context);
                        currentWifiState = receivedWifiState;
                    }
                }
                if (info.getState() == NetworkInfo.State.DISCONNECTED) {
                    // Losing the network queues only an auto-connect update, never a disconnect.
                    mIsUpdateAutoConnect = true;
                    bindMelteviaService(context);

                    NetworkInfo.State receivedWifiState = info.getState();
                    if (currentWifiState != receivedWifiState) {
                        CheckinEventHandler.getInstance().wifiStateChanged(context);
                        currentWifiState = receivedWifiState;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void bindMelteviaService(Context context) {
        // Each call makes a fresh connection object, and that object unbinds itself once its work
        // is done.
        ServiceConnection serviceConnection = new MelteviaServiceConnection();
        Intent serviceIntent = new Intent();
        serviceIntent.setComponent(new ComponentName(Consts.MELTEVIA_PACKAGE_NAME, Consts.MELTEVIA_CLASS_NAME));
        // Binds through the application context because a receiver's own context refuses
        // bindService; the later unbindService on mContext uses that same application context, so
        // bind and unbind match. BIND_AUTO_CREATE starts the service if it is not running. A false
        // result is only logged, and then no callback runs.
        boolean bindReturn = context.getApplicationContext()
                .bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        Log.d(TAG, "bindService result :" + String.valueOf(bindReturn));
    }

    private class MelteviaServiceConnection implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            Log.d(TAG, "enter onServiceConnected()");
            mMelteviaService = IMeltevia.Stub.asInterface(iBinder);
            if (mMelteviaService == null) {
                Log.w(TAG, "onServiceConnected(): null meltevia service");
            } else {
                // Shares the binder with MelteviaDevice so device calls, such as name lookups, reach
                // this service.
                MelteviaDevice.setService(mMelteviaService);

                // Disconnecting runs first, so updateAutoConnect counts devices after the extra
                // ones have been asked to drop. Each flag is cleared before its work, so the work
                // runs once per connection.
                if (mIsDisconnectDevices) {
                    mIsDisconnectDevices = false;
                    disconnectDevices();
                }

                if (mIsUpdateAutoConnect) {
                    mIsUpdateAutoConnect = false;
                    updateAutoConnect();
                }

                // Unbinds as soon as the queued work finishes, so each broadcast holds the service
                // only for that work.
                mContext.unbindService(this);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            Log.d(TAG, "enter onServiceDisconnected()");
            // Runs when the service process dies while bound; the stale binder is dropped.
            mMelteviaService = null;
        }
    }

    private void disconnectDevices() {
        Log.d(TAG, "enter disconnectDevices()");
        try {
            // Nothing is disconnected while the service reports itself disabled.
            if (!mMelteviaService.isEnabled()) {
                Log.d(TAG, "disconnectedDevices(): meltevia service is disabled, do nothing");
                return;
            }

            List<MelteviaDevice> deviceList = mMelteviaService.getConnectedDevices();
            // A null list is not treated as one device. It falls through, but the null guard below
            // then skips both disconnecting and the notification.
            if (deviceList != null && deviceList.size() <= 1) {
                Log.d(TAG, "disconnectDevices(): no more than 1 devices connected, do nothing");
                return;
            }

            Log.d(TAG, "disconnectDevices(): more than 1 devices connected, processing");
            // Without the Wi-Fi limitation, any number of connected devices is left alone.
            if (Util.isWifiLimitation(mContext)) {
                ArrayList<MelteviaDevice> DisconnectedList = new ArrayList<MelteviaDevice>();
                if (deviceList != null) {
                    // keep the first device, disconnect the others
                    for (int i = 1; i < deviceList.size(); i++) {
                        Log.v(TAG, "disconnectDevices(): disconnecting "
                                + Util.getDeviceName(mContext, deviceList.get(i)));
                        mMelteviaService.disconnect(deviceList.get(i));
                        DisconnectedList.add(deviceList.get(i));
                    }
                    // The notification shows unless the user turned this preference off; an unset
                    // preference counts as true.
                    boolean show = PreferenceManager.
                            getDefaultSharedPreferences(mContext.getApplicationContext())
                            .getBoolean(Consts.PREF_KEY_SHOW_NOTIFICATION, true);
                    if (show) {
                        showNotification(DisconnectedList);
                    }
                }
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    private void updateAutoConnect() {
        boolean wifi = Util.isWifiLimitation(mContext);
        Log.d(TAG, "updateAutoConnect: " + wifi);
        try {
            List<MelteviaDevice> list = mMelteviaService.getConnectedDevices();
            // Example: with 2 devices connected and a limit of 2, auto-connect is turned off; with
            // 1 connected it is turned on. A null list also turns it on.
            int max = wifi ? Consts.MAX_WIFI_DEVICES : Consts.MAX_CONNECTED_DEVICES;
            if (list != null && list.size() >= max) {
                mMelteviaService.setAutoConnect(false);
            } else {
                mMelteviaService.setAutoConnect(true);
            }
        } catch (RemoteException e) {
            Log.e(TAG, "updateAutoConnect: ", e);
        }
    }

    private void showNotification(ArrayList<MelteviaDevice> list) {
        Intent intentGotit = new Intent();
        intentGotit.setAction(Consts.NOTIFICATION_ACTION_GOTIT);
        intentGotit.putExtra(Consts.INTENT_ACTION_MOTOSOUND_EXTRA, Consts.INTENT_ACTION_VALUE_MOTOSOUND_EXTRA);
        // Both PendingIntents use request code 0 but differ in action, so they stay separate.
        // FLAG_UPDATE_CURRENT refreshes the extras of an existing one.
        PendingIntent pendingIntentGotit = PendingIntent.getBroadcast
                (mContext, 0, intentGotit, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Action actionGotit = new NotificationCompat.Action.Builder(
                R.drawable.notification_confirm_selector,
                mContext.getResources().getString(R.string.notification_action_got_it),
                pendingIntentGotit).build();

        Intent intentNotShow = new Intent();
        intentNotShow.setAction(Consts.NOTIFICATION_ACTION_NOT_SHOW);
        intentNotShow.putExtra(Consts.INTENT_ACTION_MOTOSOUND_EXTRA, Consts.INTENT_ACTION_VALUE_MOTOSOUND_EXTRA);
        PendingIntent pendingIntentNotShow = PendingIntent.getBroadcast
                (mContext, 0, intentNotShow, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Action actionNotShow = new NotificationCompat.Action.Builder(
                R.drawable.notification_ignore_selector,
                mContext.getResources().getString(R.string.notification_action_not_show_again),
                pendingIntentNotShow).build();

        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
        bigTextStyle.bigText(mContext.getString(R.string.disconnect_notification_bigtext));
        // The plural form is chosen by how many devices were dropped, and the device names are
        // appended after it.
        String msg = mContext.getResources().getQuantityString(
                R.plurals.disconnect_notification_msg, list.size());
        for (int i = 0; i < list.size(); i++) {
            msg += Util.getDeviceName(mContext, list.get(i)) + ", ";
        }
        // Cuts the trailing comma and space left by the loop, so names B and C end as the prefix
        // followed by B, C. The list always has at least one device here, because
        // disconnectDevices drops at least one before calling this.
        msg = msg.substring(0, msg.length() - 2);

        android.support.v7.app.NotificationCompat.Builder builder =
                new android.support.v7.app.NotificationCompat.Builder(mContext);
        builder.setContentTitle(mContext.getString(R.string.disconnect_notification_title))
                .setContentText(msg)
                .setSmallIcon(R.drawable.notification_small_icon)
                .setStyle(bigTextStyle)
                .setColor(mContext.getColor(R.color.notification_pattern_color))
                .addAction(actionGotit)
                .addAction(actionNotShow);
        Notification notification = builder.build();
        // Assignment replaces any flags the builder set, leaving only auto-cancel, so tapping the
        // notification dismisses it.
        notification.flags = Notification.FLAG_AUTO_CANCEL;
        final NotificationManager notificationManager = (NotificationManager) mContext
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // A fixed id means a later notification replaces the previous one instead of stacking.
        notificationManager.notify(Consts.NOTIFICATION_DISCONNECT_ID, notification);
    }
}
