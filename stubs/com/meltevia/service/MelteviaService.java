/*
 * Stand-in for the wireless audio service (component com.meltevia.service/.MelteviaService), a
 * separate service on the phone that drives the radio and the speakers; it is a host this project
 * does not hold. The tests and the start register remoteBinder() with Robolectric as the binder
 * for that component, so the app reaches it through IMeltevia.Stub.asInterface's Proxy and every
 * call is parceled both ways. It keeps per device the bond and connection state, alias, category,
 * channels, volume, mute state and calibration, and sends the com.meltevia.* broadcasts that the
 * app's receivers read, to the given context on the main looper. Its devices in range come from
 * its caller; none are built in. Calls that nothing in the app makes answer a plain failure value.
 */
package com.meltevia.service;

import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;
import android.os.SystemClock;

import com.meltevia.shared.IMeltevia;
import com.meltevia.shared.IMelteviaListener;
import com.meltevia.shared.MelteviaDevice;
import com.meltevia.shared.MelteviaStaticValue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MelteviaService extends IMeltevia.Stub {
    /** Milliseconds between the steps of a state change, a discovery or a calibration. */
    public static final long STEP_MS = 200;
    public static final long DISCOVERY_MS = 2000;

    /** One device in range, as the caller describes it, with the state the service keeps. */
    public static class Device {
        public final String address;
        public final String name;
        public final boolean hfp;
        /** A PIN the device asks for when bonding, or null. */
        public String pin;
        /** An SSP pairing variant the device asks for when bonding (-1 for none), and its passkey. */
        public int sspVariant = -1;
        public int passkey;
        public String alias;
        public int category;
        public int bond = MelteviaDevice.BOND_NONE;
        public int connection = MelteviaStaticValue.STATE_DISCONNECTED;
        public int channels = MelteviaDevice.CHANNEL_STEREO;
        public int volume = 50;
        public int mute = MelteviaDevice.MUTE_NONE;
        public boolean calibrated;

        Device(String address, String name, int category, boolean hfp) {
            this.address = address;
            this.name = name;
            this.category = category;
            this.hfp = hfp;
        }
    }

    private final Context mContext;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Map<String, Device> mDevices = new LinkedHashMap<>();
    private final List<IMelteviaListener> mListeners = new ArrayList<>();
    private final Object mDiscoveryToken = new Object();
    private final Object mCalibrationToken = new Object();
    private int mState = MelteviaStaticValue.STATE_OFF;
    private boolean mDiscovering;
    private boolean mCalibrating;
    public boolean autoConnect;

    public MelteviaService(Context context) {
        mContext = context;
    }

    /** Puts a device in range. */
    public Device addDevice(String address, String name, int category, boolean hfp) {
        Device device = new Device(address, name, category, hfp);
        mDevices.put(address.toLowerCase(), device);
        return device;
    }

    public Device device(String address) {
        return address == null ? null : mDevices.get(address.toLowerCase());
    }

    /** A plain binder whose transact() hands each parcel to this service, as across processes. */
    public IBinder remoteBinder() {
        return new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                    throws RemoteException {
                return MelteviaService.this.transact(code, data, reply, flags);
            }
        };
    }

    private Device find(MelteviaDevice device) {
        return device == null ? null : device(device.getAddress());
    }

    private Intent intent(String action, Device device) {
        Intent intent = new Intent(action);
        if (device != null) {
            intent.putExtra(MelteviaDevice.EXTRA_DEVICE, new MelteviaDevice(device.address));
        }
        return intent;
    }

    private void send(Intent intent) {
        mContext.sendBroadcast(intent);
    }

    private void later(long delay, Object token, Runnable step) {
        mHandler.postAtTime(step, token, SystemClock.uptimeMillis() + delay);
    }

    private void setState(int state) {
        int previous = mState;
        mState = state;
        send(new Intent(MelteviaStaticValue.ACTION_STATE_CHANGED)
                .putExtra(MelteviaStaticValue.EXTRA_STATE, state)
                .putExtra(MelteviaStaticValue.EXTRA_PREVIOUS_STATE, previous));
        for (IMelteviaListener listener : new ArrayList<>(mListeners)) {
            try {
                listener.onStateChanged(state);
            } catch (RemoteException e) {
                mListeners.remove(listener);
            }
        }
    }

    private void setBond(Device device, int bond) {
        int previous = device.bond;
        device.bond = bond;
        send(intent(MelteviaDevice.ACTION_BOND_STATE_CHANGED, device)
                .putExtra(MelteviaDevice.EXTRA_BOND_STATE, bond)
                .putExtra(MelteviaDevice.EXTRA_PREVIOUS_BOND_STATE, previous));
    }

    private void setConnection(Device device, int connection) {
        int previous = device.connection;
        device.connection = connection;
        send(intent(MelteviaStaticValue.ACTION_CONNECTION_STATE_CHANGED, device)
                .putExtra(MelteviaStaticValue.EXTRA_CONNECTION_STATE, connection)
                .putExtra(MelteviaStaticValue.EXTRA_PREVIOUS_CONNECTION_STATE, previous));
    }

    private List<Device> connected() {
        List<Device> list = new ArrayList<>();
        for (Device device : mDevices.values()) {
            if (device.connection == MelteviaStaticValue.STATE_CONNECTED) {
                list.add(device);
            }
        }
        return list;
    }

    private List<MelteviaDevice> parcelables(List<Device> devices) {
        List<MelteviaDevice> list = new ArrayList<>();
        for (Device device : devices) {
            list.add(new MelteviaDevice(device.address));
        }
        return list;
    }

    private void connectBonded(final Device device) {
        setConnection(device, MelteviaStaticValue.STATE_CONNECTING);
        later(STEP_MS, device, new Runnable() {
            public void run() {
                if (device.bond == MelteviaDevice.BOND_BONDED && mState == MelteviaStaticValue.STATE_ON) {
                    setConnection(device, MelteviaStaticValue.STATE_CONNECTED);
                }
            }
        });
    }

    private void bonded(Device device, boolean accepted) {
        if (device == null || device.bond != MelteviaDevice.BOND_BONDING) {
            return;
        }
        setBond(device, accepted ? MelteviaDevice.BOND_BONDED : MelteviaDevice.BOND_NONE);
        if (accepted) {
            connectBonded(device);
        }
    }

    @Override
    public void registerListener(IMelteviaListener listener) {
        if (listener != null) {
            mListeners.add(listener);
        }
    }

    @Override
    public void unregisterListener(IMelteviaListener listener) {
        for (IMelteviaListener registered : new ArrayList<>(mListeners)) {
            if (listener != null && registered.asBinder() == listener.asBinder()) {
                mListeners.remove(registered);
            }
        }
    }

    @Override
    public void handleBluetoothStateChanged(int newState) {
    }

    @Override
    public boolean isEnabled() {
        return mState == MelteviaStaticValue.STATE_ON;
    }

    @Override
    public boolean isBusy() {
        return false;
    }

    @Override
    public boolean enable() {
        if (mState != MelteviaStaticValue.STATE_OFF) {
            return false;
        }
        setState(MelteviaStaticValue.STATE_TURNING_ON);
        later(STEP_MS, this, new Runnable() {
            public void run() {
                setState(MelteviaStaticValue.STATE_ON);
            }
        });
        return true;
    }

    @Override
    public boolean disable() {
        if (mState != MelteviaStaticValue.STATE_ON) {
            return false;
        }
        setState(MelteviaStaticValue.STATE_TURNING_OFF);
        cancelDiscovery();
        cancelCalibration();
        for (Device device : connected()) {
            setConnection(device, MelteviaStaticValue.STATE_DISCONNECTED);
        }
        later(STEP_MS, this, new Runnable() {
            public void run() {
                setState(MelteviaStaticValue.STATE_OFF);
            }
        });
        return true;
    }

    @Override
    public int getState() {
        return mState;
    }

    @Override
    public boolean isDiscovering() {
        return mDiscovering;
    }

    @Override
    public boolean startDiscovery() {
        if (mState != MelteviaStaticValue.STATE_ON || mDiscovering) {
            return false;
        }
        mDiscovering = true;
        send(new Intent(MelteviaStaticValue.ACTION_DISCOVERY_STARTED));
        long delay = STEP_MS;
        for (final Device device : mDevices.values()) {
            if (device.bond == MelteviaDevice.BOND_NONE) {
                later(delay, mDiscoveryToken, new Runnable() {
                    public void run() {
                        send(intent(MelteviaDevice.ACTION_FOUND, device));
                    }
                });
                delay += STEP_MS;
            }
        }
        later(DISCOVERY_MS, mDiscoveryToken, new Runnable() {
            public void run() {
                cancelDiscovery();
            }
        });
        return true;
    }

    @Override
    public boolean cancelDiscovery() {
        if (mDiscovering) {
            mHandler.removeCallbacksAndMessages(mDiscoveryToken);
            mDiscovering = false;
            send(new Intent(MelteviaStaticValue.ACTION_DISCOVERY_FINISHED));
        }
        return true;
    }

    @Override
    public List<MelteviaDevice> getBondedDevices() {
        List<Device> bonded = new ArrayList<>();
        for (Device device : mDevices.values()) {
            if (device.bond == MelteviaDevice.BOND_BONDED) {
                bonded.add(device);
            }
        }
        return parcelables(bonded);
    }

    @Override
    public boolean removeBond(MelteviaDevice melteviaDevice) {
        Device device = find(melteviaDevice);
        if (device == null || device.bond != MelteviaDevice.BOND_BONDED) {
            return false;
        }
        mHandler.removeCallbacksAndMessages(device);
        if (device.connection != MelteviaStaticValue.STATE_DISCONNECTED) {
            setConnection(device, MelteviaStaticValue.STATE_DISCONNECTED);
        }
        setBond(device, MelteviaDevice.BOND_NONE);
        return true;
    }

    @Override
    public MelteviaDevice getRemoteDevice(String address) {
        return null;
    }

    @Override
    public boolean connect(MelteviaDevice melteviaDevice) {
        Device device = find(melteviaDevice);
        if (device == null || mState != MelteviaStaticValue.STATE_ON
                || device.connection != MelteviaStaticValue.STATE_DISCONNECTED
                || connected().size() >= 4) {
            return false;
        }
        if (device.bond == MelteviaDevice.BOND_BONDED) {
            connectBonded(device);
        } else if (device.bond == MelteviaDevice.BOND_NONE) {
            setBond(device, MelteviaDevice.BOND_BONDING);
            if (device.pin != null) {
                send(intent(MelteviaDevice.ACTION_PIN_REQUEST, device));
            } else if (device.sspVariant >= 0) {
                send(intent(MelteviaDevice.ACTION_SSP_REQUEST, device)
                        .putExtra(MelteviaDevice.EXTRA_PAIRING_VARIANT, device.sspVariant)
                        .putExtra(MelteviaDevice.EXTRA_PASS_KEY, device.passkey));
            } else {
                final Device bonding = device;
                later(STEP_MS, device, new Runnable() {
                    public void run() {
                        bonded(bonding, true);
                    }
                });
            }
        }
        return true;
    }

    @Override
    public boolean disconnect(MelteviaDevice melteviaDevice) {
        final Device device = find(melteviaDevice);
        if (device == null || device.connection != MelteviaStaticValue.STATE_CONNECTED) {
            return false;
        }
        setConnection(device, MelteviaStaticValue.STATE_DISCONNECTING);
        later(STEP_MS, device, new Runnable() {
            public void run() {
                setConnection(device, MelteviaStaticValue.STATE_DISCONNECTED);
            }
        });
        return true;
    }

    @Override
    public boolean sspReplyDevice(MelteviaDevice melteviaDevice, int varient, boolean accept,
            int passkey) {
        Device device = find(melteviaDevice);
        if (device == null || device.bond != MelteviaDevice.BOND_BONDING) {
            return false;
        }
        boolean match = varient != MelteviaDevice.BT_SSP_VARIANT_PASSKEY_ENTRY
                || passkey == device.passkey;
        bonded(device, accept && match);
        return true;
    }

    @Override
    public boolean setDevicePin(MelteviaDevice melteviaDevice, byte[] pin) {
        Device device = find(melteviaDevice);
        if (device == null || device.bond != MelteviaDevice.BOND_BONDING || device.pin == null) {
            return false;
        }
        bonded(device, Arrays.equals(pin, device.pin.getBytes()));
        return true;
    }

    @Override
    public boolean setDiscoverable(boolean enabled) {
        return false;
    }

    @Override
    public boolean setAutoConnect(boolean autoConnect) {
        this.autoConnect = autoConnect;
        return true;
    }

    @Override
    public boolean setMaximumDevices(int maximum) {
        return false;
    }

    @Override
    public List<MelteviaDevice> getConnectedDevices() {
        return parcelables(connected());
    }

    @Override
    public List<MelteviaDevice> getDevicesMatchingConnectionStates(int[] states) {
        return null;
    }

    @Override
    public boolean connectHfp(MelteviaDevice device) {
        return false;
    }

    @Override
    public boolean disconnectHfp(MelteviaDevice device) {
        return false;
    }

    @Override
    public MelteviaDevice getHfpConnectedDevice() {
        return null;
    }

    @Override
    public List<MelteviaDevice> getHfpSupportedDevices() {
        return null;
    }

    @Override
    public boolean isTapPlaying(MelteviaDevice device) {
        return false;
    }

    @Override
    public List<MelteviaDevice> getDevicesToCalibrate() {
        return null;
    }

    @Override
    public boolean startCalibration(List<MelteviaDevice> devices) {
        if (devices == null || devices.isEmpty() || mCalibrating) {
            return false;
        }
        mCalibrating = true;
        send(new Intent(MelteviaStaticValue.ACTION_CALIBRATION_WARM_UP));
        long delay = STEP_MS;
        for (MelteviaDevice melteviaDevice : devices) {
            final Device device = find(melteviaDevice);
            if (device == null) {
                continue;
            }
            later(delay, mCalibrationToken, new Runnable() {
                public void run() {
                    send(intent(MelteviaStaticValue.ACTION_CALIBRATION_DEVICE_STARTED, device));
                }
            });
            later(delay + STEP_MS, mCalibrationToken, new Runnable() {
                public void run() {
                    device.calibrated = true;
                    send(intent(MelteviaStaticValue.ACTION_CALIBRATION_DEVICE_COMPLETED, device)
                            .putExtra(MelteviaStaticValue.EXTRA_CALIBRATION_STATUS,
                                    MelteviaStaticValue.STATE_CALIBRATION_SUCCEEDED));
                }
            });
            delay += 2 * STEP_MS;
        }
        later(delay, mCalibrationToken, new Runnable() {
            public void run() {
                finishCalibration(MelteviaStaticValue.CALIBRATION_ERROR_NONE);
            }
        });
        return true;
    }

    private void finishCalibration(int error) {
        mCalibrating = false;
        send(new Intent(MelteviaStaticValue.ACTION_CALIBRATION_FINISHED)
                .putExtra(MelteviaStaticValue.EXTRA_CALIBRATION_ERROR_CODE, error));
    }

    @Override
    public boolean cancelCalibration() {
        if (!mCalibrating) {
            return false;
        }
        mHandler.removeCallbacksAndMessages(mCalibrationToken);
        finishCalibration(MelteviaStaticValue.CALIBRATION_ERROR_CANCELLED_BY_USER);
        return true;
    }

    @Override
    public boolean resetCalibration(MelteviaDevice melteviaDevice) {
        Device device = find(melteviaDevice);
        if (device == null || device.connection != MelteviaStaticValue.STATE_CONNECTED) {
            return false;
        }
        device.calibrated = false;
        return true;
    }

    @Override
    public List<MelteviaDevice> getMutedDevices() {
        List<Device> muted = new ArrayList<>();
        for (Device device : connected()) {
            if (device.mute != MelteviaDevice.MUTE_NONE) {
                muted.add(device);
            }
        }
        return parcelables(muted);
    }

    @Override
    public String getDeviceName(MelteviaDevice melteviaDevice) {
        Device device = find(melteviaDevice);
        return device == null ? null : device.name;
    }

    @Override
    public String getDeviceAlias(MelteviaDevice melteviaDevice) {
        Device device = find(melteviaDevice);
        return device == null ? null : device.alias;
    }

    @Override
    public boolean setDeviceAlias(MelteviaDevice melteviaDevice, String alias) {
        Device device = find(melteviaDevice);
        if (device == null) {
            return false;
        }
        device.alias = alias;
        send(intent(MelteviaDevice.ACTION_ALIAS_CHANGED, device)
                .putExtra(MelteviaDevice.EXTRA_ALIAS, alias));
        return true;
    }

    @Override
    public int getDeviceBondState(MelteviaDevice melteviaDevice) {
        Device device = find(melteviaDevice);
        return device == null ? MelteviaDevice.MELTEVIA_ERROR : device.bond;
    }

    @Override
    public int getDeviceA2dpSupport(MelteviaDevice melteviaDevice) {
        return MelteviaDevice.MELTEVIA_ERROR;
    }

    @Override
    public int getDeviceHfpSupport(MelteviaDevice melteviaDevice) {
        Device device = find(melteviaDevice);
        if (device == null) {
            return MelteviaDevice.MELTEVIA_ERROR;
        }
        return device.hfp ? MelteviaDevice.PROFILE_SUPPORTED : MelteviaDevice.PROFILE_NOT_SUPPORTED;
    }

    @Override
    public int getDeviceConnectionState(MelteviaDevice melteviaDevice) {
        Device device = find(melteviaDevice);
        return device == null ? MelteviaDevice.MELTEVIA_ERROR : device.connection;
    }

    @Override
    public int getDeviceCategory(MelteviaDevice melteviaDevice) {
        Device device = find(melteviaDevice);
        return device == null ? MelteviaDevice.MELTEVIA_ERROR : device.category;
    }

    @Override
    public boolean setDeviceCategory(MelteviaDevice melteviaDevice, int category) {
        Device device = find(melteviaDevice);
        if (device == null) {
            return false;
        }
        device.category = category;
        send(intent(MelteviaDevice.ACTION_CATEGORY_CHANGED, device)
                .putExtra(MelteviaDevice.EXTRA_CATEGORY, category));
        return true;
    }

    @Override
    public int getDeviceChannels(MelteviaDevice melteviaDevice) {
        Device device = find(melteviaDevice);
        return device == null ? MelteviaDevice.MELTEVIA_ERROR : device.channels;
    }

    @Override
    public boolean setDeviceChannels(MelteviaDevice melteviaDevice, int channels) {
        Device device = find(melteviaDevice);
        if (device == null) {
            return false;
        }
        device.channels = channels;
        send(intent(MelteviaDevice.ACTION_CHANNEL_CHANGED, device)
                .putExtra(MelteviaDevice.EXTRA_CHANNEL, channels));
        return true;
    }

    @Override
    public int getDeviceVolume(MelteviaDevice melteviaDevice) {
        Device device = find(melteviaDevice);
        return device == null ? MelteviaDevice.MELTEVIA_ERROR : device.volume;
    }

    @Override
    public boolean setDeviceVolume(MelteviaDevice melteviaDevice, int volume) {
        Device device = find(melteviaDevice);
        if (device == null) {
            return false;
        }
        device.volume = Math.max(MelteviaDevice.MIN_VOLUME, Math.min(MelteviaDevice.MAX_VOLUME, volume));
        send(intent(MelteviaDevice.ACTION_VOLUME_CHANGED, device)
                .putExtra(MelteviaDevice.EXTRA_VOLUME, device.volume));
        return true;
    }

    @Override
    public int getDeviceMuteState(MelteviaDevice melteviaDevice) {
        Device device = find(melteviaDevice);
        return device == null ? MelteviaDevice.MELTEVIA_ERROR : device.mute;
    }

    /** Sets a device's mute state; MUTE_OUT_OF_RANGE is what the radio reports on its own. */
    public boolean setMute(Device device, int mute) {
        if (device == null || device.connection != MelteviaStaticValue.STATE_CONNECTED) {
            return false;
        }
        device.mute = mute;
        send(intent(MelteviaDevice.ACTION_MUTE_STATE_CHANGED, device)
                .putExtra(MelteviaDevice.EXTRA_MUTE_STATE, mute));
        return true;
    }

    @Override
    public boolean muteDevice(MelteviaDevice melteviaDevice) {
        return setMute(find(melteviaDevice), MelteviaDevice.MUTE_MUTED);
    }

    @Override
    public boolean unmuteDevice(MelteviaDevice melteviaDevice) {
        return setMute(find(melteviaDevice), MelteviaDevice.MUTE_NONE);
    }

    @Override
    public boolean signalStrengthRefreshDevice(MelteviaDevice device) {
        return false;
    }
}
