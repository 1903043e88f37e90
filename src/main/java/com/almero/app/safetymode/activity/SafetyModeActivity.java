package com.almero.app.safetymode.activity;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.MenuItem;

import com.almero.app.safetymode.SafetyModeMainFragment;

/**
 * Launcher: hosts the main settings screen and opens a preference's fragment in its place, as the
 * platform's settings screen does.
 */
public class SafetyModeActivity extends Activity implements PreferenceFragment.OnPreferenceStartFragmentCallback {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// After a recreation the fragment manager restores the fragment itself. Replacing here
		// again would throw that state away.
		if (savedInstanceState == null) {
			getFragmentManager().beginTransaction()
					.replace(android.R.id.content, new SafetyModeMainFragment()).commit();
		}
	}

	@Override
	public boolean onPreferenceStartFragment(PreferenceFragment caller, Preference pref) {
		// The fragment class named by the preference is built with the preference's extras as its
		// arguments.
		Fragment fragment = Fragment.instantiate(this, pref.getFragment(), pref.getExtras());
		// Goes into the caller's own container and onto the back stack, so Back and Up return to
		// the caller. commitAllowingStateLoss does not throw after state is saved, but such a
		// transaction can be lost on restore.
		getFragmentManager().beginTransaction().replace(caller.getId(), fragment)
				.addToBackStack(":android:prefs").commitAllowingStateLoss();
		return true;
	}

	/** Up works as Back, as on the platform's settings screen: the last screen is popped, else the app is left. */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() != android.R.id.home) {
			return super.onOptionsItemSelected(item);
		}
		if (!getFragmentManager().popBackStackImmediate()) {
			finish();
		}
		return true;
	}
}
