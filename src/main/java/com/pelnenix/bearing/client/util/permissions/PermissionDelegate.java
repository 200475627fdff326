/*
 * Callback for one permission request that keeps a context and the permission names. Subclasses
 * supply onPermissionGranted, and a partial grant falls back to the denial path by default. On
 * denial a short toast names the permissions by their group labels.
 */
package com.pelnenix.bearing.client.util.permissions;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.PermissionGroupInfo;
import android.content.pm.PermissionInfo;
import android.widget.Toast;

import com.pelnenix.bearing.R;
import com.pelnenix.util.CCLogger;

import java.util.Map;

public abstract class PermissionDelegate {
    private static final String TAG = PermissionDelegate.class.getSimpleName();
    private String[] permissions;
    private Context context;

    public PermissionDelegate(Context context, String permission) {
        this(context, new String[]{permission});
    }

    public PermissionDelegate(Context context, String[] permissions) {
        this.context = context;
        this.permissions = permissions;
    }

    public abstract void onPermissionGranted();

    public void onPermissionPartialGranted(Map<String, Integer> permissionResults) {

        // The default is just to call onPermissionDenied
        // This should be used in the case where multiple permissions are partially granted
        onPermissionDenied();
    }

    public void onPermissionDenied() {

        StringBuilder joinedPermissions = new StringBuilder();

        // Labels are joined with ", ", so permissions whose groups are labelled "Camera" and
        // "Storage" fill the denial string's format slot with "Camera, Storage". A null or empty
        // array leaves the slot empty.
        if (permissions != null && permissions.length > 0) {

            joinedPermissions.append(getPermissionName(permissions[0]));

            for (int i = 1; i < permissions.length; i++) {
                joinedPermissions.append(", ");
                joinedPermissions.append(getPermissionName(permissions[i]));
            }
        }

        String alert = context.getString(R.string.universal_permission_denial);

        Toast.makeText(context, String.format(alert, joinedPermissions.toString()), Toast.LENGTH_SHORT).show();
    }

    /**
     * Resolves a permission to the label of its permission group. When the name is not found, the
     * error is logged and the result is "", which still takes a place in the joined list.
     */
    private String getPermissionName(String permission) {
        try {
            PackageManager manager = context.getPackageManager();
            PermissionInfo info = manager.getPermissionInfo(permission, PackageManager.GET_META_DATA);
            PermissionGroupInfo pGroupInfo = manager.getPermissionGroupInfo(info.group, PackageManager.GET_META_DATA);
            return pGroupInfo.loadLabel(manager).toString();
        } catch (PackageManager.NameNotFoundException e) {
            CCLogger.error(TAG, e.getMessage());
        }

        return "";
    }
}
