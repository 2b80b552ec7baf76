package com.meltevia.shared;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A parcelable handle identified only by its address; every operation forwards to the static
 * service. Each call catches any exception, including an unset service, and returns a failure
 * value: null for strings, false for booleans, MELTEVIA_ERROR for ints.
 */
public class MelteviaDevice implements Parcelable {
    // Meltevia Error code
    public static final int MELTEVIA_ERROR = -1;

    // *** MelteviaDevice creation section

    private static IMeltevia mService;

    /**
     * Must be called before any other API is used.
     */
    public static void setService(IMeltevia service) {
        // Static and shared by all instances. Until this is set, every call fails and returns its
        // failure value rather than throwing.
        mService = service;
    }

    // *** Intent and Intent extra section

    /**
     * Intent to broadcast a discovered device.
     */
    public static final String ACTION_FOUND
            = "com.meltevia.device.action.FOUND";

    /**
     * Intent to broadcast the toggling of the bond state of a
     * device.
     */
    public static final String ACTION_BOND_STATE_CHANGED
            = "com.meltevia.device.action.BOND_STATE_CHANGED";

    /**
     * Intent to broadcast the availability of a new alias for a
     * device.
     */
    public static final String ACTION_ALIAS_CHANGED
            = "com.meltevia.device.action.ALIAS_CHANGED";

    /**
     * Intent to broadcast the availability of a new category for a
     * device.
     */
    public static final String ACTION_CATEGORY_CHANGED
            = "com.meltevia.device.action.CATEGORY_CHANGED";

    /**
     * Intent to broadcast a new channel for a device.
     */
    public static final String ACTION_CHANNEL_CHANGED
            = "com.meltevia.device.action.CHANNEL_CHANGED";

    /**
     * Intent to broadcast a new volume for a device.
     */
    public static final String ACTION_VOLUME_CHANGED
            = "com.meltevia.device.action.VOLUME_CHANGED";

    /**
     * Intent to broadcast a new mute state for a device.
     */
    public static final String ACTION_MUTE_STATE_CHANGED
            = "com.meltevia.device.action.MUTE_STATE_CHANGED";

    /**
     * Intent to broadcast signal strength of a device.
     */
    public static final String ACTION_SIGNAL_STRENGTH
            = "com.meltevia.device.action.SIGNAL_STRENGTH";

    /**
     * Intent to request a confirmation for SSP pairing.
     */
    public static final String ACTION_SSP_REQUEST =
            "com.meltevia.device.action.SSP_REQUEST";

    /**
     * Intent to request a PIN code for pairing.
     */
    public static final String ACTION_PIN_REQUEST =
            "com.meltevia.adapter.action.PIN_REQUEST";

    /**
     * Used as a Parcelable {@link MelteviaDevice} extra field.
     */
    public static final String EXTRA_DEVICE
            = "com.meltevia.device.extra.DEVICE";

    /**
     * Used as a String extra field in
     * {@link #ACTION_ALIAS_CHANGED} intent.
     */
    public static final String EXTRA_ALIAS
            = "com.meltevia.device.extra.ALIAS";

    /**
     * Used as an int extra field in
     * {@link #ACTION_BOND_STATE_CHANGED} intent.
     * Possible states:
     *    BOND_NONE
     *    BOND_BONDING
     *    BOND_BONDED
     */
    public static final String EXTRA_BOND_STATE
            = "com.meltevia.device.extra.BOND_STATE";

    /**
     * Used as an int extra field in
     * {@link #ACTION_BOND_STATE_CHANGED} intent.
     * Contains the previous bond state when state changes.
     */
    public static final String EXTRA_PREVIOUS_BOND_STATE
            = "com.meltevia.device.extra.PREVIOUS_BOND_STATE";

    /**
     * Used as a class of device extra field.
     */
    public static final String EXTRA_COD
            = "com.meltevia.device.extra.COD";

    /**
     * Used as an int extra field in
     * {@link #ACTION_CATEGORY_CHANGED} intent.
     * Possible categories: the CATEGORY_ values.
     */
    public static final String EXTRA_CATEGORY
            = "com.meltevia.device.extra.CATEGORY";

    /**
     * Used as an int extra field in
     * {@link #ACTION_CHANNEL_CHANGED} intent.
     * Possible channels:
     *    CHANNEL_STEREO
     *    CHANNEL_LEFT
     *    CHANNEL_RIGHT
     */
    public static final String EXTRA_CHANNEL
            = "com.meltevia.device.extra.CHANNEL";

    /**
     * Used as an int extra field in
     * {@link #ACTION_VOLUME_CHANGED} intent.
     * Possible volumes:
     *    MIN_VOLUME to MAX_VOLUME extremes
     */
    public static final String EXTRA_VOLUME
            = "com.meltevia.device.extra.VOLUME";

    /**
     * Used as an int extra field in
     * {@link #ACTION_MUTE_STATE_CHANGED} intent.
     * Possible mute states:
     *    MUTE_MUTED
     *    MUTE_OUT_OF_RANGE
     *    MUTE_NONE
     */
    public static final String EXTRA_MUTE_STATE
            = "com.meltevia.device.extra.MUTE_STATE";

    /**
     * Used as an int extra field in
     * {@link #ACTION_SIGNAL_STRENGTH} intent.
     * Possible signal strengths:
     *    SIGNAL_STRENGTH_HIGH
     *    SIGNAL_STRENGTH_MEDIUM
     *    SIGNAL_STRENGTH_LOW
     */
    public static final String EXTRA_SIGNAL_STRENGTH
            = "com.meltevia.device.extra.SIGNAL_STRENGTH";

    /**
     * Used as an int extra field in
     * {@link #ACTION_SSP_REQUEST} intent.
     * Possible pairing variant:
     *    BT_SSP_VARIANT_PASSKEY_CONFIRMATION
     *    BT_SSP_VARIANT_PASSKEY_ENTRY
     *    BT_SSP_VARIANT_CONSENT
     *    BT_SSP_VARIANT_PASSKEY_NOTIFICATION
     */
    public static final String EXTRA_PAIRING_VARIANT
            = "com.meltevia.device.extra.PAIRING_VARIANT";

    /**
     * Used as an extra field in
     * {@link #ACTION_SSP_REQUEST} intent.
     * Contains the pass key to show at the UI.
     */
    public static final String EXTRA_PASS_KEY
            = "com.meltevia.extra.PASS_KEY";

    // Pairing variants
    public static final int BT_SSP_VARIANT_PASSKEY_CONFIRMATION  = 0;
    public static final int BT_SSP_VARIANT_PASSKEY_ENTRY         = 1;
    public static final int BT_SSP_VARIANT_CONSENT               = 2;
    public static final int BT_SSP_VARIANT_PASSKEY_NOTIFICATION  = 3;

    // Volume constants
    public static final int MAX_VOLUME = 100;
    public static final int MIN_VOLUME = 0;

    // Volume states
    public static final int MUTE_NONE         = 0;
    public static final int MUTE_MUTED        = 1;
    public static final int MUTE_OUT_OF_RANGE = 2;

    // Signal stength values
    public static final int SIGNAL_STRENGTH_HIGH = 0;
    public static final int SIGNAL_STRENGTH_MEDIUM = 1;
    public static final int SIGNAL_STRENGTH_LOW = 2;

    // Categories
    public static final int CATEGORY_EARPHONE = 0;
    public static final int CATEGORY_SPEAKER = 1;
    public static final int CATEGORY_COMPUTER = 2;
    public static final int CATEGORY_PHONE = 3;
    public static final int CATEGORY_NETWORK = 4;
    public static final int CATEGORY_PERIPHERAL = 5;
    public static final int CATEGORY_IMAGING = 6;
    public static final int CATEGORY_WEARABLE = 7;
    public static final int CATEGORY_TOY = 8;
    public static final int CATEGORY_MISCELLANEOUS = 9;
    public static final int CATEGORY_UNCATEGORIZED = 10;

    // Channels
    public static final int CHANNEL_STEREO = 0;
    public static final int CHANNEL_LEFT = 1;
    public static final int CHANNEL_RIGHT = 2;

    // Profile support status
    public static final int PROFILE_SUPPORTED = 0;
    public static final int PROFILE_NOT_SUPPORTED = 1;
    public static final int PROFILE_UNKNOWN_STATUS = 2;


    // *** Bond States ***

    /**
     * Indicates the remote device is not bonded.
     */
    public static final int BOND_NONE                            = 0x0;

    /**
     * Indicates bonding/pairing is in progress with the remote
     * device.
     */
    public static final int BOND_BONDING                         = 0x1;

    /**
     * Indicates the remote device is bonded: paired.
     */
    public static final int BOND_BONDED                          = 0x2;


    // Address of the device
    protected final String address;

    /**
     * Create a new MelteviaDevice object with the specified address.
     */
    public MelteviaDevice(String address) {
        // The address is the device's only state. It is what gets parceled and what equals
        // compares.
        this.address = address;
    }

    /**
     * Addresses compare case-insensitively, so "AA:01" equals "aa:01". Any object that is not a
     * MelteviaDevice, including null, is unequal.
     */
    public boolean equals(Object o) {
        if (o instanceof MelteviaDevice) {
            MelteviaDevice melteviaDevice = (MelteviaDevice)o;
            return (melteviaDevice.getAddress().toLowerCase()
                .equals(this.getAddress().toLowerCase()));
        }
        return false;
    }

    /** Hashes the address as equals compares it, so equal devices hash alike. */
    public int hashCode() {
        return getAddress().toLowerCase().hashCode();
    }

    /**
     * Create a new MelteviaDevice object from a Parcel.
     */
    public MelteviaDevice(Parcel in) {
        // Reads the single string written by writeToParcel; the order and count must stay in step
        // with it.
        address = in.readString();
    }

    // Defines a new Creator for MelteviaDevice objects.
    // This is required so Meltevia objects can be created by a Parcel.
    public static final Parcelable.Creator<MelteviaDevice> CREATOR =
        new Parcelable.Creator<MelteviaDevice>() {
            // Lets binder calls and intents rebuild devices from parcels.
            public MelteviaDevice createFromParcel(Parcel in) {
                return new MelteviaDevice(in);
            }
            public MelteviaDevice[] newArray(int size) {
                return new MelteviaDevice[size];
            }
    };

    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    /**
     * Write the device address to the Parcel.
     */
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(address);
    }


    /**
     * Get the address of the device
     * @return The address of the device
     */
    public String getAddress() {
        return address;
    }

    /**
     * Get the name of the device
     * @return The name of the device
     */
    public String getName() {
        // Null when the service is unset or the call fails.
        String ret = null;
        try {
            ret = mService.getDeviceName(this);
        } catch(Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Reply to an SSP pairing request
     *
     * @param variant
     * @param accept
     * @param passkey
     * @return true if succeeded.
     */
    public boolean sspReply(int variant, boolean accept, int passkey) {
        // variant should be one of the BT_SSP_VARIANT_ values; passkey is passed to the service
        // unchanged. Returns false on any failure.
        boolean ret = false;

        try {
            ret = mService.sspReplyDevice(this, variant, accept, passkey);
        } catch(Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Provide a PIN code for pairing.
     *
     * @param pinCode PIN code
     * @return true if succeeded.
     */
    public boolean pinReply(byte[] pinCode) {
        boolean ret = false;

        try {
            // The PIN bytes are passed to the service unchanged; returns false on any failure.
            ret = mService.setDevicePin(this, pinCode);
        } catch(Exception e) {
            e.printStackTrace();
        }

        return ret;
    }

    /**
     * Get the alias of the device
     * @return The alias of the device
     */
    public String getAlias() {
        // Null when the service is unset or the call fails.
        String ret = null;
        try {
            ret = mService.getDeviceAlias(this);
        } catch(Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Change the alias of the device
     * @return True if success, false in case of error.
     */
    public boolean setAlias(String alias) {
        // The alias is passed unchanged; returns false on any failure.
        boolean ret = false;
        try {
            ret = mService.setDeviceAlias(this, alias);
        } catch(Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Get the bond state of the device.
     * @return The bond state of the device. Possible values are: BOND_NONE,
     * BOND_BONDING, BOND_BONDED. Returns MELTEVIA_ERROR in case of failure.
     * @hide
     */
    public int getBondState() {
        // MELTEVIA_ERROR (-1) lies outside BOND_NONE to BOND_BONDED (0 to 2), so a failure is
        // distinct from every bond state.
        int ret = MELTEVIA_ERROR;
        try {
            ret = mService.getDeviceBondState(this);
        } catch(Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Get the A2DP Support of the device.
     * @return The A2DP support status of the device.
     * Returns MELTEVIA_ERROR in case of failure.
     * @hide
     */
    public int getA2dpSupport() {
        // A failure returns -1, which is none of the PROFILE_ status values (0 to 2).
        int ret = MELTEVIA_ERROR;
        try {
            ret = mService.getDeviceA2dpSupport(this);
        } catch(Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Get the HFP Support of the device.
     * @return The HFP support status of the device.
     * Returns MELTEVIA_ERROR in case of failure.
     * @hide
     */
    public int getHfpSupport() {
        // Same failure value as getA2dpSupport: -1, outside the PROFILE_ values.
        int ret = MELTEVIA_ERROR;
        try {
            ret = mService.getDeviceHfpSupport(this);
        } catch(Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Get the connection state of the device.
     * @return The connection state of the device.
     * Returns MELTEVIA_ERROR in case of failure.
     * @hide
     */
    public int getConnectionState() {
        // A failure returns MELTEVIA_ERROR (-1).
        int ret = MELTEVIA_ERROR;
        try {
            ret = mService.getDeviceConnectionState(this);
        } catch(Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Get the category of the device.
     * @return Category of the device, one of the CATEGORY_ values.
     * Returns MELTEVIA_ERROR in case of failure.
     * @hide
     */
    public int getCategory() {
        // -1 on failure lies outside the CATEGORY_ range of 0 to 10.
        int ret = MELTEVIA_ERROR;
        try {
            ret = mService.getDeviceCategory(this);
        } catch(Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Set the category of the device.
     * @param category desired category.
     * @return True if success, false in case of error.
     * @hide
     */
    public boolean setCategory(int category) {
        boolean ret = false;
        try {
            // The category is passed unchanged; nothing here checks it against the CATEGORY_
            // values.
            ret = mService.setDeviceCategory(this, category);
        } catch(Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Get the channels of the device.
     * @return Channel usage on device. Possible channels are CHANNEL_STEREO,
     * CHANNEL_LEFT, CHANNEL_RIGHT. Returns MELTEVIA_ERROR in case of failure.
     * @hide
     */
    public int getChannels() {
        // -1 on failure lies outside the CHANNEL_ values 0 to 2.
        int ret = MELTEVIA_ERROR;
        try {
            ret = mService.getDeviceChannels(this);
        } catch(Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Set the channels of the device.
     * @param channels desired channels in device. Possible channels are CHANNEL_STEREO,
     * CHANNEL_LEFT, CHANNEL_RIGHT.
     * @return True if success, false in case of error.
     * @hide
     */
    public boolean setChannels(int channels) {
        boolean ret = false;
        try {
            // Channels are passed unchanged, with no range check here.
            ret = mService.setDeviceChannels(this, channels);
        } catch(Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Get the volume of the device.
     * @return The volume of the device.
     * Returns MELTEVIA_ERROR in case of failure.
     * @hide
     */
    public int getVolume() {
        // -1 on failure is below MIN_VOLUME (0), so it cannot be mistaken for a real volume.
        int ret = MELTEVIA_ERROR;
        try {
            ret = mService.getDeviceVolume(this);
        } catch(Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Set the volume of the device.
     * @param volume desired device volume.
     * @return True if success, false in case of error.
     * @hide
     */
    public boolean setVolume(int volume) {
        boolean ret = false;
        try {
            // The volume is passed unchanged; nothing here clamps it to MIN_VOLUME..MAX_VOLUME.
            ret = mService.setDeviceVolume(this, volume);
        } catch(Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Get the mute state of the device.
     * @return The mute state of the device. Possible values are MUTE_NONE,
     * MUTE_MUTED, MUTE_OUT_OF_RANGE. Returns MELTEVIA_ERROR in case of failure.
     * @hide
     */
    public int getMuteState() {
        // -1 on failure lies outside the MUTE_ values 0 to 2.
        int ret = MELTEVIA_ERROR;
        try {
            ret = mService.getDeviceMuteState(this);
        } catch(Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Mute device.
     * @return True if success, false in case of error.
     * @hide
     */
    public boolean mute() {
        boolean ret = false;
        try {
            // Returns false on any failure, including an unset service.
            ret = mService.muteDevice(this);
        } catch(Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Unmute device.
     * @return True if success, false in case of error.
     * @hide
     */
    public boolean unmute() {
        boolean ret = false;
        try {
            // Returns false on any failure, including an unset service.
            ret = mService.unmuteDevice(this);
        } catch(Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Refresh device signal strength.
     * @return True if success, false in case of error.
     * @hide
     */
    public boolean signalStrengthRefresh() {
        boolean ret = false;
        try {
            // Only requests a refresh; the result is a success flag, not a strength value.
            ret = mService.signalStrengthRefreshDevice(this);
        } catch(Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

}
