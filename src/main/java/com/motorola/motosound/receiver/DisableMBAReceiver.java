/*
 * Disables MBA on request. Each broadcast binds meltevia, and the callback calls disable() only
 * when the service reports that it is enabled. Just before disable(), the callback records in Util
 * that the disable was intended. Every callback path unbinds. The auto-off checkin is logged in
 * onReceive right after binding, so it does not depend on whether MBA was on. QuickSettingReceiver
 * sends this broadcast without extras, so that path logs no auto-off event.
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

import com.motorola.motosound.checkin.CheckinEventHandler;
import com.motorola.motosound.external.Consts;
import com.motorola.motosound.external.Util;
import com.meltevia.shared.IMeltevia;

/**
 * Binds meltevia and disables MBA if it is enabled. The extra disable_mba=auto also logs an
 * automatic-off event.
 */
public class DisableMBAReceiver extends BroadcastReceiver{
    private final static String TAG = "DisableMBAReceiver";

    private Context mContext;
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "enter onReceive()");

        if (!Util.checkFeatureFlag(context, false)) {
            return;
        }

        mContext = context;

        MelteviaServiceConnection serviceConnection = new MelteviaServiceConnection();
        Intent serviceIntent = new Intent();
        serviceIntent.setComponent(new ComponentName(Consts.MELTEVIA_PACKAGE_NAME, Consts.MELTEVIA_CLASS_NAME));

        // Binding is asynchronous, so the extras below are checked before the service connects.
        boolean bindResult = context.getApplicationContext().bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        Log.d(TAG, "bindService result :" + String.valueOf(bindResult));

        // Only the exact auto value logs. A missing key gives null, and equals returns false.
        if(intent.getExtras() != null) {
            String disableMeltevia = intent.getExtras().getString(Consts.EXTRA_KEY_STATE_DISABLE_MBA);
            if(Consts.EXTRA_VALUE_STATE_DISABLE_MBA_AUTO.equals(disableMeltevia)) {
                CheckinEventHandler.getInstance().mbaAutoOff(mContext);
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

            if (iMeltevia != null) {
                try {
                    if (iMeltevia.isEnabled()) {
                        Log.d(TAG, "onServiceConnected(): trying to disable mba");

                        // Recorded before disable(), so it stays set even if disable() then
                        // throws.
                        Util.onMBADisableIntended(mContext, true);
                        iMeltevia.disable();
                    }
                } catch (RemoteException e) {
                    e.printStackTrace();
                } finally {
                    // Runs after a disable, after a RemoteException, and when MBA was already off.
                    mContext.unbindService(this);
                }
            } else {
                // With no interface there is nothing to query, so the callback only unbinds.
                mContext.unbindService(this);
            }
        }
    };
}
