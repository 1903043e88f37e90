/*
 * Maps the device's lock-screen setup to one int code. startConfirmLockResult returns ENCRYPTED
 * when storage encryption is active or activating, and otherwise defers to getCurrentLockType.
 * That method returns HOLD_NONE_LOCK or the stored hold_style_type value for non-secure locks, and
 * the fingerprint code or a DevicePolicyManager password-quality constant for secure ones. Both
 * code families share one int space, so callers must compare against both sets of constants.
 */
package com.almero.app.safetymode.utils;

import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.provider.Settings;

import com.almero.internal.widget.LockPatternUtils;
import com.almero.providers.skysettings.SKYDisplay;

public class LockScreenHelper {

    private Context mContext;
    private LockPatternUtils mLockPatternUtils;

    /**
     * Codes returned alongside the DevicePolicyManager quality values; HOLD_ANDROID_LOCK is 0, the
     * same value lockType starts with.
     */
    public static final int ENCRYPTED = -1;
    public static final int HOLD_ANDROID_LOCK = 0;
    public static final int HOLD_GESTURE_LOCK = 2;
    public static final int HOLD_VISUAL_LOCK = 4;
    public static final int HOLD_NONE_LOCK = 12;
    public static final int HOLD_SIMPLE_LOCK = 11;
    public static final int A5_HOLD_FINGER_PRINT_LOCK = 16384;

    public LockScreenHelper(Context context) {
        this.mContext = context;
        this.mLockPatternUtils = new LockPatternUtils(mContext);
    }

    public int startConfirmLockResult() {
        if ( isEncrypted() ) { return ENCRYPTED; }
        return getCurrentLockType();
    }

    public int getCurrentLockType() {
        // Stays 0 when a secure lock's quality matches none of the five listed cases, such as
        // PASSWORD_QUALITY_UNSPECIFIED.
        int lockType = 0;
        if ( !mLockPatternUtils.isSecure()) {
            if ( mLockPatternUtils.isLockScreenDisabled()) {
                lockType = HOLD_NONE_LOCK;
            } else {
                try { //Gesture, Voice, Visual
                    // Whatever integer is stored is returned unchanged, including values outside
                    // the HOLD_ constants.
                    lockType = SKYDisplay.getInt(mContext.getContentResolver(), "hold_style_type");
                } catch (Settings.SettingNotFoundException e) {
                    e.printStackTrace();
                    // A missing setting falls back to the gesture code.
                    lockType = HOLD_GESTURE_LOCK;
                }
                switch ( lockType ) {
                    case HOLD_ANDROID_LOCK: //Facial unlock
                        break;
                    case HOLD_GESTURE_LOCK: //Gesture
                        break;
                    case HOLD_VISUAL_LOCK: //Visual
                        break;
                }
            }
        } else { //Android secured
            if ( mLockPatternUtils.isLockFingerprintEnabled()) {
                lockType = A5_HOLD_FINGER_PRINT_LOCK;
            } else {
                // Each listed case returns the quality constant itself, so for these five the
                // result equals the stored quality.
                switch ( mLockPatternUtils.getKeyguardStoredPasswordQuality() ) {
                    case DevicePolicyManager.PASSWORD_QUALITY_SOMETHING: //Android Gesture
                        lockType = DevicePolicyManager.PASSWORD_QUALITY_SOMETHING;
                        break;
                    case DevicePolicyManager.PASSWORD_QUALITY_NUMERIC: //Numeric Pin
                        lockType = DevicePolicyManager.PASSWORD_QUALITY_NUMERIC;
                        break;
                    case DevicePolicyManager.PASSWORD_QUALITY_ALPHABETIC: //Alpha only
                        lockType = DevicePolicyManager.PASSWORD_QUALITY_ALPHABETIC;
                        break;
                    case DevicePolicyManager.PASSWORD_QUALITY_ALPHANUMERIC: //Alphanumeric
                        lockType = DevicePolicyManager.PASSWORD_QUALITY_ALPHANUMERIC;
                        break;
                    case DevicePolicyManager.PASSWORD_QUALITY_COMPLEX: //Complex
                        lockType = DevicePolicyManager.PASSWORD_QUALITY_COMPLEX;
                        break;
                }
            }
        }

        return lockType;
    }

    public boolean isEncrypted() {
        DevicePolicyManager dpm = (DevicePolicyManager) mContext.getSystemService(Context.DEVICE_POLICY_SERVICE);

        // Only ACTIVE and ACTIVATING count; inactive or unsupported statuses return false.
        int status = dpm.getStorageEncryptionStatus();
        if ( status == DevicePolicyManager.ENCRYPTION_STATUS_ACTIVE || status == DevicePolicyManager.ENCRYPTION_STATUS_ACTIVATING ) {
            return true;
        }
        return false;
    }
}
