/*
 * Persists paired devices in one SQLite table keyed by address. insert adds a device or overwrites
 * the one with the same address, and getAll reads them back in rowid order as connection-less
 * BleMultiDevicesData.
 */
package com.garvavel.today.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.garvavel.today.data.BleMultiDevicesData;

import java.util.ArrayList;
import java.util.List;

/**
 * The paired devices, one row per address.
 */
public class DatabaseBLEDevice extends SQLiteOpenHelper {
    private static final String TABLE = "device";

    public DatabaseBLEDevice(Context context) {
        // The schema is at version 1 and onUpgrade does nothing, so a schema change would need
        // both the version and onUpgrade updated.
        super(context, "bledevice.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // address is the primary key, so a second insert for the same address conflicts instead of
        // adding a duplicate row.
        db.execSQL("CREATE TABLE " + TABLE + " (address TEXT PRIMARY KEY, name TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public void insert(String name, String address) {
        ContentValues values = new ContentValues();
        values.put("address", address);
        values.put("name", name);
        // CONFLICT_REPLACE deletes the conflicting row and inserts a new one. Re-pairing a known
        // address therefore updates its name and gives it a new rowid, which normally moves it to
        // the end of getAll's order.
        getWritableDatabase().insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Stored devices in pairing order, all marked disconnected.
     */
    public List<BleMultiDevicesData> getAll() {
        List<BleMultiDevicesData> list = new ArrayList<>();
        // Ordering by rowid yields insertion order. The column order name, address is what
        // getString(0) and getString(1) below rely on.
        Cursor cursor = getReadableDatabase().query(TABLE, new String[]{"name", "address"}, null, null, null, null, "rowid");
        while (cursor.moveToNext()) {
            list.add(new BleMultiDevicesData(cursor.getString(0), cursor.getString(1), false));
        }
        // Only the cursor is closed; the helper keeps its database open for later calls.
        cursor.close();
        return list;
    }
}
