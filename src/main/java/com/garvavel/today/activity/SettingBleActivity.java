/*
 * Scans for devices, lists each address once, and on a tap stores the device, stops scanning and
 * posts a Connect command for BleServiceIW to open. The scanner reports back through the
 * ScanCallbackIW methods. mResults and the adapter are only appended together on the UI thread, so
 * a list position indexes mResults directly.
 */
package com.garvavel.today.activity;

import android.bluetooth.le.ScanResult;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.garvavel.modules.ble.BleConnectionCommand;
import com.garvavel.modules.ble.BleScannerIW;
import com.garvavel.today.R;
import com.garvavel.today.database.DatabaseBLEDevice;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.List;

/**
 * Scans for devices advertising the custom service; a tap pairs the device and connects it.
 */
public class SettingBleActivity extends BaseActivity implements BleScannerIW.ScanCallbackIW {
    private final List<ScanResult> mResults = new ArrayList<>();
    private ArrayAdapter<String> mAdapter;
    private TextView mStatus;
    private BleScannerIW mScanner;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.home_tab_label5);

        mStatus = new TextView(this);
        ListView listView = new ListView(this);
        mAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener((parent, view, position, id) -> {
            // Position maps into mResults because both lists grow in the same order.
            String address = mResults.get(position).getDevice().getAddress();
            DatabaseBLEDevice db = new DatabaseBLEDevice(this);
            // The stored name can be null when the scan record lacks one.
            db.insert(deviceName(mResults.get(position)), address);
            db.close();
            mScanner.scanLeDevice(false);
            // BleServiceIW handles Connect by calling BluetoothLeServiceIW.connect for this
            // address.
            EventBus.getDefault().post(new BleConnectionCommand(BleConnectionCommand.Command.Connect, address));
            setResult(RESULT_OK);
            finish();
        });
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(mStatus);
        layout.addView(listView);
        setContentView(layout);

        mScanner = new BleScannerIW(this, this, 0, false);
        // A false return leaves the list empty and shows ble_off.
        if (!mScanner.scanLeDevice(true)) {
            mStatus.setText(R.string.ble_off);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Also runs after a tap has already stopped the scan.
        mScanner.scanLeDevice(false);
    }

    @Override
    public void onScanResult(int callbackType, ScanResult result) {
        runOnUiThread(() -> {
            // The first result for an address wins; later ones are dropped, so entries do not
            // repeat.
            for (ScanResult found : mResults) {
                if (found.getDevice().getAddress().equals(result.getDevice().getAddress())) {
                    return;
                }
            }
            mResults.add(result);
            String name = deviceName(result);
            // With no name the row shows only the address; otherwise it shows the name, a newline,
            // then the address.
            mAdapter.add((name == null ? "" : name + "\n") + result.getDevice().getAddress());
        });
    }

    private static String deviceName(ScanResult result) {
        return result.getScanRecord() == null ? null : result.getScanRecord().getDeviceName();
    }

    @Override
    public void onScanFailed(int errorCode) {
        runOnUiThread(() -> mStatus.setText(getString(R.string.ble_scan_failed, errorCode)));
    }

    @Override
    public void onScanExpired() {
        runOnUiThread(() -> mStatus.setText(R.string.ble_scan_expired));
    }
}
