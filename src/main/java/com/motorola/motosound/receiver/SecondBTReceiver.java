package com.motorola.motosound.receiver;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.motorola.motosound.MotoSound;
import com.motorola.motosound.R;
import com.motorola.motosound.external.Consts;
import com.motorola.motosound.external.Util;

import java.util.List;

/**
 * Posts notification id 0 when an audio/video-class device connects while another
 * audio/video-class device is already connected over A2DP. It only runs while the feature flag is
 * on and MBA has never been enabled.
 */
public class SecondBTReceiver extends BroadcastReceiver {

    private static final String TAG = "SecondBTReceiver";

    private Context mContext;

    private BluetoothDevice mDevice;

    /**
     * Listener for the A2DP profile proxy; shows the notification when another
     * audio device is already connected.
     */
    private BluetoothProfile.ServiceListener mProfileListener = new BluetoothProfile.ServiceListener() {

        @Override
        public void onServiceConnected(int profile, BluetoothProfile proxy) {
            Log.d(TAG, "enter onServiceConnected(): profile: " + profile);

            // The flag is checked again here because the proxy arrives asynchronously, after
            // onReceive has returned.
            if (!Util.checkFeatureFlag(mContext, false)) {
                return;
            }

            BluetoothA2dp bluetoothA2dp = (BluetoothA2dp) proxy;
            List<BluetoothDevice> devices = bluetoothA2dp.getConnectedDevices();
            // The proxy is needed only for this list.
            BluetoothAdapter.getDefaultAdapter().closeProfileProxy(profile, proxy);
            Log.d(TAG, "onServiceConnected(): connected devices number: " + devices.size());

            // mDevice is the device from the ACL broadcast that led to this proxy request. Without
            // it nothing can be compared, so nothing is shown.
            if (devices != null && devices.size() != 0 && mDevice != null) {
                boolean audioDeviceConnected = false;

                for (BluetoothDevice device : devices) {
                    Log.d(TAG, "onServiceConnected(): connected device[" + device.getAddress()
                            + "]: " + device.getName());

                    // If the new device is already in the A2DP list, it is not a second device.
                    // Return without a notification, even if other audio devices are connected.
                    if (device.getAddress().equalsIgnoreCase(mDevice.getAddress())) {
                        Log.w(TAG, "onServiceConnected(): device[" + mDevice.getName()
                                + "] already connected");
                        return;
                    }

                    // Only a major class of AUDIO_VIDEO counts as an already connected audio
                    // device.
                    if (isAudioDevice(device)) {
                        audioDeviceConnected = true;
                    }

                }

                // Example: the A2DP list holds one audio/video device and the new device is not in
                // it, so the notification is posted.
                if (audioDeviceConnected) {
                    showNotification();
                }

            } else {
                Log.w(TAG, "onServiceConnected(): invalide device");
            }

        }

        @Override
        public void onServiceDisconnected(int profile) {
            Log.d(TAG, "enter onServiceDisconnected");
        }
    };

    @Override
    public void onReceive(Context context, Intent intent) {
        // Kept for mProfileListener, which runs later and gets no context of its own.
        mContext = context;

        String action = intent.getAction();
        Log.d(TAG, "onReceive(): action = " + action);

        if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)
                && Util.checkFeatureFlag(context, false)) {
            if (Util.isEverEnabled(context)) {
                // mba is enabled, so when user disable mba, will not show notification
                Log.d(TAG, "MBA ever enabled, ignore");
            } else {
                BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

                if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
                    // Must be set before getProfileProxy, because the listener compares the
                    // connected devices against it.
                    mDevice = intent
                            .getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                    Log.d(TAG, "onReceive(): new connecting request from: " + mDevice.getName());

                    // check whether the bind is feasible to be audio connecting by device class
                    if (isAudioDevice(mDevice)) {
                        // The connected-device check happens when the proxy is delivered to
                        // mProfileListener, not here.
                        bluetoothAdapter.getProfileProxy(mContext, mProfileListener,
                                BluetoothProfile.A2DP);
                    }
                } else {
                    Log.w(TAG, "onReceive(): invalid bluetooth adapter");
                }

            }

        }
    }

    /**
     * True only for major class AUDIO_VIDEO. A device of any other major class, or with no class
     * reported, is never treated as audio.
     */
    private boolean isAudioDevice(BluetoothDevice device) {
        BluetoothClass bluetoothClass = device.getBluetoothClass();
        if (bluetoothClass == null) {
            return false;
        }

        int major = bluetoothClass.getMajorDeviceClass();
        return (BluetoothClass.Device.Major.AUDIO_VIDEO == major);
    }

    /**
     * Uses notification id 0. MelteviaStateReceiver passes the same 0 to Util.clearNotification when
     * the adapter reports state 12.
     */
    private void showNotification() {

        // Add got it notification action to simulate ignore to cancel the notification
        Intent intentGotit = new Intent();
        // Both actions use this action string, so either button is handled as a clear of this
        // notification.
        intentGotit.setAction(Consts.ACTION_CLEAR_NOTIFICATION_SECOND_BT);
        intentGotit.putExtra(Consts.INTENT_ACTION_MOTOSOUND_EXTRA, Consts.INTENT_ACTION_VALUE_MOTOSOUND_EXTRA);
        // This is a broadcast and the setup intent is an activity, so the two PendingIntents stay
        // separate even though both use request code 0.
        PendingIntent pendingIntentGotit = PendingIntent.getBroadcast(mContext, 0, intentGotit, 0);
        NotificationCompat.Action actionGotit = new NotificationCompat.Action.Builder(
                R.drawable.notification_ignore_selector,
                mContext.getResources().getString(R.string.notification_action_got_it),
                pendingIntentGotit)
                .build();

        // Add setup now notification action to cancel the notification as well as
        // navigate user to MBA settings
        Intent intentSetup = new Intent(mContext, MotoSound.class);
        intentSetup.setAction(Consts.ACTION_CLEAR_NOTIFICATION_SECOND_BT);
        intentSetup.putExtra(Consts.INTENT_ACTION_MOTOSOUND_EXTRA, Consts.INTENT_ACTION_VALUE_MOTOSOUND_EXTRA);
        PendingIntent pendingIntentSetup = PendingIntent.getActivity(mContext, 0, intentSetup,
                PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Action actionSetup = new NotificationCompat.Action.Builder(
                R.drawable.notification_confirm_selector,
                mContext.getResources().getString(R.string.notification_action_set_now),
                pendingIntentSetup)
                .build();

        // create big picture style to show in status bar
        Bitmap bitmap = BitmapFactory.decodeResource(
                mContext.getResources(), R.drawable.img_notification_bps_mba_intro);
        NotificationCompat.BigPictureStyle bigPicStyle = new NotificationCompat.BigPictureStyle();
        bigPicStyle.bigPicture(bitmap).build();

        // builder the notification to show
        android.support.v7.app.NotificationCompat.Builder nb = new android.support.v7.app.NotificationCompat.Builder(
                mContext);
        nb.setContentTitle(
                        mContext.getString(R.string.second_bluetooth_notification_title))
                .setContentText(
                        mContext.getString(R.string.second_bluetooth_notification_text))
                .setSmallIcon(R.drawable.notification_small_icon)
                .setStyle(bigPicStyle)
                .setColor(mContext.getColor(R.color.notification_pattern_color))
                .addAction(actionGotit)
                .addAction(actionSetup);

        Notification notification = nb.build();

        // Cancel this notification automatically when the user clicks it
        notification.flags = Notification.FLAG_AUTO_CANCEL;

        // Get an instance of the NotificationManager service
        NotificationManager notificationManager = (NotificationManager) mContext
                .getSystemService(Context.NOTIFICATION_SERVICE);

        // Build the notification and notify it using notification manager
        notificationManager.notify(Consts.NOTIFICATION_ID_SECOND_BT, notification);
    }
}
