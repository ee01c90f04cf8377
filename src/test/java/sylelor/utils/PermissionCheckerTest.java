/*
 * Exercises PermissionChecker on a Robolectric activity: permissions are granted through the
 * shadow application, and each request is read back from the shadow activity as its last request
 * code and permission list. The ask methods return true when everything asked for is already held
 * and false after sending a request; their boolean argument decides whether a held permission is
 * requested anyway.
 */
package sylelor.utils;

import static android.Manifest.permission.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static sylelor.utils.PermissionChecker.*;

import android.app.Activity;
import android.os.Build;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PermissionCheckerTest {
	Activity a = Robolectric.buildActivity(Activity.class).setup().get();
	ShadowActivity s = shadowOf(a);

	void grant(String... p) {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(p);
	}

	/**
	 * Only the most recent request is checked.
	 */
	void asked(int code, String... p) {
		ShadowActivity.PermissionsRequest r = s.getLastRequestedPermission();
		assertEquals(code, r.requestCode);
		assertArrayEquals(p, r.requestedPermissions);
	}

	@Test public void hasAndAsk() {
		assertFalse(hasPermission(a, CAMERA) || hasCameraPermission(a));
		assertFalse(askPermission(a, CAMERA, 7, false));
		asked(7, CAMERA);
		grant(CAMERA);
		assertTrue(hasPermission(a, CAMERA) && hasCameraPermission(a));
		assertTrue(askCameraPermission(a, true));
		asked(CAMERA_REQUEST, CAMERA);
	}

	@Test public void requestCodesAndForcedRequests() {
		grant(WRITE_EXTERNAL_STORAGE, ACCESS_COARSE_LOCATION);
		// Request codes stand for their permissions; coarse location alone is enough for
		// hasGpsPermission.
		assertTrue(hasPermission(a, WRITE_REQUEST) && hasPermission(a, COARSE_REQUEST) && hasGpsPermission(a));
		// LOCATION_REQUEST needs fine location, and an unknown code such as 99 gives false.
		assertFalse(hasPermission(a, LOCATION_REQUEST) || hasPermission(a, CAMERA_REQUEST) || hasPermission(a, 99));
		assertTrue(askPermission(a, WRITE_EXTERNAL_STORAGE, 5, false) && askWritePermission(a, false));
		assertNull(s.getLastRequestedPermission());
		// The three-argument form requests the permission even when it is held.
		assertTrue(askPermission(a, WRITE_EXTERNAL_STORAGE, 5));
		asked(5, WRITE_EXTERNAL_STORAGE);
		assertTrue(askWritePermission(a, true));
		asked(WRITE_REQUEST, WRITE_EXTERNAL_STORAGE);
		assertFalse(askGpsPermission(a, false));
		// Asking for GPS requests fine location.
		asked(LOCATION_REQUEST, ACCESS_FINE_LOCATION);
	}

	@Test public void notificationsAskedFromApi33Only() {
		assertFalse(hasNotificationPermission(a) || askNotificationPermission(a, false));
		asked(NOTIFICATION_REQUEST, POST_NOTIFICATIONS);
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 32);
		// Below API 33 the notification permission counts as held.
		assertTrue(hasNotificationPermission(a) && hasPermission(a, NOTIFICATION_REQUEST));
		assertTrue(askNotificationPermission(a, true));
		asked(NOTIFICATION_REQUEST, POST_NOTIFICATIONS);
	}

	@Test public void askMultipleOnlyMissing() {
		grant(CAMERA);
		assertTrue(askMultiplePermissions(a, new String[] {CAMERA}));
		// With nothing missing, the call returns true and sends no request.
		assertNull(s.getLastRequestedPermission());
		assertFalse(askMultiplePermissions(a, new String[] {CAMERA, RECORD_AUDIO, READ_CONTACTS}));
		// Only the two missing permissions are requested.
		asked(MULTIPLE_PERMISSIONS, RECORD_AUDIO, READ_CONTACTS);
	}
}
