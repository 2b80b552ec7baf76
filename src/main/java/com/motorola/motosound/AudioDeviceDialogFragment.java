/*
 * Shows a settings dialog for one MelteviaDevice, which the caller must pass to setmDevice before
 * the dialog is built. The dialog has a name field, a volume seek bar with a mute button, and a
 * speaker or earphone category choice that is shown only while the device is connected. OK writes
 * the alias and category straight onto the device object. The forget button, volume moves and mute
 * taps go to the hosting activity through DialogListener, which onAttach requires the activity to
 * implement. The host calls updateVolume when a device changes; refreshData then redraws the
 * volume controls, or closes the dialog once the device is no longer bonded.
 */
package com.motorola.motosound;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.SeekBar;

import com.motorola.motosound.external.Util;
import com.meltevia.shared.MelteviaDevice;
import com.meltevia.shared.MelteviaStaticValue;

public class AudioDeviceDialogFragment extends DialogFragment {
    private static final String TAG = "AudioDeviceDlgFragment";

    private EditText mDeviceNameET;
    private SeekBar mVolumeSB;
    private ImageButton mVolumeIB;

    private View mDialogView;

    /**
     * Both buttons and a refresh that finds the device unbonded set this to null, so later
     * updateVolume and refreshData calls do nothing. It must be set before onCreateDialog, because
     * initElements and the first refresh read it there.
     */
    private MelteviaDevice mDevice;

    /**
     * Every callback receives this fragment, so a host that shows several dialogs can tell which
     * one sent it.
     */
    interface DialogListener {
        void onVolumeChanged(DialogFragment dialog, int volume);
        void onMuteSelected(DialogFragment dialog);
        void forgetAudioDeviceClicked(DialogFragment dialog);
    }

    /**
     * Set in onAttach. The seek bar, the mute button and the forget button all call through it.
     */
    DialogListener listener;

    private RadioGroup mCategoryGroup;
    private LinearLayout mCategorySettings;

    public void setmDevice(MelteviaDevice mDevice) {
        this.mDevice = mDevice;
    }

    /**
     * A retained instance keeps mDevice and the view fields when the activity is recreated, and
     * onDestroyView checks getRetainInstance before it clears the dismiss message.
     */
    public AudioDeviceDialogFragment() {
        // set up to retain instance
        setRetainInstance(true);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement DialogListener fails this cast; the rethrow keeps the
        // exception type and adds the host's description to the message.
        try {
            listener = (DialogListener) context;
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(context.toString()
                    + " must implement NoticeDialogListener");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        Log.d(TAG, "onSaveInstanceState: enter");
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroyView() {
        Log.d(TAG, "onDestroyView: enter");
        Dialog dialog = getDialog();
        // keep a retained dialog from being dismissed when its view is destroyed
        if (dialog != null && getRetainInstance()) {
            dialog.setDismissMessage(null);
        }
        // The platform DialogFragment dismisses its dialog inside super.onDestroyView, so the
        // dismiss message has to be cleared before this call.
        super.onDestroyView();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.pairedDev);

        // User taps OK button
        // Save the friendly name and the category to the device
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // User clicked OK button
                if (mDevice != null) {
                    // An empty name field falls back to the device address in upper case, so the
                    // alias is never set to an empty string.
                    String aliasStr = mDeviceNameET.getText().toString();
                    if (aliasStr == null || aliasStr.equals("")) {
                        mDevice.setAlias(mDevice.getAddress().toUpperCase());
                    } else {
                        mDevice.setAlias(mDeviceNameET.getText().toString());
                    }

                    // The category is written only when the category row was shown, which
                    // initElements does only for a device that was connected when the dialog was
                    // built. Any checked id other than the two buttons, including -1 when none is
                    // checked, is logged and leaves the category unchanged.
                    if (mCategorySettings.getVisibility() == View.VISIBLE) {
                        int buttonId = mCategoryGroup.getCheckedRadioButtonId();
                        switch (buttonId) {
                            case R.id.speaker:
                                // speaker category
                                mDevice.setCategory(MelteviaDevice.CATEGORY_SPEAKER);
                                break;
                            case R.id.earphone:
                                // earphone category
                                mDevice.setCategory(MelteviaDevice.CATEGORY_EARPHONE);
                                break;
                            default:
                                Log.e(TAG, "onClick: unhandled button " + buttonId);
                        }
                    }
                }

                // Once mDevice is cleared, later calls from the host no longer touch this dialog.
                getDialog().dismiss();
                setmDevice(null);
            }
        });

        builder.setNegativeButton(R.string.forget, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Forget does not change the alias or category; what happens to the device is up
                // to the host's forgetAudioDeviceClicked.
                listener.forgetAudioDeviceClicked(AudioDeviceDialogFragment.this);
                getDialog().dismiss();
                setmDevice(null);
            }
        });

        LayoutInflater inflater = getActivity().getLayoutInflater();
        // The view is inflated with no parent because the AlertDialog supplies the container.
        // initElements finds every control in this tree, so it must run after this line.
        mDialogView = inflater.inflate(R.layout.audio_device_setting_dialog, null);
        builder.setView(mDialogView);

        initElements();

        // The name field is filled only once, here. refreshData updates the volume controls only,
        // so a name changed elsewhere is not shown.
        String deviceNameStr = Util.getDeviceName(getContext(), mDevice);
        mDeviceNameET.setText(deviceNameStr);
        // The first refresh sets the seek bar and the mute icon from the device's current state.
        // If the device is already unbonded, it dismisses instead.
        refreshData();

        mVolumeSB.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only moves made by the user are forwarded, so the setProgress calls in
                // refreshData are not reported back to the host as volume changes.
                if (fromUser) {
                    listener.onVolumeChanged(AudioDeviceDialogFragment.this, progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // The start and the end of a drag each resend the current progress, so the host
                // gets the value at release even when that value produced no further progress
                // callback.
                listener.onVolumeChanged(AudioDeviceDialogFragment.this, seekBar.getProgress());
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                listener.onVolumeChanged(AudioDeviceDialogFragment.this, seekBar.getProgress());
            }
        });
        mVolumeIB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeMuteState();
            }
        });

        // Create the AlertDialog object and return it
        final AlertDialog alertDialog = builder.create();
        // The color is read once and applied in onShow, because an AlertDialog's buttons can be
        // fetched only after the dialog is shown.
        final int buttonColor = getResources().getColor(R.color.device_list_title_color, null);
        try {
            alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        } catch (Exception e) {
            e.printStackTrace();
        }

        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE)
                        .setTextColor(buttonColor);
                alertDialog.getButton(AlertDialog.BUTTON_POSITIVE)
                        .setTextColor(buttonColor);
            }
        });

        // This replaces the visible soft-input state set above, so the dialog opens with the
        // keyboard hidden.
        alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        return alertDialog;
    }

    /**
     * The mute state is not changed here. The icon changes only when the host later calls
     * updateVolume or refreshData.
     */
    private void changeMuteState() {
        listener.onMuteSelected(AudioDeviceDialogFragment.this);
    }

    /**
     * The match uses MelteviaDevice.equals, so whether a different object for the same device
     * triggers a refresh depends on that method.
     */
    public void updateVolume(MelteviaDevice device) {
        if (mDevice != null && mDevice.equals(device)) {
            refreshData();
        }
    }

    /**
     * For a device that is not bonded, the dialog closes. For a disconnected device, the icon
     * shows mute. For a connected device, the icon follows the mute state and the volume: for
     * example, MUTE_NONE with volume 0 shows the same volume-off icon as MUTE_MUTED. The seek bar
     * is set for every bonded device, including a disconnected one whose seek bar initElements
     * disabled.
     */
    public void refreshData() {
        if (mDevice != null) {
            Log.d(TAG, "refreshData: " + mDevice.getName() + " Volume " + mDevice.getVolume() +
                    " MuteState " + mDevice.getMuteState() + " Channel " +
                    mDevice.getChannels() + " Category " + mDevice.getCategory() +
                    " Bond State " + mDevice.getBondState());

            // 2: bonded
            if (mDevice.getBondState() != MelteviaDevice.BOND_BONDED) {
                dismiss();
                setmDevice(null);
            } else {
                // volume and mute button img
                mVolumeSB.setProgress(mDevice.getVolume());
                // 2: connected
                if (mDevice.getConnectionState() != MelteviaStaticValue.STATE_CONNECTED) {
                    mVolumeIB.setImageResource(R.mipmap.ic_device_setting_volume_mute_24dp);
                }
                else {
                    int muteState = mDevice.getMuteState();
                    if (muteState == MelteviaDevice.MUTE_NONE) {
                        if (mDevice.getVolume() > 0) {
                            // mute off && volume > 0%
                            mVolumeIB.setImageResource(R.mipmap.ic_device_setting_volume_24dp);
                        }
                        else {
                            // mute off && volume == 0%
                            mVolumeIB.setImageResource(R.mipmap.ic_device_setting_volume_off_24dp);
                        }
                    } else if (muteState == MelteviaDevice.MUTE_MUTED) {
                        // mute on
                        mVolumeIB.setImageResource(R.mipmap.ic_device_setting_volume_off_24dp);
                    } else if (muteState == MelteviaDevice.MUTE_OUT_OF_RANGE) {
                        // mute unsupported
                        mVolumeIB.setEnabled(false);
                        mVolumeIB.setImageResource(R.mipmap.ic_device_setting_volume_mute_24dp);
                    }
                    else {
                        // Any other mute value leaves the icon as it was.
                        Log.e(TAG, "refreshData: getMuteState unexpected result! " + muteState);
                    }
                }
            }
        }
    }

    // initialize GUI components
    private void initElements() {
        // With no device set, every control keeps its enabled state and checked state from the
        // layout, and the category row keeps its layout visibility.
        mDeviceNameET = (EditText) mDialogView.findViewById(R.id.deviceNameET);
        mVolumeSB = (SeekBar) mDialogView.findViewById(R.id.volumeSB);
        mVolumeIB = (ImageButton) mDialogView.findViewById(R.id.volumeIB);

        mCategoryGroup = (RadioGroup) mDialogView.findViewById(R.id.category_group);
        mCategorySettings = (LinearLayout) mDialogView.findViewById(R.id.category_setting);
        if (mDevice != null) {
            Log.d(TAG, "initElements: getCategory " + mDevice.getCategory());

            // 2: connected
            boolean isConnected = mDevice.getConnectionState() == MelteviaStaticValue.STATE_CONNECTED;
            // These are the same views as mVolumeIB and mVolumeSB, found again by the same ids.
            ImageButton volume_button = (ImageButton) mDialogView.findViewById(R.id.volumeIB);
            volume_button.setEnabled(isConnected);
            SeekBar volume_seek_bar = (SeekBar) mDialogView.findViewById(R.id.volumeSB);
            volume_seek_bar.setEnabled(isConnected);
            // Any category other than earphone checks speaker, so an unrecognised category is
            // saved as speaker if the user then presses OK.
            if (mDevice.getConnectionState() == MelteviaStaticValue.STATE_CONNECTED) {
                mCategorySettings.setVisibility(View.VISIBLE);
                // 0: earphone category
                if (mDevice.getCategory() == MelteviaDevice.CATEGORY_EARPHONE) {
                    mCategoryGroup.check(R.id.earphone);
                }
                else {
                    mCategoryGroup.check(R.id.speaker);
                }
            } else {
                mCategorySettings.setVisibility(View.GONE);
            }
        }
    }
}
