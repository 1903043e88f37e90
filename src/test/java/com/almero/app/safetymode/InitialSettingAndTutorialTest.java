/*
 * Tests of the first-run licence prompt and the tutorial. The main screen starts the prompt on a
 * first run. Each answer is checked through the agreement flag in secure settings, the prompt's
 * result code and whether the prompt finishes. When location is off, an accuracy dialog follows,
 * and its answer decides the result. The tutorial test pages through the dialog and recreates the
 * activity to check that the page survives.
 */
package com.almero.app.safetymode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.provider.Settings;
import android.widget.Button;
import android.widget.ListView;

import com.almero.app.safetymode.activity.InitialSettingActivity;
import com.almero.app.safetymode.activity.SafetyModeActivity;
import com.almero.app.safetymode.activity.TutorialActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class InitialSettingAndTutorialTest {

    @Before
    public void setUp() {
        Phone.boot();
    }

    /** Starts the licence prompt the way the main screen does on a first run. */
    private static InitialSettingActivity startPrompt(SafetyModeActivity main) {
        // The main screen must have started the prompt. Its intent is replayed into a built
        // activity, so the prompt runs with the same extras.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(InitialSettingActivity.class.getName(), intent.getComponent().getClassName());
        InitialSettingActivity prompt = Robolectric.buildActivity(InitialSettingActivity.class, intent).setup().get();
        Phone.settle();
        return prompt;
    }

    private static void press(int which) {
        ((AlertDialog) Phone.dialog()).getButton(which).performClick();
        Phone.settle();
    }

    @Test
    public void agreeOnFirstRunEnablesTheMainScreen() {
        // With both location arguments true, agreeing finishes the prompt at once. With the second
        // argument false, as in the next test, an accuracy dialog follows.
        Phone.setLocation(true, true);
        ActivityController<SafetyModeActivity> main = Robolectric.buildActivity(SafetyModeActivity.class).setup();
        Phone.settle();
        InitialSettingActivity prompt = startPrompt(main.get());
        assertTrue(Phone.texts(Phone.dialog().getWindow().getDecorView()).contains(
                prompt.getString(R.string.text_license)));

        press(AlertDialog.BUTTON_POSITIVE);

        assertEquals("1", Phone.secure("safety_agreement_enable"));
        assertTrue(prompt.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(prompt).getResultCode());
        // The main screen is paused and resumed before the check, as happens when the prompt
        // closes over it.
        main.pause().resume();
        Phone.settle();
        assertTrue(Phone.view(main.get(), R.id.layout_01).isEnabled());
    }

    @Test
    public void agreeWithLocationOffAsksForAccuracyAndYesOpensLocationSettings() {
        Phone.setLocation(true, false);
        InitialSettingActivity prompt = startPrompt(Phone.launch());

        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("1", Phone.secure("safety_agreement_enable"));
        // The prompt stays open until the accuracy dialog is answered.
        assertFalse(prompt.isFinishing());
        assertTrue(Phone.texts(Phone.dialog().getWindow().getDecorView()).contains(
                prompt.getString(R.string.popup_message_accuracy)));

        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(Activity.RESULT_OK, shadowOf(prompt).getResultCode());
        // Yes gives RESULT_OK and opens the platform's location source settings.
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(prompt).getNextStartedActivity().getAction());
        assertTrue(prompt.isFinishing());
    }

    @Test
    public void accuracyNoAnswersFirstUser() {
        Phone.agreedWithLocationOn();
        // Started directly with the only-location-access extra, the prompt shows just the accuracy
        // question, and No answers RESULT_FIRST_USER.
        Intent intent = new Intent(Phone.context(), InitialSettingActivity.class)
                .putExtra(InitialSettingActivity.EXTRA_ONLY_LOCATION_ACCESS, true);
        InitialSettingActivity prompt = Robolectric.buildActivity(InitialSettingActivity.class, intent).setup().get();

        press(AlertDialog.BUTTON_NEGATIVE);

        assertEquals(Activity.RESULT_FIRST_USER, shadowOf(prompt).getResultCode());
        assertTrue(prompt.isFinishing());
    }

    @Test
    public void disagreeAndCancelAgreementWriteZero() {
        Phone.setLocation(true, true);
        InitialSettingActivity prompt = startPrompt(Phone.launch());
        press(AlertDialog.BUTTON_NEGATIVE);
        assertEquals("0", Phone.secure("safety_agreement_enable"));
        assertTrue(prompt.isFinishing());

        // Once the user has agreed, the main list offers the disagreement row. The negative button
        // of that prompt keeps the flag at 1, so there it acts as cancel.
        Phone.agreedWithLocationOn();
        SafetyModeActivity main = Phone.launch();
        Phone.tapRow((ListView) Phone.view(main, android.R.id.list),
                main.getString(R.string.popup_title_license_disagreement));
        prompt = startPrompt(main);
        press(AlertDialog.BUTTON_NEGATIVE);
        assertEquals("1", Phone.secure("safety_agreement_enable"));

        // Launched without extras after agreement, the positive button withdraws it: the flag
        // becomes 0 and a toast confirms.
        prompt = Robolectric.buildActivity(InitialSettingActivity.class).setup().get();
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("0", Phone.secure("safety_agreement_enable"));
        assertEquals(prompt.getString(R.string.toast_message_license_disagreement), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void tutorialStepsThroughFourPagesAndKeepsItsPageOnRotation() {
        Phone.agreedWithLocationOn();
        SafetyModeActivity main = Phone.launch();
        Phone.tapRow((ListView) Phone.view(main, android.R.id.list), main.getString(R.string.title_tutorial));
        Intent intent = shadowOf(main).getNextStartedActivity();
        ActivityController<TutorialActivity> controller = Robolectric.buildActivity(TutorialActivity.class, intent).setup();
        TutorialActivity tutorial = controller.get();

        // The tutorial is an AlertDialog whose negative button is Previous and positive button is
        // Next. On the first page, Previous is disabled, and the title and three help texts are
        // shown.
        AlertDialog dialog = (AlertDialog) Phone.dialog();
        Button previous = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        Button next = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        assertEquals(tutorial.getString(R.string.button_previous), previous.getText().toString());
        assertTrue(Phone.texts(dialog.getWindow().getDecorView()).containsAll(java.util.Arrays.asList(
                tutorial.getString(R.string.title_tutorial), tutorial.getString(R.string.text_sub_message_help_1),
                tutorial.getString(R.string.text_sub_message_help_2), tutorial.getString(R.string.text_sub_message_help_3))));
        assertFalse(previous.isEnabled());

        // Two Next presses reach the third page.
        next.performClick();
        next.performClick();
        assertTrue(Phone.texts(dialog.getWindow().getDecorView()).contains(tutorial.getString(R.string.text_title_help_3)));

        // recreate rebuilds the activity as a rotation would, and the new dialog must still show
        // the third page.
        controller.recreate();
        dialog = (AlertDialog) Phone.dialog();
        assertTrue(Phone.texts(dialog.getWindow().getDecorView()).contains(tutorial.getString(R.string.text_title_help_3)));
        // From the third page, Next reaches the fourth and last page, where Next is disabled.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertFalse(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        assertTrue(Phone.texts(dialog.getWindow().getDecorView()).contains(tutorial.getString(R.string.text_title_help_4)));

        // The neutral button closes the tutorial.
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        assertTrue(controller.get().isFinishing());
    }
}
