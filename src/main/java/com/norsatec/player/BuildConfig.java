package com.norsatec.player;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.norsatec.player";
    /** Host that serves release APKs (UpdatePolicy.isTrustedApkUrl); this build's releases come from this machine. */
    public static final String UPDATE_HOST = "127.0.0.1";
}
