/*
 * Wraps android.util.Log so that each call is dropped unless its flag in Config is set: v checks
 * LOGV, i checks LOGI, and both e overloads check LOGE.
 */
package com.almero.app.safetymode.utils;

/**
 * Writes to android.util.Log when the level's switch in Config is on.
 */
public class Log {

    public static void v(String tag, String msg) {
        if (Config.LOGV) android.util.Log.v(tag, msg);
    }

    public static void i(String tag, String msg) {
        if (Config.LOGI) android.util.Log.i(tag, msg);
    }

    public static void e(String tag, String msg) {
        if (Config.LOGE) android.util.Log.e(tag, msg);
    }

    public static void e(String tag, String msg, Throwable tr) {
        if (Config.LOGE) android.util.Log.e(tag, msg, tr);
    }
}
