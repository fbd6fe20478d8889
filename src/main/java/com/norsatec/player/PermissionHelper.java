/*
 * Reports whether each listed permission is granted to the context, returning false at the first
 * that is not; an empty array returns true.
 */
package com.norsatec.player;

import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

import kotlin.jvm.internal.Intrinsics;

public final class PermissionHelper {
    public static boolean hasPermissions(Context context, String[] permissions) {
        for (String permission : permissions) {
            // A null context throws here, and only once there is a permission to check.
            Intrinsics.checkNotNull(context);
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }
}
