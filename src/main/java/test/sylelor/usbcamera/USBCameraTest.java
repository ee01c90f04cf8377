/*
 * Connects to a PTP camera over USB through the shared PtpService and shows device data and
 * current exposure settings in a stack of text views. Buttons release the shutter, start and stop
 * bulb exposures, toggle live view, and set aperture, shutter speed, ISO, exposure correction and
 * quality from the text field. onStart registers this activity as camera listener and initializes
 * the service; onStop removes the listener and, when finishing, unregisters the USB receiver and
 * shuts the service down. The camera field is set in onCameraStarted and cleared in
 * onCameraStopped, and most actions test it before use. Text meant for the views from other code
 * paths goes through myHandler messages, and saveLog appends timestamped lines to a file.
 */
package test.sylelor.usbcamera;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.hardware.usb.UsbDevice;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.selrelia.usb.AppConfig;
import com.selrelia.usb.ptp.Camera;
import com.selrelia.usb.ptp.EosCamera;
import com.selrelia.usb.ptp.NikonCamera;
import com.selrelia.usb.ptp.PtpCamera;
import com.selrelia.usb.ptp.PtpPropertyHelper;
import com.selrelia.usb.ptp.PtpService;
import com.selrelia.usb.ptp.PtpSettings;
import com.selrelia.usb.ptp.PtpUsbService;
import com.selrelia.usb.ptp.model.LiveViewData;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import sylelor.utils.PermissionChecker;
import sylelor.utils.SystemUtils;

/**
 * Receives every camera event from the service through the Camera.CameraListener callbacks at the
 * end of the class, which are the only place the camera field changes.
 */
public class USBCameraTest extends Activity implements Camera.CameraListener {
	/** Whether the test button (button1) is shown */
	static boolean showTestBtn = true;
	/**
	 * Static, so it survives a recreated activity; true from the bulb start press until the stop
	 * press, and read by both onClick and the Runnable r.
	 */
	static boolean bulbRunning;
	public static final String TAG = "USBCameraTest";
	EditText editText1;
	TextView infoText;
	TextView tv1, tv2, tv3, tv4, tv5, tv6;
	/**
	 * Message codes for myHandler: codes 2 to 6 each append text to the view with the same number,
	 * 7 and 8 update the title for connect and disconnect.
	 */
	static final int MSG_SHOW_TV2 = 2, MSG_SHOW_TV3 = 3, MSG_SHOW_TV4 = 4,
			MSG_SHOW_TV5 = 5, MSG_SHOW_TV6 = 6, MSG_CONNECTED = 7, MSG_DISCONNECTED = 8;
	/**
	 * The Runnable r picks its action by comparing the running thread's name with these strings.
	 */
	static final String THREAD_SHUTTER = "THREAD_SHUTTER",
			THREAD_SPD = "THREAD_SPD", THREAD_AP = "THREAD_AP",
			THREAD_QUAL = "THREAD_QUAL", THREAD_ISO = "THREAD_ISO",
			THREAD_EXP = "THREAD_EXP", THREAD_BULB = "THREAD_BULB";
	public static String permissionRequested = "";
	/**
	 * Must be set to the thread running r before it runs, because r reads its name on every step.
	 */
	public Thread thread;
	/**
	 * Null while no camera is connected; every button action and several callbacks test it before
	 * use.
	 */
	private Camera camera;
	private PtpService ptp;
	/**
	 * True only between onStart and onStop, so a new intent delivered while stopped is stored but
	 * not used to connect.
	 */
	private boolean isInStart;
	/**
	 * firstCall keeps tv6 from being cleared until dispDevice has run once; liveView holds the
	 * state last sent by the live view button.
	 */
	boolean firstCall = true, liveView = false;
	public int lifeViewMode = 1;
	public boolean LV = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		UsbLogger.logToFile = true; // enable logging to file
		firstCall = true;

		// Both log paths are built under the writable directory and must be set before the first
		// UsbLogger.log call and before saveLog runs.
		SystemUtils.checkSD(this);
		logfileName = SystemUtils.getWriteableDir(this) + LOGFILE_NAME0;
		UsbLogger.usbLogFileName = SystemUtils.getWriteableDir(this) + USB_LOGFILENAME0;
		UsbLogger.log(TAG, "*** onCreate, isTaskRoot: " + isTaskRoot() + ", Intent: " + getIntent().getAction());
		Log.d(TAG, "StorageState:   " + Environment.getExternalStorageState());
		Log.d(TAG, "LogFileName:    " + logfileName);
		Log.d(TAG, "usbLogFileName: " + UsbLogger.usbLogFileName);
		UsbLogger.writeString("", UsbLogger.usbLogFileName, false); // clear Logfile

		// The service is a shared singleton, fetched here so that onStart can register the
		// listener and initialize it.
		ptp = PtpService.Singleton.getInstance(this);
		setContentView(R.layout.main);

		tv1 = findViewById(R.id.tv1);
		tv2 = findViewById(R.id.tv2);
		tv3 = findViewById(R.id.tv3);
		tv4 = findViewById(R.id.tv4);
		tv5 = findViewById(R.id.tv5);
		tv6 = findViewById(R.id.tv6);
		infoText = findViewById(R.id.infoText);
		editText1 = findViewById(R.id.editText1);
		tv6.setText("Saving Log to:\n" + LOGFILE_NAME0);

		// version info
		PackageManager pm = getPackageManager();
		String version = "V. ";
		// If the package lookup fails, the version text stays at "V. " and only the build date is
		// added.
		try {
			version += pm.getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			Log.d(TAG, "Menu: Info: NameNotFoundException");
		}
		version += "    " + getResources().getString(R.string.build_date);
		String latestInfos = getString(R.string.app_name) + "   " + version;
		// logToFile is set true at the start of onCreate, so the extended log path and storage
		// state are appended to tv5 here.
		if (UsbLogger.logToFile) {
			tv5.setText(tv5.getText().toString() + "\r\n\r\nExtended Log:\n"
					+ UsbLogger.usbLogFileName + "\r\nState: "
					+ Environment.getExternalStorageState());
		}
		tv6.append("\r\n\r\n" + latestInfos);
		tv1.setText("No Device connected");
		setTitle(getString(R.string.app_name) + " - no connection");

		if (!showTestBtn)
			findViewById(R.id.button1).setVisibility(View.GONE);

		// show keyboard only when EditText is touched
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		// The answer arrives in onRequestPermissionsResult, which only logs each result.
		PermissionChecker.askMultiplePermissions(this,
				new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE});

	}

	/** called by OS when a new Intent is delivered to this Activity */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		if(AppConfig.LOG) Log.i(TAG, "**** USBCameraTest.onNewIntent "+intent.getAction()+"  isInStart: "+isInStart);
		// Storing the new intent means later onStart calls and the first button initialize with
		// this intent rather than the launch intent.
		setIntent(intent);
		Toast.makeText(this,getString(R.string.toast_connect),Toast.LENGTH_SHORT).show();
		// initialize camera connection only while started
		if(isInStart)
			ptp.initialize(this, intent);
	}

	@Override
	public void onRestart() {
		super.onRestart();
		Log.d(TAG, "***  onRestart, isTaskRoot: " + isTaskRoot());
	}

	@Override
	public void onStart() {
		super.onStart();
		Log.d(TAG, "***  onStart, isTaskRoot: " + isTaskRoot());
		// The listener is set before initialize so that camera events raised by the service reach
		// this activity.
		isInStart = true;
		ptp.setCameraListener(this);
		ptp.initialize(this, getIntent());
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.d(TAG, "***   onResume, isTaskRoot: " + isTaskRoot());
	}

	@Override
	public void onPause() {
		super.onPause();
		Log.d(TAG, "***   onPause");
	}

	@Override
	public void onStop() {
		super.onStop();
		UsbLogger.log(TAG, "***  onStop, isTaskRoot: " + isTaskRoot());
		isInStart = false;
		// Removing the listener stops callbacks into a stopped activity; the USB receiver and the
		// service are released only when the activity is finishing.
		ptp.setCameraListener(null);
		// when the app is finishing, also deinitialize and free resources
		if (isFinishing()) {
			ptp.unregisterUsbReceiver(this);
			ptp.shutdown();
		}
	}

	@Override
	public void onDestroy() {
		if (!isTaskRoot())
			UsbLogger.log(TAG, "*** onDestroy isTaskRoot: " + isTaskRoot());
		// Repeats the release from onStop inside a try, so any exception is printed and
		// super.onDestroy still runs.
		try {
			ptp.setCameraListener(null);
			ptp.unregisterUsbReceiver(this);
			ptp.shutdown();
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onDestroy();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		Log.d(TAG, "UsbCameraTest.onRequestPermissionsResult, Permission: "+Arrays.toString(permissions));
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Only the multiple-permission request is handled; the loop stops at the shorter of the
		// two arrays, and each result is only logged.
		if (requestCode == PermissionChecker.MULTIPLE_PERMISSIONS && grantResults.length > 0) {
			for (int i = 0; i < permissions.length && i < grantResults.length; i++) {
				String permission = permissions[i];
				if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
					Log.d(TAG, "** onRequestPermissionsResult  permission denied: "+permission);
				} else {
					Log.d(TAG, "** onRequestPermissionsResult  permission granted: "+permission);
				}
			}
		}
	}

	/**
	 * Reads the raw value of the property from the camera and lets the camera turn it into display
	 * text.
	 */
	private String getPropertyString(Camera camera, int property) {
		return camera.propertyToString(property, camera.getProperty(property));
	}

	/** returns the shutter speed property value closest to spd */
	private int getShutterSpeedValue(Camera camera, double spd) {
        // Non-positive requests return 0 at once; otherwise each raw table entry is named, parsed
        // and compared with spd by ratio, and an exact match returns immediately.
        if (spd <= 0) return 0;
        long elapsed = System.currentTimeMillis();
        int[] spdA = camera.getPropertyDesc(Camera.SHUTTER_SPEED);
        Log.d(TAG, "*** DevicePropTable length: " + spdA.length);
        int DevicePropertyValue = 0;
        double numericSPDbestValue = 1000; // very long Shutterspeed
        // Nikon bodies look up their speed names under a different code than the others; the raw
        // table itself still comes from the shutter speed property.
        int descCode = camera instanceof NikonCamera ? NikonCamera.NIKON_EXPOSURE_TIME : EosCamera.EOS_SHUTTER_SPEED;
        for (int i = 0; i < spdA.length; i++) {
            // The product id and the vendor-specific code select how the raw value is named before
            // it is parsed.
            String stringSpeed = PtpPropertyHelper.mapToString(camera.getConnection().getProductId(), descCode, spdA[i]);
            // Every quote becomes a decimal point, so text such as 0"5 parses as 0.5 and 2" as
            // 2.0.
            stringSpeed = stringSpeed.replace("\"", "."); // 0.67" = 2/3"
            double numericSPD = getNumeric(stringSpeed);

            // Exact equality is tested on doubles, so 1/60 only matches when the parsed text gives
            // the same double as spd.
            if (numericSPD == spd) {
                String logS = "*** exact value: " + spdA[i] + ",  " + stringSpeed
                        + String.format(" = %1.5fs s", numericSPD);
                Log.d(TAG, logS);
                Log.d(TAG, "*** executed in ms: " + (System.currentTimeMillis() - elapsed));
                return spdA[i];
            } else {
                // if number is 0, no calculation allowed (division)
                if (numericSPD > 0) {
                    // else treat as a ratio so 2 and 4 would be same difference as 4 and 8 which is ratio of 2
                    if ((Math.max(numericSPD, spd) / Math.min(spd, numericSPD)) < (Math
                            .max(numericSPDbestValue, spd) / Math.min(spd,
                            numericSPDbestValue))) {
                        // Worked example: spd 1/60 (0.01667) against 1/50 (ratio 1.2) and 1/80
                        // (ratio 1.33) keeps 1/50; the starting best of 1000 gives a ratio near
                        // 60000, so the first positive entry always replaces it, and with strict
                        // less-than a tie keeps the earlier entry.
                        DevicePropertyValue = spdA[i];
                        Log.d(TAG, "*** good value: " + spdA[i] + ",  " + stringSpeed
                                    + String.format(" = %1.5fs s", numericSPD));
                        numericSPDbestValue = numericSPD;
                    }
                }
            }
        }
        Log.d(TAG, "*** DevicePropTable: " + camera.getPropertyDesc(EosCamera.EOS_SHUTTER_SPEED).toString());
        Log.d(TAG, "*** best value: " + DevicePropertyValue
                + String.format("  %1.5fs s", numericSPDbestValue));
        Log.d(TAG, "*** executed in ms: " + (System.currentTimeMillis() - elapsed));
        // Returns 0 when no entry parsed to a positive number.
        return DevicePropertyValue;
    }

	/** show device info */
	private void dispDevice(Camera camera) {
		// With a camera, tv2 gets name, ids, vendor tag and USB data, tv3 the USB class data and
		// state, tv4 four current settings and tv5 is cleared; without one, all views are cleared
		// and an error is shown.
		if (camera != null) {
			String productId = String.valueOf(camera.getConnection().getProductId());
			tv2.setText("Name:      " + camera.getDeviceName() + "\n"
					+ "ProductID: "+productId+"\nVendorID:  " + camera.getConnection().getVendorId());
			if (camera instanceof EosCamera)
				tv2.append(" (CANON)");
			if (camera instanceof NikonCamera)
				tv2.append(" (NIKON)");
			tv3.setText("");

			// show device properties:
			UsbDevice usbd = Camera.device;
			if (usbd != null) {
				// getSerialNumber exists from Lollipop on and can throw SecurityException when the
				// app lacks access to the device; the exception is only printed so the rest of the
				// display still runs.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					try {
						if (usbd.getSerialNumber() != null)
							tv2.append("\nSerial No: " + usbd.getSerialNumber());
					} catch (java.lang.SecurityException e) {
						Log.d(TAG, "**  Security Exception, try reconnection");
						e.printStackTrace();
					} catch (Exception e) {
						Log.d(TAG, "**  other Exception");
						e.printStackTrace();
					}
				}
				tv2.append("\nUSB device: " + usbd.getDeviceName());
				tv3.setText("Protocol: " + usbd.getDeviceProtocol() + ", Class: "
						+ usbd.getDeviceClass() + ", Subclass: "
						+ usbd.getDeviceSubclass());
				tv3.append("\n");
			} else {
				Log.d(TAG, "Device = null!");
			}
			tv3.append("Camera.State: " + camera.getState() + ", ");
			tv3.append("Session open: " + camera.isSessionOpen());
			// Properties are read only while a PTP session is open.
			if (camera.isSessionOpen()) {
				tv4.setText("\n" + getPropertyString(camera, Camera.SHUTTER_SPEED));
				tv4.append("  " + getPropertyString(camera, Camera.APERTURE_VALUE));
				tv4.append("  ISO " + getPropertyString(camera, Camera.ISO_SPEED));
				tv4.append("  " + getPropertyString(camera, Camera.SHOOTING_MODE));
			}
			tv5.setText("");
		} else {
			clearTV();
			tv2.setText("Error, not connected");
		}
		// After the first display, clearTV also clears tv6, dropping the log path and version text
		// set in onCreate.
		firstCall = false;
	}

	public void clearTV() {
		tv1.setText("");
		tv2.setText("");
		tv3.setText("");
		tv4.setText("");
		tv5.setText("");
		// On the first call tv6 keeps the log file and version text written in onCreate.
		if (!firstCall)
			tv6.setText("");
	}

	/**
	 * Dispatches by view id: button1 shows device data or re-initializes with the current intent,
	 * button2 shows device info and saves it, button3 releases the shutter, button5 runs bulb,
	 * button6 toggles live view, and the setting buttons go to handleClick.
	 */
	public void onClick(View v) {
		infoText.setText("");
		Log.d(TAG, "** Button click **");
		switch (v.getId()) {
			case R.id.button1:
				clearTV();
				if (camera != null) {
					dispDevice(camera);
				} else {
					ptp.initialize(this, getIntent());
				}
				break;
			case R.id.button2: {
				clearTV();
				if (!checkConnection()) {
					tv2.setText("Error, not connected");
					break;
				} else {
					// The same device info is also appended to the log file, followed by a finish
					// marker line.
					tv2.setText(camera.getDeviceInfo());
					tv2.setText(camera.getDeviceInfo());
					saveLog(camera.getDeviceInfo());
					saveLog("\n*** Finished *** \n");
				}
				break;
			}
			case R.id.button5: {
				infoText.setText("");
				// tv5 is cleared only on the start press, so the stop text is appended after the
				// start text.
				if (!bulbRunning) {
					tv5.setText("");
				}
				Log.d(TAG, "** Bulb pressed, Bulb running: " + bulbRunning);
				try {
					// A second press ends the exposure by clearing the flag and releasing the
					// shutter again.
					if (bulbRunning) {
						bulbRunning = false;
						Log.d(TAG, "** Bulb pressed, Stop Bulb, ReleaseShutter");
						releaseShutter();
						log(MSG_SHOW_TV5, " stopped.");
					} else {
						log(MSG_SHOW_TV5, "Start Bulb ...");
						Log.d(TAG, "** bulbSupported: " + false);
						// When the current speed is not bulb, the shutter speed is set to bulb before
						// the release.
						if (!camera.isBulbCurrentShutterSpeed()) {
							Log.d(TAG, "** Bulb pressed, Set EOS_SHUTTER_SPEED_BULB");
							camera.setProperty(Camera.SHUTTER_SPEED, EosCamera.SHUTTER_SPEED_BULB);
						}
						// The flag is set before the release so a press during the exposure is
						// taken as stop; any exception resets it and shows the error in tv5.
						bulbRunning = true;
						releaseShutter();
						Log.d(TAG, "** Bulb started");
					}
				} catch (Exception e) {
					bulbRunning = false;
					log(MSG_SHOW_TV5, " Error: " + e);
				}
				break;
			} 
			case R.id.button3:
				clearTV();
				tv1.setText("Release shutter");
				if (camera == null) {
					tv1.setText("Error: no Device connected!");
					break;
				}
				tv2.setText("Starting Thread");
				releaseShutter();
				break;
			case R.id.button6:
				if(camera != null) {
					// The flag flips before the call, so the next press sends the opposite state.
					liveView = !liveView;
					camera.setLiveView(liveView);
				}
				break;
			case R.id.apertBtn:
			case R.id.ISOBtn:
			case R.id.expBtn:
			case R.id.spdBtn:
			case R.id.qualBtn:
				handleClick(v);
				break;
		}
	}

	/**
	 * Each setting is parsed from editText1; invalid text is replaced by an example and a hint,
	 * and nothing is sent to the camera.
	 */
	private void handleClick(View view) {
		int viewId = view.getId();
		switch (viewId) {
			case R.id.apertBtn:
				tv1.setText("Aperture pressed");
				tv5.setText("");
				infoText.setText("");
				// getNumeric gives 0 for empty or unparseable text, so aperture needs a value
				// above zero.
				if (getNumeric(editText1) <= 0) { // if no value entered
					editText1.setText("5.6");
					infoText.setText("Suitable values example (f stop number expected):\n5.6, 8, 11");
					break;
				}
				PtpSettings.setAperture(camera, getNumeric(editText1));
				dispDevice(camera);
				break;
			case R.id.spdBtn:
				infoText.setText("");
				tv1.setText("Exposure time pressed");
				tv5.setText("");
				if (getNumeric(editText1) <= 0) { // if no value entered
					editText1.setText("1/60");
					infoText.setText("Suitable values example (Seconds expected):\n1/60, 8, 0.001, 1/1000");
					break;
				}
				// Fractions are parsed, so "1/60" is sent as 0.016666.
				PtpSettings.setShutterSpeed(camera, getNumeric(editText1));
				dispDevice(camera);
				break;

			case R.id.expBtn:
				tv1.setText("Exposure correction pressed");
				tv2.setText("Starting thread.");
				tv5.setText("");
				infoText.setText("");
				// Values up to 5 stops either way pass; an empty field parses to 0 and is sent as
				// no correction.
				if (Math.abs(getNumeric(editText1)) > 5) {
					editText1.setText("-1");
					infoText.setText("Suitable values example:\n-2, -1.5, -1, 0, 1, 2");
					break;
				}
				PtpSettings.setExposure(camera, getNumeric(editText1));
				dispDevice(camera);
				break;
			case R.id.ISOBtn:
				tv1.setText("ISO pressed");
				tv2.setText("Starting thread.");
				tv5.setText("");
				infoText.setText("");
				// Only negative values are rejected; "Auto" parses to 0 and is sent as 0.
				if (getNumeric(editText1) < 0) {
					editText1.setText("100");
					infoText.setText("Suitable values example (ISO number expected):\nAuto, 100, 200, 1600");
					break;
				}
				PtpSettings.setISO(camera, getNumeric(editText1));
				dispDevice(camera);
				break;

			case R.id.qualBtn:
				Log.d(TAG, "** Quality button pressed");
				// An empty entry gets the example and the hint, and nothing is sent to the camera.
				if (editText1.getText().toString().trim().equals("")) {
					editText1.setText("mFine");
					infoText.setText("Suitable values example:\nRAW, S, MF, MFine, LNormal");
					break;
				}
				// Quality is passed as the raw text, without numeric parsing.
				PtpSettings.setQuality(camera, editText1.getText().toString());
				break;
		}
	}

	/**
	 * Only requests a capture; the result tells whether a camera was present, not whether the
	 * picture was taken.
	 */
	public boolean releaseShutter () {
		UsbLogger.log(TAG, "Starting releaseShutter");
		if (camera != null) {
			camera.capture();
		}
		return camera != null;
	}

	/**
	 * Parses a number out of free text, returning 0 when no number can be read.
	 */
	public static double getNumeric(String spdStr) {
		// special handling for fractions, return as numerical value:
		if (spdStr.contains("/")) {
			// Splits at the first slash and parses both sides recursively, so "1/2/4" becomes 1 /
			// (2/4) = 2.
			String spdStr2 = spdStr.substring(0, spdStr.indexOf("/"));
			double div1 = getNumeric(spdStr2);
			spdStr2 = spdStr.substring(spdStr.indexOf("/") + 1);
			double div2 = getNumeric(spdStr2);
			// A zero or unreadable divisor returns the numerator alone, so "5/0" gives 5.
			return (div2 != 0) ? div1 / div2 : div1;
		}
		// Every character except digits, dot, comma, plus and minus becomes a space, so "ISO 200"
		// becomes "200".
		String spdS = spdStr.replaceAll("[^\\d.,+-]", " ").trim();
		// Only the first number is kept, so "+1,5 EV" gives "+1,5", then "1.5" after the next two
		// replacements.
		spdS = spdS.contains(" ") ? spdS.substring(0, spdS.indexOf(" ")) : spdS;
		spdS = spdS.replace(",", ".");
		spdS = spdS.replace("+", "");
		// Empty text, as from "Auto", fails to parse and gives 0.
		try {
			return Double.valueOf(spdS);
		} catch (Throwable t) {
			return 0;
		}
	}

	/**
	 * Reads the view's current text and parses it with the String overload.
	 */
	public static double getNumeric(TextView tv) {
		String spdStr = tv.getText().toString();
		return getNumeric (spdStr);
	}

	/**
	 * False without a camera, after posting a note to tv2, and also when the camera has no
	 * connection.
	 */
	public boolean checkConnection() {
		if (camera == null) {
			log("NO DEVICE OPENED");
			return false;
		} else {
			if(camera.getConnection() ==null) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Logs the start and reports only whether a camera is present.
	 */
	public boolean test() {
		UsbLogger.log(TAG,"Starting Test");
		if(camera == null) {
			return false;
		}
		return true;
	}

	/**
	 * File names that onCreate appends to the writable directory; logfileName is null until
	 * onCreate has run.
	 */
	public static final String LOGFILE_NAME0 = "USBCameraLog.txt";
	public static final String USB_LOGFILENAME0 = "PtpLibLog.txt";
	public static String logfileName;

	/**
	 * Opens the file in append mode on every call and writes one line of timestamp, semicolon and
	 * text; IOException is only printed.
	 */
	public void saveLog(String str) {
		try {
			File file1 = new File(logfileName);
			FileWriter out = new FileWriter(file1, true);

			// Write a string to a file:
			String timeStamp = (new SimpleDateFormat("yyyy-MM-dd  HH:mm:ss.SSSS"))
					.format(new Date());
			// The finally block closes the writer even when the write fails.
			try {
				out.write(timeStamp + ";" + str + "\n");
			} finally {
				out.close();
			}
			Log.d(TAG, "Logfile: " + timeStamp + ";" + str);
			// The same text also goes to Logcat and to the UsbLogger file.
			UsbLogger.logInFile(str);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/** logs to TextView 2 */
	void log(String aString) {
		// The text is posted to myHandler, so it is appended later on the handler's thread and can
		// be sent from other threads.
		Message msgLog = new Message();
		msgLog.what = MSG_SHOW_TV2;
		msgLog.obj = aString;
		myHandler.sendMessage(msgLog);
	}

	/** logs to the TextView selected by msgType */
	void log(int msgType, String text) {
		// msgType picks the target view; a code myHandler does not handle is dropped.
		Message msgLog = new Message();
		msgLog.what = msgType;
		msgLog.obj = text;
		myHandler.sendMessage(msgLog);
	}

	/** Handler for fixed TextViews */
	Handler myHandler = new Handler() {
		@Override
		public void handleMessage(Message msgUpdateGUI) {
			// Created on the main thread as a field initializer, so these updates run on the UI
			// thread in posting order.
			switch (msgUpdateGUI.what) { // Switch on messageId
			case MSG_SHOW_TV2:
				tv2.append((String) msgUpdateGUI.obj);
				break;
			case MSG_SHOW_TV3:
				tv3.append((String) msgUpdateGUI.obj);
				break;
			case MSG_SHOW_TV4:
				tv4.append((String) msgUpdateGUI.obj);
				break;
			case MSG_SHOW_TV5:
				tv5.append((String) msgUpdateGUI.obj);
				break;
			// Uses the current camera for title, status and display.
			case MSG_CONNECTED:
				setTitle(getString(R.string.app_name) + " - connected " + camera.getDeviceName());
				tv1.setText("connected to " + camera.getDeviceName());
				dispDevice(camera);
				UsbLogger.log(TAG, "****    connected to " + camera.getDeviceName());
				break;
			case MSG_DISCONNECTED:
				setTitle(getString(R.string.app_name) + " - disconnected");
				UsbLogger.log(TAG, "****   disconnected");
				tv1.setText("Device detached");
				break;
			case MSG_SHOW_TV6:
				tv6.append((String) msgUpdateGUI.obj);
				break;
			}
		}
	};

	/** Runnable that acts according to the name of the current thread */
	final Runnable r = new Runnable() {
		@Override
		public void run() {
			// A shutter thread releases at once; the setting threads only check the connection and
			// return early without one.
			try {
				Log.d(TAG, "running thread " + thread.getName());
				if (thread.getName().equals(THREAD_SHUTTER)) {
					releaseShutter();
				}
				if (thread.getName().equals(THREAD_SPD))
					if (!checkConnection())
						return;
				if (thread.getName().equals(THREAD_AP))
					if (!checkConnection())
						return;
				if (thread.getName().equals(THREAD_ISO))
					if (!checkConnection())
						return;
				if (thread.getName().equals(THREAD_EXP))
					if (!checkConnection())
						return;
				if (thread.getName().equals(THREAD_QUAL))
					if (!checkConnection())
						return;
			} catch (Exception e) {
				e.printStackTrace();
			}
			// For a bulb thread only the flag and the tv5 text change; no release is requested
			// here.
			if (thread.getName().equals(THREAD_BULB)) {
				try {
					if (bulbRunning) {
						bulbRunning = false;
						log(MSG_SHOW_TV5, " stopped.");
					} else
						log(MSG_SHOW_TV5, "Start Bulb ...");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	};


	/****************************************************************************************/
	/* Handle Camera Events */
	/****************************************************************************************/

	@Override
	public void onCameraStarted(Camera camera) {
		// Stored first so that every later action and display uses the new camera.
		this.camera = camera;
		if (AppConfig.LOG)
		Log.i(TAG,"** MainActivity.onCameraStarted: camera started" + (camera != null 
				? ", " + camera.getDeviceName()
				+ ", Camera.State: "+ camera.getState() + ", " + "Session open: "+ camera.isSessionOpen() : ""));
		// The USB device name is added to the log only when the USB service holds a device.
		String devName = ptp != null && PtpUsbService.usbDevice != null ? "  " + PtpUsbService.usbDevice.getDeviceName() : "";
		UsbLogger.log(TAG, "**  onCameraStarted:  connected to " + camera.getDeviceName() + devName);
		setTitle(getString(R.string.app_name) + " -> " + camera.getDeviceName());
		tv1.setText("connected to " + camera.getDeviceName());
		dispDevice(camera);
	}

	@Override
	public void onCameraStopped(Camera camera) {
		setTitle(getString(R.string.app_name) + " - disconnected");
		tv2.setText("Camera Stopped");
		UsbLogger.log(TAG, "** onCameraStopped: disconnected");
		tv1.setText("Device detached");
		// Cleared last, after the views are updated, so later actions see no camera.
		this.camera = null;
	}

	@Override
	public void onNoCameraFound() {
		// Keeps showing the state of a camera still held from an earlier connection.
		clearTV();
		tv2.setText("No Camera Found");
		setTitle(getString(R.string.app_name) + " - disconnected");
		tv3.setText("");
		if(camera != null) {
			tv3.append("Camera.State: " + camera.getState() + ", ");
			tv3.append("Session open: " + camera.isSessionOpen());
		}
		UsbLogger.log(TAG, "** onNoCameraFound");
	}

	@Override
	public void onError(String errorMsg) {
		Log.d(TAG, "** onError: " + errorMsg);
		tv3.setText("");
		if(camera != null) {
				tv3.append("Camera.State: " + camera.getState() + ", ");
				tv3.append("Session open: " + camera.isSessionOpen());
		}
		// When device info cannot be read and no camera is held, the message is replaced; for
		// example "GetDeviceInfo failed" with no camera shows "PtpCamera Error:" followed by the
		// in-use hint in tv5.
		if (errorMsg.contains("GetDeviceInfo")
				|| errorMsg.contains("Couldn't read device information")) {
			try {
				if(camera != null) {
					Log.d(TAG, "Error GetDeviceInfo, Camera state: " + camera.getState());
				} else { // camera not present for reuse, used by another app?
					Log.d(TAG, "Error GetDeviceInfo, connection already used by another app?");
					errorMsg = "\nConnection already in use by another app?\n";
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		tv5.setText("PtpCamera Error: " + errorMsg);
		UsbLogger.log(TAG, "PtpCamera Error: " + errorMsg);
	}

	@Override
	public void onPropertyChanged(int property, int value) {
		// Logs the new value as named text, then refreshes the whole display.
		Log.d(TAG, "* onPropertyChanged "+PtpPropertyHelper.showProperty((PtpCamera) camera, property, value));
		dispDevice(camera);
	}

	@Override
	public void onPropertyStateChanged(int property, boolean isActive) {
		Log.d(TAG, "* onPropertyStateChanged");
		dispDevice(camera);
	}

	@Override
	public void onPropertyDescChanged(int propCode, int[] newDesc) {
		Log.d(TAG, "* onPropertyDescChanged: " + PtpPropertyHelper.virtualPropertyToString(propCode) + ": "+ Arrays.toString(newDesc));
		// Passes the new table of allowed values to PtpSettings before refreshing the display.
		PtpSettings.fillPropertyMap(camera,propCode,newDesc);
		dispDevice(camera);
	}

	@Override
	public void onLiveViewStarted() {
		Log.d(TAG, "** onLiveViewStarted");
	}

	@Override
	public void onLiveViewData(LiveViewData liveViewData) {
		// Live view events and captured pictures are only logged.
		Log.d(TAG, "** onLiveViewData");
	}

	@Override
	public void onLiveViewStopped() {
		Log.d(TAG, "** onLiveViewStopped");
	}

	@Override
	public void onCapturedPictureReceived(int objectHandle, String filename, Bitmap thumbnail, Bitmap image) {
		Log.d(TAG, "** onCapturedPictureReceived: "+filename);
	}

	@Override
	public void onObjectAdded(int objectHandle, int objectFormat) {


	}

	@Override
	public void onFocusStarted() {}

	@Override
	public void onFocusEnded(boolean hasFocused) {}

	@Override
	public void onFocusPointsChanged() {}

	// BULB

	@Override
	public void onBulbStarted() {
		Log.d(TAG, "** onBulbStarted");
	}

	@Override
	public void onBulbExposureTime(int exposureTime) {
		// Logs the device name and the reported exposure time, padded to three characters.
		Log.d(TAG, String.format("** %s Bulb: %3d;", camera.getDeviceName(), exposureTime));
	}

	@Override
	public void onBulbStopped() {
		Log.d(TAG, "** onBulbStopped");
	}

}
