package com.almero.app.safetymode;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.almero.app.safetymode.activity.SafetyModeActivity;
import com.almero.app.safetymode.contentprovider.SafetyModeProvider;
import com.almero.app.safetymode.network.NativeGeocoder;
import com.google.maps.geocode.GeocodeService;

import java.io.IOException;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * What a phone's owner and the platform do around the app in tests and the start command: the
 * settings they change, the contacts picked before, the app started from the launcher, and what
 * the screen shows.
 */
public final class Phone {

    /**
     * Null until boot() runs, so settle() and anything that calls it need boot() first.
     */
    private static PausedExecutorService sBackground;

    private Phone() {
    }

    /** Queues the app's background tasks for settle(); each test calls this first. */
    public static void boot() {
        // Providers keep their database open for the process, as on a phone: no leak reports.
        dalvik.system.CloseGuard.setEnabled(false);
        // Background tasks are queued on a paused executor and run only inside settle(), so a test
        // decides when they happen.
        sBackground = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(sBackground);
    }

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Starts the geocoding stand-in and points the app at it; stop it after the test. */
    public static GeocodeService startGeocoder() throws IOException {
        GeocodeService geocoder = new GeocodeService();
        // The app reads the geocoder address from this system property.
        System.setProperty(NativeGeocoder.GEOCODER_URL_PROPERTY, geocoder.start(0));
        return geocoder;
    }

    public static void stopGeocoder(GeocodeService geocoder) {
        geocoder.stop();
        // Clearing the property means later code no longer points at the stopped server.
        System.clearProperty(NativeGeocoder.GEOCODER_URL_PROPERTY);
    }

    public static void setLocation(boolean gps, boolean network) {
        // Each provider is turned on or off separately. For example, (false, true) turns GPS off
        // and leaves network location on.
        LocationManager manager = (LocationManager) context().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, gps);
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, network);
    }

    /** The owner agreed to the licence before and keeps GPS and network location on. */
    public static void agreedWithLocationOn() {
        Settings.Secure.putInt(context().getContentResolver(), "safety_agreement_enable", 1);
        setLocation(true, true);
    }

    public static void putSecure(String key, String value) {
        Settings.Secure.putString(context().getContentResolver(), key, value);
    }

    public static String secure(String key) {
        return Settings.Secure.getString(context().getContentResolver(), key);
    }

    /** Stores a contact as the contacts screen does; the first one becomes the emergency number. */
    public static void storeContact(String name, String number) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("number", number);
        context().getContentResolver().insert(SafetyModeProvider.CONTENT_URI_CONTACTS, values);
        if (secure("safetylock_phonenum") == null) {
            putSecure("safetylock_phonenum", number);
        }
    }

    /**
     * A checked destination is also written to secure settings as the chosen one, the way the app
     * records a choice; an unchecked one is only a row.
     */
    public static void storeDestination(String address, double latitude, double longitude, boolean checked) {
        ContentValues values = new ContentValues();
        values.put("address", address);
        values.put("latitude", latitude);
        values.put("longitude", longitude);
        values.put("checked", checked ? 1 : 0);
        context().getContentResolver().insert(SafetyModeProvider.CONTENT_URI_DESTINATION, values);
        if (checked) {
            putSecure("safety_return_checker_address", address);
            // String.valueOf keeps the shortest form, so 37.5663 is stored as "37.5663"; tests
            // compare against that text.
            putSecure("safety_return_checker_latitude", String.valueOf(latitude));
            putSecure("safety_return_checker_longitude", String.valueOf(longitude));
        }
    }

    public static void fix(String provider, double latitude, double longitude, float accuracy) {
        Location location = new Location(provider);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(accuracy);
        // The fix carries the current time as well as position and accuracy.
        location.setTime(System.currentTimeMillis());
        LocationManager manager = (LocationManager) context().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).simulateLocation(location);
    }

    /** Taps the launcher icon and lets the main screen settle. */
    public static SafetyModeActivity launch() {
        SafetyModeActivity activity = Robolectric.buildActivity(SafetyModeActivity.class).setup().get();
        settle();
        return activity;
    }

    /** Lets the background tasks and the main thread finish what they have queued. */
    public static void settle() {
        // Finished tasks post to the main thread, and that main-thread work can queue more tasks.
        // Looping until a round runs nothing drains both.
        ShadowLooper.idleMainLooper();
        while (sBackground.runAll() > 0) {
            ShadowLooper.idleMainLooper();
        }
    }

    public static Fragment shown(Activity activity) {
        return activity.getFragmentManager().findFragmentById(android.R.id.content);
    }

    public static <T extends View> T view(Activity activity, int id) {
        return activity.findViewById(id);
    }

    public static void tap(View view) {
        // Every tap settles afterwards, so its results are visible when it returns.
        view.performClick();
        settle();
    }

    /** Taps the list row that shows the text. */
    public static void tapRow(ListView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (texts(row).contains(text)) {
                // Child views cover only the visible rows, so the adapter position is the first
                // visible position plus the child index.
                int position = list.getFirstVisiblePosition() + i;
                list.performItemClick(row, position, list.getItemIdAtPosition(position));
                settle();
                return;
            }
        }
        // The failure lists every visible text, so a mismatch can be seen at once.
        throw new AssertionError("no row shows " + text + " in " + texts(list));
    }

    /** Touches the check column of a row in a delete mode list. */
    public static void checkRow(ListView list, int row) {
        View item = list.getChildAt(row);
        // The check column sits at the right edge: 5 px inside the screen width, level with the
        // middle of the row. The row is a child index, so it counts visible rows only.
        float x = list.getResources().getDisplayMetrics().widthPixels - 5;
        float y = item.getTop() + item.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        // Down and up carry the same time, so this is a tap, never a long press.
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
        settle();
    }

    /** The visible texts under the view, in screen order. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<String>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // A hidden or gone view is skipped together with everything under it.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Buttons are TextViews, so their labels count. Empty texts are left out.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    public static Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Returns null when the latest dialog was dismissed or no dialog was ever shown.
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** The texts that went out through the messaging app, as "number: text". */
    public static List<String> sentTexts() {
        List<String> sent = new ArrayList<String>();
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if ("com.almero.app.mms.SEND_MESSAGE_ACTION".equals(intent.getAction())) {
                // The number is the data URI without its scheme. For data "scheme:010-111-2222"
                // and body "hi", the entry is "010-111-2222: hi".
                sent.add(intent.getData().getSchemeSpecificPart() + ": " + intent.getStringExtra("msg_body"));
            }
        }
        return sent;
    }
}
