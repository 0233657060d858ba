/*
 * Robolectric tests for the BLE module's helpers. They cover BleErrorManager's ring of error slots
 * and its reconnect decision, BleUtilsIW's hex and byte conversions, and BleScannerIW's reporting
 * of a failed start, of results after stop and of scan-period expiry. The scanner tests record
 * callback names into events, so each assertion checks both the order and the number of callbacks.
 */
package com.garvavel.modules.ble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class BleModuleTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final BluetoothAdapter adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    /**
     * A thread-safe list, so additions made on any thread are seen by the assertions.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();

    /**
     * Each test builds its own scanner with the given scan period in milliseconds; 0 is passed
     * where expiry plays no part.
     */
    private BleScannerIW scanner(long scanPeriod) {
        return new BleScannerIW(context, new BleScannerIW.ScanCallbackIW() {
            public void onScanResult(int callbackType, ScanResult result) {
                events.add("result");
            }

            public void onScanFailed(int errorCode) {
                events.add("failed");
            }

            public void onScanExpired() {
                events.add("expired");
            }
        }, scanPeriod, false);
    }

    /**
     * The platform scanner as it answers an app without the scan permission.
     */
    @Implements(BluetoothLeScanner.class)
    public static class ShadowRefusingScanner extends ShadowBluetoothLeScanner {
        @Implementation
        protected void startScan(List<ScanFilter> filters, ScanSettings settings, ScanCallback callback) {
            // Thrown from startScan, as the platform does when the scan permission is missing, so
            // that the scanner's failure path runs.
            throw new SecurityException("Need android.permission.BLUETOOTH_SCAN");
        }
    }

    @Test
    public void errorManagerRefusesReconnectAfterNineCautiousErrorsAndWraps() {
        BleErrorManager manager = new BleErrorManager();
        // A fresh manager has no stored errors and allows a reconnect.
        assertTrue(manager.isTryReconnect(133));
        for (int i = 0; i < 9; i++) {
            manager.add();
            manager.set(133);
        }
        // Nine stored 133 errors still allow a reconnect on 133.
        assertTrue(manager.isTryReconnect(133));
        manager.add();
        manager.set(19);
        // One more error, 19, makes the manager refuse 133, while code 8 is still allowed. The
        // decision therefore depends on the incoming code as well as on the stored ones.
        assertFalse(manager.isTryReconnect(133));
        assertTrue(manager.isTryReconnect(8));

        // An add() without set() keeps the empty slot.
        manager.add();
        manager.add();
        manager.set(8);
        // Pins the count after the slot left empty by the lone add().
        assertEquals(9, manager.getErrorCount());
        for (int i = 0; i < 9; i++) {
            manager.add();
            manager.set(257);
        }
        // 20 slots filled: the next one wraps to slot 0, and the nine before it are all cautious.
        manager.add();
        manager.set(8);
        // get() returns the most recent entry as its enum value; code 8 maps to GATT_CONN_TIMEOUT.
        assertEquals(BleErrorManager.Errors.GATT_CONN_TIMEOUT, manager.get());
        assertFalse(manager.isTryReconnect(22));
        manager.clearAll();
        // clearAll drops every stored entry, so 22 is allowed again.
        assertTrue(manager.isTryReconnect(22));

        // A known code is shown as its name with the code in brackets, then the code again. An
        // unknown code such as 42 falls back to GATT_UNKNOWN.
        assertEquals("GATT_ERROR(133) : 133", BleErrorManager.getErrorString(133));
        assertEquals("GATT_UNKNOWN : 42", BleErrorManager.getErrorString(42));
    }

    @Test
    public void utilsConvertHexAndBytes() {
        // Two hex digits per byte: "0AFF" gives 0x0A then 0xFF.
        assertArrayEquals(new byte[]{0x0A, (byte) 0xFF}, BleUtilsIW.hexStringToBytes("0AFF"));
        // An odd-length string yields an empty array rather than an exception.
        assertEquals(0, BleUtilsIW.hexStringToBytes("ABC").length);
        assertEquals("0AFF", BleUtilsIW.bytesToHexString(new byte[]{0x0A, (byte) 0xFF}));
        // The prefix goes before every byte and the separator after every byte, including the
        // last, hence the trailing space.
        assertEquals("0x0A 0xFF ", BleUtilsIW.bytesToHexString(new byte[]{0x0A, (byte) 0xFF}, "0x", " "));
        // The byte is treated as unsigned: -1 prints as FF.
        assertEquals("FF", BleUtilsIW.byteToHexString((byte) -1));
        // The first argument is the low byte: 0x34 and 0x12 give 0x1234.
        assertEquals(0x1234, BleUtilsIW.byte2short((byte) 0x34, (byte) 0x12));
        // A high byte of 0x80 sets the sign bit, so the short is negative.
        assertTrue(BleUtilsIW.byte2short((byte) 0, (byte) 0x80) < 0);
        // Big-endian: {1, 2} gives 1 * 256 + 2 = 258.
        assertEquals(258, BleUtilsIW.bytesToInt(new byte[]{1, 2}));
        assertFalse(BleUtilsIW.isHexString("0G"));
        // Odd length is rejected like a non-hex digit. Mixed case is accepted below.
        assertFalse(BleUtilsIW.isHexString("ABC"));
        assertTrue(BleUtilsIW.isHexString("0a1F"));
    }

    @Test
    @Config(shadows = ShadowRefusingScanner.class)
    public void scannerReportsAStartThatThrows() {
        // The adapter must be on for the scanner to reach startScan at all.
        adapter.enable();
        scanner(0).scanLeDevice(true);
        // The SecurityException is turned into exactly one onScanFailed, with no result and no
        // expiry.
        assertEquals(List.of("failed"), events);
    }

    @Test
    public void scannerDropsResultsAfterStopAndReportsExpiry() throws InterruptedException {
        adapter.enable();
        BleScannerIW scanner = scanner(300);
        // A result with no scan record is enough, since only the callback's arrival is counted.
        ScanResult result = new ScanResult(adapter.getRemoteDevice("00:11:22:33:44:55"), null, -50, 0);

        assertTrue(scanner.scanLeDevice(true));
        // Takes the callback the scanner registered with the platform, so results can be injected
        // directly.
        ScanCallback platform = shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().iterator().next();
        platform.onScanResult(1, result);
        scanner.scanLeDevice(false);
        // The platform callback still fires after stop, but the scanner drops the result, leaving
        // a single "result".
        platform.onScanResult(1, result);
        assertEquals(List.of("result"), events);

        scanner.scanLeDevice(true);
        // The 1000 ms wait is well past the 300 ms scan period, so the expiry has fired exactly
        // once.
        Thread.sleep(1000);
        assertEquals(List.of("result", "expired"), events);
        // Expiry also unregisters the scanner's callback from the platform scanner.
        assertTrue(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());
    }
}
