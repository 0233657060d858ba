/*
 * Starts BleServiceIW when the process starts and keeps the set of connected addresses in memory.
 * getPairedDeviceList joins that set with the devices stored in DatabaseBLEDevice, and
 * getAllDevicesDisConnected answers from the result.
 */
package com.garvavel.today;

import android.app.Application;
import android.content.Intent;

import com.garvavel.modules.ble.BleServiceIW;
import com.garvavel.today.data.BleMultiDevicesData;
import com.garvavel.today.database.DatabaseBLEDevice;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Starts the BLE service and keeps which paired devices are connected.
 */
public class TodayApplication extends Application {
    /**
     * Empty at each process start; it only changes when BleServiceIW reports a connection change.
     */
    private final Set<String> mConnectedAddresses = new HashSet<>();

    @Override
    public void onCreate() {
        super.onCreate();
        startService(new Intent(this, BleServiceIW.class));
    }

    public void setDeviceConnected(String address, boolean connected) {
        // Set semantics make repeated reports harmless: adding twice or removing an absent address
        // changes nothing.
        if (connected) {
            mConnectedAddresses.add(address);
        } else {
            mConnectedAddresses.remove(address);
        }
    }

    /**
     * The stored devices, each with its current connection state.
     */
    public List<BleMultiDevicesData> getPairedDeviceList() {
        List<BleMultiDevicesData> list = new ArrayList<>();
        // Opens the database on every call, so callers that loop should fetch once.
        DatabaseBLEDevice db = new DatabaseBLEDevice(this);
        for (BleMultiDevicesData device : db.getAll()) {
            // Builds new objects, so changing one does not touch the database or the set.
            list.add(new BleMultiDevicesData(device.getName(), device.getAddress(), mConnectedAddresses.contains(device.getAddress())));
        }
        db.close();
        return list;
    }

    /**
     * Also true when no device is stored. A connected address that is not stored is never counted.
     */
    public boolean getAllDevicesDisConnected() {
        for (BleMultiDevicesData device : getPairedDeviceList()) {
            if (device.getConnected()) {
                return false;
            }
        }
        return true;
    }
}
