/*
 * Shows the location-sender screen in one of two forms, chosen in onCreateView from the
 * safety_location_sender_enable secure setting: a start layout where the user picks a send
 * interval and opens the contacts screen, or a stop layout that lists the chosen contacts.
 * setDefaultText fills both forms, reading the interval from safety_location_sender_time and
 * loading contacts on an AsyncTask. The interval dialog tracks its list position in mFirstItem and
 * mSelectedItem, and mSelectedItem survives recreation through the saved-instance bundle. The
 * start and stop buttons write the enable setting and then leave the screen through backFragment.
 */
package com.almero.app.safetymode;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.XmlResourceParser;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

public class LocationSenderFragment extends AbstractCommonFragment implements View.OnClickListener {
    /**
     * Id passed to showDialog for the interval picker; onCreateDialog builds the list dialog only
     * for this id.
     */
    private static final int ID_DIALOG = 1;
    private static final String KEY_POSITION_STATE = "KEY_POSTION_STATE";

    /**
     * Last dialog built by onCreateDialog; it is dismissed before a new one is built, so an
     * earlier picker is closed before the new one replaces it.
     */
    private AlertDialog mDialog;
    private TextView mSummaryInterval;
    private TextView mSummaryContacts;
    private Button mButton;

    /**
     * Index into the interval arrays of the last confirmed interval. setDefaultText points it at
     * the stored value, and the dialog's OK handler updates it. On the first build it stays at 2
     * if the stored interval is not in the value array.
     */
    protected int mFirstItem = 2;
    /**
     * Index highlighted while the dialog is open; -1 means none has been chosen yet, and
     * setDefaultText then copies mFirstItem into it. It is saved under KEY_POSITION_STATE so it
     * survives recreation.
     */
    protected int mSelectedItem = -1;
    protected static final String TAG = "LocationSenderFragment";
    /**
     * Whether the feature was on when the screen was built, so onResume can go back once it is off.
     */
    private boolean mIsTurnOn = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getActivity().setTitle(mContext.getString(R.string.title_location_sender));
        // Only a recreated fragment gets a bundle; a fresh one keeps -1.
        if (savedInstanceState != null) {
            mSelectedItem = savedInstanceState.getInt(KEY_POSITION_STATE, -1);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(KEY_POSITION_STATE, mSelectedItem);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mInflater = inflater;
        mContentContainer = container;
        mIsTurnOn = isTurnOn();
        return mIsTurnOn ? setStopLayout() : setStartLayout();
    }

    @Override
    public void onResume() {
        super.onResume();
        getActivity().setTitle(mContext.getString(R.string.title_location_sender));
        
        // Leaves only when the screen was built in its on state and the setting has since gone to
        // 0; a start layout is never closed here.
        if (mIsTurnOn && (!isTurnOn())) {
            backFragment();
        }
    }

    /**
     * Inflates the off-state layout, wires the interval and contact rows to onClick, and sets up
     * the start button disabled. setDefaultText then fills the texts and starts the background
     * task whose result may enable the button.
     */
    public View setStartLayout() {
        XmlResourceParser xml = mContext.getResources().getLayout(R.layout.fragment_locationsender);
        mRootView = mInflater.inflate(xml, mContentContainer, false);
        xml.close();
        RelativeLayout layout = (RelativeLayout) mRootView.findViewById(R.id.layout_interval);
        layout.setOnClickListener(this);

        layout = (RelativeLayout) mRootView.findViewById(R.id.layout_contact);
        layout.setOnClickListener(this);
        
        mButton = (Button) mRootView.findViewById(R.id.button_start);
        mButton.setText(mContext.getString(R.string.button_start));
        mButton.setBackground(mContext.getResources().getDrawable(R.drawable.button_bg_dark));
        mButton.setTextColor(mContext.getResources().getColorStateList(R.color.button_text_color));
        mButton.setOnClickListener(this);
        // Stays disabled until setIntervalTime or the contact summary task finds mContactState
        // true and a location provider allowed.
        mButton.setEnabled(false);
        setDefaultText(false);
        return mRootView;
    }

    /**
     * Inflates the on-state layout, which has only a stop button; the contact list is filled by
     * the AsyncTask that setDefaultText(true) starts.
     */
    public View setStopLayout() {
        XmlResourceParser xml = mContext.getResources().getLayout(R.layout.fragment_locationsender_on);
        mRootView = mInflater.inflate(xml, mContentContainer, false);
        xml.close();
        setDefaultText(true);
        Button button = (Button) mRootView.findViewById(R.id.button_stop);
        button.setText(mContext.getString(R.string.button_stop));
        button.setOnClickListener(this);
        button.setBackground(mContext.getResources().getDrawable(R.drawable.button_bg_dark));
        button.setTextColor(mContext.getResources().getColorStateList(R.color.button_text_color));
        return mRootView;
    }

    @Override
    protected boolean isTurnOn() {
        // A missing setting reads as 0, so the feature counts as on only when the value is exactly
        // 1.
        return Settings.Secure.getInt(getContentResolver(), "safety_location_sender_enable", 0) == 1;
    }

    /**
     * Fills the interval and contact texts for whichever layout is current, so mRootView must
     * already be inflated. The isTurnOn argument picks the contact display: a row per contact for
     * the on layout, or a one-line summary for the off layout.
     */
    protected void setDefaultText(boolean isTurnOn) {
        TextView title = (TextView) mRootView.findViewById(R.id.title_sender_interval);
        title.setText(mContext.getString(R.string.title_location_sender_interval));

        mSummaryInterval = (TextView) mRootView.findViewById(R.id.summary_sender_interval);

        int time = Settings.Secure.getInt(getContentResolver(), "safety_location_sender_time", 0);
        // An unset interval reads as 0 and becomes 20. The write-back below then stores 20, so the
        // next read finds it directly.
        if (time == 0) {
            time = 20;
        }

        // Find the stored interval's index in the value array. If the interval is not listed,
        // mFirstItem keeps its earlier value; a choice kept across recreation stays.
        final int[] timeEntryValues = getResources().getIntArray(R.array.send_location_time_entrievalue);
        for (int i = 0; i < timeEntryValues.length; i++) {
            if (time == timeEntryValues[i]) {
                mFirstItem = i;
                break;
            }
        }
        // A selection restored from the bundle takes priority over the stored interval's index.
        if (mSelectedItem == -1) {
            mSelectedItem = mFirstItem;
        }
        setIntervalTime(time);
        // Writes the interval back even when it is unchanged, which persists the default of 20 if
        // it was applied.
        Settings.Secure.putInt(getContentResolver(), "safety_location_sender_time", time);

        title = (TextView) mRootView.findViewById(android.R.id.title);
        title.setText(mContext.getString(R.string.title_contacts));

        title = (TextView) mRootView.findViewById(R.id.text_intro);
        title.setText(mContext.getString(R.string.text_description_location_sender));

        if (isTurnOn) {
            // On layout: a placeholder row showing the loading text is added first, then replaced
            // by one row per contact once the contacts have been read off the main thread.
            mTurnOnTask = new AsyncTask<Void, Void, ArrayList<PeopleProfile>>() {
                private XmlResourceParser mLayout;
                private LinearLayout mLinearLayout;
                private LinearLayout mTempView;

                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    mLinearLayout = (LinearLayout) mRootView.findViewById(R.id.layout_contact);
                    mLayout = mContext.getResources().getLayout(R.layout.layout_contact_line);
                    // Inflated without a parent so that it can be added to the contact layout and
                    // later removed from it.
                    mTempView = (LinearLayout) mInflater.inflate(mLayout, null, false);
                    mLayout.close();

                    TextView tempName = (TextView) mTempView.findViewById(R.id.name);
                    tempName.setText(mContext.getString(R.string.text_loading));

                    mLinearLayout.addView(mTempView);
                }

                @Override
                protected ArrayList<PeopleProfile> doInBackground(Void... arg) {
                    ContactsHelper contactsHelper = new ContactsHelper(mContext);
                    return contactsHelper.makeSummaryContacts();
                }

                @Override
                protected void onPostExecute(ArrayList<PeopleProfile> contacts) {
                    // A null result leaves the placeholder row in place and adds no contacts.
                    if (contacts != null) {
                        TextView name, number;
                        if (mTempView != null) {
                            mLinearLayout.removeView(mTempView);
                        }

                        // Each row is inflated from a fresh parser, which is closed right after
                        // inflating.
                        for (int i = 0; i < contacts.size(); i++) {
                            mLayout = mContext.getResources().getLayout(R.layout.layout_contact_line);
                            LinearLayout layout = (LinearLayout) mInflater.inflate(mLayout, null, false);
                            mLayout.close();

                            PeopleProfile profile = contacts.get(i);

                            name = (TextView) layout.findViewById(R.id.name);
                            name.setText(profile.getName());

                            number = (TextView) layout.findViewById(R.id.number);
                            number.setText(profile.getNumber());

                            // The first contact in the list gets the visible star icon; the other
                            // rows keep the layout's default image visibility.
                            if (i == 0) {
                                ImageView star = (ImageView) layout.findViewById(R.id.image);
                                star.setVisibility(View.VISIBLE);
                                star.setImageDrawable(mContext.getResources().getDrawable(R.drawable.btn_star_small_nor));
                            }
                            mLinearLayout.addView(layout);
                        }
                    }
                }
            }.execute();
        } else {
            // Off layout: the contact summary shows the loading text until the background summary
            // string arrives.
            mSummaryContacts = (TextView) mRootView.findViewById(android.R.id.summary);
            mSummaryContacts.setText(mContext.getString(R.string.text_loading));
            mTurnOffTask = new AsyncTask<Void, Void, String>() {
                @Override
                protected String doInBackground(Void... arg) {
                    return makeSummaryContacts(false);
                }

                @Override
                protected void onPostExecute(String summary) {
                    if (summary != null) {
                        mSummaryContacts.setText(summary);
                        // mButton is set only in setStartLayout, so it is null if only the stop
                        // layout was ever built.
                        if (mButton != null) {
                            mButton.setEnabled(mContactState && isLocationProviderAllowed());
                        }
                    }
                }
            }.execute();
        }
    }

    /**
     * Shows the interval summary and re-checks the start button. A value of 60 uses the hour
     * string; any other value goes into the minute string, so 20 is formatted as a 20-minute text.
     */
    private void setIntervalTime(int time) {
        if (time == 60) {
            mSummaryInterval.setText(mContext.getString(R.string.summary_location_sender_interval_hour));
        } else {
            mSummaryInterval.setText(mContext.getString(R.string.summary_location_sender_interval_minute, time));
        }
        if (mButton != null) {
            mButton.setEnabled(mContactState && isLocationProviderAllowed());
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.layout_interval:
            showDialog(ID_DIALOG);
            break;
        case R.id.layout_contact:
            startFragment(new ContactsFragment());
            break;
        // The secure setting is the only state this changes before the toast and backFragment.
        case R.id.button_start:
            Settings.Secure.putInt(mContext.getContentResolver(), "safety_location_sender_enable", 1);
            Toast.makeText(getActivity(), mContext.getString(R.string.toast_start_location_sender), Toast.LENGTH_SHORT)
                    .show();
            backFragment();
            break;
        case R.id.button_stop:
            Settings.Secure.putInt(mContext.getContentResolver(), "safety_location_sender_enable", 0);
            Toast.makeText(getActivity(), mContext.getString(R.string.toast_message_turnoff_location_sender),
                    Toast.LENGTH_SHORT).show();
            backFragment();
            break;
        default:
            break;
        }
    }

    /**
     * Builds the interval picker for ID_DIALOG; any other id skips the switch and returns mDialog
     * unchanged.
     */
    public Dialog onCreateDialog(int id) {
        if (mDialog != null) {
            mDialog.dismiss();
        }
        switch (id) {
        case ID_DIALOG:
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(mContext.getString(R.string.title_location_sender_interval));
            // The display entries share positions with send_location_time_entrievalue, and the OK
            // handler indexes that array with the same position.
            final CharSequence[] array = mContext.getResources().getStringArray(R.array.send_location_time_entries);
            // The list opens on mFirstItem, the last confirmed choice; a tap left without OK is
            // dropped.
            mSelectedItem = mFirstItem;
            builder.setSingleChoiceItems(array, mFirstItem, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int item) {
                    mSelectedItem = item;
                }
            });
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int position) {
                    // With no mContext the choice is dropped without being saved.
                    if (mContext != null) {
                        int time = 0;
                        int[] timeEntryValues = mContext.getResources().getIntArray(R.array.send_location_time_entrievalue);
                        // Example: choosing position 1 stores the value at index 1 of the value
                        // array and makes 1 the dialog's starting position next time.
                        time = timeEntryValues[mSelectedItem];
                        mFirstItem = mSelectedItem;
                        Settings.Secure.putInt(mContext.getContentResolver(), "safety_location_sender_time",
                                time);
                        setIntervalTime(time);
                    }
                }
            });
            mDialog = builder.create();
            break;
        }
        return mDialog;
    }

    @Override
    protected void onLocationStateChangedToggle() {
    }

    @Override
    protected void onLocationStateChangedBackFragment() {
        // Leaves the screen once no location provider is allowed, since the start button depends
        // on one.
        if (!isLocationProviderAllowed()) {
            backFragment();
        }
    }

}
