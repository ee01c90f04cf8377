// Stand-in for the camera device (not the product's code): plugs the simulated camera in and out, answers the
// USB permission request as Android's dialog would, and lets Robolectric's loopers and simulated clock run.
package test.sylelor.usbcamera.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.os.Parcelable;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

public final class CameraStand {
    private static UsbDevice device;

    private CameraStand() {
    }

    private static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    private static UsbManager usbManager() {
        return (UsbManager) context().getSystemService(Context.USB_SERVICE);
    }

    /** Plugs in "canon" (EOS 80D), "nikon" (D750) or "busy" (a Canon another app holds), with or without permission. */
    public static UsbDevice plug(String kind, boolean permission) {
        if (!kind.matches("canon|nikon|busy")) {
            throw new IllegalArgumentException("camera: canon, nikon or busy, not " + kind);
        }
        SimCamera camera = new SimCamera(kind.equals("nikon"), kind.equals("busy"));
        UsbEndpoint out = new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0);
        UsbEndpoint in = new UsbEndpoint(0x82, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0);
        UsbEndpoint interrupt = new UsbEndpoint(0x83, UsbConstants.USB_ENDPOINT_XFER_INT, 8, 8);
        UsbInterface still = new UsbInterface(0, 0, "PTP", UsbConstants.USB_CLASS_STILL_IMAGE, 1, 1);
        still.setEndpoints(new Parcelable[]{out, in, interrupt});
        UsbConfiguration configuration = new UsbConfiguration(1, "", 0xC0, 2);
        configuration.setInterfaces(new Parcelable[]{still});
        String name = String.format("/dev/bus/usb/001/%03d", 2 + usbManager().getDeviceList().size());
        // the hidden builder; the serial number comes through a reader, as from the system service
        device = new UsbDevice.Builder(name, camera.vendorId, camera.productId, 0, 0, 0, camera.manufacturer,
                camera.model, camera.version, new UsbConfiguration[]{configuration}, camera.serial,
                false, false, false, false, false).build(new IUsbSerialReader.Default() {
                    @Override
                    public String getSerial(String packageName) {
                        return camera.serial;
                    }
                });
        ShadowPermissionUsbManager.pendingIntent = null;
        SimCamera.plugged = camera;
        shadowOf(usbManager()).addOrUpdateUsbDevice(device, permission);
        return device;
    }

    /** Plugs in a camera without permission while the activity runs: the attach intent reaches onNewIntent. */
    public static UsbDevice plugWhileRunning(String kind, ActivityController<?> activity) {
        UsbDevice plugged = plug(kind, false);
        activity.newIntent(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, plugged));
        idle();
        return plugged;
    }

    /** The user grants the USB permission the app asked for. */
    public static void allow() {
        permission(true);
    }

    /** The user refuses it. */
    public static void deny() {
        permission(false);
    }

    private static void permission(boolean granted) {
        PendingIntent pi = ShadowPermissionUsbManager.pendingIntent;
        UsbDevice requested = ShadowPermissionUsbManager.requestedDevice;
        if (pi == null || !usbManager().getDeviceList().containsValue(requested)) {
            throw new IllegalStateException("no USB permission request pending");
        }
        ShadowPermissionUsbManager.pendingIntent = null;
        if (granted) {
            shadowOf(usbManager()).addOrUpdateUsbDevice(requested, true);
        }
        try {
            pi.send(context(), 0, new Intent().putExtra(UsbManager.EXTRA_DEVICE, requested)
                    .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted));
        } catch (PendingIntent.CanceledException e) {
            throw new IllegalStateException(e);
        }
        idle();
    }

    /** Pulls the cable: the device leaves the list, its transfers fail, the system sends the detach broadcast. */
    public static void unplug() {
        SimCamera.plugged = null;
        if (device != null) {
            shadowOf(usbManager()).removeUsbDevice(device);
            context().sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
            device = null;
        }
        idle();
    }

    /** Runs what is due now on every looper (the PTP worker "PtpCamera" included) until all are idle. */
    public static void idle() {
        Looper main = Looper.getMainLooper();
        // Stops after 100 rounds without any error, so work that keeps posting more work may still
        // be pending on return; on a device the loopers keep running.
        for (int round = 0; round < 100; round++) {
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper != main && looper.getThread().isAlive()) {
                    try {
                        shadowOf(looper).idle();
                    } catch (RuntimeException quitting) {
                        // the thread is ending
                    }
                }
            }
            shadowOf(main).idle();
            boolean idle = true;
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                idle &= !looper.getThread().isAlive() || shadowOf(looper).isIdle();
            }
            if (idle) {
                return;
            }
        }
    }

    /** Lets ms of simulated time pass in steps of 10 ms, running delayed work (polls, frames) as it falls due. */
    public static void waitMs(long ms) {
        // Time moves in 10 ms jumps, so work due inside a step runs only at its end, up to 9 ms
        // later than on a device.
        for (long left = ms; left > 0; left -= 10) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(Math.min(10, left)));
            idle();
        }
    }
}
