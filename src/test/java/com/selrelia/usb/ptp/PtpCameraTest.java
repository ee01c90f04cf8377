/*
 * Drives EosCamera and NikonCamera through a Link that records each container sent and answers
 * from a queue of scripted containers, then checks the callbacks, the log of sent containers and
 * the parsed values. The static helpers build PTP containers in little-endian order: a 12-byte
 * header of length, type, code and transaction id, then the data, with strings and property
 * descriptions laid out as the PTP datasets are. Each test feeds its answers in the order the
 * camera will read them, so one missing or extra response shifts all later ones, and an empty
 * queue makes a bulk read return -1.
 */
package com.selrelia.usb.ptp;

import static org.junit.Assert.*;

import android.hardware.usb.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Proxy;
import java.nio.*;
import java.util.*;

import test.sylelor.usbcamera.stubs.CameraStand;

/** Container and dataset parsing and refused operations, with the camera's answers scripted. */
@RunWith(RobolectricTestRunner.class)
public class PtpCameraTest {
	/**
	 * Callbacks in order, each as the method name and its first argument.
	 */
	private final List<String> calls = new ArrayList<>();
	/**
	 * Built without a UsbDeviceConnection, so it answers only from its script.
	 */
	private final Link link = new Link(null, null, 0);

	/**
	 * 0x2001 is the PTP OK response code.
	 */
	static final byte[] OK = resp(0x2001);

	static ByteBuffer buf() {
		// 40000 bytes holds the largest dataset built here, the device info with 17000 operation
		// codes.
		return ByteBuffer.allocate(40000).order(ByteOrder.LITTLE_ENDIAN);
	}

	static byte[] container(int type, int code, ByteBuffer data) {
		int n = data == null ? 0 : data.position();
		// Type 1 is command, 2 data and 3 response; the transaction id is left 0 because only the
		// ids the camera sends are checked.
		ByteBuffer b = buf().putInt(12 + n).putShort((short) type).putShort((short) code).putInt(0);
		// Only the bytes written into data count, so the result is cut to 12 + position; an answer
		// without data is 12 bytes.
		return Arrays.copyOf(b.put(data == null ? new byte[0] : Arrays.copyOf(data.array(), n)).array(), 12 + n);
	}

	static byte[] resp(int code) {
		return container(3, code, null);
	}

	static ByteBuffer str(ByteBuffer b, String s) {
		// The count byte includes the NUL terminator, and each character takes two bytes: "x"
		// gives count 2, then x and NUL in UTF-16.
		b.put((byte) (s.length() + 1));
		for (char c : (s + "\0").toCharArray()) b.putChar(c);
		return b;
	}

	static void put(ByteBuffer b, int type, int v) {
		// Size by PTP datatype code: 1 and 2 take one byte, 3 and 4 two bytes, anything higher
		// four.
		if (type < 3) b.put((byte) v); else if (type < 5) b.putShort((short) v); else b.putInt(v);
	}

	/** A DevicePropDesc data phase: default = current, then the form and its values. */
	static byte[] desc(int code, int type, int current, int form, int... values) {
		ByteBuffer b = buf().putShort((short) code).putShort((short) type).put((byte) 1);
		put(b, type, current);
		put(b, type, current);
		b.put((byte) form);
		// Only an enumeration (form 2) carries a u16 count; a range (form 1) lists min, max and
		// step without one, and form 0 lists no values.
		if (form == 2) b.putShort((short) values.length);
		for (int v : values) put(b, type, v);
		return container(2, 0x1014, b);
	}

	@Test
	public void eosStartReadsDeviceInfoOverSeveralReadsAndGetEventRecords() {
		ByteBuffer info = str(buf().putShort((short) 100).putInt(11).putShort((short) 100), "x").putShort((short) 0).putInt(17000);
		// The 34000 bytes of codes alone exceed two reads of 16384.
		for (int i = 0; i < 17000; i++) info.putShort((short) i); // the data phase spans three bulk reads
		// Then one event code, one property code, no capture formats and one image format.
		info.putInt(1).putShort((short) 0xC189).putInt(1).putShort((short) 0xD102).putInt(0).putInt(1).putShort((short) 0x3801);
		for (String s : new String[]{"Canon", "EOS T", "1.0", "42"}) str(info, s);
		// Each record starts with its size and type; a 0xC189 record gives a property and its
		// value, and the 0xC18A record gives the property's allowed values after two more ints.
		ByteBuffer events = buf().putInt(16).putInt(0xC189).putInt(0xD102).putInt(0x78)
				.putInt(32).putInt(0xC18A).putInt(0xD101).putInt(3).putInt(3).putInt(0x20).putInt(0x28).putInt(0x30)
				.putInt(12).putInt(0xC1FF).putInt(0xD105) // unknown record: skipped by its size
				.putInt(16).putInt(0xC189).putInt(0xD103).putInt(0x58)
				.putInt(8).putInt(0) // the end: what follows is not read
				.putInt(16).putInt(0xC189).putInt(0xD105).putInt(4);
		link.feed(OK, container(2, 0x1001, info), OK, OK, OK,
				container(2, 0x9116, events), OK);
		EosCamera eos = new EosCamera(link, Link.listener(calls));
		eos.start();
		CameraStand.idle();
		// The D101 record fills the allowed values of property 2, hence one onPropertyDescChanged.
		assertEquals(List.of("onCameraStarted " + eos, "onPropertyDescChanged 2"), calls);
		// OpenSession with session 1, then GetDeviceInfo, then three vendor commands, the last of
		// which is answered by the event data.
		assertEquals(" 1:1002,1 1:1001 1:9114,1 1:9115,1 1:9116", link.log());
		assertEquals(1, link.out.get(1).getInt(8)); // transaction ids count up
		assertEquals("EOS T", eos.getDeviceName());
		String text = eos.getDeviceInfo();
		assertTrue(text, text.startsWith("Manufacturer: Canon\nModel: EOS T\nDevice version: 1.0\nSerial number: 42\n"
				+ "Standard version: 100\nVendor extension: 0x0000000B, version 100, x\nFunctional mode: 0\nOperations: 0000 0001 "));
		// The last operation code is 16999, printed as 4267.
		assertTrue(text, text.endsWith(" 4267\nEvents: C189\nProperties: D102\nCapture formats:\nImage formats: 3801"));
		assertEquals(0x78, eos.getProperty(1));
		assertEquals(0x58, eos.getProperty(3));
		// The D105 record after the end marker is never applied, so property 5 stays 0.
		assertEquals(0, eos.getProperty(5));
		assertArrayEquals(new int[]{0x20, 0x28, 0x30}, eos.getPropertyDesc(2));
	}

	@Test
	public void nikonReadsPropDescsAndWritesValuesInTheirOwnType() {
		ByteBuffer info = str(buf().putShort((short) 100).putInt(10).putShort((short) 100), "").putShort((short) 0);
		info.putInt(0).putInt(0).putInt(0).putInt(0).putInt(0).putInt(0);
		// bias is an int16 enumeration, f a uint16 range from 180 to 220 in steps of 20, and
		// quality a uint8 enumeration.
		byte[] bias = desc(0x5010, 3, -333, 2, -1000, -333, 0), f = desc(0x5007, 4, 200, 1, 180, 220, 20),
				quality = desc(0x5004, 2, 2, 2, 2, 4);
		// After the session and the device info, the camera reads each description and its OK in
		// the order D100, 5007, 500F, 500E, 5010.
		link.feed(OK, container(2, 0x1001, info), OK,
				desc(0xD100, 6, 65786, 2, 65786, -1), OK, f, OK,
				desc(0x500F, 4, 51200, 2, 100, 51200), OK, desc(0x500E, 4, 3, 0), OK, bias, OK);
		NikonCamera nikon = new NikonCamera(link, Link.listener(calls));
		nikon.start();
		CameraStand.idle();
		assertEquals("onCameraStarted " + nikon, calls.get(0));
		// 65786 is 1 << 16 | 250.
		assertArrayEquals(new int[]{65786, -1}, nikon.getPropertyDesc(1));
		assertArrayEquals(new int[]{180, 200, 220}, nikon.getPropertyDesc(2)); // range
		assertEquals(200, nikon.getProperty(2));
		assertArrayEquals(new int[]{100, 51200}, nikon.getPropertyDesc(3)); // u16 stays unsigned
		assertEquals(51200, nikon.getProperty(3));
		// 500E has form 0, so only its current value, 3, is known.
		assertEquals(3, nikon.getProperty(5));
		assertArrayEquals(new int[]{-1000, -333, 0}, nikon.getPropertyDesc(16)); // i16 signed
		assertEquals(-333, nikon.getProperty(16));

		link.out.clear();
		// Answers for: set 5010, read back its desc, read the desc of 5004, set 5004, read it
		// back, set 5007, read it back.
		link.feed(OK, bias, OK, quality, OK, OK, quality, OK,
				OK, f, OK);
		nikon.setProperty(16, -1000);
		nikon.setPtpProperty(0x5004, 4); // not read yet: its desc comes first
		nikon.setProperty(2, 220);
		CameraStand.idle();
		// Each value goes out in its property's size: -1000 as the two bytes FC18, 4 as one byte
		// for the uint8 quality, 220 as DC in two bytes. Every set is followed by a
		// GetDevicePropDesc (1014) of the same code.
		assertEquals(" 1:1016,5010 2:1016[2],FC18 1:1014,5010 1:1014,5004 1:1016,5004 2:1016[1],4 1:1014,5004"
				+ " 1:1016,5007 2:1016[2],DC 1:1014,5007", link.log());
		assertFalse(calls.toString(), calls.toString().contains("onError"));
	}

	@Test
	public void refusedOperationsReachOnErrorNamingOperationAndResponse() {
		// Answers in order: OK for OpenSession, GeneralError for GetDeviceInfo, refusals for the
		// property set and for the release, then a 4-byte read.
		link.feed(OK, resp(0x2002), resp(0x201C), resp(0xA102), new byte[4]);
		EosCamera eos = new EosCamera(link, Link.listener(calls));
		eos.start();
		eos.setProperty(1, 0x78);
		eos.capture();
		eos.setLiveView(true); // answered by 4 bytes, shorter than a container
		CameraStand.idle();
		assertEquals(Camera.State.Error, eos.getState());
		// After the failed GetDeviceInfo no more setup commands go out, yet the later calls still
		// do; SetDevicePropValueEx carries a 12-byte record of size, property and value.
		assertEquals(" 1:1002,1 1:1001 1:9110 2:9110[12],C,D102,78 1:910F 1:9110 2:9110[12],C,D1B0,2", link.log());
		assertEquals(2, link.out.get(3).getInt(8)); // the data phase has its command's transaction id
		assertEquals(List.of("onError Couldn't read device information, GetDeviceInfo (0x1001) failed: GeneralError (0x2002)",
				"onError SetDevicePropValueEx (0x9110) failed: InvalidDevicePropValue (0x201C)",
				"onError RemoteRelease (0x910F) failed: (0xA102)",
				"onError SetDevicePropValueEx (0x9110): USB transfer failed"), calls);

		calls.clear();
		Link nikonLink = new Link(null, null, 0);
		nikonLink.feed(resp(0x2019), OK); // DeviceBusy, then OK
		new NikonCamera(nikonLink, Link.listener(calls)).setLiveView(true);
		CameraStand.idle();
		// The busy answer is not reported as an error, and the retry is not sent before a wait.
		assertEquals(List.of(), calls);
		CameraStand.waitMs(100);
		assertEquals(List.of("onLiveViewStarted"), calls);
		// The same command goes out twice; this camera was never started, so no session is opened.
		assertEquals(" 1:9201 1:9201", nikonLink.log());
	}
}

/** Records bulk OUT; bulk IN comes from the given (stand-in's) connection or, without one, from scripted containers. */
class Link extends PtpUsbConnection {
	/**
	 * Each entry holds one bulk read's worth of bytes.
	 */
	final ArrayDeque<byte[]> in = new ArrayDeque<>();
	final List<ByteBuffer> out = new ArrayList<>();
	private final boolean real;

	Link(UsbDeviceConnection c, UsbInterface i, int vendor) {
		// Endpoint 0 is taken as bulk OUT and endpoint 1 as bulk IN; with no connection both are
		// null and never used.
		super(c, i, c == null ? null : i.getEndpoint(0), c == null ? null : i.getEndpoint(1), vendor, 1);
		real = c != null;
	}

	/** Queues containers, each in bulk reads of at most 16384 bytes. */
	void feed(byte[]... containers) {
		for (byte[] c : containers)
			for (int i = 0; i < c.length; i += 16384) in.add(Arrays.copyOfRange(c, i, Math.min(c.length, i + 16384)));
	}

	public boolean claim() {
		// A scripted link claims successfully without a device.
		return !real || super.claim();
	}

	public void close() {
		if (real) super.close();
	}

	public int bulkTransferOut(byte[] b, int n) {
		// Copied so that later writes into the caller's buffer cannot change the record.
		out.add(ByteBuffer.wrap(Arrays.copyOf(b, n)).order(ByteOrder.LITTLE_ENDIAN));
		return real ? super.bulkTransferOut(b, n) : n;
	}

	public int bulkTransferIn(byte[] b) {
		if (real) return super.bulkTransferIn(b);
		byte[] c = in.poll();
		// An empty queue answers like a failed transfer.
		if (c == null) return -1;
		System.arraycopy(c, 0, b, 0, c.length);
		return c.length;
	}

	/** The containers sent: " type:code", a data phase's length in [], then the u32 items (a shorter one whole). */
	String log() {
		StringBuilder s = new StringBuilder();
		for (ByteBuffer b : out) {
			// n is the payload length after the 12-byte header.
			int n = b.limit() - 12;
			s.append(String.format(" %d:%X", b.getShort(4), b.getShort(6) & 0xFFFF)).append(b.getShort(4) == 2 ? "[" + n + "]" : "");
			for (int i = 12; i < b.limit(); i += 4)
				s.append(String.format(",%X", n < 4 ? (n < 2 ? b.get(i) : b.getShort(i)) & 0xFFFF : b.getInt(i)));
		}
		return s.toString();
	}

	/** A listener that notes each callback with its first argument. */
	static Camera.CameraListener listener(List<String> calls) {
		return (Camera.CameraListener) Proxy.newProxyInstance(Link.class.getClassLoader(),
				new Class<?>[]{Camera.CameraListener.class}, (p, m, a) -> {
					// For example "onPropertyDescChanged 2"; methods without arguments log only
					// their name.
					calls.add(m.getName() + (a == null ? "" : " " + a[0]));
					return null;
				});
	}
}
