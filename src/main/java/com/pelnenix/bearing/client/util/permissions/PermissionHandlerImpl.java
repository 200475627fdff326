package com.pelnenix.bearing.client.util.permissions;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

/**
 * Runtime permissions as the platform has them: before Android 6 every permission of the manifest
 * is granted at install, so nothing is ever asked.
 */
class PermissionHandlerImpl implements PermissionHandler {

    @Override
    public int hasPermission(Activity activity, String permission) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return PackageManager.PERMISSION_GRANTED;
        }
        // On Android 6 and later, granted or denied according to the user's answer so far.
        return activity.checkSelfPermission(permission);
    }

    @Override
    public void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        // Below Android 6, no prompt is shown and no result callback arrives.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            activity.requestPermissions(permissions, requestCode);
        }
    }
}
