/*
 * Serializes GATT descriptor writes, characteristic reads and characteristic writes so that only
 * one request is in flight at a time. Each request is wrapped in an Action and appended to a FIFO
 * queue. nextAction starts the head of the queue, and the head stays there until its matching
 * onDescriptorWrite, onCharacteristicRead or onCharacteristicWrite callback removes it and starts
 * the next one. Every started request arms a 10-second timer; if no callback arrives in time, the
 * timer thread reissues the same head request. Callback threads and the timer thread share the
 * queue and the timer field, guarded by the instance monitor and then mTimerLock, taken in that
 * order.
 */
package com.garvavel.modules.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import com.garvavel.today.common.Logger;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;

class BleCommandQueueIW {
    private static final String TAG = "BluetoothLeServiceIW";

    /**
     * Timer
     */
    private static final int ACTION_TIMER_PERIOD = 10000;
    /**
     * Holds the timer for the request in flight, or null when none is armed; the timer task
     * compares itself against this field to tell whether it is still current.
     */
    private Timer mActionTimer = null;
    private final Object mTimerLock = new Object();

    /**
     * Ble Action Queue
     */
    private Queue<Action> bleQueue = new LinkedList<>();
    private static BleCommandQueueIW mInstance;

    private BleCommandQueueIW() {
    }

    /**
     * Every call runs initialize, not only the first, so fetching the instance stops any armed
     * timer and discards all queued requests, including one in flight.
     */
    static BleCommandQueueIW getInstance() {
        if (mInstance == null) {
            mInstance = new BleCommandQueueIW();
        }
        mInstance.initialize();
        return mInstance;
    }

    private synchronized void initialize() {
        stopActionTimer();
        bleQueue.clear();
        mActionTimer = null;
    }

    public synchronized void clearCommandQueue() {
        // Stopping the timer first means no retry fires for a head entry that is being dropped.
        stopActionTimer();
        bleQueue.clear();
    }

    void writeDescriptor(BluetoothGattDescriptor descriptor, BluetoothGatt bluetoothGatt) {
        addAction(ActionType.writeDescriptor, descriptor, null, bluetoothGatt);
    }

    /**
     * Precondition: the head must be the request this callback answers, because remove() drops the
     * head without checking the descriptor and throws NoSuchElementException on an empty queue.
     * The status is only logged, so a failed write still advances the queue.
     */
    synchronized void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        Logger.d(TAG, "onDescriptorWrite " + descriptor.getCharacteristic().getUuid() + ", " + BleErrorManager.getErrorString(status));

        // Nulling the timer field here makes a timer task already waiting on this monitor return
        // when it finds the field changed, instead of reissuing a request that has just completed.
        stopActionTimer();
        bleQueue.remove();
        nextAction();
    }

    void readCharacteristic(BluetoothGattCharacteristic characteristic, BluetoothGatt bluetoothGatt) {
        addAction(ActionType.readCharacteristic, characteristic, null, bluetoothGatt);
    }

    /**
     * Same completion path as onDescriptorWrite: the status is only logged, then the head is
     * removed and the next request is started.
     */
    synchronized void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        Logger.d(TAG, "onCharacteristicRead " + characteristic.getUuid() + ", " + BleErrorManager.getErrorString(status));

        stopActionTimer();
        bleQueue.remove();
        nextAction();
    }

    void writeCharacteristic(BluetoothGattCharacteristic characteristic, byte[] value, BluetoothGatt bluetoothGatt) {
        addAction(ActionType.writeCharacteristic, characteristic, value, bluetoothGatt);
    }

    /**
     * Same completion path as the other callbacks; a failed write is not retried here.
     */
    synchronized void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        Logger.d(TAG, "onCharacteristicWrite " + characteristic.getUuid() + ", " + BleErrorManager.getErrorString(status));

        stopActionTimer();
        bleQueue.remove();
        nextAction();
    }

    /**
     * Only an append that brings the size to 1 starts work, because a larger size means a request
     * is already in flight and its callback will call nextAction. Example: three writes queued
     * back to back; the first starts at once and the other two wait.
     */
    private synchronized void addAction(ActionType actionType, Object object, byte[] value, BluetoothGatt bluetoothGatt) {
        bleQueue.add(new Action(actionType, object, value, bluetoothGatt));
        Logger.d(TAG, "addAction, count : " + bleQueue.size());

        if (bleQueue.size() == 1) {
            nextAction();
        }
    }

    /**
     * Uses element() to peek rather than remove, so the head stays queued until its callback
     * arrives or the timer reissues it. An empty queue returns without arming a timer.
     */
    private synchronized void nextAction() {
        Logger.d(TAG, "nextAction Queue size : " + bleQueue.size());

        if (bleQueue.isEmpty()) {
            return;
        }

        Action currentAction = bleQueue.element();

        if (ActionType.writeDescriptor.equals(currentAction.getType())) {
            BluetoothGattDescriptor descriptor = (BluetoothGattDescriptor) currentAction.getObject();
            byte[] descriptorValue = descriptor.getValue();
            // The local notification flag is turned off only when the descriptor value equals
            // DISABLE_NOTIFICATION_VALUE, so an enable-notification value, an enable-indication
            // value or a null value all turn it on.
            currentAction.getBluetoothGatt().setCharacteristicNotification(descriptor.getCharacteristic(), !Arrays.equals(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE, descriptorValue));
            currentAction.getBluetoothGatt().writeDescriptor(descriptor);
            Logger.d(TAG, "nextAction writeDescriptor " + descriptor.getCharacteristic().getUuid());

            startActionTimer();
        } else if (ActionType.writeCharacteristic.equals(currentAction.getType())) {
            BluetoothGattCharacteristic characteristic = (BluetoothGattCharacteristic) currentAction.getObject();
            // The bytes are set on the characteristic only when this request starts, so queued
            // writes to the same characteristic each set their own value in turn.
            characteristic.setValue(currentAction.getValue());
            currentAction.getBluetoothGatt().writeCharacteristic(characteristic);
            Logger.d(TAG, "nextAction writeCharacteristic " + characteristic.getUuid() + ", " + BleUtilsIW.bytesToHexString(characteristic.getValue()));

            startActionTimer();
        } else if (ActionType.readCharacteristic.equals(currentAction.getType())) {
            BluetoothGattCharacteristic characteristic = (BluetoothGattCharacteristic) currentAction.getObject();
            currentAction.getBluetoothGatt().readCharacteristic(characteristic);
            Logger.d(TAG, "nextAction readCharacteristic " + characteristic.getUuid());

            startActionTimer();
        } else {
            Logger.e(TAG, "Undefined Action found");
        }
    }

    /**
     * Called from nextAction with the instance monitor held. Each request gets a fresh Timer with
     * its own thread, and the field is pointed at it so the task can later recognise itself.
     */
    private void startActionTimer() {
        synchronized (mTimerLock) {
            Logger.d(TAG, "start action timer(sec) : " + (ACTION_TIMER_PERIOD / 1000));
            final Timer timer = new Timer();
            mActionTimer = timer;
            mActionTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // Runs on the timer thread, so it takes the queue's lock like the callbacks. A
                    // callback that stopped this timer first has already moved the queue on.
                    synchronized (BleCommandQueueIW.this) {
                        if (mActionTimer != timer) {
                            return;
                        }
                        Logger.i(TAG, "action timer expired, will be started retry procedure");
                        if (mActionTimer != null) {
                            mActionTimer.cancel();
                            mActionTimer.purge();
                            mActionTimer = null;
                        }
                        // The head was not removed, so this reissues the same request and arms a
                        // new timer. It repeats every 10 seconds until a callback arrives or the
                        // queue is cleared.
                        nextAction();
                    }
                }
            }, ACTION_TIMER_PERIOD);
        }
    }

    /**
     * When no timer is armed it only logs and does nothing else.
     */
    private void stopActionTimer() {
        synchronized (mTimerLock) {
            if (mActionTimer != null) {
                mActionTimer.cancel();
                mActionTimer.purge();
                mActionTimer = null;
                Logger.i(TAG, "stop action Timer");
            } else {
                Logger.d(TAG, "No Timer");
            }
        }
    }

    private enum ActionType {
        writeDescriptor,
        readCharacteristic,
        writeCharacteristic
    }

    /**
     * One queued request. object is a descriptor for writeDescriptor and a characteristic
     * otherwise, and value is used only by writeCharacteristic. Each action carries its own
     * BluetoothGatt, so its request goes to the connection it was queued for.
     */
    private class Action {
        private final ActionType actionType;
        private final Object object;
        private final byte[] value;
        private BluetoothGatt mBluetoothGatt;

        Action(ActionType actionType, Object object, byte[] value, BluetoothGatt bluetoothGatt) {
            this.actionType = actionType;
            this.object = object;
            this.value = value;
            this.mBluetoothGatt = bluetoothGatt;
        }

        ActionType getType() {
            return actionType;
        }

        Object getObject() {
            return object;
        }

        byte[] getValue() {
            return value;
        }

        BluetoothGatt getBluetoothGatt() {
            return mBluetoothGatt;
        }
    }
}
