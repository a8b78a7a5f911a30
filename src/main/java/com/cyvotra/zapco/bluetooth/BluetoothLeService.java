/*
 * Finds a matching Bluetooth LE peripheral and talks to it over one GATT characteristic.
 * scanDevice posts a timeout and checks devices already connected through A2DP, headset or health.
 * One second later it checks bonded devices and starts an LE scan. Every candidate goes through
 * handleFundDevice, which starts a ConnectThread only while no connection or attempt is open. GATT
 * callbacks arrive off the main flow and are passed as messages to SppHandler, which calls the
 * listeners, sends broadcasts and tears down through close(). The flags deviceConnected,
 * isConnecting and isScanning hold the shared state that these steps check.
 */
package com.cyvotra.zapco.bluetooth;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.RequiresApi;

import com.cyvotra.zapco.manager.SendManager;
import com.cyvotra.zapco.utils.AppUtils;
import com.cyvotra.zapco.utils.Common;
import com.cyvotra.zapco.utils.LogUtil;

import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * The LE scan and GATT calls used here need API level 18.
 */
@RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
public class BluetoothLeService {

    private static final String TAG = BluetoothLeService.class.getSimpleName();

    private BluetoothManager mBluetoothManager;
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Assigned from each GATT callback and cleared in close(); methods that need it return early
     * while it is null.
     */
    private BluetoothGatt mBluetoothGatt;

    /**
     * Set when the notify characteristic is found or the connect-succeed message is handled, and
     * cleared only in close() while a GATT is open.
     */
    private boolean deviceConnected = false;
    /**
     * Set when a connect attempt starts and cleared only in close(). While true, further matching
     * devices are ignored, so one GATT client is open at a time.
     */
    private boolean isConnecting = false;
    /**
     * Pairs each startLeScan with a single stopLeScan.
     */
    private boolean isScanning = false;

    /**
     * A 0xFFE0 service with its 0xFFE1 characteristic carries traffic both ways; 0x2902 is the
     * standard client characteristic configuration descriptor.
     */
    public static final UUID UUID_NOTIFY = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
    public static final UUID UUID_SERVICE = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    public static final UUID UUID_CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * Assigned in findService; writeValue sends through this same characteristic, so it must be
     * found before any write.
     */
    public BluetoothGattCharacteristic mNotifyCharacteristic;

    private SppHandler mHandler;

    private Activity mActivity;
    private BluetoothSppService.OnDataReceivedListener dataReceivedListener;
    private BluetoothSppService.BluetoothConnectionListener bluetoothConnectionListener;

    /**
     * SppHandler is created here with no explicit Looper, so construct this on a thread that has
     * one; all messages are then handled on that thread.
     */
    public BluetoothLeService(Activity activity) {

        mActivity = activity;
        initialize();
    }

    public void setDataReceivedListener(BluetoothSppService.OnDataReceivedListener dataReceivedListener) {
        this.dataReceivedListener = dataReceivedListener;
    }

    public void setBluetoothConnectionListener(BluetoothSppService.BluetoothConnectionListener bluetoothConnectionListener) {
        this.bluetoothConnectionListener = bluetoothConnectionListener;
    }

    /**
     * The handler is created before the checks, so it exists even when false is returned because
     * no manager or adapter is available.
     */
    private boolean initialize() {
        mHandler = new SppHandler();

        // For API level 18 and above, get a reference to BluetoothAdapter through
        // BluetoothManager.
        if (mBluetoothManager == null) {
            mBluetoothManager = (BluetoothManager) mActivity.getSystemService(Context.BLUETOOTH_SERVICE);
            if (mBluetoothManager == null) {
                LogUtil.e(TAG, "Unable to initialize BluetoothManager.");
                return false;
            }
        }

        mBluetoothAdapter = mBluetoothManager.getAdapter();
        if (mBluetoothAdapter == null) {
            LogUtil.e(TAG, "Unable to obtain a BluetoothAdapter.");
            return false;
        }

        return true;
    }

    /**
     * Stops only a scan that this class started.
     */
    public void cancelDiscovery() {
        if (isScanning) {
            isScanning = false;
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
        }
    }

    /**
     * The write is queued and completes asynchronously; its result is only logged in
     * onCharacteristicWrite.
     */
    public void writeValue(byte[] value) {
        mNotifyCharacteristic.setValue(value);
        if (mBluetoothGatt != null) {
            mBluetoothGatt.writeCharacteristic(mNotifyCharacteristic);
        }
    }

    /**
     * The packet goes out together with the SendManager order type that was current when it
     * arrived.
     */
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

    // Implements callback methods for GATT events that the app cares about.
    // For example,connection change and services discovered.
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // The GATT is taken from the callback because ConnectThread does not keep the return
            // value of connectGatt.
            mBluetoothGatt = gatt;
            LogUtil.i(TAG, "onConnectionStateChange oldStatus=" + status + " NewStates=" + newState);
            // A disconnect posts the connection-lost message whatever the status, so a dropped link
            // or a failed attempt is torn down and its GATT closed.
            if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothGatt.STATE_CONNECTED) {
                LogUtil.d(TAG, "Connected to GATT server.");
                // Success or failure of discovery arrives later in onServicesDiscovered.
                boolean ren = mBluetoothGatt.discoverServices();
                LogUtil.d(TAG, "Attempting to start service discovery:" + ren);
            } else if (newState == BluetoothGatt.STATE_DISCONNECTED) {
                // connection lost
                mHandler.sendEmptyMessage(Common.MESSAGE_DISCONNECTED);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {

            LogUtil.d(TAG, "onServicesDiscovered received: " + status);
            mBluetoothGatt = gatt;

            // A failed discovery only logs, so no success message is posted, and the timeout
            // posted by scanDevice ends the attempt unless a disconnect comes first.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                LogUtil.d(TAG, "onServicesDiscovered received2: " + status);
                findService(gatt.getServices());
            } else {
                if (mBluetoothGatt.getDevice().getUuids() == null) {
                    LogUtil.d(TAG, "onServicesDiscovered received2: " + status);
                }
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                byte[] data = characteristic.getValue();
                // data read
                mHandler.obtainMessage(Common.MESSAGE_RECEIVE, data.length, -1, data)
                        .sendToTarget();
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Notifications from the peripheral take the same message path as reads.
            LogUtil.d(TAG, "OnCharacteristicWrite");
            byte[] data = characteristic.getValue();
            // data received
            mHandler.obtainMessage(Common.MESSAGE_RECEIVE, data.length, -1, data)
                    .sendToTarget();
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            LogUtil.e(TAG, "OnCharacteristicWrite");
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor bd, int status) {
            LogUtil.e(TAG, "onDescriptorRead");
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor bd, int status) {
            LogUtil.e(TAG, "onDescriptorWrite");
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            LogUtil.e(TAG, "onReadRemoteRssi");
        }

        @Override
        public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
            LogUtil.e(TAG, "onReliableWriteCompleted");
        }
    };

    /**
     * Services and characteristics are matched by UUID string, ignoring case. The first
     * characteristic that matches ends the search. If nothing matches, no message is posted and
     * the timeout decides the outcome.
     */
    public void findService(List<BluetoothGattService> gattServices) {
        LogUtil.i(TAG, "findService Count is:" + gattServices.size());
        for (BluetoothGattService gattService : gattServices) {

            LogUtil.i(TAG, gattService.getUuid().toString());
            LogUtil.i(TAG, UUID_SERVICE.toString());
            if (gattService.getUuid().toString().equalsIgnoreCase(UUID_SERVICE.toString())) {

                List<BluetoothGattCharacteristic> gattCharacteristics =
                        gattService.getCharacteristics();

                LogUtil.i(TAG, "findService Count is:" + gattCharacteristics.size());

                for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
                    if (gattCharacteristic.getUuid().toString()
                            .equalsIgnoreCase(UUID_NOTIFY.toString())) {
                        LogUtil.i(TAG, gattCharacteristic.getUuid().toString());
                        LogUtil.i(TAG, UUID_NOTIFY.toString());
                        mNotifyCharacteristic = gattCharacteristic;
                        // Turns on notifications, including the descriptor write, before success
                        // is reported.
                        setCharacteristicNotification(gattCharacteristic, true);
                        // Posts connect-succeed once per connection; the flag is set here, before
                        // the handler runs.
                        if (!deviceConnected) {
                            deviceConnected = true;
                            // connected
                            mHandler.sendEmptyMessage(Common.MESSAGE_CONNECT_SUCCEED);
                        }
                        return;
                    }
                }
            }
        }
    }

    /**
     * Enables or disables notification on a give characteristic.
     *
     * @param characteristic Characteristic to act on.
     * @param enabled        If true, enable notification.  False otherwise.
     */
    public void setCharacteristicNotification(BluetoothGattCharacteristic characteristic,
                                              boolean enabled) {
        if (mBluetoothAdapter == null || mBluetoothGatt == null) {
            LogUtil.w(TAG, "BluetoothAdapter not initialized");
            return;
        }

        mBluetoothGatt.setCharacteristicNotification(characteristic, enabled);
        // The peripheral sends notifications only once its client configuration descriptor is set.
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID_CLIENT_CONFIG);
        if (descriptor != null) {
            descriptor.setValue(enabled ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                    : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            // The descriptor is written only if the characteristic has one.
            mBluetoothGatt.writeDescriptor(descriptor);
        }
    }

    private void toConnectDevice(BluetoothDevice device) {
        // A missing adapter or address leaves isConnecting false, so a later candidate can still
        // try.
        if (mBluetoothAdapter == null || device.getAddress() == null) {
            LogUtil.d(TAG, "BluetoothAdapter not initialized or unspecified address.");
        } else {
            // Each attempt runs on its own thread. isConnecting keeps further matching devices
            // from starting another attempt until close().
            isConnecting = true;
            new ConnectThread(device).start();
        }
    }

    /**
     * Disconnects an existing connection or cancel a pending connection. The disconnection result
     * is reported asynchronously through the
     * {@code BluetoothGattCallback#onConnectionStateChange(android.bluetooth.BluetoothGatt, int, int)}
     * callback.
     */
    public void disconnect() {
        if (mBluetoothAdapter == null || mBluetoothGatt == null) {
            LogUtil.w(TAG, "BluetoothAdapter not initialized");
            return;
        }
        mBluetoothGatt.disconnect();
    }

    /**
     * After using a given BLE device, the app must call this method to ensure resources are
     * released properly.
     */
    public void close() {
        // isConnecting is cleared even when no GATT was ever assigned, so a failed or timed-out
        // attempt no longer blocks new ones.
        isConnecting = false;
        if (mBluetoothGatt != null) {
            // deviceConnected is cleared only on this path, so it stays set if close() runs
            // without a GATT.
            deviceConnected = false;
            mBluetoothGatt.close();
            mBluetoothGatt = null;
        }
    }

    private class ConnectThread extends Thread {

        private BluetoothDevice mDevice = null;

        public ConnectThread(BluetoothDevice device) {
            mDevice = device;
        }

        public void run() {
            // Get a BluetoothDevice object for the given Bluetooth hardware address.
            BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(mDevice.getAddress());

            if (device == null) {
                // Connection failed
                LogUtil.d(TAG, "Device not found.  Unable to connect.");
                return;
            }
            // We want to directly connect to the device, so we are setting the autoConnect
            // parameter to false.
            device.connectGatt(mActivity, false, mGattCallback);
        }
    }

    /**
     * Posted by scanDevice after SEARCH_DEVICE_TIME_OUT and removed when connect-succeed is
     * handled.
     */
    private Runnable timeOutRunnable = new Runnable() {

        @Override
        public void run() {
            // connect timeout
            mHandler.sendEmptyMessage(Common.MESSAGE_CONNECT_TIME_OUT);
        }
    };

    /**
     * Runs one second after scanDevice: bonded devices are checked first, then an LE scan starts
     * unless one is already running.
     */
    private Runnable addPairedRunnable = new Runnable() {
        @Override
        public void run() {
            addPairedDevice();
            if (!isScanning) {
                isScanning = true;
                mBluetoothAdapter.startLeScan(mLeScanCallback);
            }
        }
    };

    private BluetoothAdapter.LeScanCallback mLeScanCallback =
            new BluetoothAdapter.LeScanCallback() {

                @Override
                public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
                    // Devices without a name are skipped; handleFundDevice checks the name again,
                    // along with the connection flags.
                    if (device != null && device.getName() != null) {
                        LogUtil.d(TAG, "onLeScan() " + "deviceName=" + device.getName() + ",deviceAddress=" + device
                                .getAddress());

                        if (AppUtils.isGsoundDevice(device.getName())) {
                            handleFundDevice(device);
                        }
                    }
                }
            };

    /**
     * Handles every message on the Looper thread the service was created on, so listeners and
     * broadcasts run there rather than on GATT callback threads.
     */
    private class SppHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case Common.MESSAGE_CONNECT_SUCCEED: { // connected
                    if (bluetoothConnectionListener != null) {
                        bluetoothConnectionListener.onConnected();
                    }
                    // The timeout and the pending paired/scan step are cancelled so that neither
                    // can start another attempt over a live link.
                    deviceConnected = true;
                    // The connection is up, so the pending timeout, the pending paired/scan step
                    // and any running scan are stopped.
                    mHandler.removeCallbacks(timeOutRunnable);
                    mHandler.removeCallbacks(addPairedRunnable);
                    if (isScanning) {
                        isScanning = false;
                        mBluetoothAdapter.stopLeScan(mLeScanCallback);
                    }
                    cancelDiscovery();
                    break;
                }
                case Common.MESSAGE_DISCONNECTED: { // connection lost
                    // SendManager is told first, then the broadcast and the listener; close() then
                    // resets the flags so the next scan can connect.
                    SendManager.get().disconnect();
                    broadcastUpdate(Common.ACTION_RECEIVE_EXCEPTION);
                    if (bluetoothConnectionListener != null) {
                        bluetoothConnectionListener.onDisconnected();
                    }

                    cancelDiscovery();
                    close();
                    break;
                }
                case Common.MESSAGE_RECEIVE: { // data read
                    byte[] data = (byte[]) msg.obj;
                    // The order type is read from SendManager when the message is handled, not
                    // when the data arrived.
                    broadcastUpdate(Common.ACTION_RECEIVE_DATA, SendManager.get().type, data);

                    if (dataReceivedListener != null) {
                        dataReceivedListener.onDataReceived(data);
                    }
                    break;
                }
                case Common.MESSAGE_CONNECT_TIME_OUT: { // connect timeout
                    if (bluetoothConnectionListener != null) {
                        bluetoothConnectionListener.onConnectTimeOut();
                    }
                    cancelDiscovery();
                    // The attempt that never came up is closed, so a later scan can start another.
                    close();
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * Each call removes the old timeout before posting a new one, so only one timeout is ever
     * pending. Devices already connected through a profile are checked at once; bonded devices and
     * the LE scan follow after 1000 ms. Example: two calls 500 ms apart run addPairedRunnable
     * twice, but the second run sees isScanning true and starts no second scan.
     */
    public void scanDevice() {

        if (bluetoothConnectionListener != null) {
            bluetoothConnectionListener.startConnect();
        }
        mHandler.removeCallbacks(timeOutRunnable);
        mHandler.postDelayed(timeOutRunnable, Common.SEARCH_DEVICE_TIME_OUT);

        // 添加已连接设备
        addConnectedDevice();
        mHandler.postDelayed(addPairedRunnable, 1000);

    }
    /**
     * 查找已配对的设备，并尝试连接符合条件的设备
     */
    private void addPairedDevice() {
        Set<BluetoothDevice> pairedDeviceList = mBluetoothAdapter.getBondedDevices();
        LogUtil.d(TAG, "搜索到已配对设备数:" + pairedDeviceList.size());
        // An empty bonded set tries nothing here and leaves the LE scan to find the device.
        if (pairedDeviceList.size() > 0) {
            for (BluetoothDevice device : pairedDeviceList) {
                LogUtil.d(TAG, "已配对设备:" + device.getName());
                // 添加符合条件的蓝牙设备
                handleFundDevice(device);
            }
        }
    }

    private void handleFundDevice(BluetoothDevice device) {

        if (device != null) {
            String deviceName = device.getName();
            // The check happens before the connect thread starts, so only a device seen while no
            // attempt is open triggers one.
            if (!deviceConnected && !isConnecting && AppUtils.isGsoundDevice(deviceName)) {
                toConnectDevice(device);
            }
        }
    }

    /**
     * 查找通过 A2DP、HEADSET 或 HEALTH 已连接的设备，并尝试连接符合条件的设备
     */
    private void addConnectedDevice() {
        LogUtil.d(TAG, "搜索已连接设备");
        // Only the first one connected, in that order, is queried.
        int a2dp = mBluetoothAdapter.getProfileConnectionState(BluetoothProfile.A2DP);
        int headset = mBluetoothAdapter.getProfileConnectionState(BluetoothProfile.HEADSET);
        int health = mBluetoothAdapter.getProfileConnectionState(BluetoothProfile.HEALTH);
        int profile = -1;
        if (a2dp == BluetoothProfile.STATE_CONNECTED) {
            profile = BluetoothProfile.A2DP;
        } else if (headset == BluetoothProfile.STATE_CONNECTED) {
            profile = BluetoothProfile.HEADSET;
        } else if (health == BluetoothProfile.STATE_CONNECTED) {
            profile = BluetoothProfile.HEALTH;
        }
        // -1 means none of the three profiles is connected. The proxy arrives asynchronously in
        // onServiceConnected.
        if (profile != -1) {
            mBluetoothAdapter.getProfileProxy(mActivity, new BluetoothProfile.ServiceListener() {

                @Override
                public void onServiceDisconnected(int profile) {

                }

                @Override
                public void onServiceConnected(int profile, BluetoothProfile proxy) {
                    List<BluetoothDevice> mDevices = proxy.getConnectedDevices();
                    if (mDevices != null && mDevices.size() > 0) {
                        for (BluetoothDevice device : mDevices) {
                            LogUtil.d(TAG, "connected device name:" + device.getName());
                            handleFundDevice(device);
                        }
                    } else {
                        LogUtil.d(TAG, "没有已连接的设备");
                    }
                    // The proxy is closed once its connected devices have been handed to
                    // handleFundDevice.
                    mBluetoothAdapter.closeProfileProxy(profile, proxy);
                }
            }, profile);
        }
    }


}
