package com.selrelia.usb.ptp;

import com.selrelia.usb.ptp.model.LiveViewData;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/** A Canon EOS camera: PTP with Canon's extension; values and events come from GetEvent records. */
public class EosCamera extends PtpCamera {

    public static final int REMOTE_RELEASE = 0x910F, SET_DEVICE_PROP_VALUE_EX = 0x9110, SET_REMOTE_MODE = 0x9114,
            SET_EVENT_MODE = 0x9115, GET_EVENT = 0x9116, BULB_START = 0x9125, BULB_END = 0x9126,
            GET_VIEW_FINDER_DATA = 0x9153;
    public static final int RESPONSE_NOT_READY = 0xA102;
    public static final int EVENT_OBJECT_ADDED_EX = 0xC181, EVENT_PROP_VALUE_CHANGED = 0xC189,
            EVENT_AVAIL_LIST_CHANGED = 0xC18A, EVENT_BULB_EXPOSURE_TIME = 0xC194;
    public static final int EOS_APERTURE = 0xD101, EOS_SHUTTER_SPEED = 0xD102, EOS_ISO = 0xD103,
            EOS_EXPOSURE_COMPENSATION = 0xD104, EOS_SHOOTING_MODE = 0xD105, EOS_IMAGE_FORMAT = 0xD120,
            EOS_EVF_OUTPUT_DEVICE = 0xD1B0;
    public static final int SHUTTER_SPEED_BULB = 0x0C;
    public static final int FORMAT_JPEG = 1, FORMAT_RAW = 6;

    private boolean bulbRunning;

    public EosCamera(PtpUsbConnection connection, CameraListener listener) {
        super(connection, listener);
        mapProperty(SHUTTER_SPEED, EOS_SHUTTER_SPEED);
        mapProperty(APERTURE_VALUE, EOS_APERTURE);
        mapProperty(ISO_SPEED, EOS_ISO);
        mapProperty(SHOOTING_MODE, EOS_SHOOTING_MODE);
        mapProperty(EXPOSURE_COMPENSATION, EOS_EXPOSURE_COMPENSATION);
    }

    @Override
    protected void onSessionOpened() throws IOException {
        // Both modes are set to 1 before the first GetEvent. Values read here arrive while the
        // state is still Starting, so the listener does not hear of them; start() afterwards
        // re-sends only the descriptions.
        transaction(SET_REMOTE_MODE, null, 1);
        transaction(SET_EVENT_MODE, null, 1);
        pollEvents();
    }

    /** Reads the records of GetEvent: u32 size, u32 type, then the record's data; size 8 type 0 ends them. */
    @Override
    protected void pollEvents() throws IOException {
        ByteBuffer b = transaction(GET_EVENT, null);
        // Each record needs at least its 8-byte header. A size below 8 stops the loop, because
        // otherwise start would not advance and the loop would never end.
        for (int start = 0; start + 8 <= b.limit(); ) {
            int size = b.getInt(start), type = b.getInt(start + 4);
            if (size < 8 || type == 0) {
                break;
            }
            switch (type) {
                case EVENT_PROP_VALUE_CHANGED:
                    // PropValueChanged record: the property code at +8, the value at +12.
                    propertyChanged(b.getInt(start + 8), b.getInt(start + 12));
                    break;
                case EVENT_AVAIL_LIST_CHANGED:
                    // AvailListChanged record: the property code at +8, the count at +16, and the
                    // values from +20 at 4 bytes each.
                    int[] desc = new int[b.getInt(start + 16)];
                    for (int i = 0; i < desc.length; i++) {
                        desc[i] = b.getInt(start + 20 + 4 * i);
                    }
                    propertyDescChanged(b.getInt(start + 8), desc);
                    break;
                case EVENT_OBJECT_ADDED_EX:
                    retrievePicture(b.getInt(start + 8));
                    break;
                case EVENT_BULB_EXPOSURE_TIME:
                    int seconds = b.getInt(start + 8);
                    notifyListener(l -> l.onBulbExposureTime(seconds));
                    break;
            }
            // The record's own size moves to the next record, so records of unknown type are
            // skipped whole.
            start += size;
        }
    }

    /** SetDevicePropValueEx: u32 size, u32 code, then the value; the change comes back as a record. */
    private void writeProperty(int ptpProperty, int... value) throws IOException {
        // The size field counts itself. One value gives 12 bytes: 12, the code, the value.
        ByteBuffer data = ByteBuffer.allocate(8 + 4 * value.length).order(ByteOrder.LITTLE_ENDIAN)
                .putInt(8 + 4 * value.length).putInt(ptpProperty);
        for (int v : value) {
            data.putInt(v);
        }
        transaction(SET_DEVICE_PROP_VALUE_EX, data.array());
        // Polling right away stores the value the camera confirms before the next queued task
        // runs.
        pollEvents();
    }

    @Override
    public void setPtpProperty(int ptpProperty, int value) {
        queue(() -> writeProperty(ptpProperty, value));
    }

    /** Image quality with a fine or normal JPEG; count 2 adds RAW to the JPEG. */
    public void setQuality(int size, int format, boolean fine, int count) {
        // Compression is 4 for RAW alone, otherwise 3 when fine and 2 when normal. For example, a
        // fine JPEG with count 1 gives compression 3.
        setQuality(size, format, format == FORMAT_RAW && count == 1 ? 4 : fine ? 3 : 2, count);
    }

    /** Image quality (ImageFormat 0xD120): one image of format, size and compression, or RAW plus a JPEG. */
    public void setQuality(int size, int format, int compression, int count) {
        // The first value is the number of images. Each image then takes four values: 0x10,
        // format, size, compression. RAW always uses size 0 and compression 4.
        queue(() -> writeProperty(EOS_IMAGE_FORMAT, count == 2
                ? new int[]{2, 0x10, FORMAT_RAW, 0, 4, 0x10, FORMAT_JPEG, size, compression}
                : new int[]{1, 0x10, format, size, compression}));
    }

    /** Releases the shutter; with the shutter on bulb, starts and ends the exposure on alternate calls. */
    @Override
    public void capture() {
        queue(() -> {
            // bulbRunning is tested first, so the next call ends a running bulb exposure even if
            // the shutter speed was changed in the meantime.
            if (bulbRunning) {
                transaction(BULB_END, null);
                bulbRunning = false;
                notifyListener(l -> l.onBulbStopped());
            } else if (isBulbCurrentShutterSpeed()) {
                transaction(BULB_START, null);
                bulbRunning = true;
                notifyListener(l -> l.onBulbStarted());
            } else {
                transaction(REMOTE_RELEASE, null);
            }
            pollEvents();
        });
    }

    @Override
    public boolean isBulbCurrentShutterSpeed() {
        // This relies on the value stored from events. Before the first report the value is 0, so
        // the result is false.
        return getProperty(SHUTTER_SPEED) == SHUTTER_SPEED_BULB;
    }

    /** Live view to the PC (EVFOutputDevice 2) or off (0); frames follow while it is on. */
    @Override
    public void setLiveView(boolean enabled) {
        queue(() -> {
            // If the write fails, liveViewSwitched is not reached and liveView keeps its old
            // value.
            writeProperty(EOS_EVF_OUTPUT_DEVICE, enabled ? 2 : 0);
            liveViewSwitched(enabled);
        });
    }

    /** GetViewFinderData: u32 size, u32 type, then the JPEG. */
    @Override
    protected void fetchFrame() {
        queue(() -> {
            if (!liveView) {
                return;
            }
            // The next frame is queued before this one is fetched, so a NOT_READY answer does not
            // end the frame loop. The loop ends only when liveView turns false.
            fetchFrame();
            try {
                // The offset of 8 skips the size and type header in front of the JPEG.
                LiveViewData data = new LiveViewData(decode(transaction(GET_VIEW_FINDER_DATA, null, 0x00100000), 8));
                notifyListener(l -> l.onLiveViewData(data));
            } catch (PtpException e) {
                // NOT_READY is dropped without a callback, because the next attempt is already
                // queued.
                if (e.response != RESPONSE_NOT_READY) {
                    throw e;
                }
            }
        }, 100);
    }
}
