/*
 * Owns one BluetoothGatt per device address in mGattMap. Clients in this process bind through
 * LocalBinder and use addresses, never GATT objects. connect opens a GATT, and the callback then
 * starts service discovery. Reads, writes and descriptor writes go through the single
 * BleCommandQueueIW, which is told of each completion. Results are announced as broadcasts keyed
 * by EXTRA_ADDRESS. After a disconnect, BleErrorManager decides whether the same GATT retries or
 * is closed and dropped.
 */
package com.garvavel.modules.ble;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.garvavel.today.common.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Bound service that holds one GATT connection per address, runs reads and writes through
 * BleCommandQueueIW and reports what happens as ACTION_ broadcasts carrying EXTRA_ADDRESS.
 */
public class BluetoothLeServiceIW extends Service {
    private static final String TAG = "BluetoothLeServiceIW";

    public static final String ACTION_GATT_CONNECTED = "com.garvavel.ble.ACTION_GATT_CONNECTED";
    public static final String ACTION_GATT_DISCONNECTED = "com.garvavel.ble.ACTION_GATT_DISCONNECTED";
    public static final String ACTION_GATT_SERVICES_DISCOVERED = "com.garvavel.ble.ACTION_GATT_SERVICES_DISCOVERED";
    public static final String ACTION_GATT_SERVICES_ERROR = "com.garvavel.ble.ACTION_GATT_SERVICES_ERROR";
    public static final String ACTION_DATA_AVAILABLE = "com.garvavel.ble.ACTION_DATA_AVAILABLE";
    public static final String ACTION_GATT_CONNECTED_STATE = "com.garvavel.ble.ACTION_GATT_CONNECTED_STATE";
    public static final String ACTION_GATT_DISCONNECTED_STATE = "com.garvavel.ble.ACTION_GATT_DISCONNECTED_STATE";
    public static final String ACTION_GATT_INTERNAL_DISCONNECTED = "com.garvavel.ble.ACTION_GATT_INTERNAL_DISCONNECTED";
    public static final String ACTION_GATT_ERROR_REPORT = "com.garvavel.ble.ACTION_GATT_ERROR_REPORT";
    public static final String ACTION_GATT_MTU_CHANGED = "com.garvavel.ble.ACTION_GATT_MTU_CHANGED";

    public static final String EXTRA_ADDRESS = "com.garvavel.ble.EXTRA_ADDRESS";
    public static final String EXTRA_UUID = "com.garvavel.ble.EXTRA_UUID";
    public static final String EXTRA_DATA = "com.garvavel.ble.EXTRA_DATA";

    private final IBinder mBinder = new LocalBinder();
    /**
     * Only touched from the binder callers and the GATT callback. An entry means a GATT is open or
     * retrying, not that the device is connected.
     */
    private final Map<String, BluetoothGatt> mGattMap = new HashMap<>();
    private BleErrorManager mErrorManager;
    /**
     * One queue serves every address, so its state is shared across devices.
     */
    private BleCommandQueueIW mCommandQueue;
    private BluetoothAdapter mBluetoothAdapter;

    public class LocalBinder extends Binder {
        public BluetoothLeServiceIW getService() {
            return BluetoothLeServiceIW.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The error manager comes first: the queue's callbacks log through getErrorString.
        mErrorManager = new BleErrorManager();
        mCommandQueue = BleCommandQueueIW.getInstance();
        // The adapter can be null on a device without Bluetooth; connect then refuses every
        // address.
        mBluetoothAdapter = ((BluetoothManager) getSystemService(BLUETOOTH_SERVICE)).getAdapter();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onDestroy() {
        // Closes every GATT so none keeps its callback registered after the service is gone.
        for (BluetoothGatt gatt : mGattMap.values()) {
            gatt.close();
        }
        mGattMap.clear();
        mCommandQueue.clearCommandQueue();
        super.onDestroy();
    }

    /**
     * Returns false only for a missing adapter or a null address. True means a GATT exists or was
     * just opened, not that it is connected. autoConnect is false, so the connection is attempted
     * directly.
     */
    public boolean connect(String address) {
        if (mBluetoothAdapter == null || address == null) {
            return false;
        }
        // Deduplicates by address, so repeated Connect commands do not open a second GATT.
        if (mGattMap.containsKey(address)) {
            return true;
        }
        Logger.d(TAG, "connect " + address);
        // getRemoteDevice throws IllegalArgumentException for a malformed address.
        mGattMap.put(address, mBluetoothAdapter.getRemoteDevice(address).connectGatt(this, false, mGattCallback));
        return true;
    }

    public void disconnect(String address) {
        // Removed first, so the callback of this disconnection does not reconnect.
        BluetoothGatt gatt = mGattMap.remove(address);
        if (gatt != null) {
            // After close() this GATT gets no further callbacks, so the broadcast below is the
            // only disconnection report for it.
            gatt.disconnect();
            gatt.close();
            broadcastUpdate(ACTION_GATT_DISCONNECTED, address);
        }
    }

    public void readCharacteristic(BluetoothGattCharacteristic characteristic, String address) {
        // An unknown or closed address is ignored silently, for reads and writes alike.
        BluetoothGatt gatt = mGattMap.get(address);
        if (gatt != null) {
            mCommandQueue.readCharacteristic(characteristic, gatt);
        }
    }

    public void writeCharacteristic(BluetoothGattCharacteristic characteristic, String address, byte[] data) {
        BluetoothGatt gatt = mGattMap.get(address);
        if (gatt != null) {
            mCommandQueue.writeCharacteristic(characteristic, data, gatt);
        }
    }

    /**
     * Writes the client configuration descriptor; the queue also sets the local notification.
     */
    public void setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enable, String address) {
        BluetoothGatt gatt = mGattMap.get(address);
        // A characteristic without this descriptor makes the call do nothing.
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CustomBleCharacteristic.CLIENT_CHARACTERISTIC_CONFIG);
        if (gatt != null && descriptor != null) {
            descriptor.setValue(enable ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            mCommandQueue.writeDescriptor(descriptor, gatt);
        }
    }

    /**
     * Every characteristic of every service discovered on the address.
     */
    public List<BluetoothGattCharacteristic> getSupportedGattCharacteristics(String address) {
        List<BluetoothGattCharacteristic> list = new ArrayList<>();
        BluetoothGatt gatt = mGattMap.get(address);
        if (gatt != null) {
            // Before onServicesDiscovered, getServices is empty, so the list is too.
            for (BluetoothGattService service : gatt.getServices()) {
                list.addAll(service.getCharacteristics());
            }
        }
        return list;
    }

    private void broadcastUpdate(String action, String address) {
        sendBroadcast(new Intent(action).putExtra(EXTRA_ADDRESS, address));
    }

    private void broadcastData(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        // The value is read from the characteristic when the broadcast is built.
        sendBroadcast(new Intent(ACTION_DATA_AVAILABLE)
                .putExtra(EXTRA_ADDRESS, gatt.getDevice().getAddress())
                .putExtra(EXTRA_UUID, characteristic.getUuid().toString())
                .putExtra(EXTRA_DATA, characteristic.getValue()));
    }

    private void recordError(int status) {
        // Only failures are counted; success never reaches the error manager.
        if (status != BluetoothGatt.GATT_SUCCESS) {
            mErrorManager.add();
            mErrorManager.set(status);
        }
    }

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            String address = gatt.getDevice().getAddress();
            Logger.d(TAG, "onConnectionStateChange " + address + " " + newState + ", " + BleErrorManager.getErrorString(status));
            // Ignores callbacks from a GATT no longer in the map, such as one closed by
            // disconnect, so they cannot broadcast or reconnect.
            if (mGattMap.get(address) != gatt) {
                return;
            }
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                broadcastUpdate(ACTION_GATT_CONNECTED, address);
                // Discovery starts on every connect, including a retry, and ends in
                // onServicesDiscovered.
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // The queue is shared, so one device dropping discards pending commands of every
                // device.
                mCommandQueue.clearCommandQueue();
                broadcastUpdate(ACTION_GATT_DISCONNECTED, address);
                // Recorded before isTryReconnect, which may depend on the counts kept by the error
                // manager.
                recordError(status);
                if (mErrorManager.isTryReconnect(status)) {
                    // The retry reuses the same GATT, so its map entry stays and later callbacks
                    // still pass the check above.
                    gatt.connect();
                } else {
                    // Removing it lets a later connect(address) open a new GATT instead of
                    // returning early.
                    mGattMap.remove(address);
                    gatt.close();
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            recordError(status);
            broadcastUpdate(status == BluetoothGatt.GATT_SUCCESS ? ACTION_GATT_SERVICES_DISCOVERED : ACTION_GATT_SERVICES_ERROR,
                    gatt.getDevice().getAddress());
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            recordError(status);
            // The queue is told of every completion, failed or not; only a success is broadcast.
            mCommandQueue.onCharacteristicRead(gatt, characteristic, status);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                broadcastData(gatt, characteristic);
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            recordError(status);
            mCommandQueue.onCharacteristicWrite(gatt, characteristic, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            recordError(status);
            mCommandQueue.onDescriptorWrite(gatt, descriptor, status);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Notifications are not queued commands, so the queue is not told about them.
            broadcastData(gatt, characteristic);
        }
    };
}
