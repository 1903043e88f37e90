/*
 * Base for settings screens whose behaviour follows the device's location setting and a saved
 * contact list. While the fragment is resumed, a content observer watches the secure setting
 * listing allowed location providers. On each change it calls onLocationStateChangedBackFragment
 * at once, then onLocationStateChangedToggle about 700 ms later through a handler. Subclasses also
 * get helpers to build a contacts summary, shorten text, open or leave child screens, and cancel
 * the turn-on and turn-off tasks when the view is destroyed.
 */
package com.almero.app.safetymode;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.database.ContentObserver;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.settings.SettingsPreferenceFragment2;

import java.util.ArrayList;

public abstract class AbstractCommonFragment extends SettingsPreferenceFragment2 {
    /**
     * Wait in milliseconds between a location change and the delayed onLocationStateChangedToggle
     * call.
     */
    protected static final long DELAY_TIME = 700;

    /**
     * Default length limit a subclass may pass to ellipsize.
     */
    public static final int MAX_ELLIPSIZE = 8;

    protected abstract boolean isTurnOn();

    protected abstract void onLocationStateChangedToggle();

    protected abstract void onLocationStateChangedBackFragment();

    public Context mContext;
    public View mRootView;
    public LayoutInflater mInflater;
    public ViewGroup mContentContainer;
    /**
     * Set by makeSummaryContacts: true only when at least one contact was found.
     */
    public boolean mContactState = false;

    public AsyncTask<Void, Void, ArrayList<PeopleProfile>> mTurnOnTask = null;
    public AsyncTask<Void, Void, String> mTurnOffTask = null;
    /**
     * Any message reaching this handler triggers the delayed toggle. The observer sends what = 0
     * only, so the message content is not checked.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            onLocationStateChangedToggle();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        mContext = getContext();
    }

    /**
     * Bound to a Handler made on the thread that creates the fragment, so onChange runs on that
     * thread and can touch the UI.
     */
    protected ContentObserver mObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            // The back-fragment hook runs first and right away. The toggle hook only runs after
            // DELAY_TIME, through mHandler.
            onLocationStateChangedBackFragment();
            if (mHandler != null) {
                mHandler.sendEmptyMessageDelayed(0, DELAY_TIME);
            }
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        // Registered here and removed in onPause, so changes made while the screen is hidden are
        // not reported. The false flag limits notifications to this exact URI.
        getContentResolver().registerContentObserver(
                Settings.Secure.getUriFor(Settings.Secure.LOCATION_PROVIDERS_ALLOWED),
                false, mObserver);
    }

    @Override
    public void onPause() {
        super.onPause();
        getContentResolver().unregisterContentObserver(mObserver);
    }

    protected boolean isLocationProviderAllowed() {
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // Only the GPS provider is checked, so network-only location counts as off here.
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    protected void startFragment(Fragment fragment) {
        final FragmentTransaction transaction = this.getFragmentManager().beginTransaction();
        // Replaces the container whose id equals this fragment's id. The named back-stack entry
        // lets Back or backFragment return to this screen. Committing with state loss avoids an
        // exception after onSaveInstanceState, but the change may be dropped on restore.
        transaction.replace(this.getId(), fragment);
        transaction.addToBackStack(":android:prefs");
        transaction.commitAllowingStateLoss();
    }

    /**
     * With makeList true, returns one "name  number" line per contact. Otherwise it returns the
     * lone contact's name, or for several contacts the summary_contacts string built from the
     * first name and the count of the rest. Three contacts, for example, give the first name and
     * 2. It returns summary_default when no contacts exist, and null if a NullPointerException is
     * thrown.
     */
    protected String makeSummaryContacts(boolean makeList) {
        ArrayList<PeopleProfile> array = new ArrayList<PeopleProfile>();
        ContactsHelper contactsHelper;

        try {
            contactsHelper = new ContactsHelper(mContext);
            array = contactsHelper.makeSummaryContacts();

            if (array.isEmpty()) {
                mContactState = false;
                return mContext.getString(R.string.summary_default);
            } else if (makeList) {
                StringBuilder sb = new StringBuilder();
                for (PeopleProfile profile : array) {
                    sb.append(profile.getName() + "  " +profile.getNumber() + "\n");
                }
                mContactState = true;
                return sb.toString();
            } else if (array.size() > 1) {
                mContactState = true;
                return mContext.getString(R.string.summary_contacts, array.get(0).getName(),
                        array.size() - 1);
            } else {
                mContactState = true;
                return array.get(0).getName();
            }

        } catch (NullPointerException e) {
             e.printStackTrace();
        }
        mContactState = false;
        return null;
    }

    /**
     * Cuts to max characters and appends "..." once length reaches max. With max 8, "Alexandra"
     * becomes "Alexandr..." and "Samantha" becomes "Samantha...". A shorter text or null is
     * returned unchanged.
     */
    public static String ellipsize(String text, int max) {
        if (text != null && text.length() >= max) {
                return text.substring(0, max) + "...";
        }
        return text;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Cancelling with interrupt and clearing the field stops a running task from finishing
        // against a view that no longer exists.
        if (mTurnOffTask != null) {
            mTurnOffTask.cancel(true);
            mTurnOffTask = null;
        }

        if (mTurnOnTask != null) {
            mTurnOnTask.cancel(true);
            mTurnOnTask = null;
        }
    }

    @Override
    public void onDestroy() {
        // Releases references to the context and views so the destroyed fragment does not keep
        // them alive.
        mContext = null;
        mInflater = null;
        mContentContainer = null;
        mRootView = null;
        super.onDestroy();
    }

    /**
     * Goes back one step: pops the last screen, or with none on the back stack presses Back.
     */
    public void backFragment() {
       Activity activity = getActivity();
        if (activity != null && getFragmentManager().getBackStackEntryCount() == 0) {
            activity.onBackPressed();
        }
        FragmentManager fragmentManager = getFragmentManager();
        if (fragmentManager != null) {
            fragmentManager.popBackStack();
        }
    }

}
