/*
 * Keeps MBA in step with airplane mode through a short binding to the meltevia service. When
 * airplane mode turns on, it saves whether MBA is on and then turns it off. When airplane mode
 * turns off, it turns MBA back on only if MBA was saved as on, meltevia reports off, and classic
 * Bluetooth and BLE are both off. The fields mContext and mAirplaneOn carry the broadcast's
 * context and new state into the connection callback, which runs later and unbinds when it is
 * done.
 */
package com.motorola.motosound.receiver;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.motorola.motosound.checkin.CheckinEventHandler;
import com.motorola.motosound.external.Consts;
import com.motorola.motosound.external.Util;
import com.meltevia.shared.IMeltevia;

public class AirplaneReceiver extends BroadcastReceiver {
    private final static String TAG = "AirplaneReceiver";

    /**
     * Set on each broadcast so the connection callback, which runs after binding completes, can
     * reach Util and unbind.
     */
    private Context mContext;
    private boolean mAirplaneOn = false;

    @Override
    public void onReceive(Context context, Intent intent) {

        if (!Util.checkFeatureFlag(context, false)) {
            return;
        }

        mContext = context;

        String action = intent.getAction();
        Log.d(TAG, "onReceive(): action - " + action);

        // A broadcast without the "state" extra is ignored completely, so the MBA airplane flag
        // below is not reset either.
        if (Intent.ACTION_AIRPLANE_MODE_CHANGED.equals(action)
                && intent.hasExtra("state")) {
            mAirplaneOn = intent.getBooleanExtra("state", false);
            Log.d(TAG, "airplane mode changed to: " + mAirplaneOn);

            //If this broadcast is resulted of MBA changing the state of Bluetooth auto on/off-ed in airplane mode,
            // this receiver should not perform any steps.
            if (mAirplaneOn && Util.isAirplaneStateOnMBAEnabled(context)) {
                Log.d(TAG, "onReceive(): airplane has been identified as ON when MBA enabled");
            }
            else {
                // Each broadcast binds a new connection object. The action taken is chosen later
                // in onServiceConnected, from mAirplaneOn and the live meltevia state.
                MelteviaServiceConnection serviceConnection = new MelteviaServiceConnection();
                Intent serviceIntent = new Intent();
                serviceIntent.setComponent(new ComponentName(Consts.MELTEVIA_PACKAGE_NAME,
                        Consts.MELTEVIA_CLASS_NAME));
                boolean bindResult = context.getApplicationContext().bindService(serviceIntent,
                        serviceConnection, Context.BIND_AUTO_CREATE);
                Log.d(TAG, "bindService result :" + String.valueOf(bindResult));
            }
            //Reset airplane state on MBA to false.
            Util.setAirplaneStateOnMBAEnabled(context, false);
        }
    }

    private class MelteviaServiceConnection implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {

            IMeltevia iMeltevia = IMeltevia.Stub.asInterface(service);

            // If getState throws, the state stays STATE_OFF. The airplane-on branch then saves MBA
            // as off and skips disable, while the airplane-off branch may still try to enable.
            int state = BluetoothAdapter.STATE_OFF;
            try {
                state = iMeltevia.getState();
            } catch (RemoteException e) {
                e.printStackTrace();
            }

            if (mAirplaneOn) {

                // Only STATE_ON counts as enabled. STATE_TURNING_ON is saved as false, so MBA is
                // not restored when airplane mode ends.
                boolean isEnabled = BluetoothAdapter.STATE_ON == state;
                // Saved even when false, which overwrites an earlier true.
                Util.saveMBAEnableStateOnAirplane(mContext, isEnabled);

                if (isEnabled) {
                    Log.d(TAG, "onServiceConnected(): airplane on - current mba is on, start to disable");
                    try {
                        iMeltevia.disable();
                        CheckinEventHandler.getInstance().mbaAutoOff(mContext);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }

            } else {

                //MBA must be enabled before airplane mode.
                boolean needToEnable = Util.wasMBAEnabledBeforeAirplane(mContext);

                // Restore needs both the saved flag and meltevia at STATE_OFF. A turning-on or
                // turning-off state leaves MBA untouched.
                if (needToEnable && BluetoothAdapter.STATE_OFF == state) {
                    Log.d(TAG, "onServiceConnected(): airplane off - current meltevia is off, and it was on, trying to enable");

                    BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
                    // A missing adapter counts as off. Otherwise both the classic adapter state
                    // and Util's BLE state must be STATE_OFF.
                    if (btAdapter == null || (btAdapter.getState() == BluetoothAdapter.STATE_OFF && Util.getBLEState() == BluetoothAdapter.STATE_OFF)) {
                        Log.d(TAG, "onServiceConnected(): classic bluetooth is off, enabling mba");
                        try {
                            iMeltevia.enable();
                            CheckinEventHandler.getInstance().mbaOn(mContext);
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    } else {
                        Log.w(TAG, "onServiceConnected(): classic bluetooth is not off, not to enable mba");
                    }
                }
            }

            // Reached on every branch, so the binding lasts only for this one callback.
            mContext.unbindService(this);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.d(TAG, "enter onServiceDisconnected()");
        }
    };
}
