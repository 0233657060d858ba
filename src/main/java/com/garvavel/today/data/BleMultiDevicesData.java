/*
 * Immutable record of one paired device for the device pager. The getters return only what the
 * constructor set. DatabaseBLEDevice.getAll always builds these with connected false.
 */
package com.garvavel.today.data;

/**
 * A paired device with its connection state. Name and address are null for the placeholder page.
 */
public class BleMultiDevicesData {
    private final String name;
    private final String address;
    private final boolean connected;

    public BleMultiDevicesData(String name, String address, boolean connected) {
        this.name = name;
        this.address = address;
        this.connected = connected;
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    public boolean getConnected() {
        return connected;
    }
}
