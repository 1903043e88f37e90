/*
 * Shows the emergency lock screen in one of two layouts, chosen by the stored "safetylock"
 * setting, and changes that setting once the user confirms. The start layout loads a contact
 * summary in the background and enables its start button only when the contact and location checks
 * allow it. The stop layout lists the summary contacts. Starting asks LockScreenHelper for the
 * lock type, then either turns the lock on at once or shows a dialog that launches the fingerscan
 * or system lock check, and onActivityResult turns the lock on from that check's result. A content
 * observer, live between onResume and onPause, backs out if the lock is turned off while this
 * screen is showing.
 */
package com.almero.app.safetymode;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.admin.DevicePolicyManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.XmlResourceParser;
import android.database.ContentObserver;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.almero.app.safetymode.utils.LockScreenHelper;
import com.almero.util.skysettings.Util_SkyOracle;

import java.util.ArrayList;

@SuppressLint("InflateParams")
public class EmergencyHoldFragment extends  AbstractCommonFragment implements View.OnClickListener {
    private static final String TAG = "EmergencyHoldFragment";

    /**
     * Result codes from the fingerscan activity; only RESULT_VERIFY_OK and RESULT_ENROL_OK turn
     * the lock on, and any other code, including the last two here, shows the failure toast.
     */
    public static final int RESULT_VERIFY_OK = 31;
    public static final int RESULT_ENROL_OK = 32;
    public static final int RESULT_ADD_ENROL_OK = 33;
    public static final int RESULT_OTHER_APP_FINGERSCAN_FAIL = 101;
    /**
     * Request codes that let onActivityResult tell the system lock check apart from the fingerscan
     * flow.
     */
    public static final int REQUEST_LOCKSCREEN = 10;
    public static final int REQUEST_FINGERSCAN = 30;

    private TextView mSummaryContacts;
    private Button mButton;

    /**
     * Shares the id space with the lock types passed to showDialog; onCreateDialog reaches this
     * case only for ids below A5_HOLD_FINGER_PRINT_LOCK.
     */
    private static final int ID_DIALOG_UNLOCK_CONFIRM = 0;

    /**
     * Snapshot taken in onCreateView; later checks compare it with the live setting, so the
     * fragment leaves only when a lock that was on has since been turned off.
     */
    private boolean mIsTurnOn = false;
    @Override
    public void onResume() {
        super.onResume();
        getActivity().setTitle(mContext.getString(R.string.title_emergency_lock_title));
        // Catches a change made while paused, when the observer was not registered.
        if (mIsTurnOn && !isTurnOn()) {
            backFragment();
        }
        // Registered here and removed in onPause, so the observer fires only while this fragment
        // is resumed; notifyForDescendants is false, so only this exact URI counts.
        getContentResolver().registerContentObserver(Settings.Secure.getUriFor("safetylock"), false, mObserver);
    }
    @Override
    public void onPause() {
        super.onPause();
        getContentResolver().unregisterContentObserver(mObserver);
    }

    /**
     * Repeats the onResume check for setting changes that happen while the fragment is resumed.
     */
    protected ContentObserver mObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            if (mIsTurnOn && !isTurnOn()) {
                backFragment();
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        mInflater = inflater;
        mContentContainer = container;

        // The layout is picked once; a later change of the setting is handled by backing out, not
        // by swapping layouts.
        mIsTurnOn = isTurnOn();

        return mIsTurnOn ? setStopLayout() : setStartLayout();
    }

    public View setStartLayout() {
        XmlResourceParser layout = mContext.getResources().getLayout(R.layout.fragment_emergency);
        mRootView = mInflater.inflate(layout, mContentContainer, false);
        // A parser from getLayout has to be closed after inflating; every layout below follows the
        // same pattern.
        layout.close();

        RelativeLayout relativeLayout = (RelativeLayout) mRootView.findViewById(R.id.layout_contact);
        relativeLayout.setOnClickListener(this);

        mButton = (Button) mRootView.findViewById(R.id.button_start);
        mButton.setText(mContext.getString(R.string.button_start));
        mButton.setBackground(mContext.getResources().getDrawable(
                R.drawable.button_bg_dark));
        mButton.setTextColor(mContext.getResources().getColorStateList(
                R.color.button_text_color));
        mButton.setOnClickListener(this);
        // Stays disabled until the off-state summary task ends with non-null text and both the
        // contact and the location checks pass.
        mButton.setEnabled(false);

        // Starts the off-state summary task, which relies on mRootView and mButton being set
        // above.
        setDefaultText(false);
        getActivity().invalidateOptionsMenu();
        return mRootView;
    }

    public View setStopLayout() {
        // Cleared so that a summary task still running from an earlier start layout cannot enable
        // a button that is no longer shown.
        mButton = null;

        XmlResourceParser layout = mContext.getResources().getLayout(R.layout.fragment_emergency_on);
        mRootView = mInflater.inflate(layout, mContentContainer, false);
        layout.close();
        Button button = (Button) mRootView.findViewById(R.id.button_stop);
        button.setText(mContext.getString(R.string.button_stop));
        button.setBackground(mContext.getResources().getDrawable(
                R.drawable.button_bg_dark));
        button.setTextColor(mContext.getResources().getColorStateList(
                R.color.button_text_color));
        button.setOnClickListener(this);
        setDefaultText(true);
        return mRootView;
    }

    @Override
    protected boolean isTurnOn() {
        // A missing setting reads as "0"; only the exact string "1" means on, so any other value
        // counts as off.
        return (Util_SkyOracle.getValue(mContext, "safetylock", "0").equals("1"));
    }

    /**
     * Fills the shared title and intro, then starts one of two background tasks: the on state
     * builds contact rows and the off state writes a one-line summary.
     */
    protected void setDefaultText(boolean isTurnOn) {
        TextView textView;
        textView = (TextView) mRootView.findViewById(android.R.id.title);
        textView.setText(mContext.getString(R.string.title_contacts));
        textView = (TextView) mRootView.findViewById(R.id.text_intro);
        textView.setText(mContext.getString(R.string.text_description_emergency_lock));

        if(isTurnOn) {
            // onPreExecute runs on the UI thread before doInBackground, so the loading row is
            // visible before the contacts are read.
            mTurnOnTask = new AsyncTask<Void, Void, ArrayList<PeopleProfile>>() {
                private XmlResourceParser mLayout;
                private LinearLayout mLinearLayout ;
                private LinearLayout mTempView;

                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    mLinearLayout = (LinearLayout) mRootView.findViewById(R.id.layout_contact);

                    mLayout = mContext.getResources().getLayout(R.layout.layout_contact_line);
                    // Inflated with no parent, so it can be added to the contact list by hand and
                    // removed later.
                    mTempView = (LinearLayout) mInflater.inflate(mLayout, null, false);
                    mLayout.close();

                    TextView textView;
                    textView = (TextView) mTempView.findViewById(R.id.name);
                    textView.setText(mContext.getString(R.string.text_loading));

                    mLinearLayout.addView(mTempView);

                }

                @Override
                protected ArrayList<PeopleProfile> doInBackground(Void... arg) {
                    // Runs off the UI thread and only returns the list; all views are built in
                    // onPostExecute.
                    ContactsHelper contactsHelper = new ContactsHelper(mContext);
                    return contactsHelper.makeSummaryContacts();
                }
                @SuppressLint("InflateParams")
                @Override
                protected void onPostExecute(ArrayList<PeopleProfile> list) {
                    // On null the loading row stays in place; an empty list removes it and adds no
                    // rows.
                    if (list != null) {
                        if (mTempView != null) {
                            mLinearLayout.removeView(mTempView);
                        }

                        for (int i=0;i<list.size();i++){
                            TextView textView;
                            // Each row takes a fresh parser, because the previous one was closed
                            // after inflating.
                            mLayout = mContext.getResources().getLayout(R.layout.layout_contact_line);
                            LinearLayout view = (LinearLayout) mInflater.inflate(mLayout, null, false);
                            mLayout.close();
                            PeopleProfile profile = list.get(i);

                            textView = (TextView) view.findViewById(R.id.name);
                            textView.setText(profile.getName());

                            textView = (TextView) view.findViewById(R.id.number);
                            textView.setText(profile.getNumber());

                            // Only the first contact gets the star icon; with three contacts, only
                            // the top row shows it.
                            if (i == 0) {
                                ImageView imageView= (ImageView) view.findViewById(R.id.image);
                                imageView.setVisibility(View.VISIBLE);
                                imageView.setImageDrawable(mContext.getResources()
                                        .getDrawable(R.drawable.btn_star_small_nor));
                            }

                            mLinearLayout.addView(view);
                        }
                    }
                }

            }.execute();
        } else {
            mSummaryContacts = (TextView) mRootView.findViewById(android.R.id.summary);
            mSummaryContacts.setText(mContext.getString(R.string.text_loading));

            mTurnOffTask = new AsyncTask<Void, Void, String>() {
                @Override
                protected String doInBackground(Void... arg) {
                    // Runs off the UI thread; a null result leaves the loading text in place and
                    // the start button disabled.
                    return makeSummaryContacts(false);
                }

                @Override
                protected void onPostExecute(String text) {
                    if (text != null) {
                        mSummaryContacts.setText(text);
                        if (mButton != null) {
                            // Both the contact state and an allowed location provider are
                            // required; if either is false, start stays disabled.
                            mButton.setEnabled(mContactState && isLocationProviderAllowed());
                        }
                    }
                }
            }.execute();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_start:
                LockScreenHelper helper = new LockScreenHelper(mContext);
                // The lock type picks the path: ENCRYPTED shows an info dialog, values from 0 up
                // to but not including A5_HOLD_FINGER_PRINT_LOCK turn the lock on at once, and any
                // other value becomes the dialog id for onCreateDialog.
                int type = helper.startConfirmLockResult();
                Log.e(TAG, "type : " + type);
                if(type == LockScreenHelper.ENCRYPTED){
                    showDialog(LockScreenHelper.ENCRYPTED);
                }else if(type >= 0 && type < LockScreenHelper.A5_HOLD_FINGER_PRINT_LOCK){
                    // no secure lock to confirm
                    setEmergencyLock(true);
                } else {
                    showDialog(type);
                }
                break;
            case R.id.layout_contact:
                startFragment(new ContactsFragment());
                break;
            case R.id.button_stop:
                // Turning the lock off always asks first; the setting changes only from this
                // dialog's OK button.
                showDialog(ID_DIALOG_UNLOCK_CONFIRM);
                break;
            default:
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Turns the lock on only for RESULT_OK; a cancel or any other code leaves the setting
        // untouched and shows a toast.
        if(requestCode == REQUEST_LOCKSCREEN) {
            if(resultCode == Activity.RESULT_OK) {
                setEmergencyLock(true);
                getFragmentManager().popBackStack();
            } else {
                Toast.makeText(getActivity(), mContext.getString(R.string.toast_fail_confirm_emergency_lock), Toast.LENGTH_LONG).show();
            }
        } else if (requestCode == REQUEST_FINGERSCAN) {
            switch (resultCode) {
                // Verify and enrol success both count as confirmed.
                case RESULT_VERIFY_OK:
                case RESULT_ENROL_OK:
                    setEmergencyLock(true);
                    getFragmentManager().popBackStack();
                    break;
                default:
                    Toast.makeText(getActivity(), mContext.getString(R.string.toast_fail_confirm_emergency_lock), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Writes "1" or "0" to the "safetylock" setting, shows the matching toast and leaves; the
     * turn-on message is the default and is replaced only when turning off.
     */
    protected void setEmergencyLock(boolean isTurnOn) {
        String toastmsg = mContext.getString(R.string.toast_start_emergency_lock);
        if(isTurnOn) {
            Util_SkyOracle.setValue(getContext(), "safetylock", "1", true);
        } else {
            Util_SkyOracle.setValue(mContext, "safetylock", "0", true);
            toastmsg = mContext.getString(R.string.toast_message_turnoff_emergenct_lock);
        }
        Toast.makeText(getActivity(), toastmsg, Toast.LENGTH_SHORT).show();
        backFragment();
    }

    /**
     * Builds dialogs by id: ids at or above A5_HOLD_FINGER_PRINT_LOCK get a confirm dialog whose
     * OK starts a check activity, ENCRYPTED gets an info dialog, and ID_DIALOG_UNLOCK_CONFIRM gets
     * the turn-off prompt.
     */
    public Dialog onCreateDialog(final int dialogId) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_DEVICE_DEFAULT_DARK);

        if (dialogId >= LockScreenHelper.A5_HOLD_FINGER_PRINT_LOCK) {
            builder.setTitle(mContext.getString(R.string.title_emergency_lock_title));
            builder.setMessage(mContext.getString(R.string.popup_message_confirm_lock));
            builder.setNegativeButton(mContext.getString(android.R.string.cancel), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.setPositiveButton(mContext.getString(android.R.string.ok), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent();
                    // Exactly A5_HOLD_FINGER_PRINT_LOCK goes to the fingerscan action; larger ids
                    // are matched against DevicePolicyManager password qualities.
                    if (dialogId == LockScreenHelper.A5_HOLD_FINGER_PRINT_LOCK) {
                        intent.setAction("com.almero.action.FINGERSCAN");
                        startActivityForResult(intent, REQUEST_FINGERSCAN);
                    } else {
                        switch (dialogId) {
                            // Password qualities open the settings password check and
                            // PASSWORD_QUALITY_SOMETHING opens the pattern check; either result
                            // comes back under REQUEST_LOCKSCREEN.
                            case DevicePolicyManager.PASSWORD_QUALITY_NUMERIC:
                            case DevicePolicyManager.PASSWORD_QUALITY_ALPHABETIC:
                            case DevicePolicyManager.PASSWORD_QUALITY_ALPHANUMERIC:
                            case DevicePolicyManager.PASSWORD_QUALITY_COMPLEX:
                                intent.setClassName("com.android.settings", "com.android.settings.ConfirmLockPassword");
                                break;
                            case DevicePolicyManager.PASSWORD_QUALITY_SOMETHING:
                                intent.setClassName("com.android.settings", "com.android.settings.ConfirmLockPattern");
                                break;
                        }
                        startActivityForResult(intent, REQUEST_LOCKSCREEN);
                    }
                }
            });
        } else {
            switch (dialogId) {
                case LockScreenHelper.ENCRYPTED:
                    builder.setTitle(getString(R.string.title_emergency_lock_title));
                    builder.setMessage(getString(R.string.popup_message_encrypted));
                    builder.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    break;
                case ID_DIALOG_UNLOCK_CONFIRM:
                    builder.setTitle(getString(R.string.title_emergency_lock_title));
                    builder.setMessage(getString(R.string.popup_message_turnoff_lock));
                    builder.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Skips the change once the fragment no longer has a context.
                            if (mContext != null) {
                                setEmergencyLock(false);
                            }
                        }
                    });
                    builder.setNegativeButton(getString(android.R.string.cancel),  new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    break;
            }

        }
        return builder.create();
    }

    @Override
    protected void onLocationStateChangedToggle() {
    }
    @Override
    protected void onLocationStateChangedBackFragment() {
        // Leaves when location becomes disallowed, since the start button needs an allowed
        // provider; the toggle hook above does nothing in this fragment.
        if (!isLocationProviderAllowed()) {
            backFragment();
        }
    }
}
