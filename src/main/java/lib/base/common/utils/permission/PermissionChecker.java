/*
 * Stateless checks: hasPermissions asks the system before a request and is true for an empty
 * array, while allGranted reads the result array once the request returns.
 */
package lib.base.common.utils.permission;

import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

/**
 * Runtime permission checks.
 */
public final class PermissionChecker {
    private PermissionChecker() {
    }

    public static boolean hasPermissions(Context context, String[] permissions) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public static boolean allGranted(int[] grantResults) {
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) return false;
        }
        // A single denial returns false first. An empty result array, which the system sends when
        // a request is interrupted, also counts as not granted.
        return grantResults.length > 0;
    }
}
