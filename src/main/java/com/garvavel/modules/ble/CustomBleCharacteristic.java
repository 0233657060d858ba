/*
 * UUID constants shared by the BLE code: one for the custom service, two for the characteristics
 * read into OnDeviceDataEvent, and one for the descriptor that switches notifications.
 */
package com.garvavel.modules.ble;

import java.util.UUID;

/**
 * UUIDs of the device's custom service and of the characteristics the app reads.
 */
public class CustomBleCharacteristic {
    public static final UUID SERVICE_CUSTOM_UUID_00 = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");

    /**
     * Holder status, one byte, notified by the custom service.
     */
    public static final UUID CHARACTERISTIC_HOLDER_STATUS = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");

    /**
     * The standard Battery Level characteristic: one byte, percent.
     */
    public static final UUID CHARACTERISTIC_POCKET_BATTERY = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb");

    /**
     * BluetoothLeServiceIW.setCharacteristicNotification looks up this descriptor on the
     * characteristic and writes it.
     */
    public static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
}
