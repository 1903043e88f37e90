/*
 * Tests of the location sender and the emergency lock on the main screen. The sender tests cover
 * the interval list and the start and stop buttons. The lock's start depends on storage encryption
 * and the screen lock type. setUp stores two contacts before each test. Results are read from
 * secure settings, toasts and each feature's on-off badge. confirmLock drives the confirmation
 * round trip for the pattern and fingerprint cases.
 */
package com.almero.app.safetymode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;
import android.widget.ImageView;
import android.widget.ListView;

import com.almero.app.safetymode.activity.SafetyModeActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LocationSenderAndEmergencyLockTest {

    @Before
    public void setUp() {
        Phone.boot();
        Phone.agreedWithLocationOn();
        Phone.storeContact("Alice", "010-1111-2222");
        Phone.storeContact("Bob", "010-3333-4444");
    }

    private static void press(int which) {
        ((AlertDialog) Phone.dialog()).getButton(which).performClick();
        Phone.settle();
    }

    /**
     * Gives the resource id the badge image was created from, to tell the on and off drawables
     * apart.
     */
    private static int badge(Activity activity, int id) {
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void intervalIsStoredAndSenderStartsAndStops() {
        SafetyModeActivity main = Phone.launch();
        // The expanded sender row shows the default interval, 20 minutes, which is position 2 in
        // the choice list.
        Phone.tap(Phone.view(main, R.id.layout_02));
        assertTrue(Phone.texts(Phone.view(main, R.id.layout_interval)).contains("Every 20 minutes"));

        Phone.tap(Phone.view(main, R.id.layout_interval));
        ListView choices = ((AlertDialog) Phone.dialog()).getListView();
        assertEquals(2, choices.getCheckedItemPosition());
        Phone.tapRow(choices, "1 hour");
        press(AlertDialog.BUTTON_POSITIVE);
        // The stored value is in minutes, so 1 hour writes 60.
        assertEquals("60", Phone.secure("safety_location_sender_time"));
        assertTrue(Phone.texts(Phone.view(main, R.id.layout_interval)).contains("Every hour"));

        // A tap left without OK is forgotten: the list opens on the stored choice and OK keeps it.
        Phone.tap(Phone.view(main, R.id.layout_interval));
        Phone.tapRow(((AlertDialog) Phone.dialog()).getListView(), "20 minutes");
        Phone.dialog().cancel();
        Phone.tap(Phone.view(main, R.id.layout_interval));
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("60", Phone.secure("safety_location_sender_time"));

        // Start writes 1 to the enable flag, shows a toast and switches the badge to the on
        // drawable.
        Phone.tap(Phone.view(main, R.id.button_start));
        assertEquals("1", Phone.secure("safety_location_sender_enable"));
        assertEquals(main.getString(R.string.toast_start_location_sender), ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.safetymode_noti_on, badge(main, R.id.image_onoff_02));

        Phone.tap(Phone.view(main, R.id.layout_02));
        // The contact area of the expanded row shows the second stored contact's number.
        assertTrue(Phone.texts(Phone.view(main, R.id.layout_contact)).contains("010-3333-4444"));
        Phone.tap(Phone.view(main, R.id.button_stop));
        assertEquals("0", Phone.secure("safety_location_sender_enable"));
    }

    @Test
    public void withoutSecureLockStartTurnsTheLockOnAndStopAsksFirst() {
        SafetyModeActivity main = Phone.launch();
        Phone.tap(Phone.view(main, R.id.layout_03));
        // With no secure screen lock set, start turns the lock on at once, with no confirm screen.
        Phone.tap(Phone.view(main, R.id.button_start));
        assertEquals("1", Phone.secure("safetylock"));
        assertEquals(main.getString(R.string.toast_start_emergency_lock), ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.safetymode_noti_on, badge(main, R.id.image_onoff_03));

        Phone.tap(Phone.view(main, R.id.layout_03));
        // Stop asks first: the setting stays 1 until the dialog's positive button is pressed.
        Phone.tap(Phone.view(main, R.id.button_stop));
        assertEquals("1", Phone.secure("safetylock"));
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("0", Phone.secure("safetylock"));
        assertEquals(main.getString(R.string.toast_message_turnoff_emergenct_lock), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void encryptedPhoneOnlyShowsThePrompt() {
        DevicePolicyManager dpm = (DevicePolicyManager) Phone.context().getSystemService(Context.DEVICE_POLICY_SERVICE);
        // With storage encryption active, start shows only the encrypted message, and the setting
        // stays unset (null).
        shadowOf(dpm).setStorageEncryptionStatus(DevicePolicyManager.ENCRYPTION_STATUS_ACTIVE);
        SafetyModeActivity main = Phone.launch();
        Phone.tap(Phone.view(main, R.id.layout_03));
        Phone.tap(Phone.view(main, R.id.button_start));
        assertTrue(Phone.texts(Phone.dialog().getWindow().getDecorView())
                .contains(main.getString(R.string.popup_message_encrypted)));
        assertEquals(null, Phone.secure("safetylock"));
    }

    /** Starts the lock with a secure lock set and answers the confirm screen with resultCode. */
    private static SafetyModeActivity confirmLock(String expectedTarget, int resultCode) {
        SafetyModeActivity main = Phone.launch();
        Phone.tap(Phone.view(main, R.id.layout_03));
        Phone.tap(Phone.view(main, R.id.button_start));
        // With a secure lock, start first shows a dialog, and its positive button starts the
        // confirm screen.
        press(AlertDialog.BUTTON_POSITIVE);
        Intent confirm = shadowOf(main).getNextStartedActivity();
        // The target is checked by class name when the intent names a component, and otherwise by
        // its action.
        assertEquals(expectedTarget, confirm.getComponent() != null
                ? confirm.getComponent().getClassName() : confirm.getAction());
        shadowOf(main).receiveResult(confirm, resultCode, null);
        Phone.settle();
        return main;
    }

    @Test
    public void patternLockIsConfirmedOrRefused() {
        // A pattern-quality lock sends confirmation to the platform's pattern screen. A canceled
        // result leaves the lock unset with a failure toast, and RESULT_OK turns it on.
        Phone.putSecure("lockscreen.password_type", String.valueOf(DevicePolicyManager.PASSWORD_QUALITY_SOMETHING));
        SafetyModeActivity main = confirmLock("com.android.settings.ConfirmLockPattern", Activity.RESULT_CANCELED);
        assertEquals(main.getString(R.string.toast_fail_confirm_emergency_lock), ShadowToast.getTextOfLatestToast());
        assertEquals(null, Phone.secure("safetylock"));

        confirmLock("com.android.settings.ConfirmLockPattern", Activity.RESULT_OK);
        assertEquals("1", Phone.secure("safetylock"));
    }

    @Test
    public void fingerprintLockIsConfirmedByTheFingerprintScreen() {
        // A numeric lock with the fingerprint flag on is confirmed by the fingerprint action
        // instead, and that screen's own OK code turns the lock on.
        Phone.putSecure("lockscreen.password_type", String.valueOf(DevicePolicyManager.PASSWORD_QUALITY_NUMERIC));
        Phone.putSecure("lock_fingerprint_enabled", "1");
        confirmLock("com.almero.action.FINGERSCAN", EmergencyHoldFragment.RESULT_VERIFY_OK);
        assertEquals("1", Phone.secure("safetylock"));
    }
}
