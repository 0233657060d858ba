/*
 * Static fields shared by screens while the process lives; nothing here is persisted, so a new
 * process starts from 0, null and false.
 */
package com.garvavel.today.common;

/**
 * Values shared between screens for the running process: the price of one unit, its currency,
 * the flags that tell the main screen to rebuild a tab, and the holder-clean thresholds.
 */
public class CommonUtils {
    private static float tobaccoAPrice;
    private static String priceUnit;
    private static boolean changePrice;
    private static boolean changeBillingCompleted;

    /**
     * Index 0 stands for off; the other entries are the counts after which the holder is cleaned.
     */
    private static final String[] CLEAN_COUNT_NUMBERS = {"0", "10", "15", "20", "25", "30"};

    public static float getTobaccoAPrice() {
        return tobaccoAPrice;
    }

    public static void setTobaccoAPrice(float price) {
        tobaccoAPrice = price;
    }

    public static String getPriceUnit() {
        return priceUnit;
    }

    public static void setPriceUnit(String unit) {
        priceUnit = unit;
    }

    public static boolean getChangePrice() {
        return changePrice;
    }

    public static void setChangePrice(boolean change) {
        changePrice = change;
    }

    public static boolean getChangeBillingCompleted() {
        return changeBillingCompleted;
    }

    public static void setChangeBillingCompleted(boolean change) {
        changeBillingCompleted = change;
    }

    public static String[] getCleanCountNumberFormatDisplay() {
        return CLEAN_COUNT_NUMBERS;
    }
}
