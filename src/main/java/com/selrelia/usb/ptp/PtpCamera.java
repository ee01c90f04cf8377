/*
 * Implements the PTP side of a USB camera for the vendor subclasses: it frames commands, data and
 * responses into bulk-transfer containers, runs every transaction on one worker thread and posts
 * each listener callback to the main thread. start() claims the interface, opens session 1, reads
 * DeviceInfo and hands over to the subclass's onSessionOpened, then polls events every 200 ms.
 * Subclasses report values and allowed values through propertyChanged and propertyDescChanged,
 * which store them by PTP code and translate them to the app's virtual numbers for the listener.
 * shutdown() skips queued work and closes the session and connection on the same worker.
 */
package com.selrelia.usb.ptp;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;

import com.selrelia.usb.AppConfig;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

/**
 * A camera that speaks PTP (ISO 15740) over USB bulk transfers. All transactions run on one worker thread;
 * listener callbacks are delivered on the main thread.
 */
public abstract class PtpCamera extends Camera {
    public static final String TAG = PtpCamera.class.getSimpleName();

    public static final int GET_DEVICE_INFO = 0x1001, OPEN_SESSION = 0x1002, CLOSE_SESSION = 0x1003,
            GET_OBJECT_INFO = 0x1008, GET_OBJECT = 0x1009, GET_THUMB = 0x100A, INITIATE_CAPTURE = 0x100E,
            GET_DEVICE_PROP_DESC = 0x1014, SET_DEVICE_PROP_VALUE = 0x1016;
    public static final int RESPONSE_OK = 0x2001, DEVICE_BUSY = 0x2019;
    public static final int TYPE_COMMAND = 1, TYPE_DATA = 2;
    /**
     * Milliseconds between the end of one event poll and the start of the next.
     */
    static final long POLL_INTERVAL = 200;

    /** Names of operations and responses for the log and error messages. */
    private static final Map<Integer, String> NAMES = new HashMap<>();

    static {
        String[] names = {"1001 GetDeviceInfo", "1002 OpenSession", "1003 CloseSession", "1008 GetObjectInfo",
                "1009 GetObject", "100A GetThumb", "100E InitiateCapture", "1014 GetDevicePropDesc",
                "1016 SetDevicePropValue", "90C7 CheckEvent", "9201 StartLiveView", "9202 EndLiveView",
                "9203 GetLiveViewImg", "910F RemoteRelease", "9110 SetDevicePropValueEx", "9114 SetRemoteMode",
                "9115 SetEventMode", "9116 GetEvent", "9125 BulbStart", "9126 BulbEnd", "9153 GetViewFinderData",
                "2001 OK", "2002 GeneralError", "2003 SessionNotOpen", "2005 OperationNotSupported",
                "200A DevicePropNotSupported", "2019 DeviceBusy", "201C InvalidDevicePropValue"};
        // Each entry is four hex digits, a space and the name, so "2019 DeviceBusy" becomes 0x2019
        // -> "DeviceBusy".
        for (String name : names) {
            NAMES.put(Integer.parseInt(name.substring(0, 4), 16), name.substring(5));
        }
    }

    /** A transaction that the camera answered with another response than OK. */
    public static class PtpException extends IOException {
        public final int response;

        PtpException(int operation, int response) {
            // Gives messages such as "OpenSession (0x1002) failed: DeviceBusy (0x2019)";
            // subclasses test response to retry on, or ignore, particular answers.
            super(name(operation) + " failed: " + name(response));
            this.response = response;
        }
    }

    /** Work for the worker thread. */
    protected interface Task {
        void run() throws IOException;
    }

    protected final PtpUsbConnection connection;
    /**
     * The single worker serialises all transactions, which is why transactionId and the USB
     * exchanges need no locking.
     */
    private final HandlerThread thread = new HandlerThread("PtpCamera");
    private final Handler handler;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * The volatile fields are written on one thread and read on another: state and the flags on
     * the worker and the caller, listener on the main thread.
     */
    private volatile CameraListener listener;
    protected volatile State state = State.Starting;
    private volatile boolean sessionOpen;
    protected volatile boolean liveView;
    private int transactionId;
    private String deviceInfo = "";
    private String model = "";

    /** Virtual property number -> PTP property code. */
    private final Map<Integer, Integer> virtualProperties = new HashMap<>();
    /** Current values and allowed values by PTP property code. */
    protected final Map<Integer, Integer> values = new ConcurrentHashMap<>();
    protected final Map<Integer, int[]> descs = new ConcurrentHashMap<>();

    /**
     * getLooper blocks until the started thread has its looper, so the handler is ready before the
     * constructor returns.
     */
    protected PtpCamera(PtpUsbConnection connection, CameraListener listener) {
        this.connection = connection;
        this.listener = listener;
        thread.start();
        handler = new Handler(thread.getLooper());
    }

    static String name(int code) {
        String name = NAMES.get(code);
        // Known codes give text such as "GetObject (0x1009)", unknown ones only the hex part, such
        // as "(0x1234)".
        return (name == null ? "" : name + " ") + String.format("(0x%04X)", code);
    }

    protected void mapProperty(int property, int ptpCode) {
        virtualProperties.put(property, ptpCode);
    }

    protected int ptpCode(int property) {
        Integer code = virtualProperties.get(property);
        // A number without a mapping passes through unchanged, so the public property methods also
        // accept raw PTP codes.
        return code == null ? property : code;
    }

    public void setListener(CameraListener listener) {
        this.listener = listener;
    }

    /** Opens the session and reads the camera; onCameraStarted follows, or onError. */
    public void start() {
        queue(() -> {
            if (!connection.claim()) {
                throw new IOException("Couldn't read device information: the USB interface is in use");
            }
            // Session id 1; sessionOpen is set right after, so shutdown sends CloseSession even if
            // a later step fails.
            transaction(OPEN_SESSION, null, 1);
            sessionOpen = true;
            readDeviceInfo();
            onSessionOpened();
            // Active is set only after onSessionOpened, so the properties read there are stored
            // but not announced. The loop below sends their descriptions after onCameraStarted,
            // and the current values are left for getProperty.
            state = State.Active;
            notifyListener(l -> l.onCameraStarted(this));
            for (Map.Entry<Integer, Integer> property : virtualProperties.entrySet()) {
                int[] desc = descs.get(property.getValue());
                if (desc != null) {
                    notifyListener(l -> l.onPropertyDescChanged(property.getKey(), desc));
                }
            }
            // Polling starts only when every step has succeeded; a failure leaves the state at
            // Error through queue, and no poll is scheduled.
            schedulePoll();
        });
    }

    /** Reads the camera's properties and prepares it for remote control. */
    protected abstract void onSessionOpened() throws IOException;

    /** Reads the camera's events once. */
    protected abstract void pollEvents() throws IOException;

    /** Fetches the next live-view frame a little later, while live view is on. */
    protected abstract void fetchFrame();

    /** Live view was switched on or off: the listener is told, and frames follow while it is on. */
    protected void liveViewSwitched(boolean enabled) {
        // Set before fetchFrame, whose queued tasks return at once while liveView is false.
        liveView = enabled;
        if (enabled) {
            notifyListener(l -> l.onLiveViewStarted());
            fetchFrame();
        } else {
            notifyListener(l -> l.onLiveViewStopped());
        }
    }

    private void schedulePoll() {
        // Re-posts itself after each poll. An exception from pollEvents skips the re-post, and a
        // Stopped state makes queue drop it; either one ends the chain.
        queue(() -> {
            pollEvents();
            schedulePoll();
        }, POLL_INTERVAL);
    }

    public void shutdown() {
        // A second call returns here. Stopped is set on the caller's thread, so queue skips every
        // queued task that has not yet run.
        if (state == State.Stopped) {
            return;
        }
        state = State.Stopped;
        // Posted directly rather than through queue, so it runs although state is already Stopped.
        // A failed CloseSession is only logged, so the connection is still closed and the thread
        // quit.
        handler.post(() -> {
            try {
                if (sessionOpen) {
                    transaction(CLOSE_SESSION, null);
                }
            } catch (IOException e) {
                Log.d(TAG, "CloseSession: " + e.getMessage());
            }
            sessionOpen = false;
            connection.close();
            thread.quitSafely();
        });
    }

    protected void queue(Task task) {
        queue(task, 0);
    }

    /** Runs the task on the worker thread; a failure goes to onError. */
    protected void queue(Task task, long delayMs) {
        handler.postDelayed(() -> {
            // Checked when the task runs, not when it is queued, so delayed tasks queued before
            // shutdown are skipped too.
            if (state == State.Stopped) {
                return;
            }
            try {
                task.run();
            } catch (IOException e) {
                // Only a failure during start turns the state to Error; later failures are
                // reported, but the camera stays Active.
                if (state == State.Starting) {
                    state = State.Error;
                }
                Log.d(TAG, "Error: " + e.getMessage());
                notifyListener(l -> l.onError(e.getMessage()));
            }
        }, delayMs);
    }

    protected void notifyListener(Consumer<CameraListener> call) {
        mainHandler.post(() -> {
            // The listener is read on the main thread at delivery, so callbacks posted before
            // setListener reach the newer listener, or nobody when it is null.
            CameraListener l = listener;
            if (l != null) {
                call.accept(l);
            }
        });
    }

    private Integer virtualProperty(int ptpCode) {
        for (Map.Entry<Integer, Integer> property : virtualProperties.entrySet()) {
            // Linear reverse lookup; codes without a virtual number give null, so they are stored
            // but never announced.
            if (property.getValue() == ptpCode) {
                return property.getKey();
            }
        }
        return null;
    }

    /** Stores a value the camera reported; a known property is reported to the listener once started. */
    protected void propertyChanged(int ptpCode, int value) {
        // Stored in every state, so getProperty works while the session is still starting.
        values.put(ptpCode, value);
        Integer property = virtualProperty(ptpCode);
        if (property != null && state == State.Active) {
            notifyListener(l -> l.onPropertyChanged(property, value));
        }
    }

    protected void propertyDescChanged(int ptpCode, int[] desc) {
        descs.put(ptpCode, desc);
        Integer property = virtualProperty(ptpCode);
        if (property != null && state == State.Active) {
            notifyListener(l -> l.onPropertyDescChanged(property, desc));
        }
    }

    /**
     * One PTP transaction: the command, a data phase out when data is given, then the camera's data phase, if
     * any, and the response. Returns the data the camera sent (empty when none).
     */
    protected ByteBuffer transaction(int code, byte[] data, int... params) throws IOException {
        // Ids start at 0 and go up by one for each transaction, failed ones included.
        int id = transactionId++;
        // A container header is a u32 length, u16 type, u16 code and u32 transaction id, 12 bytes
        // in all; each parameter adds 4, so two parameters give 20 bytes.
        ByteBuffer command = container(12 + 4 * params.length, TYPE_COMMAND, code, id);
        for (int param : params) {
            command.putInt(param);
        }
        send(command, code);
        if (data != null) {
            // The data phase repeats the code and id of the command.
            send(container(12 + data.length, TYPE_DATA, code, id).put(data), code);
        }
        ByteBuffer in = receive(code);
        ByteBuffer result = ByteBuffer.allocate(0);
        // When the first container is data, its payload after the 12-byte header is kept and the
        // response is the next container; otherwise the first container is the response.
        if (in.getShort(4) == TYPE_DATA) {
            result = ByteBuffer.wrap(in.array(), 12, in.limit() - 12).slice();
            in = receive(code);
        }
        // The response code sits at offset 6, where the operation code sits in a command.
        int response = in.getShort(6) & 0xFFFF;
        if (AppConfig.LOG) {
            Log.d(TAG, name(code) + ": " + name(response) + ", data in: " + result.limit());
        }
        if (response != RESPONSE_OK) {
            throw new PtpException(code, response);
        }
        // slice() resets the order to big-endian, so it is set again; position 0 and a limit at
        // the payload length let callers read by absolute or relative offsets.
        return result.order(ByteOrder.LITTLE_ENDIAN);
    }

    private static ByteBuffer container(int length, int type, int code, int id) {
        return ByteBuffer.allocate(length).order(ByteOrder.LITTLE_ENDIAN)
                .putInt(length).putShort((short) type).putShort((short) code).putInt(id);
    }

    private void send(ByteBuffer container, int code) throws IOException {
        // A short write counts as a failure just as an error does.
        if (connection.bulkTransferOut(container.array(), container.capacity()) < container.capacity()) {
            throw new IOException(name(code) + ": USB transfer failed");
        }
    }

    /** Reads one container, over several bulk reads when it is longer than one. */
    private ByteBuffer receive(int code) throws IOException {
        // One read takes at most 16384 bytes; the length in the header decides how many more reads
        // follow.
        byte[] buffer = new byte[16384];
        int read = connection.bulkTransferIn(buffer);
        if (read < 12) {
            throw new IOException(name(code) + ": USB transfer failed");
        }
        int length = ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN).getInt(0);
        // Sized to the larger of length and the bytes read, so the first copy cannot overflow; the
        // returned buffer is limited to length.
        byte[] container = Arrays.copyOf(buffer, Math.max(length, read));
        while (read < length) {
            int n = connection.bulkTransferIn(buffer);
            if (n <= 0) {
                throw new IOException(name(code) + ": USB transfer failed");
            }
            // Bytes beyond length in the last read are dropped. For example, a 40000-byte
            // container arrives as reads of 16384, 16384 and 7232.
            System.arraycopy(buffer, 0, container, read, Math.min(n, length - read));
            read += n;
        }
        return ByteBuffer.wrap(container, 0, length).order(ByteOrder.LITTLE_ENDIAN);
    }

    /** Reads a PTP string: a count of UTF-16 characters with the closing 0, then the characters. */
    protected static String readString(ByteBuffer b) {
        // The count includes the closing 0 and counts 2-byte units; 0 gives an empty string.
        // Characters are read in the buffer's little-endian order.
        int count = b.get() & 0xFF;
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < count; i++) {
            char c = b.getChar();
            if (c != 0) {
                s.append(c);
            }
        }
        return s.toString();
    }

    private static String readArray16(ByteBuffer b) {
        StringBuilder s = new StringBuilder();
        // A u32 count, then that many u16 values printed as hex: count 2 with 0x1001 and 0x1002
        // gives " 1001 1002".
        for (int i = b.getInt(); i > 0; i--) {
            s.append(String.format(" %04X", b.getShort() & 0xFFFF));
        }
        return s.toString();
    }

    private void readDeviceInfo() throws IOException {
        ByteBuffer b;
        try {
            b = transaction(GET_DEVICE_INFO, null);
        } catch (IOException e) {
            // Re-thrown as a plain IOException, so callers no longer see the PtpException response
            // code.
            throw new IOException("Couldn't read device information, " + e.getMessage());
        }
        // String concatenation is evaluated left to right, so these relative reads follow the
        // DeviceInfo dataset order; moving a piece would misread every field after it.
        String info = "Standard version: " + (b.getShort() & 0xFFFF)
                + String.format("\nVendor extension: 0x%08X", b.getInt())
                + ", version " + (b.getShort() & 0xFFFF) + ", " + readString(b)
                + "\nFunctional mode: " + (b.getShort() & 0xFFFF)
                + "\nOperations:" + readArray16(b)
                + "\nEvents:" + readArray16(b)
                + "\nProperties:" + readArray16(b)
                + "\nCapture formats:" + readArray16(b)
                + "\nImage formats:" + readArray16(b);
        // Manufacturer, model, device version and serial number follow the image formats in the
        // dataset and are read in that order too.
        String manufacturer = readString(b);
        model = readString(b);
        deviceInfo = "Manufacturer: " + manufacturer + "\nModel: " + model + "\nDevice version: " + readString(b)
                + "\nSerial number: " + readString(b) + "\n" + info;
        if (AppConfig.LOG) {
            Log.i(TAG, "DeviceInfo:\n" + deviceInfo);
        }
    }

    /** Fetches a new picture: its file name, thumbnail and image. */
    protected void retrievePicture(int handle) throws IOException {
        ByteBuffer info = transaction(GET_OBJECT_INFO, null, handle);
        // ObjectInfo starts with a u32 storage id, so the u16 format is at offset 4; the filename
        // string starts at offset 52.
        int format = info.getShort(4) & 0xFFFF;
        info.position(52);
        String filename = readString(info);
        // Posted before the thumbnail and image are downloaded, so the listener hears of the
        // object first; the two downloads then run on the worker one after the other.
        notifyListener(l -> l.onObjectAdded(handle, format));
        Bitmap thumbnail = decode(transaction(GET_THUMB, null, handle), 0);
        Bitmap image = decode(transaction(GET_OBJECT, null, handle), 0);
        notifyListener(l -> l.onCapturedPictureReceived(handle, filename, thumbnail, image));
    }

    protected static Bitmap decode(ByteBuffer jpeg, int offset) {
        // arrayOffset makes offset relative to the buffer's own start; transaction data is a slice
        // of the container array, so its arrayOffset is 12.
        return BitmapFactory.decodeByteArray(jpeg.array(), jpeg.arrayOffset() + offset, jpeg.limit() - offset);
    }

    @Override
    public String getDeviceName() {
        return model;
    }

    @Override
    public State getState() {
        return state;
    }

    @Override
    public boolean isSessionOpen() {
        return sessionOpen;
    }

    @Override
    public String getDeviceInfo() {
        return deviceInfo;
    }

    @Override
    public PtpUsbConnection getConnection() {
        return connection;
    }

    @Override
    public int getProperty(int property) {
        Integer value = values.get(ptpCode(property));
        // 0 stands for a property not yet read, which also keeps isBulbCurrentShutterSpeed false
        // until a value arrives.
        return value == null ? 0 : value;
    }

    @Override
    public int[] getPropertyDesc(int property) {
        int[] desc = descs.get(ptpCode(property));
        // An unread property gives an empty array, never null.
        return desc == null ? new int[0] : desc;
    }

    @Override
    public String propertyToString(int property, int value) {
        // Labels are looked up by the property's PTP code, so raw codes work as well as virtual
        // numbers.
        return PtpPropertyHelper.mapToString(connection.getProductId(), ptpCode(property), value);
    }

    @Override
    public void setProperty(int property, int value) {
        setPtpProperty(ptpCode(property), value);
    }
}
