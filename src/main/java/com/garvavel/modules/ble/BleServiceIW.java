/*
 * Keeps every paired device connected and turns the GATT broadcasts of BluetoothLeServiceIW into
 * EventBus posts. onCreate registers with EventBus, registers the broadcast receiver and binds to
 * BluetoothLeServiceIW, so broadcasts can be handled before the binding completes. Once bound,
 * every stored device is connected. Connection changes go to TodayApplication and are posted as
 * BleConnectionCommand and OnBleMultiConnectionEvent. Battery and holder bytes are posted as
 * OnDeviceDataEvent. Commands posted by other code drive connect, disconnect and status replies
 * through onBleConnectionCommandEvent.
 */
package com.garvavel.modules.ble;

import android.app.Service;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.garvavel.today.TodayApplication;
import com.garvavel.today.data.BleMultiDevicesData;
import com.garvavel.today.event.OnBleMultiConnectionEvent;
import com.garvavel.today.event.OnDeviceDataEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import java.util.List;

/**
 * Keeps the paired devices connected through BluetoothLeServiceIW, turns its broadcasts into
 * EventBus posts and answers BleConnectionCommands.
 */
public class BleServiceIW extends Service {
    /**
     * Null until onServiceConnected and again after onServiceDisconnected, so every use checks it
     * first.
     */
    private BluetoothLeServiceIW mBluetoothLeService;
    /**
     * Holds the connected-address set that onConnectionChanged updates and Status_Request reads.
     */
    private TodayApplication application;
    /**
     * The last state command posted here. This service receives it too and must not act on it.
     */
    private BleConnectionCommand mPostedCommand;

    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast works only because BluetoothLeServiceIW runs in this process and returns
            // its LocalBinder.
            mBluetoothLeService = ((BluetoothLeServiceIW.LocalBinder) service).getService();
            // Connects all stored devices; BluetoothLeServiceIW.connect returns early for an
            // address it already holds, so a repeated bind does not open a second GATT.
            for (BleMultiDevicesData device : application.getPairedDeviceList()) {
                mBluetoothLeService.connect(device.getAddress());
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mBluetoothLeService = null;
        }
    };

    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every action sent by BluetoothLeServiceIW carries the address, so one receiver
            // serves all devices.
            String address = intent.getStringExtra(BluetoothLeServiceIW.EXTRA_ADDRESS);
            if (BluetoothLeServiceIW.ACTION_GATT_CONNECTED.equals(action)) {
                onConnectionChanged(address, true);
            } else if (BluetoothLeServiceIW.ACTION_GATT_DISCONNECTED.equals(action)) {
                onConnectionChanged(address, false);
            } else if (BluetoothLeServiceIW.ACTION_GATT_SERVICES_DISCOVERED.equals(action) && mBluetoothLeService != null) {
                // Before discovery, or for an unknown address, this list is empty.
                List<BluetoothGattCharacteristic> list = mBluetoothLeService.getSupportedGattCharacteristics(address);
                // Passes the discovered list with the battery UUID; the value comes back later as
                // ACTION_DATA_AVAILABLE.
                BleUtilsIW.readCharacteristic(CustomBleCharacteristic.CHARACTERISTIC_POCKET_BATTERY, "pocket battery", list, mBluetoothLeService, address);
                // The holder status arrives through notifications, also as ACTION_DATA_AVAILABLE,
                // with the holder UUID.
                BleUtilsIW.enableCharacteristicNotification(CustomBleCharacteristic.CHARACTERISTIC_HOLDER_STATUS, "holder status", list, mBluetoothLeService, address, true);
            } else if (BluetoothLeServiceIW.ACTION_DATA_AVAILABLE.equals(action)) {
                String uuid = intent.getStringExtra(BluetoothLeServiceIW.EXTRA_UUID);
                byte[] data = intent.getByteArrayExtra(BluetoothLeServiceIW.EXTRA_DATA);
                // An empty or missing value is dropped, so data[0] below cannot go out of range.
                if (data == null || data.length == 0) {
                    return;
                }
                // The extra holds the UUID as a string, so it is compared against toString() of
                // the constant.
                if (CustomBleCharacteristic.CHARACTERISTIC_POCKET_BATTERY.toString().equals(uuid)) {
                    // & 0xFF reads the byte as unsigned: byte -1 becomes 255, 100 stays 100. The
                    // battery value is the fourth argument, with -1 in the holder slot.
                    EventBus.getDefault().post(new OnDeviceDataEvent(false, false, -1, data[0] & 0xFF));
                } else if (CustomBleCharacteristic.CHARACTERISTIC_HOLDER_STATUS.toString().equals(uuid)) {
                    // The holder byte goes in the third argument, with -1 in the battery slot; the
                    // second argument is true only here.
                    EventBus.getDefault().post(new OnDeviceDataEvent(false, true, data[0] & 0xFF, -1));
                }
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        application = (TodayApplication) getApplicationContext();
        EventBus.getDefault().register(this);
        registerReceiver(mGattUpdateReceiver, BleUtilsIW.makeGattUpdateIntentFilter());
        // BIND_AUTO_CREATE creates BluetoothLeServiceIW if needed; connections start only in
        // onServiceConnected.
        bindService(new Intent(this, BluetoothLeServiceIW.class), mServiceConnection, BIND_AUTO_CREATE);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY has the system recreate the service after it is killed, which runs onCreate
        // again and reconnects the devices.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Not bindable; TodayApplication starts it with startService.
        return null;
    }

    @Override
    public void onDestroy() {
        // Unregisters from EventBus and the receiver before unbinding, so no handler runs while
        // mBluetoothLeService is going away.
        EventBus.getDefault().unregister(this);
        unregisterReceiver(mGattUpdateReceiver);
        unbindService(mServiceConnection);
        super.onDestroy();
    }

    private void onConnectionChanged(String address, boolean connected) {
        application.setDeviceConnected(address, connected);
        // Set before posting. The default EventBus mode delivers synchronously to this service
        // too, and the identity check there has to see this object.
        mPostedCommand = new BleConnectionCommand(connected ? BleConnectionCommand.Command.Connect : BleConnectionCommand.Command.Disconnect, address)
                .setStatus(connected);
        EventBus.getDefault().post(mPostedCommand);
        EventBus.getDefault().post(new OnBleMultiConnectionEvent());
    }

    /**
     * With the default posting thread mode this runs on the poster's thread, which here is the
     * main thread for broadcasts and clicks.
     */
    @Subscribe
    public void onBleConnectionCommandEvent(BleConnectionCommand cmd) {
        // Skips this service's own state post. Otherwise a posted Disconnect would call disconnect
        // again, and that broadcasts another disconnection.
        if (cmd == mPostedCommand || cmd.getCommand() == null) {
            return;
        }
        switch (cmd.getCommand()) {
            case Connect:
                if (mBluetoothLeService != null) {
                    mBluetoothLeService.connect(cmd.getAddress());
                }
                break;
            case Disconnect:
                if (mBluetoothLeService != null) {
                    mBluetoothLeService.disconnect(cmd.getAddress());
                }
                break;
            // The reply is true when at least one stored device is in the connected set.
            // Status_Response has no case, so the reply this service also receives does nothing.
            case Status_Request:
                EventBus.getDefault().post(new BleConnectionCommand(BleConnectionCommand.Command.Status_Response)
                        .setStatus(!application.getAllDevicesDisConnected()));
                break;
        }
    }
}
