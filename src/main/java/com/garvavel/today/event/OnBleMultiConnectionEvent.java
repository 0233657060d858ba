package com.garvavel.today.event;

/**
 * Posted when a paired device connects or disconnects, so that device images are refreshed.
 */
public class OnBleMultiConnectionEvent {
}
