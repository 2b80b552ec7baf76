/*
 * Lists devices available for pairing in a RecyclerView and reports row taps to the hosting
 * context. Besides normal binding, it records which row view currently shows each position. With
 * that record, updateAvailableDeviceStatus can restyle one row as pairing or idle without a
 * rebind. Binding runs that update itself, so a row drawn while its device is bonding comes up
 * greyed out and disabled.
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
import com.meltevia.shared.MelteviaDevice;

import java.util.ArrayList;
import java.util.List;

public class AvailableAdapter extends RecyclerView.Adapter<AvailableAdapter.ViewHolder> {

    private static final String TAG = "AvailableAdapter";

    /**
     * Keeps the caller's list object, as passed to the constructor or setDeviceInfo, and clearAll
     * empties that same object in place.
     */
    private List<MelteviaDevice> mDevicesInfo = new ArrayList<>();
    private Context mContext;
    /**
     * Indexed by adapter position; an entry is null while no view shows that position.
     */
    private ArrayList<View> mItemViewList = new ArrayList();
    private AvailableDeviceHandler mHandler;

    public interface AvailableDeviceHandler{
        void onClickAvailableDevice(int position);
    }

    //constructor for the adapter class
    public AvailableAdapter(Context context, List<MelteviaDevice> devicesInfo) {
        mContext = context;
        // The context is cast here, so one that does not implement AvailableDeviceHandler throws
        // ClassCastException at construction.
        mHandler = (AvailableDeviceHandler) context;
        mDevicesInfo = devicesInfo;
    }

    //updates the devices info
    public void setDeviceInfo(List<MelteviaDevice> deviceInfo) {
        // Sends no notify call; the rows change only after the caller notifies the adapter or the
        // rows rebind.
        mDevicesInfo = deviceInfo;
    }

    public void clearAll() {
        if (mDevicesInfo != null) {
            // Because the list is shared, this also empties the list the caller passed in.
            mDevicesInfo.clear();
            notifyDataSetChanged();
        }
    }

    @Override
    public AvailableAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated with no parent, so layout parameters on the item's root element are not
        // applied.
        View view = ((LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.device_item, null);
        return new AvailableAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(AvailableAdapter.ViewHolder holder, final int position) {

        Log.d(TAG, "onBindViewHolder: " + position);
        final MelteviaDevice device = mDevicesInfo.get(position);
        View itemView = holder.itemView;

        TextView deviceName = (TextView) itemView.findViewById(R.id.item_device_name);
        deviceName.setText(Util.getDeviceName(mContext, device));
        ImageView setting_button = (ImageView) itemView.findViewById(R.id.item_setting);
        // The settings icon stays in the layout but is hidden in every row of this list.
        setting_button.setVisibility(View.INVISIBLE);

        // setting the icons
        ImageView icon = (ImageView) itemView.findViewById(R.id.item_icon);

        Log.d(TAG, "onBindViewHolder: " + Util.getDeviceName(mContext, device)
                + " isHfpSupported " + device.getHfpSupport());
        if (device.getHfpSupport() == MelteviaDevice.PROFILE_SUPPORTED) {
            icon.setImageResource(R.mipmap.ic_mba_headset_mic_24dp);
        } else {
            icon.setImageResource(R.mipmap.ic_mba_headset_24dp);
        }

            itemView.setTag(Integer.valueOf(position));
            itemView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Log.d(TAG, "onClick(): device " + device.getName());
                    // Reports the position captured at bind time; it changes only when the row is
                    // bound again.
                    mHandler.onClickAvailableDevice(position);
                }
            });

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

        // Must run after mItemViewList is updated above, or the lookup would find no view for this
        // position.
        updateAvailableDeviceStatus(device, device.getBondState() == MelteviaDevice.BOND_BONDING);
        }

    @Override
    public int getItemCount() {
        return mDevicesInfo == null ? 0: mDevicesInfo.size();
    }

    /**
     * Finds the device with contains and indexOf, so MelteviaDevice.equals decides the match. A
     * device not in the list, or a position with no bound view, is only logged.
     */
    public void updateAvailableDeviceStatus(MelteviaDevice device, boolean isPairing) {

        if (this.mDevicesInfo.size() > 0 && mDevicesInfo.contains(device)) {
            Log.d(TAG, "updateAvailableDeviceStatus: " + device.getName());
            int position = this.mDevicesInfo.indexOf(device);
            if (this.mItemViewList == null || position >= this.mItemViewList.size()
                    || this.mItemViewList.get(position) == null) {
                Log.d(TAG, "updateAvailableDeviceStatus(): item view list not ready");
            } else {
                View itemView = mItemViewList.get(position);
                TextView deviceName = (TextView) itemView.findViewById(R.id.item_device_name);
                TextView statusView = (TextView) itemView.findViewById(R.id.item_device_status);
                String status = mContext.getString(R.string.pairing);
                if (isPairing) {
                    statusView.setVisibility(View.VISIBLE);
                    statusView.setTextColor(itemView.getResources().getColor(R.color.lightGrey, null));
                    deviceName.setTextColor(itemView.getResources().getColor(R.color.lightGrey, null));
                    statusView.setText(status);
                    // A disabled view does not respond to taps, so the click listener set in
                    // onBindViewHolder does not fire while the device is pairing.
                    itemView.setEnabled(false);
                } else {
                    statusView.setVisibility(View.GONE);
                    statusView.setTextColor(itemView.getResources().getColor(R.color.colorPrimaryDark, null));
                    deviceName.setTextColor(itemView.getResources().getColor(R.color.colorPrimaryDark, null));
                    itemView.setEnabled(true);
                }
            }
        } else {
            Log.d(TAG, "updateAvailableDeviceStatus: Device not found in list");
        }
    }


        class ViewHolder extends RecyclerView.ViewHolder {

        ViewHolder(View itemView) {
            super(itemView);
        }
    }
}
