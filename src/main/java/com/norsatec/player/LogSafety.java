package com.norsatec.player;

import O1.i;

/**
 * Redacts URLs, stream path credentials, authorization headers and
 * credential assignments from strings before they are logged or dispatched.
 */
public final class LogSafety {
    /**
     * Matches http(s) and rtsp(s) URLs, including backslash-escaped and percent-encoded "://".
     */
    public static final O1.g_2 urlPattern = new O1.g_2("\\b(?:https?|rtsps?)(?::(?:\\\\?/){1,2}|%3a(?:%2f){1,2})[^\\s\"'<>]+", 0);
    public static final O1.g_2 livePathPattern = new O1.g_2("/(live|movie|series|timeshift)/[^/\\s?#]+/[^/\\s?#]+/", 0);
    public static final O1.g_2 authHeaderPattern = new O1.g_2("\\b(?:authorization\\s*[:=]\\s*)?(?:bearer|basic)\\s+[^\\s\"',;]+", 0);
    public static final O1.g_2 credentialPattern = new O1.g_2("\\b(username|password|user|pass|pwd|token|access_token|refresh_token|apikey|api_key|ciphertext|secret_ciphertext)[\"']?\\s*[=:]\\s*(?:\"[^\"]*\"|'[^']*'|[^&\\s#\"',;{}\\[\\]()]+)",
            0);

    /**
     * Redacts [context] and appends only the class name of [t], never its
     * message.
     */
    public static String describeError(String context, Throwable t) {
        // Exception messages can carry URLs or credentials, so only the class name is appended.
        String redacted = redactSensitive(context);
        String suffix;
        if (t == null || (suffix = " (" + t.getClass().getSimpleName() + ")") == null) {
            suffix = "";
        }
        return redacted.concat(suffix);
    }

    /** Applies all redactions to [value] and truncates the result to 500 characters. */
    public static String redactSensitive(String value) {
        // URLs go first, so path masking only sees paths that are not part of a URL.
        String withoutUrls = urlPattern.d.matcher(value).replaceAll("[redacted-url]");
        String withoutPaths = livePathPattern.c(withoutUrls, LogSafety$text$1.INSTANCE);
        String withoutAuth = authHeaderPattern.d.matcher(withoutPaths).replaceAll("[redacted-authorization]");
        // Truncation comes last, so a credential near the 500-character cut has already been
        // masked.
        return i.M(500, credentialPattern.c(withoutAuth, LogSafety$text$2.INSTANCE));
    }
}
