/*
 * Watches classic Bluetooth state broadcasts. When the new state is STATE_OFF and Util's switching
 * flag is set, it binds meltevia. The connection callback clears the flag first and then delegates
 * the enable to Util.enableMeltevia. QuickSettingReceiver sets that flag, so a classic-off
 * transition outside a switch is ignored.
 */
package com.motorola.motosound.receiver;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.motorola.motosound.external.Consts;
import com.motorola.motosound.external.Util;
import com.meltevia.shared.IMeltevia;

/**
 * Finishes a pending switch to MBA. When classic Bluetooth reaches STATE_OFF while the switching
 * flag is set, it binds and enables meltevia.
 */
public class ClassicBTReceiver extends BroadcastReceiver {
    private final static String TAG = "ClassicBTReceiver";

    /**
     * Captured per broadcast for use in the later connection callback.
     */
    private Context mContext;

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "enter onReceive()");

        if (!Util.checkFeatureFlag(context, false)) {
            return;
        }

        mContext = context;

        String intentAction = intent.getAction();

        if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(intentAction)) {
            // -1 is the fallback for a missing extra, so a broadcast without EXTRA_STATE never
            // matches STATE_OFF.
            int previousState = intent.getIntExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, -1);
            int bluetoothState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
            Log.d(TAG, "onReceive(): classic bt state changed from [" + previousState + "] to [" + bluetoothState + "]" );

            // For example, ON to TURNING_OFF does nothing. TURNING_OFF to OFF binds meltevia, but
            // only while the flag is set.
            if (BluetoothAdapter.STATE_OFF == bluetoothState &&
                    Util.isSwitchingState(context)) {
                Log.d(TAG, "onReceive(): classic bt is off, start enabling Meltevia");

                MelteviaServiceConnection serviceConnection = new MelteviaServiceConnection();
                Intent serviceIntent = new Intent();
                serviceIntent.setComponent(new ComponentName(Consts.MELTEVIA_PACKAGE_NAME,
                        Consts.MELTEVIA_CLASS_NAME));
                boolean bindResult = context.getApplicationContext().bindService(serviceIntent,
                        serviceConnection, Context.BIND_AUTO_CREATE);
                Log.d(TAG, "bindService result :" + String.valueOf(bindResult));
            }
        }
    }

    private class MelteviaServiceConnection implements ServiceConnection {

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.d(TAG, "enter onServiceDisconnected()");
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.d(TAG, "enter onServiceConnected()");

            IMeltevia iMeltevia = IMeltevia.Stub.asInterface(service);

            // With a null interface the flag stays set, so the next classic-off broadcast tries
            // again.
            if (iMeltevia == null) {
                Log.w(TAG, "onServiceConnected(): meltevia service is null");
            }
            else {
                //Disable switching flag
                Util.onSwitchingStateChanged(mContext, false);

                //Enable meltevia
                Util.enableMeltevia(mContext, iMeltevia);

                // Unbinds once the enable has been passed to Util.
                mContext.unbindService(this);
            }
        }
    };
}
