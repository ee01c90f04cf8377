/*
 * Drives the USBCameraTest activity end to end under Robolectric with simulated cameras from
 * CameraStand, then checks screen texts, the title, toasts, the Robolectric log and the PTP log
 * files. Each test calls launch, which can plug a "canon", "nikon" or "busy" device with or
 * without USB permission, and then acts through tap, enter or CameraStand; launch and tap end with
 * CameraStand.idle so background work settles before the asserts. The PTP library keeps static
 * state (service singleton, bulb flag, numeric property maps, current device), so reset clears it
 * before every test and close ends the activity and unplugs the stand afterwards. Time-dependent
 * behaviour such as bulb exposures, live view frames and picture polling is advanced with
 * CameraStand.waitMs.
 */
package test.sylelor.usbcamera;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static test.sylelor.usbcamera.R.id.*;

import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.widget.TextView;

import com.selrelia.usb.ptp.Camera;
import com.selrelia.usb.ptp.PtpService;
import com.selrelia.usb.ptp.PtpSettings;
import com.selrelia.usb.ptp.PtpUsbService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Collectors;

import sylelor.utils.SystemUtils;
import test.sylelor.usbcamera.stubs.CameraStand;

@RunWith(RobolectricTestRunner.class)
public class USBCameraTestTest {
    /**
     * Shared expectations: the app title, the Canon model, the exposure line tv4 shows after
     * connecting with default settings, and the error text for a property value the camera
     * rejects.
     */
    static final String APP = "USBCameraTest", EOS = "Canon EOS 80D", TV4 = "\n1/125  5.6  ISO 100  M",
            REFUSED = "PtpCamera Error: SetDevicePropValueEx (0x9110) failed: InvalidDevicePropValue (0x201C)";
    ActivityController<USBCameraTest> c;
    USBCameraTest a;

    @Before
    public void reset() throws Exception {
        // The singleton is a private static field, and nulling it by reflection makes each test
        // start with a new service.
        Field f = PtpService.Singleton.class.getDeclaredField("singleton");
        f.setAccessible(true);
        f.set(null, null);
        USBCameraTest.bulbRunning = false;
        PtpSettings.clearNumericPropertyMaps();
        Camera.device = null;
        PtpUsbService.usbDevice = null;
    }

    @After
    public void close() {
        // c stays null if launch failed before the activity was built.
        if (c != null) c.close();
        CameraStand.unplug();
    }

    /**
     * kind selects the simulated camera, or none when null, and permission decides whether USB
     * access is granted at plug time.
     */
    void launch(String kind, boolean permission) {
        if (kind != null) CameraStand.plug(kind, permission);
        c = Robolectric.buildActivity(USBCameraTest.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        a = c.get();
        CameraStand.idle();
    }

    String t(int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    void tap(int id) {
        a.findViewById(id).performClick();
        CameraStand.idle();
    }

    /**
     * Types the value into editText1 and presses the setting button, the way a user enters a
     * property value.
     */
    void enter(String text, int button) {
        ((TextView) a.findViewById(editText1)).setText(text);
        tap(button);
    }

    static String log() {
        return ShadowLog.getLogs().stream().map(l -> l.msg).collect(Collectors.joining("\n"));
    }

    /**
     * Splitting with limit -1 keeps trailing empty pieces, so n occurrences give n + 1 pieces:
     * "xAyA" split on "A" gives three pieces and a count of 2.
     */
    static int count(String s) {
        return log().split(java.util.regex.Pattern.quote(s), -1).length - 1;
    }

    /**
     * Reads from the directory SystemUtils chose as writeable; a missing file reads as empty, so
     * contains checks fail instead of throwing.
     */
    String file(String name) throws Exception {
        Path p = Paths.get(SystemUtils.getWriteableDir(a), name);
        return Files.exists(p) ? new String(Files.readAllBytes(p)) : "";
    }

    void screen(String title, String tv1Text) {
        assertEquals(title, a.getTitle().toString());
        assertEquals(tv1Text, t(tv1));
    }

    @Test
    public void job01_launchShowsMainScreenAndEmptiesPtpLog() throws Exception {
        // Resolves writeableDir first so a stale PTP log can be planted where the app will find
        // it; launching must empty it.
        SystemUtils.checkSD(RuntimeEnvironment.getApplication());
        Path lib = Paths.get(SystemUtils.writeableDir, USBCameraTest.USB_LOGFILENAME0);
        Files.createDirectories(lib.getParent());
        Files.write(lib, "stale".getBytes());
        launch("canon", false);
        screen(APP + " - no connection", "No Device connected");
        // The footer in tv6 ends with the version line, whose build date comes from resources.
        assertTrue(t(tv6).endsWith("\r\n\r\n" + APP + "   V. 2.3    " + a.getString(R.string.build_date)));
        assertTrue(t(tv5).contains("Extended Log:\n" + lib));
        assertEquals("", file(USBCameraTest.USB_LOGFILENAME0));
        // Storage permissions are requested at launch, read first, then write.
        assertArrayEquals(new String[]{READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE},
                shadowOf(a).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void job02_connectAtStartFillsScreen() {
        launch("canon", true);
        screen(APP + " -> " + EOS, "connected to " + EOS);
        assertTrue(t(tv2).startsWith("Name:      " + EOS + "\nProductID: 13017\nVendorID:  1193 (CANON)"
                + "\nSerial No: 083021004711\nUSB device: /dev/bus/usb/"));
        assertEquals("Protocol: 0, Class: 0, Subclass: 0\nCamera.State: Active, Session open: true", t(tv3));
        assertEquals(TV4, t(tv4));
    }

    @Test
    public void job03_connectsOnceUsbPermissionGranted() {
        launch("nikon", false);
        screen(APP + " - no connection", "No Device connected");
        // Granting permission after launch must connect without any further tap.
        CameraStand.allow();
        screen(APP + " -> D750", "connected to D750");
        assertTrue(t(tv2).contains("VendorID:  1200 (NIKON)\nSerial No: 3012345"));
        assertEquals(TV4, t(tv4));
    }

    @Test
    public void job04_attachWhileRunningToastsAndConnects() {
        launch(null, false);
        // Attaching while the activity runs shows the connect toast; the connection follows only
        // once permission is granted.
        CameraStand.plugWhileRunning("canon", c);
        assertEquals(a.getString(R.string.toast_connect), ShadowToast.getTextOfLatestToast());
        CameraStand.allow();
        screen(APP + " -> " + EOS, "connected to " + EOS);
    }

    @Test
    public void job05_noCameraFound() throws Exception {
        launch(null, false);
        assertEquals("No Camera Found", t(tv2));
        assertEquals(APP + " - disconnected", a.getTitle().toString());
        assertTrue(file(USBCameraTest.USB_LOGFILENAME0).contains("** onNoCameraFound"));
    }

    @Test
    public void job06_unplugShowsDetached() throws Exception {
        launch("canon", true);
        CameraStand.unplug();
        screen(APP + " - disconnected", "Device detached");
        assertEquals("Camera Stopped", t(tv2));
        assertTrue(file(USBCameraTest.USB_LOGFILENAME0).contains("** onCameraStopped: disconnected"));
    }

    @Test
    public void job07_button1ConnectsThenShowsDevice() {
        launch(null, false);
        CameraStand.plug("canon", true);
        tap(button1);
        screen(APP + " -> " + EOS, "connected to " + EOS);
        // A second tap while connected clears tv1 and tv6 and shows the device details instead.
        tap(button1);
        assertEquals("", t(tv1) + t(tv6));
        assertTrue(t(tv2).startsWith("Name:      " + EOS));
        assertEquals(TV4, t(tv4));
    }

    @Test
    public void job08_button2ShowsAndSavesDeviceInfo() throws Exception {
        launch("canon", true);
        // The old log is deleted first so saved holds only this run; the device info is written
        // after a semicolon and followed by a finish marker.
        Files.deleteIfExists(Paths.get(USBCameraTest.logfileName));
        tap(button2);
        assertTrue(t(tv2).startsWith("Manufacturer: Canon Inc.\nModel: " + EOS
                + "\nDevice version: 3-1.0.2\nSerial number: 083021004711\nStandard version: 100"));
        assertTrue(t(tv2).contains("\nOperations: 1001 1002 1003 1008 1009 100A 910F"));
        String saved = file(USBCameraTest.LOGFILE_NAME0);
        assertTrue(saved.contains(";" + t(tv2) + "\n") && saved.contains("*** Finished ***"));
    }

    @Test
    public void job09_button3ReleasesAndPictureComesBack() throws Exception {
        launch("canon", true);
        tap(button3);
        assertEquals("Release shutter", t(tv1));
        assertEquals("Starting Thread", t(tv2));
        assertTrue(log().contains("** onCapturedPictureReceived: IMG_0001.JPG"));
        assertTrue(file(USBCameraTest.USB_LOGFILENAME0).contains("Starting releaseShutter"));
    }

    @Test
    public void job10_button5BulbOnThenOff() {
        launch("canon", true);
        tap(button5);
        assertTrue(USBCameraTest.bulbRunning);
        assertTrue(log().contains("** onBulbStarted"));
        assertTrue(t(tv4).startsWith("\nBulb  5.6"));
        // Waits long enough for the log to show a Bulb entry for the Canon model.
        CameraStand.waitMs(2300);
        assertTrue(log().contains(EOS + " Bulb:   2;"));
        tap(button5);
        assertFalse(USBCameraTest.bulbRunning);
        // Stopping appends " stopped." to the status text.
        assertEquals(" stopped.", t(tv5));
        assertTrue(log().contains("** onBulbStopped") && log().contains("onCapturedPictureReceived: IMG_0001.JPG"));
    }

    @Test
    public void job11_button6LiveViewOnOff() {
        launch("canon", true);
        tap(button6);
        assertTrue(log().contains("** onLiveViewStarted"));
        CameraStand.waitMs(300);
        int frames = count("** onLiveViewData");
        // At least two frames arrive within 300 ms, and after stopping a further 300 ms must add
        // none.
        assertTrue(frames >= 2);
        tap(button6);
        assertTrue(log().contains("** onLiveViewStopped"));
        CameraStand.waitMs(300);
        assertEquals(frames, count("** onLiveViewData"));
    }

    @Test
    public void job12_apertureNearestOffered() {
        launch("nikon", true);
        // 7 is not offered, so the nearest offered f-number, 7.1, is set.
        enter("7", apertBtn);
        assertEquals("Aperture pressed", t(tv1));
        assertEquals("\n1/125  7.1  ISO 100  M", t(tv4));
        assertEquals("", t(tv5));
    }

    @Test
    public void job13_shutterSpeedNearestOffered() {
        launch("canon", true);
        // 1/220 s lies between 1/250 (0.0040 s) and 1/200 (0.0050 s) and is nearer 1/200, which is
        // set.
        enter("1/220", spdBtn);
        assertEquals("Exposure time pressed", t(tv1));
        assertEquals("\n1/200  5.6  ISO 100  M", t(tv4));
    }

    @Test
    public void job14_exposureCorrection() {
        launch("canon", true);
        enter("+1", expBtn);
        assertEquals("Exposure correction pressed", t(tv1));
        assertTrue(log().contains("* onPropertyChanged ExposureCompensation: +1.0 EV"));
        assertEquals("", t(tv5));
    }

    @Test
    public void job15_isoNearestOffered() {
        launch("nikon", true);
        // 700 is 60 from 640 and 100 from 800, so ISO 640 is chosen.
        enter("700", ISOBtn);
        assertEquals("ISO pressed", t(tv1));
        assertEquals("\n1/125  5.6  ISO 640  M", t(tv4));
    }

    @Test
    public void job16_imageQuality() {
        launch("canon", true);
        // Clears the log so the checks see only this setting's messages.
        ShadowLog.clear();
        enter("LF", qualBtn);
        assertTrue(log().contains("* setImageQuality, Quality: LF, Raw: 1, Size: 0, fine: true"));
        assertTrue(log().contains("SetDevicePropValueEx (0x9110): OK"));
        assertEquals("", t(tv5));
    }

    @Test
    public void job17_reportedValueListSteersSetter() {
        launch("canon", true);
        enter("1.4", apertBtn); // the static table has 1.4, this lens starts at 2.8
        // The result 2.8 shows the value is picked from the camera's reported list rather than the
        // static table.
        assertEquals("\n1/125  2.8  ISO 100  M", t(tv4));
        assertEquals("", t(tv5));
    }

    @Test
    public void job18_busyInterfaceReadsConnectionInUse() throws Exception {
        launch("busy", true);
        // When the interface is busy, the error text appears in tv5 and the app stays unconnected.
        assertEquals("PtpCamera Error: \nConnection already in use by another app?\n", t(tv5));
        screen(APP + " - no connection", "No Device connected");
        assertTrue(file(USBCameraTest.USB_LOGFILENAME0).contains("Connection already in use by another app?"));
    }

    @Test
    public void job19_permissionResultsLoggedAndLeavingClosesSession() throws Exception {
        launch("canon", true);
        // -1 and 0 are PERMISSION_DENIED and PERMISSION_GRANTED, and each result is logged per
        // permission.
        a.onRequestPermissionsResult(100, new String[]{READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE}, new int[]{-1, 0});
        assertTrue(log().contains("permission denied: " + READ_EXTERNAL_STORAGE));
        assertTrue(log().contains("permission granted: " + WRITE_EXTERNAL_STORAGE));
        a.finish();
        // Driving the lifecycle to destroy must close the PTP session and unregister the detach
        // receiver.
        c.pause().stop().destroy();
        CameraStand.idle();
        assertTrue(log().contains("CloseSession (0x1003): OK"));
        assertFalse(shadowOf(RuntimeEnvironment.getApplication())
                .hasReceiverForIntent(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED)));
        assertTrue(file(USBCameraTest.USB_LOGFILENAME0).contains("***  onStop"));
    }

    @Test
    public void canonBulbAlternatesStartStopAcrossCycles() {
        launch("canon", true);
        // Four taps make two start and stop cycles; the shutter is switched to bulb only on the
        // first, so one SetDevicePropValueEx is logged, while each cycle logs BulbStart and
        // BulbEnd and a second picture arrives.
        tap(button5);
        tap(button5);
        tap(button5); // shutter already on bulb: no new setting, "Start Bulb ..." stays
        assertEquals("Start Bulb ...", t(tv5));
        tap(button5);
        assertEquals("Start Bulb ... stopped.", t(tv5));
        assertEquals(1, count("SetDevicePropValueEx"));
        assertEquals(2, count("BulbStart (0x9125): OK"));
        assertEquals(2, count("BulbEnd (0x9126): OK"));
        assertTrue(log().contains("onCapturedPictureReceived: IMG_0002.JPG"));
    }

    @Test
    public void refusedValueShowsErrorUntilNextAcceptedSetting() throws Exception {
        launch("canon", true);
        enter("D 5 9 9", qualBtn); // raw quality numbers the camera does not offer
        assertEquals(REFUSED, t(tv5));
        assertTrue(file(USBCameraTest.USB_LOGFILENAME0).contains(REFUSED));
        // The refusal stays in tv5 until this accepted setting clears it.
        enter("400", ISOBtn);
        assertEquals("", t(tv5));
        assertEquals("\n1/125  5.6  ISO 400  M", t(tv4));
    }

    @Test
    public void deniedPermissionNoConnectionButton1AsksAgain() {
        launch("nikon", false);
        // A denied request must not start a connection; button1 then asks for permission again.
        CameraStand.deny();
        screen(APP + " - no connection", "No Device connected");
        assertFalse(log().contains("connecting to"));
        tap(button1);
        CameraStand.allow();
        screen(APP + " -> D750", "connected to D750");
    }

    @Test
    public void badInputFallsBackToExampleAndSendsNothing() {
        launch("canon", true);
        ShadowLog.clear();
        // Each row holds the input, the example value written back into editText1 and a fragment
        // the hint in infoText must show; blank, zero, out-of-range and negative inputs are
        // rejected without sending any value, so tv4 stays unchanged.
        String[][] cases = {{"", "5.6", "f stop"}, {"0", "1/60", "Seconds"}, {"-5.5", "-1", "-2, -1.5"},
                {"-100", "100", "ISO number"}, {" ", "mFine", "MFine"}};
        int[] buttons = {apertBtn, spdBtn, expBtn, ISOBtn, qualBtn};
        for (int i = 0; i < buttons.length; i++) {
            enter(cases[i][0], buttons[i]);
            assertEquals(cases[i][1], t(editText1));
            assertTrue(t(infoText).startsWith("Suitable values example") && t(infoText).contains(cases[i][2]));
        }
        assertFalse(log().contains("SetDevicePropValue"));
        assertEquals(TV4, t(tv4));
    }

    @Test
    public void stoppedAppGetsNoCallbacksAndConnectsOnRestart() {
        launch("canon", true);
        // While stopped, the activity ignores camera callbacks, so unplugging leaves the connected
        // screen as it was.
        c.pause().stop();
        CameraStand.unplug();
        screen(APP + " -> " + EOS, "connected to " + EOS);
        CameraStand.plugWhileRunning("nikon", c);
        assertEquals(a.getString(R.string.toast_connect), ShadowToast.getTextOfLatestToast());
        assertThrows(IllegalStateException.class, CameraStand::allow); // nothing asked while stopped
        // Restarting asks for permission, and granting it connects to the newly plugged Nikon.
        c.restart().resume();
        CameraStand.allow();
        screen(APP + " -> D750", "connected to D750");
    }

    @Test
    public void buttonsWithoutCameraReportNotConnected() {
        launch(null, false);
        tap(button3);
        assertEquals("Error: no Device connected!", t(tv1));
        tap(button2);
        assertEquals("Error, not connectedNO DEVICE OPENED", t(tv2));
        enter("8", apertBtn);
        assertEquals("Error, not connected", t(tv2));
        // Live view without a camera only updates the title.
        tap(button6);
        assertEquals(APP + " - disconnected", a.getTitle().toString());
    }

    @Test
    public void nikonPictureOnPollAndLiveViewWaitsOutBusy() {
        launch("nikon", true);
        // The Nikon picture arrives through polling, so it is missing right after the tap and
        // present after 250 ms; live view starts at once, but its first frame waits until the
        // camera stops reporting busy.
        tap(button3);
        assertFalse(log().contains("DSC_0001.JPG"));
        CameraStand.waitMs(250);
        assertTrue(log().contains("** onCapturedPictureReceived: DSC_0001.JPG"));
        tap(button6);
        CameraStand.waitMs(150);
        assertTrue(log().contains("** onLiveViewStarted") && !log().contains("onLiveViewData"));
        CameraStand.waitMs(200);
        assertTrue(log().contains("** onLiveViewData"));
        tap(button6);
        assertTrue(log().contains("** onLiveViewStopped"));
    }

    @Test
    public void canonIsoAutoTextSelectsAuto() {
        launch("canon", true);
        // The text "Auto" selects automatic ISO instead of being parsed as a number.
        enter("Auto", ISOBtn);
        assertEquals("\n1/125  5.6  ISO Auto  M", t(tv4));
        assertEquals("", t(tv5));
    }
}
