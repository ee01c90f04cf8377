package com.selrelia.usb;

/**
 * Read at each PTP transaction and when device info is read, so a change takes effect on the next
 * log line.
 */
public class AppConfig {
    /** Extended logging of the PTP library. */
    public static boolean LOG = true;
}
