// Stand-in for Android's USB permission dialog (not the product's code): a Robolectric shadow of UsbManager
// that keeps the PendingIntent of the last permission request, for CameraStand.allow() and deny().
package test.sylelor.usbcamera.stubs;

import android.app.PendingIntent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbManager;

@Implements(UsbManager.class)
public class ShadowPermissionUsbManager extends ShadowUsbManager {
    static UsbDevice requestedDevice;
    static PendingIntent pendingIntent;

    @Implementation
    protected void requestPermission(UsbDevice device, PendingIntent pi) {
        // Only records; Android would ask, then send pi.
        requestedDevice = device;
        pendingIntent = pi;
    }
}
