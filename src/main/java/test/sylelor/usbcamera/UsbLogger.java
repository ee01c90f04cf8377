/*
 * Writes debug messages to logcat and appends timestamped copies to a text file on external
 * storage. Each file overload builds one line from a timestamp, a semicolon and the message,
 * optionally followed by a hex dump of bytes, and passes it to writeString. writeString first
 * ensures the parent directory exists through chkDir and stripFileDir, then opens, appends and
 * closes the file on every call. The static flag and path are shared by all callers.
 */
package test.sylelor.usbcamera;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class UsbLogger {

    public static String usbLogFileName = Environment.getExternalStorageDirectory()
            .getAbsolutePath() + "/PtpLibLog.txt";

    /**
     * When false, every file overload does nothing, while log still writes to logcat.
     */
    public static boolean logToFile = true;

    public static void log(String tag, String message) {
        Log.d(tag, message);
        logInFile(message);
    }

    public static void logInFile(String message)
    {
        if (logToFile) {

            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd  HH:mm:ss.SSSS");

            String DateText = sdf.format(new Date());

            message = DateText + ";" + message + "\r\n";

            writeString(message, usbLogFileName, true);
        }
    }

    /**
     * The tag is accepted but dropped, so only the message reaches the file.
     */
    public static void logInFile(String tag, String message) {
        logInFile(message);
    }

    public static void logInFile(String tag, String message, final byte[] btData, final int btLen) {
        logInFile(message, btData, btLen);
    }

    public static void logInFile(String message, final byte[] btData, final int btLen) {
        if (logToFile) {

            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd  HH:mm:ss.SSSS");

            String DateText = sdf.format(new Date());

            String dataText = "";

            // btLen must not exceed btData.length. A space is added before every eighth byte and a
            // line break before every sixteenth, so 20 bytes give two eight-byte groups on the
            // first line and four bytes on the second.
            for (int i = 0; i < btLen; i++) {
                if (i % 8 == 0)
                    dataText += " ";
                if (i > 0 && i % 16 == 0)
                    dataText += "\r\n";
                dataText += String.format(" %02x", btData[i]);
            }

            message = DateText + ";" + message + ";" + dataText + "\r\n";

            writeString(message, usbLogFileName, true);
        }
    }

    public static boolean writeString(String content, String filePath, boolean append) {
        boolean writeSuccess = true;
        if (!chkDir(filePath)) {
            return false;
        }
        try {
            File file = new File(filePath);
            FileWriter writer = new FileWriter(file, append);
            writer.write(content);
            writer.close();
            writeSuccess = true;
        } catch (IOException e) {
            e.printStackTrace();
            writeSuccess = false;
        }
        return writeSuccess;
    }


    // Makes sure the parent directory of the file exists
    private static boolean chkDir(String filePath) {
        String dir = stripFileDir(filePath);
        // A path with no slash, or whose only slash comes first, yields an empty directory, which
        // counts as existing.
        if (dir == null || dir.trim().length() <= 0) {
            return true;
        }
        File destDir = new File(dir);
        if (!destDir.exists()) {
            destDir.mkdirs();
        }
        return destDir.exists();
    }


    private static String stripFileDir(String file) {
        if (file.contains("/")) {
            int pos = file.lastIndexOf('/');
            return file.substring(0, pos);
        } else {
            return "";
        }
    }
}
