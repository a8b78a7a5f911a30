/*
 * Shows a list of Bluetooth devices in a RecyclerView, one row per device, and reports which
 * device the user taps. The caller hands in the list with setDataList and registers an
 * OnDeviceListener; onBindViewHolder asks each DeviceViewHolder to fill its row from the device at
 * that position, and the row's click handler passes that same device to the listener.
 */
package com.cyvotra.zapco.ui.adapter;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torbemex.zapco.R;

import java.util.ArrayList;
import java.util.List;

public class DevicesAdapter extends RecyclerView.Adapter {
    private static final String TAG = DevicesAdapter.class.getSimpleName();
    /**
     * The only view type; getItemViewType returns it for every position, so onCreateViewHolder
     * always builds a DeviceViewHolder.
     */
    private static final int VIEW_TYPE_RECORD_LIST = 1;
    private List<BluetoothDevice> devices = new ArrayList<>();
    private OnDeviceListener onDeviceListener;

    public DevicesAdapter() {
    }

    public void setOnDeviceListener(OnDeviceListener onDeviceListener) {
        this.onDeviceListener = onDeviceListener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder = null;
        Context context = parent.getContext();
        if (viewType == VIEW_TYPE_RECORD_LIST) {
            View view = View.inflate(context, R.layout.item_device_list, null);
            viewHolder = new DeviceViewHolder(view);
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (getItemViewType(position) == VIEW_TYPE_RECORD_LIST) {
            ((DeviceViewHolder) holder).setDataToView(devices.get(position));
        }
    }

    @Override
    public int getItemCount() {
        return devices.size();
    }

    @Override
    public int getItemViewType(int position) {
        return VIEW_TYPE_RECORD_LIST;
    }

    /**
     * Keeps the caller's list itself rather than a copy and redraws every row; the list must not
     * be null because getItemCount reads its size.
     */
    public void setDataList(List<BluetoothDevice> devices) {
        this.devices = devices;
        notifyDataSetChanged();
    }

    /**
     * Of these callbacks, only onSelected is invoked within this adapter, from a row click.
     */
    public interface OnDeviceListener {
        void onSelected(BluetoothDevice device);

        void onCancel();

        void onReFind();
    }

    private class DeviceViewHolder extends RecyclerView.ViewHolder {
        private TextView deviceNameText;

        public DeviceViewHolder(View itemView) {
            super(itemView);
            deviceNameText = (TextView) itemView.findViewById(R.id.deviceNameText);
        }

        public void setDataToView(final BluetoothDevice device) {
            // A device with a null or empty name shows its address alone; otherwise the row reads
            // "name | address".
            if (TextUtils.isEmpty(device.getName())) {
                deviceNameText.setText(device.getAddress());
            } else {
                deviceNameText.setText(device.getName() + " | " + device.getAddress());
            }
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Taps made before a listener is registered do nothing.
                    if (onDeviceListener != null) {
                        onDeviceListener.onSelected(device);
                    }
                }
            });
        }
    }
}
