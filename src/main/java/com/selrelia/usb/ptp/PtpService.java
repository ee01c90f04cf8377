package com.selrelia.usb.ptp;

import android.content.Context;
import android.content.Intent;

/** Finds a camera on the USB port and keeps its connection. */
public interface PtpService {

    void setCameraListener(Camera.CameraListener listener);

    /** Connects to the camera of the intent (USB_DEVICE_ATTACHED) or to the first one attached. */
    void initialize(Context context, Intent intent);

    void unregisterUsbReceiver(Context context);

    void shutdown();

    class Singleton {
        private static PtpService singleton;

        /**
         * Lazily creates one PtpUsbService; only the first caller's context is used, and later
         * contexts are ignored.
         */
        public static PtpService getInstance(Context context) {
            if (singleton == null) {
                singleton = new PtpUsbService(context);
            }
            return singleton;
        }
    }
}
