package com.almero.app.SkySettingFramework;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Stand-in for the platform's preference: android.preference.Preference whose click listener
 * takes this Preference.
 */
public class Preference extends android.preference.Preference {

    public interface OnPreferenceClickListener {
        boolean onPreferenceClick(Preference preference);
    }

    public Preference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnPreferenceClickListener(final OnPreferenceClickListener listener) {
        super.setOnPreferenceClickListener(new android.preference.Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(android.preference.Preference preference) {
                return listener.onPreferenceClick((Preference) preference);
            }
        });
    }
}
