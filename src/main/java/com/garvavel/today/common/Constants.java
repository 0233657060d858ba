/*
 * Screen constants plus mutable static date fields that screens share within one process.
 */
package com.garvavel.today.common;

/**
 * Tab positions, view types and the start and last smoking dates shared across screens.
 */
public class Constants {
    public static final int HOME_TABMENU_TODAY = 0;
    public static final int HOME_TABMENU_CHART = 1;
    public static final int HOME_TABMENU_HABIT = 2;
    public static final int HOME_TABMENU_MYDEVICE = 3;

    public static final int VIEW_TOBACCO_DAY_DATA = 0;

    /**
     * Not final; null and 0 until some screen sets them, and reset when the process restarts.
     */
    public static String startTobaccoDate;
    public static int startTobaccoYear, startTobaccoMonth, startTobaccoDay, startTobaccoWeek;

    public static String lastTobaccoDate;
    public static int lastTobaccoYear, lastTobaccoMonth, lastTobaccoDay, lastTobaccoWeek;
}
