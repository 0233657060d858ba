/*
 * Carries a connection command, a device address and a boolean status in an Android Bundle under
 * fixed keys, with setters that return this so calls can be chained.
 */
package com.garvavel.modules.ble;

import android.os.Bundle;

public class BleConnectionCommand {
    public static final String KEY_COMMAND = "ble_command";
    public static final String KEY_ADDRESS = "ble_address";
    public static final String KEY_STATUS = "ble_status";

    /**
     * Keys that were never set read back as defaults: getCommand and getAddress return null, and
     * getStatus returns false.
     */
    private Bundle mBundle = new Bundle();

    public BleConnectionCommand() {
    }

    public BleConnectionCommand(Command command) {
        // The enum is stored with putSerializable and cast back from Bundle.get in getCommand.
        mBundle.putSerializable(KEY_COMMAND, command);
    }

    public BleConnectionCommand(Command command, String address) {
        mBundle.putSerializable(KEY_COMMAND, command);
        mBundle.putString(KEY_ADDRESS, address);
    }

    public Command getCommand() {
        return (Command) mBundle.get(KEY_COMMAND);
    }

    public BleConnectionCommand setCommand(Command command) {
        mBundle.putSerializable(KEY_COMMAND, command);
        return this;
    }

    public String getAddress() {
        return mBundle.getString(KEY_ADDRESS);
    }

    public BleConnectionCommand setAddress(String address) {
        mBundle.putString(KEY_ADDRESS, address);
        return this;
    }

    public boolean getStatus() {
        return mBundle.getBoolean(KEY_STATUS);
    }

    public BleConnectionCommand setStatus(boolean status) {
        mBundle.putBoolean(KEY_STATUS, status);
        return this;
    }

    public enum Command {
        None,
        Connect,
        Disconnect,
        Bluetooth_Off,
        Start,
        Stop,
        Status_Request,
        Status_Response,
        Rssi_Request, 
        Battery_Reqeust,
        Device_Request,
    }
}
