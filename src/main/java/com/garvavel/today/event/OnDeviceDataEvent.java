/*
 * Immutable event carrying one reading from a device. Only one of the two int fields is
 * meaningful, and getIsStatus tells which, as IQOSFragment.setDeviceDataEvent checks before
 * choosing holder status or battery.
 */
package com.garvavel.today.event;

/**
 * A value read from a device: the holder status when isStatus is set, otherwise the pocket
 * battery. updateListView asks the visible list to reload.
 */
public class OnDeviceDataEvent {
    private final boolean updateListView;
    private final boolean isStatus;
    /**
     * Meaningful only when isStatus is true; pocker_battery is meaningful only when it is false.
     */
    private final int holder_status;
    private final int pocker_battery;

    public OnDeviceDataEvent(boolean updateListView, boolean isStatus, int holder_status, int pocker_battery) {
        this.updateListView = updateListView;
        this.isStatus = isStatus;
        this.holder_status = holder_status;
        this.pocker_battery = pocker_battery;
    }

    public boolean getUpdateListView() {
        return updateListView;
    }

    public boolean getIsStatus() {
        return isStatus;
    }

    public int getHolder_status() {
        return holder_status;
    }

    public int getPocker_battery() {
        return pocker_battery;
    }
}
