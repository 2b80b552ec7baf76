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
import com.meltevia.shared.MelteviaDevice;

/**
 * Quick settings toggle. If MBA is on, it hands the disable to DisableMBAReceiver. If MBA is off,
 * it sets the switching flag and enables meltevia.
 */
public class QuickSettingReceiver extends BroadcastReceiver {
    private final static String TAG = "QuickSettingReceiver";

    private Context mContext;

    @Override
    public void onReceive(final Context context, final Intent intent) {

        if (!Util.checkFeatureFlag(context, false)) {
            return;
        }

        mContext = context;

        String action = intent.getAction();
        Log.d(TAG, "onReceive(): action = " + action);

        try {
            if(Consts.ACTION_QUICK_SETTINGS_SWITCH.equals(action)) {
                Log.d(TAG, "onReceive(): ACTION_QUICK_SETTINGS_SWITCH ");
                //check current state of MBA before switch.
                // if MBA is on, disable it
                // if MBA is off, enable it
                bindMelteviaService(mContext);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * The receiver's own context cannot bind services, so the application context is used.
     */
    private void bindMelteviaService(Context context) {
        MelteviaServiceConnection serviceConnection = new MelteviaServiceConnection();
        Intent serviceIntent = new Intent();
        serviceIntent.setComponent(new ComponentName(Consts.MELTEVIA_PACKAGE_NAME,
                Consts.MELTEVIA_CLASS_NAME));
        boolean bindResult = context.getApplicationContext().bindService(serviceIntent,
                serviceConnection, Context.BIND_AUTO_CREATE);
        Log.d(TAG, "bindService result :" + String.valueOf(bindResult));
    }

    private class MelteviaServiceConnection implements ServiceConnection {

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.d(TAG, "enter onServiceDisconnected()");
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.d(TAG, "enter onServiceConnected() for ACTION_QUICK_SETTINGS_SWITCH.");

            IMeltevia iMeltevia = IMeltevia.Stub.asInterface(service);

            if(iMeltevia == null) {
                Log.w(TAG,"onServiceConnected(): meltevia service is null");
            } else {

                // Publishes the interface to MelteviaDevice before the state query.
                MelteviaDevice.setService(iMeltevia);

                int currentState = BluetoothAdapter.STATE_OFF;
                try {
                    // A failed query leaves STATE_OFF, so the toggle takes the enable path.
                    currentState = iMeltevia.getState();
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
                Log.d(TAG, "onServiceConnected(): current state of MBA is: " + currentState);

                // Transitional states match neither branch, so a tap during a transition only
                // unbinds.
                if (BluetoothAdapter.STATE_ON == currentState) {
                    Log.d(TAG, "calling DisableMBAReceiver to disable mba.");
                    // The disable runs through its own binding in DisableMBAReceiver. No
                    // disable_mba extra is set, so only the manual-off event is logged.
                    Intent intent = new Intent(mContext, DisableMBAReceiver.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    mContext.sendBroadcast(intent);
                    CheckinEventHandler.getInstance().mbaManuallyOff(mContext);

                } else if (BluetoothAdapter.STATE_OFF == currentState) {
                    // The flag is set before enableMeltevia(). ClassicBTReceiver enables meltevia when
                    // classic Bluetooth reaches off while the flag is set, and then clears it.
                    Util.onSwitchingStateChanged(mContext, true);
                    Util.enableMeltevia(mContext, iMeltevia);
                    //Log usage
                    CheckinEventHandler.getInstance().mbaOn(mContext);
                }

                mContext.unbindService(this);
            }
        }
    };
}
