/*
 * Static getters and setters over a single private preference file, with each value under its own
 * key. Setters use apply(), which updates memory at once and writes to disk in the background, so
 * a read right after a set sees the new value. A missing key returns a default: 0 for counts and
 * the last tab, null for strings, false for billing, and -1 for the price, battery and holder
 * status.
 */
package com.garvavel.today.common;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's stored settings and last known values, in one preference file.
 */
public class SharedPreferencesUtils {
    private static final String PREF_NAME = "today_preference";

    private static SharedPreferences getPreferences(Context context) {
        // The system returns the same instance for the same name within a process, so calling this
        // often is cheap.
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public static int getHomeMenuLastIndexPreference(Context context) {
        return getPreferences(context).getInt("HomeMenuLastIndex", 0);
    }

    public static void setHomeMenuLastIndexPreference(Context context, int index) {
        getPreferences(context).edit().putInt("HomeMenuLastIndex", index).apply();
    }

    public static long getLastSmokingTimePreference(Context context) {
        // 0 means no time has been stored.
        return getPreferences(context).getLong("LastSmokingTime", 0);
    }

    public static void setLastSmokingTimePreference(Context context, long time) {
        getPreferences(context).edit().putLong("LastSmokingTime", time).apply();
    }

    public static String getStartSmokingTimePreference(Context context) {
        // Read only; nothing in this class writes this key.
        return getPreferences(context).getString("StartSmokingTime", null);
    }

    public static float getTobaccoOnePricePreference(Context context) {
        // -1 means no price has been stored; 0 would be a valid price.
        return getPreferences(context).getFloat("TobaccoOnePrice", -1);
    }

    public static String getTobaccoOnePriceUnitPreference(Context context) {
        return getPreferences(context).getString("TobaccoOnePriceUnit", null);
    }

    public static int getLastPocketBatteryPreference(Context context) {
        // -1 means no battery reading has been stored, matching the -1 that BleServiceIW puts in
        // the unused slot of OnDeviceDataEvent.
        return getPreferences(context).getInt("LastPocketBattery", -1);
    }

    public static void setLastPocketBatteryPreference(Context context, int battery) {
        getPreferences(context).edit().putInt("LastPocketBattery", battery).apply();
    }

    public static int getLastHolderStatusPreference(Context context) {
        // -1 means no holder status has been stored yet.
        return getPreferences(context).getInt("LastHolderStatus", -1);
    }

    public static void setLastHolderStatusPreference(Context context, int status) {
        getPreferences(context).edit().putInt("LastHolderStatus", status).apply();
    }

    public static int getNumberOfSmokingDayPreference(Context context) {
        // Holds the goal set in IntroCounter; 0 until it is saved.
        return getPreferences(context).getInt("NumberOfSmokingDay", 0);
    }

    public static void setNumberOfSmokingDayPreference(Context context, int number) {
        getPreferences(context).edit().putInt("NumberOfSmokingDay", number).apply();
    }

    public static int getNumberOfSmokingCountPreference(Context context) {
        return getPreferences(context).getInt("NumberOfSmokingCount", 0);
    }

    public static void setNumberOfSmokingCountPreference(Context context, int number) {
        getPreferences(context).edit().putInt("NumberOfSmokingCount", number).apply();
    }

    public static int getNumberOfCleanCountPreference(Context context) {
        // Holds an index into CommonUtils.getCleanCountNumberFormatDisplay(), not a count; the
        // default 0 is off.
        return getPreferences(context).getInt("NumberOfCleanCount", 0);
    }

    public static void setNumberOfCleanCountPreference(Context context, int index) {
        getPreferences(context).edit().putInt("NumberOfCleanCount", index).apply();
    }

    public static boolean getBillingCompletedPreference(Context context) {
        // Read only; nothing in this class writes this key, so it stays false until other code
        // stores it.
        return getPreferences(context).getBoolean("BillingCompleted", false);
    }
}
