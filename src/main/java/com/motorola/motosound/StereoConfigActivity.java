/*
 * Binds to the service in onCreate and unbinds in onDestroy. The list starts empty and is filled
 * from getConnectedDevices once onServiceConnected runs. The adapter and mConnectedDevices are
 * rebuilt together in the same order, so the row position that StereoConfigItemAdapter stores in
 * each checkbox tag indexes the matching device in mConnectedDevices. onCheckboxClicked receives
 * clicks on a row's checkboxes, turns the pair into a channel value, stores it on the device and
 * sends it to the service.
 */
package com.motorola.motosound;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Toast;

import com.motorola.motosound.checkin.CheckinEventHandler;
import com.meltevia.shared.IMeltevia;
import com.meltevia.shared.MelteviaDevice;
import com.motorola.motosound.external.Consts;

import java.util.ArrayList;
import java.util.List;

/**
 * Lets the user pick left, right or both channels for each connected speaker-category device
 * through the bound Meltevia service.
 */
public class StereoConfigActivity extends AppCompatActivity {
    private static final String TAG = "StereoConfigActivity";

    private ListView mDeviceListView;

    /**
     * Non-null from activateMelteviaService until deactivateMelteviaService, which sets it to null
     * so that a second call does not unbind twice.
     */
    private MelteviaServiceConnection mServiceConnection;
    /**
     * Null until the service connects and again after it disconnects. onCheckboxClicked checks it
     * before making the remote call.
     */
    private IMeltevia mMelteviaService;

    private StereoConfigItemAdapter mAdapter;

    /**
     * Holds the same devices in the same order as the adapter's list, so a row position taken from
     * a checkbox tag indexes it directly.
     */
    private List<MelteviaDevice> mConnectedDevices = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stereo_config);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar bar = getSupportActionBar();
        // getSupportActionBar is non-null here because a toolbar was just installed with
        // setSupportActionBar.
        bar.setHomeButtonEnabled(true);
        bar.setDisplayHomeAsUpEnabled(true);

        // The bind is requested before mAdapter exists. ServiceConnection callbacks are delivered
        // on the main thread, so onServiceConnected cannot run until onCreate has returned and
        // mAdapter has been set.
        activateMelteviaService();

        mDeviceListView = (ListView) findViewById(R.id.recycler_view);

        mAdapter = new StereoConfigItemAdapter(this, new ArrayList<MelteviaDevice>());
        mDeviceListView.setAdapter(mAdapter);
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    /**
     * The view is the checkbox just toggled, and its tags supply the sibling box and the row
     * position. Both boxes are never left unchecked: if a click unchecks the only checked box,
     * that box is checked again and a hint is shown. For example, with left checked and right
     * unchecked, unchecking left re-checks it, which gives leftState true, rightState false and
     * CHANNEL_LEFT.
     */
    public void onCheckboxClicked(View view) {
        // Is the view now checked?
        boolean leftState = false;
        boolean rightState = false;
        boolean checked = ((CheckBox) view).isChecked();
        int checked_id = view.getId();

        // the sibling check-box
        CheckBox sibling_checkbox = (CheckBox) view.getTag(R.id.sibling);
        boolean sibling_checked_state = sibling_checkbox.isChecked();
        // The adapter stores the position as an Integer tag, and the cast unboxes it.
        int checked_pos = (int) view.getTag(R.id.device_pos_id);

        // if first check-box and sibling unchecked.
        if ((!checked) && (!sibling_checked_state)) {
            Toast.makeText(this, R.string.stereo_setting_hint, Toast.LENGTH_LONG).show();
            ((CheckBox) view).setChecked(true);
        }

        MelteviaDevice deviceInfo;
        deviceInfo = mConnectedDevices.get(checked_pos);

        // Check the checked_id
        switch (checked_id) {
            case R.id.checkbox_left:
                leftState = ((CheckBox) view).isChecked();
                rightState = sibling_checked_state;
                break;

            case R.id.checkbox_right:
                rightState = ((CheckBox) view).isChecked();
                leftState = sibling_checked_state;
                break;
        }

        // Check the values: 0 both channels, 1 left only, 2 right only
        int channels;
        // Stereo logs true to the check-in handler, and a single channel logs false. The fallback
        // branch logs nothing.
        if (leftState && rightState) {
            channels = MelteviaDevice.CHANNEL_STEREO;
            CheckinEventHandler.getInstance().logStereoOnOff(getApplicationContext(), true);
        } else if (leftState && !rightState) {
            channels = MelteviaDevice.CHANNEL_LEFT;
            CheckinEventHandler.getInstance().logStereoOnOff(getApplicationContext(), false);
        } else if (!leftState && rightState) {
            channels = MelteviaDevice.CHANNEL_RIGHT;
            CheckinEventHandler.getInstance().logStereoOnOff(getApplicationContext(), false);
        } else {
            // Both are not checked
            channels = MelteviaDevice.CHANNEL_STEREO;
        }

        // The shared device object is updated before the remote call, so the row shows the choice
        // even if the call throws. Without a bound service there is no one to tell.
        deviceInfo.setChannels(channels);
        try {
            if (mMelteviaService != null) {
                mMelteviaService.setDeviceChannels(deviceInfo, channels);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    private void activateMelteviaService() {
        Log.d(TAG, "enter activateMelteviaService()");
        mServiceConnection = new MelteviaServiceConnection();
        Intent intent = new Intent();
        intent.setComponent(new ComponentName(
                Consts.MELTEVIA_PACKAGE_NAME,
                Consts.MELTEVIA_CLASS_NAME));
        // The result is only logged. If the bind fails, mMelteviaService stays null and the list
        // stays empty.
        boolean ret = bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
        Log.d(TAG, "bindService result :" + String.valueOf(ret));
    }

    private void deactivateMelteviaService() {
        Log.d(TAG, "enter deactivateMelteviaService()");
        if (null != mServiceConnection) {
            unbindService(mServiceConnection);
            mServiceConnection = null;
        }
    }

    @Override
    protected void onDestroy() {
        deactivateMelteviaService();
        super.onDestroy();
    }

    private class MelteviaServiceConnection implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            Log.i(TAG, "enter onServiceConnected");
            mMelteviaService = IMeltevia.Stub.asInterface(service);
            if (null == mMelteviaService) {
                Log.w(TAG, "onServiceConnected(): meltevia service is null");
            } else {
                // Hands the service to MelteviaDevice statically. onServiceDisconnected sets it
                // back to null.
                MelteviaDevice.setService(mMelteviaService);

                // log the state of the new service
                try {
                    // The state is only logged; nothing else uses it.
                    int state = mMelteviaService.getState();
                    Log.d(TAG, "onServiceConnected(): state changed to: " + state);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }

                // collect the connected speaker devices
                List<MelteviaDevice> devices = new ArrayList<>();
                try {
                    devices = mMelteviaService.getConnectedDevices();
                }
                catch (RemoteException e) {
                    Log.d(TAG, "failed to get device info: " + e.getMessage());
                }
                if (devices != null) {
                    // A reconnected service lists its devices afresh.
                    mAdapter.clear();
                    mConnectedDevices.clear();
                    for (MelteviaDevice device : devices) {
                        Log.d(TAG, "device:" + device.getName());
                        // 1: speaker category
                        if (device.getCategory() == MelteviaDevice.CATEGORY_SPEAKER) {
                            mAdapter.add(device);
                            mConnectedDevices.add(device);
                        }
                    }
                }
                mAdapter.notifyDataSetChanged();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.v(TAG, "enter onServiceDisconnected");
            // The rows stay on screen after a disconnect. Clicks still set channels on the device
            // objects but skip the remote call.
            mMelteviaService = null;
            MelteviaDevice.setService(mMelteviaService);
        }
    }
}
