/*
 * Checks the return-checker screen and its destinations list, using contacts, destinations and
 * settings that Phone writes straight to the provider and to secure settings. Most tests launch
 * the main activity, tap through its rows, and assert on the visible texts, stored settings and
 * which fragment is shown. pickTime drives the time dialog and reads back the stored time.
 * openDestinations reaches the destinations list. No geocoding service is started, because every
 * address used here is stored together with its coordinates.
 */
package com.almero.app.safetymode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.almero.app.safetymode.activity.SafetyModeActivity;
import com.almero.app.safetymode.contentprovider.SafetyModeProvider;
import com.almero.widget.SkyWheelTimePicker;

import java.util.Arrays;
import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * setUp only boots Phone and turns location on, so each test stores the data it needs.
 */
@RunWith(RobolectricTestRunner.class)
public class ReturnCheckerAndDestinationTest {

    /**
     * Stored directly with their coordinates, so no lookup runs for them.
     */
    private static final String HOME = "Seoul City Hall, 110 Sejong-daero, Jung-gu, Seoul, South Korea";
    private static final String OFFICE = "Gangnam Station, 396 Gangnam-daero, Gangnam-gu, Seoul, South Korea";

    @Before
    public void setUp() {
        Phone.boot();
        Phone.agreedWithLocationOn();
    }

    /**
     * Searches depth first and returns the first time picker found under the view, or null if
     * there is none.
     */
    private static SkyWheelTimePicker picker(View view) {
        if (view instanceof SkyWheelTimePicker) {
            return (SkyWheelTimePicker) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                SkyWheelTimePicker found = picker(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Opens the time dialog, turns the wheels to hour:minute and presses OK; returns the stored time. */
    private static long pickTime(SafetyModeActivity main, int hour, int minute) {
        // Phone.dialog returns the latest dialog only while it is showing. The interval tap must
        // therefore open it, or the next lines fail on null.
        Phone.tap(Phone.view(main, R.id.layout_interval));
        Dialog dialog = Phone.dialog();
        SkyWheelTimePicker wheels = picker(dialog.getWindow().getDecorView());
        wheels.setHour(hour);
        wheels.setMinute(minute);
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Phone.settle();
        // The time is stored as a string of epoch milliseconds.
        return Long.parseLong(Phone.secure("safety_return_checker_time"));
    }

    @Test
    public void checkerStartsWithDestinationTimeAndContactAndStops() {
        SafetyModeActivity main = Phone.launch();
        Phone.tap(Phone.view(main, R.id.layout_01));
        assertTrue(Phone.texts(Phone.view(main, R.id.layout_destination)).contains("Not set"));
        // With nothing stored, the destination row reads Not set and Start is disabled.
        assertFalse(Phone.view(main, R.id.button_start).isEnabled());

        Phone.storeContact("Alice", "010-111-2222");
        Phone.storeDestination(HOME, 37.5663, 126.9779, true);
        // Going back and opening the screen again lets it show the contact and destination that
        // were stored while it was open.
        main.getFragmentManager().popBackStackImmediate();
        Phone.settle();
        Phone.tap(Phone.view(main, R.id.layout_01));
        assertTrue(Phone.texts(Phone.view(main, R.id.layout_destination)).contains(HOME));
        // A contact and a destination are not enough; Start stays disabled until a time is set.
        assertFalse(Phone.view(main, R.id.button_start).isEnabled());

        Calendar later = Calendar.getInstance();
        // Even if this wraps past midnight, say from 23:00 to 00:30, 00:30 is not later than now,
        // so it is stored for tomorrow and is still later than now.
        later.add(Calendar.MINUTE, 90);
        long time = pickTime(main, later.get(Calendar.HOUR_OF_DAY), later.get(Calendar.MINUTE));
        assertTrue(time > System.currentTimeMillis());
        assertTrue(Phone.view(main, R.id.button_start).isEnabled());

        Phone.tap(Phone.view(main, R.id.button_start));
        assertEquals("1", Phone.secure("safety_return_checker_enable"));
        assertEquals(main.getString(R.string.toast_start_return_checker), ShadowToast.getTextOfLatestToast());
        // Starting turns the flag on, shows the toast and returns to the main fragment.
        assertTrue(Phone.shown(main) instanceof SafetyModeMainFragment);

        Phone.tap(Phone.view(main, R.id.layout_01));
        assertTrue(Phone.texts(Phone.view(main, R.id.layout_contact)).contains("010-111-2222"));
        // The first contact row shows its image, and the row texts include the number.
        assertEquals(View.VISIBLE, ((ViewGroup) Phone.view(main, R.id.layout_contact)).getChildAt(0)
                .findViewById(R.id.image).getVisibility());
        Phone.tap(Phone.view(main, R.id.button_stop));
        assertEquals("0", Phone.secure("safety_return_checker_enable"));
    }

    @Test
    public void aTimeNotLaterThanNowMeansTomorrowAndGpsOffLeavesTheScreen() {
        Phone.storeContact("Alice", "010-111-2222");
        Phone.storeDestination(HOME, 37.5663, 126.9779, true);
        SafetyModeActivity main = Phone.launch();
        Phone.tap(Phone.view(main, R.id.layout_01));

        Calendar now = Calendar.getInstance();
        // The current hour and minute are not later than now, so the time is stored for the next
        // day.
        long time = pickTime(main, now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE));
        long day = 24 * 60 * 60 * 1000L;
        // Tomorrow at the picked minute, which the clock may have left while the dialog was used.
        assertTrue(time > System.currentTimeMillis() + day - 2 * 60 * 1000L);
        // The stored time starts at the picked minute, which cannot be later than now plus one
        // day.
        assertTrue(time <= System.currentTimeMillis() + day);

        // GPS is turned off while network location stays on; after that the main fragment is the
        // one shown.
        Phone.setLocation(false, true);
        Phone.settle();
        assertTrue(Phone.shown(main) instanceof SafetyModeMainFragment);
    }

    @Test
    public void returnTimeBroadcastTurnsTheMainRowOff() {
        // The flag is on before launch, so the broadcast has something to turn off. It then
        // becomes "0" and the icon uses the off drawable.
        Phone.putSecure("safety_return_checker_enable", "1");
        SafetyModeActivity main = Phone.launch();
        main.sendBroadcast(new Intent("com.almero.app.safetymode.intent.action.return_time"));
        Phone.settle();
        assertEquals("0", Phone.secure("safety_return_checker_enable"));
        assertEquals(R.drawable.safetymode_noti_off, shadowOf(((android.widget.ImageView)
                Phone.view(main, R.id.image_onoff_01)).getDrawable()).getCreatedFromResId());
    }

    private static SafetyModeActivity openDestinations() {
        SafetyModeActivity main = Phone.launch();
        Phone.tap(Phone.view(main, R.id.layout_01));
        Phone.tap(Phone.view(main, R.id.layout_destination));
        return main;
    }

    @Test
    public void choosingADestinationSavesItAndTheFirstRowClearsIt() {
        Phone.storeDestination(HOME, 37.5663, 126.9779, false);
        Phone.storeDestination(OFFICE, 37.4979, 127.0276, true);
        SafetyModeActivity main = openDestinations();
        ListView list = Phone.view(main, R.id.list_destination);
        // The first row clears the choice. OFFICE, stored second, is listed before HOME, and its
        // row is the checked one because it was stored checked.
        assertEquals(Arrays.asList(main.getString(R.string.text_no_destination), OFFICE, HOME), Phone.texts(list));
        assertEquals(1, list.getCheckedItemPosition());

        Phone.tapRow(list, HOME);
        assertEquals(HOME, Phone.secure("safety_return_checker_address"));
        // Coordinates are stored as String.valueOf of the double, so 126.9779 reads back as
        // "126.9779".
        assertEquals("37.5663", Phone.secure("safety_return_checker_latitude"));
        assertEquals("126.9779", Phone.secure("safety_return_checker_longitude"));
        assertEquals(2, list.getCheckedItemPosition());

        Phone.tapRow(list, main.getString(R.string.text_no_destination));
        // Clearing writes empty strings, not null.
        assertEquals("", Phone.secure("safety_return_checker_address"));
        assertEquals("", Phone.secure("safety_return_checker_latitude"));

        Phone.tap(Phone.view(main, R.id.button_destination));
        assertEquals("com.almero.app.safetymode.activity.GMSMapPickerActivity",
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void addIsDisabledWithFiveDestinations() {
        // Five destinations, at latitudes 37.50 to 37.54.
        for (int i = 0; i < 5; i++) {
            Phone.storeDestination("Place " + i, 37.5 + i / 100.0, 127.0, false);
        }
        assertFalse(openDestinations().findViewById(R.id.button_destination).isEnabled());
    }

    @Test
    public void deletingTheCheckedDestinationClearsTheSettings() {
        Phone.storeDestination(HOME, 37.5663, 126.9779, true);
        Phone.storeDestination(OFFICE, 37.4979, 127.0276, false);
        SafetyModeActivity main = openDestinations();
        // Tapping the action bar's custom view opens delete mode. Popping the back stack restores
        // the mode-change button.
        Phone.tap(main.getActionBar().getCustomView());
        assertTrue(Phone.shown(main) instanceof DestinationMultiSelectFragment);
        main.getFragmentManager().popBackStackImmediate();
        Phone.settle();
        assertEquals(R.id.button_mode_change, main.getActionBar().getCustomView().getId());

        // Up after delete mode works as Back: list, return checker, main screen, then the app is left.
        shadowOf(main).clickMenuItem(android.R.id.home);
        assertTrue(Phone.shown(main) instanceof ReturnCheckerFragment);
        shadowOf(main).clickMenuItem(android.R.id.home);
        assertTrue(Phone.shown(main) instanceof SafetyModeMainFragment);
        assertFalse(main.isFinishing());
        shadowOf(main).clickMenuItem(android.R.id.home);
        assertTrue(main.isFinishing());

        main = openDestinations();
        Phone.tap(main.getActionBar().getCustomView());
        ListView list = Phone.view(main, R.id.list_destination);
        // The checks below show that the row deleted here was HOME, the checked destination, and
        // that OFFICE is the one left.
        Phone.checkRow(list, 1);
        Phone.tap(main.getActionBar().getCustomView().findViewById(R.id.button_delete));
        // Deleting goes back one screen, to the list, and no further.
        assertTrue(Phone.shown(main) instanceof DestinationFragment);
        assertFalse(main.isFinishing());
        // Delete mode can be entered again after a delete.
        Phone.tap(main.getActionBar().getCustomView());
        assertTrue(Phone.shown(main) instanceof DestinationMultiSelectFragment);

        assertEquals("", Phone.secure("safety_return_checker_address"));
        assertEquals(1, Phone.context().getContentResolver().query(SafetyModeProvider.CONTENT_URI_DESTINATION,
                null, "address=?", new String[] { OFFICE }, null).getCount());
        assertEquals(1, Phone.context().getContentResolver().query(SafetyModeProvider.CONTENT_URI_DESTINATION,
                null, null, null, null).getCount());
    }
}
