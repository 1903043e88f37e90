package com.almero.providers.skysettings;

import android.content.ContentResolver;
import android.provider.Settings;

/**
 * Stand-in for the platform's display settings (such as the hold style): read from
 * Settings.System.
 */
public class SKYDisplay {

    public static int getInt(ContentResolver resolver, String name) throws Settings.SettingNotFoundException {
        return Settings.System.getInt(resolver, name);
    }
}
