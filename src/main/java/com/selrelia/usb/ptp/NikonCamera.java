/*
 * Drives a Nikon camera through the shared PTP transport. The five app properties map onto
 * standard PTP codes plus one vendor code for exposure time, and their descriptions are read with
 * GetDevicePropDesc once the session opens. The data type found in each description is kept, so a
 * value can later be written at its own width. Events come from CheckEvent on the base class's
 * poll: a new object is downloaded, and a changed property whose description was already read is
 * read again. Switching live view and fetching frames retry every 100 ms while the camera answers
 * DeviceBusy.
 */
package com.selrelia.usb.ptp;

import com.selrelia.usb.ptp.model.LiveViewData;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** A Nikon camera: standard PTP properties and Nikon's extension for events and live view. */
public class NikonCamera extends PtpCamera {

    public static final int CHECK_EVENT = 0x90C7, START_LIVE_VIEW = 0x9201, END_LIVE_VIEW = 0x9202,
            GET_LIVE_VIEW_IMG = 0x9203;
    public static final int EVENT_OBJECT_ADDED = 0x4002, EVENT_DEVICE_PROP_CHANGED = 0x4006;
    public static final int NIKON_EXPOSURE_TIME = 0xD100, F_NUMBER = 0x5007, EXPOSURE_INDEX = 0x500F,
            EXPOSURE_PROGRAM_MODE = 0x500E, EXPOSURE_BIAS_COMPENSATION = 0x5010;
    /**
     * All bits set, which as a Java int is -1; isBulbCurrentShutterSpeed compares the stored
     * shutter value against it.
     */
    public static final int EXPOSURE_TIME_BULB = 0xFFFFFFFF;

    /** PTP data type by property code, from the descriptions read. */
    private final Map<Integer, Integer> types = new ConcurrentHashMap<>();

    public NikonCamera(PtpUsbConnection connection, CameraListener listener) {
        super(connection, listener);
        mapProperty(SHUTTER_SPEED, NIKON_EXPOSURE_TIME);
        mapProperty(APERTURE_VALUE, F_NUMBER);
        mapProperty(ISO_SPEED, EXPOSURE_INDEX);
        mapProperty(SHOOTING_MODE, EXPOSURE_PROGRAM_MODE);
        mapProperty(EXPOSURE_COMPENSATION, EXPOSURE_BIAS_COMPENSATION);
    }

    @Override
    protected void onSessionOpened() throws IOException {
        // Runs while the base state is still Starting, so the listener is not told of these values
        // here; start() sends the descriptions again once the camera is Active. Each read also
        // records the property's data type in types.
        for (int property : new int[]{SHUTTER_SPEED, APERTURE_VALUE, ISO_SPEED, SHOOTING_MODE, EXPOSURE_COMPENSATION}) {
            readDesc(ptpCode(property));
        }
    }

    /**
     * Reads one value of PTP data type type: 1 and 3 are signed 8 and 16 bit, 2 and 4 unsigned,
     * and any other type is read as a 32-bit int. For example, byte 0xFF reads as -1 with type 1
     * and as 255 with type 2.
     */
    private static int read(ByteBuffer b, int type) {
        switch (type) {
            case 1:
                return b.get();
            case 2:
                return b.get() & 0xFF;
            case 3:
                return b.getShort();
            case 4:
                return b.getShort() & 0xFFFF;
            default:
                return b.getInt();
        }
    }

    /** GetDevicePropDesc: the current value and the allowed values (a range or an enumeration). */
    private void readDesc(int ptpProperty) throws IOException {
        ByteBuffer b = transaction(GET_DEVICE_PROP_DESC, null, ptpProperty);
        int type = b.getShort(2);
        types.put(ptpProperty, type);
        // Offset 5 skips the u16 property code, the u16 data type and the u8 get/set flag, so the
        // factory default comes next.
        b.position(5);
        read(b, type); // factory default
        int current = read(b, type);
        int form = b.get();
        int[] desc = new int[0];
        if (form == 1) {
            int min = read(b, type), max = read(b, type), step = read(b, type);
            // A range expands to every step: min 100, max 400, step 100 gives (400 - 100) / 100 +
            // 1 = 4 values, 100, 200, 300 and 400. A step of 0 gives an empty list, as does any
            // form other than 1 or 2.
            desc = new int[step > 0 ? (max - min) / step + 1 : 0];
            for (int i = 0; i < desc.length; i++) {
                desc[i] = min + i * step;
            }
        } else if (form == 2) {
            desc = new int[b.getShort() & 0xFFFF];
            for (int i = 0; i < desc.length; i++) {
                desc[i] = read(b, type);
            }
        }
        // The description goes first, then the current value, so the listener gets the allowed
        // values before the value.
        propertyDescChanged(ptpProperty, desc);
        propertyChanged(ptpProperty, current);
    }

    /** SetDevicePropValue with the value in the property's own data type, then the property is read again. */
    @Override
    public void setPtpProperty(int ptpProperty, int value) {
        queue(() -> {
            // The type is needed to size the value, so an unknown property is described first; if
            // that read fails, the exception ends the task before anything is written.
            if (!types.containsKey(ptpProperty)) {
                readDesc(ptpProperty);
            }
            int type = types.get(ptpProperty);
            byte[] data = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(value).array();
            // The little-endian bytes of the int are cut to the type's width: 1 byte for types
            // 1-2, 2 for types 3-4, otherwise 4. For example, 0x1234 with type 4 sends 34 12.
            transaction(SET_DEVICE_PROP_VALUE, Arrays.copyOf(data, type <= 2 ? 1 : type <= 4 ? 2 : 4), ptpProperty);
            // Reading back makes values and descs hold what the camera accepted and tells the
            // listener.
            readDesc(ptpProperty);
        });
    }

    /** CheckEvent: u16 count, then u16 code and u32 parameter for each event. */
    @Override
    protected void pollEvents() throws IOException {
        ByteBuffer b = transaction(CHECK_EVENT, null);
        for (int count = b.getShort() & 0xFFFF; count > 0; count--) {
            int code = b.getShort() & 0xFFFF, param = b.getInt();
            if (code == EVENT_OBJECT_ADDED) {
                retrievePicture(param);
            } else if (code == EVENT_DEVICE_PROP_CHANGED && types.containsKey(param)) {
                readDesc(param);
            }
        }
    }

    @Override
    public void capture() {
        // Both parameters are 0, which in PTP leaves storage and format to the camera; the picture
        // arrives later through an ObjectAdded event.
        queue(() -> transaction(INITIATE_CAPTURE, null, 0, 0));
    }

    @Override
    public boolean isBulbCurrentShutterSpeed() {
        return getProperty(SHUTTER_SPEED) == EXPOSURE_TIME_BULB;
    }

    /** Runs the task, and again a little later while the camera answers DeviceBusy. */
    private void whenReady(Task task, long delayMs) {
        queue(() -> {
            try {
                task.run();
            } catch (PtpException e) {
                if (e.response != DEVICE_BUSY) {
                    throw e;
                }
                // Re-queued with a fixed 100 ms delay for as long as DeviceBusy comes back;
                // because it goes through queue, it stops once the camera is Stopped. Other
                // responses and plain USB errors reach onError.
                whenReady(task, 100);
            }
        }, delayMs);
    }

    @Override
    public void setLiveView(boolean enabled) {
        whenReady(() -> {
            transaction(enabled ? START_LIVE_VIEW : END_LIVE_VIEW, null);
            liveViewSwitched(enabled);
        }, 0);
    }

    /** GetLiveViewImg: a header, then the JPEG from its first FF D8. */
    @Override
    protected void fetchFrame() {
        whenReady(() -> {
            if (!liveView) {
                return;
            }
            ByteBuffer b = transaction(GET_LIVE_VIEW_IMG, null);
            int start = 0;
            // Scans byte pairs for FF D8; passing start to decode skips the header before it.
            while (start + 1 < b.limit() && (b.get(start) != (byte) 0xFF || b.get(start + 1) != (byte) 0xD8)) {
                start++;
            }
            LiveViewData data = new LiveViewData(decode(b, start));
            notifyListener(l -> l.onLiveViewData(data));
            // Each frame queues the next one 100 ms after it is delivered; the chain ends when
            // liveView is false at the check above.
            fetchFrame();
        }, 100);
    }
}
