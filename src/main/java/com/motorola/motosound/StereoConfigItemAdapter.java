/*
 * Builds one row per device, with an image chosen by HFP support, the name from
 * Util.getDeviceName, and left and right checkboxes preset from the device's channel value. Each
 * checkbox is tagged with its sibling and the row position, which
 * StereoConfigActivity.onCheckboxClicked reads to find the other box and the device.
 */
package com.motorola.motosound;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.motorola.motosound.external.Util;
import com.meltevia.shared.MelteviaDevice;

import java.util.List;

public class StereoConfigItemAdapter extends ArrayAdapter<MelteviaDevice> {
    private static final String TAG = "StereoConfigItemAdapter";

    private Context mContext;

    /**
     * This is the same list passed to super, so ArrayAdapter's add and clear change it, and
     * get(position) here sees those changes.
     */
    private List<MelteviaDevice> mDeviceInfos;

    public StereoConfigItemAdapter(Context context, List<MelteviaDevice> connectedAudioDeviceInfos) {
        super(context, R.layout.stereo_config_list_row, connectedAudioDeviceInfos);

        mContext = context;
        mDeviceInfos = connectedAudioDeviceInfos;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A new row is inflated on every call and convertView is not reused, so tags and checked
        // states are always set on fresh views.
        View row = inflater.inflate(R.layout.stereo_config_list_row, parent, false);

        MelteviaDevice deviceInfo = mDeviceInfos.get(position);

        ImageView image = (ImageView) row.findViewById(R.id.deviceImage);
        TextView textView = (TextView) row.findViewById(R.id.deviceName);

        if (deviceInfo.getHfpSupport() == MelteviaDevice.PROFILE_SUPPORTED) {
            image.setImageResource(R.mipmap.ic_mba_headset_mic_24dp);
        } else {
            image.setImageResource(R.mipmap.ic_mba_headset_24dp);
        }

        CheckBox checkBoxLeft = (CheckBox) row.findViewById(R.id.checkbox_left);
        CheckBox checkBoxRight = (CheckBox) row.findViewById(R.id.checkbox_right);

        // The plain position tag is set only on the right box. The activity reads the keyed
        // device_pos_id tag, which is set on both boxes.
        checkBoxRight.setTag(position);
        checkBoxLeft.setTag(R.id.sibling, checkBoxRight);
        checkBoxLeft.setTag(R.id.device_pos_id, position);
        checkBoxRight.setTag(R.id.sibling, checkBoxLeft);
        checkBoxRight.setTag(R.id.device_pos_id, position);

        // 0 both channels, 1 left only, 2 right only
        int channel = deviceInfo.getChannels();
        if (channel == MelteviaDevice.CHANNEL_STEREO) {
            checkBoxLeft.setChecked(true);
            checkBoxRight.setChecked(true);
        } else if (channel == MelteviaDevice.CHANNEL_LEFT) {
            checkBoxLeft.setChecked(true);
            checkBoxRight.setChecked(false);
        } else if (channel == MelteviaDevice.CHANNEL_RIGHT) {
            checkBoxLeft.setChecked(false);
            checkBoxRight.setChecked(true);
        }

        String deviceNameStr = Util.getDeviceName(mContext, deviceInfo);
        textView.setText(deviceNameStr);

        return row;
    }
}
