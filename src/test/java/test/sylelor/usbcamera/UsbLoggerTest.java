/*
 * Checks UsbLogger's file logging: each line starts with a timestamp matching TS and ends with
 * CRLF, logInFile writes nothing while logToFile is false, and byte buffers are dumped as hex. The
 * file name and the switch are static, so old keeps the original name and restore resets both
 * after every test.
 */
package test.sylelor.usbcamera;

import static org.junit.Assert.*;
import static test.sylelor.usbcamera.UsbLogger.*;

import java.io.File;
import java.nio.file.Files;
import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UsbLoggerTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * Date, two spaces, time with four fractional digits, then a semicolon.
	 */
	static final String TS = "\\d{4}-\\d\\d-\\d\\d  \\d\\d:\\d\\d:\\d\\d\\.\\d{4};";
	String old = usbLogFileName;

	@After public void restore() {
		usbLogFileName = old;
		logToFile = true;
	}

	String read() throws Exception {
		return Files.readString(new File(usbLogFileName).toPath());
	}

	@Test public void logLines() throws Exception {
		assertTrue(old.endsWith("/PtpLibLog.txt"));
		usbLogFileName = tmp.getRoot() + "/d/log.txt";
		log("T", "one");
		logInFile("T", "two");
		logToFile = false;
		// With logToFile off, neither call may touch the file.
		logInFile("off");
		logInFile("off", new byte[1], 1);
		assertTrue(read(), read().matches(TS + "one\r\n" + TS + "two\r\n"));
		assertTrue(writeString("new", usbLogFileName, false));
		assertEquals("new", read());
		tmp.newFile("f");
		// A plain file named f stands where a directory is needed, so the write fails.
		assertFalse(writeString("x", tmp.getRoot() + "/f/log.txt", true));
	}

	@Test public void hexDumpBreaksEvery16Bytes() throws Exception {
		usbLogFileName = tmp.getRoot() + "/log.txt";
		byte[] b = new byte[19];
		// Bytes 0 to 16, then 0xfe; only 18 of the 19 bytes are passed, the dump breaks the line
		// after 16 bytes with an extra space after the eighth, and a length of 0 writes only the
		// message.
		for (int i = 0; i < 18; i++) b[i] = (byte) (i == 17 ? 0xfe : i);
		logInFile("T", "m", b, 18);
		logInFile("e", b, 0);
		assertTrue(read(), read().matches(TS + "m;  00 01 02 03 04 05 06 07  08 09 0a 0b 0c 0d 0e 0f \r\n 10 fe\r\n"
				+ TS + "e;\r\n"));
	}
}
