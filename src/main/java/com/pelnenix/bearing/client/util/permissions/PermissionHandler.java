package com.pelnenix.bearing.client.util.permissions;

import android.app.Activity;

/**
 * Asks the system about runtime permissions for a {@link PermissionManager}.
 */
interface PermissionHandler {

    /** PackageManager.PERMISSION_GRANTED or PERMISSION_DENIED. */
    int hasPermission(Activity activity, String permission);

    /** Shows the system prompt; the answer comes to the activity's onRequestPermissionsResult. */
    void requestPermissions(Activity activity, String[] permissions, int requestCode);
}
