package com.norsatec.player;

import android.text.TextUtils;

/** Formatting helpers shared by the logging code. */
public final class Logger {
    public static final class Companion {
        /**
         * Returns `"Tauri"` with no parts, otherwise `"Tauri/"` followed by the
         * parts joined with `/`.
         */
        public static String buildUserAgent(String... parts) {
            // For example, ("a", "b") gives "Tauri/a/b", and ("") gives "Tauri/".
            if (parts.length == 0) {
                return "Tauri";
            }
            return "Tauri/" + TextUtils.join("/", parts);
        }
    }
}
