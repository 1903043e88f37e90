/*
 * Shows a license agreement, and optionally a location-accuracy prompt, as dark dialogs with no
 * title bar. Consent is recorded in the secure setting "safety_agreement_enable". The result
 * starts as RESULT_CANCELED. It becomes RESULT_OK when the user agrees and both GPS and network
 * are already allowed, or when the user accepts the accuracy prompt; declining that prompt gives
 * RESULT_FIRST_USER. mBuilder doubles as a guard: while it is non-null, the popup methods build
 * nothing new.
 */
package com.almero.app.safetymode.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.almero.app.safetymode.R;

public class InitialSettingActivity extends Activity {
	private static final String TAG = InitialSettingActivity.class
			.getSimpleName();
	/**
	 * When true, the license step is skipped and only the accuracy prompt is shown.
	 */
	public static final String EXTRA_ONLY_LOCATION_ACCESS = "intent.extra.only_location_extra";

	AlertDialog.Builder mBuilder = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// A value of 1 means consent was given earlier, so the popup offers to withdraw it
		// instead.
		boolean isLicenseAgreement = Settings.Secure.getInt(
				getContentResolver(), "safety_agreement_enable",
				0) == 1;
		boolean isOnlyShowLocationPopup = getIntent()
				.getBooleanExtra(EXTRA_ONLY_LOCATION_ACCESS, false);
		if (isOnlyShowLocationPopup) {
			showLocationAccuracyPopup();
		} else {
			showLicenseAgreePopup(isLicenseAgreement);
		}
		// Default result; the button handlers overwrite it before finishing.
		setResult(Activity.RESULT_CANCELED);
	}

	private void showLicenseAgreePopup(boolean isLicenseAgreement) {
		// Builds a dialog only when no builder exists, so repeated calls do nothing.
		if (mBuilder == null) {
			mBuilder = new AlertDialog.Builder(this,
					AlertDialog.THEME_DEVICE_DEFAULT_DARK);
			AlertDialog dialog;
			// Already agreed: OK withdraws consent by writing 0, shows a toast and finishes;
			// Cancel finishes with nothing changed.
			if (isLicenseAgreement) {
				mBuilder.setTitle(getString(R.string.popup_title_license_disagreement));
				mBuilder.setMessage(getString(R.string.text_license_cancel));
				mBuilder.setPositiveButton(getString(android.R.string.ok),
						new android.content.DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								Settings.Secure
										.putInt(getContentResolver(),
												"safety_agreement_enable",
												0);
								// Popup message "Final cancel due to license"
								ContextThemeWrapper pContext = new ContextThemeWrapper(
										getApplicationContext(),
										16974597);
								Toast.makeText(
										pContext,
										getString(R.string.toast_message_license_disagreement),
										Toast.LENGTH_SHORT).show();
								finish();
							}
						});
				mBuilder.setNegativeButton(getString(android.R.string.cancel),
						new android.content.DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								finish();
							}
						});

				dialog = mBuilder.create();
				dialog.show();
				
			} else {
				TextView message;
				mBuilder.setTitle(getString(R.string.title_license_agreement));
				mBuilder.setPositiveButton(getString(R.string.button_agree),
						new android.content.DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// Ask for location accuracy unless all
								// providers are already turned on
								Settings.Secure
										.putInt(getContentResolver(),
												"safety_agreement_enable",
												1);
								// mBuilder must be cleared first, because
								// showLocationAccuracyPopup returns early while a builder exists.
								if (!isAllLocationProviderEnabled(getContentResolver())) {
									mBuilder = null;
									showLocationAccuracyPopup();
								} else {
									setResult(Activity.RESULT_OK);
									finish();
								}
							}
						});
				mBuilder.setNegativeButton(
						getString(R.string.button_disagree),
						new android.content.DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								mBuilder = null;
								Settings.Secure
										.putInt(getContentResolver(),
												"safety_agreement_enable",
												0);
								finish();
							}

						});

				// An empty message is set before create(). The message TextView is looked up only
				// after show(), then restyled to 14 sp, made focusable and given the license text.
				mBuilder.setMessage("");
				dialog = mBuilder.create();
				dialog.show();
				message = (TextView) dialog
						.findViewById(android.R.id.message);
				message.setTextSize(14f);
				message.setFocusable(true);
				message.setText(getString(R.string.text_license));

			}
			// Cancelling either variant finishes with the result set last, which is
			// RESULT_CANCELED unless a button changed it.
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				
				@Override
				public void onCancel(DialogInterface dialog) {
					finish();
				}
			});
		}
	}

	/**
	 * Returns without showing anything when a builder already exists.
	 */
	protected void showLocationAccuracyPopup() {
		if (mBuilder == null) {
			mBuilder = new AlertDialog.Builder(this,
					AlertDialog.THEME_DEVICE_DEFAULT_DARK);
		} else {
			return;
		}
		mBuilder.setTitle(getString(R.string.popup_title_accuracy));
		mBuilder.setMessage(getString(R.string.popup_message_accuracy));
		mBuilder.setPositiveButton(getString(R.string.button_yes),
				new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Accepting sets RESULT_OK, turns Wi-Fi on and opens the system location
						// settings before closing.
						setResult(Activity.RESULT_OK);
						setWifiState(true);
						Intent locationSettingIntent = new Intent(
								Settings.ACTION_LOCATION_SOURCE_SETTINGS);
						locationSettingIntent
								.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(locationSettingIntent);
						finish();
					}
				});
		mBuilder.setNegativeButton(getString(R.string.button_no),
				new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						setResult(Activity.RESULT_FIRST_USER);
						dialog.dismiss();
						finish();
					}
				});
		mBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				dialog.dismiss();
				finish();
			}
		});

		AlertDialog dialog = mBuilder.create();
		// Every dismissal, including the one after a button press, clears mBuilder and finishes
		// the activity.
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				mBuilder = null;
				finish();
			}
		});
		dialog.show();
	}

	/**
	 * Runs on a background thread. When enabling, an access point that is enabling or enabled is
	 * stopped before Wi-Fi is switched on.
	 */
	protected void setWifiState(final boolean state) {
		final WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		if (wifiManager != null) {
			new AsyncTask<Void, Void, Void>() {

				@Override
				protected Void doInBackground(Void... params) {
					int ap = wifiManager.getWifiApState();
					// Turn off the hotspot (enabling/enabled) before enabling Wi-Fi
					if (((state == true) && ((ap == WifiManager.WIFI_AP_STATE_ENABLING) || (ap == WifiManager.WIFI_AP_STATE_ENABLED))))
						wifiManager.stopSoftAp();
					wifiManager.setWifiEnabled(state);

					return null ;
				}

			}.execute();
		}
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		mBuilder = null;
	}
	/**
	 * Reads the comma-separated list of allowed providers and returns true only when both "gps"
	 * and "network" appear: "gps,network" gives true, while "gps" alone gives false.
	 */
	public static boolean isAllLocationProviderEnabled(
			final ContentResolver contentResolver) {
		String allowed = Settings.Secure.getString(contentResolver,
				Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
		boolean isGPS = TextUtils.delimitedStringContains(allowed, ',',
				LocationManager.GPS_PROVIDER);

		return isGPS && TextUtils.delimitedStringContains(allowed, ',',
				LocationManager.NETWORK_PROVIDER);
	}
}
