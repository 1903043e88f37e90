/*
 * Main safety mode screen: a preference list whose switch, contacts entry, tutorial and license
 * items open the feature screens and the setup activity. On creation it opens the setup activity
 * for the license agreement when the agreement is not given, or for location access only when it
 * is given but not every location provider is enabled. setToggleButton derives one enabled state
 * from agreement and location; when that is false it writes the return checker, location sender
 * and "safetylock" values to 0 and disables the switch and contacts entries. While resumed, a
 * broadcast receiver turns the return checker off when the return-time alarm fires. The contacts
 * summary is loaded on a background task that is cancelled with the view.
 */
package com.almero.app.safetymode;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;

import com.almero.app.SkySettingFramework.Preference;
import com.almero.app.safetymode.activity.InitialSettingActivity;
import com.almero.app.safetymode.receiver.SafetyModeBroadcastReceiver;
import com.almero.util.skysettings.Util_SkyOracle;

public class SafetyModeMainFragment extends AbstractCommonFragment implements
		Preference.OnPreferenceClickListener, View.OnClickListener {

	private static final String TAG = "SafetyModeMainFragment";

	public static final String KEY_SWITCHES = "key_switches";
	public static final String KEY_CONTACTS = "key_contacts";
	private static final String STATE_IS_SHOWING = "key_state_is_showing";
	/**
	 * Both setup launches and the license item use this request code.
	 */
	private static final int REQUEST_LICENSE = 11;

	public static final String KEY_TUTORIAL = "key_tutorial";
	public static final String KEY_LICENSE = "key_license";

	private SwitchPreference mSwitchPreference;
	private Preference mContactsPreference;

	private Preference mTutorialPreference;
	private Preference mLicensePreference;

	protected boolean mIsChecked = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.fragment_main);

		mSwitchPreference = (SwitchPreference) findPreference(KEY_SWITCHES);
		mSwitchPreference.setOnButtonListener(this);
		mSwitchPreference.setSelectable(true);

		mContactsPreference = findPreference(KEY_CONTACTS);
		mContactsPreference.setSelectable(true);

		mTutorialPreference = findPreference(KEY_TUTORIAL);
		mTutorialPreference.setOnPreferenceClickListener(this);
		mTutorialPreference.setSelectable(true);

		mLicensePreference = findPreference(KEY_LICENSE);
		mLicensePreference.setOnPreferenceClickListener(this);
		mLicensePreference.setSelectable(true);

		boolean isShowPopup = false;
		// Because onSaveInstanceState always stores true, a restored fragment never launches the
		// license setup again; only a fresh creation can.
		if (savedInstanceState != null)
			isShowPopup = savedInstanceState.getBoolean(STATE_IS_SHOWING,
					false);
		// 처음에는 라이센스 동의가 되어 있지 않기 때문에
		if (!isTurnOn() && !isShowPopup) {
			mLicensePreference.setTitle(mContext.getString(R.string.title_license_agreement));
			Intent intent = new Intent();
			intent.setClassName("com.almero.app.safetymode",
					"com.almero.app.safetymode.activity.InitialSettingActivity");
			intent.putExtra(InitialSettingActivity.EXTRA_ONLY_LOCATION_ACCESS, false);
			startActivityForResult(intent, REQUEST_LICENSE);
		}

		// This tests the opposite agreement state from the launch above, so the same setting read
		// in both gives at most one launch.
		if(isTurnOn() && !InitialSettingActivity.isAllLocationProviderEnabled(getContentResolver())){
			Intent intent = new Intent();
			intent.setClassName("com.almero.app.safetymode", "com.almero.app.safetymode.activity.InitialSettingActivity");
			intent.putExtra(InitialSettingActivity.EXTRA_ONLY_LOCATION_ACCESS, true);
			startActivityForResult(intent, REQUEST_LICENSE);
		}
	}

	public void onSaveInstanceState(Bundle outState) {
		// Always true, whether or not a setup activity is actually open.
		outState.putBoolean(STATE_IS_SHOWING, true);
	}

	private AsyncTask<Void, Void, String> mAsyncTask = null;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mContactsPreference.setSummary(mContext.getString(R.string.text_loading));
		// Starts the first load; onResume sees the task is already set and does not start a second
		// one.
		getNumberAsyncTask();
	}

	private void getNumberAsyncTask() {
		mAsyncTask = new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				return makeSummaryContacts(false);
			}

			@Override
			protected void onPostExecute(String result) {
				if (result != null) {
					mContactsPreference.setSummary(result);
				}
			}
		}.execute();
	}

	@Override
	public void onResume() {
		super.onResume();
		mContext.registerReceiver(mReceiver, new IntentFilter(
				SafetyModeBroadcastReceiver.ACTION_ALARM_RETURN_TIME));

		// mAsyncTask is null only after onDestroyView cancelled it, so a rebuilt view loads the
		// summary again here.
		if (mAsyncTask == null) {
			Log.i(TAG, "getNumberAsyncTask");
			getNumberAsyncTask();
		}

		// Runs on every resume so location or agreement changes made elsewhere are applied before
		// the switch refreshes.
		setToggleButton();
		mSwitchPreference.refreshState(mContext);
		getActivity().setTitle(mContext.getString(R.string.app_name));
	}

	@Override
	public void onPause() {
		super.onPause();
		mContext.unregisterReceiver(mReceiver);
	}

	public boolean onPreferenceClick(Preference preference) {
		String key = preference.getKey();

		if (KEY_TUTORIAL.equals(key)) {
			Intent intent = new Intent();
			intent.setClassName("com.almero.app.safetymode",
					"com.almero.app.safetymode.activity.TutorialActivity");
			startActivity(intent);
		} else if (KEY_LICENSE.equals(key)) {
			Intent intent = new Intent();
			intent.setClassName("com.almero.app.safetymode",
					"com.almero.app.safetymode.activity.InitialSettingActivity");
			startActivityForResult(intent, REQUEST_LICENSE);
		}

		// Returning false leaves further click handling to the preference framework.
		return false;
	}

	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.layout_01:
			startFragment(new ReturnCheckerFragment());
			break;
		case R.id.layout_02:
			startFragment(new LocationSenderFragment());
			break;
		case R.id.layout_03:
			startFragment(new EmergencyHoldFragment());
			break;
		}
	}

	// Switches the return checker off when the return time has been reached
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (SafetyModeBroadcastReceiver.ACTION_ALARM_RETURN_TIME
					.equals(action)) {
				// The return checker is turned off only while this screen is resumed, since the
				// receiver is registered just for that span.
				Settings.Secure.putInt(context.getContentResolver(),
						"safety_return_checker_enable", 0);
				setToggleButton();
				mSwitchPreference.refreshState(mContext);
			}
		}
	};

	protected void setToggleButton() {
		boolean isTurnOn = isTurnOn();

		if (isTurnOn) {
			// With the agreement given, the license item reads as the disagreement entry;
			// otherwise it reads as the agreement entry.
			mLicensePreference.setTitle(mContext.getString(R.string.popup_title_license_disagreement));
		}
		else {
			mLicensePreference.setTitle(mContext.getString(R.string.title_license_agreement));
		}

		boolean locationAllowed = false;
		// Enabled only with the agreement given and every location provider on; without the
		// agreement the features are switched off even if location is on.
		if (isTurnOn && InitialSettingActivity.isAllLocationProviderEnabled(getContentResolver())) {
			locationAllowed = true;
		}
		
		if(!locationAllowed) {
			Settings.Secure.putInt(getContentResolver(),
					"safety_return_checker_enable", 0);
			Settings.Secure.putInt(getContentResolver(),
					"safety_location_sender_enable", 0);
			Util_SkyOracle.setValue(getContext(), "safetylock", "0", true);
		}

		// The switch and contacts entries follow the same flag, so they are usable only when the
		// features were not just switched off.
		mSwitchPreference.setEnabled(locationAllowed);
		mSwitchPreference.setEnabledLayout(locationAllowed);
		mContactsPreference.setEnabled(locationAllowed);
	}

	@Override
	protected boolean isTurnOn() {
		// Unlike the feature screens, "on" here means the license agreement setting is 1.
		return Settings.Secure.getInt(getContentResolver(),
				"safety_agreement_enable", 0) == 1;
	}

	@Override
	protected void onLocationStateChangedToggle() {
		setToggleButton();
		mSwitchPreference.refreshState(mContext);
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if (mAsyncTask != null) {
			// The task is cancelled and cleared so onResume knows to reload once the view is
			// rebuilt.
			mAsyncTask.cancel(true);
			mAsyncTask = null;
		}
	}

	@Override
	protected void onLocationStateChangedBackFragment() {}
}
