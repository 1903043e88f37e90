/*
 * Drives the destination map picker and the search screen through the same taps, touches and
 * intents a user would produce, checking addresses against a local geocoding HTTP service. Each
 * test first passes through setUp. setUp queues background tasks, starts the service and points
 * the app at it through a system property. It also turns location on. openPicker walks the main
 * screen to the destinations list and builds the picker from the intent that Add records.
 * longPressMiddle and search then trigger geocoding, and Phone.settle runs the queued tasks before
 * anything is asserted. tearDown stops the service and clears the property, which also undoes any
 * URL a test set.
 */
package com.almero.app.safetymode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Intent;
import android.database.Cursor;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.almero.app.safetymode.activity.GMSMapPickerActivity;
import com.almero.app.safetymode.activity.SafetyModeActivity;
import com.almero.app.safetymode.activity.SearchableActivity;
import com.almero.app.safetymode.contentprovider.SafetyModeProvider;
import com.almero.app.safetymode.network.NativeGeocoder;
import com.google.maps.geocode.GeocodeService;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Runs under Robolectric, so activities, toasts, dialogs, location and settings are all simulated
 * in the JVM.
 */
@RunWith(RobolectricTestRunner.class)
public class MapPickerAndSearchTest {

    /**
     * Started in setUp and stopped in tearDown, so each test has its own service.
     */
    private GeocodeService mGeocoder;

    /**
     * boot must come first so that AsyncTasks started by any activity land on the paused executor
     * that Phone.settle drains. agreedWithLocationOn sets the licence flag and enables both
     * location providers.
     */
    @Before
    public void setUp() throws Exception {
        Phone.boot();
        mGeocoder = Phone.startGeocoder();
        Phone.agreedWithLocationOn();
    }

    /**
     * Clearing the property here also undoes the unreachable URLs that some tests set, so they do
     * not leak into the next test.
     */
    @After
    public void tearDown() {
        Phone.stopGeocoder(mGeocoder);
    }

    /** Opens the picker from the destinations screen's Add, as a user does. */
    private static GMSMapPickerActivity openPicker() {
        return openPickerController().get();
    }

    /**
     * The Add tap only records a start intent. Robolectric does not launch it, so the picker is
     * built from that intent and then run through create, start and resume by setup(). The
     * controller is returned so that a caller can also drive the lifecycle.
     */
    private static ActivityController<GMSMapPickerActivity> openPickerController() {
        SafetyModeActivity main = Phone.launch();
        Phone.tap(Phone.view(main, R.id.layout_01));
        Phone.tap(Phone.view(main, R.id.layout_destination));
        Phone.tap(Phone.view(main, R.id.button_destination));
        // Takes the intent recorded by the Add tap; it is the one the app itself built.
        Intent intent = shadowOf(main).getNextStartedActivity();
        ActivityController<GMSMapPickerActivity> picker = Robolectric.buildActivity(GMSMapPickerActivity.class, intent).setup();
        Phone.settle();
        return picker;
    }

    /** Touches and holds the middle of the map. */
    private static void longPressMiddle(GMSMapPickerActivity picker) {
        // The map lives in a support fragment, so the view is reached through the support fragment
        // manager and not by findViewById.
        View map = picker.getSupportFragmentManager().findFragmentById(R.id.map).getView();
        long down = SystemClock.uptimeMillis();
        float x = map.getWidth() / 2f;
        float y = map.getHeight() / 2f;
        map.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // Advancing the main looper by one second while the finger is down goes past the
        // platform's long-press timeout, so the touch counts as a hold and not a tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        map.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        // Lets the geocoding task started by the hold run and post its result to the screen.
        Phone.settle();
    }

    private static View confirmBar(GMSMapPickerActivity picker) {
        return picker.findViewById(R.id.confirm_layout);
    }

    /**
     * The address the service returns for 37.5663, 126.9779, which more than one test expects.
     */
    private static final String CITY_HALL = "Seoul City Hall, 110 Sejong-daero, Jung-gu, Seoul, South Korea";

    @Test
    public void longPressFindsTheAddressAndDoneStoresTheDestination() {
        // A network fix sent before the picker opens; the first hold then finds this place.
        Phone.fix(LocationManager.NETWORK_PROVIDER, 37.5663, 126.9779, 30);
        GMSMapPickerActivity picker = openPicker();
        longPressMiddle(picker);
        assertTrue(Phone.texts(picker.findViewById(R.id.map)).contains(CITY_HALL));

        Phone.fix(LocationManager.NETWORK_PROVIDER, 37.5547, 126.9707, 30);
        // My location moves the map to the newest fix, 37.5547, 126.9707, so the next hold finds a
        // different address.
        Phone.tap(picker.findViewById(R.id.map_my_location));
        longPressMiddle(picker);

        String address = "Seoul Station, 405 Hangang-daero, Yongsan-gu, Seoul, South Korea";
        assertEquals(View.VISIBLE, confirmBar(picker).getVisibility());
        assertTrue(Phone.texts(picker.findViewById(R.id.map)).contains(address));
        Phone.tap(picker.findViewById(R.id.button_done));
        assertTrue(picker.isFinishing());
        // Done writes the chosen place to secure settings; the latitude is compared as a number
        // within 1e-6.
        assertEquals(address, Phone.secure("safety_return_checker_address"));
        assertEquals(37.5547, Double.parseDouble(Phone.secure("safety_return_checker_latitude")), 1e-6);
        // Only rows with checked=1 are read, which shows that the new destination was also stored
        // as the selected one.
        Cursor rows = Phone.context().getContentResolver().query(SafetyModeProvider.CONTENT_URI_DESTINATION,
                SafetyModeProvider.ALL_PROJECTION_DESTINATION, "checked=1", null, null);
        assertTrue(rows.moveToFirst());
        assertEquals(address, rows.getString(rows.getColumnIndex("address")));
        rows.close();
    }

    @Test
    public void aPlaceWithNoAddressOrNoServiceGivesAToastAndNoDone() {
        // No fix has been sent in this test yet, so My location can only show the waiting toast.
        GMSMapPickerActivity picker = openPicker();
        Phone.tap(picker.findViewById(R.id.map_my_location));
        assertEquals(picker.getString(R.string.toast_waiting_location), ShadowToast.getTextOfLatestToast());

        longPressMiddle(picker);
        // With no fix, the hold yields the not-found toast and the confirm bar stays hidden, so
        // there is nothing to press Done on.
        assertEquals(picker.getString(R.string.toast_not_found_address), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, confirmBar(picker).getVisibility());

        // The first location that comes in moves the map there.
        Phone.fix(LocationManager.GPS_PROVIDER, 37.5663, 126.9779, 10);
        longPressMiddle(picker);
        assertTrue(Phone.texts(picker.findViewById(R.id.map)).contains(CITY_HALL));

        // Points the geocoder at port 1 on the local host, where the test expects no answer; this
        // must give the no-connection toast.
        System.setProperty(NativeGeocoder.GEOCODER_URL_PROPERTY, "http://127.0.0.1:1/maps/api/geocode/json");
        longPressMiddle(picker);
        assertEquals(picker.getString(R.string.toast_no_data_connection), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, confirmBar(picker).getVisibility());
        Phone.tap(picker.findViewById(R.id.button_cancel));
        assertTrue(picker.isFinishing());
        // Cancel leaves the destination table empty. A null selection counts all rows.
        assertEquals(0, Phone.context().getContentResolver().query(SafetyModeProvider.CONTENT_URI_DESTINATION,
                null, null, null, null).getCount());
    }

    @Test
    public void aFixAfterAPickerHasClosedMovesOnlyTheOpenPicker() {
        // The first picker is cancelled and destroyed before the second one opens, so a later fix
        // must reach only the open picker.
        ActivityController<GMSMapPickerActivity> closed = openPickerController();
        Phone.tap(closed.get().findViewById(R.id.button_cancel));
        assertTrue(closed.get().isFinishing());
        closed.pause().stop().destroy(); // as the platform does with a finished activity
        GMSMapPickerActivity picker = openPicker();

        Phone.fix(LocationManager.GPS_PROVIDER, 37.5663, 126.9779, 10);
        longPressMiddle(picker);
        assertTrue(Phone.texts(picker.findViewById(R.id.map)).contains(CITY_HALL));
    }

    /** What the search field lists for the typed text: the suggestion texts, in order. */
    private static List<String> suggestions(String typed) {
        // Asks the search provider for suggestions the way the search field does. The typed text
        // goes in as the only selection argument.
        Cursor rows = Phone.context().getContentResolver().query(
                Uri.parse("content://" + SearchProvider.AUTHORITY + "/" + SearchManager.SUGGEST_URI_PATH_QUERY),
                null, " ?", new String[] { typed }, null);
        List<String> texts = new ArrayList<String>();
        while (rows.moveToNext()) {
            texts.add(rows.getString(rows.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1)));
            // Each suggestion's query column must equal its shown text, because tapping a row
            // sends that text as the query.
            assertEquals(texts.get(texts.size() - 1), rows.getString(rows.getColumnIndex(SearchManager.SUGGEST_COLUMN_QUERY)));
        }
        rows.close();
        return texts;
    }

    /** Types the text and taps the first suggestion, which sends its query to the search target. */
    private static void search(String typed) {
        // Throws IndexOutOfBoundsException when there are no suggestions. Every call here has at
        // least the typed text to pick.
        Intent tapped = new Intent(Intent.ACTION_VIEW).setClass(Phone.context(), SearchableActivity.class)
                .putExtra(SearchManager.QUERY, suggestions(typed).get(0));
        Robolectric.buildActivity(SearchableActivity.class, tapped).setup();
        Phone.settle();
    }

    @Test
    public void aTypedAddressMovesThePickerAndIsKeptAsARecentQuery() {
        GMSMapPickerActivity picker = openPicker();
        // Before any search, the only suggestion is the typed text itself.
        assertEquals(Arrays.asList("Daejeon"), suggestions("Daejeon"));
        search("Daejeon");
        assertTrue(Phone.texts(picker.findViewById(R.id.map)).contains(
                "Daejeon Station, 215 Jungang-ro, Dong-gu, Daejeon, South Korea"));
        assertEquals(View.VISIBLE, confirmBar(picker).getVisibility());
        // Polls about every 100 ms, for about 5 seconds at most, until the empty input lists the
        // saved query.
        for (int tries = 0; tries < 50 && suggestions("").isEmpty(); tries++) {
            SystemClock.sleep(100); // the query is saved on a thread of its own
        }
        assertEquals(Arrays.asList("Daejeon"), suggestions(""));
        // For "Dae" the typed text comes first, followed by the saved query that matches it.
        assertEquals(Arrays.asList("Dae", "Daejeon"), suggestions("Dae"));

        search("gangnam");
        String gangnam = "Gangnam Station, 396 Gangnam-daero, Gangnam-gu, Seoul, South Korea";
        assertTrue(Phone.texts(picker.findViewById(R.id.map)).contains(gangnam));

        // No address comes back for Atlantis, so the map keeps showing Gangnam.
        search("Atlantis");
        assertTrue(Phone.texts(picker.findViewById(R.id.map)).contains(gangnam));
        // While the lookup is pending, a progress dialog shows the query as its message.
        assertEquals("Atlantis", shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        // Five seconds of main-looper time pass before the test expects the no-connection toast.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(picker.getString(R.string.toast_no_data_connection), ShadowToast.getTextOfLatestToast());

        // Carries latitude and longitude, split by a bar, in the extra data key. The test expects
        // the map to show Busan Station for it, without a typed-address search.
        Intent suggested = new Intent(Intent.ACTION_VIEW).setClass(Phone.context(), SearchableActivity.class)
                .putExtra(SearchManager.QUERY, "Busan").putExtra(SearchManager.EXTRA_DATA_KEY, "35.1151|129.0422");
        Robolectric.buildActivity(SearchableActivity.class, suggested).setup();
        Phone.settle();
        assertTrue(Phone.texts(picker.findViewById(R.id.map)).contains(
                "Busan Station, 206 Jungang-daero, Dong-gu, Busan, South Korea"));
    }

    @Test
    public void nativeGeocoderStatusCodes() throws Exception {
        NativeGeocoder geocoder = new NativeGeocoder();
        // A found address yields a list of one result and status 10.
        assertEquals(1, geocoder.getGeocodingLists(geocoder.makeURL("Daejeon Station")).size());
        assertEquals(10, geocoder.getStatus());
        // No result for Atlantis gives null and status 12.
        assertNull(geocoder.getGeocodingLists(geocoder.makeURL("Atlantis")));
        assertEquals(12, geocoder.getStatus());
        System.setProperty(NativeGeocoder.GEOCODER_URL_PROPERTY, "http://127.0.0.1:1/maps/api/geocode/json");
        // An unreachable URL also gives null, with status 11.
        assertNull(geocoder.getGeocodingLists(geocoder.makeURL("Daejeon Station")));
        assertEquals(11, geocoder.getStatus());

        // Port 0 lets the system choose a free port. The server answers every path with HTTP 200
        // and an HTML body.
        HttpServer errorPage = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        errorPage.createContext("/", exchange -> {
            byte[] body = "<html><body>Service unavailable</body></html>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        errorPage.start();
        System.setProperty(NativeGeocoder.GEOCODER_URL_PROPERTY, "http://127.0.0.1:" + errorPage.getAddress().getPort() + "/");
        // An HTML body with status 200 gives the same null result and status 11 as an unreachable
        // service.
        assertNull(geocoder.getGeocodingLists(geocoder.makeURL("Daejeon Station")));
        assertEquals(11, geocoder.getStatus());
        // stop(0) closes the server at once. The URL property is left pointing at it until
        // tearDown clears it.
        errorPage.stop(0);
    }
}
