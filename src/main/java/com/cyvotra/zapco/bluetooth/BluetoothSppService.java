package com.cyvotra.zapco.bluetooth;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.cyvotra.zapco.manager.SendManager;
import com.cyvotra.zapco.ui.adapter.DevicesAdapter;
import com.cyvotra.zapco.ui.diglog.ShowDevicesDialog;
import com.cyvotra.zapco.utils.AppUtils;
import com.cyvotra.zapco.utils.Common;
import com.cyvotra.zapco.utils.LogUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * Bluetooth serial (SPP) link to the amplifier: finds it, connects an RFCOMM socket, feeds
 * SendManager and reports replies and link changes on the main thread.
 */
public class BluetoothSppService {

    private static final String TAG = BluetoothSppService.class.getSimpleName();

    /**
     * After a read, the reader waits this long for the rest of a reply that reaches the stream in
     * pieces, so that each reply is delivered as one chunk.
     */
    private static final long READ_SETTLE_TIME = 10;

    private Activity mActivity;
    private BluetoothAdapter mBluetoothAdapter;
    private SppHandler mHandler;

    private OnDataReceivedListener dataReceivedListener;
    private BluetoothConnectionListener bluetoothConnectionListener;

    private ShowDevicesDialog devicesDialog;
    private List<BluetoothDevice> deviceList = new ArrayList<>();
    private boolean autoDismiss;
    private boolean isScanning = false;

    private BluetoothDevice mDevice;
    private BluetoothSocket mSocket;
    /**
     * Non-null while a connection attempt runs. A finished attempt that is no longer this thread
     * was cancelled, and its result is dropped.
     */
    private ConnectThread mConnectThread;
    private ReadThread mReadThread;
    /**
     * Set when the link is up and cleared only after the listener has been told that it is down.
     */
    private boolean deviceConnected = false;

    public BluetoothSppService(Activity activity) {
        mActivity = activity;
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        mHandler = new SppHandler();

        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        mActivity.registerReceiver(mReceiver, filter);
    }

    public void setDataReceivedListener(OnDataReceivedListener dataReceivedListener) {
        this.dataReceivedListener = dataReceivedListener;
    }

    public void setBluetoothConnectionListener(BluetoothConnectionListener bluetoothConnectionListener) {
        this.bluetoothConnectionListener = bluetoothConnectionListener;
    }

    public BluetoothAdapter getBluetoothAdapter() {
        return mBluetoothAdapter;
    }

    public boolean isDeviceConnected() {
        return deviceConnected;
    }

    public String getDeviceName() {
        return mDevice != null ? mDevice.getName() : null;
    }

    /**
     * Restarts the 50 s timeout and shows the picker. A search or connection attempt that is
     * already running goes on instead of starting a second one.
     */
    public void scanDevice(boolean autoDismiss) {
        this.autoDismiss = autoDismiss;
        if (bluetoothConnectionListener != null) {
            bluetoothConnectionListener.startConnect();
        }
        mHandler.removeCallbacks(timeOutRunnable);
        mHandler.postDelayed(timeOutRunnable, Common.SEARCH_DEVICE_TIME_OUT);

        if (mConnectThread != null) {
            return;
        }
        if (devicesDialog == null) {
            devicesDialog = new ShowDevicesDialog(mActivity);
            devicesDialog.setOnDeviceListener(onDeviceListener);
        }
        // startConnect() has just opened a new progress dialog; showing the picker again keeps it
        // on top, so it stays usable.
        dismissDevicesDialog();
        devicesDialog.show();
        if (!isScanning) {
            findDevices();
        }
    }

    /**
     * Stops the search; an established link stays up.
     */
    public void cancelDiscovery() {
        isScanning = false;
        mBluetoothAdapter.cancelDiscovery();
        if (devicesDialog != null) {
            devicesDialog.setProgressBarVisible(false);
        }
    }

    /**
     * Closes the link and the picker and stops everything running, without telling the listeners.
     */
    public void stopService() {
        cancelDiscovery();
        cancelConnect();
        closeConnection();
        SendManager.get().disconnect();
        mHandler.removeCallbacksAndMessages(null);
        mActivity.unregisterReceiver(mReceiver);
        dismissDevicesDialog();
    }

    /**
     * Lists the bonded devices, then starts discovery unless a bonded one is already being
     * connected.
     */
    private void findDevices() {
        deviceList.clear();
        devicesDialog.updateData(deviceList);

        Set<BluetoothDevice> pairedDeviceList = mBluetoothAdapter.getBondedDevices();
        LogUtil.d(TAG, "bonded devices: " + pairedDeviceList.size());
        for (BluetoothDevice device : pairedDeviceList) {
            handleFoundDevice(device);
        }

        if (mConnectThread == null) {
            isScanning = mBluetoothAdapter.startDiscovery();
            devicesDialog.setProgressBarVisible(isScanning);
        }
    }

    /**
     * Adds a matching device to the picker; with autoDismiss the first one is connected at once.
     */
    private void handleFoundDevice(BluetoothDevice device) {
        if (device == null || mConnectThread != null || deviceConnected) {
            return;
        }
        if (!AppUtils.isGsoundDevice(device.getName()) || deviceList.contains(device)) {
            return;
        }
        LogUtil.d(TAG, "found device: " + device.getName() + "," + device.getAddress());
        deviceList.add(device);
        devicesDialog.updateData(deviceList);
        if (autoDismiss) {
            connectDevice(device);
        }
    }

    private void connectDevice(BluetoothDevice device) {
        if (mConnectThread != null || deviceConnected) {
            return;
        }
        cancelDiscovery();
        dismissDevicesDialog();
        mDevice = device;
        mConnectThread = new ConnectThread(device);
        mConnectThread.start();
    }

    private void cancelConnect() {
        if (mConnectThread != null) {
            mConnectThread.cancel();
            mConnectThread = null;
        }
    }

    /**
     * Marks the link down, stops the reader and closes the socket.
     */
    private void closeConnection() {
        deviceConnected = false;
        if (mReadThread != null) {
            mReadThread.cancel();
            mReadThread = null;
        }
        if (mSocket != null) {
            try {
                mSocket.close();
            } catch (IOException e) {
                LogUtil.e(TAG, "close socket: " + e.getMessage());
            }
            mSocket = null;
        }
    }

    private void dismissDevicesDialog() {
        if (devicesDialog != null && devicesDialog.isShowing()) {
            devicesDialog.dismiss();
        }
    }

    private void broadcastUpdate(final String action, int orderType, byte[] nPacket) {
        final Intent intent = new Intent(action);
        intent.putExtra(Common.EXTRA_DATA_PACKET, nPacket);
        intent.putExtra(Common.EXTRA_DATA_ORDER_TYPE, orderType);
        mActivity.sendBroadcast(intent);
    }

    private void broadcastUpdate(final String action) {
        final Intent intent = new Intent(action);
        mActivity.sendBroadcast(intent);
    }

    private DevicesAdapter.OnDeviceListener onDeviceListener = new DevicesAdapter.OnDeviceListener() {
        @Override
        public void onSelected(BluetoothDevice device) {
            connectDevice(device);
        }

        /**
         * MainActivity has no "cancelled" callback: onDisconnected() while no link is up closes
         * the connecting progress without a toast.
         */
        @Override
        public void onCancel() {
            cancelDiscovery();
            mHandler.removeCallbacks(timeOutRunnable);
            dismissDevicesDialog();
            if (bluetoothConnectionListener != null) {
                bluetoothConnectionListener.onDisconnected();
            }
        }

        @Override
        public void onReFind() {
            cancelDiscovery();
            findDevices();
        }
    };

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                if (isScanning) {
                    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    handleFoundDevice(device);
                }
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                isScanning = false;
                if (devicesDialog != null) {
                    devicesDialog.setProgressBarVisible(false);
                }
            } else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if (deviceConnected && device != null && device.equals(mDevice)) {
                    // connection lost
                    mHandler.sendEmptyMessage(Common.MESSAGE_DISCONNECTED);
                }
            }
        }
    };

    private Runnable timeOutRunnable = new Runnable() {
        @Override
        public void run() {
            // connect timeout
            mHandler.sendEmptyMessage(Common.MESSAGE_CONNECT_TIME_OUT);
        }
    };

    /**
     * Opens the RFCOMM socket and its streams; the result goes to the handler with this thread as
     * the message object. A failed attempt is reported as MESSAGE_CONNECT_TIME_OUT.
     */
    private class ConnectThread extends Thread {

        private final BluetoothDevice mmDevice;
        private volatile BluetoothSocket mmSocket;
        private InputStream mmInStream;
        private OutputStream mmOutStream;

        public ConnectThread(BluetoothDevice device) {
            mmDevice = device;
        }

        public void run() {
            try {
                mmSocket = mmDevice.createRfcommSocketToServiceRecord(UUID.fromString(Common.SPP_UUID));
                mmSocket.connect();
                mmInStream = mmSocket.getInputStream();
                mmOutStream = mmSocket.getOutputStream();
                mHandler.obtainMessage(Common.MESSAGE_CONNECT_SUCCEED, this).sendToTarget();
            } catch (IOException e) {
                LogUtil.e(TAG, "connect failed: " + e.getMessage());
                cancel();
                mHandler.obtainMessage(Common.MESSAGE_CONNECT_TIME_OUT, this).sendToTarget();
            }
        }

        public void cancel() {
            if (mmSocket != null) {
                try {
                    mmSocket.close();
                } catch (IOException e) {
                    LogUtil.e(TAG, "close socket: " + e.getMessage());
                }
            }
        }
    }

    /**
     * Reads replies until the stream ends (lost link, MESSAGE_DISCONNECTED) or fails (read failure,
     * MESSAGE_EXCEPTION_RECEIVE). Each reply is posted as a copy with MESSAGE_RECEIVE.
     */
    private class ReadThread extends Thread {

        private final InputStream mmInStream;
        private volatile boolean canceled = false;

        public ReadThread(InputStream inStream) {
            mmInStream = inStream;
        }

        public void run() {
            byte[] buffer = new byte[1024];
            try {
                while (!canceled) {
                    int length = mmInStream.read(buffer);
                    if (length < 0) {
                        if (!canceled) {
                            // connection lost
                            mHandler.sendEmptyMessage(Common.MESSAGE_DISCONNECTED);
                        }
                        return;
                    }
                    ByteArrayOutputStream reply = new ByteArrayOutputStream();
                    reply.write(buffer, 0, length);
                    Thread.sleep(READ_SETTLE_TIME);
                    while (mmInStream.available() > 0) {
                        length = mmInStream.read(buffer);
                        reply.write(buffer, 0, length);
                        Thread.sleep(READ_SETTLE_TIME);
                    }
                    if (!canceled) {
                        byte[] data = reply.toByteArray();
                        // data read
                        mHandler.obtainMessage(Common.MESSAGE_RECEIVE, data.length, -1, data)
                                .sendToTarget();
                    }
                }
            } catch (IOException e) {
                if (!canceled) {
                    LogUtil.e(TAG, "read failed: " + e.getMessage());
                    mHandler.sendEmptyMessage(Common.MESSAGE_EXCEPTION_RECEIVE);
                }
            } catch (InterruptedException e) {
                // canceled
            }
        }

        public void cancel() {
            canceled = true;
            interrupt();
        }
    }

    private class SppHandler extends Handler {

        SppHandler() {
            super(Looper.getMainLooper());
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case Common.MESSAGE_CONNECT_SUCCEED: { // connected
                    ConnectThread thread = (ConnectThread) msg.obj;
                    if (thread != mConnectThread) {
                        thread.cancel();
                        break;
                    }
                    mConnectThread = null;
                    mSocket = thread.mmSocket;
                    mHandler.removeCallbacks(timeOutRunnable);
                    cancelDiscovery();
                    SendManager.get().connect(thread.mmOutStream, mActivity);
                    deviceConnected = true;
                    mReadThread = new ReadThread(thread.mmInStream);
                    mReadThread.start();
                    if (bluetoothConnectionListener != null) {
                        bluetoothConnectionListener.onConnected();
                    }
                    break;
                }
                case Common.MESSAGE_DISCONNECTED: // connection lost
                case Common.MESSAGE_EXCEPTION_RECEIVE: { // read failed
                    // The link may be reported down twice (ACL broadcast and end of stream).
                    if (!deviceConnected) {
                        break;
                    }
                    // The listener still sees isDeviceConnected() true; the link is marked down
                    // afterwards.
                    SendManager.get().disconnect();
                    broadcastUpdate(Common.ACTION_RECEIVE_EXCEPTION);
                    if (msg.what == Common.MESSAGE_DISCONNECTED) {
                        if (bluetoothConnectionListener != null) {
                            bluetoothConnectionListener.onDisconnected();
                        }
                    } else {
                        if (dataReceivedListener != null) {
                            dataReceivedListener.receivedException();
                        }
                    }
                    closeConnection();
                    break;
                }
                case Common.MESSAGE_RECEIVE: { // data read
                    byte[] data = (byte[]) msg.obj;
                    // orderType is whatever SendManager.get().type holds when the message is
                    // handled, not when the bytes arrived.
                    broadcastUpdate(Common.ACTION_RECEIVE_DATA, SendManager.get().type, data);

                    if (dataReceivedListener != null) {
                        dataReceivedListener.onDataReceived(data);
                    }
                    break;
                }
                case Common.MESSAGE_CONNECT_TIME_OUT: { // connect timeout or failed attempt
                    // A failed attempt that was cancelled meanwhile is not reported.
                    if (msg.obj != null && msg.obj != mConnectThread) {
                        break;
                    }
                    mHandler.removeCallbacks(timeOutRunnable);
                    cancelConnect();
                    if (bluetoothConnectionListener != null) {
                        bluetoothConnectionListener.onConnectTimeOut();
                    }
                    cancelDiscovery();
                    break;
                }
                default:
                    break;
            }
        }
    }

    public interface OnDataReceivedListener {
        void onDataReceived(byte[] data);

        void receivedException();
    }

    public interface BluetoothConnectionListener {
        void startConnect();

        void onConnected();

        void onDisconnected();

        void onConnectTimeOut();
    }
}
