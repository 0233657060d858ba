/*
 * Tracks recent GATT status codes in a 20-slot ring buffer and decides whether another reconnect
 * is worth trying. add opens a slot, set records a status in it, and getPriors reads the nine
 * slots before the current one; isTryReconnect and both getErrorCount methods count over those
 * nine. A static code-to-enum map, built by the first constructor call, turns raw integers into
 * Errors values. GATT_UNKNOWN serves both as the fallback for unlisted codes and as the empty-slot
 * marker.
 */
package com.garvavel.modules.ble;

import android.util.SparseArray;

import com.garvavel.today.common.Logger;

import java.util.ArrayList;

public class BleErrorManager {
    private static final String TAG = "BleErrorManager";

    /**
     * Shared by all instances and filled once in the constructor; the static getErrorString reads
     * it, so an instance must be created before that method is called.
     */
    private static SparseArray<Errors> mErrorMap;

    /**
     * Number of prior slots examined, and also the threshold: when all nine hold cautious codes,
     * isTryReconnect answers false.
     */
    private final int MAX_ERROR_COUNT = 9;

    private final int MAX_INDEX_COUNT = 20;
    /**
     * A value of -1 means no slot has been opened yet; otherwise it is the slot that set and clear
     * write to.
     */
    private int mIndex = -1;
    private final Object mLocker = new Object();
    /**
     * A reused buffer returned by getPriors, so each call overwrites what earlier callers
     * received.
     */
    private Errors[] mTempErrorList = new Errors[MAX_ERROR_COUNT];
    private ArrayList<Errors> mErrorList = new ArrayList<>();

    BleErrorManager() {
        // Prefilled because ArrayList.set can only write indexes 0 to 19 once those entries
        // already exist.
        for (int i = 0; i < MAX_INDEX_COUNT; i++)
            mErrorList.add(Errors.GATT_UNKNOWN);

        if (mErrorMap == null) {
            mErrorMap = new SparseArray<>();
            for (Errors errors : Errors.values())
                mErrorMap.put(errors.getCode(), errors);
        }
    }

    /**
     * Advances only when the current slot holds a recorded error, so a slot still at GATT_UNKNOWN
     * is reused. Example: -1 goes to 0; after set(133), add moves to 1; another add without set
     * stays at 1. Index 19 wraps to 0.
     */
    public void add() {
        synchronized (mLocker) {
            if (mIndex == -1) {
                mIndex++;
                mIndex = mIndex % MAX_INDEX_COUNT;
                mErrorList.set(mIndex, Errors.GATT_UNKNOWN);
            } else if (!Errors.GATT_UNKNOWN.equals(get())) {
                mIndex++;
                mIndex = mIndex % MAX_INDEX_COUNT;
                mErrorList.set(mIndex, Errors.GATT_UNKNOWN);
            }
        }
    }

    /**
     * Does nothing before the first add. Unlisted codes are recorded as GATT_UNKNOWN, which makes
     * the slot look empty to the next add.
     */
    public void set(int errorCode) {
        Logger.d(TAG, "call set() " + mIndex);

        synchronized (mLocker) {
            if (mIndex != -1) {
                Errors errors = mErrorMap.get(errorCode);

                if (errors == null) {
                    Logger.d(TAG, "Error is unknown : " + errorCode);
                    errors = Errors.GATT_UNKNOWN;
                }
                mErrorList.set(mIndex, errors);
            }
        }
    }

    public void clear() {
        Logger.d(TAG, "call clear()");

        synchronized (mLocker) {
            if (mIndex != -1) {
                mErrorList.set(mIndex, Errors.GATT_UNKNOWN);
            }
        }
    }

    /**
     * Restores the initial state: every slot holds GATT_UNKNOWN and no slot is current.
     */
    public void clearAll() {
        Logger.d(TAG, "call clearAll()");

        synchronized (mLocker) {
            for (int i = 0; i < MAX_INDEX_COUNT; i++)
                mErrorList.set(i, Errors.GATT_UNKNOWN);
            mIndex = -1;
        }
    }

    public Errors get() {
        Errors errors = Errors.GATT_UNKNOWN;
        synchronized (mLocker) {
            if (mIndex != -1) {
                errors = mErrorList.get(mIndex);
            }
        }
        return errors;
    }

    /**
     * Reads backward from the slot before mIndex and wraps from 0 to 19, leaving out the current
     * slot. Example: with mIndex 3 it reads slots 2, 1, 0, 19, 18, 17, 16, 15 and 14.
     */
    private Errors[] getPriors() {
        Logger.d(TAG, "call getPriors()");

        int tempIndex = mIndex;
        synchronized (mLocker) {
            for (int i = 0; i < MAX_ERROR_COUNT; i++) {
                if (--tempIndex < 0)
                    tempIndex = MAX_INDEX_COUNT - 1;
                mTempErrorList[i] = mErrorList.get(tempIndex);
                Logger.d(TAG, "getPriors() index " + tempIndex + " : " + mTempErrorList[i].getString());
            }
        }
        return mTempErrorList;
    }

    /**
     * Returns true only for codes 133, 22, 19, 257 and 3.
     */
    public static boolean isCautiousError(int status) {
        return (status == Errors.GATT_ERROR.getCode() ||
                status == Errors.GATT_CONN_TERMINATE_LOCAL_HOST.getCode() ||
                status == Errors.GATT_CONN_TERMINATE_PEER_USER.getCode() ||
                status == Errors.GATT_FAILURE.getCode() ||
                status == Errors.GATT_WRITE_NOT_PERMITTED.getCode());
    }

    /**
     * Answers true unless the given code is cautious and all nine prior slots also hold cautious
     * codes. It also answers true when no slot has been opened; the current slot itself is never
     * counted.
     */
    public boolean isTryReconnect(int nErrorCode) {
        Logger.d(TAG, "call isTryReconnect()");

        int reConnect = 0;
        boolean result = true;

        if (isCautiousError(nErrorCode)) {
            if (mIndex == -1)
                Logger.d(TAG, "mIndex is -1");
            else {
                Errors errorArray[] = getPriors();

                for (int i = 0; i < errorArray.length; i++) {
                    if (isCautiousError(errorArray[i].getCode()))
                        reConnect++;
                }

                if (reConnect >= MAX_ERROR_COUNT)
                    result = false;
            }
        }
        Logger.d(TAG, "isTryReconnect() count : reConnect " + reConnect + " : " + result);

        return result;
    }

    enum Errors {
        GATT_SUCCESS(0, ".GATT_SUCCESS"),
        GATT_INVALID_HANDLE(1, ".GATT_INVALID_HANDLE"),
        GATT_READ_NOT_PERMITTED(2, "GATT_READ_NOT_PERMITTED"),
        GATT_WRITE_NOT_PERMITTED(3, "GATT_WRITE_NOT_PERMITTED"),
        GATT_INSUFFICIENT_AUTHENTICATION(5, "GATT_INSUFFICIENT_AUTHENTICATION"),
        GATT_REQUEST_NOT_SUPPORTED(6, "GATT_REQUEST_NOT_SUPPORTED"),
        GATT_INVALID_OFFSET(7, "GATT_INVALID_OFFSET"),
        GATT_CONN_TIMEOUT(8, "GATT_CONN_TIMEOUT"),
        GATT_INVALID_ATTRIBUTE_LENGTH(13, "GATT_INVALID_ATTRIBUTE_LENGTH"),
        GATT_INSUFFICIENT_ENCRYPTION(15, "GATT_INSUFFICIENT_ENCRYPTION"),
        GATT_CONN_TERMINATE_PEER_USER(19, "GATT_CONN_TERMINATE_PEER_USER"),
        GATT_CONN_TERMINATE_LOCAL_HOST(22, "GATT_CONN_TERMINATE_LOCAL_HOST"),
        GATT_CONN_LMP_TIMEOUT(34, "GATT_CONN_LMP_TIMEOUT"),
        GATT_CONN_FAIL_ESTABLISH(62, "GATT_CONN_FAIL_ESTABLISH"),
        GATT_INTERNAL_ERROR(129, "GATT_INTERNAL_ERROR"),
        GATT_ERROR(133, "GATT_ERROR"),
        GATT_ILLEGAL_PARAMETER(135, "GATT_ILLEGAL_PARAMETER"),
        GATT_AUTH_FAIL(137, "GATT_AUTH_FAIL"),
        GATT_CONNECTION_CONGESTED(143, "GATT_CONNECTION_CONGESTED"),
        GATT_CONN_CANCEL(256, "GATT_CONN_CANCEL"),
        GATT_FAILURE(257, "GATT_FAILURE"),
        /**
         * 0xFFFF lies outside the listed codes and also marks empty slots.
         */
        GATT_UNKNOWN(0xFFFF, "GATT_UNKNOWN");

        private int mCode;
        private String mDescription;

        Errors(int code, String description) {
            this.mCode = code;
            this.mDescription = description;
        }

        public int getCode() {
            return this.mCode;
        }

        /**
         * Example: GATT_ERROR gives "GATT_ERROR(133)", while GATT_UNKNOWN gives only its name.
         */
        public String getString() {
            if (!GATT_UNKNOWN.equals(this))
                return mDescription + "(" + getCode() + ")";
            else
                return mDescription;
        }
    }

    /**
     * Example: 133 gives "GATT_ERROR(133) : 133", and an unlisted 42 gives "GATT_UNKNOWN : 42".
     */
    public static String getErrorString(int errorCode) {
        Errors errors = mErrorMap.get(errorCode);

        if (errors == null) {
            Logger.d(TAG, "Error is unknown : " + errorCode);
            errors = Errors.GATT_UNKNOWN;
        }

        return errors.getString() + " : " + errorCode;
    }

    /**
     * Counts cautious codes among the nine prior slots, and returns 0 before the first add.
     */
    public int getErrorCount() {
        int nErrorCount = 0;

        if (mIndex != -1) {
            Errors errorArray[] = getPriors();
            for (int i = 0; i < errorArray.length; i++) {
                if (isCautiousError(errorArray[i].getCode()))
                    nErrorCount++;
            }
        }

        return nErrorCount;
    }

    /**
     * Counts exact code matches; passing 0xFFFF counts prior slots that were never filled or that
     * hold unlisted codes.
     */
    public int getErrorCount(int errorCode) {
        int nCount = 0;

        if (mIndex != -1) {
            Errors errorArray[] = getPriors();
            for (int i = 0; i < errorArray.length; i++) {
                if (errorArray[i].getCode() == errorCode)
                    nCount++;
            }
        }

        return nCount;
    }
}
