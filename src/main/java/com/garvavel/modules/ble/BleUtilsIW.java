/*
 * Static helpers for the BLE module. They look up GATT characteristics and services by UUID, and
 * pass reads, writes and notification changes on to a BluetoothLeServiceIW for one device address.
 * They also build the IntentFilter for that service's broadcasts and convert between bytes, hex
 * strings, UTF-8 text and integers. The characteristic helpers all go through findCharacteristic
 * and do nothing when the UUID is not in the given list. No method keeps state, and hexArray is a
 * fixed lookup table.
 */
package com.garvavel.modules.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;

import com.garvavel.today.common.Logger;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;

public class BleUtilsIW {

    private static final String TAG = "BluetoothLeServiceIW";
    /**
     * Maps a value from 0 to 15 to its uppercase hex digit.
     */
    private final static char[] hexArray = "0123456789ABCDEF".toCharArray();

    public static boolean hasBluetoothLE(Context context) {
        // The BLE APIs arrived in API level 18, so an older device returns false before the
        // package manager is asked.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2
                && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE));
    }

    /**
     * serviceUuid is matched against characteristic UUIDs, not service UUIDs, and serviceName
     * appears only in the log line.
     */
    public static void enableCharacteristicNotification(UUID serviceUuid, String serviceName, List<BluetoothGattCharacteristic> mSupportedGattList, BluetoothLeServiceIW bluetoothLeServiceIW, String address, boolean enable) {
        BluetoothGattCharacteristic characteristic = findCharacteristic(serviceUuid, mSupportedGattList);
        if (characteristic != null) {
            Logger.d(TAG, "Enable " + serviceName + " : " + enable);
            bluetoothLeServiceIW.setCharacteristicNotification(characteristic, enable, address);
        }
    }

    public static void readCharacteristic(UUID serviceUuid, String serviceName, List<BluetoothGattCharacteristic> mSupportedGattList, BluetoothLeServiceIW bluetoothLeServiceIW, String address) {
        BluetoothGattCharacteristic characteristic = findCharacteristic(serviceUuid, mSupportedGattList);
        if (characteristic != null) {
            Logger.d(TAG, "Read " + serviceName);
            bluetoothLeServiceIW.readCharacteristic(characteristic, address);
        }
    }

    public static void writeCharacteristic(UUID serviceUuid, String serviceName, List<BluetoothGattCharacteristic> mSupportedGattList, BluetoothLeServiceIW bluetoothLeServiceIW, String address, byte[] data) {
        BluetoothGattCharacteristic characteristic = findCharacteristic(serviceUuid, mSupportedGattList);

        if (characteristic != null) {
            Logger.d(TAG, "Write " + serviceName);
            // The value is stored on the characteristic and also passed as data.
            // WRITE_TYPE_DEFAULT asks for a write that the device acknowledges.
            characteristic.setValue(data);
            characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
            bluetoothLeServiceIW.writeCharacteristic(characteristic, address, data);
        }
    }

    //find characteristic
    public static BluetoothGattCharacteristic findCharacteristic(UUID characteristicUUID, List<BluetoothGattCharacteristic> mSupportedGattList) {
        // Returns the first match in list order and skips null entries. A null list, an empty list
        // or no match gives null.
        if (null != mSupportedGattList && mSupportedGattList.size() > 0) {
            for (BluetoothGattCharacteristic characteristic : mSupportedGattList) {
                if (null != characteristic && characteristic.getUuid().equals(characteristicUUID)) {
                    return characteristic;
                }
            }
        }
        return null;
    }

    // find service
    public static BluetoothGattService findService(UUID serviceUUID, List<BluetoothGattService> gattServices) {
        if (gattServices == null) {
            Logger.d(TAG, "Can not findService, gattServices is null");
            return null;
        }

        // Entries must be non-null, since getUuid is called on each one; the first entry with an
        // equal UUID is returned.
        for (BluetoothGattService service : gattServices) {
            if (serviceUUID.equals(service.getUuid())) {
                return service;
            }
        }
        Logger.d(TAG, "Can not findService : " + serviceUUID.toString());
        return null;
    }

    /**
     * A receiver registered with this filter gets BluetoothLeServiceIW's connection, discovery,
     * data, error and MTU broadcasts, plus the system's bond-state change.
     */
    public static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothLeServiceIW.ACTION_GATT_CONNECTED);
        intentFilter.addAction(BluetoothLeServiceIW.ACTION_GATT_DISCONNECTED);
        intentFilter.addAction(BluetoothLeServiceIW.ACTION_GATT_SERVICES_DISCOVERED);
        intentFilter.addAction(BluetoothLeServiceIW.ACTION_DATA_AVAILABLE);
        intentFilter.addAction(BluetoothLeServiceIW.ACTION_GATT_SERVICES_ERROR);
        intentFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);

        intentFilter.addAction(BluetoothLeServiceIW.ACTION_GATT_CONNECTED_STATE);
        intentFilter.addAction(BluetoothLeServiceIW.ACTION_GATT_DISCONNECTED_STATE);
        intentFilter.addAction(BluetoothLeServiceIW.ACTION_GATT_INTERNAL_DISCONNECTED);
        intentFilter.addAction(BluetoothLeServiceIW.ACTION_GATT_ERROR_REPORT);
        intentFilter.addAction(BluetoothLeServiceIW.ACTION_GATT_MTU_CHANGED);
        return intentFilter;
    }

    public static String byteToHexString(byte bChar) {
        char[] hexChars = new char[2];
        // Masking with 0xFF turns the signed byte into 0 to 255. For example, byte -1 becomes 255,
        // whose nibbles 15 and 15 give "FF".
        int v = bChar & 0xFF;
        hexChars[0] = hexArray[v >>> 4];
        hexChars[1] = hexArray[v & 0x0F];
        return new String(hexChars);
    }

    public static String bytesToHexString(byte[] bytes) {
        if (bytes == null || bytes.length == 0) {
            return "";
        }
        // Each byte becomes two characters, high nibble first, with no separators: {0x0A, 0x1F}
        // gives "0A1F". Null or empty input gives "".
        char[] hexChars = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            int v = bytes[i] & 0xFF;
            hexChars[i * 2] = hexArray[v >>> 4];
            hexChars[i * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    public static String bytesToHexString(byte[] bytes, String prefix, String suffix) {
        if (bytes == null || bytes.length == 0) {
            return "";
        }

        StringBuffer stringBuffer = new StringBuffer();
        char[] hexChars = new char[2];
        for (int i = 0; i < bytes.length; i++) {
            int v = bytes[i] & 0xFF;
            hexChars[0] = hexArray[v >>> 4];
            hexChars[1] = hexArray[v & 0x0F];
            // Each byte is wrapped in the prefix and suffix, so a suffix also follows the last
            // byte. {0x0A, 0x1F} with prefix "0x" and suffix " " gives "0x0A 0x1F ". A null prefix
            // or suffix is left out.
            if (null != prefix) {
                stringBuffer.append(prefix);
            }
            stringBuffer.append(hexChars);

            if (null != suffix) {
                stringBuffer.append(suffix);
            }
        }

        return stringBuffer.toString();
    }

    //Hex String to Bytes
    public static byte[] hexStringToBytes(String hexString) {
        // Null or odd-length input gives an empty array rather than an exception.
        if (hexString == null || hexString.length() % 2 != 0) {
            return new byte[0];
        }
        int len = hexString.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            // Each character pair forms one byte, so "1F" gives (1 << 4) + 15 = 31. Input is
            // expected to hold only hex digits, as isHexString checks, because Character.digit
            // yields -1 for any other character.
            data[i / 2] = (byte) ((Character.digit(hexString.charAt(i), 16) << 4)
                    + Character.digit(hexString.charAt(i + 1), 16));
        }
        return data;
    }

    public static String bytesToString(byte[] bytes) {
        // Decodes as UTF-8 whatever the platform's default charset is.
        return new String(bytes, StandardCharsets.UTF_8);
    }

    public static String bytesToIntString(byte[] bytes) {
        // Folds the bytes big-endian, shifting the total left by 8 for each byte, so {0x01, 0x02}
        // gives 258. Only the last four bytes stay in the int. Four bytes whose first is 0x80 or
        // above give a negative value, and an empty array gives "0".
        int result = 0;
        for (int i = 0; i < bytes.length; i++) {
            result = (result << 8) | (bytes[i] & 0xFF);
        }
        return String.valueOf(result);
    }

    public static int bytesToInt(byte[] bytes) {
        // Uses the same big-endian fold as bytesToIntString but returns the int itself, with the
        // same four-byte limit.
        int result = 0;
        for (int i = 0; i < bytes.length; i++) {
            result = (result << 8) | (bytes[i] & 0xFF);
        }
        return result;
    }

    //buffer用于做低字节在左侧转换
    public static short byte2short(byte valLow, byte valHigh) {
        // Little-endian order puts the first argument in the low byte: valLow 0x34 and valHigh
        // 0x12 give 0x1234, which is 4660.
        ByteBuffer buffer = ByteBuffer.allocate(2);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        buffer.put(valLow);
        buffer.put(valHigh);
        return buffer.getShort(0);
    }

    /*
     * Verify a string is a hex string.
     */
    public static boolean isHexString(String str) {
        try {
            // Null, empty and odd-length strings are rejected, so every accepted string splits
            // into whole bytes.
            if (str != null && !"".equals(str)) {
                if (str.length() % 2 != 0) {
                    return false;
                }

                for (int i = 0; i < str.length(); i = i + 2) {
                    String substr = str.substring(i, i + 2);
                    // parseInt takes a leading sign, which is no hex digit.
                    if (Character.digit(substr.charAt(0), 16) < 0) {
                        return false;
                    }
                    // parseInt throws NumberFormatException for a pair that is not hex, and the
                    // outer catch turns that into false. For example, "0G" passes the
                    // first-character check but fails here.
                    Integer.parseInt(substr, 16);
                }
                return true;
            } else {
                return false;
            }
        } catch (NumberFormatException e) {
            return false;
        }
    }

    public static void reverseBytes(byte[] bytes) {
        if (bytes == null) {
            return;
        }
        byte tmp;
        // Swaps elements from both ends toward the middle, in place. The middle element of an
        // odd-length array stays where it is, and an empty array is left unchanged.
        for (int i = 0, j = bytes.length - 1; j > i; j--, i++) {
            tmp = bytes[j];
            bytes[j] = bytes[i];
            bytes[i] = tmp;
        }
    }

    public static String gattBondStatusToString(int status) {
        String result = "";

        switch (status) {
            case BluetoothDevice.BOND_NONE:
                result = "NONE";
                break;
            case BluetoothDevice.BOND_BONDING:
                result = "BONDING";
                break;
            case BluetoothDevice.BOND_BONDED:
                result = "BONDED";
                break;
            default:
                result = "UNKNOWN";
                break;
        }
        // The numeric status is always appended, so an unrecognised status such as 99 gives
        // "UNKNOWN(99)".
        return result + "(" + Integer.toString(status) + ")";
    }
}
