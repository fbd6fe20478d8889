package com.norsatec.player;

import kotlin.text.Regex;
import kotlin.text.RegexOption;
import kotlin.text.StringsKt;

/**
 * Redacts URLs, stream path credentials, authorization headers and
 * credential assignments from strings before they are logged or dispatched.
 */
public final class LogSafety {
    /**
     * Matches http(s) and rtsp(s) URLs, including backslash-escaped and percent-encoded "://".
     */
    public static final Regex urlPattern = new Regex("\\b(?:https?|rtsps?)(?::(?:\\\\?/){1,2}|%3a(?:%2f){1,2})[^\\s\"'<>]+", RegexOption.IGNORE_CASE);
    public static final Regex livePathPattern = new Regex("/(live|movie|series|timeshift)/[^/\\s?#]+/[^/\\s?#]+/", RegexOption.IGNORE_CASE);
    public static final Regex authHeaderPattern = new Regex("\\b(?:authorization\\s*[:=]\\s*)?(?:bearer|basic)\\s+[^\\s\"',;]+", RegexOption.IGNORE_CASE);
    public static final Regex credentialPattern = new Regex("\\b(username|password|user|pass|pwd|token|access_token|refresh_token|apikey|api_key|ciphertext|secret_ciphertext)[\"']?\\s*[=:]\\s*(?:\"[^\"]*\"|'[^']*'|[^&\\s#\"',;{}\\[\\]()]+)",
            RegexOption.IGNORE_CASE);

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
        String withoutUrls = urlPattern.toPattern().matcher(value).replaceAll("[redacted-url]");
        String withoutPaths = livePathPattern.replace(withoutUrls, StreamPathRedactor.INSTANCE);
        String withoutAuth = authHeaderPattern.toPattern().matcher(withoutPaths).replaceAll("[redacted-authorization]");
        // Truncation comes last, so a credential near the 500-character cut has already been
        // masked.
        return StringsKt.take(credentialPattern.replace(withoutAuth, CredentialRedactor.INSTANCE), 500);
    }
}
