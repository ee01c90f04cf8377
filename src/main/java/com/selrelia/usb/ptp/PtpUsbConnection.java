package com.selrelia.usb.ptp;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

/** The USB connection of a PTP camera: its interface with the bulk OUT and bulk IN endpoints. */
public class PtpUsbConnection {
    /**
     * Milliseconds allowed for each bulk transfer; a transfer not done by then returns a negative
     * count.
     */
    private static final int TIMEOUT = 5000;

    private final UsbDeviceConnection connection;
    private final UsbInterface ptpInterface;
    private final UsbEndpoint bulkOut;
    private final UsbEndpoint bulkIn;
    private final int vendorId;
    private final int productId;

    public PtpUsbConnection(UsbDeviceConnection connection, UsbInterface ptpInterface, UsbEndpoint bulkOut,
                            UsbEndpoint bulkIn, int vendorId, int productId) {
        this.connection = connection;
        this.ptpInterface = ptpInterface;
        this.bulkOut = bulkOut;
        this.bulkIn = bulkIn;
        this.vendorId = vendorId;
        this.productId = productId;
    }

    public int getVendorId() {
        return vendorId;
    }

    public int getProductId() {
        return productId;
    }

    /**
     * Force is true, so a kernel driver bound to the interface is detached to let this claim
     * succeed.
     */
    public boolean claim() {
        return connection.claimInterface(ptpInterface, true);
    }

    /** Writes one container; returns the bytes sent or a negative number on failure. */
    public int bulkTransferOut(byte[] buffer, int length) {
        return connection.bulkTransfer(bulkOut, buffer, length, TIMEOUT);
    }

    /** Reads up to buffer.length bytes; returns the bytes read or a negative number on failure. */
    public int bulkTransferIn(byte[] buffer) {
        return connection.bulkTransfer(bulkIn, buffer, buffer.length, TIMEOUT);
    }

    /**
     * The interface is released before the connection closes; the object can't be used after this.
     */
    public void close() {
        connection.releaseInterface(ptpInterface);
        connection.close();
    }
}
