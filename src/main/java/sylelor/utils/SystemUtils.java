/*
 * Static Android helpers gathered in one class that extends SysUtils: keyboard and screen queries,
 * pixel/dp/sp conversion, action bar styling and padding, finding and starting other apps, one
 * shared progress dialog, picking a writable storage directory, storing doubles in
 * SharedPreferences, and locale switching. Most methods stand alone and take a Context or Activity
 * on each call. Shared state lives in public static fields: actionBarPadding is cached in memory
 * and in the "app_prefs" preferences, progressDialog is shared by showHourglass and stopHourglass,
 * and writeableDir with writeChecked is filled by checkSD and read by getWriteableDir.
 * launchApp(String) chains findAppByName into launchApp(ActivityInfo), and checkSD probes
 * candidate directories through checkWriteAccess, which writes and removes a test file with
 * saveString and deleteFile from SysUtils.
 */
package sylelor.utils;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import java.io.File;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class SystemUtils extends SysUtils {
	public static String TAG = "SystemUtils";
	final public static String TEST_FILE_NAME = "test.storage.csv";
	final public static String TEST_PHOTO_NAME = "test.storage.jpg";
	public static String SYLELOR_DIR = "/.com.sylelor/";
	/**
	 * Computed once when the class loads, as the external storage root plus SYLELOR_DIR, so it
	 * ends with a slash and callers can append file names directly.
	 */
	public static String SYLELOR_SD_SPACE = Environment.getExternalStorageDirectory().getAbsolutePath()
			+ SYLELOR_DIR;
	/**
	 * ARGB values; the leading 0xff alpha makes both colors fully opaque.
	 */
	public final static int ACTION_BAR_COLOR = 0xff293d53;
	public final static int ACTION_BAR_ASTRO_RED = 0xff440808;

	/**
	 * Can be used to hide the keyboard.
	 * @param activity
	 */
	public static void hideKeyboard(Activity activity) {
		InputMethodManager inputManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (inputManager != null) {
			try {
				// getCurrentFocus returns null when nothing has focus, and the resulting exception
				// is swallowed by the catch below.
				inputManager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(),
						InputMethodManager.HIDE_NOT_ALWAYS);
			} catch (Exception e) {
				// no focus at the moment
			}
		}
		try {
			// Also sets the window's soft input mode, so the keyboard stays hidden even when there
			// was no focused view to hide it from.
			activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		} catch (Exception e) {
			// no focus at the moment
		}
	}

	/**
	 * Can be used to show the keyboard.
	 * @param activity
	 * @param view
	 */
	public static void showKeyboard(Activity activity, final View view) {
		InputMethodManager inputManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (inputManager != null) {
			// The view takes focus first, because the input method shows the keyboard for the
			// focused view.
			view.requestFocus();
			inputManager.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
		}
	}

	public static int getMinScreenSize(Context context) {
		Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);
		// Independent of rotation: a 1080x1920 screen returns 1080 in both portrait and landscape.
		return Math.min(metrics.widthPixels, metrics.heightPixels);
	}

	public static boolean isOrientationPortrait(Context context) {
		Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);
		// A square screen (width equal to height) counts as not portrait.
		if (metrics.widthPixels < metrics.heightPixels)
			return true;
		else
			return false;
	}

	/**
	 * Get the display density.
	 * @param context
	 *            the context.
	 * @return
	 */
	public static double getDisplayDensity(Context context) {
		return context.getResources().getDisplayMetrics().density;
	}

	/**
	 * Get the battery temperature.
	 * @param context
	 *            the context.
	 * @return
	 */
	public static double getBatteryTemperature(Context context) {
		// Passing a null receiver registers nothing and just returns the last sticky
		// ACTION_BATTERY_CHANGED broadcast.
		Intent intent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		int temp = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0);
		// The extra is in tenths of a degree Celsius, so 315 becomes 31.5; a missing extra yields
		// 0.0.
		return (double) temp / 10;
	}

	/**
	 * Can be used to find if an implicit intent is installed and known by the system.
	 * @param context
	 *            the context.
	 * @param action
	 *            the intent to check.
	 * @return true if the action is known, else false.
	 */
	public static boolean isIntentAvailable(Context context, String action) {
		final PackageManager packageManager = context.getPackageManager();
		final Intent intent = new Intent(action);
		// MATCH_DEFAULT_ONLY keeps only activities that accept CATEGORY_DEFAULT, the ones an
		// implicit startActivity with this action could reach.
		List<ResolveInfo> resolveInfo = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
		if (resolveInfo.size() > 0) {
			return true;
		}
		return false;
	}

	/**
	 * Find installed app, based on string.
	 * @param appName
	 *            the name, or part of the name of the required app.
	 * @param context
	 *            the applications context.
	 * @return the activity info.
	 */
	public static ActivityInfo findAppByName(String appName, Context context) {
		// Tries three passes, each stopping at the first hit: exact label match, case-insensitive
		// label match, then the activity class name containing appName ignoring case.
		PackageManager packageManager = context.getPackageManager();

		Intent appStartIntent = new Intent(Intent.ACTION_MAIN, null);
		appStartIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		int index = -1;
		int found = 0;

		List<ResolveInfo> availableActivities = packageManager.queryIntentActivities(appStartIntent, 0);

		// index starts at -1 so the first pass checks entry 0; the loop ends on a match with index
		// left on the matching entry, or after the last entry.
		do {
			index++;
			if (availableActivities.get(index).loadLabel(packageManager).equals(appName)) {
				found++;
			}
		} while ((index < availableActivities.size() - 1) && found <= 0);

		if (found == 0) {
			// Reset so the next pass scans again from entry 0.
			index = -1;
			do {
				index++;
				if (availableActivities.get(index).loadLabel(packageManager).toString().toLowerCase()
						.equals(appName.toLowerCase())) {
					found++;
				}
			} while ((index < availableActivities.size() - 1) && found <= 0);
		}

		if (found == 0) {
			index = -1;
			do {
				index++;
				// activityInfo.name is the fully qualified class name, so "main" matches an
				// activity named com.example.MainActivity.
				if (availableActivities.get(index).activityInfo.name.toLowerCase()
						.contains(appName.toLowerCase())) {
					found++;
				}
			} while ((index < availableActivities.size() - 1) && found <= 0);
		}

		// found > 0 only when a pass stopped on a match, so index points at that entry.
		if (found > 0)
			return availableActivities.get(index).activityInfo;

		return null;
	}

	public static float pxToSp(Context context, Float px) {
		// scaledDensity includes the user's font scale; at density 3.0 and font scale 1.0, 48 px
		// gives 16 sp.
		float screenDensity = context.getResources().getDisplayMetrics().scaledDensity;
		return px / screenDensity;
	}

	public static float pxToDp(float px, Context context) {
		// densityDpi / 160 is the dp scale; at 480 dpi the factor is 3.0, so 300 px gives 100 dp.
		return px / ((float) context.getResources().getDisplayMetrics().densityDpi / DisplayMetrics.DENSITY_DEFAULT);
	}

	public static int dpToPx(float dp, Context context) {
		// The cast truncates: 10.5 dp at 240 dpi (factor 1.5) is 15.75, returned as 15.
		return (int) (dp * ((float) context.getResources().getDisplayMetrics().densityDpi / DisplayMetrics.DENSITY_DEFAULT));
	}

	public static void configureActionBar(Activity activity) {
		// Uses the default dark blue ACTION_BAR_COLOR.
		configureActionBar(activity, ACTION_BAR_COLOR);
	}

	public static void configureActionBar(Activity activity, int color) {
		try {
			ActionBar actionBar = activity.getActionBar();
			actionBar.setBackgroundDrawable(new ColorDrawable(color));
			// setDisplayOptions(int) replaces all display options, so only home and title remain
			// enabled.
			actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_TITLE);

			// Falls back from the activity logo to the activity icon, then the application logo,
			// then the application icon; a NameNotFoundException from the lookups ends in the
			// catch below.
			Drawable icon = activity.getPackageManager().getActivityLogo(activity.getComponentName());

			if (icon == null)
				icon = activity.getPackageManager().getActivityIcon(activity.getComponentName());

			if (icon == null)
				icon = activity.getPackageManager().getApplicationLogo(activity.getApplicationInfo());

			if (icon == null)
				icon = activity.getPackageManager().getApplicationIcon(activity.getApplicationInfo());

			if (icon != null)
				activity.getActionBar().setIcon(icon);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 0 means the action bar height is not known yet; a positive value is the cached height in
	 * pixels.
	 */
	public static int actionBarPadding = 0;

	public static void setActionBarPadding(Activity activity) {
		if (activity != null) {
			SharedPreferences prefs = activity.getSharedPreferences("app_prefs", Context.MODE_PRIVATE);

			// Only acts on API 35 and later, giving the content view's first child top padding
			// equal to the action bar height so content starts below the bar.
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.VANILLA_ICE_CREAM) {
				ViewGroup contentView = activity.findViewById(android.R.id.content);
				View view = contentView.getChildAt(0);
				if (view == null) {
					Log.d(TAG, "setActionBarPadding Content View == null!");
					return;
				}
				Log.d(TAG, "setActionBarPadding 1 Height: " + actionBarPadding);
				// The in-memory value is checked before the stored one, so the preference is read
				// at most until a height is known.
				if (actionBarPadding == 0) {
					actionBarPadding = prefs.getInt("actionBarPadding", 0);
				}
				Log.d(TAG, "setActionBarPadding 2 Height: " + actionBarPadding);
				if (actionBarPadding > 0) {
					// Header height > 0 then it is cached.
					view.setPadding(
							view.getPaddingLeft(),
							actionBarPadding,
							view.getPaddingRight(),
							view.getPaddingBottom()
					);
					return;
				}
				// The action bar reports height 0 until laid out, so a background thread polls
				// every 50 ms for up to 10 seconds (about 200 polls).
				Thread thread = new Thread(() -> {
					long timestamp = System.currentTimeMillis();
					int height = 0;
					while (height <= 0 && System.currentTimeMillis() - timestamp < 10000) {
						if (activity.getActionBar() != null) {
							height = activity.getActionBar().getHeight();
							Log.d(TAG, "setActionBarPadding Thread, Height: " + height);
						}
						try {
							Thread.sleep(50);
						} catch (InterruptedException e) {
							e.printStackTrace();
							return;
						}
					}
					// On timeout nothing is cached or stored, so the next call polls again.
					if (height == 0) {
						Log.d(TAG, "setActionBarPadding Thread Timeout");
						return;
					}
					actionBarPadding = height;
					// Padding must be changed on the UI thread; the height is also saved so later
					// launches skip polling.
					activity.runOnUiThread(() -> {
						view.setPadding(
								view.getPaddingLeft(),
								actionBarPadding,
								view.getPaddingRight(),
								view.getPaddingBottom()
						);
						prefs.edit().putInt("actionBarPadding", actionBarPadding).apply();
					});
				});
				thread.start();
			}
		}
	}

	public static void launchApp(ActivityInfo ai, Context context) {
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		// NEW_TASK lets a non-Activity context start the activity; RESET_TASK_IF_NEEDED brings an
		// existing task forward as a launcher would.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

		// An explicit component targets exactly the found activity instead of resolving the intent
		// again.
		final ComponentName cn = new ComponentName(ai.applicationInfo.packageName, ai.name);
		intent.setComponent(cn);
		context.startActivity(intent);
	}

	/**
	 * Find app based on app name, system is trying to launch the app.
	 * @param appName
	 *            the name, or part of the name of the required app.
	 * @param context
	 *            the applications context.
	 * @return if app is found and started, the method returns true, else false.
	 */
	public static boolean launchApp(String appName, Context context) {
		// Returns false only when no match is found; an exception from startActivity propagates to
		// the caller.
		ActivityInfo ai = findAppByName(appName, context);
		if (ai != null) {
			launchApp(ai, context);
			return true;
		}
		return false;
	}

	/**
	 * Launch the browser with a given url.
	 * @param context
	 * @param url
	 *            the url to open in the browser.
	 */
	public static void lauchBrowser(Context context, String url) {
		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		try {
			// ActivityNotFoundException, thrown when no app handles the URL, is caught and
			// printed.
			context.startActivity(browserIntent);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static String getPrivateDir(Context context) {
		// Trailing slash added so callers can append file names.
		return context.getFilesDir().getPath() + "/";
	}

	/**
	 * Get the build date of the application.
	 * @param info
	 *            the application to get the info from.
	 * @return the build date.
	 */
	public static long getBuildMillis(ApplicationInfo info) {
		long time = 0;
		try {
			// The modification time stored for the classes.dex entry in the installed APK serves
			// as the build time; any failure leaves 0.
			ZipFile zf = new ZipFile(info.sourceDir);
			ZipEntry ze = zf.getEntry("classes.dex");
			time = ze.getTime();
			zf.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return time;
	}

	/**
	 * One dialog shared by the whole app; showHourglass and stopHourglass keep at most one shown
	 * at a time.
	 */
	public static ProgressDialog progressDialog = null;

	public static void showHourglass(Context context, String message) {
		// A call while a dialog is already held is ignored, and its message is not updated.
		if (progressDialog == null && context != null) {
			try {
				progressDialog = new ProgressDialog(context);
				progressDialog.setMessage(message);
				progressDialog.show();
			} catch (WindowManager.BadTokenException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public static void stopHourglass() {
		try {
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
		}
		catch (Exception e) {
		}
		finally {
			// The field is cleared even if nothing was showing or dismiss failed, so the next
			// showHourglass can create a new dialog.
			progressDialog = null;
		}
	}

	public static boolean isBeta(Context context) {
		try {
			String version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
			version = version.toLowerCase();
			// A versionName such as "1.2-Beta" gives true; any exception, including a null
			// versionName, gives false.
			return (version.contains("beta") || version.contains("debug"));
		} catch (Exception e) {
			return false;
		}
	}

	public static void makeMenuIconsVisible(Menu menu) {
		// Set icon visible of the options menu.
		if (menu != null) {
			// Only the menu implementation class named MenuBuilder is handled; its non-public
			// setOptionalIconsVisible(boolean) is called by reflection, and other menu types are
			// left as they are.
			if (menu.getClass().getSimpleName().equals("MenuBuilder")) {
				try {
					Method m = menu.getClass().getDeclaredMethod("setOptionalIconsVisible", Boolean.TYPE);
					m.setAccessible(true);
					m.invoke(menu, true);
				} catch (NoSuchMethodException e) {
					Log.d(TAG, "onMenuOpened", e);
				} catch (Exception e) {
					Log.d(TAG, "onMenuOpened", e);
				}
			}
		}
	}

	public static boolean checkWriteAccess(Context context, String path, boolean overwrite) {
		String testFileName;
		boolean verified = false;
		// Ensures a trailing slash before the test file name is appended.
		if (!path.endsWith("/")) {
			path = path + "/";
		}
		testFileName = path + TEST_FILE_NAME;
		// Picture and camera folders get the .jpg test name, e.g. ".../DCIM/Camera/" uses
		// test.storage.jpg instead of the .csv name.
		if ((path.toUpperCase().contains("DCIM"))
				|| (path.toLowerCase().contains("picture"))
				|| (path.toLowerCase().contains("camera"))) {
			testFileName = path + TEST_PHOTO_NAME;
		}
		// overwrite is passed straight to saveString; the test file is deleted only when the write
		// reported success.
		verified = saveString("Testfile, delete this file.", testFileName, overwrite);
		if (verified) {
			Log.d(TAG, "checkWriteAccess: " + path + "  verified: " + verified);
			deleteFile(testFileName);
			return verified;
		}
		return verified;
	}

	/**
	 * Holds the default until checkSD picks a directory.
	 */
	public static String writeableDir = SYLELOR_SD_SPACE;

	public static boolean checkSD(Context context) {
		return checkSD(context, false);
	}

	/**
	 * Check if we can write to SD card and select the first writeable directory.
	 * @param context
	 *            the context for the current application.
	 * @param preferAppDir
	 * 			  prefer to put the app private folder on external storage.
	 * @return always false.
	 */
	public static boolean checkSD(Context context, boolean preferAppDir) {
		// Candidates in order: the app's external files dir when preferAppDir is set and it is
		// available, otherwise SYLELOR_SD_SPACE; then Documents plus SYLELOR_DIR; then the app's
		// external files dir; finally the internal files dir, used even if its check fails.
		String writeDir = SYLELOR_SD_SPACE;
		// getExternalFilesDir is null while shared storage is unavailable.
		File appDir = preferAppDir ? context.getExternalFilesDir("") : null;
		if (appDir != null) {
			writeDir = appDir.getAbsolutePath() + "/";
		}
		if (checkWriteAccess(context, writeDir, false)) {
			writeableDir = writeDir;
			Log.d(TAG, "checkSD Public external " + writeableDir + "  verified: false");
		} else {
			writeDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Documents" + SYLELOR_DIR;
			// From KitKat the public Documents directory constant is used; before that the path is
			// built by hand from the storage root.
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
				writeDir = Environment
						.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).getAbsolutePath()
						+ SYLELOR_DIR;
			}
			if (checkWriteAccess(context, writeDir, false)) {
				writeableDir = writeDir;
				Log.d(TAG, "checkSD Public external documents " + writeableDir + "  verified: false");
			} else {
				File externalFilesDir = context.getExternalFilesDir("");
				writeDir = externalFilesDir == null ? null : externalFilesDir.getAbsolutePath() + "/";
				if (writeDir != null && checkWriteAccess(context, writeDir, false)) {
					writeableDir = writeDir;
					Log.d(TAG, "checkSD Private external " + writeableDir + "  verified: false");
				} else {
					writeableDir = getPrivateDir(context);
					Log.d(TAG, "checkSD Private internal " + writeableDir + "  verified: "
							+ checkWriteAccess(context, writeableDir, false));
				}
			}
		}
		// Marks the probe as done so getWriteableDir does not run it again.
		writeChecked = true;
		writeableIsVerified = false;
		return false;
	}

	public static boolean writeChecked = false;
	public static boolean writeableIsVerified = false;

	public static String getWriteableDir(Context c) {
		// The first call probes storage; later calls return the stored result.
		if (!writeChecked) {
			checkSD(c);
		}
		return writeableDir;
	}

	public static double getPrefsDouble(SharedPreferences pref, String key, double value) {
		// The raw bits of the double are stored as a long, so values like 0.1 round-trip exactly
		// instead of losing precision as a float.
		return Double.longBitsToDouble(pref.getLong(key, Double.doubleToRawLongBits(value)));
	}

	public static double getPrefsDoubleCompat(SharedPreferences pref, String key, double value) {
		double d = value;
		// Reads the old float under key only when no "<key>Double" entry exists yet; otherwise
		// reads the long bits, or returns value when neither key exists.
		if (!pref.contains(key + "Double") && pref.contains(key)) {
			d = pref.getFloat(key, (float)value);
		}
		else {
			d = Double.longBitsToDouble(pref.getLong(key + "Double", Double.doubleToRawLongBits(value)));
		}
		return d;
	}

	public static void putPrefsDouble(SharedPreferences.Editor edit, String key, double value) {
		edit.putLong(key, Double.doubleToRawLongBits(value));
	}
	public static void putPrefsDoubleCompat(SharedPreferences.Editor edit, String key, double value) {
		// Writes both forms, e.g. key "lat" stores the bits under "latDouble" and a float under
		// "lat", so readers of the float key keep working.
		edit.putLong(key + "Double", Double.doubleToRawLongBits(value));
		edit.putFloat(key, (float)(value));
	}

	public static String getApplicationName(Context context) {
		ApplicationInfo applicationInfo = context.getApplicationInfo();
		int stringId = applicationInfo.labelRes;
		// labelRes is 0 when the manifest label is a literal string rather than a resource.
		return stringId == 0 ? applicationInfo.nonLocalizedLabel.toString() : context.getString(stringId);
	}

	public static String getString(Context cx, String lang, int id) {
		// lang is a language code such as "de".
		Locale locale = new Locale(lang);
		return getString(cx, locale, id);
	}

	public static String getString(Context cx, Locale locale, int id) {
		// Temporarily switch the resources to the given locale to read the string.
		Resources resources = cx.getResources();
		// The shared Configuration object is changed and restored, so other reads on these
		// resources in between see the temporary locale.
		Configuration c = resources.getConfiguration();
		Locale old = c.locale;
		c.locale = locale;
		resources.updateConfiguration(c, null);

		String s = resources.getString(id);

		c.locale = old;
		resources.updateConfiguration(c, null);

		return s;
	}

	public static void setLocale(Context context, String lang) {
		Locale locale = new Locale(lang);
		// Also changes the JVM default locale, which affects number and date formatting across the
		// process.
		Locale.setDefault(locale);

		Resources resources = context.getResources();
		Configuration configuration = resources.getConfiguration();
		// From API 24, setLocale sets the locale list as well as the primary locale.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
			configuration.setLocale(locale);
		}
		else {
			configuration.locale = locale;
		}
		// The context's own resources are updated, as there is no new context to hand back.
		resources.updateConfiguration(configuration, resources.getDisplayMetrics());
	}

	// UI_MODE_TYPE_TELEVISION
	public static boolean checkIsTelevision(Context c) {
		// The mask keeps only the device type bits and drops the night-mode bits of uiMode.
		int mode = c.getResources().getConfiguration().uiMode & Configuration.UI_MODE_TYPE_MASK;
		return (mode == Configuration.UI_MODE_TYPE_TELEVISION);
	}
	public static void setupTvScreen(Activity a) {
		// Forces landscape mode on TV devices.
		if (checkIsTelevision(a)) {
			a.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
	}
}
