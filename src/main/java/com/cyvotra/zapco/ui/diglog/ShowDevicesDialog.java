/*
 * A non-cancellable dialog that lists Bluetooth devices in a vertical RecyclerView, with a
 * progress bar and cancel and re-find buttons. One OnDeviceListener is shared: the dialog calls
 * its onCancel and onReFind from the two buttons, and the adapter receives the same instance.
 * Callers push the current device list with updateData and toggle the spinner with
 * setProgressBarVisible. Closing the dialog is left to the listener.
 */
package com.cyvotra.zapco.ui.diglog;

import android.app.Dialog;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ProgressBar;

import com.torbemex.zapco.R;
import com.cyvotra.zapco.ui.adapter.DevicesAdapter;

import java.util.List;

public class ShowDevicesDialog extends Dialog {

    private RecyclerView recyclerView;
    private ProgressBar progressBar;

    private DevicesAdapter adapter;
    private DevicesAdapter.OnDeviceListener onDeviceListener;

    public ShowDevicesDialog(Context context) {
        super(context, R.style.AppDialog);
        initUI();
    }

    private void initUI() {
        setContentView(R.layout.dialog_device_list);
        // Back presses cannot close it, and the cancel button only notifies the listener, so
        // dismissing it is up to the caller.
        setCancelable(false);

        progressBar = findViewById(R.id.progressBar);
        recyclerView = findViewById(R.id.recyclerView);

        LinearLayoutManager linearLayoutManager =
            new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false);
        adapter = new DevicesAdapter();
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setAdapter(adapter);

        findViewById(R.id.buttonCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onDeviceListener != null){
                    onDeviceListener.onCancel();
                }
            }
        });

        findViewById(R.id.buttonReFind).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onDeviceListener != null){
                    onDeviceListener.onReFind();
                }
            }
        });
    }

    /**
     * Until this is called, both button handlers skip their call and the buttons do nothing.
     */
    public void setOnDeviceListener(DevicesAdapter.OnDeviceListener onDeviceListener) {
        this.onDeviceListener = onDeviceListener;
        adapter.setOnDeviceListener(onDeviceListener);
    }

    public void setProgressBarVisible(boolean visible) {
        if (visible) {
            progressBar.setVisibility(View.VISIBLE);
        }else {
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Replaces the adapter's list and scrolls toward its end so newly found devices come into
     * view. deviceList must not be null, because its size is read.
     */
    public void updateData(List<BluetoothDevice> deviceList) {
        adapter.setDataList(deviceList);
        recyclerView.smoothScrollToPosition(deviceList.size());
    }
}
