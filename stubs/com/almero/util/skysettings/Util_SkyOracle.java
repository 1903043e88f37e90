package com.almero.util.skysettings;

import android.content.Context;
import android.provider.Settings;

/**
 * Stand-in for the platform's setting store: values live in Settings.Secure.
 */
public class Util_SkyOracle {

    public static String getValue(Context context, String key, String defaultValue) {
        String value = Settings.Secure.getString(context.getContentResolver(), key);
        return value == null ? defaultValue : value;
    }

    public static void setValue(Context context, String key, String value, boolean notify) {
        Settings.Secure.putString(context.getContentResolver(), key, value);
    }
}
