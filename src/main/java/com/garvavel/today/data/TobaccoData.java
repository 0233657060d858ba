/*
 * Immutable value for one stored smoking entry as read back by DatabaseTobacco.getDateQueryData.
 * That method fills the fields from the table's columns, passes 0 for type and derives index from
 * the row's position rather than from a column.
 */
package com.garvavel.today.data;

/**
 * One smoking entry. index is its 1-based rank by time within its day, shown in the lists.
 */
public class TobaccoData {
    private final long id;
    /**
     * No getter reads this, and getDateQueryData always passes 0.
     */
    private final int type;
    /**
     * Not stored in the table. For the third row of a day ordered by time, getDateQueryData passes
     * list.size() + 1 = 3.
     */
    private final int index;
    private final long time;
    private final String date;
    private final int today;
    private final int week;
    private final int month;
    private final int year;

    public TobaccoData(long id, int type, int index, long time, String date, int today, int week, int month, int year) {
        this.id = id;
        this.type = type;
        this.index = index;
        this.time = time;
        this.date = date;
        this.today = today;
        this.week = week;
        this.month = month;
        this.year = year;
    }

    public long getId() {
        return id;
    }

    public int getIndex() {
        return index;
    }

    public long getTime() {
        return time;
    }

    public String getDate() {
        return date;
    }

    public int getToday() {
        return today;
    }

    public int getWeek() {
        return week;
    }

    public int getMonth() {
        return month;
    }

    public int getYear() {
        return year;
    }
}
