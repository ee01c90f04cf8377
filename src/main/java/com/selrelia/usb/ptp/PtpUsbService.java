/*
 * Picks a camera from the attached USB devices, gets permission for it, and opens its still-image
 * interface as a PtpUsbConnection driven by an EosCamera or a NikonCamera. initialize finds the
 * device and either connects at once or asks the user; the answer comes back as a broadcast to
 * usbReceiver, which then calls connect. A detach broadcast for usbDevice shuts the camera down
 * and reports it stopped. The receiver is registered once, on the application context, and stays
 * until unregisterUsbReceiver. Each connect first shuts down the previous camera, so at most one
 * camera is held, and the static usbDevice and Camera.device name the device it was opened on.
 */
package com.selrelia.usb.ptp;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.util.Log;

import com.selrelia.usb.AppConfig;

/** PtpService over the USB host API. */
public class PtpUsbService implements PtpService {
    public static final String TAG = PtpUsbService.class.getSimpleName();
    /**
     * This action is kept inside the app: the permission intent is pinned to the app's package,
     * and from API 33 the receiver is registered as not exported.
     */
    public static final String ACTION_USB_PERMISSION = "com.selrelia.usb.ptp.USB_PERMISSION";
    public static final int VENDOR_CANON = 0x04A9;
    public static final int VENDOR_NIKON = 0x04B0;

    /** The USB device of the connected camera. */
    public static UsbDevice usbDevice;

    private final UsbManager usbManager;
    private Camera.CameraListener listener;
    /**
     * Null before the first connect and after shutdown; only connect assigns it.
     */
    private PtpCamera camera;
    private Context receiverContext;

    private final BroadcastReceiver usbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Both broadcasts this receiver handles carry EXTRA_DEVICE, so it is read before the
            // action is checked.
            UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            if (ACTION_USB_PERMISSION.equals(intent.getAction())) {
                boolean granted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
                Log.d(TAG, "USB permission " + (granted ? "granted" : "denied") + " for " + device);
                // A denied request, or one without a device, connects nothing and calls no
                // listener method.
                if (granted && device != null) {
                    connect(device);
                }
            } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(intent.getAction())) {
                // Only the detach of the device the current camera was opened on counts; other USB
                // devices leaving are ignored.
                if (camera != null && device != null && device.equals(usbDevice)) {
                    // Kept in a local because shutdown nulls the field before the listener is
                    // told.
                    PtpCamera stopped = camera;
                    shutdown();
                    if (listener != null) {
                        listener.onCameraStopped(stopped);
                    }
                }
            }
        }
    };

    public PtpUsbService(Context context) {
        usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
    }

    @Override
    public void setCameraListener(Camera.CameraListener listener) {
        this.listener = listener;
        // An existing camera gets the new listener too; a camera created later takes it in
        // connect.
        if (camera != null) {
            camera.setListener(listener);
        }
    }

    @Override
    public void initialize(Context context, Intent intent) {
        // A running camera is reported as started again instead of being reconnected.
        if (camera != null && camera.getState() == Camera.State.Active) {
            if (listener != null) {
                listener.onCameraStarted(camera);
            }
            return;
        }
        // Registered before any permission request so that the answer broadcast is not missed.
        registerUsbReceiver(context);
        // the device of an attach intent while it is still attached, else the first camera attached
        UsbDevice attached = intent != null && UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(intent.getAction())
                ? intent.getParcelableExtra(UsbManager.EXTRA_DEVICE) : null;
        UsbDevice device = null;
        // Example: devices A then B both have a still-image interface and the intent names B; A is
        // taken first, then B replaces it because it equals the attached device. Without an
        // intent, the first such device in the list stays.
        for (UsbDevice d : usbManager.getDeviceList().values()) {
            if (ptpInterface(d) != null && (device == null || d.equals(attached))) {
                device = d;
            }
        }
        if (device == null) {
            if (listener != null) {
                listener.onNoCameraFound();
            }
        } else if (usbManager.hasPermission(device)) {
            connect(device);
        } else {
            // FLAG_MUTABLE lets the system add EXTRA_DEVICE and EXTRA_PERMISSION_GRANTED to this
            // broadcast.
            Intent permission = new Intent(ACTION_USB_PERMISSION).setPackage(context.getPackageName());
            usbManager.requestPermission(device, PendingIntent.getBroadcast(context, 0, permission,
                    PendingIntent.FLAG_MUTABLE));
        }
    }

    private void registerUsbReceiver(Context context) {
        // A non-null receiverContext doubles as the registered flag, so repeated initialize calls
        // register once.
        if (receiverContext != null) {
            return;
        }
        receiverContext = context.getApplicationContext();
        IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        // API 33 adds the exported flag; RECEIVER_NOT_EXPORTED keeps other apps from sending
        // ACTION_USB_PERMISSION here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            receiverContext.registerReceiver(usbReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            receiverContext.registerReceiver(usbReceiver, filter);
        }
    }

    @Override
    public void unregisterUsbReceiver(Context context) {
        // Unregisters from the context that was used to register, not from the one passed in; a
        // second call does nothing.
        if (receiverContext != null) {
            receiverContext.unregisterReceiver(usbReceiver);
            receiverContext = null;
        }
    }

    /** The still image interface (class 6) of the device, or null. */
    private static UsbInterface ptpInterface(UsbDevice device) {
        // Returns the first still-image interface in index order.
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            if (device.getInterface(i).getInterfaceClass() == UsbConstants.USB_CLASS_STILL_IMAGE) {
                return device.getInterface(i);
            }
        }
        return null;
    }

    private void connect(UsbDevice device) {
        // The old camera is shut down even when the new device turns out to be unusable.
        shutdown();
        int vendorId = device.getVendorId();
        // Only the two vendor ids get a camera object; any other vendor is reported as no camera.
        if (vendorId != VENDOR_CANON && vendorId != VENDOR_NIKON) {
            if (listener != null) {
                listener.onNoCameraFound();
            }
            return;
        }
        UsbInterface intf = ptpInterface(device);
        UsbEndpoint bulkOut = null, bulkIn = null;
        // Interrupt endpoints are skipped; if there are several bulk endpoints in one direction,
        // the last one wins.
        for (int i = 0; i < intf.getEndpointCount(); i++) {
            UsbEndpoint endpoint = intf.getEndpoint(i);
            if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                    bulkOut = endpoint;
                } else {
                    bulkIn = endpoint;
                }
            }
        }
        UsbDeviceConnection usbConnection = usbManager.openDevice(device);
        // If the device cannot be opened, or lacks a bulk endpoint in either direction, an error
        // is reported and no camera is made.
        if (usbConnection == null || bulkOut == null || bulkIn == null) {
            if (listener != null) {
                listener.onError("Couldn't read device information: cannot open " + device.getDeviceName());
            }
            return;
        }
        if (AppConfig.LOG) {
            Log.i(TAG, "connecting to " + device.getDeviceName() + String.format(", vendor 0x%04X", vendorId));
        }
        PtpUsbConnection connection = new PtpUsbConnection(usbConnection, intf, bulkOut, bulkIn, vendorId,
                device.getProductId());
        // Numeric maps from a previous camera's codes are cleared before the new camera reports
        // its own.
        PtpSettings.clearNumericPropertyMaps();
        Camera.device = device;
        usbDevice = device;
        camera = vendorId == VENDOR_CANON ? new EosCamera(connection, listener) : new NikonCamera(connection, listener);
        // Started only after both static device fields are set.
        camera.start();
    }

    @Override
    public void shutdown() {
        // With no camera nothing happens; the USB receiver stays registered either way.
        if (camera != null) {
            camera.shutdown();
            camera = null;
        }
    }
}
