/*
 * Tests of the contacts screen and its data. The covered cases are picker results in two shapes,
 * duplicates detected by formatted number, the twenty-contact limit, the emergency number kept in
 * secure settings, and delete mode. Each test stores contacts directly or through a picker result.
 * It then checks provider rows through rows(), secure settings, toasts and the list.
 */
package com.almero.app.safetymode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.provider.ContactsContract;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;

import com.almero.app.safetymode.activity.SafetyModeActivity;
import com.almero.app.safetymode.contentprovider.SafetyModeProvider;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ContactsTest {

    @Before
    public void setUp() {
        Phone.boot();
        Phone.agreedWithLocationOn();
    }

    private static SafetyModeActivity openContacts() {
        SafetyModeActivity main = Phone.launch();
        // Opens the contacts screen by tapping the main list row titled Contacts. The activity is
        // returned so that its action bar and fragments can be checked.
        Phone.tapRow((ListView) Phone.view(main, android.R.id.list), "Contacts");
        return main;
    }

    private static ContentValues picked(String name, String phone) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("phone", phone);
        return values;
    }

    /** Taps Add and answers the contacts app's picker with the result. */
    private static Intent pick(Activity main, Intent result) {
        Phone.tap(Phone.view(main, R.id.button_add_contacts));
        // The Add tap must start an activity. Its request is returned so the test can check the
        // action and maxCount, and the result is delivered to that same request.
        Intent request = shadowOf(main).getNextStartedActivity();
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, result);
        Phone.settle();
        return request;
    }

    private static int rows() {
        return Phone.context().getContentResolver().query(SafetyModeProvider.CONTENT_URI_CONTACTS,
                null, null, null, null).getCount();
    }

    /**
     * Gives the drawable resource id of the star in a visible row, for comparison with the
     * selected and unselected star ids.
     */
    private static int star(ListView list, int row) {
        return shadowOf(((ImageView) list.getChildAt(row).findViewById(R.id.image)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void pickedContactsAreStoredOnceAndARowTapChangesTheEmergencyNumber() {
        SafetyModeActivity main = openContacts();
        // With no contacts, the custom action bar view is hidden. Later in this test, once rows
        // exist, it is visible.
        assertEquals(View.GONE, main.getActionBar().getCustomView().getVisibility());

        // Four entries are picked: two distinct numbers, a third equal to the second once
        // formatted, and one with an empty number. Only two rows result, and a toast names the
        // duplicate.
        Intent request = pick(main, new Intent().putParcelableArrayListExtra("pickedItems", new ArrayList<ContentValues>(
                Arrays.asList(picked("Alice", "0101112222"), picked("Bob", "0103334444"),
                        picked("Bob again", "010-333-4444"), picked("Nobody", "")))));
        assertEquals("com.almero.app.contacts.action.SELECT_RECIPIENT", request.getAction());
        // maxCount is the room left: 20 with no contacts, 18 after two are stored, and 19 in the
        // next test with one stored.
        assertEquals(20, request.getIntExtra("maxCount", 0));
        assertEquals(main.getString(R.string.toast_duplicated_contact, "010-333-4444"), ShadowToast.getTextOfLatestToast());
        assertEquals(2, rows());
        // The first stored contact becomes the emergency number, saved in formatted form.
        assertEquals("010-111-2222", Phone.secure("safetylock_phonenum"));

        // The second result shape is a plain number list. The number already stored is refused, so
        // only one row is added.
        request = pick(main, new Intent().putStringArrayListExtra("number_list",
                new ArrayList<String>(Arrays.asList("0105556666", "0101112222"))));
        assertEquals(18, request.getIntExtra("maxCount", 0));
        assertEquals(3, rows());
        assertEquals(View.VISIBLE, main.getActionBar().getCustomView().getVisibility());

        ListView list = Phone.view(main, R.id.list_contacts);
        // Each number appears twice among a row's texts, in formatted form.
        assertEquals(Arrays.asList("010-111-2222", "010-111-2222", "010-333-4444", "010-333-4444",
                "010-555-6666", "010-555-6666"),
                Phone.texts(list));
        assertEquals(R.drawable.btn_star_sel_dark, star(list, 0));
        assertEquals(R.drawable.btn_star_non_dark, star(list, 1));
        // Tapping a row makes its number the emergency number, shows a toast and rebinds the
        // stars.
        Phone.tap(list.getChildAt(1));
        assertEquals("010-333-4444", Phone.secure("safetylock_phonenum"));
        assertEquals(main.getString(R.string.toast_change_emergency_number), ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.btn_star_sel_dark, star(list, 1));
    }

    @Test
    public void withoutTheRecipientPickerTheContactIdsArePickedAndNamedFromThePhone() {
        PhoneContacts.install();
        Phone.storeContact("Bob", "010-333-4444");
        SafetyModeActivity main = openContacts();
        // checkActivities makes starting an activity with no resolvable target fail. The pick
        // intent registered next therefore decides which picker the Add button uses.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        Intent pickAction = new Intent(Intent.ACTION_PICK).addCategory("almero.intent.category.CONTACTS")
                .setType(ContactsContract.Contacts.CONTENT_TYPE);
        ResolveInfo contactsApp = new ResolveInfo();
        contactsApp.activityInfo = new ActivityInfo();
        contactsApp.activityInfo.packageName = "com.almero.app.contacts";
        contactsApp.activityInfo.name = "ContactsPicker";
        shadowOf(main.getPackageManager()).addResolveInfoForIntent(pickAction, contactsApp);

        // Here pickedItems holds contact ids 1 and 2 instead of entries.
        Intent request = pick(main, new Intent().putIntegerArrayListExtra("pickedItems",
                new ArrayList<Integer>(Arrays.asList(1, 2))));

        assertEquals(Intent.ACTION_PICK, request.getAction());
        assertEquals(19, request.getIntExtra("maxCount", 0));
        assertEquals(main.getString(R.string.toast_duplicated_contact, "010-333-4444"), ShadowToast.getTextOfLatestToast());
        // The contact stored before keeps the first place, and the picked duplicate is refused
        // with a toast.
        assertEquals(Arrays.asList("Bob", "010-333-4444", "Alice", "010-111-2222"),
                Phone.texts(Phone.view(main, R.id.list_contacts)));
        // Back on the main list, the Contacts summary names the first contact and counts the rest.
        main.getFragmentManager().popBackStackImmediate();
        Phone.settle();
        assertTrue(Phone.texts(Phone.view(main, android.R.id.list)).contains("Bob and 1 more"));
    }

    @Test
    public void addIsDisabledWithTwentyContacts() {
        // Twenty distinct numbers, ending in 10 through 29, fill every slot.
        for (int i = 0; i < 20; i++) {
            Phone.storeContact("c" + i, "01000000" + (10 + i));
        }
        SafetyModeActivity main = openContacts();
        assertFalse(Phone.view(main, R.id.button_add_contacts).isEnabled());
    }

    @Test
    public void deletingTheEmergencyContactMovesItToTheFirstRowLeft() {
        Phone.storeContact("A", "0101112222");
        Phone.storeContact("B", "0103334444");
        Phone.storeContact("C", "0105556666");
        SafetyModeActivity main = openContacts();
        // Tapping the action bar view enters delete mode, and the back-clear button leaves it,
        // restoring the mode-change view. The second tap enters delete mode again with the
        // multi-select fragment shown.
        Phone.tap(main.getActionBar().getCustomView());
        Phone.tap(main.getActionBar().getCustomView().findViewById(R.id.button_back_clear));
        assertEquals(R.id.button_mode_change, main.getActionBar().getCustomView().getId());
        Phone.tap(main.getActionBar().getCustomView());
        assertTrue(Phone.shown(main) instanceof ContactsMultiSelectFragment);

        ListView list = Phone.view(main, R.id.list_contacts);
        Phone.checkRow(list, 0);
        Phone.checkRow(list, 2);
        assertEquals("2 selected", ((android.widget.Button) main.getActionBar().getCustomView()
                .findViewById(R.id.button_selection)).getText().toString());
        Phone.tap(main.getActionBar().getCustomView().findViewById(R.id.button_delete));

        assertEquals(1, rows());
        assertEquals(R.id.button_mode_change, main.getActionBar().getCustomView().getId());
        // The emergency contact was deleted, so the number of the one row left becomes the
        // emergency number. It is written as stored in the table, without dashes.
        assertEquals("0103334444", Phone.secure("safetylock_phonenum"));
        assertTrue(ShadowToast.showedToast(main.getString(R.string.toast_deleted)));
    }

    @Test
    public void deletingEveryContactTurnsTheFeaturesOff() {
        Phone.storeContact("A", "0101112222");
        Phone.storeContact("B", "0103334444");
        Phone.putSecure("safety_return_checker_enable", "1");
        Phone.putSecure("safetylock", "1");
        SafetyModeActivity main = openContacts();
        Phone.tap(main.getActionBar().getCustomView());

        // The selection button opens a popup whose first item selects all. Its listener is invoked
        // directly.
        Phone.tap(main.getActionBar().getCustomView().findViewById(R.id.button_selection));
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        MenuItem selectAll = popup.getMenu().getItem(0);
        assertEquals(main.getString(R.string.button_select_all), selectAll.getTitle().toString());
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(selectAll);
        Phone.tap(main.getActionBar().getCustomView().findViewById(R.id.button_delete));

        assertEquals(0, rows());
        // Deleting every contact turns both features off and sets the emergency number to an empty
        // string.
        assertEquals("0", Phone.secure("safety_return_checker_enable"));
        assertEquals("0", Phone.secure("safetylock"));
        assertEquals("", Phone.secure("safetylock_phonenum"));
        assertTrue(ShadowToast.showedToast(main.getString(R.string.toast_delete_all_turn_off)));
    }

    @Test
    public void summaryListPutsTheEmergencyContactFirstAndNeedsIt() {
        Phone.storeContact("A", "0101112222");
        Phone.storeContact("B", "0103334444");
        Phone.storeContact("E", "0109990000");
        Phone.putSecure("safetylock_phonenum", "0109990000");
        ArrayList<String> order = new ArrayList<String>();
        // The contacts were stored as A, B, E, and the summary comes back as E, B, A: the
        // emergency contact first, then the rest in reverse order of storing.
        for (PeopleProfile profile : new ContactsHelper(Phone.context()).makeSummaryContacts()) {
            order.add(profile.getNumber());
        }
        assertEquals(Arrays.asList("0109990000", "0103334444", "0101112222"), order);

        // An emergency number that matches no stored contact gives an empty summary.
        Phone.putSecure("safetylock_phonenum", "0107770000");
        assertTrue(new ContactsHelper(Phone.context()).makeSummaryContacts().isEmpty());
    }
}
