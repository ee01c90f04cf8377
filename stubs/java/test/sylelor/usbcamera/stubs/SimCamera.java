// Stand-in for the camera device (not the product's code): a simulated PTP camera, Canon EOS or Nikon,
// that answers the containers written to its bulk OUT endpoint and queues its answers for bulk IN reads.
package test.sylelor.usbcamera.stubs;

import android.os.SystemClock;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.IntStream;

import javax.imageio.ImageIO;

/**
 * Keeps the state of one simulated PTP camera. A write to bulk OUT parses a container and, once a
 * command has its data phase, hands it to run() and operation(). These queue a data container and
 * then a response container in the in deque, which read() drains one container at a time. Property
 * changes, shots and Nikon captures add records to events, and GetEvent or CheckEvent hand those
 * out and clear them.
 */
public class SimCamera {
    /** The camera on the USB port now; null when none is plugged in. */
    static volatile SimCamera plugged;

    static final int OK = 0x2001, GENERAL_ERROR = 0x2002, NOT_SUPPORTED = 0x2005, BAD_HANDLE = 0x2009,
            PROP_NOT_SUPPORTED = 0x200A, BUSY = 0x2019, BAD_VALUE = 0x201C, SESSION_OPEN = 0x201E,
            SESSION_NOT_OPEN = 0x2003, EOS_NOT_READY = 0xA102, NIKON_NOT_LIVE_VIEW = 0xA00B;
    static final int SHUTTER = 0xD102, APERTURE = 0xD101, ISO = 0xD103, EXPOSURE = 0xD104, AE_MODE = 0xD105,
            IMAGE_FORMAT = 0xD120, EVF_OUTPUT = 0xD1B0, NIKON_EXPOSURE_TIME = 0xD100;
    static final int JPEG = 0x3801, STORAGE = 0x00010001, FOLDER = 0x00100000;
    private static final int[] STEPS = {0, 3, 5}; // Canon third stops within a full stop of 8
    private static final int[] EXPOSURE_STEPS = {0, 3, 4, 5}; // and for exposure compensation, the half stop too

    final boolean canon, busy;
    final int vendorId, productId;
    final String manufacturer, model, version, serial;

    /** A property: PTP data type, factory default, current value and the values the camera allows. */
    static final class Prop {
        final int type, dflt;
        int value;
        final int[] allowed;

        Prop(int type, int value, int... allowed) {
            this.type = type;
            this.dflt = this.value = value;
            this.allowed = allowed;
        }
    }

    private final Map<Integer, Prop> props = new LinkedHashMap<>();
    private final int[] operations;
    private final List<byte[]> events = new ArrayList<>();
    private final Map<Integer, byte[][]> objects = new HashMap<>(); // handle -> ObjectInfo, thumb, image
    private final ArrayDeque<byte[]> in = new ArrayDeque<>();
    private int inPos, code, tid, frames;
    private ByteBuffer pendingCommand; // a command that waits for its data phase
    private boolean session, firstEvent, liveView;
    private long bulbStart = -1, liveViewReady;

    SimCamera(boolean nikon, boolean busy) {
        canon = !nikon;
        this.busy = busy;
        vendorId = canon ? 0x04A9 : 0x04B0;
        productId = canon ? 0x32D9 : 0x0434;
        manufacturer = canon ? "Canon Inc." : "Nikon Corporation";
        model = canon ? "Canon EOS 80D" : "D750";
        version = canon ? "3-1.0.2" : "V1.10";
        serial = canon ? "083021004711" : "3012345";
        int[] common = {0x1001, 0x1002, 0x1003, 0x1008, 0x1009, 0x100A};
        if (canon) {
            operations = concat(common, 0x910F, 0x9110, 0x9114, 0x9115, 0x9116, 0x9125, 0x9126, 0x9153);
            props.put(SHUTTER, new Prop(6, 0x70, concat(new int[]{0x0C}, thirds(0x10, 0xA0))));
            props.put(APERTURE, new Prop(6, 0x30, thirds(0x20, 0x50)));
            props.put(ISO, new Prop(6, 0x48, concat(new int[]{0}, thirds(0x48, 0x88))));
            props.put(AE_MODE, new Prop(6, 3, 0, 1, 2, 3, 4));
            props.put(EXPOSURE, new Prop(6, 0, IntStream.rangeClosed(-20, 20) // -5..+5 EV in thirds and halves, signed eighths
                    .map(k -> Integer.signum(k) * (Math.abs(k) / 4 * 8 + EXPOSURE_STEPS[Math.abs(k) % 4]) & 0xFF).toArray()));
            props.put(EVF_OUTPUT, new Prop(6, 0, 0, 1, 2));
        } else {
            operations = concat(common, 0x100E, 0x1014, 0x1016, 0x90C7, 0x9201, 0x9202, 0x9203);
            // numerator << 16 | denominator: 30" to 1" in tenths of seconds, 1/1.3, 1/1.6, 1/2 to 1/4000, then bulb
            int[] times = concat(IntStream.of(300, 250, 200, 150, 130, 100, 80, 60, 50, 40, 30, 25, 20, 16, 13, 10)
                    .map(t -> t << 16 | 10).toArray(), 10 << 16 | 13, 10 << 16 | 16);
            times = concat(times, IntStream.of(2, 3, 4, 5, 6, 8, 10, 13, 15, 20, 25, 30, 40, 50, 60, 80, 100, 125, 160,
                    200, 250, 320, 400, 500, 640, 800, 1000, 1250, 1600, 2000, 2500, 3200, 4000).map(d -> 1 << 16 | d).toArray());
            props.put(NIKON_EXPOSURE_TIME, new Prop(6, 1 << 16 | 125, concat(times, 0xFFFFFFFF)));
            props.put(0x5007, new Prop(4, 560, 180, 200, 220, 250, 280, 320, 350, 400, 450, 500, 560, 630, 710,
                    800, 900, 1000, 1100, 1300, 1400, 1600, 1800, 2000, 2200));
            props.put(0x500F, new Prop(4, 100, 100, 125, 160, 200, 250, 320, 400, 500, 640, 800, 1000, 1250,
                    1600, 2000, 2500, 3200, 4000, 5000, 6400, 8000, 10000, 12800));
            props.put(0x500E, new Prop(4, 1, 1, 2, 3, 4));
            props.put(0x5010, new Prop(3, 0, IntStream.rangeClosed(-15, 15) // -5..+5 EV in thirds, in 1/1000 EV
                    .map(k -> (int) Math.round(k * 1000 / 3.0)).toArray()));
            props.put(0x5004, new Prop(2, 2, 0, 1, 2, 3, 4, 5));
        }
    }

    /** Canon codes from..to in third stops: every full stop is a multiple of 8, its thirds are +3 and +5. */
    private static int[] thirds(int from, int to) {
        return IntStream.rangeClosed(0, (to - from) / 8 * 3).map(i -> from + i / 3 * 8 + STEPS[i % 3]).toArray();
    }

    private static int[] concat(int[] a, int... b) {
        int[] all = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, all, a.length, b.length);
        return all;
    }

    /** Little-endian PTP data. */
    static final class Out extends ByteArrayOutputStream {
        Out n(long value, int bytes) {
            for (int i = 0; i < bytes; i++) {
                write((int) (value >> 8 * i));
            }
            return this;
        }

        Out s(String text) { // PTP string: u8 count with the closing 0, UTF-16LE characters
            if (text.isEmpty()) {
                return n(0, 1);
            }
            n(text.length() + 1, 1);
            text.chars().forEach(c -> n(c, 2));
            return n(0, 2);
        }

        Out a(int... values) { // array of u16
            n(values.length, 4);
            for (int v : values) {
                n(v, 2);
            }
            return this;
        }

        Out b(byte[] data) {
            write(data, 0, data.length);
            return this;
        }
    }

    /** Bulk OUT: one command or data container. */
    synchronized int write(byte[] buffer, int offset, int length) {
        ByteBuffer c = ByteBuffer.wrap(Arrays.copyOfRange(buffer, offset, offset + length)).order(ByteOrder.LITTLE_ENDIAN);
        int type = c.getShort(4), op = c.getShort(6) & 0xFFFF;
        if (type == 1 && (op == (canon ? 0x9110 : 0x1016)) && session) {
            pendingCommand = c;
        } else if (type == 1) {
            run(c, null);
        } else if (type == 2 && pendingCommand != null) {
            ByteBuffer command = pendingCommand;
            pendingCommand = null;
            // The data phase must arrive as one complete container in one write. A real PTP device
            // also accepts it split over several bulk transfers, but such pieces are not
            // reassembled here.
            run(command, ByteBuffer.wrap(c.array(), 12, c.getInt(0) - 12).slice().order(ByteOrder.LITTLE_ENDIAN));
        }
        return length;
    }

    /** Bulk IN: the rest of the current container, at most length bytes; -1 (timeout) when nothing waits. */
    synchronized int read(byte[] buffer, int offset, int length) {
        byte[] container = in.peek();
        // Returns at once, where a real bulk IN transfer waits up to its timeout before failing,
        // so polling an idle camera costs no simulated time.
        if (container == null) {
            return -1;
        }
        int n = Math.min(length, container.length - inPos);
        System.arraycopy(container, inPos, buffer, offset, n);
        inPos += n;
        if (inPos == container.length) {
            in.poll();
            inPos = 0;
        }
        return n;
    }

    private void queue(int type, int code, byte[] payload) {
        in.add(new Out().n(12 + payload.length, 4).n(type, 2).n(code, 2).n(tid, 4).b(payload).toByteArray());
    }

    /** Queues the data phase; the response is OK. */
    private int send(Out data) {
        queue(2, code, data.toByteArray());
        return OK;
    }

    private void run(ByteBuffer command, ByteBuffer data) {
        code = command.getShort(6) & 0xFFFF;
        tid = command.getInt(8);
        int response = SESSION_NOT_OPEN;
        if (Arrays.stream(operations).noneMatch(op -> op == code)) {
            response = NOT_SUPPORTED;
        } else if (session || code == 0x1001 || code == 0x1002) {
            try {
                response = operation(command.getInt(0) >= 16 ? command.getInt(12) : 0, data);
            } catch (RuntimeException e) {
                response = GENERAL_ERROR;
            }
        }
        queue(3, response, new byte[0]);
    }

    private int operation(int param, ByteBuffer data) {
        // Under Robolectric, SystemClock is the simulated clock. Bulb durations and the live view
        // start therefore advance only when a test moves that clock, not in real time.
        long now = SystemClock.uptimeMillis();
        byte[][] object = objects.get(param);
        Prop prop = props.get(param);
        switch (code) {
            case 0x1001: // GetDeviceInfo
                int[] codes = props.keySet().stream().mapToInt(i -> i).toArray();
                int[] eventCodes = canon ? new int[]{0xC181, 0xC189, 0xC18A, 0xC194} : new int[]{0x4002, 0x4006, 0x400D};
                return send(new Out().n(100, 2).n(canon ? 11 : 10, 4).n(100, 2).s(canon ? "canon.com: 1.0" : "nikon.com: 1.0")
                        .n(0, 2).a(operations).a(eventCodes)
                        .a(canon ? concat(codes, IMAGE_FORMAT) : codes).a(JPEG).a(JPEG)
                        .s(manufacturer).s(model).s(version).s(serial));
            case 0x1002: // OpenSession
                if (session) {
                    return SESSION_OPEN;
                }
                session = firstEvent = true;
                events.clear();
                return OK;
            case 0x1003: // CloseSession
                session = liveView = false;
                bulbStart = -1;
                return OK;
            case 0x1008: // GetObjectInfo
            case 0x100A: // GetThumb
            case 0x1009: // GetObject
                return object == null ? BAD_HANDLE : send(new Out().b(object[code == 0x1008 ? 0 : code == 0x100A ? 1 : 2]));
            case 0x9114: // SetRemoteMode
            case 0x9115: // SetEventMode
                return OK;
            case 0x9116: // GetEvent: records of u32 size, u32 type, ... ; size 8 type 0 ends them
                Out records = new Out();
                if (firstEvent) {
                    firstEvent = false;
                    for (int p : new int[]{SHUTTER, APERTURE, ISO, AE_MODE, EXPOSURE}) {
                        int[] allowed = props.get(p).allowed;
                        records.b(propRecord(p)).n(20 + 4 * allowed.length, 4).n(0xC18A, 4).n(p, 4).n(3, 4).n(allowed.length, 4);
                        Arrays.stream(allowed).forEach(v -> records.n(v, 4));
                    }
                }
                events.forEach(records::b);
                events.clear();
                if (bulbStart >= 0) {
                    records.n(12, 4).n(0xC194, 4).n((now - bulbStart) / 1000, 4);
                }
                return send(records.n(8, 4).n(0, 4));
            case 0x9110: // SetDevicePropValueEx: u32 size, u32 code, value
                return data.getInt(4) == IMAGE_FORMAT ? setImageFormat(data) : set(data.getInt(4), data.getInt(8));
            case 0x910F: // RemoteRelease
                if (bulbStart >= 0) {
                    return BUSY;
                }
                takePicture();
                return OK;
            case 0x9125: // BulbStart, only with the shutter on bulb
                if (bulbStart >= 0 || props.get(SHUTTER).value != 0x0C) {
                    return GENERAL_ERROR;
                }
                bulbStart = now;
                return OK;
            case 0x9126: // BulbEnd
                if (bulbStart < 0) {
                    return GENERAL_ERROR;
                }
                bulbStart = -1;
                takePicture();
                return OK;
            case 0x9153: // GetViewFinderData: u32 size, u32 type, JPEG; only while live view goes to the PC
                if (props.get(EVF_OUTPUT).value != 2) {
                    return EOS_NOT_READY;
                }
                byte[] frame = jpeg(160, 120, ++frames);
                return send(new Out().n(8 + frame.length, 4).n(1, 4).b(frame));
            case 0x1014: // GetDevicePropDesc: code, type, get/set, default, current, enumeration
                if (prop == null) {
                    return PROP_NOT_SUPPORTED;
                }
                int size = prop.type <= 2 ? 1 : prop.type <= 4 ? 2 : 4;
                Out desc = new Out().n(param, 2).n(prop.type, 2).n(1, 1).n(prop.dflt, size).n(prop.value, size).n(2, 1)
                        .n(prop.allowed.length, 2);
                Arrays.stream(prop.allowed).forEach(v -> desc.n(v, size));
                return send(desc);
            case 0x1016: // SetDevicePropValue: the value in the property's own type
                if (prop == null) {
                    return PROP_NOT_SUPPORTED;
                }
                int t = prop.type;
                return set(param, t == 1 ? data.get(0) : t == 2 ? data.get(0) & 0xFF : t == 3 ? data.getShort(0)
                        : t == 4 ? data.getShort(0) & 0xFFFF : data.getInt(0));
            case 0x100E: // InitiateCapture
                takePicture();
                events.add(new Out().n(0x400D, 2).n(0, 4).toByteArray());
                return OK;
            case 0x90C7: // CheckEvent: u16 count, then u16 code + u32 param each
                Out list = new Out().n(events.size(), 2);
                events.forEach(list::b);
                events.clear();
                return send(list);
            case 0x9201: // StartLiveView: the mirror goes up, frames follow a moment later
                if (!liveView) {
                    liveView = true;
                    liveViewReady = now + 150;
                }
                return OK;
            case 0x9202: // EndLiveView
                boolean wasOn = liveView;
                liveView = false;
                return wasOn ? OK : NIKON_NOT_LIVE_VIEW;
            default: // 0x9203 GetLiveViewImg: a header, then the JPEG
                if (!liveView || now < liveViewReady) {
                    return liveView ? BUSY : NIKON_NOT_LIVE_VIEW;
                }
                byte[] image = jpeg(160, 120, ++frames);
                return send(new Out().n(160 << 16 | 120, 4).b(new byte[124]).b(image));
        }
    }

    /** Sets a property when the value is allowed; the change is queued as an event. */
    private int set(int code, int value) {
        Prop p = props.get(code);
        if (p == null) {
            return PROP_NOT_SUPPORTED;
        }
        if (Arrays.stream(p.allowed).noneMatch(v -> v == value)) {
            return BAD_VALUE;
        }
        p.value = value;
        events.add(canon ? propRecord(code) : new Out().n(0x4006, 2).n(code, 4).toByteArray());
        return OK;
    }

    private byte[] propRecord(int code) {
        return new Out().n(16, 4).n(0xC189, 4).n(code, 4).n(props.get(code).value, 4).toByteArray();
    }

    /** 0xD120: u32 count 1|2, per entry u32 0x10, type 1 JPEG/6 RAW, size, compression 2|3|4. */
    private int setImageFormat(ByteBuffer data) {
        // The image format is checked and announced as an event but stored nowhere, and
        // takePicture still makes a 320x240 JPEG. A real camera keeps an accepted format and
        // shoots in it.
        int[] f = new int[(data.getInt(0) - 8) / 4];
        Arrays.setAll(f, i -> data.getInt(8 + 4 * i));
        boolean valid = (f[0] == 1 || f[0] == 2) && f.length == 1 + 4 * f[0];
        for (int i = 1; valid && i < f.length; i += 4) {
            valid = f[i] == 0x10 && (f[i + 1] == 1 || f[i + 1] == 6) && f[i + 3] >= 2 && f[i + 3] <= 4
                    && Arrays.asList(0, 1, 2, 0x0E, 0x0F, 0x10).contains(f[i + 2]);
        }
        if (!valid) {
            return BAD_VALUE;
        }
        Out record = new Out().n(12 + 4 * f.length, 4).n(0xC189, 4).n(IMAGE_FORMAT, 4);
        Arrays.stream(f).forEach(v -> record.n(v, 4));
        events.add(record.toByteArray());
        return OK;
    }

    /** Shoots: a numbered JPEG with its thumbnail, announced by ObjectAddedEx (Canon) or ObjectAdded (Nikon). */
    private void takePicture() {
        int handle = objects.size() + 1;
        String name = String.format(canon ? "IMG_%04d.JPG" : "DSC_%04d.JPG", handle);
        String date = new SimpleDateFormat("yyyyMMdd'T'HHmmss").format(new Date());
        byte[] image = jpeg(320, 240, handle), thumb = jpeg(80, 60, handle);
        Out info = new Out().n(STORAGE, 4).n(JPEG, 2).n(0, 2).n(image.length, 4).n(JPEG, 2).n(thumb.length, 4)
                .n(80, 4).n(60, 4).n(320, 4).n(240, 4).n(24, 4).n(FOLDER, 4).n(0, 2).n(0, 4).n(0, 4)
                .s(name).s(date).s(date).s("");
        objects.put(handle, new byte[][]{info.toByteArray(), thumb, image});
        if (canon) {
            events.add(new Out().n(41 + name.length(), 4).n(0xC181, 4).n(handle, 4).n(STORAGE, 4).n(JPEG, 2)
                    .n(0, 10).n(image.length, 4).n(FOLDER, 4).n(0, 4).b(name.getBytes()).n(0, 1).toByteArray());
        } else {
            events.add(new Out().n(0x4002, 2).n(handle, 4).toByteArray());
        }
    }

    /** A small JPEG, a different pattern for every seed. */
    static byte[] jpeg(int width, int height, int seed) {
        BufferedImage picture = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                picture.setRGB(x, y, ((x + 8 * seed) & 0xFF) << 16 | (y * 2 & 0xFF) << 8 | (40 * seed & 0xFF));
            }
        }
        Out out = new Out();
        try {
            ImageIO.write(picture, "jpg", out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }
}
