/*
 * On boot completion, restores MBA when the saved preference state shows it was on or turning on.
 * It binds meltevia and enables it only if both meltevia and classic Bluetooth report off. On
 * shutdown it only sets Util's booting flag. Before deciding, the connection callback publishes
 * the binder to MelteviaDevice and pushes the current state and summary into Util. It then
 * unbinds.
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
import com.meltevia.shared.MelteviaDevice;

public class BootStateReceiver extends BroadcastReceiver {
    private final static String TAG = "BootStateReceiver";

    /**
     * Saved MBA state read at boot and compared against BluetoothAdapter state constants.
     */
    private int mPrefState;
    private Context mContext;

    @Override
    public void onReceive(Context context, Intent intent) {

        if (!Util.checkFeatureFlag(context, false)) {
            return;
        }

        mContext = context;

        String action = intent.getAction();
        if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {

            Log.d(TAG, "onReceive(): ACTION_BOOT_COMPLETED");
            // Boot clears the same Util flag that shutdown sets to true below.
            Util.onSystemBootingStateChanged(context, false);
            mPrefState = Util.getMBAEnabledState(context);

            // STATE_TURNING_ON also counts, so MBA comes back after a shutdown that happened while
            // it was starting. STATE_OFF and STATE_TURNING_OFF skip binding.
            if (BluetoothAdapter.STATE_ON == mPrefState
                    || BluetoothAdapter.STATE_TURNING_ON == mPrefState) {
                MelteviaServiceConnection serviceConnection = new MelteviaServiceConnection();
                Intent serviceIntent = new Intent();
                serviceIntent.setComponent(new ComponentName(Consts.MELTEVIA_PACKAGE_NAME,
                        Consts.MELTEVIA_CLASS_NAME));
                boolean bindResult = context.getApplicationContext().bindService(serviceIntent,
                        serviceConnection, Context.BIND_AUTO_CREATE);
                Log.d(TAG, "bindService result :" + String.valueOf(bindResult));

            } else {
                Log.d(TAG, "onReceive(): preference state[" + mPrefState
                        + "] is not STATE_ON, do nothing");
            }
        } else if (Intent.ACTION_SHUTDOWN.equals(action)) {
            Util.onSystemBootingStateChanged(context, true);
            Log.v(TAG, "onReceive(): system is shutting down");
        }
    }

    private class MelteviaServiceConnection implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {

            IMeltevia iMeltevia = IMeltevia.Stub.asInterface(service);

            // A null interface skips publishing, the Util updates and enabling.
            if (iMeltevia == null) {
                Log.w(TAG, "onServiceConnected(): null meltevia service");
            }
            else {
                // Publishes the interface to MelteviaDevice before any state query.
                MelteviaDevice.setService(iMeltevia);
                
                // Stays STATE_OFF if getState throws, so the enable branch below can still run.
                int newState = BluetoothAdapter.STATE_OFF;
                try {
                    newState = iMeltevia.getState();
                    Log.d(TAG, "onServiceConnected(): current state is: " + newState);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }

                Util.onMelteviaStateChanged(mContext, newState);
                // The summary gets 0 only when meltevia is on. For example, STATE_TURNING_ON gives
                // -1.
                Util.onSummaryChanged(mContext, 
                        BluetoothAdapter.STATE_ON == newState ? 0 : -1);

                BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                Log.d(TAG, "onServiceConnected(): BT state is ["
                        + (adapter != null ? adapter.getState() : -1) + "] and BLE state is [" + Util.getBLEState() +"]");
                // A null adapter blocks enabling here. The BLE state is only logged, not checked.
                if (BluetoothAdapter.STATE_OFF == newState && adapter != null && adapter.getState() == BluetoothAdapter.STATE_OFF) {
                    try {
                        Log.d(TAG, "onServiceConnected(): current state is off, start to enable");
                        iMeltevia.enable();
                        // mbaOn is logged only if enable() did not throw.
                        CheckinEventHandler.getInstance().mbaOn(mContext);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                } else {
                    Log.w(TAG, "onServiceConnected(): not to enable meltevia, currrent state[" + newState + "]");
                }

                mContext.unbindService(this);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.d(TAG, "enter onServiceDisconnected()");
        }
    }
}
