/*
 * Lists paired devices with their connection state and forwards taps on a row or its settings icon
 * to the hosting context. It records the row view bound at each position, so updateDeviceStatus
 * can restyle one row when that device's connection state changes. Binding calls
 * updateDeviceStatus with the device's current state. Only connecting, connected and disconnecting
 * show status text; the two transitional states grey out and disable the row. A connected speaker
 * also shows a left or right channel icon.
 */
package com.motorola.motosound.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.motorola.motosound.R;
import com.motorola.motosound.external.Util;
import com.meltevia.shared.IMeltevia;
import com.meltevia.shared.MelteviaDevice;
import com.meltevia.shared.MelteviaStaticValue;

import java.util.ArrayList;
import java.util.List;

public class PairedAdapter extends RecyclerView.Adapter<PairedAdapter.ViewHolder> {

    private static final String TAG = "PairedAdapter";
    /**
     * Receives both kinds of tap; it is set by casting the constructor's context, which throws
     * ClassCastException if the context lacks the interface.
     */
    PairedDeviceSettingHandler handler;

    /**
     * Null until set and after clearAll; getItemCount treats null as empty, but updateDeviceStatus
     * needs a non-null list because it calls size() directly.
     */
    private List<MelteviaDevice> mDevicesInfo = null;
    private Context mContext;
    private IMeltevia mMelteviaService;
    private ArrayList<View> mItemViewList = new ArrayList();

    public interface PairedDeviceSettingHandler{
        void OnClickSettingsButtonAtPosition(int position);
        void OnClickPairedDeviceName(int position);
    }

    //constructor for the adapter class
    public PairedAdapter(Context context, List<MelteviaDevice> devicesInfo) {
        mContext = context;
        handler = (PairedDeviceSettingHandler) context;
        mDevicesInfo = devicesInfo;
    }

    //updates the devices info
    public void setDeviceInfo(List<MelteviaDevice> deviceInfo) {
        mDevicesInfo = deviceInfo;
    }

    public void clearAll() {
        // Drops the reference instead of clearing the list, so the list the caller passed in is
        // left as it was.
        mDevicesInfo = null;
        notifyDataSetChanged();
    }

    @Override
    public PairedAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = ((LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.device_item, null);
        return new PairedAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(PairedAdapter.ViewHolder holder, final int position) {

        final MelteviaDevice device = mDevicesInfo.get(position);
        View itemView = holder.itemView;

        TextView deviceName = (TextView) itemView.findViewById(R.id.item_device_name);
        TextView deviceStatus = (TextView) itemView.findViewById(R.id.item_device_status);

        //max width of the paired devices name slot
        int maxWidth = mContext.getResources().getDimensionPixelSize(R.dimen.max_paired_name_width);
        deviceName.setMaxWidth(maxWidth);

        deviceName.setText(Util.getDeviceName(mContext, device));
        // Cleared on every bind; updateDeviceStatus at the end of this method fills it in again.
        deviceStatus.setText("");

        final ImageView setting_button = (ImageView) itemView.findViewById(R.id.item_setting);

        Log.d(TAG, "onBindViewHolder: " + Util.getDeviceName(mContext, device)
        + " isHfpSupported " + device.getHfpSupport());
        ImageView icon = (ImageView) itemView.findViewById(R.id.item_icon);
        if (device.getHfpSupport() == MelteviaDevice.PROFILE_SUPPORTED) {
            icon.setImageResource(R.mipmap.ic_mba_headset_mic_24dp);
        } else {
            icon.setImageResource(R.mipmap.ic_mba_headset_24dp);
        }

        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "onClick(): Row tapped ");
                // Both listeners report the position captured at bind time, which is refreshed
                // only by the next bind.
                PairedAdapter.this.handler.OnClickPairedDeviceName(position);
            }
        });

        setting_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d(TAG, "onClick(): setting button clicked ");
                PairedAdapter.this.handler.OnClickSettingsButtonAtPosition(position);
            }
        });

        itemView.setTag(Integer.valueOf(position));
        // Each slot keeps the view now bound at its position; a recycled view leaves its old
        // slot, and positions not bound yet stay empty.
        int oldPosition = this.mItemViewList.indexOf(itemView);
        if (oldPosition >= 0) {
            this.mItemViewList.set(oldPosition, null);
        }
        while (this.mItemViewList.size() <= position) {
            this.mItemViewList.add(null);
        }
        this.mItemViewList.set(position, itemView);

        // Runs after the view is recorded above, so the lookup finds this row.
        updateDeviceStatus(device, device.getConnectionState());
    }


    @Override
    public int getItemCount() {
        return mDevicesInfo == null ? 0: mDevicesInfo.size();
    }

    /**
     * Takes a MelteviaStaticValue connection state. For example, STATE_CONNECTING gives the
     * connecting text, which differs from the connected text, so the row is greyed and disabled.
     */
    public void updateDeviceStatus(MelteviaDevice device, int status) {

        if (this.mDevicesInfo.size() > 0 && mDevicesInfo.contains(device)) {
            Log.d(TAG, "updateDeviceStatus: " + device.getName());
            int position = this.mDevicesInfo.indexOf(device);
            if (this.mItemViewList == null || position >= mItemViewList.size()
                    || this.mItemViewList.get(position) == null) {
                Log.d(TAG, "updateDeviceStatus(): item view list not ready");
            } else {

                String str_status = getStatusText(status);
                View itemView = this.mItemViewList.get(position);
                // re-enable the item in case an earlier status disabled it
                itemView.setEnabled(true);
                TextView deviceName = (TextView) itemView.findViewById(R.id.item_device_name);
                TextView statusView = (TextView)itemView.findViewById(R.id.item_device_status);
                if (str_status.isEmpty()) {
                    statusView.setVisibility(View.GONE);
                    statusView.setTextColor(itemView.getResources().getColor(R.color.colorPrimaryDark, null));
                    deviceName.setTextColor(itemView.getResources().getColor(R.color.colorPrimaryDark, null));
                } else {
                    statusView.setVisibility(View.VISIBLE);
                    statusView.setText(str_status);
                    // Compares the localized strings, so connected is the only visible status that
                    // keeps the normal colour.
                    if (mContext.getString(R.string.connected).equals(str_status)) {
                        statusView.setTextColor(itemView.getResources().getColor(R.color.colorPrimaryDark, null));
                        deviceName.setTextColor(itemView.getResources().getColor(R.color.colorPrimaryDark, null));
                    } else {
                        // setEnabled does not carry over to child views, so the settings icon
                        // inside this row stays enabled.
                        itemView.setEnabled(false);
                        statusView.setTextColor(itemView.getResources().getColor(R.color.lightGrey, null));
                        deviceName.setTextColor(itemView.getResources().getColor(R.color.lightGrey, null));
                    }

                }

                ImageView stereoView = (ImageView) itemView.findViewById(R.id.stereo_icon);
                // The channel icon shows only for a connected speaker whose channel is left or
                // right; any other state, category or channel value hides it.
                if (status == MelteviaStaticValue.STATE_CONNECTED && device.getCategory() == MelteviaDevice.CATEGORY_SPEAKER) {
                    int stereoChannels = device.getChannels();
                    if (stereoChannels == MelteviaDevice.CHANNEL_LEFT) {
                        stereoView.setVisibility(View.VISIBLE);
                        stereoView.setImageResource(R.mipmap.ic_stereo_channel_left_black_16dp);
                    } else if (stereoChannels == MelteviaDevice.CHANNEL_RIGHT) {
                        stereoView.setVisibility(View.VISIBLE);
                        stereoView.setImageResource(R.mipmap.ic_stereo_channel_right_black_16dp);
                    } else {
                        stereoView.setVisibility(View.GONE);
                    }
                } else {
                    stereoView.setVisibility(View.GONE);
                }
            }

        } else {
            Log.d(TAG, "updateDeviceStatus: Device not found in list");
        }

    }

    /**
     * Any state other than these three gives an empty string, which makes updateDeviceStatus hide
     * the status line.
     */
    private String getStatusText(int status) {
        String statusText = "";

        switch (status) {
            case MelteviaStaticValue.STATE_CONNECTING:
                statusText = mContext.getString(R.string.connecting);
                break;
            case MelteviaStaticValue.STATE_CONNECTED:
                statusText = mContext.getString(R.string.connected);
                break;
            case MelteviaStaticValue.STATE_DISCONNECTING:
                statusText = mContext.getString(R.string.disconnecting);
                break;
        }

        return statusText;
    }

    class ViewHolder extends RecyclerView.ViewHolder {

        ViewHolder(View itemView) {
            super(itemView);
        }
    }
}
