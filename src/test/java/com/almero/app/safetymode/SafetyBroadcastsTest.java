/*
 * Drives the safety mode features end to end under Robolectric by sending the app's own intent
 * actions as broadcasts, then moving the main looper clock forward one second at a time. Each test
 * starts from the phone built in setUp: two contacts, a destination stored at the city hall
 * coordinates, and the return checker flag set to "1". The tests therefore differ only in the fix
 * they place and the action they send. Results are read back from Settings.Secure values, the
 * texts recorded as sent, the latest toast, and the activities and broadcasts the application
 * recorded. The last four tests call the location helpers directly with fixes built by hand.
 */
package com.almero.app.safetymode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;

import com.almero.app.safetymode.activity.LocationOffActivity;
import com.almero.app.safetymode.activity.PowerOffActivity;
import com.almero.app.safetymode.activity.SMSManagerActivity;
import com.almero.app.safetymode.interfaces.ICallBackLocation;
import com.almero.app.safetymode.contentprovider.SafetyModeProvider;
import com.almero.app.safetymode.location.CallBackLocation;
import com.almero.app.safetymode.location.GPSInformation;
import com.almero.app.safetymode.location.ExtendedLocation;
import com.almero.app.safetymode.location.LocationHelper;
import com.almero.app.safetymode.network.NativeGeocoder;
import com.google.maps.geocode.GeocodeService;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SafetyBroadcastsTest {

    /**
     * Address the geocoder started in setUp must return for 37.5663, 126.9779, which are the
     * destination's coordinates.
     */
    private static final String CITY_HALL = "Seoul City Hall, 110 Sejong-daero, Jung-gu, Seoul, South Korea";
    /**
     * Address expected for the fix 37.5547, 126.9707, about 1.4 km from the destination.
     */
    private static final String SEOUL_STATION = "Seoul Station, 405 Hangang-daero, Yongsan-gu, Seoul, South Korea";
    /**
     * Prefix of the map link in each text; the fix follows as "lat,lng".
     */
    private static final String LINK = "https://maps.google.com/maps?f=q&geocode=&q=";

    /**
     * Kept only so tearDown can stop the geocoder this test started.
     */
    private GeocodeService mGeocoder;

    @Before
    public void setUp() throws Exception {
        Phone.boot();
        mGeocoder = Phone.startGeocoder();
        Phone.agreedWithLocationOn();
        Phone.storeContact("Alice", "0101112222");
        Phone.storeContact("Bob", "0103334444");
        // Same coordinates as CITY_HALL, so a fix placed there counts as arrival.
        Phone.storeDestination(CITY_HALL, 37.5663, 126.9779, true);
        // Starting state for the return_time tests, which expect the alarm to turn this flag off.
        Phone.putSecure("safety_return_checker_enable", "1");
    }

    @After
    public void tearDown() {
        // Each setUp starts its own geocoder, so each test must stop it.
        Phone.stopGeocoder(mGeocoder);
    }

    /** The platform sends the broadcast; then time passes by the given seconds. */
    private static void platformSends(String action, int seconds) {
        // The short action name gets the app's action prefix, so "return_time" becomes
        // "com.almero.app.safetymode.intent.action.return_time".
        Phone.context().sendBroadcast(new Intent("com.almero.app.safetymode.intent.action." + action));
        Phone.settle();
        // The clock moves in one-second steps with a settle after each, so delayed work runs in
        // order; with 0 seconds the broadcast is only settled once.
        for (int i = 0; i < seconds; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Phone.settle();
        }
    }

    /**
     * The order follows the contacts stored in setUp, and the lists are compared with equals, so
     * order matters.
     */
    private static List<String> toBoth(String text) {
        return Arrays.asList("0101112222: " + text, "0103334444: " + text);
    }

    @Test
    public void returnAtTheDestinationOpensTheArrivalScreenWhichTextsSuccess() {
        Phone.fix(LocationManager.GPS_PROVIDER, 37.5663, 126.9779, 10);
        platformSends("return_time", 31);

        // The return alarm turns the checker off before any screen opens.
        assertEquals("0", Phone.secure("safety_return_checker_enable"));
        Intent arrival = shadowOf(RuntimeEnvironment()).getNextStartedActivity();
        assertEquals(SMSManagerActivity.class.getName(), arrival.getComponent().getClassName());
        // Arrival sends nothing until the arrival screen runs.
        assertTrue(Phone.sentTexts().isEmpty());

        // Set back to "1" so the next check proves the screen itself turns the checker off.
        Phone.putSecure("safety_return_checker_enable", "1");
        SMSManagerActivity screen = Robolectric.buildActivity(SMSManagerActivity.class, arrival).setup().get();
        Phone.settle();
        assertTrue(Phone.texts(Phone.dialog().getWindow().getDecorView())
                .contains(screen.getString(R.string.sms_message_success_dialog_msg)));
        assertEquals("0", Phone.secure("safety_return_checker_enable"));
        assertEquals(toBoth("[Safety mode] I arrived safely at " + CITY_HALL + ". " + LINK + "37.5663,126.9779"),
                Phone.sentTexts());
        // The toast names the first number and counts the rest: two recipients give "and 1 more".
        assertEquals("Text sent to 0101112222 and 1 more", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void returnElsewhereTextsTheFailureWithAddressAndLink() {
        Phone.fix(LocationManager.GPS_PROVIDER, 37.5547, 126.9707, 10);
        platformSends("return_time", 31);

        // A fix away from the destination opens no arrival screen and goes straight to the failure
        // text.
        assertNull(shadowOf(RuntimeEnvironment()).getNextStartedActivity());
        assertEquals(toBoth("[Safety mode] I have not returned by the expected time. I am near "
                + SEOUL_STATION + ". " + LINK + "37.5547,126.9707"), Phone.sentTexts());
    }

    @Test
    public void returnWithAnUnknownPlaceTextsTheFailureWithTheLink() {
        // This fix has no known address; the link shows 37.6000 as "37.6" and 127.1000 as "127.1",
        // as double text drops trailing zeros.
        Phone.fix(LocationManager.GPS_PROVIDER, 37.6000, 127.1000, 10);
        platformSends("return_time", 61);

        assertEquals(toBoth("[Safety mode] I have not returned by the expected time. My location: "
                + LINK + "37.6,127.1"), Phone.sentTexts());
    }

    @Test
    public void emergencyAndSenderTextTheLocationOrItsAbsence() {
        // No fix has been placed yet in this test, so the text says the location could not be
        // found.
        platformSends("emergency_action", 31);
        assertEquals(toBoth("[Safety mode] Emergency! My location could not be found."), Phone.sentTexts());

        // A network fix with 40 m accuracy is enough for the sender text.
        Phone.fix(LocationManager.NETWORK_PROVIDER, 37.5663, 126.9779, 40);
        platformSends("sender_time", 0);
        List<String> sent = Phone.sentTexts();
        // Sent texts add up across the test, so starting at index 2 skips the two emergency texts.
        assertEquals(toBoth("[Safety mode] I am near " + CITY_HALL + ". " + LINK + "37.5663,126.9779"),
                sent.subList(2, sent.size()));

        // With no contacts left, nothing goes out.
        Phone.context().getContentResolver().delete(SafetyModeProvider.CONTENT_URI_CONTACTS, null, null);
        // With both the provider's contacts and this stored number emptied, the count must stay at
        // 4: two emergency and two sender texts.
        Phone.putSecure("safetylock_phonenum", "");
        platformSends("sender_time", 0);
        assertEquals(4, Phone.sentTexts().size());
    }

    @Test
    public void gpsInformationOffersTheProviderWithAFix() {
        Phone.fix(LocationManager.GPS_PROVIDER, 37.5663, 126.9779, 10);
        assertEquals(LocationManager.GPS_PROVIDER, GPSInformation.getProviderGPS(Phone.context()));
        assertTrue(GPSInformation.isLocationAvailable(Phone.context()));
    }

    @Test
    public void airplaneModeOnlyShowsAToast() {
        // Written under the same name to both the Global and System tables.
        Settings.Global.putInt(Phone.context().getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 1);
        Settings.System.putInt(Phone.context().getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 1);
        Phone.fix(LocationManager.GPS_PROVIDER, 37.5663, 126.9779, 10);
        platformSends("emergency_action", 31);
        // A good GPS fix is present, yet only the toast is expected and no text goes out.
        assertEquals(Phone.context().getString(R.string.toast_airplane_nousim), ShadowToast.getTextOfLatestToast());
        assertTrue(Phone.sentTexts().isEmpty());
    }

    @Test
    public void powerOffPromptKeepsOrTurnsOffTheNamedFeature() {
        // EXTRA_INTENT carries an int here: 0 gives the return checker prompt and 1 the location
        // sender prompt, as the two halves of this test show.
        Intent intent = new Intent(Phone.context(), PowerOffActivity.class).putExtra(Intent.EXTRA_INTENT, 0);
        PowerOffActivity prompt = Robolectric.buildActivity(PowerOffActivity.class, intent).setup().get();
        // Back must not dismiss the prompt.
        Phone.dialog().onBackPressed();
        assertTrue(Phone.dialog() != null);
        ((AlertDialog) Phone.dialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Phone.settle();
        // The negative button turns the named feature off, shows a toast and finishes the screen.
        assertEquals("0", Phone.secure("safety_return_checker_enable"));
        assertEquals(prompt.getString(R.string.toast_message_turnoff_return_checker), ShadowToast.getTextOfLatestToast());
        assertTrue(prompt.isFinishing());

        // The same Intent is reused; putExtra replaces the 0 with 1.
        intent.putExtra(Intent.EXTRA_INTENT, 1);
        Robolectric.buildActivity(PowerOffActivity.class, intent).setup();
        ((AlertDialog) Phone.dialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Phone.settle();
        // The positive button turns the sender on and also sends its sender_time action at once,
        // seen as the last broadcast.
        assertEquals("1", Phone.secure("safety_location_sender_enable"));
        List<Intent> sent = shadowOf(RuntimeEnvironment()).getBroadcastIntents();
        assertEquals("com.almero.app.safetymode.intent.action.sender_time", sent.get(sent.size() - 1).getAction());
    }

    @Test
    public void locationOffNoticeTurnsEveryFeatureOff() {
        Phone.putSecure("safety_location_sender_enable", "1");
        Phone.putSecure("safetylock", "1");
        // All three flags are already "0" after setup alone, before any button is pressed.
        LocationOffActivity notice = Robolectric.buildActivity(LocationOffActivity.class).setup().get();
        assertEquals("0", Phone.secure("safety_return_checker_enable"));
        assertEquals("0", Phone.secure("safety_location_sender_enable"));
        assertEquals("0", Phone.secure("safetylock"));
        assertTrue(Phone.texts(Phone.dialog().getWindow().getDecorView())
                .contains(notice.getString(R.string.popup_message_location_off)));
        ((AlertDialog) Phone.dialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Phone.settle();
        assertTrue(notice.isFinishing());
    }

    /**
     * Only provider, accuracy and time are set; latitude and longitude stay 0 unless a test sets
     * them.
     */
    private static ExtendedLocation location(String provider, float accuracy, long time) {
        Location location = new Location(provider);
        location.setAccuracy(accuracy);
        location.setTime(time);
        return new ExtendedLocation(location);
    }

    @Test
    public void betterLocationRules() {
        // Only the gaps between times matter, so the wall clock serves as the base.
        long now = System.currentTimeMillis();
        ExtendedLocation previous = location(LocationManager.NETWORK_PROVIDER, 100, now);
        // Any location beats no previous one.
        assertTrue(LocationHelper.isBetterLocation(null, previous));
        // Against a network fix with 100 m accuracy at the same time, the test expects these
        // results: GPS with 0 accuracy loses, GPS at 1600 m loses, network at 15 m wins, GPS at
        // 900 m wins, and network at 400 m loses.
        assertFalse(LocationHelper.isBetterLocation(previous, location(LocationManager.GPS_PROVIDER, 0, now)));
        assertFalse(LocationHelper.isBetterLocation(previous, location(LocationManager.GPS_PROVIDER, 1600, now)));
        assertTrue(LocationHelper.isBetterLocation(previous, location(LocationManager.NETWORK_PROVIDER, 15, now)));
        assertTrue(LocationHelper.isBetterLocation(previous, location(LocationManager.GPS_PROVIDER, 900, now)));
        assertFalse(LocationHelper.isBetterLocation(previous, location(LocationManager.NETWORK_PROVIDER, 400, now)));
        // The same 400 m network fix wins once it is six minutes newer.
        assertTrue(LocationHelper.isBetterLocation(previous, location(LocationManager.NETWORK_PROVIDER, 400, now + 6 * 60000)));
    }

    @Test
    public void arrivalRadiusDependsOnTheProvider() {
        Location destination = new Location(LocationManager.GPS_PROVIDER);
        destination.setLatitude(37.5663);
        destination.setLongitude(126.9779);
        // about 70 m and 110 m north of the destination
        Location near = location(LocationManager.GPS_PROVIDER, 10, 0);
        near.setLatitude(37.56693);
        near.setLongitude(126.9779);
        Location far = location(LocationManager.NETWORK_PROVIDER, 200, 0);
        far.setLatitude(37.56729);
        far.setLongitude(126.9779);
        // A 10 m GPS fix counts as arrived. The same fix from the passive provider does not. A
        // network fix at 200 m accuracy counts from the farther point, but not at 100 m, so the
        // network radius grows with the reported accuracy.
        assertTrue(LocationHelper.isSuccessArrival(near, destination));
        // ExtendedLocation is a Location, so its provider can be changed in place.
        near.setProvider(LocationManager.PASSIVE_PROVIDER);
        assertFalse(LocationHelper.isSuccessArrival(near, destination));
        assertTrue(LocationHelper.isSuccessArrival(far, destination));
        far.setAccuracy(100);
        assertFalse(LocationHelper.isSuccessArrival(far, destination));
    }

    @Test
    public void callBackLocationDeliversOnceOrAfterItsTimeout() {
        final List<ExtendedLocation> delivered = new ArrayList<ExtendedLocation>();
        ICallBackLocation callback = new ICallBackLocation() {
            @Override
            public void update(ExtendedLocation location) {
                delivered.add(location);
            }
        };
        Phone.fix(LocationManager.GPS_PROVIDER, 37.5663, 126.9779, 10);
        new CallBackLocation(callback).startSearchLocation(Phone.context());
        Phone.settle();
        // A second, more accurate fix (5 m) must not cause a second delivery.
        Phone.fix(LocationManager.GPS_PROVIDER, 37.5663, 126.9779, 5);
        Phone.settle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertEquals(1, delivered.size());
        assertEquals(CITY_HALL, delivered.get(0).getAddress());

        // Points the geocoder at a loopback port where no answer is expected.
        System.setProperty(NativeGeocoder.GEOCODER_URL_PROPERTY, "http://127.0.0.1:1/maps/api/geocode/json");
        delivered.clear();
        // The second argument is a timeout in seconds.
        new CallBackLocation(callback).startSearchLocation(Phone.context(), 5);
        Phone.settle();
        // Nothing arrives on settle alone; the one delivery comes after the 5 seconds, with a null
        // address.
        assertEquals(0, delivered.size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(1, delivered.size());
        assertNull(delivered.get(0).getAddress());
    }

    /**
     * The Robolectric application, whose shadow records started activities and sent broadcasts.
     */
    private static android.app.Application RuntimeEnvironment() {
        return org.robolectric.RuntimeEnvironment.getApplication();
    }
}
