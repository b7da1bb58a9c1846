/*
 * Invalid vibration arguments pass unchecked here, unlike Nokia's.
 */
package com.nokia.mid.ui;

/**
 * Stand-in for the Nokia UI API's DeviceControl. Vibration is a device: this plain stand-in
 * accepts the request and does nothing.
 */
public class DeviceControl {
    public static void startVibra(int frequency, long duration) {
    }
}
