/*
 * Wraps the platform Bluetooth LE scanner. Callers start and stop a filtered scan through
 * scanLeDevice and get results, failures and timeouts back through ScanCallbackIW. A scan matches
 * only advertisements that carry one service UUID, and it runs in balanced scan mode. Unless the
 * period is SCAN_INFINITY, a Timer stops the scan after that many milliseconds and reports
 * onScanExpired. mScanningLock guards the mScanning flag, which the public call, the platform
 * callback and the timer thread all share. mTimerLock guards the timer, and stopScan takes the
 * timer lock while it holds the scanning lock.
 */
package com.garvavel.modules.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.ParcelUuid;

import com.garvavel.today.common.Logger;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class BleScannerIW {

    /**
     * Passing this as scanPeriod makes startScanTimer skip the timer, so the scan runs until
     * scanLeDevice(false) is called or the scan fails.
     */
    public static final long SCAN_INFINITY = -1;

    private static final String TAG = "BleScannerIW";

    /**
     * Default period in milliseconds, used when the constructor gets a scanPeriod of 0.
     */
    private static final long SCAN_PERIOD = 10000;

    private final Object mTimerLock = new Object();
    private final Object mScanningLock = new Object();
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothLeScanner mBluetoothScanner;
    private ScanCallback mScanCallback;
    private ScanCallbackIW mScanCallbackIW;
    private Timer mScanTimer;
    private long mScanPeriod;
    private boolean mNotification;
    private ArrayList<ScanFilter> mFilterList;
    private ScanSettings mScanSettings;
    private boolean mScanning = false;

    public BleScannerIW(Context context, ScanCallbackIW scanCallback, long scanPeriod, boolean notification) {
        mScanCallbackIW = scanCallback;
        mNotification = notification;
        // A period of 0 selects the 10000 ms default. Any other value, including SCAN_INFINITY, is
        // kept as given.
        if (scanPeriod == 0) {
            mScanPeriod = SCAN_PERIOD;
        } else {
            mScanPeriod = scanPeriod;
        }
        mFilterList = new ArrayList<ScanFilter>();
        // The single filter limits results to devices advertising
        // CustomBleCharacteristic.SERVICE_CUSTOM_UUID_00.
        mFilterList.add(new ScanFilter.Builder().setServiceUuid(new ParcelUuid(CustomBleCharacteristic.SERVICE_CUSTOM_UUID_00)).build());
        mScanSettings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_BALANCED).build();

        mScanCallback = new ScanCallback() {
            // 有广播设备时会执行改方法
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                // Results that arrive after stopScan has cleared mScanning are dropped, so the
                // caller gets none once it has stopped the scan.
                synchronized (mScanningLock) {
                    if (!mScanning) {
                        return;
                    }
                    mScanCallbackIW.onScanResult(callbackType, result);
                }
            }

            @Override
            public void onScanFailed(int errorCode) {
                // The timer is cancelled first so that a pending timer does not later report
                // onScanExpired for a scan that has already failed.
                stopScanTimer();
                synchronized (mScanningLock) {
                    mScanning = false;
                }
                mScanCallbackIW.onScanFailed(errorCode);
            }
        };

        mBluetoothAdapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        // Null while Bluetooth is off or missing; scanLeDevice asks for it again.
        mBluetoothScanner = mBluetoothAdapter == null ? null : mBluetoothAdapter.getBluetoothLeScanner();
    }

    private void startScanTimer() {
        synchronized (mTimerLock) {
            if (mScanPeriod != SCAN_INFINITY) {
                Logger.i(TAG, "Start Scan Timer");

                mScanTimer = new Timer();
                mScanTimer.schedule(
                        new TimerTask() {
                            @Override
                            public void run() {
                                Logger.i(TAG, "Scan Timer Expired");
                                // This runs on the Timer's own thread. stopScan clears mScanning
                                // before the caller is told that the scan expired.
                                stopScan();
                                mScanCallbackIW.onScanExpired();
                            }
                        },
                        mScanPeriod);
            } else {
                Logger.i(TAG, "Start scan infinity");
            }
        }
    }

    private void stopScanTimer() {
        synchronized (mTimerLock) {
            if (mScanTimer != null) {
                Logger.i(TAG, "Stop Scan Timer");
                mScanTimer.cancel();
                // cancel ends the timer thread, so a new Timer is created for each scan; purge
                // removes the cancelled task.
                mScanTimer.purge();
                mScanTimer = null;
            } else {
                Logger.d(TAG, "No Timer");
            }
        }
    }

    /**
     * Clears mScanning first so that onScanResult drops further results, then cancels the timer
     * and the platform scan. An exception from the platform stopScan is printed and swallowed.
     */
    private void stopScan() {
        synchronized (mScanningLock) {
            if (mScanning) {
                Logger.i(TAG, "Stop Scanning in scanning state.");
                mScanning = false;
                stopScanTimer();
                try {
                    mBluetoothScanner.stopScan(mScanCallback);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                Logger.i(TAG, "Stop Scanning in no scanning state.");
            }
        }
    }

    /**
     * A return of true means the request was accepted, not that scanning started. A startScan
     * that throws leaves mScanning false and is reported through onScanFailed.
     */
    public boolean scanLeDevice(boolean enable) {

        if (mBluetoothAdapter != null && mBluetoothScanner == null) {
            mBluetoothScanner = mBluetoothAdapter.getBluetoothLeScanner();
        }
        // Returns false without touching scan state when there is no adapter or scanner, or when
        // Bluetooth is disabled.
        if (mBluetoothAdapter == null || mBluetoothScanner == null || !mBluetoothAdapter.isEnabled()) {
            return false;
        }

        if (enable) {
            synchronized (mScanningLock) {
                Logger.i(TAG, "Start scanning for devices");

                try {
                    // Stopping first makes a repeated start restart the scan and its timer, rather
                    // than run two of each. stopScan takes mScanningLock again, which Java allows
                    // for the thread already holding it.
                    stopScan();
                    // The timer starts before startScan, so the catch below must cancel it again
                    // if startScan throws.
                    startScanTimer();
                    mBluetoothScanner.startScan(mFilterList,
                            mScanSettings,
                            mScanCallback);

                    // Set only after startScan returns without throwing.
                    mScanning = true;
                } catch (Exception e) {
                    Logger.e(TAG, "startScan failed : " + e);
                    stopScanTimer();
                    mScanning = false;
                    mScanCallbackIW.onScanFailed(ScanCallback.SCAN_FAILED_INTERNAL_ERROR);
                }
            }
        } else {
            stopScan();
        }
        return true;
    }

    /**
     * onScanExpired runs on the Timer's thread. onScanFailed can also come from the thread that
     * called scanLeDevice, when startScan throws.
     */
    public interface ScanCallbackIW {
        void onScanResult(final int callbackType, final ScanResult result);

        void onScanFailed(final int errorCode);

        void onScanExpired();
    }
}
