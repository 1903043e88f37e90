/*
 * Checks the main safety mode screen as launched under Robolectric: whether the three feature rows
 * are enabled, their on/off badges, the contacts summary in the list, and which fragment or
 * activity each state leads to. The badge helper reads which drawable resource an ImageView was
 * built from. When location is partly off, the last test expects every feature flag cleared and
 * the initial setting screen started.
 */
package com.almero.app.safetymode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ImageView;
import android.widget.ListView;

import com.almero.app.safetymode.activity.SafetyModeActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SafetyModeMainFragmentTest {

    @Before
    public void setUp() {
        Phone.boot();
    }

    private static int badge(SafetyModeActivity activity, int id) {
        ImageView view = Phone.view(activity, id);
        // The shadow reports the resource id the drawable was inflated from, so it can be compared
        // with R.drawable values.
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void rowsShowTheFeaturesAndOpenTheirScreens() {
        Phone.agreedWithLocationOn();
        Phone.storeContact("Alice", "010-1111-2222");
        Phone.storeContact("Bob", "010-3333-4444");

        SafetyModeActivity activity = Phone.launch();

        assertTrue(Phone.view(activity, R.id.layout_01).isEnabled());
        assertTrue(Phone.view(activity, R.id.layout_02).isEnabled());
        assertTrue(Phone.view(activity, R.id.layout_03).isEnabled());
        assertEquals(R.drawable.safetymode_noti_off, badge(activity, R.id.image_onoff_01));
        assertEquals(R.drawable.safetymode_noti_off, badge(activity, R.id.image_onoff_02));
        assertEquals(R.drawable.safetymode_noti_off, badge(activity, R.id.image_onoff_03));
        ListView list = Phone.view(activity, android.R.id.list);
        // The summary shows the first number with its dashes kept, plus a count of the others.
        assertTrue(Phone.texts(list).contains("010-1111-2222 and 1 more"));
        // Launch starts no other activity while location is agreed and on.
        assertEquals(null, shadowOf(activity).getNextStartedActivity());

        Phone.tap(Phone.view(activity, R.id.layout_02));
        assertTrue(Phone.shown(activity) instanceof LocationSenderFragment);

        // Returns to the main list before tapping the contacts row.
        activity.getFragmentManager().popBackStackImmediate();
        Phone.settle();
        Phone.tapRow((ListView) Phone.view(activity, android.R.id.list), "Contacts");
        assertTrue(Phone.shown(activity) instanceof ContactsFragment);
    }

    @Test
    public void noContactsShowTheDefaultSummaryAndARunningCheckerShowsOn() {
        Phone.agreedWithLocationOn();
        Phone.putSecure("safety_return_checker_enable", "1");

        SafetyModeActivity activity = Phone.launch();

        // Without contacts, the summary shows "Not set".
        assertTrue(Phone.texts(Phone.view(activity, android.R.id.list)).contains("Not set"));
        assertEquals(R.drawable.safetymode_noti_on, badge(activity, R.id.image_onoff_01));
        assertEquals(R.drawable.safetymode_noti_off, badge(activity, R.id.image_onoff_02));
    }

    @Test
    public void locationOffTurnsEveryFeatureOffAndDisablesTheRows() {
        Phone.agreedWithLocationOn();
        // One of the two location sources is off, unlike StartSafetyMode's setLocation(true,
        // true).
        Phone.setLocation(true, false);
        Phone.putSecure("safety_return_checker_enable", "1");
        Phone.putSecure("safety_location_sender_enable", "1");
        Phone.putSecure("safetylock", "1");

        SafetyModeActivity activity = Phone.launch();

        // The rows are disabled and all three flags are "0".
        assertFalse(Phone.view(activity, R.id.layout_01).isEnabled());
        assertEquals("0", Phone.secure("safety_return_checker_enable"));
        assertEquals("0", Phone.secure("safety_location_sender_enable"));
        assertEquals("0", Phone.secure("safetylock"));
        assertEquals("com.almero.app.safetymode.activity.InitialSettingActivity",
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
