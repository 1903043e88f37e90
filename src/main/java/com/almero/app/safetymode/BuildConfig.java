package com.almero.app.safetymode;

public final class BuildConfig {
    public final static boolean DEBUG = Boolean.parseBoolean("true");
}
