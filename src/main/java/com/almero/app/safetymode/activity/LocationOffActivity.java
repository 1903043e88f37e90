/*
 * On creation, writes 0 to the return-checker and location-sender secure settings and passes "0"
 * for "safetylock" to Util_SkyOracle.setValue. It then shows a dark dialog saying location is off;
 * pressing OK or cancelling closes the activity.
 */
package com.almero.app.safetymode.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Window;

import com.almero.app.safetymode.R;
import com.almero.util.skysettings.Util_SkyOracle;

public class LocationOffActivity extends Activity {
	public static final String TAG = LocationOffActivity.class.getSimpleName();
	/**
	 * Null until the dialog is first shown and again after onDestroy; onResume shows the dialog
	 * only while this is null.
	 */
	private AlertDialog mDialog = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		//Turn off Return check service, Location sender and safety lock
		Settings.Secure.putInt(getContentResolver(), "safety_return_checker_enable", 0);
		Settings.Secure.putInt(getContentResolver(), "safety_location_sender_enable", 0);
		Util_SkyOracle.setValue(getApplicationContext(),
				"safetylock",
				"0", true);
		showAlertDialog();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// onCreate has already shown the dialog, so the first onResume skips this.
		if (mDialog == null) {
			showAlertDialog();
		}
	}

	private void showAlertDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(
				LocationOffActivity.this, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
		builder.setTitle(getString(R.string.app_name));
		builder.setMessage(getString(R.string.popup_message_location_off));
		builder.setPositiveButton(getString(android.R.string.ok),
				new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(
							android.content.DialogInterface dialog, int which) {
						finish();
					}
				});
		builder.create();
		// show() builds and returns the dialog that is kept; the result of the earlier create() is
		// discarded.
		mDialog = builder.show();
		mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
				dialog.dismiss();
				finish();
			}
		});
	}
	@Override
	protected void onDestroy() {
		if(mDialog != null) {
			mDialog.dismiss();
		}
		super.onDestroy();
		mDialog = null;
	}
}
