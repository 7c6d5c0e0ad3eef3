// Stand-in for com.runtime.permission.utils.PermissionUtils (runtime-permission helper): permission checks
// for a context.
package com.runtime.permission.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.content.ContextCompat;

public class PermissionUtils {

    private final Context context;

    public PermissionUtils(Context context) {
        this.context = context;
    }

    /** Permissions are asked at run time from Android 6.0 (API 23) on. */
    public boolean isRuntimePermissionRequired() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    public boolean hasPermission(String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }
}
