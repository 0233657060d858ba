/*
 * Stores smoking entries in one SQLite table and reads back the entries of one day. open() must be
 * called before insertTobaccoData or getDateQueryData, because both use mDb, which only open()
 * sets. Callers such as TodayWidgetProvider open, query and then close the helper.
 */
package com.garvavel.today.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.garvavel.today.data.TobaccoData;

import java.util.ArrayList;
import java.util.List;

/**
 * The smoking entries. today is the two-hour slot of the day, month is 0-based.
 */
public class DatabaseTobacco extends SQLiteOpenHelper {
    private static final String TABLE = "tobacco";
    /**
     * Null until open() is called; the insert and query methods dereference it without a check.
     */
    private SQLiteDatabase mDb;

    public DatabaseTobacco(Context context) {
        super(context, "tobacco.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // AUTOINCREMENT ids are never reused, so _id stays unique across deletions. date is plain
        // text and is matched exactly by getDateQueryData.
        db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, time INTEGER, date TEXT,"
                + " today INTEGER, week INTEGER, month INTEGER, year INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public void open() {
        mDb = getWritableDatabase();
    }

    /**
     * Returns the new row's _id, or -1 if SQLiteDatabase.insert fails.
     */
    public long insertTobaccoData(Context context, long time, String date, int today, int week, int month, int year) {
        ContentValues values = new ContentValues();
        values.put("time", time);
        values.put("date", date);
        values.put("today", today);
        values.put("week", week);
        values.put("month", month);
        values.put("year", year);
        return mDb.insert(TABLE, null, values);
    }

    /**
     * The entries of one yyyy.MM.dd day, oldest first, each numbered by its rank.
     */
    public List<TobaccoData> getDateQueryData(String date) {
        List<TobaccoData> list = new ArrayList<>();
        // The match is an exact string comparison. The date must be formatted as it was stored, so
        // a yyyy.M.d string would find nothing for a yyyy.MM.dd entry. Rows are sorted by time
        // ascending.
        Cursor cursor = mDb.query(TABLE, new String[]{"_id", "time", "date", "today", "week", "month", "year"},
                "date = ?", new String[]{date}, null, null, "time");
        while (cursor.moveToNext()) {
            // list.size() is read before add, so the rows get ranks 1, 2, 3 in time order. type is
            // always 0 here.
            list.add(new TobaccoData(cursor.getLong(0), 0, list.size() + 1, cursor.getLong(1), cursor.getString(2),
                    cursor.getInt(3), cursor.getInt(4), cursor.getInt(5), cursor.getInt(6)));
        }
        cursor.close();
        return list;
    }
}
