package com.selrelia.usb.ptp;

import android.graphics.Bitmap;
import android.hardware.usb.UsbDevice;

import com.selrelia.usb.ptp.model.LiveViewData;

/** A connected camera, as the app sees it. Properties are addressed by the virtual numbers below. */
public abstract class Camera {

    /**
     * Virtual property numbers. Each camera maps them to its own PTP codes with mapProperty, and
     * PtpCamera treats a number that has no mapping as a PTP code itself.
     */
    public static final int SHUTTER_SPEED = 1;
    public static final int APERTURE_VALUE = 2;
    public static final int ISO_SPEED = 3;
    public static final int SHOOTING_MODE = 5;
    public static final int EXPOSURE_COMPENSATION = 16;

    /** The USB device of the connected camera. */
    public static UsbDevice device;

    /**
     * Starting lasts until the session is open and properties are read. A failure while Starting
     * becomes Error. Stopped makes queued work do nothing.
     */
    public enum State {
        Starting, Active, Stopped, Error
    }

    /** Callbacks of a camera; all of them arrive on the main thread. */
    public interface CameraListener {
        void onCameraStarted(Camera camera);

        void onCameraStopped(Camera camera);

        void onNoCameraFound();

        void onError(String message);

        /**
         * property is the virtual number, never the PTP code. PtpCamera reports only mapped
         * properties, and only once the camera is Active.
         */
        void onPropertyChanged(int property, int value);

        void onPropertyStateChanged(int property, boolean enabled);

        void onPropertyDescChanged(int property, int[] values);

        void onLiveViewStarted();

        void onLiveViewData(LiveViewData data);

        void onLiveViewStopped();

        /**
         * A bitmap is null when BitmapFactory cannot decode the data, for example a file that is
         * not a JPEG.
         */
        void onCapturedPictureReceived(int objectHandle, String filename, Bitmap thumbnail, Bitmap bitmap);

        void onObjectAdded(int objectHandle, int format);

        void onFocusStarted();

        void onFocusEnded(boolean hasFocused);

        void onFocusPointsChanged();

        void onBulbStarted();

        void onBulbExposureTime(int seconds);

        void onBulbStopped();
    }

    public abstract String getDeviceName();

    public abstract State getState();

    public abstract boolean isSessionOpen();

    /** The camera's DeviceInfo dataset as readable text. */
    public abstract String getDeviceInfo();

    public abstract PtpUsbConnection getConnection();

    public abstract int getProperty(int property);

    /** The values the camera allows for the property. */
    public abstract int[] getPropertyDesc(int property);

    public abstract String propertyToString(int property, int value);

    public abstract void setProperty(int property, int value);

    /** Sets a property by its PTP code. */
    public abstract void setPtpProperty(int ptpProperty, int value);

    public abstract void capture();

    public abstract void setLiveView(boolean enabled);

    public abstract boolean isBulbCurrentShutterSpeed();
}
