/*
 * Replies to any broadcast with the current number of connected Meltevia devices. onReceive only
 * opens a binding. MelteviaServiceConnection then checks whether the service is on, counts its
 * connected devices, and passes the number to Util.onSummaryChanged. It unbinds afterwards, even
 * when a remote call fails.
 */
package com.motorola.motosound.receiver;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.motorola.motosound.external.Consts;
import com.motorola.motosound.external.Util;
import com.meltevia.shared.IMeltevia;
import com.meltevia.shared.MelteviaDevice;
import com.meltevia.shared.MelteviaStaticValue;

import java.util.List;

/**
 * Each broadcast binds to the Meltevia service, reads the connected-device count once, reports it as
 * the summary, then unbinds.
 */
public class SummaryQueryReceiver extends BroadcastReceiver {

    private static final String TAG = "SummaryQueryReceiver";

    /**
     * Saved for the connection callback, which runs after onReceive returns.
     */
    private Context mContext;

    @Override
    public void onReceive(Context context, Intent intent) {
        mContext = context;

        MelteviaServiceConnection serviceConnection = new MelteviaServiceConnection();
        Intent serviceIntent = new Intent();
        serviceIntent.setComponent(new ComponentName(Consts.MELTEVIA_PACKAGE_NAME,
                Consts.MELTEVIA_CLASS_NAME));
        // The application context keeps the binding valid past this receiver call. A false result
        // is only logged.
        boolean bindReturn = context.getApplicationContext().bindService(
                serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);

        Log.d(TAG, "onReceive(): bindService result:" + bindReturn);
    }

    private class MelteviaServiceConnection implements ServiceConnection {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            Log.d(TAG, "enter onServiceConnected()");

            IMeltevia melteviaService = IMeltevia.Stub.asInterface(iBinder);
            if (melteviaService == null) {
                Log.w(TAG, "onServiceConnected(): null meltevia service");
                return;
            }

            // Installed on MelteviaDevice before the queries, as MelteviaStateReceiver also does.
            MelteviaDevice.setService(melteviaService);

            // Stays -1 when the state is not 12 or the list is null. MelteviaStateReceiver reports
            // the same -1 when the adapter goes to state 10.
            int number = -1;
            try {
                // get state (12: on) and count the device
                if (MelteviaStaticValue.STATE_ON == melteviaService.getState()) {
                    List<MelteviaDevice> devices = melteviaService.getConnectedDevices();

                    if (devices != null) {
                        number = devices.size();
                    }
                }

                // update summary
                Log.d(TAG, "onServiceConnected(): updating summary number as: " + number);
                // Runs with -1 when no count was read. A RemoteException from either query skips
                // this update.
                Util.onSummaryChanged(mContext, number);

            } catch (RemoteException e) {
                e.printStackTrace();
            } finally {
                // In finally, so a failed remote call still releases the binding.
                mContext.unbindService(this);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            Log.d(TAG, "enter onServiceDisconnected()");

        }
    };
}
