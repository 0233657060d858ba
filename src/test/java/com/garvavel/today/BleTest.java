/*
 * Robolectric integration tests that drive the app's BLE flow against shadowed Bluetooth. They
 * cover pairing a scanned device in SettingBleActivity, connection state in MainActivity and
 * TodayApplication, device readings reaching preferences and the My device tab, and GATT writes
 * sent one at a time. connectPairedDevice is the shared setup. It relies on MainActivityTest.start
 * and idle, and on the app opening a GATT connection to ADDRESS when it starts.
 */
package com.garvavel.today;

import static com.garvavel.today.MainActivityTest.idle;
import static com.garvavel.today.MainActivityTest.start;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.garvavel.modules.ble.BleConnectionCommand;
import com.garvavel.modules.ble.BleUtilsIW;
import com.garvavel.modules.ble.CustomBleCharacteristic;
import com.garvavel.today.activity.MainActivity;
import com.garvavel.today.activity.SettingBleActivity;
import com.garvavel.today.common.SharedPreferencesUtils;
import com.garvavel.today.data.BleMultiDevicesData;
import com.garvavel.today.database.DatabaseBLEDevice;
import com.google.android.material.tabs.TabLayout;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class BleTest {
    private static final String ADDRESS = "00:11:22:33:44:55";
    private static final String OTHER = "00:11:22:33:44:66";
    private final Context context = RuntimeEnvironment.getApplication();
    private final BluetoothAdapter adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    /**
     * Readable, so the app can read the battery level from it once services are discovered.
     */
    private final BluetoothGattCharacteristic battery = new BluetoothGattCharacteristic(CustomBleCharacteristic.CHARACTERISTIC_POCKET_BATTERY,
            BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
    /**
     * Notifiable and writable: the app enables notifications through its descriptor and writes
     * holder commands to it.
     */
    private final BluetoothGattCharacteristic holder = new BluetoothGattCharacteristic(CustomBleCharacteristic.CHARACTERISTIC_HOLDER_STATUS,
            BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);

    /**
     * Stores both devices, starts the app, and lets the first one accept the connection with its
     * custom and battery services.
     */
    private MainActivity activity;
    private BluetoothGatt gatt;

    /**
     * Everything the app looks for must exist before the connection is reported: the stored
     * devices before start, and the services before notifyConnection. Otherwise startup or service
     * discovery finds nothing.
     */
    private void connectPairedDevice() {
        DatabaseBLEDevice db = new DatabaseBLEDevice(context);
        // Insertion order makes ADDRESS the first entry of getAll and OTHER the second.
        db.insert("Pocket", ADDRESS);
        db.insert("Other", OTHER);
        db.close();
        // This is the value the app reads back after connecting, and the value
        // deviceDataReachesPreferencesAndMyDeviceTab expects in preferences.
        battery.setValue(new byte[]{80});
        // Without this descriptor the app has nothing to write ENABLE_NOTIFICATION_VALUE to, which
        // deviceDataReachesPreferencesAndMyDeviceTab checks.
        holder.addDescriptor(new BluetoothGattDescriptor(CustomBleCharacteristic.CLIENT_CHARACTERISTIC_CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
        BluetoothGattService custom = new BluetoothGattService(CustomBleCharacteristic.SERVICE_CUSTOM_UUID_00, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        custom.addCharacteristic(holder);
        // The standard Bluetooth SIG Battery Service UUID.
        BluetoothGattService batteryService = new BluetoothGattService(UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        batteryService.addCharacteristic(battery);

        activity = start();
        BluetoothDevice device = adapter.getRemoteDevice(ADDRESS);
        // The GATT object the app opened for ADDRESS during start.
        gatt = shadowOf(device).getBluetoothGatts().get(0);
        shadowOf(gatt).addDiscoverableService(custom);
        shadowOf(gatt).addDiscoverableService(batteryService);
        shadowOf(gatt).notifyConnection(ADDRESS);
        // Runs the work queued on the main looper by the connection, such as discovery, the
        // battery read and the UI updates.
        idle();
    }

    @Test
    public void pairingListsScannedDeviceAndConnectsTheTappedOne() {
        start();
        // With the adapter off, the pairing screen shows ble_off instead of scanning.
        adapter.disable();
        SettingBleActivity pairing = Robolectric.buildActivity(SettingBleActivity.class).setup().get();
        // Child 0 of the content frame is the activity's root layout; its child 0 is the status
        // text and its child 1 is the list.
        ViewGroup content = (ViewGroup) ((ViewGroup) pairing.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(context.getString(R.string.ble_off), ((TextView) content.getChildAt(0)).getText().toString());

        adapter.enable();
        pairing = Robolectric.buildActivity(SettingBleActivity.class).setup().get();
        content = (ViewGroup) ((ViewGroup) pairing.findViewById(android.R.id.content)).getChildAt(0);
        // The callback registered by the second pairing screen's scan, used to inject a result.
        ScanCallback scan = shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().iterator().next();
        byte[] advertisement = {3, 0x03, (byte) 0xF0, (byte) 0xFF, 7, 0x09, 'P', 'o', 'c', 'k', 'e', 't'};
        scan.onScanResult(1, new ScanResult(adapter.getRemoteDevice(ADDRESS), ScanRecord.parseFromBytes(advertisement), -50, 0));
        idle();
        ListView list = (ListView) content.getChildAt(1);
        // Each list row reads the device name, a newline, then the address.
        assertEquals("Pocket\n" + ADDRESS, list.getAdapter().getItem(0));

        scan.onScanFailed(ScanCallback.SCAN_FAILED_INTERNAL_ERROR);
        idle();
        // SCAN_FAILED_INTERNAL_ERROR is 3, and the status line shows it in brackets.
        assertEquals("Scan failed (3)", ((TextView) content.getChildAt(0)).getText().toString());

        // Tapping a row stores the device, finishes the screen and opens exactly one GATT
        // connection to it.
        list.performItemClick(null, 0, 0);
        assertEquals(ADDRESS, new DatabaseBLEDevice(context).getAll().get(0).getAddress());
        assertTrue(pairing.isFinishing());
        assertEquals(1, shadowOf(adapter.getRemoteDevice(ADDRESS)).getBluetoothGatts().size());
    }

    @Test
    public void connectionFollowsDeviceAndAnswersStatus() {
        connectPairedDevice();
        String on = context.getString(R.string.home_status_ble_connect);
        String off = context.getString(R.string.home_status_ble_disconnect);
        assertEquals(on, ((TextView) activity.findViewById(R.id.tv_blestatus)).getText().toString());
        List<BleMultiDevicesData> paired = ((TodayApplication) context).getPairedDeviceList();
        assertTrue(paired.get(0).getConnected());
        // Only ADDRESS reported a connection, so OTHER stays disconnected.
        assertFalse(paired.get(1).getConnected());
        // One page per paired device; the placeholder page appears only when none are paired.
        assertEquals(2, ((ViewPager) activity.findViewById(R.id.viewPager)).getAdapter().getCount());

        EventBus.getDefault().post(new BleConnectionCommand(BleConnectionCommand.Command.Bluetooth_Off));
        EventBus.getDefault().post(new BleConnectionCommand(BleConnectionCommand.Command.Status_Request));
        // A Bluetooth_Off command followed by a status request must not report disconnected while
        // the GATT link is still up.
        assertEquals(on, ((TextView) activity.findViewById(R.id.tv_blestatus)).getText().toString());

        EventBus.getDefault().post(new BleConnectionCommand(BleConnectionCommand.Command.Disconnect, ADDRESS));
        idle();
        assertEquals(off, ((TextView) activity.findViewById(R.id.tv_blestatus)).getText().toString());
        assertTrue(((TodayApplication) context).getAllDevicesDisConnected());
        // Disconnecting by address also closes the GATT object and marks every paired device
        // disconnected.
        assertTrue(shadowOf(gatt).isClosed());
    }

    @Test
    public void deviceDataReachesPreferencesAndMyDeviceTab() {
        connectPairedDevice();
        assertEquals(80, SharedPreferencesUtils.getLastPocketBatteryPreference(context));
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, shadowOf(gatt).getLatestWrittenBytes());

        ((TabLayout) activity.findViewById(R.id.tabLayout)).getTabAt(3).select();
        idle();
        holder.setValue(new byte[]{1});
        // Simulates a notification from the device by calling the app's own GATT callback.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, holder);
        idle();
        // The new status is stored in preferences as well as shown.
        assertEquals(1, SharedPreferencesUtils.getLastHolderStatusPreference(context));
        ViewGroup tab = (ViewGroup) activity.findViewById(R.id.fragment_container);
        assertEquals("Holder status: 1", ((TextView) ((ViewGroup) tab.getChildAt(0)).getChildAt(2)).getText().toString());
    }

    @Test
    public void gattQueueSendsOneWriteAtATime() {
        connectPairedDevice();
        BluetoothGattCallback service = shadowOf(gatt).getGattCallback();
        List<Runnable> pending = new ArrayList<>();
        // The app's callback is swapped for one that holds each write completion in pending, so
        // the test decides when a write finishes.
        shadowOf(gatt).setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                pending.add(() -> service.onCharacteristicWrite(g, c, status));
            }
        });
        // The characteristics the app discovered for ADDRESS, searched by writeCharacteristic for
        // the holder UUID.
        List<BluetoothGattCharacteristic> list = AppLauncher.leService.getSupportedGattCharacteristics(ADDRESS);
        BleUtilsIW.writeCharacteristic(CustomBleCharacteristic.CHARACTERISTIC_HOLDER_STATUS, "holder", list, AppLauncher.leService, ADDRESS, new byte[]{1});
        BleUtilsIW.writeCharacteristic(CustomBleCharacteristic.CHARACTERISTIC_HOLDER_STATUS, "holder", list, AppLauncher.leService, ADDRESS, new byte[]{2});
        assertArrayEquals(new byte[]{1}, shadowOf(gatt).getLatestWrittenBytes());
        // The second write is queued and not sent while the first has no completion.
        assertEquals(1, pending.size());
        // Delivering the first completion to the app's callback releases the queued write, so its
        // bytes become the latest written.
        pending.get(0).run();
        assertArrayEquals(new byte[]{2}, shadowOf(gatt).getLatestWrittenBytes());
    }
}
