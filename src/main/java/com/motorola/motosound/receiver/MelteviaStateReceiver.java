/*
 * Handles Meltevia broadcasts for device connection, adapter on and off, mute state and global
 * audio state, and does nothing unless the feature flag check passes. Work that needs only local
 * data runs inside onReceive: volume records, the last connected time, checkin events, preferences
 * and clearing a notification. Work that needs the remote IMeltevia service is recorded in boolean
 * fields, and then a new binding is opened. When that binding connects, MelteviaServiceConnection
 * clears each set field and handles it in a fixed order: the auto disable timer and music volume,
 * the mute notification, auto-connect, and disconnecting a non-audio device. It then unbinds.
 * mContext and mMelteviaDevice pass the receiver's state across to that callback.
 */
package com.motorola.motosound.receiver;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.motorola.motosound.R;
import com.motorola.motosound.checkin.CheckinEventHandler;
import com.motorola.motosound.external.Consts;
import com.motorola.motosound.external.Util;
import com.meltevia.shared.IMeltevia;
import com.meltevia.shared.MelteviaDevice;
import com.meltevia.shared.MelteviaStaticValue;

import java.util.List;

/**
 * Reacts to Meltevia adapter and device broadcasts. Work that needs the service is requested through
 * flags, and those flags are read when the next binding connects.
 */
public class MelteviaStateReceiver extends BroadcastReceiver {

    private static final String TAG = "MelteviaStateReceiver";

    /**
     * Set on each delivery that passes the feature flag. The connection callback and
     * showNotification use it after onReceive has returned.
     */
    private Context mContext;

    /**
     * When set, the next connection re-checks the auto disable timer through shouldAutoDisableMBA
     * and reports the connected count as the summary. Together with mIsDevConStateChanged, it also
     * switches the music volume.
     */
    private boolean mIsDisablingMBA = false;

    /**
     * When set, the next connection fetches the connected devices and may post the out-of-range
     * mute notification.
     */
    private boolean mIsNotifyingMute = false;

    /**
     * When set, the next connection turns auto-connect on only if Util.getAvailableToConnectState
     * returns Consts.AVAILABLE_TO_CONNECT. Any other result turns it off.
     */
    private boolean mIsSetAutoConnect = false;

    // Device Connection state changed.
    private boolean mIsDevConStateChanged = false;

    // disconnect the connected non BT audio device once the service is bound
    private boolean mDisconnectNonBTAudioDev = false;

    /**
     * Holds the device from the latest connection-state broadcast, so the callback can disconnect
     * it. Every such broadcast replaces it, possibly with null.
     */
    private MelteviaDevice mMelteviaDevice = null;

    @Override
    public void onReceive(Context context, Intent intent) {

        // With the feature flag off, all Meltevia broadcasts are ignored.
        if (!Util.checkFeatureFlag(context, false)) {
            return;
        }

        mContext = context;

        String action = intent.getAction();
        Log.d(TAG, "onReceive(): action = " + action);

        // An exception from the extras or the Util calls is printed and swallowed, so it does not
        // leave onReceive.
        try {
            if (MelteviaStaticValue.ACTION_CONNECTION_STATE_CHANGED.equals(action)) {
                // May be null when the extra is absent. Each later use checks for null.
                mMelteviaDevice = intent.getParcelableExtra(
                        MelteviaDevice.EXTRA_DEVICE);

                // A missing state extra is read as disconnected, so it still runs the volume
                // removal and the rebind below.
                int state = intent.getIntExtra(MelteviaStaticValue.EXTRA_CONNECTION_STATE, MelteviaStaticValue.STATE_DISCONNECTED);
                Log.d(TAG, "onReceive(): connection changed to: " + state);

                // State 0 drops the stored volume for this address, when the device is given.
                if (state == MelteviaStaticValue.STATE_DISCONNECTED && mMelteviaDevice != null) {
                    Log.d(TAG, "onReceive: remove the volume record of "
                            + mMelteviaDevice.getAddress());
                    Util.removeVolumeByAddress(context, mMelteviaDevice.getAddress());
                }

                // A non-audio device takes this branch for any state, but only the connected state
                // opens a binding, whose callback disconnects mMelteviaDevice. A null device falls
                // through to the else branch and is handled like an audio device.
                if (mMelteviaDevice != null
                        && !Util.isBTAudioDevice(context, mMelteviaDevice.getAddress(),
                                mMelteviaDevice.getName())) {
                    Log.d(TAG, "onReceive(): ACTION_CONNECTION_STATE_CHANGED : Not a BT audio device.");
                    if (state == MelteviaStaticValue.STATE_CONNECTED) {
                        mDisconnectNonBTAudioDev = true;
                        bindMelteviaService(context);
                    }
                } else
                if (state == MelteviaStaticValue.STATE_DISCONNECTED || state == MelteviaStaticValue.STATE_CONNECTED) {
                    // schedule an auto disable timer when there is no more device connected
                    mIsDisablingMBA = true;
                    // A connect or disconnect also re-checks auto-connect and asks the callback to
                    // switch the music volume by device count. Other states, such as connecting,
                    // set no field.
                    mIsSetAutoConnect = true;
                    mIsDevConStateChanged = true;
                    bindMelteviaService(context);

                    //headset connected.
                    if (state == MelteviaStaticValue.STATE_CONNECTED) {
                        // The wall-clock time is recorded for every connect, whatever the device
                        // category.
                        long lastConnectedTime = System.currentTimeMillis();
                        Util.onLastConnectedTimeChanged(context, lastConnectedTime);

                        if (mMelteviaDevice != null) {

                             // Only the earphone and speaker categories send a checkin event; any
                             // other category sends none.
                             if (mMelteviaDevice.getCategory() == MelteviaDevice.CATEGORY_EARPHONE) { // headset
                                    CheckinEventHandler.getInstance().headsetConnected(context);
                                } else if (mMelteviaDevice.getCategory() == MelteviaDevice.CATEGORY_SPEAKER) { // speaker
                                    CheckinEventHandler.getInstance().speakerConnected(context);
                                }
                            }
                    }
                }

            } else if (MelteviaStaticValue.ACTION_STATE_CHANGED.equals(action)) {
                // -1 matches neither on nor off, so for a missing extra only
                // Util.onMelteviaStateChanged runs.
                int state = intent.getIntExtra(MelteviaStaticValue.EXTRA_STATE, -1);
                Log.d(TAG, "onReceive(): state changed to: " + state);

                if (state == MelteviaStaticValue.STATE_ON) {
                    Log.d(TAG, "onReceive(): current airplane mode is: "
                            + Util.isAirplaneModeOn(context));

                    // due to after the airplane mode are changed, stateChanged maybe 
                    // after ACTION_AIRPLANE_MODE_CHANGED, so we save this airplane mode
                    // when the bt really opening
                    Util.setAirplaneStateOnMBAEnabled(context, Util.isAirplaneModeOn(context));

                    // MBA enabled, it's time to check whether schedule an auto disable timer
                    mIsDisablingMBA = true;
                    // Turning on re-checks the auto disable timer and auto-connect once the
                    // service is bound.
                    mIsSetAutoConnect = true;
                    bindMelteviaService(context);

                    // A provisional 0 is reported here. Because mIsDisablingMBA is set, the bound
                    // callback overwrites it with the real connected count when the list is not
                    // null.
                    Util.onSummaryChanged(context, 0);
                    Util.resetMotoSoundMusicStreamLevel(context);
                    // Stores true, and the callback checks Util.getChangeMusicStreamlevel before
                    // moving a single connected device to the MotoSound music volume.
                    Util.storeChangeMusicStreamlevel(context, true);
                    Util.setEverEnabled(context, true);
                    // Removes the notification that SecondBTReceiver posts under the same id.
                    Util.clearNotification(context, Consts.NOTIFICATION_ID_SECOND_BT);

                } else if (state == MelteviaStaticValue.STATE_OFF) {
                    // MBA adapter is turn off, clear auto disabling alarm in case MBA is
                    // disable by user to avoid this alarm unintended broadcast
                    Util.cancelAutoDisableMBA(context);

                    // Runs after the alarm is canceled, and may enable the classic Bluetooth
                    // adapter.
                    onMBADisabled(context);

                    // Clear MBA Volume.
                    Util.clearVolumePrf(context);

                    Util.onSummaryChanged(context, -1);
                    // The reverse of the on branch: the stored level is false here, and the stream
                    // reset comes after it.
                    Util.storeChangeMusicStreamlevel(context, false);
                    Util.resetMotoSoundMusicStreamLevel(context);
                }

                // Called for every state value read above, not only on and off.
                Util.onMelteviaStateChanged(mContext, state);

            } else if (MelteviaDevice.ACTION_MUTE_STATE_CHANGED.equals(action)) {
                int state = intent.getIntExtra(MelteviaDevice.EXTRA_MUTE_STATE, MelteviaDevice.MUTE_NONE);
                Log.d(TAG, "onReceive(): mute state changed to: " + state);

                // Any other mute state is logged and nothing else.
                if (state == MelteviaDevice.MUTE_OUT_OF_RANGE) {
                    Log.v(TAG, "onReceive(): muted as out of range, showing notification");
                    // The notification text needs the device list, so posting it waits for the
                    // binding.
                    mIsNotifyingMute = true;
                    bindMelteviaService(context);

                    //send outofrange headset drop.
                    CheckinEventHandler.getInstance().outOfRangedDrop(mContext);
                }

            } else if (MelteviaStaticValue.ACTION_GLOBAL_AUDIO_STATE_CHANGED.equals(action)) {
                int state = intent.getIntExtra(MelteviaStaticValue.EXTRA_GLOBAL_AUDIO_STATE, 0);
                Log.d(TAG, "onReceive(): global audio state changed to: " + state);

                // Every global audio state value only re-checks the auto disable timer; the value
                // itself is only logged.
                mIsDisablingMBA = true;
                bindMelteviaService(context);
            } 
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Binds through the application context with BIND_AUTO_CREATE, so the binding is not tied to
     * this receiver call. Each call creates a new connection object, and that connection unbinds
     * itself when its work is done. A false result is only logged, and any fields already set stay
     * set.
     */
    private void bindMelteviaService(Context context) {
        MelteviaServiceConnection serviceConnection = new MelteviaServiceConnection();
        Intent serviceIntent = new Intent();
        serviceIntent.setComponent(new ComponentName(Consts.MELTEVIA_PACKAGE_NAME,
                Consts.MELTEVIA_CLASS_NAME));
        boolean bindReturn = context.getApplicationContext().bindService(
                serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);

        Log.d(TAG, "bindService result :" + String.valueOf(bindReturn));
    }

    /**
     * Three guards run in order: a null context, airplane mode on, and a disable that was not
     * recorded as intended. Only when all three pass does it clear the intended mark and, if
     * classic Bluetooth is marked for resume, enable the default adapter and clear that mark.
     * Example: with airplane mode on it returns early and the intended mark stays set.
     */
    private void onMBADisabled(Context context) {
        if (context == null) {
            Log.w(TAG, "onMBADisabled(): invalid context");
            return;
        }

        if (Util.isAirplaneModeOn(context)) {
            Log.d(TAG, "onMBADisabled(): caused by airplane on, ignore");
            return;
        }

        if (!Util.isMBADisableIntended(context)) {
            Log.d(TAG, "onMBADisabled(): caused not intended, ignore");
            return;
        }

        // Cleared before resuming, so one recorded intent covers a single disable.
        Util.onMBADisableIntended(context, false);

        boolean resume = Util.isResumeClassicBT(context);
        if (resume) {
            Log.d(TAG, "onMBADisabled(): suppose to resume classic bt");

            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            bluetoothAdapter.enable();

            Util.onResumeClassicBTChanged(context, false);
        }
    }

    /**
     * Returns true only with a non-null context and list, no active music, classic Bluetooth
     * marked for resume, and at most one connected device. Example: with resume set and no music,
     * zero or one device gives true and two devices give false. A null argument gives false.
     */
    private boolean shouldAutoDisableMBA(Context context, List<MelteviaDevice> devices) {

        boolean result = false;

        if (context == null) {
            Log.w(TAG, "shouldAutoDisableMBA(): invalid context");
        } else if (devices == null) {
            Log.w(TAG, "shouldAutoDisableMBA(): invalid devices list");
        } else {
            AudioManager manager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            // Active music always yields false, so the caller cancels any timer.
            boolean isPlaying = manager.isMusicActive();

            if (isPlaying) {
                Log.d(TAG, "shouldAutoDisableMBA(): music is playing");
            } else {
                boolean resume = Util.isResumeClassicBT(context);
                Log.d(TAG, "shouldAutoDisableMBA(): resume [" + resume + "], connected["
                        + devices.size() + "]");

                result = resume && devices.size() <= 1;
            }
        }

        return result;
    }

    /**
     * Builds the out-of-range mute notification with two broadcast actions, got it and not show
     * again, and posts it under Consts.NOTIFICATION_ID_MUTE. That replaces any earlier
     * notification with the same id. The content text is the base string followed by the names of
     * devices in the out-of-range mute state.
     */
    private void showNotification(List<MelteviaDevice> devices) {

        // ignore this mute
        Intent intentGotit = new Intent();
        intentGotit.setAction(Consts.ACTION_CLEAR_NOTIFICATION_MUTE_GOT_IT);
        intentGotit.putExtra(Consts.INTENT_ACTION_MOTOSOUND_EXTRA, Consts.INTENT_ACTION_VALUE_MOTOSOUND_EXTRA);
        // Both pending intents use request code 0 but have different actions, so they stay
        // separate. FLAG_UPDATE_CURRENT refreshes the extras of an existing one.
        PendingIntent pendingIntentGotit = PendingIntent.getBroadcast(mContext, 0, intentGotit,
                PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Action actionGotit = new NotificationCompat.Action.Builder(
                R.drawable.notification_confirm_selector,
                mContext.getResources().getString(R.string.notification_action_got_it),
                pendingIntentGotit)
                .build();

        // ignore and not show this notification again
        Intent intentNotShowAgain = new Intent();
        intentNotShowAgain.setAction(Consts.ACTION_CLEAR_NOTIFICATION_MUTE_NOT_SHOW_AGAIN);
        intentNotShowAgain.putExtra(Consts.INTENT_ACTION_MOTOSOUND_EXTRA, Consts.INTENT_ACTION_VALUE_MOTOSOUND_EXTRA);
        PendingIntent pendingIntentNotShowAgain = PendingIntent.getBroadcast(mContext, 0,
                intentNotShowAgain, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Action actionNotShowAgain = new NotificationCompat.Action.Builder(
                R.drawable.notification_ignore_selector,
                mContext.getResources().getString(R.string.notification_action_not_show_again),
                pendingIntentNotShowAgain)
                .build();

        // big text used for expandable animation
        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
        bigTextStyle.bigText(mContext.getString(R.string.out_of_range_mute_notification_expand_text));

        // list the devices muted as out of range (mute state 2)
        String devicesName = mContext.getString(R.string.out_of_range_mute_notification_content);
        for (MelteviaDevice device : devices) {
            if (device.getMuteState() == MelteviaDevice.MUTE_OUT_OF_RANGE) {
                devicesName += (device.getName() + ", ");
            }
        }
        // Drops the last two characters, the trailing comma and space. Example: base text "X" with
        // devices A and B gives "XA, B, ", which becomes "XA, B".
        devicesName = devicesName.substring(0, devicesName.length() - 2);

        android.support.v7.app.NotificationCompat.Builder nb = new android.support.v7.app.NotificationCompat.Builder(
                mContext);
        nb.setContentTitle(
                        mContext.getString(R.string.out_of_range_mute_notification_title))
                .setContentText(devicesName)
                .setSmallIcon(R.drawable.notification_small_icon)
                .setColor(mContext.getColor(R.color.notification_pattern_color))
                .setStyle(bigTextStyle)
                .addAction(actionGotit)
                .addAction(actionNotShowAgain);

        Notification notification = nb.build();

        // Cancel this notification automatically when the user clicks it
        notification.flags = Notification.FLAG_AUTO_CANCEL;

        // Get an instance of the NotificationManager service
        NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(
                Context.NOTIFICATION_SERVICE);

        // Build the notification and notify it using notification manager
        notificationManager.notify(Consts.NOTIFICATION_ID_MUTE, notification);
    }

    /**
     * A single-use connection, created on each bindMelteviaService call. It installs the service
     * on MelteviaDevice and clears each pending field of the enclosing receiver before acting on
     * it, so a later connection does not repeat that work.
     */
    private class MelteviaServiceConnection implements ServiceConnection {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            Log.d(TAG, "enter onServiceConnected()");

            IMeltevia melteviaService = IMeltevia.Stub.asInterface(service);
            if (melteviaService == null) {
                Log.w(TAG, "onServiceConnected(): meltevia service is null");
                return;
            }

            MelteviaDevice.setService(melteviaService);

            if (mIsDisablingMBA) {
                mIsDisablingMBA = false;
                try {
                    List<MelteviaDevice> devices = melteviaService.getConnectedDevices();
                    if (shouldAutoDisableMBA(mContext, devices)) {
                        // The no-connected timeout is the default, and any connected device
                        // switches to the no-audio timeout. Example: an empty list uses the first
                        // and one device uses the second.
                        int timeout = Consts.TIMER_TO_SWITCH_CLASSICAL_BLUETOOTH_NO_CONNECTED;

                        // adjust timeout when there is still some devices connected
                        if (devices != null && devices.size() > 0) {
                            timeout = Consts.TIMER_TO_SWITCH_CLASSICAL_BLUETOOTH_NO_AUDIO;
                        }

                        Log.i(TAG, "onServiceConnected(): schedule an auto disable timer: " + timeout);
                        Util.startAutoDisableMBA(mContext, timeout);
                    } else {
                        Log.i(TAG, "onServiceConnected(): remove existing auto disable timer");
                        // A false decision also cancels a timer set earlier, so each binding
                        // reflects the current state.
                        Util.cancelAutoDisableMBA(mContext);
                    }

                    if (devices != null) {
                        Util.onSummaryChanged(mContext, devices.size());
                    }

                    if (mIsDevConStateChanged) {
                        mIsDevConStateChanged = false;

                        if (null != devices) {

                            // Exactly one device with the stored flag true switches to the
                            // MotoSound music volume and stores false. Zero devices store true and
                            // restore the system music volume. Two or more devices leave the
                            // volume as it is.
                            if (devices.size() == 1 && 
                                Util.getChangeMusicStreamlevel(mContext)) {

                                Util.storeChangeMusicStreamlevel(mContext, false);
                                Util.setMotoSoundMusicVolume(mContext);

                            } else if (devices.size() == 0) {

                                Util.storeChangeMusicStreamlevel(mContext, true);
                                Util.setSystemMusicVolume(mContext);

                            }
                        }

                    }

                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }

            if (mIsNotifyingMute) {
                mIsNotifyingMute = false;
                try {
                    // Fetched again because the branch above may not have run on this connection.
                    List<MelteviaDevice> devices = melteviaService.getConnectedDevices();
                    if (devices != null) {
                        if (Util.isMuteShouldShow(mContext, devices)) {
                            showNotification(devices);
                        }
                    }
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }

            if (mIsSetAutoConnect) {
                mIsSetAutoConnect = false;
                try {
                    int result = Util.getAvailableToConnectState(mContext, melteviaService);
                    if (result == Consts.AVAILABLE_TO_CONNECT) {
                        melteviaService.setAutoConnect(true);
                    } else {
                        melteviaService.setAutoConnect(false);
                    }
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }

            if (mDisconnectNonBTAudioDev == true) {
                mDisconnectNonBTAudioDev = false;
                Log.d(TAG, "Disconnect non BT audio device.");
                try {
                    // A null device skips the call.
                    if (mMelteviaDevice != null) {
                        melteviaService.disconnect(mMelteviaDevice);
                    }
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }

            // Ends the binding opened by bindMelteviaService once every pending field has been
            // handled.
            mContext.unbindService(this);
        }

        /**
         * Nothing to undo here; fields already cleared stay cleared.
         */
        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            Log.d(TAG, "enter onServiceDisconnected()");

        }
    };
}
