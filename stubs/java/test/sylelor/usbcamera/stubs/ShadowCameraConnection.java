// Stand-in for the camera's USB link (not the product's code): a Robolectric shadow of UsbDeviceConnection
// that hands the bulk transfers to the simulated camera plugged in now.
package test.sylelor.usbcamera.stubs;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(UsbDeviceConnection.class)
public class ShadowCameraConnection {
    private SimCamera camera;

    /** Fails while no camera is plugged in, or while another app holds the interface ("busy"). */
    @Implementation
    protected boolean claimInterface(UsbInterface intf, boolean force) {
        SimCamera plugged = SimCamera.plugged;
        if (plugged == null || plugged.busy) {
            return false;
        }
        camera = plugged;
        return true;
    }

    @Implementation
    protected boolean releaseInterface(UsbInterface intf) {
        boolean claimed = camera != null && camera == SimCamera.plugged;
        camera = null;
        return claimed;
    }

    @Implementation
    protected void close() {
        camera = null;
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        return bulkTransfer(endpoint, buffer, 0, length, timeout);
    }

    /** The number of bytes moved, or -1 when the camera is gone or has nothing to send. */
    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
        SimCamera c = camera;
        if (c == null || c != SimCamera.plugged) {
            return -1;
        }
        // Interrupt IN reads share this bulk IN queue, unlike a camera.
        return endpoint.getDirection() == UsbConstants.USB_DIR_OUT
                ? c.write(buffer, offset, length) : c.read(buffer, offset, length);
    }
}
