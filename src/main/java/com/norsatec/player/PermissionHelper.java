package com.norsatec.player;

import android.content.Context;

public final class PermissionHelper {
    /**
     * An empty array returns true. Checking stops at the first permission that is not granted.
     */
    public static boolean hasPermissions(Context context, String[] permissions) {
        for (String permission : permissions) {
            H1.h_2.b(context);
            // 0 means the permission is granted.
            if (T1.a_2.g(context, permission) != 0) {
                return false;
            }
        }
        return true;
    }
}
