/*
 * Runs the screen that switches a remote audio service on and off, lists paired and discoverable
 * audio devices, connects, disconnects, forgets and mutes them, and runs speaker calibration. It
 * binds to an IMeltevia service; almost every action first checks that binding, and many of them
 * re-post themselves through mHandler every 100 ms until it arrives. Results come back as
 * broadcasts, which MelteviaBroadcastReceiver turns into list, switch and dialog updates. A second
 * receiver watches classic Bluetooth, because turning the service on may first require classic
 * Bluetooth to be turned off. Open dialogs are recorded in the saved-state Bundle and shown again
 * in onCreate.
 */
package com.motorola.motosound;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.Layout;
import android.text.Spanned;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.TextureView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.motorola.motosound.adapter.AvailableAdapter;
import com.motorola.motosound.adapter.PairedAdapter;
import com.motorola.motosound.checkin.CheckinEventHandler;
import com.motorola.motosound.external.Consts;
import com.motorola.motosound.external.Util;
import com.motorola.motosound.external.VideoListener;
import com.motorola.motosound.introscreen.IntroActivity;
import com.meltevia.shared.IMeltevia;
import com.meltevia.shared.MelteviaDevice;
import com.meltevia.shared.MelteviaStaticValue;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Besides being the screen, the activity receives the settings dialog's forget, mute and volume
 * callbacks, the row clicks from both device adapters, and audio-focus changes, which it only
 * logs.
 */
public class MotoSound extends AppCompatActivity implements AudioDeviceDialogFragment.DialogListener,
        PairedAdapter.PairedDeviceSettingHandler, AvailableAdapter.AvailableDeviceHandler,
        AudioManager.OnAudioFocusChangeListener {

    private static final String TAG = "MotoSound";
    private static final String AUDIO_DIALOG_TAG = "MotoSoundDialog";
    /**
     * Message codes for mHandler. Each one names the method that handleMessage calls again when
     * that method found no bound service.
     */
    private static final int MSG_REFRESH_SWITCHER = 1;
    private static final int MSG_CHANGE_MELTEVIA_STATE = 2;
    private static final int MSG_START_DISCOVERY = 3;
    private static final int MSG_REFRESH_DISCOVERY = 4;
    private static final int MSG_ENABLE_MELTEVIA = 5;
    private static final int MSG_START_CALIBRATION = 6;
    private static final int MSG_STOP_CALIBRATION = 7;
    private static final int MSG_SET_AUTOCONNECTION = 8;
    private static final int MSG_INIT_AUTOCONNECTION = 9;
    /**
     * Delay in milliseconds before a retry message is handled. A method that still finds no
     * service posts again, and there is no cap on the number of retries.
     */
    private static final int INTERVAL_RECONNECTION = 100;

    /**
     * Non-null only while a bind is outstanding. deactivateMelteviaService unbinds it and sets it
     * to null, so activateMelteviaService can be called again without leaving two connections.
     */
    MelteviaServiceConnection mServiceConnection;
    private Switch mSwitchActivation;
    private MelteviaBroadcastReceiver mMelteviaReceiver;
    private RecyclerView mPairedListView;
    private RecyclerView mAvailableListView;
    private AudioDeviceDialogFragment mPairedDeviceFragment;
    private MelteviaDevice mSelectedDevice;
    private TextView mNoAvailableDevicesTextView;
    /**
     * Null until onServiceConnected runs, and again after deactivateMelteviaService or
     * onServiceDisconnected. Most methods test it before any remote call.
     */
    IMeltevia mMelteviaService;
    private PairedAdapter mPairedAdapter;
    private AvailableAdapter mAvailableAdapter;
    private NestedScrollView mDevicesListViewer;
    private RelativeLayout mIntroView;
    private SharedPreferences mPref;
    private ImageView mCalibrate;
    /**
     * Set in startCalibration and cleared only when the calibration-finished broadcast arrives.
     * onStop reads it to cancel a running calibration.
     */
    private boolean mCalibrating = false;
    private VideoListener mTransitionVideoListener;
    private ClassicBTBroadcastReceiver mClassicBTReceiver;
    /**
     * Set by enableMeltevia when it has to turn classic Bluetooth off first.
     * ClassicBTBroadcastReceiver waits for classic STATE_OFF while this is true and then enables
     * the service itself.
     */
    private boolean mDisablingClassicBT = false;
    /**
     * Set when connectDevice pauses discovery. refreshDiscoveryState restarts discovery after the
     * next connection change and clears the flag, so each pause is resumed at most once.
     */
    private boolean mResumeDiscovery = false;
    /**
     * Set when a refresh is asked for while discovery is already running. The discovery-finished
     * broadcast then starts a fresh scan instead of leaving the list empty.
     */
    private boolean mRestartDiscovery = false;
    /**
     * Static, so it is shared by every instance of the activity and survives recreation. It
     * throttles the volume check-in event in onVolumeChanged.
     */
    private static long lastClickTime = 0;
    /**
     * Each dialog is kept in a field so onSaveInstanceState can tell whether it is showing, and so
     * closeDialogs can dismiss it in onDestroy.
     */
    private AlertDialog mEnableDialog = null;
    private AlertDialog mDisconnectDialog = null;
    private AlertDialog mCalibrationConfirmDialog = null;
    private AlertDialog mCalibrationDialog = null;
    private AlertDialog mCalibrationFinishDialog = null;
    private AlertDialog mDoNotDisturbDialog = null;
    private MelteviaPairingDialog mPinRequestDialog = null;
    private MelteviaPairingDialog mSspRequestDialog = null;
    private AlertDialog mMax4Dailog = null;
    private AlertDialog mMax1Dailog = null;
    /**
     * Stays null until getPairedDevicesInfo or updateDevicesLists fetches the bonded list from the
     * service. After that it holds the service's list, filtered in place to audio devices only.
     */
    List<MelteviaDevice> mPairedDevices;
    /**
     * Scan results gathered from ACTION_FOUND broadcasts. The same list is handed to
     * AvailableAdapter at setup and again through setDeviceInfo.
     */
    List<MelteviaDevice> mAvailableDevices = new ArrayList<>();

    /**
     * Finishes at once when the feature flag is off or the intro has not been seen; in those cases
     * no views, binding or receivers are set up. Otherwise it builds the UI, binds the service,
     * registers receivers and shows again any dialog that was open before recreation.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // MotoSound APP is only enabled if a proper feature flag is enabled.
        if ( !(Util.checkFeatureFlag(getApplicationContext(), true)) ) {
            finish();
            return;
        }

        // Check-in events are logged before the intro check, so they are recorded even when the
        // intro screen takes over.
        CheckinEventHandler.getInstance().logApkVersion(getApplicationContext());
        CheckinEventHandler.getInstance().logWifiState(getApplicationContext());
        Intent launchingIntent = getIntent();
        if (launchingIntent != null) {
            CheckinEventHandler.getInstance().logAppEntry(getApplicationContext(), launchingIntent);
        }
        // Until the intro is marked as viewed, every launch is redirected to IntroActivity and
        // this activity finishes.
        if (!Util.isIntroScreenViewed(getApplicationContext())) {
            Intent introSplash = new Intent(getApplicationContext(), IntroActivity.class);
            startActivity(introSplash);
            finish();
            return;
        }

        // init must come before binding, because onServiceConnected writes to the switch, the
        // lists and the intro view. The switch stays disabled until onServiceConnected enables it.
        setContentView(R.layout.activity_moto_sound);
        init();
        activateMelteviaService();
        mSwitchActivation.setEnabled(false);
        registerBroadcast();

        if (savedInstanceState != null) {
            // The selected device comes back first, because the disconnect and max-1 dialogs below
            // need it.
            mSelectedDevice = savedInstanceState.getParcelable(Consts.SELECTED_DEVICE);
            // The settings dialog is retained across recreation; keep talking to the same one.
            mPairedDeviceFragment = (AudioDeviceDialogFragment) getFragmentManager()
                    .findFragmentByTag(AUDIO_DIALOG_TAG);
            // These flags are only set when the matching dialog was showing at save time, so the
            // default of false means "not showing".
            if (savedInstanceState.getBoolean(Consts.ENABLE_DIALOG, false)) {
                showEnableNotice();
            }
            // The disconnect and max-1 dialogs are skipped when no selected device was saved,
            // since both act on that device.
            if (savedInstanceState.getBoolean(Consts.DISCONNECT_DIALOG, false) && mSelectedDevice != null) {
                showDisconnectDialog(mSelectedDevice);
            }
            if (savedInstanceState.getBoolean(Consts.CALIBRATION_CONFIRM_DIALOG, false)) {
                showCalirationConfirmDialog();
            }
            if (savedInstanceState.getBoolean(Consts.CALIBRATION_START_DIALOG, false)) {
                showCalibrationStartDialog();
            }
            if (savedInstanceState.getBoolean(Consts.CALIBRATION_FINISH_DIALOG, false)) {
                showCalibrationFinishedDialig();
            }
            if (savedInstanceState.getBoolean(Consts.CALIBRATION_DND_DIALOG, false)) {
                showNotDisturbDialog();
            }
            if (savedInstanceState.getBoolean(Consts.MAX_1_DIALOG, false) && mSelectedDevice != null) {
                showMax1DeviceDialog(this, mSelectedDevice);
            }
            if (savedInstanceState.getBoolean(Consts.MAX_4_DIALOG, false)) {
                showMax4DeviceDialog();
            }
        }
        // The launching intent may ask for the second-Bluetooth notification to be removed;
        // onNewIntent does the same for later intents.
        clearNotification(getIntent());
    }

    /**
     * Records the selected device and a flag for each dialog that is currently visible. onCreate
     * reads these flags to rebuild the dialogs after recreation.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        Log.d(TAG, "onSaveInstanceState: ");
        // mSelectedDevice may be null here; onCreate then gets null back and skips the dialogs
        // that depend on a device.
        outState.putParcelable(Consts.SELECTED_DEVICE, mSelectedDevice);
        if (mEnableDialog != null && mEnableDialog.isShowing()) {
            outState.putBoolean(Consts.ENABLE_DIALOG, true);
        }
        if (mDisconnectDialog != null && mDisconnectDialog.isShowing()) {
            outState.putBoolean(Consts.DISCONNECT_DIALOG, true);
        }
        if (mCalibrationConfirmDialog != null && mCalibrationConfirmDialog.isShowing()) {
            outState.putBoolean(Consts.CALIBRATION_CONFIRM_DIALOG, true);
        }
        if (mCalibrationDialog != null && mCalibrationDialog.isShowing()) {
            outState.putBoolean(Consts.CALIBRATION_START_DIALOG, true);
        }
        if (mCalibrationFinishDialog != null && mCalibrationFinishDialog.isShowing()) {
            outState.putBoolean(Consts.CALIBRATION_FINISH_DIALOG, true);
        }
        if (mDoNotDisturbDialog != null && mDoNotDisturbDialog.isShowing()) {
            outState.putBoolean(Consts.CALIBRATION_DND_DIALOG, true);
        }
        if (mMax1Dailog != null && mMax1Dailog.isShowing()) {
            outState.putBoolean(Consts.MAX_1_DIALOG, true);
        }
        if (mMax4Dailog != null && mMax4Dailog.isShowing()) {
            outState.putBoolean(Consts.MAX_4_DIALOG, true);
        }
        // Only records whether the settings dialog was visible. The fragment itself is found again
        // by AUDIO_DIALOG_TAG in onCreate.
        if (mPairedDeviceFragment != null && mPairedDeviceFragment.getDialog() != null
                && mPairedDeviceFragment.getDialog().isShowing()) {
            Log.d(TAG, "onSaveInstanceState: save AUDIO_SETTINGS_DIALOG");
            outState.putBoolean(Consts.AUDIO_SETTINGS_DIALOG, true);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        Log.d(TAG, "onRestoreInstanceState: ");
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * A relaunch into the running activity checks the feature flag again and handles a possible
     * clear-notification request. The UI is not rebuilt.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // MotoSound APP is only enabled if a proper feature flag is enabled.
        if ( !Util.checkFeatureFlag(getApplicationContext(), true) ) {
            finish();
            return;
        }

        clearNotification(intent);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Calibration is cancelled whenever the screen stops, and its progress dialog is dismissed. A
     * calibration started here therefore never keeps running in the background.
     */
    @Override
    protected void onStop() {
        Log.d(TAG, "onStop: enter");
        if (mCalibrating) {
            // stopCalibration itself schedules a retry when no service is bound.
            stopCalibration();
        }
        if (mCalibrationDialog != null && mCalibrationDialog.isShowing()) {
            mCalibrationDialog.dismiss();
        }
        super.onStop();
    }

    /**
     * Pending retry messages are removed first, so none can run after the service is unbound. Each
     * later step checks its own field for null, which matters when onCreate finished early before
     * setup ran.
     */
    @Override
    protected void onDestroy() {
        Log.d(TAG, "onDestroy: enter");
        mHandler.removeCallbacksAndMessages(null);
        closeDialogs();
        deactivateMelteviaService();
        unregisterBroadcast();
        if (mTransitionVideoListener != null) {
            mTransitionVideoListener.stopVideo();
        }
        super.onDestroy();
    }

    /**
     * Dismisses only the AlertDialogs held in fields. The settings fragment and the pairing
     * dialogs are not touched here.
     */
    private void closeDialogs() {
        if (mEnableDialog != null && mEnableDialog.isShowing()) {
            mEnableDialog.dismiss();
        }
        if (mDisconnectDialog != null && mDisconnectDialog.isShowing()) {
            mDisconnectDialog.dismiss();
        }
        if (mCalibrationConfirmDialog != null && mCalibrationConfirmDialog.isShowing()) {
            mCalibrationConfirmDialog.dismiss();
        }
        if (mCalibrationDialog != null && mCalibrationDialog.isShowing()) {
            mCalibrationDialog.dismiss();
        }
        if (mCalibrationFinishDialog != null && mCalibrationFinishDialog.isShowing()) {
            mCalibrationFinishDialog.dismiss();
        }
        if (mDoNotDisturbDialog != null && mDoNotDisturbDialog.isShowing()) {
            mDoNotDisturbDialog.dismiss();
        }
        if (mMax1Dailog != null && mMax1Dailog.isShowing()) {
            mMax1Dailog.dismiss();
        }
        if (mMax4Dailog != null && mMax4Dailog.isShowing()) {
            mMax4Dailog.dismiss();
        }
    }

    /**
     * Wires the toolbar, the activation switch, the calibrate and refresh icons and both device
     * lists. It only builds views and never talks to the service.
     */
    private void init() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The toolbar's up arrow simply finishes the activity; there is no parent screen to go
        // back to.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        mPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        mNoAvailableDevicesTextView = (TextView) findViewById(R.id.no_device_tv);
        mDevicesListViewer = (NestedScrollView) findViewById(R.id.devices_lists_viewer);
        mIntroView = (RelativeLayout) findViewById(R.id.intro);
        TextView text = (TextView) mIntroView.findViewById(R.id.text_intro);
        // The high-quality break strategy changes only how the intro text wraps.
        text.setBreakStrategy(Layout.BREAK_STRATEGY_HIGH_QUALITY);

        mSwitchActivation = (Switch) findViewById(R.id.switch_activation);
        // This listener fires on every change of the checked state, including setChecked calls
        // made by the service callbacks. refreshSwitcher therefore must ignore changes that
        // already match the service state.
        mSwitchActivation.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                refreshSwitcher(isChecked);
            }
        });
        // Click events come only from the user's own taps, so check-in logging of manual on and
        // off is done here rather than in the checked-change listener.
        mSwitchActivation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Switch switchButton = (Switch) v;
                if (switchButton.isChecked()) {
                    CheckinEventHandler.getInstance().mbaOn(getApplicationContext());
                } else if (!switchButton.isChecked()) {
                    CheckinEventHandler.getInstance().mbaManuallyOff(getApplicationContext());
                }
            }
        });

        mCalibrate = (ImageView) findViewById(R.id.calibrate);
        mCalibrate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With the ringer silenced only the block dialog is shown. Otherwise the confirm
                // dialog appears unless the user ticked its skip box earlier, in which case
                // calibration starts at once.
                AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
                if (am.getRingerMode() == AudioManager.RINGER_MODE_SILENT) {
                    showNotDisturbDialog();
                } else {
                    boolean show = mPref.getBoolean(Consts.PREF_KEY_SHOW_CONFIRM, true);
                    if (show) {
                        showCalirationConfirmDialog();
                    } else {
                        startCalibration();
                    }
                }
            }
        });

        ImageView refresh = (ImageView) findViewById(R.id.refresh_icon);
        refresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getAvailableDevicesInfo();
            }
        });

        setupAdapter();
    }

    /**
     * Compares the requested switch state with the service's real state and acts only when they
     * differ. Example: a STATE_ON broadcast calls setChecked(true), which calls
     * refreshSwitcher(true); isEnabled() is already true, so nothing happens and no enable loop
     * starts.
     */
    private void refreshSwitcher(boolean isChecked) {
        Log.d(TAG, "refreshSwitcher: enter");
        if (mMelteviaService == null) {
            Log.w(TAG, "refreshSwitcher(): meltevia sevice is null");

            // The boolean is carried in arg1 as 1 or 0, and handleMessage decodes it with arg1 ==
            // 1.
            Message message = mHandler.obtainMessage(MSG_REFRESH_SWITCHER, isChecked ? 1 : 0, 0);
            mHandler.sendMessageDelayed(message, INTERVAL_RECONNECTION);
        } else {
            boolean isEnable = false;
            // If the remote call throws, isEnable stays false. A checked switch then goes down the
            // enable path, and an unchecked switch does nothing.
            try {
                isEnable = mMelteviaService.isEnabled();
            } catch (RemoteException e) {
                e.printStackTrace();
            }

            if (isChecked) {
                if (!isEnable) {
                    // On the notice path the enabling is done by the notice's positive button. The
                    // switch stays enabled so the user can still cancel.
                    boolean showNotice = mPref.getBoolean(Consts.PREF_KEY_SHOW_NOTICE, true);
                    if (showNotice) {
                        Log.d(TAG, "refreshSwitcher: show dialog");
                        showEnableNotice();
                    } else {
                        Log.d(TAG, "onCheckedChanged(): checked - start to connect meltevia service");
                        mSwitchActivation.setEnabled(false);
                        changeMelteviaState(true);
                    }
                }

            } else {
                // The lists are hidden and the switch locked at once. The STATE_OFF broadcast
                // unlocks the switch again.
                if (isEnable) {
                    Log.d(TAG, "onCheckedChanged(): unchecked - start to disconnect meltevia service");
                    changeMelteviaState(false);

                    mDevicesListViewer.setVisibility(View.GONE);
                    mIntroView.setVisibility(View.VISIBLE);
                    mSwitchActivation.setEnabled(false);
                }
            }
        }
    }

    /**
     * Removes the second-Bluetooth notification only for the clear-notification action with the
     * expected extra value. Any other action, including none, is ignored. A missing extra makes
     * equals throw, which the catch absorbs, and the notification stays.
     */
    private void clearNotification(Intent intent) {
        if (intent == null) {
            Log.w(TAG, "clearNotification(): null intent");
            return;
        }
        String action = intent.getAction();
        if (action == null) {
            //do nothing
        } else if ((action.equals(Consts.ACTION_CLEAR_NOTIFICATION_SECOND_BT))) {
            try {
                String extra = intent.getStringExtra(Consts.INTENT_ACTION_MOTOSOUND_EXTRA);
                if (extra.equals(Consts.INTENT_ACTION_VALUE_MOTOSOUND_EXTRA)) {
                    Log.w(TAG, "Calling clearNotification().");
                    Util.clearNotification(this, Consts.NOTIFICATION_ID_SECOND_BT);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Empties both adapters through the RecyclerViews. It also re-reads mAvailableAdapter from the
     * view as a side effect.
     */
    private void clearAllDevices() {
        PairedAdapter pairedAdapter = (PairedAdapter) mPairedListView.getAdapter();
        if (pairedAdapter != null) {
            pairedAdapter.clearAll();
        }
        mAvailableAdapter = (AvailableAdapter) mAvailableListView.getAdapter();
        if (mAvailableAdapter != null) {
            mAvailableAdapter.clearAll();
        }
    }

    /**
     * Any earlier binding is released first, so calling this again from onServiceDisconnected
     * leaves only one connection. The bind targets an explicit component with BIND_AUTO_CREATE,
     * the result is only logged, and the binder arrives later in onServiceConnected.
     */
    private void activateMelteviaService() {
        Log.d(TAG, "enter activateMelteviaService()");
        deactivateMelteviaService();

        mServiceConnection = new MelteviaServiceConnection();
        Intent intent = new Intent();
        intent.setComponent(new ComponentName(Consts.MELTEVIA_PACKAGE_NAME, Consts.MELTEVIA_CLASS_NAME));
        boolean bindReturn = bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
        Log.d(TAG, "bindService result :" + String.valueOf(bindReturn));
    }

    /**
     * Setting mMelteviaService to null makes every guarded method treat the service as absent;
     * some of them then start posting retries.
     */
    private void deactivateMelteviaService() {
        Log.d(TAG, "enter deactivateMelteviaService()");
        if (mServiceConnection != null) {
            unbindService(mServiceConnection);
            mServiceConnection = null;
        }
        mMelteviaService = null;
    }

    /**
     * Enabling is handed to enableMeltevia. Disabling stops discovery, reports the turning-off
     * state and marks the disable as intended before calling disable(). The call is skipped when
     * the service is already off. While unbound, the request is retried with the direction carried
     * in arg1.
     */
    private void changeMelteviaState(boolean enable) {
        Log.d(TAG, "changeMelteviaState: " + enable);

        if (mMelteviaService == null) {
            Log.w(TAG, "changeMelteviaState(): meltevia sevice is null");
            Message message = mHandler.obtainMessage(MSG_CHANGE_MELTEVIA_STATE, !enable ? 0 : 1, 0);
            mHandler.sendMessageDelayed(message, INTERVAL_RECONNECTION);
            return;
        }

        if (enable) {
            enableMeltevia();
        } else {
            try {
                if (mMelteviaService.isDiscovering()) {
                    stopDiscovery();
                }
                if (mMelteviaService.isEnabled()) {
                    Util.onMelteviaStateChanged(this, BluetoothAdapter.STATE_TURNING_OFF);

                    // Mark the disable as intended before turning Meltevia off.
                    Util.onMBADisableIntended(this, true);
                    mMelteviaService.disable();
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Fetches the bonded list, drops non-audio devices and, when asked, appends one device the
     * bonded list does not yet contain; then it updates header visibility and the adapter.
     * Example: bonded [A audio, B non-audio] with device C (audio) and checkDevice true gives [A,
     * C]. If the fetch throws, the previous list is shown again.
     */
    private void getPairedDevicesInfo(MelteviaDevice device, boolean checkDevice) {
        if (mMelteviaService == null) {
            Log.w(TAG, "getPairedDevices(): null meltevia service");
            return;
        }
        Log.d(TAG, "getDevicesInfo(): start to get paired devices");
        try {
            mPairedDevices = mMelteviaService.getBondedDevices();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        if (mPairedDevices != null) {
            if (mPairedDevices.size() > 0) {
                // Removal goes through the iterator because removing from the list while iterating
                // over it would throw ConcurrentModificationException.
                Iterator<MelteviaDevice> iterator = mPairedDevices.iterator();
                while (iterator.hasNext()) {
                    MelteviaDevice melteviaDev = iterator.next();
                    if (! Util.isBTAudioDevice(getApplicationContext(),
                                melteviaDev.getAddress(), melteviaDev.getName())) {
                        Log.d(TAG, "getPairedDevicesInfo(): removing non BT audio device [" +  melteviaDev.getName() + "]");
                        iterator.remove();
                    }
                }
            }
            // Used after a bond or connection event for a device that the service's bonded list
            // may not report yet. The device still has to pass the audio check to be added.
            if (checkDevice && device != null && !mPairedDevices.contains(device)) {
                if (Util.isBTAudioDevice(getApplicationContext(), device.getAddress(), device.getName())) {
                    Log.d(TAG, "getPairedDevicesInfo(): explicitly adding new paired device.");
                    mPairedDevices.add(device);
                }
            }
            // An empty list hides both the list and its header. The calibrate icon is only
            // refreshed when there is something to show.
            RelativeLayout header = (RelativeLayout) findViewById(R.id.paired_list);
            if (mPairedDevices.size() == 0) {
                mPairedListView.setVisibility(View.GONE);
                header.setVisibility(View.GONE);
            } else {
                mPairedListView.setVisibility(View.VISIBLE);
                header.setVisibility(View.VISIBLE);
                refreshCalibrateIcon();
            }
            Log.d(TAG, "getPairedDevices(): bonded devices size is: " + mPairedDevices.size());
            PairedAdapter pairedAdapter = (PairedAdapter) mPairedListView.getAdapter();
            pairedAdapter.setDeviceInfo(mPairedDevices);
            pairedAdapter.notifyDataSetChanged();
        }
    }


    /**
     * Empties the available list and shows the "no devices" text, which the discovery-started
     * broadcast hides again. If a scan is already running it is cancelled and mRestartDiscovery is
     * set, so the discovery-finished broadcast starts the new scan.
     */
    private void getAvailableDevicesInfo() {
        if (mMelteviaService == null) {
            Log.w(TAG, "getAvailableDevicesInfo(): null meltevia service");
            return;
        }
        // The text is shown before the list is emptied, so it is already visible if no scan ever
        // starts.
        mNoAvailableDevicesTextView.setVisibility(View.VISIBLE);
        mAvailableDevices.clear();
        mAvailableAdapter.clearAll();
        mAvailableListView.getAdapter().notifyDataSetChanged();
        try {
            if (mMelteviaService.isDiscovering()) {
                mRestartDiscovery = true;
                Log.w(TAG, "getAvailableDevicesInfo(): already been in discovering");
                stopDiscovery();
            } else {
                Log.d(TAG, "getAvailableDevicesInfo(): start discovery");
                startDiscovery();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns false both when it only scheduled a retry and when the remote call threw. Callers
     * cannot tell these two cases apart from the result.
     */
    private boolean startDiscovery() {
        Log.d(TAG, "enter startDiscovery()");
        boolean startResult = false;
        if (mMelteviaService == null) {
            Log.w(TAG, "startDiscovery(): meltevia sevice is null");
            mHandler.sendEmptyMessageDelayed(MSG_START_DISCOVERY, INTERVAL_RECONNECTION);
        } else {
            try {
                startResult = mMelteviaService.startDiscovery();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            Log.d(TAG, "startDiscovery(): startDiscovery returns: " + startResult);
        }
        return startResult;
    }

    /**
     * Returns true without doing anything when no service is bound. Unlike startDiscovery, it
     * schedules no retry.
     */
    private boolean stopDiscovery() {
        boolean result = true;
        Log.d(TAG, "enter stopDiscovery()");
        if (mMelteviaService == null) {
            Log.w(TAG, "stopDiscovery(): meltevia sevice is null");
        } else {
            try {
                result = mMelteviaService.cancelDiscovery();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            Log.d(TAG, "stopDiscovery(): cancelDiscovery returns: " + result);
        }
        return result;
    }

    /**
     * Runs after a device connects or disconnects. At the connection limit it stops discovery;
     * below the limit it restarts discovery only if connectDevice paused it. Example:
     * connectDevice stops a scan and sets mResumeDiscovery; the CONNECTED broadcast finds fewer
     * than the maximum connected, so scanning resumes.
     */
    private void refreshDiscoveryState() {
        if (mMelteviaService == null) {
            Log.w(TAG, "refreshDiscoveryState(): meltevia sevice is null");

            mHandler.sendEmptyMessageDelayed(MSG_REFRESH_DISCOVERY, INTERVAL_RECONNECTION);
        } else {
            try {
                int size = 0;
                List<MelteviaDevice> devices = mMelteviaService.getConnectedDevices();
                if (devices != null) {
                    size = devices.size();
                }
                Log.d(TAG, "onReceive(): connected devices: " + size);
                if (size == Consts.MAX_CONNECTED_DEVICES) {
                    if (mMelteviaService.isDiscovering()) {
                        stopDiscovery();
                    }
                } else {
                    if (mResumeDiscovery) {
                        Log.d(TAG, "onReceive(): resume discovery");
                        startDiscovery();
                    }
                }
                // The flag is cleared on every path that reaches here, so one pause leads to at
                // most one resume.
                mResumeDiscovery = false;
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            // Rebuilds the options menu, whose refresh item is relabelled according to whether the
            // service is discovering.
            invalidateOptionsMenu();
        }
    }

    /**
     * Swaps the spinner and the refresh icon so exactly one of the two is visible.
     */
    private void refreshDiscoveryProgress(boolean isDiscoverying) {
        Log.d(TAG, "enter refreshDiscoveryProgress(): is discovery: " + isDiscoverying);
        ProgressBar progress = (ProgressBar) findViewById(R.id.scanning_progress);
        ImageView refresh = (ImageView) findViewById(R.id.refresh_icon);
        progress.setVisibility(isDiscoverying ? View.VISIBLE : View.GONE);
        refresh.setVisibility(isDiscoverying ? View.GONE : View.VISIBLE);
    }

    /**
     * mPairedDevices is still null here, because nothing has fetched it yet. Both adapters get
     * their real data later through setDeviceInfo.
     */
    private void setupAdapter() {
        mPairedListView = (RecyclerView) findViewById(R.id.list_paired);
        mPairedAdapter = new PairedAdapter(this, mPairedDevices);
        mPairedListView.setAdapter(mPairedAdapter);
        mPairedListView.setLayoutManager(new LinearLayoutManager(this));
        mAvailableListView = (RecyclerView) findViewById(R.id.list_available);
        mAvailableAdapter = new AvailableAdapter(this, mAvailableDevices);
        mAvailableListView.setAdapter(mAvailableAdapter);
        mAvailableListView.setLayoutManager(new LinearLayoutManager(this));
    }

    /**
     * Cancels any scan and removes the bond. The lists are not touched here; the BOND_NONE
     * broadcast that follows moves the device from the paired list to the available one.
     */
    @Override
    public void forgetAudioDeviceClicked(DialogFragment dialog) {
        if (mMelteviaService == null) {
            Log.w(TAG, "forgetAudioDeviceClicked(): null meltevia service");
            return;
        }
        if (mSelectedDevice != null) {
            Log.d(TAG, "forgetAudioDeviceClicked: " + mSelectedDevice.getName());
            try {
                if (mMelteviaService.isDiscovering()) {
                    mMelteviaService.cancelDiscovery();
                }
                mMelteviaService.removeBond(mSelectedDevice);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Toggles mute, using a volume of 0 as the mute marker. Muting saves the current volume under
     * the device address. Unmuting restores that value and deletes it, or uses DEFAULT_VOLUME when
     * nothing was saved (-1). Example: volume 7, tap gives 0 with 7 stored; the next tap restores
     * 7.
     */
    @Override
    public void onMuteSelected(DialogFragment dialog) {
        if (mMelteviaService == null) {
            Log.w(TAG, "onMuteSelected(): null meltevia service");
            return;
        }
        if (mSelectedDevice != null) {
            try {
                String address = mSelectedDevice.getAddress();
                if (mSelectedDevice.getVolume() != 0) {
                    mMelteviaService.muteDevice(mSelectedDevice);
                    Util.saveVolumeByAddress(this, address, mSelectedDevice.getVolume());
                    mSelectedDevice.setVolume(0);
                } else {
                    mMelteviaService.unmuteDevice(mSelectedDevice);
                    int volume = Util.getVolumeByAddress(this, address);
                    if (volume != -1) {
                        Util.removeVolumeByAddress(this, address);
                        mSelectedDevice.setVolume(volume);
                    } else {
                        mSelectedDevice.setVolume(Consts.DEFAULT_VOLUME);
                    }
                }
                Log.d(TAG, "onMuteSelected: " + mSelectedDevice.getMuteState());
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Dragging the volume of a muted device unmutes it first and refreshes the dialog, then
     * applies the new level. The dialog is expected to exist, since it is the one calling back.
     */
    @Override
    public void onVolumeChanged(DialogFragment dialog, int volume) {
        if (mSelectedDevice != null) {
            // 1 means the device is muted
            if (mSelectedDevice.getMuteState() == MelteviaDevice.MUTE_MUTED) {
                mSelectedDevice.unmute();
                mPairedDeviceFragment.refreshData();
            }
            mSelectedDevice.setVolume(volume);
            Log.d(TAG, "onVolumeChangeReceived: " + volume + " get " + mSelectedDevice.getVolume());
            long currentTime = System.currentTimeMillis();
            // Logs at most one check-in event per 2000 ms. Example: the first change always logs
            // because lastClickTime starts at 0; a change at +1500 ms is skipped; one at +2500 ms
            // is logged.
            if (currentTime - lastClickTime > 2000) {
                CheckinEventHandler.getInstance().volumeAdjusted(getApplicationContext());
                lastClickTime = currentTime;
            }
        }
    }

    /**
     * The position comes from the adapter and is checked against the current paired list before
     * use. The chosen device is remembered in mSelectedDevice for the dialog's later callbacks.
     */
    @Override
    public void OnClickSettingsButtonAtPosition(int position) {
        if (mPairedDevices == null || mPairedDevices.isEmpty() || position >= mPairedDevices.size()) {
            return;
        }
        mSelectedDevice = mPairedDevices.get(position);
        mPairedDeviceFragment = new AudioDeviceDialogFragment();
        mPairedDeviceFragment.show(getFragmentManager(), AUDIO_DIALOG_TAG);
        Log.d(TAG, "displayPairedDeviceSettings: " + mSelectedDevice.getName());
        mPairedDeviceFragment.setmDevice(mSelectedDevice);
    }

    /**
     * A disconnected device is connected if Util allows it, otherwise the matching limit dialog is
     * shown. A connected device gets a disconnect confirmation. Devices that are in the middle of
     * connecting or disconnecting are only logged.
     */
    @Override
    public void OnClickPairedDeviceName(int position) {
        if (mMelteviaService == null) {
            Log.w(TAG, "OnClickPairedDeviceName(): null meltevia service");
            return;
        }
        Log.d(TAG, "OnClickPairedDeviceName: ");
        if (mPairedDevices == null || mPairedDevices.isEmpty() || position >= mPairedDevices.size()) {
            return;
        }
        mSelectedDevice = mPairedDevices.get(position);
        int state = mSelectedDevice.getConnectionState();
        if (state == BluetoothProfile.STATE_DISCONNECTED) {
            int status = Util.getAvailableToConnectState(this, mMelteviaService);
            // 0: connection possible, 1: blocked by 2.4GHz Wi-Fi/hotspot, 4: maximum devices connected
            switch (status) {
                case Consts.AVAILABLE_TO_CONNECT:
                    connectDevice(mSelectedDevice);
                    break;
                case Consts.MAX_1_DEVICES_CONNECTED:
                    showMax1DeviceDialog(MotoSound.this, mSelectedDevice);
                    break;
                case Consts.MAX_4_DEVICES_CONNECTED:
                    showMax4DeviceDialog();
                    break;
                default:
                    Log.e(TAG, "OnClickPairedDeviceName: " + status);
                    break;
            }
        } else if (state == BluetoothProfile.STATE_CONNECTED) {
            showDisconnectDialog(mSelectedDevice);
        } else {
            Log.d(TAG, "OnClickPairedDeviceName: state " + state);
        }
    }

    /**
     * Uses the same connect gate as a paired row but without a connection-state check. Pairing
     * prompts for the device arrive later as PIN or SSP request broadcasts.
     */
    @Override
    public void onClickAvailableDevice(int position) {
        if (mMelteviaService == null) {
            Log.w(TAG, "onClickAvailableDevice(): null meltevia service");
            return;
        }
        Log.d(TAG, "onClickAvailableDevice: " + position);
        if (mAvailableDevices == null || mAvailableDevices.isEmpty() || position >= mAvailableDevices.size()) {
            return;
        }
        mSelectedDevice = mAvailableDevices.get(position);
        Log.d(TAG, "onClickAvailableDevice: name " + mSelectedDevice.getName());

        int status = Util.getAvailableToConnectState(this, mMelteviaService);
        switch (status) {
            case Consts.AVAILABLE_TO_CONNECT:
                connectDevice(mSelectedDevice);
                break;
            case Consts.MAX_1_DEVICES_CONNECTED:
                showMax1DeviceDialog(MotoSound.this, mSelectedDevice);
                break;
            case Consts.MAX_4_DEVICES_CONNECTED:
                showMax4DeviceDialog();
                break;
            default:
                Log.e(TAG, "onClickAvailableDevice: " + status);
                break;
        }
    }

    /**
     * The receivers stay registered from onCreate to onDestroy, so lists keep updating in the
     * background. Only the calibrate icon and the open settings dialog are refreshed when the
     * screen returns.
     */
    @Override
    protected void onResume() {
        super.onResume();
        refreshCalibrateIcon();
        if (mPairedDeviceFragment != null) {
            mPairedDeviceFragment.refreshData();
        }
    }

    /**
     * Devices that fail the audio check are ignored without any message. A running scan is paused
     * first, and mResumeDiscovery is set so refreshDiscoveryState can restart it after the
     * connection result.
     */
    private void connectDevice(MelteviaDevice device) {
        if (mMelteviaService == null) {
            return;
        }
        try {
            if (Util.isBTAudioDevice(MotoSound.this.getApplicationContext(),
                        device.getAddress(), device.getName())) {
                if (mMelteviaService.isDiscovering()) {
                    mResumeDiscovery = true;
                    stopDiscovery();
                }
                Log.d(TAG, "connecting device: " + device.getName());
                mMelteviaService.connect(device);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * The guard stops a second notice from being stacked on a visible one. Cancel or back unchecks
     * the switch; that runs refreshSwitcher(false), which does nothing because the service is not
     * enabled.
     */
    private void showEnableNotice() {
        Log.d(TAG, "showEnableNotice: ");
        if (mEnableDialog == null || !mEnableDialog.isShowing()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.MotoSoundDialog);
            View layout = LayoutInflater.from(this).inflate(R.layout.dialog_enable_notice, null);
            final CheckBox dontShowAgain = (CheckBox) layout.findViewById(R.id.show_again);
            builder.setView(layout);
            builder.setTitle(getString(R.string.enable_notice_title));
            builder.setPositiveButton(getString(R.string.enable_notice_TURN_ON), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    mSwitchActivation.setEnabled(false);
                    changeMelteviaState(true);
                    SharedPreferences.Editor editor = mPref.edit();
                    // The preference stores the opposite of the checkbox, so ticking "don't show
                    // again" writes false. refreshSwitcher then enables directly from then on.
                    editor.putBoolean(Consts.PREF_KEY_SHOW_NOTICE, !dontShowAgain.isChecked());
                    editor.apply();
                }
            });

            builder.setNegativeButton(getString(R.string.enable_notice_cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogInterface, int i) {
                    mSwitchActivation.setChecked(false);
                }
            });
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialogInterface) {
                    Log.d(TAG, "enable notice canceled");
                    mSwitchActivation.setChecked(false);
                }
            });

            mEnableDialog = builder.create();
            mEnableDialog.show();
        }
    }

    /**
     * Confirms disconnecting a single device, showing its display name in HTML-formatted text.
     * Cancel only closes the dialog.
     */
    private void showDisconnectDialog(final MelteviaDevice device) {
        final String deviceName = Util.getDeviceName(this, device);
        final Spanned message = Html.fromHtml(getString(R.string.bluetooth_disconnect_all_profiles, deviceName), Html.FROM_HTML_MODE_LEGACY);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.bluetooth_disconnect_title)).setMessage(message)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        try {
                            mMelteviaService.disconnect(device);
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                });
        mDisconnectDialog = builder.create();

        final int buttonColor = this.getResources().getColor(R.color.device_list_title_color, null);
        // The button colours are set in onShow, because AlertDialog only has its buttons after the
        // dialog has been created and shown.
        mDisconnectDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                mDisconnectDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(buttonColor);
                mDisconnectDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(buttonColor);
            }
        });
        mDisconnectDialog.show();
    }

    /**
     * This activity is the focus listener passed in stopMusic and resumeMusic. Focus changes are
     * only logged.
     */
    @Override
    public void onAudioFocusChange(int focusChange) {
        Log.d(TAG, "onAudioFocusChange: " + focusChange);
    }

    /**
     * One receiver handles every service action; the other listens only to classic Bluetooth
     * adapter state changes. Both are registered once in onCreate and removed in onDestroy.
     */
    private void registerBroadcast() {
        mMelteviaReceiver = new MelteviaBroadcastReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(MelteviaStaticValue.ACTION_DISCOVERY_STARTED);
        intentFilter.addAction(MelteviaStaticValue.ACTION_DISCOVERY_FINISHED);
        intentFilter.addAction(MelteviaDevice.ACTION_FOUND);
        intentFilter.addAction(MelteviaStaticValue.ACTION_STATE_CHANGED);
        intentFilter.addAction(MelteviaStaticValue.ACTION_CONNECTION_STATE_CHANGED);
        intentFilter.addAction(MelteviaDevice.ACTION_VOLUME_CHANGED);
        intentFilter.addAction(MelteviaDevice.ACTION_BOND_STATE_CHANGED);
        intentFilter.addAction(MelteviaDevice.ACTION_CHANNEL_CHANGED);
        intentFilter.addAction(MelteviaDevice.ACTION_MUTE_STATE_CHANGED);
        intentFilter.addAction(MelteviaDevice.ACTION_ALIAS_CHANGED);
        intentFilter.addAction(MelteviaStaticValue.ACTION_CALIBRATION_WARM_UP);
        intentFilter.addAction(MelteviaStaticValue.ACTION_CALIBRATION_DEVICE_STARTED);
        intentFilter.addAction(MelteviaStaticValue.ACTION_CALIBRATION_DEVICE_COMPLETED);
        intentFilter.addAction(MelteviaStaticValue.ACTION_CALIBRATION_FINISHED);
        intentFilter.addAction(MelteviaStaticValue.ACTION_CALIBRATION_SIGNAL_NOT_FOUND);
        intentFilter.addAction(MelteviaDevice.ACTION_PIN_REQUEST);
        intentFilter.addAction(MelteviaDevice.ACTION_SSP_REQUEST);
        intentFilter.addAction(MelteviaDevice.ACTION_CATEGORY_CHANGED);
        registerReceiver(mMelteviaReceiver, intentFilter);

        mClassicBTReceiver = new ClassicBTBroadcastReceiver();
        IntentFilter classicIntentFilter = new IntentFilter();
        classicIntentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        registerReceiver(mClassicBTReceiver, classicIntentFilter);
    }

    private void unregisterBroadcast() {
        if (mMelteviaReceiver != null) {
            unregisterReceiver(mMelteviaReceiver);
            mMelteviaReceiver = null;
        }
        if (mClassicBTReceiver != null) {
            unregisterReceiver(mClassicBTReceiver);
            mClassicBTReceiver = null;
        }
    }

    /**
     * Handles the asynchronous result of bindService and rebinds after the service dies.
     */
    private class MelteviaServiceConnection implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.i(TAG, "enter onServiceConnected");
            // The device class is also given the binder through MelteviaDevice.setService, so
            // device objects can make their own calls such as mute().
            mMelteviaService = IMeltevia.Stub.asInterface(service);

            if (mMelteviaService == null) {
                Log.w(TAG, "onServiceConnected(): null meltevia service");
            } else {
                MelteviaDevice.setService(mMelteviaService);
                int state = BluetoothAdapter.STATE_OFF;
                TextView activationView = (TextView) findViewById(R.id.text_activation);
                try {
                    state = mMelteviaService.getState();
                    Log.d(TAG, "onServiceConnected(): state changed to: " + state);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }

                // Both lists are emptied before the state check. A transitional state therefore
                // leaves them empty until its ON or OFF broadcast arrives.
                clearAllDevices();
                // For ON, the lists are filled and the switch is checked; the resulting
                // refreshSwitcher(true) does nothing because the service is already on. States
                // other than ON and OFF change no views, but the switch is still unlocked below.
                if (state == BluetoothAdapter.STATE_ON) {
                    Log.d(TAG, "onServiceConnected(): state is ON, start to update the UI");
                    activationView.setText(getString(R.string.activation_on));
                    getPairedDevicesInfo(null, false);
                    getAvailableDevicesInfo();
                    mSwitchActivation.setChecked(true);
                    mDevicesListViewer.setVisibility(View.VISIBLE);
                    mIntroView.setVisibility(View.GONE);
                    Util.setEverEnabled(MotoSound.this, true);
                    Util.clearNotification(MotoSound.this, Consts.NOTIFICATION_ID_SECOND_BT);
                } else if (state == BluetoothAdapter.STATE_OFF) {
                    Log.d(TAG, "onServiceConnected(): state is OFF, start to update the UI");
                    activationView.setText(getString(R.string.activation_off));
                    mSwitchActivation.setChecked(false);
                    mDevicesListViewer.setVisibility(View.GONE);
                    mIntroView.setVisibility(View.VISIBLE);
                }
                MatrixSummaryProvider.refreshData(MotoSound.this);
                mSwitchActivation.setEnabled(true);
            }
        }

        /**
         * Drops the dead binder everywhere it was handed out, then rebinds at once.
         * activateMelteviaService unbinds the old connection first.
         */
        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.v(TAG, "enter onServiceDisconnected(): trying to connect again");
            mMelteviaService = null;
            MatrixSummaryProvider.refreshData(MotoSound.this);
            MelteviaDevice.setService(mMelteviaService);
            activateMelteviaService();
        }
    }

    /**
     * Second half of enabling. Once classic Bluetooth reports STATE_OFF after enableMeltevia
     * turned it off, the service is enabled and reported as turning on. It also takes over a
     * switch that was started outside this screen.
     */
    private class ClassicBTBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                int preState = intent.getIntExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, -1);
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
                Log.d(TAG, "classic.onReceive(): state changed from [" + preState + "] to [" + state + "] and BLE state is [" + Util.getBLEState() + "]");
                // The flag is cleared before the enable call, so a later OFF broadcast does not
                // enable the service a second time.
                if ((BluetoothAdapter.STATE_OFF == state) && mDisablingClassicBT) {
                    Log.d(TAG, "classic.onReceive(): classic bt is off, start enabling Meltevia");
                    mDisablingClassicBT = false;
                    if (mMelteviaService != null) {
                        try {
                            mMelteviaService.enable();
                            Util.onMelteviaStateChanged(context, BluetoothAdapter.STATE_TURNING_ON);
                        } catch (RemoteException e) {
                            Log.e(TAG, "onReceive: ", e);
                        }
                    } else {
                        Log.d(TAG, "classic.onReceive(): mMelteviaService is null.");
                    }
                    // Returning here means the take-over check below is never run for the same
                    // broadcast.
                    return;
                }
                if (Util.isSwitchingState(context) && !mDisablingClassicBT) {
                    // Switching was started outside this screen; take it over and enable Meltevia.
                    Log.d(TAG, "classic.onReceive(): Take-over from Quick-Settings.");
                    Util.onSwitchingStateChanged(context, false);
                    if (mEnableDialog != null && mEnableDialog.isShowing()) {
                        mEnableDialog.dismiss();
                    }
                    mSwitchActivation.setEnabled(false);
                    // enableMeltevia may itself find classic Bluetooth still on and start the
                    // disable-then-wait sequence again.
                    enableMeltevia();
                } else {
                    Log.d(TAG, "classic.onReceive(): classic BT still not disabled.");
                }
            }
        }
    }

    /**
     * Returns false for null or non-audio devices. As a side effect, a connected non-audio device
     * is disconnected and removed from both lists. Callers in the receiver stop handling the
     * broadcast when it returns false.
     */
    private boolean checkIsBTAudioDevice(MelteviaDevice device) {
        if (device == null) {
            return false;
        }
        boolean isBtAudio = true;
        if (! Util.isBTAudioDevice(getApplicationContext(),
                    device.getAddress(), device.getName())) {
            isBtAudio = false;
            Log.d(TAG, "checkIsBTAudioDevice() : Not a BT audio device.");
            if (device.getConnectionState() == BluetoothProfile.STATE_CONNECTED) {
                Log.d(TAG, "checkIsBTAudioDevice() : disconnect non BT audio device.");
                try {
                    mMelteviaService.disconnect(device);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
            if (mPairedDevices != null && mPairedDevices.contains(device)) {
                mPairedDevices.remove(device);
            }
            if (mAvailableDevices.contains(device)) {
                mAvailableDevices.remove(device);
            }
        }
        return isBtAudio;
    }

    /**
     * Dispatches every registered service action to list, switch, dialog or calibration updates.
     * Any exception thrown while handling one broadcast is caught and printed at the end.
     */
    private class MelteviaBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.d(TAG, "onReceive: enter " + action.toString());
            MelteviaDevice melteviaDev;
            int state;
            int prevstate;
            try {
                if (MelteviaStaticValue.ACTION_STATE_CHANGED.equals(action)) {
                    TextView activationView = (TextView) findViewById(R.id.text_activation);
                    // -1 stays when the extra is missing. Neither the ON nor the OFF branch runs,
                    // but the value is still forwarded to Util.onMelteviaStateChanged.
                    state = -1;
                    try {
                        state = intent.getIntExtra(MelteviaStaticValue.EXTRA_STATE, -1);
                        prevstate = intent.getIntExtra(MelteviaStaticValue.EXTRA_PREVIOUS_STATE, -1);
                        Log.d(TAG, "onReceive(): state changed from " + prevstate + " to: " + state);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Same UI update as onServiceConnected for ON, plus a summary of 0 connected
                    // devices.
                    if (state == BluetoothAdapter.STATE_ON) {
                        Log.d(TAG, "onReceived(): state is ON, start to update the UI");
                        activationView.setText(getString(R.string.activation_on));
                        getPairedDevicesInfo(null, false);
                        getAvailableDevicesInfo();
                        if(mSwitchActivation != null) {
                            mSwitchActivation.setChecked(true);

                            mDevicesListViewer.setVisibility(View.VISIBLE);
                            mIntroView.setVisibility(View.GONE);
                            mSwitchActivation.setEnabled(true);
                        }
                        Util.onSummaryChanged(context, 0);

                        Util.setEverEnabled(context, true);
                        Util.clearNotification(context, Consts.NOTIFICATION_ID_SECOND_BT);
                    } else if (state == BluetoothAdapter.STATE_OFF) {
                        // Classic Bluetooth is turned back on only if enableMeltevia had turned it
                        // off (the resume flag) and airplane mode is off. The flag is cleared
                        // first, so this happens once.
                        if (Util.isResumeClassicBT(context) && !Util.isAirplaneModeOn(context)) {
                            Log.d(TAG, "onReceive(): start to enable classic bluetooth");
                            Util.onResumeClassicBTChanged(context, false);
                            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                            bluetoothAdapter.enable();
                        }
                        activationView.setText(getString(R.string.activation_off));
                        clearAllDevices();
                        if(mSwitchActivation != null) {
                            mSwitchActivation.setChecked(false);
                            mDevicesListViewer.setVisibility(View.GONE);
                            mIntroView.setVisibility(View.VISIBLE);
                            mSwitchActivation.setEnabled(true);
                        }
                        invalidateOptionsMenu();
                        // -1 is the summary value for the off state, next to 0 for "on" and the
                        // connected count sent on connection changes.
                        Util.onSummaryChanged(context, -1);
                    }
                    Util.onMelteviaStateChanged(context, state);
                } else if (MelteviaStaticValue.ACTION_CONNECTION_STATE_CHANGED.equals(action)) {
                    melteviaDev = intent.getParcelableExtra(MelteviaDevice.EXTRA_DEVICE);
                    // Both states default to DISCONNECTED when the extras are missing.
                    state = intent.getIntExtra(MelteviaStaticValue.EXTRA_CONNECTION_STATE, BluetoothProfile.STATE_DISCONNECTED);
                    prevstate = intent.getIntExtra(MelteviaStaticValue.EXTRA_PREVIOUS_CONNECTION_STATE, BluetoothProfile.STATE_DISCONNECTED);
                    Log.v(TAG, "onReceive(): ACTION_CONNECTION_STATE_CHANGED state changed from " + prevstate + " to: " + state);

                    if (!checkIsBTAudioDevice(melteviaDev)) {
                        return;
                    }
                    // A device not yet in the paired list triggers a refetch only when it has
                    // connected, and it is appended explicitly if the service does not list it
                    // yet.
                    if (mPairedDevices.contains(melteviaDev)) {
                        mPairedAdapter.updateDeviceStatus(melteviaDev, state);
                    } else {
                        Log.v(TAG, "The device is not listed in mPairedAdapter.");
                        if (state == BluetoothProfile.STATE_CONNECTED) {
                            Log.v(TAG, "As the state is STATE_CONNECTED, call  getPairedDevicesInfo() to check and add this device.");
                            getPairedDevicesInfo(melteviaDev, true);
                        }
                    }
                    // Only settled states update discovery, the calibrate icon and the summary.
                    // Connecting and disconnecting states only change the row.
                    if (state == BluetoothProfile.STATE_CONNECTED || state == BluetoothProfile.STATE_DISCONNECTED) {
                        refreshDiscoveryState();
                        refreshCalibrateIcon();
                        // Update the summary with the number of connected devices.
                        if (mMelteviaService != null) {
                            try {
                                List<MelteviaDevice> devices = mMelteviaService.getConnectedDevices();
                                if (devices != null) {
                                    Util.onSummaryChanged(context, devices.size());
                                }
                            } catch (RemoteException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                } else if (MelteviaStaticValue.ACTION_DISCOVERY_STARTED.equals(action)) {
                    Log.e(TAG, "onReceive(): discovery started");
                    refreshDiscoveryProgress(true);
                    if (mNoAvailableDevicesTextView.getVisibility() == View.VISIBLE) {
                        mNoAvailableDevicesTextView.setVisibility(View.GONE);
                    }
                } else if (MelteviaStaticValue.ACTION_DISCOVERY_FINISHED.equals(action)) {
                    Log.e(TAG, "onReceive(): discovery finished");
                    refreshDiscoveryProgress(false);
                    if (mAvailableDevices.isEmpty()) {
                        mNoAvailableDevicesTextView.setVisibility(View.VISIBLE);
                    }
                    // Completes the restart requested by getAvailableDevicesInfo while a scan was
                    // running.
                    if (mRestartDiscovery) {
                        mRestartDiscovery = false;
                        startDiscovery();
                    }
                }
                    else if (MelteviaDevice.ACTION_FOUND.equals(action)) {
                        melteviaDev = intent.getParcelableExtra(MelteviaDevice.EXTRA_DEVICE);

                        if (!checkIsBTAudioDevice(melteviaDev)) {
                            return;
                        }
                        // Repeated FOUND broadcasts for the same device, and devices already
                        // paired, are not added again.
                        if (!mAvailableDevices.contains(melteviaDev) && !mPairedDevices.contains(melteviaDev)) {
                            mAvailableDevices.add(melteviaDev);
                            mAvailableListView.getAdapter().notifyDataSetChanged();
                        }
                        Log.d(TAG, "onReceive(): found new device: " + melteviaDev.getName());
                    } else if (MelteviaDevice.ACTION_VOLUME_CHANGED.equals(action)) {
                        Log.v(TAG, "onReceive(): volume changed");

                        // Volume and mute broadcasts only matter while the settings dialog is
                        // visible; otherwise they are dropped.
                        melteviaDev = intent.getParcelableExtra(MelteviaDevice.EXTRA_DEVICE);
                        if (mPairedDeviceFragment != null && mPairedDeviceFragment.getDialog() != null
                                && mPairedDeviceFragment.getDialog().isShowing()) {
                            mPairedDeviceFragment.updateVolume(melteviaDev);
                        }
                    } else if (MelteviaDevice.ACTION_ALIAS_CHANGED.equals(action)) {
                        Log.v(TAG, "onReceive(): alias name changed");
                        // A renamed device needs both lists re-pushed so the new name is shown.
                        updateDevicesLists();
                    } else if (MelteviaDevice.ACTION_CHANNEL_CHANGED.equals(action)) {
                        melteviaDev = intent.getParcelableExtra(MelteviaDevice.EXTRA_DEVICE);
                        Log.d(TAG, "onReceive ACTION_CHANNEL_CHANGED " + Util.getDeviceName(getApplicationContext(), melteviaDev));
                        // A channel change is shown by redrawing the row as connected.
                        mPairedAdapter.updateDeviceStatus(melteviaDev, BluetoothProfile.STATE_CONNECTED);
                    } else if (MelteviaDevice.ACTION_MUTE_STATE_CHANGED.equals(action)) {
                        Log.v(TAG, "onReceive(): mute state changed");

                        melteviaDev = intent.getParcelableExtra(MelteviaDevice.EXTRA_DEVICE);
                        if (mPairedDeviceFragment != null && mPairedDeviceFragment.getDialog() != null
                                && mPairedDeviceFragment.getDialog().isShowing()) {
                            mPairedDeviceFragment.updateVolume(melteviaDev);
                        }
                    } else if (MelteviaDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
                        melteviaDev = intent.getParcelableExtra(MelteviaDevice.EXTRA_DEVICE);

                        // Bond states: 0 none, 1 bonding, 2 bonded
                        int newState = intent.getIntExtra(MelteviaDevice.EXTRA_BOND_STATE, 0);
                        int oldState = intent.getIntExtra(MelteviaDevice.EXTRA_PREVIOUS_BOND_STATE, 0);
                        Log.d(TAG, "onReceive: bond state change " + melteviaDev.getName() + "pre-state:" + oldState + "; new state:" + newState);

                        if (!checkIsBTAudioDevice(melteviaDev)) {
                            return;
                        }
                        // A bonding device has its available row updated with true. A newly bonded
                        // device is removed from the available list and appended to the paired
                        // one, even if the service does not list it as bonded yet.
                        if (newState == MelteviaDevice.BOND_BONDING) {
                            mAvailableAdapter.updateAvailableDeviceStatus(melteviaDev, true);
                        } else if (newState == MelteviaDevice.BOND_BONDED) {
                            if (mAvailableDevices != null) {
                                mAvailableDevices.remove(melteviaDev);
                                mAvailableAdapter.setDeviceInfo(mAvailableDevices);
                                mAvailableListView.getAdapter().notifyDataSetChanged();
                            }
                            getPairedDevicesInfo(melteviaDev, true);
                        } else if (newState == MelteviaDevice.BOND_NONE && (oldState == MelteviaDevice.BOND_BONDED)) {
                            if (mPairedDevices != null) {
                                getPairedDevicesInfo(null, false);

                                mAvailableDevices.add(melteviaDev);
                                mAvailableAdapter.setDeviceInfo(mAvailableDevices);
                                mAvailableListView.getAdapter().notifyDataSetChanged();
                                if (mNoAvailableDevicesTextView.getVisibility() == View.VISIBLE) {
                                    mNoAvailableDevicesTextView.setVisibility(View.GONE);
                                }
                            }
                        } else {
                            mAvailableAdapter.updateAvailableDeviceStatus(melteviaDev, false);
                        }
                    } else if (MelteviaStaticValue.ACTION_CALIBRATION_DEVICE_STARTED.equals(action)) {
                        MelteviaDevice d = intent.getParcelableExtra(MelteviaDevice.EXTRA_DEVICE);
                        Log.d(TAG, "onReceive: com.meltevia.adapter.action.CALIBRATION_DEVICE_STARTED" +
                                Util.getDeviceName(getApplicationContext(), d));
                    } else if (MelteviaStaticValue.ACTION_CALIBRATION_WARM_UP.equals(action)) {
                        Log.d(TAG, "onReceive: com.meltevia.adapter.action.CALIBRATION_WARM_UP");
                    } else if (MelteviaStaticValue.ACTION_CALIBRATION_DEVICE_COMPLETED.equals(action)) {
                        MelteviaDevice d = intent.getParcelableExtra(MelteviaDevice.EXTRA_DEVICE);
                        int calibrationStatus = intent.getIntExtra(MelteviaStaticValue.EXTRA_CALIBRATION_STATUS, MelteviaStaticValue.STATE_CALIBRATION_FAILED);
                        Log.d(TAG, "onReceive: com.meltevia.adapter.action.CALIBRATION_DEVICE_COMPLETED" +
                                Util.getDeviceName(getApplicationContext(), d)
                                + " status:" + calibrationStatus);
                    } else if (MelteviaStaticValue.ACTION_CALIBRATION_FINISHED.equals(action)) {
                        int error = intent.getIntExtra(MelteviaStaticValue.EXTRA_CALIBRATION_ERROR_CODE, MelteviaStaticValue.CALIBRATION_ERROR_NONE);
                        Log.d(TAG, "onReceive: com.meltevia.adapter.action.CALIBRATION_FINISHED state:" + error);
                        // Finishing clears the flag, replaces the progress dialog with the result
                        // dialog and gives up the audio focus taken in startCalibration.
                        mCalibrating = false;
                        showCalibrationFinishedDialig();
                        resumeMusic();
                    } else if (MelteviaStaticValue.ACTION_CALIBRATION_SIGNAL_NOT_FOUND.equals(action)) {
                        Log.d(TAG, "onReceive: com.meltevia.adapter.action.CALIBRATION_SIGNAL_NOT_FOUND");
                    } else if (MelteviaDevice.ACTION_PIN_REQUEST.equals(action)) {
                        Log.d(TAG, "onReceive: " + action.toString());
                        melteviaDev = intent.getParcelableExtra(MelteviaDevice.EXTRA_DEVICE);
                        // Pairing prompts are shown only for audio devices. A PIN request uses the
                        // fixed PIN variant and passkey 0.
                        if (Util.isBTAudioDevice(getApplicationContext(),
                                    melteviaDev.getAddress(), melteviaDev.getName())) {
                            mPinRequestDialog = new MelteviaPairingDialog();
                            mPinRequestDialog.showDialog(mMelteviaService, melteviaDev, Consts.BT_PIN_REQUEST_VARIANT, 0, getFragmentManager());
                        }
                    } else if (MelteviaDevice.ACTION_SSP_REQUEST.equals(action)) {
                        melteviaDev = intent.getParcelableExtra(MelteviaDevice.EXTRA_DEVICE);
                        // Variant and passkey come from the broadcast and default to -1 when
                        // missing.
                        final int type = intent.getIntExtra(MelteviaDevice.EXTRA_PAIRING_VARIANT, -1);
                        final int pass_key = intent.getIntExtra(MelteviaDevice.EXTRA_PASS_KEY, -1);
                        Log.d(TAG, "onReceive ACTION_SSP_REQUEST PAIR TYPE: " + type);
                        if (Util.isBTAudioDevice(getApplicationContext(),
                                    melteviaDev.getAddress(), melteviaDev.getName())) {
                            mSspRequestDialog = new MelteviaPairingDialog();
                            mSspRequestDialog.showDialog(mMelteviaService, melteviaDev, type, pass_key, getFragmentManager());
                        }
                    } else if (MelteviaDevice.ACTION_CATEGORY_CHANGED.equals(action)) {
                        Log.d(TAG, "onReceive ACTION_CATEGORY_CHANGED ");
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
    }

    /**
     * Refetches the bonded list, filters out non-audio devices and redraws both adapters. Unlike
     * getPairedDevicesInfo, it clears the old paired list first, always empties the paired
     * adapter, adds no extra device and leaves header visibility alone.
     */
    private void updateDevicesLists() {
        if (mMelteviaService == null) {
            Log.w(TAG, "updateDevicesLists(): null meltevia service");
            return;
        }
        try {
            if (mPairedDevices != null) {
                mPairedDevices.clear();
            }
            mPairedDevices = mMelteviaService.getBondedDevices();
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (mPairedDevices != null) {
            if (mPairedDevices.size() > 0) {
                Iterator<MelteviaDevice> iterator = mPairedDevices.iterator();
                while (iterator.hasNext()) {
                    MelteviaDevice melteviaDev = iterator.next();
                    if (! Util.isBTAudioDevice(getApplicationContext(),
                                melteviaDev.getAddress(), melteviaDev.getName())) {
                        Log.d(TAG, "getPairedDevicesInfo(): removing non BT audio device [" +  melteviaDev.getName() + "]");
                        iterator.remove();
                    }
                }
            }
            Log.d(TAG, "getPairedDevices(): bonded devices size is: " + mPairedDevices.size());
            PairedAdapter pairedAdapter = (PairedAdapter) mPairedListView.getAdapter();
            pairedAdapter.clearAll();
            pairedAdapter.setDeviceInfo(mPairedDevices);
            pairedAdapter.notifyDataSetChanged();
        }
        if (mAvailableDevices != null) {
            Log.d(TAG, "getAvailableDevices(): size is: " + mAvailableDevices.size());
            mAvailableAdapter = (AvailableAdapter) mAvailableListView.getAdapter();
            mAvailableAdapter.setDeviceInfo(mAvailableDevices);
            mAvailableAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Created as a field while the activity is constructed on the main thread, so it uses the main
     * looper. All retries therefore run on the UI thread, where they may touch views.
     */
    private final Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            Log.d(TAG, "handleMessage(): msg = " + msg.what);
            switch (msg.what) {
                case MSG_REFRESH_SWITCHER:
                    boolean isChecked = msg.arg1 == 1;
                    refreshSwitcher(isChecked);
                    break;
                case MSG_CHANGE_MELTEVIA_STATE:
                    boolean enable = msg.arg1 == 1;
                    changeMelteviaState(enable);
                    break;
                case MSG_START_DISCOVERY:
                    startDiscovery();
                    break;
                case MSG_REFRESH_DISCOVERY:
                    refreshDiscoveryState();
                    break;
                case MSG_ENABLE_MELTEVIA:
                    enableMeltevia();
                    break;
                case MSG_START_CALIBRATION:
                    startCalibration();
                    break;
                case MSG_STOP_CALIBRATION:
                    stopCalibration();
                    break;
                case MSG_SET_AUTOCONNECTION:
                    setAutoConnect();
                    break;
                case MSG_INIT_AUTOCONNECTION:
                    initAutoConnect();
                    break;
                default:
                    Log.w(TAG, "handleMessage(): invalid msg");
                    break;
            }
        }
    };

    /**
     * Has three outcomes. If the service is already on, it only refreshes both lists. If classic
     * Bluetooth is off, it enables the service directly and clears the resume flag. If classic
     * Bluetooth is on, it turns it off, sets the resume flag and leaves the enable to
     * ClassicBTBroadcastReceiver.
     */
    private void enableMeltevia() {
        if (mMelteviaService == null) {
            Log.w(TAG, "enableMeltevia(): meltevia sevice is null");
            mHandler.sendEmptyMessageDelayed(MSG_ENABLE_MELTEVIA, INTERVAL_RECONNECTION);
        } else {
            try {
                if (!mMelteviaService.isEnabled()) {
                    BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                    Log.d(TAG, "enableMeltevia(): BT state is [" + bluetoothAdapter.getState() + "] and BLE state is [" + Util.getBLEState() + "]");
                    if ((bluetoothAdapter != null) && (bluetoothAdapter.getState() == BluetoothAdapter.STATE_OFF)) {
                        Log.d(TAG, "enableMeltevia(): classic bt is OFF, enabling Meltevia directly");
                        mMelteviaService.enable();
                        Util.onMelteviaStateChanged(this, BluetoothAdapter.STATE_TURNING_ON);
                        Util.onResumeClassicBTChanged(this, false);
                    } else {
                        Log.d(TAG, "enableMeltevia(): classic bluetooth is ON, disabling it");
                        mDisablingClassicBT = true;
                        bluetoothAdapter.disable();
                        // The resume flag makes the later STATE_OFF broadcast of the service turn
                        // classic Bluetooth back on.
                        Util.onResumeClassicBTChanged(this, true);
                    }
                } else {
                    Log.d(TAG, "enableMeltevia(): service state is: " + mMelteviaService.getState());
                    getPairedDevicesInfo(null, false);
                    getAvailableDevicesInfo();
                }

            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Takes the connected devices, removes the ones already muted, then mutes every remaining
     * entry from index 2 onward. Example: four unmuted devices leave the first two playing and
     * mute the last two.
     */
    private void muteDevices() {
        if (mMelteviaService == null) {
            Log.w(TAG, "muteDevices(): null meltevia service");
            return;
        }
        try {
            List<MelteviaDevice> deviceList = mMelteviaService.getConnectedDevices();
            List<MelteviaDevice> muteList = mMelteviaService.getMutedDevices();
            if ((deviceList == null) || (muteList == null)) {
                Log.w(TAG, "muteDevices(): invalid device list");
                return;
            }
            deviceList.removeAll(muteList);
            Log.d(TAG, "muteDevices: " + deviceList.size());
            for (int i = 0; i < deviceList.size(); i++) {
                if (i > 1) {
                    deviceList.get(i).mute();
                    Log.d(TAG, "muteDevices: " + Util.getDeviceName(this, deviceList.get(i)) + " muted");
                }
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.main_menu, menu);
        return true;
    }

    @Override
    public boolean onMenuOpened(int featureId, Menu menu) {
        return super.onMenuOpened(featureId, menu);
    }

    /**
     * The menu is rebuilt on every invalidateOptionsMenu call. Group 0 is disabled while the
     * service is unbound or off. Otherwise the stereo item depends on connected speakers, the
     * refresh item on discovery, and the auto-connect title on the stored preference.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        Log.d(TAG, "onPrepareOptionsMenu: enter");
        if (mMelteviaService != null) {
            try {
                if (mMelteviaService.getState() == BluetoothAdapter.STATE_OFF) {
                    menu.setGroupEnabled(0, false);
                } else {
                    menu.setGroupEnabled(0, true);
                    List<MelteviaDevice> conectedDevices = mMelteviaService.getConnectedDevices();
                    MenuItem stereoSystemItem = menu.findItem(R.id.stereoSystem);

                    // Example: two connected devices, one of them a speaker, makes the stereo item
                    // visible. No connected devices, or none that are speakers, hides it.
                    if (conectedDevices != null && conectedDevices.size() > 0) {
                        int numOfSpeaker = 0;
                        for (MelteviaDevice cd : conectedDevices) {
                            // category 1 is a speaker
                            if (cd.getCategory() == MelteviaDevice.CATEGORY_SPEAKER) {
                                numOfSpeaker ++;
                            }
                        }
                        if (numOfSpeaker > 0) {
                            stereoSystemItem.setVisible(true);
                        } else {
                            stereoSystemItem.setVisible(false);
                        }
                    } else {
                        stereoSystemItem.setVisible(false);
                    }

                    if (mMelteviaService.isDiscovering()) {
                        menu.findItem(R.id.refresh).setTitle(R.string.searching);
                        menu.findItem(R.id.refresh).setEnabled(false);
                    } else {
                        menu.findItem(R.id.refresh).setTitle(R.string.discovery);
                        menu.findItem(R.id.refresh).setEnabled(true);
                    }
                }
            } catch (RemoteException e) {
                e.printStackTrace();
                menu.findItem(R.id.calibrate).setVisible(false);
            }

            boolean auto = mPref.getBoolean(Consts.PREF_KEY_AUTO_CONNECT, false);
            if (auto) {
                menu.findItem(R.id.auto_connect).setTitle(R.string.disable_auto_connect);
            } else {
                menu.findItem(R.id.auto_connect).setTitle(R.string.enable_auto_connect);
            }
        } else {
            menu.setGroupEnabled(0, false);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Refresh restarts the scan, auto-connect flips the stored setting, and reset-calibration
     * resets each connected device in turn, logging each result. A null list stops the reset
     * without changes.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.d(TAG, "onOptionsItemSelected: " + item.getItemId());
        switch (item.getItemId()) {
            case R.id.refresh:
                getAvailableDevicesInfo();
                return true;
            case R.id.stereoSystem:
                Intent stereoSystemIntent = new Intent(this, StereoConfigActivity.class);
                startActivity(stereoSystemIntent);
                return true;
            case R.id.auto_connect:
                setAutoConnect();
                return true;
            case R.id.reset_calibration:
                try {
                    List<MelteviaDevice> list = mMelteviaService.getConnectedDevices();
                    if (list == null) {
                        Log.w(TAG, "onOptionsItemSelected(): invalid connected device list");
                        return true;
                    }
                    for (int i = 0; i < list.size(); i++) {
                        boolean ret = mMelteviaService.resetCalibration(list.get(i));
                        Log.d(TAG, "onOptionsItemSelected: reset " + Util.getDeviceName(this, list.get(i)) + " result:" + ret);
                    }
                    invalidateOptionsMenu();
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
                return true;
            case R.id.about:
                Intent aboutIntent = new Intent(this, AboutActivity.class);
                startActivity(aboutIntent);

                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Its single button is labelled cancel and only closes the dialog; calibration is not started
     * from here.
     */
    private void showNotDisturbDialog() {
        Log.d(TAG, "showNotDisturbDialog: enter");

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.calibration_dnd_block_msg);
        builder.setPositiveButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
                Log.d(TAG, "showNotDisturbDialog onClick: Positive button.");
                dialogInterface.cancel();
            }
        });
        mDoNotDisturbDialog = builder.show();
    }

    /**
     * Cannot be dismissed by back or an outside tap, so the user must choose. Start runs
     * calibration and stores the skip choice, which the calibrate icon reads on its next tap.
     */
    private void showCalirationConfirmDialog() {
        Log.d(TAG, "showCalirationConfirmDialog: enter");
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View layout = LayoutInflater.from(this).inflate(R.layout.checkbox_dialog, null);
        final CheckBox dontShowAgain = (CheckBox) layout.findViewById(R.id.skip);
        builder.setCancelable(false);
        builder.setView(layout);
        builder.setTitle(R.string.calibration_confirm_title);
        builder.setPositiveButton(R.string.start, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
                Log.d(TAG, "onClick: Positive button" + dontShowAgain.isChecked());
                startCalibration();
                dialogInterface.cancel();

                SharedPreferences.Editor editor = mPref.edit();
                editor.putBoolean(Consts.PREF_KEY_SHOW_CONFIRM, !dontShowAgain.isChecked());
                editor.apply();
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
                Log.d(TAG, "onClick: Negative button.");
                dialogInterface.cancel();
            }
        });

        mCalibrationConfirmDialog = builder.show();
    }

    private void showMax4DeviceDialog() {
        Log.d(TAG, "showMax4DeviceDialog: enter");
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(true);
        builder.setMessage(R.string.max_4_devices_connected);

        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        mMax4Dailog = builder.show();
    }

    /**
     * The message is chosen by checking 2.4 GHz Wi-Fi first, then a 2.4 GHz hotspot. If neither
     * applies, nothing is shown and mMax1Dailog is not updated. In the Wi-Fi case, the positive
     * button turns Wi-Fi off and then tries the connection right away.
     */
    private void showMax1DeviceDialog(Context context, MelteviaDevice device) {
        Log.d(TAG, "showMax1DeviceDialog: enter");
        final Context contx = context;
        final MelteviaDevice dev = device;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(true);

        View dialog_wifi = getLayoutInflater().inflate(R.layout.dialog_wifi, null);
        final TextView learnMore = (TextView) dialog_wifi.findViewById(R.id.learnmore);
        final TextView content = (TextView) dialog_wifi.findViewById(R.id.dialog_content);
        builder.setView(dialog_wifi);

        if (Util.isWifi24GHZ(contx)) {
            content.setText(R.string.max_1_devices_connected);
            builder.setPositiveButton(R.string.turn_off_wifi, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogInterface, int i) {
                    WifiManager wifi = (WifiManager) contx.getSystemService(WIFI_SERVICE);
                    wifi.setWifiEnabled(false);
                    connectDevice(dev);
                    dialogInterface.dismiss();
                }
            });
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                }
            });
        } else if (Util.isAp24GHZ(contx)) {
            content.setText(R.string.hotspo_limitation);
            builder.setPositiveButton(R.string.show_tether_settings, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogInterface, int i) {
                    Util.showHotSpotSettings(contx);
                    dialogInterface.dismiss();
                }
            });
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                }
            });
        } else {
            Log.e(TAG, "showMax1DeviceDialog: Un-expected case");
            return;
        }
        // The learn-more link opens WifiIntroActivity and adds the hotspot flag when the hotspot
        // case applies.
        learnMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent introIntent = new Intent(contx, WifiIntroActivity.class);
                if (Util.isAp24GHZ(contx)) {
                    introIntent.putExtra(Consts.KEY_HOTSPOT_DIALOG, true);
                }
                startActivity(introIntent);

            }
        });
        mMax1Dailog = builder.show();
    }

    /**
     * Does nothing without at least one connected device, not even show a dialog. Otherwise it
     * requests audio focus, shows the progress dialog, sets mCalibrating, cancels any scan and
     * passes all connected devices to the service.
     */
    private void startCalibration() {
        if (mMelteviaService == null) {
            Log.w(TAG, "startCalibration(): meltevia sevice is null");
            mHandler.sendEmptyMessageDelayed(MSG_START_CALIBRATION, INTERVAL_RECONNECTION);
        } else {
            try {
                List<MelteviaDevice> connectedDevices = mMelteviaService.getConnectedDevices();
                if (connectedDevices != null && connectedDevices.size() > 0) {
                    stopMusic();
                    showCalibrationStartDialog();
                    mCalibrating = true;
                    if (mMelteviaService.isDiscovering()) {
                        mMelteviaService.cancelDiscovery();
                    }
                    mMelteviaService.startCalibration(connectedDevices);

                    //As calibration is started now (from UI)
                    CheckinEventHandler.getInstance().calibrationUsed(getApplicationContext());
                }

            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Only asks the service to cancel. mCalibrating stays set until the calibration-finished
     * broadcast clears it.
     */
    private void stopCalibration() {
        if (mMelteviaService == null) {
            Log.w(TAG, "stopCalibration(): meltevia sevice is null");
            mHandler.sendEmptyMessageDelayed(MSG_STOP_CALIBRATION, INTERVAL_RECONNECTION);
        } else {
            try {
                Log.d(TAG, "stopCalibration: cancelCalibration");
                mMelteviaService.cancelCalibration();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Cannot be dismissed by back or an outside tap, so calibration ends only through its cancel
     * button or the finished broadcast. The cancel button also stops the video, which plays on the
     * dialog's TextureView through the listener kept in a field.
     */
    private void showCalibrationStartDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        View dialog_calibration = getLayoutInflater().inflate(R.layout.dialog_calibration, null);
        builder.setView(dialog_calibration);

        View placeholder = dialog_calibration.findViewById(R.id.placeholder);
        TextureView video = (TextureView)dialog_calibration.findViewById(R.id.calibrationVideo);
        mTransitionVideoListener = new VideoListener(getApplicationContext(), video, R.raw.mba_calibration_process, true, 1);
        mTransitionVideoListener.setPlaceholder(placeholder);

        builder.setTitle(R.string.calibration_start_title);
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
                Log.d(TAG, "onClick: Negative button.");
                stopCalibration();
                dialogInterface.cancel();
                mTransitionVideoListener.stopVideo();
            }
        });

        mCalibrationDialog = builder.create();
        mCalibrationDialog.show();
    }

    /**
     * Stops the progress video and closes the progress dialog before showing the result. The OK
     * button rebuilds the menu.
     */
    private void showCalibrationFinishedDialig() {
        Log.d(TAG, "showCalibrationFinishedDialig: enter");
        if (mTransitionVideoListener != null) {
            mTransitionVideoListener.stopVideo();
        }
        if (mCalibrationDialog != null && mCalibrationDialog.isShowing()) {
            mCalibrationDialog.cancel();
            mCalibrationDialog = null;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.calibration_finish_title);
        builder.setMessage(R.string.calibration_finish_msg);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
                Log.d(TAG, "showCalibrationFinishedDialig onClick: Positive button.");
                dialogInterface.cancel();
                invalidateOptionsMenu();
            }
        });
        mCalibrationFinishDialog = builder.show();
    }

    /**
     * Flips the stored setting and pushes the new value to the service. Example: stored false
     * sends true and stores true. The preference is written even if the remote call throws.
     */
    private void setAutoConnect() {
        if (mMelteviaService == null) {
            Log.w(TAG, "setAutoConnect(): meltevia sevice is null");
            mHandler.sendEmptyMessageDelayed(MSG_SET_AUTOCONNECTION, INTERVAL_RECONNECTION);
        } else {
            boolean auto = mPref.getBoolean(Consts.PREF_KEY_AUTO_CONNECT, false);
            try {
                mMelteviaService.setAutoConnect(!auto);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            SharedPreferences.Editor editor = mPref.edit();
            editor.putBoolean(Consts.PREF_KEY_AUTO_CONNECT, !auto);
            editor.apply();
        }
    }

    /**
     * Pushes the stored value to the service unchanged, without flipping it.
     */
    private void initAutoConnect() {
        if (mMelteviaService == null) {
            Log.w(TAG, "initAutoConnect(): meltevia sevice is null");
            mHandler.sendEmptyMessageDelayed(MSG_INIT_AUTOCONNECTION, INTERVAL_RECONNECTION);
        } else {
            boolean auto = mPref.getBoolean(Consts.PREF_KEY_AUTO_CONNECT, false);
            try {
                mMelteviaService.setAutoConnect(auto);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Gives up the focus requested in stopMusic, so other players may take it back.
     */
    private void resumeMusic() {
        AudioManager am = (AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        am.abandonAudioFocus(this);
    }

    /**
     * Requests lasting music focus so other players are told to stop during calibration.
     */
    private void stopMusic() {
        AudioManager am = (AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        am.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
    }

    /**
     * Uses INVISIBLE rather than GONE, so the icon keeps its space in the layout. A failed remote
     * call leaves the visibility as it was.
     */
    private void refreshCalibrateIcon() {
        Log.d(TAG, "refreshCalibrateIcon: ");
        if (mMelteviaService == null) {
            return;
        }
        try {
            List<MelteviaDevice> list = mMelteviaService.getConnectedDevices();
            // Calibration needs at least two connected devices
            if (list == null || list.size() < 2) {
                mCalibrate.setVisibility(View.INVISIBLE);
            } else {
                mCalibrate.setVisibility(View.VISIBLE);
            }
        } catch (RemoteException e) {
            Log.e(TAG, "refreshCalibrateIcon: ", e);
        }
    }
}
