package com.meltevia.shared;

/**
 * Both the sender and the receivers read these values. Intent actions and extra keys are matched
 * as exact strings, so changing any value here breaks delivery or lookup until every side uses the
 * new one.
 */
public class MelteviaStaticValue {

    public static final String VERSION = "0.9";

    /**
     * Device connection and data transfer state
     */
    public static final int STATE_DISCONNECTED = 0;
    public static final int STATE_CONNECTING = 1;
    public static final int STATE_CONNECTED = 2;
    /**
     * STATE_DISCONNECTING is 3, the same value as STATE_HFP_AUDIO_ON, and the HFP set goes up to
     * 4. An int from one family must never be checked against the other family's constants.
     */
    public static final int STATE_DISCONNECTING = 3;
    /**
     * @hide
     * Intent used to broadcast the change in connection state of the Bluetooth adapter
     * to the Meltevia APK.
     * <p>Always contains the extra field
     * {@link #EXTRA_PREVIOUS_CONNECTION_STATE}
     * <p>Always contains the extra field
     * {@link #EXTRA_CONNECTION_STATE}
     */
    public static final String ACTION_CONNECTION_STATE_CHANGED
            = "com.meltevia.adapter.action.CONNECTION_STATE_CHANGED";
    /**
     * The profile is in disconnected state
     */
    public static final int STATE_HFP_DISCONNECTED = 0;
    /**
     * The profile is in connecting state
     */
    public static final int STATE_HFP_CONNECTING = 1;
    /**
     * The profile is in connected state
     */
    public static final int STATE_HFP_CONNECTED = 2;
    /**
     * The Hands Free audio is connected (i.e. a SCO connection)
     */
    public static final int STATE_HFP_AUDIO_ON = 3;
    /**
     * The profile is in disconnecting state
     */
    public static final int STATE_HFP_DISCONNECTING = 4;
    /**
     * @hide
     * Intent used to broadcast the change in HFP connection state
     * to the Meltevia APK.
     * <p>Always contains the extra field
     * {@link #EXTRA_PREVIOUS_HFP_CONNECTION_STATE}
     * <p>Always contains the extra field
     * {@link #EXTRA_HFP_CONNECTION_STATE}
     */
    public static final String ACTION_HFP_CONNECTION_STATE_CHANGED
            = "com.meltevia.adapter.action.HFP_CONNECTION_STATE_CHANGED";

    /**
     * Adapter states use 10 to 13 rather than 0 to 3, so they cannot collide with the connection
     * states. Their numeric order is OFF, TURNING_ON, ON, TURNING_OFF, so compare them by equality
     * and not by range.
     */
    public static final int STATE_ON = 12;

    public static final int STATE_OFF = 10;

    public static final int STATE_TURNING_ON = 11;

    public static final int STATE_TURNING_OFF = 13;

    public static final String ACTION_STATE_CHANGED =
            "com.meltevia.adapter.action.STATE_CHANGED";


    /**
     * Success is 0 and failure is 1, the reverse of a usual flag. A reader that falls back to 0
     * when the extra is missing will therefore see success.
     */
    public static final int STATE_CALIBRATION_FAILED = 1;

    public static final int STATE_CALIBRATION_SUCCEEDED = 0;

    /**
     * Error code 0 means no error and lines up with the success status, which is also 0. Codes 1
     * to 4 name why a calibration did not complete.
     */
    public static final int CALIBRATION_ERROR_NONE = 0;

    public static final int CALIBRATION_ERROR_AUDIO_NOT_STOPPED = 1;

    public static final int CALIBRATION_ERROR_DEVICE_STATE_CHANGED = 2;

    public static final int CALIBRATION_ERROR_PERMISSION_DENIED = 3;

    public static final int CALIBRATION_ERROR_CANCELLED_BY_USER = 4;




    public static final String ACTION_CALIBRATION_DEVICE_STARTED
            = "com.meltevia.adapter.action.CALIBRATION_DEVICE_STARTED";

    public static final String ACTION_CALIBRATION_DEVICE_COMPLETED
            = "com.meltevia.adapter.action.CALIBRATION_DEVICE_COMPLETED";

    public static final String ACTION_CALIBRATION_WARM_UP
            = "com.meltevia.adapter.action.CALIBRATION_WARM_UP";

    public static final String ACTION_CALIBRATION_FINISHED
            = "com.meltevia.adapter.action.CALIBRATION_FINISHED";

    /* Indicate that the calibration couldn't be done because Meltevia didn't detect any audio signal.
     */
    public static final String ACTION_CALIBRATION_SIGNAL_NOT_FOUND
            = "com.meltevia.adapter.action.CALIBRATION_SIGNAL_NOT_FOUND";


    public static final String ACTION_DISCOVERY_STARTED
            = "com.meltevia.adapter.action.DISCOVERY_STARTED";

    public static final String ACTION_DISCOVERY_FINISHED
            = "com.meltevia.adapter.action.DISCOVERY_FINISHED";

    /**
     * @hide
     * Intent used to broadcast whether all audio streams are stopped or started.
     * <p>Always contains the extra field
     * {@link #EXTRA_GLOBAL_AUDIO_STATE}
     */
    public static final String ACTION_GLOBAL_AUDIO_STATE_CHANGED
            = "com.meltevia.adapter.action.GLOBAL_AUDIO_STATE_CHANGED";

    public static final String EXTRA_STATE
            = "com.meltevia.adapter.extra.STATE";

    public static final String EXTRA_PREVIOUS_STATE
            = "com.meltevia.adapter.extra.PREVIOUS_STATE";

    /**
     * Used as an int extra field in {@link #ACTION_CONNECTION_STATE_CHANGED}
     * intents to request the current connection state.
     */
    public static final String EXTRA_CONNECTION_STATE
            = "com.meltevia.adapter.extra.CONNECTION_STATE";

    /**
     * Used as an int extra field in {@link #ACTION_CONNECTION_STATE_CHANGED}
     * intents to request the previous connection state.
     */
    public static final String EXTRA_PREVIOUS_CONNECTION_STATE
            = "com.meltevia.adapter.extra.PREVIOUS_CONNECTION_STATE";

    public static final String EXTRA_DURATION
            = "com.meltevia.adapter.extra.DURATION";

    public static final String EXTRA_CALIBRATION_STATUS
            = "com.meltevia.adapter.extra.CALIBRATION_STATUS";

    public static final String EXTRA_CALIBRATION_ERROR_CODE
            = "com.meltevia.adapter.extra.CALIBRATION_ERROR_CODE";

    /**
     * Used as an int extra field in {@link #ACTION_HFP_CONNECTION_STATE_CHANGED}
     * intents to request the current connection state.
     */
    public static final String EXTRA_HFP_CONNECTION_STATE
            = "com.meltevia.adapter.extra.HFP_CONNECTION_STATE";
    /**
     * Used as an int extra field in {@link #ACTION_HFP_CONNECTION_STATE_CHANGED}
     * intents to request the previous connection state.
     */
    public static final String EXTRA_PREVIOUS_HFP_CONNECTION_STATE
            = "com.meltevia.adapter.extra.PREVIOUS_HFP_CONNECTION_STATE";

    /**
     * Indicate that a global audio stopped playing.
     */
    public static final int GLOBAL_AUDIO_STATE_STOPPED = 1;
    /**
     * Indicate that a global audio started to play.
     */
    public static final int GLOBAL_AUDIO_STATE_STARTED = 2;
    /**
     * Used as an int extra field in {@link #ACTION_GLOBAL_AUDIO_STATE_CHANGED}
     * intents to request the global audio state.
     */
    public static final String EXTRA_GLOBAL_AUDIO_STATE
            = "com.meltevia.adapter.extra.GLOBAL_AUDIO_STATE";
}
