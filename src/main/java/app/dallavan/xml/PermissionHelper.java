/*
 * Checks whether a set of runtime permissions is granted, and keeps the shared list of permissions
 * the app works with. The activity field is only stored, not used by the check.
 */
package app.dallavan.xml;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.content.ContextCompat;

public class PermissionHelper {
    public Activity activity;

    /**
     * Not set here; callers must fill it before use.
     */
    public static String[] deniedPermissions;

    /**
     * Shared and mutable; it can be passed to hasPermissions as a varargs array.
     */
    public static String[] permissions = new String[]{
            android.Manifest.permission.READ_PHONE_STATE,
            android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
            android.Manifest.permission.READ_EXTERNAL_STORAGE,
            android.Manifest.permission.ACCESS_NETWORK_STATE,
            android.Manifest.permission.RECEIVE_BOOT_COMPLETED,
            android.Manifest.permission.WAKE_LOCK,
            android.Manifest.permission.BLUETOOTH_ADMIN,
            android.Manifest.permission.BLUETOOTH
    };
    public PermissionHelper(Activity activity) {
        this.activity = activity;
    }

    public PermissionHelper() {
    }

    /**
     * Returns false at the first permission not granted. It returns true when there is nothing to
     * check: below API 23, for a null context or array, and for an empty array. For example, on
     * API 28 with BLUETOOTH granted and READ_PHONE_STATE denied, the call returns false.
     */
    public boolean hasPermissions(Context context, String... permissions) {
        if (Build.VERSION.SDK_INT >= 23 && context != null && permissions != null) {
            for (String permission : permissions) {
                // The first missing permission returns false.
                if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }
}
