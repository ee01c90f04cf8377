/*
 * Static helpers that check and request Android runtime permissions. The checks compare
 * checkCallingOrSelfPermission or checkSelfPermission with PERMISSION_GRANTED. The checks and asks
 * for a named permission return true below API 23, or below API 33 for notifications, because no
 * runtime grant exists there. The ask methods open the system dialog through
 * Activity.requestPermissions, which answers later in the activity's onRequestPermissionsResult
 * with the request code given here. Their boolean therefore reports only the state before asking.
 * The int overload of hasPermission maps the request-code constants back to permissions, so a
 * caller can check by the same code it requested with.
 */
package sylelor.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Checks and requests runtime permissions.
 */
public class PermissionChecker {
    /**
     * The constant TAG.
     */
    public static String TAG = "PermissionChecker";

    /**
     * Used only by askMultiplePermissions; hasPermission(Activity, int) has no case for it and
     * returns false for 100.
     */
    public static final int MULTIPLE_PERMISSIONS = 100;
    /**
     * The constant WRITE_REQUEST.
     */
    public static final int WRITE_REQUEST = 10;
    /**
     * The constant LOCATION_REQUEST.
     */
    public static final int LOCATION_REQUEST = 11;
    /**
     * The constant GPS_REQUEST.
     */
    public static final int GPS_REQUEST = 11;
    /**
     * The constant COARSE_REQUEST.
     */
    public static final int COARSE_REQUEST = 13;
    /**
     * The constant CAMERA_REQUEST
     */
    public static final int CAMERA_REQUEST = 14;
    /**
     * The constant NOTIFICATION_REQUEST.
     */
    public static final int NOTIFICATION_REQUEST = 15;

    /**
     * Has permission.
     *
     * @param activity the activity
     * @param req      the req
     */
    public static boolean hasPermission(Activity activity, int req) {
        // Only five codes map to a permission. GPS_REQUEST has the same value 11 as
        // LOCATION_REQUEST, so it takes the LOCATION_REQUEST branch and checks
        // ACCESS_FINE_LOCATION. Any other code, such as MULTIPLE_PERMISSIONS, falls to the default
        // and gives false on every API level, with no version check.
        switch (req) {
            case WRITE_REQUEST:
                return hasPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            case LOCATION_REQUEST:
                return hasPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION);
            case COARSE_REQUEST:
                return hasPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION);
            case CAMERA_REQUEST:
                return hasPermission(activity, Manifest.permission.CAMERA);
            case NOTIFICATION_REQUEST:
                // Delegating keeps the API 33 gate, so this code reports true on older versions.
                return hasNotificationPermission(activity);
            default:
                return false;
        }
    }

    /**
     * Has permission.
     *
     * @param activity   the activity
     * @param permission the permission
     * @return the boolean
     */
    public static boolean hasPermission(Activity activity, String permission) {
        // Runtime permissions start at API 23 (M); earlier versions grant manifest permissions at
        // install, so true is returned without asking the system.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // checkCallingOrSelfPermission also reports granted when a calling process in an IPC
            // holds the permission, not only this app.
            int hasPermission = activity.checkCallingOrSelfPermission(permission);
            return hasPermission == PackageManager.PERMISSION_GRANTED;
        } else {
            return true;
        }
    }

    /**
     * Has write permission.
     *
     * @param context the context
     * @return boolean boolean
     */
    public static boolean hasWritePermission(Context context) {
        // Takes any Context rather than an Activity; otherwise it gives the same answer as
        // hasPermission with WRITE_EXTERNAL_STORAGE.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int hasWritePermission = context.checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            return hasWritePermission == PackageManager.PERMISSION_GRANTED;
        } else {
            return true;
        }
    }

    /**
     * Has gps permission.
     *
     * @param context the context
     * @return boolean boolean
     */
    public static boolean hasGpsPermission(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int hasGpsPermission = context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION);
            return hasGpsPermission == PackageManager.PERMISSION_GRANTED;
        } else {
            return true;
        }
    }

    /**
     * Has Camera permission.
     *
     * @param context the context
     * @return boolean boolean
     */
    public static boolean hasCameraPermission(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int hasCameraPermission = context.checkCallingOrSelfPermission(Manifest.permission.CAMERA);
            return hasCameraPermission == PackageManager.PERMISSION_GRANTED;
        } else {
            return true;
        }
    }

    /**
     * Has notification permission.
     *
     * @param context the context
     */
    public static boolean hasNotificationPermission(Context context) {
        // POST_NOTIFICATIONS exists from API 33; below it notifications need no runtime permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            int hasNotificationPermission = context.checkCallingOrSelfPermission(Manifest.permission.POST_NOTIFICATIONS);
            return hasNotificationPermission == PackageManager.PERMISSION_GRANTED;
        } else {
            return true;
        }
    }

    /**
     * Returns true when every listed permission is already granted, when the array is empty, or
     * below API 23. Otherwise it requests only the missing ones in one dialog under
     * MULTIPLE_PERMISSIONS and returns false. Example: for {CAMERA, ACCESS_FINE_LOCATION} with
     * only CAMERA granted, the request holds just ACCESS_FINE_LOCATION.
     */
    public static boolean askMultiplePermissions(Activity activity, String[] permission) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            List<String> listPermissionsNeeded = new ArrayList<>();
            for (String p : permission) {
                int value = activity.checkCallingOrSelfPermission(p);
                if (value != PackageManager.PERMISSION_GRANTED) {
                    listPermissionsNeeded.add(p);
                    Log.d(TAG, "askMultiplePermissions Permission denied:  " + p);
                } else {
                    Log.d(TAG, "askMultiplePermissions Permission granted: " + p);
                }
            }
            if (!listPermissionsNeeded.isEmpty()) {
                Log.d(TAG, "listPermissionsNeeded: " + listPermissionsNeeded.toString());
                String[] array = new String[listPermissionsNeeded.size()];
                // The presized array is filled in list order, so the permissions in the result
                // callback follow the order of the input array, minus the granted ones.
                listPermissionsNeeded.toArray(array);
                // The dialog appears after this returns, so false means a request is pending, not
                // that the user refused.
                activity.requestPermissions(array, MULTIPLE_PERMISSIONS);
                return false;
            }
        }
        return true;
    }

    /**
     * Ask permission boolean.
     *
     * @param activity   the activity
     * @param permission the permission
     * @param req        the req
     * @return the boolean
     */
    public static boolean askPermission(Activity activity, String permission, int req) {
        // Defaults perform_req to true, so an already granted permission is still requested again.
        return askPermission(activity, permission, req, true);
    }

    /**
     * Ask permission boolean.
     *
     * @param activity    the activity
     * @param permission  the permission
     * @param req         the req
     * @param perform_req request even if already granted
     * @return the boolean
     */
    public static boolean askPermission(Activity activity, String permission, int req, boolean perform_req) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int hasPermission = activity.checkCallingOrSelfPermission(permission);
            if (hasPermission == PackageManager.PERMISSION_GRANTED) {
                Log.d(TAG, "Permission " + permission + " is granted, forceRequest: " + perform_req);
                // With perform_req set, a granted permission is requested anyway, so the activity
                // still receives onRequestPermissionsResult for req. With it unset, nothing is
                // asked and only true is returned.
                if (perform_req) {
                    String[] permissions = new String[1];
                    permissions[0] = permission;
                    activity.requestPermissions(permissions, req);
                }
                // True reflects the grant state before any request was made.
                return true;
            } else {
                Log.d(TAG, "Request Permission " + permission + ", forceRequest: " + perform_req);
                String[] permissions = new String[1];
                permissions[0] = permission;
                activity.requestPermissions(permissions, req);
                // The user's answer arrives later in the callback under req; until then this false
                // is the only signal.
                return false;
            }
        } else {
            return true;
        }
    }

    /**
     * Ask write permission boolean.
     *
     * @param activity    the activity
     * @param perform_req request even if already granted
     * @return the boolean
     */
    public static boolean askWritePermission(Activity activity, boolean perform_req) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // checkSelfPermission looks only at this app's own grants, unlike
            // checkCallingOrSelfPermission in the has methods.
            if (activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                Log.d(TAG, "askWritePermission: Write Permission is granted");
                if (perform_req) {
                    String[] permissions = new String[1];
                    permissions[0] = Manifest.permission.WRITE_EXTERNAL_STORAGE;
                    // Same forced re-request as askPermission with perform_req, here under
                    // WRITE_REQUEST (10).
                    activity.requestPermissions(permissions, WRITE_REQUEST);
                }
                return true;
            } else {
                String[] permissions = new String[1];
                permissions[0] = Manifest.permission.WRITE_EXTERNAL_STORAGE;
                activity.requestPermissions(permissions, WRITE_REQUEST);
                return false;
            }
        } else {
            return true;
        }
    }

    /**
     * Ask gps permission boolean.
     *
     * @param activity    the activity
     * @param perform_req request even if already granted
     * @return the boolean
     */
    public static boolean askGpsPermission(Activity activity, boolean perform_req) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (activity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                Log.d(TAG, " ACCESS_FINE_LOCATION Permission is granted");
                if (perform_req) {
                    String[] permissions = new String[1];
                    permissions[0] = Manifest.permission.ACCESS_FINE_LOCATION;
                    // Requests fine location under LOCATION_REQUEST, whose value 11 GPS_REQUEST
                    // shares, so a callback cannot tell the two codes apart.
                    activity.requestPermissions(permissions, LOCATION_REQUEST);
                }
                return true;
            } else {
                Log.d(TAG, " ACCESS_FINE_LOCATION Permission not granted, ask for permission");
                String[] permissions = new String[1];
                permissions[0] = Manifest.permission.ACCESS_FINE_LOCATION;
                activity.requestPermissions(permissions, LOCATION_REQUEST);
                return false;
            }
        } else {
            return true;
        }
    }

    /**
     * Ask coarse permission boolean.
     *
     * @param activity    the activity
     * @param perform_req request even if already granted
     * @return the boolean
     */
    public static boolean askCoarsePermission(Activity activity, boolean perform_req) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (activity.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                Log.d(TAG, " ACCESS_COARSE_LOCATION Permission is granted");
                if (perform_req) {
                    String[] permissions = new String[1];
                    permissions[0] = Manifest.permission.ACCESS_COARSE_LOCATION;
                    // Forced re-request of coarse location under COARSE_REQUEST (13).
                    activity.requestPermissions(permissions, COARSE_REQUEST);
                }
                return true;
            } else {
                String[] permissions = new String[1];
                permissions[0] = Manifest.permission.ACCESS_COARSE_LOCATION;
                activity.requestPermissions(permissions, COARSE_REQUEST);
                return false;
            }
        } else {
            return true;
        }
    }

    /**
     * Ask camera permission boolean.
     *
     * @param activity    the activity
     * @param perform_req request even if already granted
     * @return the boolean
     */
    public static boolean askCameraPermission(Activity activity, boolean perform_req) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (activity.checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                Log.d(TAG, " CAMERA Permission is granted");
                if (perform_req) {
                    String[] permissions = new String[1];
                    permissions[0] = Manifest.permission.CAMERA;
                    // Forced re-request of the camera under CAMERA_REQUEST (14).
                    activity.requestPermissions(permissions, CAMERA_REQUEST);
                }
                return true;
            } else {
                String[] permissions = new String[1];
                permissions[0] = Manifest.permission.CAMERA;
                activity.requestPermissions(permissions, CAMERA_REQUEST);
                return false;
            }
        } else {
            return true;
        }
    }

    /**
     * Ask notification permission.
     *
     * @param activity    activity
     * @param perform_req request even if already granted
     */
    public static boolean askNotificationPermission(Activity activity, boolean perform_req) {
        // Gated on API 33 like hasNotificationPermission; below it true is returned and no dialog
        // is shown.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
                Log.d(TAG, " CAMERA Permission is granted");
                if (perform_req) {
                    String[] permissions = new String[1];
                    permissions[0] = Manifest.permission.POST_NOTIFICATIONS;
                    activity.requestPermissions(permissions, NOTIFICATION_REQUEST);
                }
                return true;
            } else {
                String[] permissions = new String[1];
                permissions[0] = Manifest.permission.POST_NOTIFICATIONS;
                // Not granted yet: the request goes out under NOTIFICATION_REQUEST (15) and false
                // is returned while it is pending.
                activity.requestPermissions(permissions, NOTIFICATION_REQUEST);
                return false;
            }
        } else {
            return true;
        }
    }
}
