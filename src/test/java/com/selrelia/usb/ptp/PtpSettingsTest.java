/*
 * Checks the PtpSettings setters against the CameraStand camera over a real UsbManager connection:
 * the code each setter returns, and that the camera then reports that code. Codes the camera
 * reported, put into the static numeric maps by fillPropertyMap, steer the setters to the nearest
 * value on a log scale; with the maps cleared before each test, the setters use default tables
 * instead. Quality strings are checked against what goes out for Canon and against the stored
 * CompressionSetting for Nikon, and getNumeric's text parsing is checked on its own.
 */
package com.selrelia.usb.ptp;

import static com.selrelia.usb.ptp.PtpSettings.*;
import static org.junit.Assert.assertEquals;
import static test.sylelor.usbcamera.USBCameraTest.getNumeric;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.*;

import test.sylelor.usbcamera.stubs.CameraStand;

/** PtpSettings against the camera stand-in: the code sent, and that the camera took it. */
@RunWith(RobolectricTestRunner.class)
public class PtpSettingsTest {
	private final List<String> calls = new ArrayList<>();
	private Link link;

	@Before
	public void clearMaps() {
		// The maps are static, so without this one test's codes would steer the next test.
		clearNumericPropertyMaps();
	}

	private PtpCamera plug(String kind) {
		calls.clear();
		UsbDevice d = CameraStand.plug(kind, true);
		// The Link records the containers sent while reads and writes go to the plugged device.
		link = new Link(RuntimeEnvironment.getApplication().getSystemService(UsbManager.class).openDevice(d),
				d.getInterface(0), d.getVendorId());
		PtpCamera c = kind.equals("canon") ? new EosCamera(link, Link.listener(calls)) : new NikonCamera(link, Link.listener(calls));
		c.start();
		CameraStand.idle();
		assertEquals("onCameraStarted " + c, calls.get(0));
		return c;
	}

	/** The setter returned want, and the camera now holds it (16 bits are compared for 16-bit codes). */
	private static void sent(PtpCamera camera, int property, int want, int got) {
		assertEquals(want, got);
		CameraStand.idle();
		// For 16-bit codes only the low 16 bits are compared, since a Nikon bias of 0xFC18 reads
		// back as -1000; codes wider than 16 bits, such as 10 << 16 | 13, are compared whole.
		assertEquals(want, camera.getProperty(property) & (want >>> 16 == 0 ? 0xFFFF : -1));
	}

	@Test
	public void reportedCodesSteerTheSettersNearestOnLogScale() {
		PtpCamera eos = plug("canon");
		fillPropertyMap(eos, 1, new int[]{0x0C, 0x20, 0x38, 0x7777}); // bulb and unknown codes left out
		assertEquals(Map.of(0x20, 8.0, 0x38, 1.0), numericShutterSpeedMap);
		// ln(3/1) is 1.10 and ln(8/3) is 0.98.
		sent(eos, 1, 0x20, setShutterSpeed(eos, 3)); // 8" is nearer than 1" on a log scale; 3" (0x2C) not offered
		fillPropertyMap(eos, 2, new int[]{0x28, 0x38, 0x01});
		assertEquals(Map.of(0x28, 4.0, 0x38, 8.0), numericApertureValueMap);
		// ln(5.5/4) is 0.32, smaller than ln(8/5.5), 0.37, so f/4 is chosen.
		sent(eos, 2, 0x28, setAperture(eos, 5.5));
		fillPropertyMap(eos, 3, new int[]{0x00, 0x48, 0x58}); // Auto left out
		assertEquals(Map.of(0x48, 100.0, 0x58, 400.0), numericIsoSpeedMap);
		// ln(400/250) is 0.47, smaller than ln(250/100), 0.92.
		sent(eos, 3, 0x58, setISO(eos, 250));
		sent(eos, 3, 0, setISO(eos, 1)); // 1 or less: Auto

		PtpCamera nikon = plug("nikon");
		fillPropertyMap(nikon, 1, new int[]{1 << 16 | 250, 10 << 16 | 13, -1, -2}); // numerator << 16 | denominator
		// -1 and -2 are not fractions and are left out; 10/13 is about 0.769.
		assertEquals(Map.of(65786, 0.004, 655373, 10 / 13.0), numericShutterSpeedMap);
		sent(nikon, 1, 10 << 16 | 13, setShutterSpeed(nikon, 0.8));
		fillPropertyMap(nikon, 2, new int[]{500, 800}); // f-number x 100
		assertEquals(Map.of(500, 5.0, 800, 8.0), numericApertureValueMap);
		// ln(8/6.5) is 0.21, smaller than ln(6.5/5), 0.26.
		sent(nikon, 2, 800, setAperture(nikon, 6.5));
		fillPropertyMap(nikon, 3, new int[]{200, 800});
		sent(nikon, 3, 800, setISO(nikon, 500));
	}

	@Test
	public void defaultTablesWhenTheCameraReportedNoCodes() {
		PtpCamera eos = plug("canon");
		sent(eos, 1, 0x35, setShutterSpeed(eos, 1.3)); // 1"3
		sent(eos, 1, 0x78, setShutterSpeed(eos, 0.004)); // 1/250
		sent(eos, 1, 0x6B, setShutterSpeed(eos, 0.0124)); // 1/80
		sent(eos, 2, 0x2D, setAperture(eos, 5));
		sent(eos, 3, 0x5D, setISO(eos, 640));

		PtpCamera nikon = plug("nikon");
		sent(nikon, 1, 65786, setShutterSpeed(nikon, 0.004)); // 1/250 as 1 << 16 | 250
		sent(nikon, 1, 13 << 16 | 10, setShutterSpeed(nikon, 1.3)); // 1"3 in tenths
		// 6.296 × 100 is 629.6, which gives 630.
		sent(nikon, 2, 630, setAperture(nikon, 6.296)); // rounded, not truncated
		sent(nikon, 3, 250, setISO(nikon, 250.7));
	}

	@Test
	public void exposureIsClampedToFiveAndEncodedPerVendor() {
		PtpCamera eos = plug("canon"); // signed eighths in a byte
		sent(eos, 16, 0xF8, setExposure(eos, -1));
		sent(eos, 16, 0x28, setExposure(eos, 7));
		// -9 clamps to -5, which is -40 eighths, 0xD8 in a byte; 7 clamps to 5, which is 40, 0x28.
		sent(eos, 16, 0xD8, setExposure(eos, -9));
		PtpCamera nikon = plug("nikon"); // nearest third, in 1/1000 EV, 16 bits
		sent(nikon, 16, 0xFC18, setExposure(nikon, -1));
		// 0.5 EV is 1.5 thirds and comes out as two thirds, 667.
		sent(nikon, 16, 667, setExposure(nikon, 0.5));
		sent(nikon, 16, 5000, setExposure(nikon, 6));
	}

	/** ImageFormat items after the count: 0x10, type, size, compression; " 1:9116" when the camera took it. */
	private String canon(PtpCamera eos, String quality) {
		link.out.clear();
		setQuality(eos, quality);
		CameraStand.idle();
		// Drops the command and the data header with property D120, leaving the format items and
		// any command that follows.
		return link.log().replaceFirst(" 1:9110 2:9110\\[\\d+\\],\\w+,D120,", "");
	}

	@Test
	public void canonQualityParsing() {
		PtpCamera eos = plug("canon");
		// Size is 0 for L, 1 for M, 2 for S and 0xE to 0x10 for S1 to S3; compression is 3 for F
		// and 2 for N; RAW gives type 6 with 4; letter case does not matter.
		assertEquals("1,10,1,0,3 1:9116", canon(eos, "lf"));
		assertEquals("1,10,1,1,2 1:9116", canon(eos, "MN"));
		assertEquals("1,10,6,0,4 1:9116", canon(eos, "RAW"));
		assertEquals("2,10,6,0,4,10,1,2,3 1:9116", canon(eos, "RAW+SF"));
		assertEquals("1,10,1,E,2 1:9116", canon(eos, "S1"));
		assertEquals("1,10,1,F,2 1:9116", canon(eos, "S2"));
		assertEquals("1,10,1,10,3 1:9116", canon(eos, "S3F"));
		assertEquals("1,10,1,2,2 1:9116", canon(eos, "S"));
		assertEquals("1,10,D,2,3", canon(eos, "D 2 5 3")); // passed through raw; the camera refuses type 13
	}

	@Test
	public void nikonQualityParsing() {
		PtpCamera nikon = plug("nikon");
		// Pairs of quality text and the CompressionSetting value expected for it.
		String[] cases = {"S", "0", "L", "2", "MN", "1", "RAW", "4", "LF", "2", "m", "1", "RAW+L", "5", "SFINE", "2"};
		for (int i = 0; i < cases.length; i += 2) {
			setQuality(nikon, cases[i]);
			CameraStand.idle();
			assertEquals(cases[i], Integer.parseInt(cases[i + 1]), nikon.getProperty(0x5004)); // CompressionSetting
		}
	}

	@Test
	public void getNumericReadsFractionsCommasSignsAndText() {
		assertEquals(0.004, getNumeric("1/250"), 1e-15);
		assertEquals(2, getNumeric("1/2/4"), 0); // 1 / (2/4)
		assertEquals(3, getNumeric("3/0"), 0); // no division by 0
		assertEquals(-0.5, getNumeric("-1/2"), 0);
		assertEquals(1.5, getNumeric("+1,5 EV"), 0);
		assertEquals(400, getNumeric("ISO 400"), 0);
		// Only the first number counts.
		assertEquals(5.6, getNumeric("5.6 8"), 0);
		assertEquals(0, getNumeric("f"), 0);
		assertEquals(0, getNumeric(""), 0);
		assertEquals(0, getNumeric("1-2"), 0);
	}
}
