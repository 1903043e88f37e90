/*
 * Compile-time switches, one per log level, all four set to true.
 */
package com.almero.app.safetymode.utils;

public class Config {

    public static final boolean LOGV = true;
    public static final boolean LOGD = true;
    public static final boolean LOGI = true;
    public static final boolean LOGE = true;
}
