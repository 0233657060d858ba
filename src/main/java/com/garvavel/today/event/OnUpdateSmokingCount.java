package com.garvavel.today.event;

/**
 * Posted when the count since the last holder clean changes.
 */
public class OnUpdateSmokingCount {
}
