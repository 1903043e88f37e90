package com.almero.internal.widget;

import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.provider.Settings;

/**
 * Stand-in for the device's lock settings (the framework's LockPatternUtils), read from
 * Settings.Secure: "lockscreen.password_type" (a DevicePolicyManager quality),
 * "lockscreen.disabled" and "lock_fingerprint_enabled" (1 for on).
 */
public class LockPatternUtils {

    private final Context mContext;

    public LockPatternUtils(Context context) {
        mContext = context;
    }

    public int getKeyguardStoredPasswordQuality() {
        return Settings.Secure.getInt(mContext.getContentResolver(), "lockscreen.password_type",
                DevicePolicyManager.PASSWORD_QUALITY_UNSPECIFIED);
    }

    public boolean isSecure() {
        return getKeyguardStoredPasswordQuality() != DevicePolicyManager.PASSWORD_QUALITY_UNSPECIFIED;
    }

    public boolean isLockScreenDisabled() {
        return Settings.Secure.getInt(mContext.getContentResolver(), "lockscreen.disabled", 0) == 1;
    }

    public boolean isLockFingerprintEnabled() {
        return Settings.Secure.getInt(mContext.getContentResolver(), "lock_fingerprint_enabled", 0) == 1;
    }
}
