/*
 * Runs the Android helpers of SystemUtils under Robolectric against the shared application
 * context. SystemUtils keeps static state (writeableDir, writeChecked, actionBarPadding,
 * progressDialog), so dir captures the original directory and restore puts it back after each
 * test, stops any hourglass and deletes the directories that block planted. Storage tests steer
 * the fallback order by occupying the probe file names with directories, so that a candidate fails
 * its write probe. Other tests change qualifiers, preferences or the shadow package manager and
 * read results back through Robolectric shadows or reflection.
 */
package sylelor.utils;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.getField;
import static sylelor.utils.SystemUtils.*;

import android.app.*;
import android.content.*;
import android.content.pm.*;
import android.graphics.drawable.ColorDrawable;
import android.os.*;
import android.view.*;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import com.android.internal.view.menu.MenuBuilder;
import java.io.*;
import java.util.*;
import java.util.zip.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;

@RunWith(RobolectricTestRunner.class)
public class SystemUtilsTest {
	Application c = RuntimeEnvironment.getApplication();
	List<File> blocks = new ArrayList<>();
	/**
	 * Captured when the test instance is built, before any test changes the static field.
	 */
	String dir = writeableDir;

	@After public void restore() {
		blocks.forEach(File::delete);
		writeableDir = dir;
		writeChecked = false;
		stopHourglass();
		actionBarPadding = 0;
	}

	Activity act(View v) {
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		if (v != null) a.setContentView(v);
		return a;
	}

	/**
	 * Directories named like the probe file and the probe photo keep a write probe in d from
	 * creating its files, so d is rejected; blocks remembers them for cleanup in restore.
	 */
	void block(String d) {
		for (String n : new String[] {TEST_FILE_NAME, TEST_PHOTO_NAME}) {
			File f = new File(d, n);
			f.mkdirs();
			blocks.add(f);
		}
	}

	/**
	 * Registers a launcher activity in package "p" with this label and class name, so the lookup
	 * and launch helpers can find it.
	 */
	void app(String label, String name) {
		ResolveInfo r = new ResolveInfo();
		ActivityInfo i = r.activityInfo = new ActivityInfo();
		r.nonLocalizedLabel = label;
		i.name = name;
		i.applicationInfo = new ApplicationInfo();
		i.packageName = i.applicationInfo.packageName = "p";
		shadowOf(c.getPackageManager()).addResolveInfoForIntent(
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), r);
	}

	@Test public void storageChoice() {
		// With writeChecked false, getWriteableDir ignores the stored value and probes storage,
		// settling on SYLELOR_SD_SPACE and leaving no probe file behind.
		writeableDir = "x";
		assertEquals(SYLELOR_SD_SPACE, getWriteableDir(c));
		assertTrue(writeChecked);
		assertFalse(new File(SYLELOR_SD_SPACE, TEST_FILE_NAME).exists());
		// checkSD with true returns false here and moves writeableDir to the app's external files
		// directory.
		assertFalse(checkSD(c, true));
		assertEquals(c.getExternalFilesDir("") + "/", writeableDir);
		// Once writeChecked is set, the stored value is returned without probing.
		writeableDir = "cached";
		assertEquals("cached", getWriteableDir(c));
		assertEquals(c.getFilesDir() + "/", getPrivateDir(c));
	}

	@Test public void checkSdFallbacks() {
		String docs = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS) + SYLELOR_DIR;
		String ext = c.getExternalFilesDir("") + "/";
		// Each block removes one candidate, which exposes the fallback order: SYLELOR_SD_SPACE,
		// then the public Documents folder plus SYLELOR_DIR, then the external files directory,
		// then the internal files directory.
		block(SYLELOR_SD_SPACE);
		checkSD(c);
		assertEquals(docs, writeableDir);
		block(docs);
		checkSD(c);
		assertEquals(ext, writeableDir);
		block(ext);
		block(c.getFilesDir().getPath());
		checkSD(c);
		assertEquals(c.getFilesDir() + "/", writeableDir);
		writeableDir = "x";
		// A context with no external files directory still ends on the internal files directory.
		checkSD(new ContextWrapper(c) {
			@Override public File getExternalFilesDir(String type) {
				return null; // shared storage unavailable
			}
		}, true);
		assertEquals(c.getFilesDir() + "/", writeableDir);
		File d = new File(docs + "Pictures");
		// Only TEST_FILE_NAME is occupied in d, yet checkWriteAccess with false accepts d;
		// writeChecked is set while writeableIsVerified stays false.
		new File(d, TEST_FILE_NAME).mkdirs();
		assertTrue(checkWriteAccess(c, d.getPath(), false));
		assertTrue(writeChecked && !writeableIsVerified);
	}

	@Test public void preferenceDoubles() {
		var p = c.getSharedPreferences("t", 0);
		var e = p.edit();
		// The compat writer also stores a float under the plain key, so getFloat sees the rounded
		// value.
		putPrefsDouble(e, "a", Math.PI);
		putPrefsDoubleCompat(e, "b", Math.E);
		e.commit();
		assertEquals(Math.PI, getPrefsDouble(p, "a", 0), 0);
		assertEquals(1.5, getPrefsDouble(p, "z", 1.5), 0);
		assertEquals(Math.E, getPrefsDoubleCompat(p, "b", 0), 0);
		assertEquals((float) Math.E, p.getFloat("b", 0), 0);
	}

	@Test public void prefsCompatPrefersDoubleCopy() {
		var p = c.getSharedPreferences("t", 0);
		// The full-precision copy sits under the key plus "Double" as raw long bits and wins over
		// the float when present; otherwise the float is widened, and with neither key the default
		// comes back.
		p.edit().putFloat("f", 2.5f).putFloat("d", 9f).putLong("dDouble", Double.doubleToRawLongBits(0.1)).commit();
		assertEquals(2.5, getPrefsDoubleCompat(p, "f", 0), 0);
		assertEquals(0.1, getPrefsDoubleCompat(p, "d", 0), 0);
		assertEquals(0.3, getPrefsDoubleCompat(p, "none", 0.3), 0);
	}

	@Test public void appLookupAndLaunch() {
		app("Cam", "p.Two");
		assertEquals("p.Two", findAppByName("Cam", c).name);
		assertTrue(launchApp("Cam", c));
		Intent i = shadowOf(c).getNextStartedActivity();
		assertEquals(new ComponentName("p", "p.Two"), i.getComponent());
		// NEW_TASK is required when an activity is started from an application context.
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED, i.getFlags());
		assertFalse(launchApp("zzz", c));
		assertNull(shadowOf(c).getNextStartedActivity());
		assertFalse(isIntentAvailable(c, "no.such"));
		Activity a = act(null);
		// The URL comes back as the data of the started intent.
		lauchBrowser(a, "http://127.0.0.1/");
		assertEquals("http://127.0.0.1/", shadowOf(a).getNextStartedActivity().getDataString());
	}

	@Test public void findAppByNameThreePasses() {
		app("camera", "p.One");
		app("Camera", "p.Two");
		// An exact label match wins over the earlier, case-insensitive one; "CAMERA" falls back to
		// the first case-insensitive match, and "TWO" matches only the activity class name,
		// ignoring case.
		assertEquals("p.Two", findAppByName("Camera", c).name);
		assertEquals("p.One", findAppByName("CAMERA", c).name);
		assertEquals("p.Two", findAppByName("TWO", c).name);
		assertNull(findAppByName("zzz", c));
	}

	@Test public void screenSizesAndUnits() {
		// At hdpi the density is 1.5: the smaller side of 400 dp is 600 px, 300 px is 200 dp, 30
		// px is 20 sp at font scale 1, and 10.5 dp gives 15.75 px, truncated to 15.
		RuntimeEnvironment.setQualifiers("w400dp-h700dp-hdpi");
		assertEquals(600, getMinScreenSize(c));
		assertTrue(isOrientationPortrait(c));
		assertEquals(1.5, getDisplayDensity(c), 0);
		assertEquals(200, pxToDp(300, c), 0);
		assertEquals(20, pxToSp(c, 30f), 0);
		assertEquals(15, dpToPx(10.5f, c));
		RuntimeEnvironment.setQualifiers("w700dp-h400dp");
		assertFalse(isOrientationPortrait(c));
	}

	@Test public void keyboard() {
		EditText t = new EditText(c);
		Activity a = act(t);
		var m = shadowOf(a.getSystemService(InputMethodManager.class));
		showKeyboard(a, t);
		assertTrue(t.hasFocus() && m.isSoftInputVisible());
		// Focus is set on the shadow so that hideKeyboard has a focused view to act on.
		shadowOf(a).setCurrentFocus(t);
		hideKeyboard(a);
		assertFalse(m.isSoftInputVisible());
		// The low four bits of softInputMode hold the state, which hiding sets to ALWAYS_HIDDEN.
		assertEquals(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN, a.getWindow().getAttributes().softInputMode & 15);
		// An activity with no focused view must not throw.
		hideKeyboard(act(null));
	}

	@Test public void actionBar() {
		Activity a = act(null);
		configureActionBar(a);
		// The background colour is read from the action bar's internal container by reflection.
		Object bar = getField(a.getActionBar(), "mContainerView");
		assertEquals(ACTION_BAR_COLOR, ((ColorDrawable) getField(bar, "mBackground")).getColor());
		assertEquals(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_TITLE, a.getActionBar().getDisplayOptions());
		var v = new View(c);
		// A nonzero cached padding is applied directly as top padding.
		actionBarPadding = 42;
		setActionBarPadding(act(v));
		assertEquals(42, v.getPaddingTop());
	}

	@Test public void actionBarPaddingMeasuredAndStored() throws Exception {
		View v = new View(c);
		Activity a = act(v);
		var p = a.getSharedPreferences("app_prefs", 0);
		setActionBarPadding(a);
		// The padding is measured after layout on the main looper, so the loop idles it until the
		// padding appears, for at most 200 rounds.
		for (int i = 0; i < 200 && v.getPaddingTop() == 0; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(a.getActionBar().getHeight(), v.getPaddingTop());
		assertEquals(v.getPaddingTop(), p.getInt("actionBarPadding", 0));
		actionBarPadding = 0;
		View w = new View(c);
		// The looper is not idled here, so the padding must come from the stored preference once
		// the static value is cleared.
		setActionBarPadding(act(w));
		assertEquals(v.getPaddingTop(), w.getPaddingTop());
	}

	@Test public void localeStrings() {
		Locale l = Locale.getDefault();
		// getString loads the German text without changing the default locale, unlike setLocale
		// below, which changes both the default and the context's resources.
		assertEquals("Abbrechen", getString(c, "de", android.R.string.cancel));
		assertEquals("Cancel", c.getString(android.R.string.cancel));
		assertEquals("USBCameraTest", getApplicationName(c));
		// With labelRes 0, the application name falls back to nonLocalizedLabel.
		c.getApplicationInfo().labelRes = 0;
		c.getApplicationInfo().nonLocalizedLabel = "Lit";
		assertEquals("Lit", getApplicationName(c));
		setLocale(c, "fr");
		assertEquals("fr", Locale.getDefault().getLanguage());
		assertEquals("Annuler", c.getString(android.R.string.cancel));
		// Puts the default locale back for later tests.
		Locale.setDefault(l);
	}

	@Test public void batteryTvBuildFacts() throws Exception {
		c.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_TEMPERATURE, 312));
		// The battery temperature extra is in tenths of a degree, so 312 reads as 31.2.
		assertEquals(31.2, getBatteryTemperature(c), 1e-9);
		assertFalse(checkIsTelevision(c) || isBeta(c));
		// The version name "2.4 Beta" is enough to make isBeta true.
		shadowOf(c.getPackageManager()).getInternalMutablePackageInfo(c.getPackageName()).versionName = "2.4 Beta";
		assertTrue(isBeta(c));
		File z = new File(c.getCacheDir(), "a.apk");
		try (ZipOutputStream o = new ZipOutputStream(new FileOutputStream(z))) {
			ZipEntry e = new ZipEntry("classes.dex");
			e.setTime(1600000000000L);
			o.putNextEntry(e);
		}
		ApplicationInfo ai = new ApplicationInfo();
		ai.sourceDir = z.getPath();
		// The build time is the modification time of classes.dex inside the archive at sourceDir,
		// and a missing archive yields 0.
		assertEquals(1600000000000L, getBuildMillis(ai));
		ai.sourceDir = "none";
		assertEquals(0, getBuildMillis(ai));
		RuntimeEnvironment.setQualifiers("television-night");
		Activity a = act(null);
		// On a television configuration the screen is forced to landscape.
		setupTvScreen(a);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, a.getRequestedOrientation());
	}

	@Test public void hourglass() {
		Activity a = act(null);
		showHourglass(a, "wait");
		ProgressDialog d = progressDialog;
		// A second call while the dialog is showing reuses it and keeps the first message.
		showHourglass(a, "again");
		assertSame(d, progressDialog);
		assertTrue(d.isShowing());
		assertEquals("wait", shadowOf(d).getMessage());
		stopHourglass();
		assertFalse(d.isShowing());
		assertNull(progressDialog);
		progressDialog = new ProgressDialog(a) {
			@Override public void dismiss() {
				throw new IllegalArgumentException("not attached to window manager"); // its activity is gone
			}
		};
		// stopHourglass must absorb a dismiss that throws and still clear the field.
		stopHourglass();
		assertNull(progressDialog);
	}

	@Test public void menuIcons() {
		MenuBuilder m = new MenuBuilder(c);
		makeMenuIconsVisible(m);
		// The internal mOptionalIconsVisible flag is set by reflection; a null menu is ignored.
		assertTrue(getField(m, "mOptionalIconsVisible"));
		makeMenuIconsVisible(null);
	}
}
