/*
 * Runs when a return is confirmed: it keeps the device awake briefly, shows a confirmation dialog,
 * turns the return checker setting off and texts the return location to saved contacts. onCreate
 * acquires a wake lock and schedules WakeLockHandler to release it after 5 seconds; onPause
 * releases it earlier. The location comes from intent extras, falling back to coordinates stored
 * in secure settings. In airplane mode or without a SIM only a toast is shown. Otherwise a
 * reverse-geocoding task supplies an address, and each contact from ContactsHelper gets a message
 * broadcast to the messaging app.
 */
package com.almero.app.safetymode.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.ContextThemeWrapper;
import android.view.Window;
import android.widget.Toast;

import com.almero.app.safetymode.ContactsHelper;
import com.almero.app.safetymode.PeopleProfile;
import com.almero.app.safetymode.R;
import com.almero.app.safetymode.interfaces.IReverseGeocoderResult;
import com.almero.app.safetymode.location.ExtendedLocation;
import com.almero.app.safetymode.network.NativeReverseGeocodingTask;
import com.almero.app.safetymode.utils.Log;

import java.lang.ref.WeakReference;
import java.util.List;

public class SMSManagerActivity extends Activity {

	private static String TAG = SMSManagerActivity.class.getSimpleName();
	/**
	 * Held only between acquireWakeLock and releaseWakeLock; reset to null once released, so a
	 * later acquire makes a new lock.
	 */
	private PowerManager.WakeLock mWakeLock;
	private static final int SIM_ABSENTSTATE = TelephonyManager.SIM_STATE_ABSENT;
	private static final String SETTINGS_RETURN_CHECKER_ENABLE = "safety_return_checker_enable";
	private static final String SETTINGS_RETURN_CHECKER_ADDRESS = "safety_return_checker_address";
	private static final String SETTINGS_RETURN_CHECKER_LATITUDE = "safety_return_checker_latitude";
	private static final String SETTINGS_RETURN_CHECKER_LONGITUDE = "safety_return_checker_longitude";
	/**
	 * Created along with the activity on the main thread, so its delayed release runs there too.
	 */
	private WakeLockHandler mWakeLockHandler = new WakeLockHandler(this);

	private AlertDialog mDialog = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		acquireWakeLock();
		// The wake lock is held at most about 5 seconds, even if the activity stays in front.
		mWakeLockHandler.sendEmptyMessageDelayed(0, 5000L);

		Intent intent = getIntent();
		ExtendedLocation location = createLocation(intent);


		showSendSMSPopup(mDialog);   				
		// The return checker is switched off whether or not the message can be sent.
		Settings.Secure.putInt(getContentResolver(), SETTINGS_RETURN_CHECKER_ENABLE, 0);
		// Either condition means no SMS can go out, so only a toast is shown.
		if (getAirPlaneMode(getApplicationContext())||isSimStateABSENT(getApplicationContext())) {
			 ContextThemeWrapper pContext = new ContextThemeWrapper(getApplicationContext(), 16974597);
			 Toast.makeText(pContext,getApplicationContext().getString(R.string.toast_airplane_nousim) , Toast.LENGTH_SHORT).show();
		}else{
			sendSuccessReturn(location);
		}	
	}

	@Override
	protected void onResume() {
		super.onResume();	
		if(mDialog==null){
			showSendSMSPopup(mDialog);  
		}
	}

	private void showSendSMSPopup(AlertDialog dialog) {
		if(dialog!=null){
			dialog.dismiss();
		}


		AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
		builder.setTitle(getString(R.string.app_name));
		builder.setMessage(getString(R.string.sms_message_success_dialog_msg));

		builder.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

				finish();

			}});

		mDialog = builder.create();
		mDialog.show();
		mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				dialog.dismiss();
				finish();
			}
		});
	}

	/**
	 * Intent extras win over stored settings. Example: a stored latitude "37.5" and no "latitude"
	 * extra gives 37.5, an extra of 10.0 gives 10.0, and with neither the result is 0. A stored
	 * value that is not a number makes Double.valueOf throw NumberFormatException. Accuracy
	 * defaults to -1 when the "accurate" extra is missing.
	 */
	public ExtendedLocation createLocation(Intent intent) {
		String address = Settings.Secure.getString(getContentResolver(), SETTINGS_RETURN_CHECKER_ADDRESS);
		String temp = Settings.Secure.getString(getContentResolver(),SETTINGS_RETURN_CHECKER_LATITUDE);
		double latitude=0;
		if(isValidString(temp)) {
			latitude=Double.valueOf(temp);
		}
		temp = Settings.Secure.getString(getContentResolver(),SETTINGS_RETURN_CHECKER_LONGITUDE);
		double longitude=0;
		if(isValidString(temp)) {
			longitude=Double.valueOf(temp);
		}

		// The "gps" provider is overwritten next by the intent's "provider" extra, which is null
		// when absent.
		ExtendedLocation location = new ExtendedLocation(new Location("gps"));
		location.setProvider(intent.getStringExtra("provider"));
		location.setLatitude(intent.getDoubleExtra("latitude", latitude));
		location.setLongitude(intent.getDoubleExtra("longitude", longitude));
		// The address always comes from the stored setting, never from the intent.
		location.setAddress(address);
		location.setAccuracy(intent.getFloatExtra("accurate", -1));

		return location;
	}

	protected boolean isValidString(String temp) {
		if(temp == null || temp.equals("")) return false;
		return true;
	}

	/**
	 * getLine1Number can return null or an empty string when the SIM does not record the number,
	 * and it needs phone-state permission.
	 */
	public String getMyPhoneNumber() {
		TelephonyManager telephonyManager;
		telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager.getLine1Number();
	}

	/**
	 * The result arrives asynchronously through the callbacks below; only the current-location and
	 * failure callbacks send a message.
	 */
	public void sendSuccessReturn(ExtendedLocation location) {
		Log.e(TAG, "sendSuccessReturn");
		NativeReverseGeocodingTask reverseGeocodingTask = new NativeReverseGeocodingTask(getApplicationContext(), location, false);
		reverseGeocodingTask.execute(new IReverseGeocoderResult() {

			@Override
			public void updateDestinationLocation(ExtendedLocation location) {
				Log.e(TAG, "updateDestinationLocation - should not reach here");
			} 

			@Override
			public void updateCurrentLocation(ExtendedLocation location) {
				String address = location.getAddress();
				String msg;
				// An empty geocoded address falls back to the stored return address, the same text
				// the failure path uses.
				if(address == null || address.equals("")) {
					msg = getString(R.string.sms_message_success_return, Settings.Secure.getString(getContentResolver(), SETTINGS_RETURN_CHECKER_ADDRESS), makeURL(location));
				} else {
					msg = getString(R.string.sms_message_success_return, address, makeURL(location));
				}
				Log.e(TAG, "updateCurrentLocation - " + msg);
				sendSMSMessage(getApplicationContext(), msg);
			}

			@Override
			public void failUpdate(int errorCode,ExtendedLocation location) {
				// On failure the location passed back still supplies the map link, and the stored
				// address supplies the text.
				String msg = getString(R.string.sms_message_success_return, Settings.Secure.getString(getContentResolver(), SETTINGS_RETURN_CHECKER_ADDRESS), makeURL(location));
				Log.e(TAG, "failUpdate - " + msg);
				sendSMSMessage(getApplicationContext(), msg);
			}
		});
	}


	@Override
	protected void onPause() {
		super.onPause();
		// Dropping the field does not remove the message already queued; when it fires, mWakeLock
		// is null and releaseWakeLock does nothing.
		if (mWakeLockHandler != null) {
			mWakeLockHandler = null;
		}
		releaseWakeLock();
	}

	@Override
	public void onDestroy() {
		if (mDialog != null) {
			mDialog.dismiss();
		}
		mDialog = null;
		super.onDestroy();		
	}

	/**
	 * Appends latitude and longitude as "lat,lng"; for example 37.5 and 127.0 end the string with
	 * "q=37.5,127.0".
	 */
	public static String makeURL(ExtendedLocation location) {
		String url = "https://maps.google.com/maps?f=q&geocode=&q=" + location.getLatitude() + "," + location.getLongitude();

		return url;
	}

	public static void sendSMSMessage(Context context, String msg) {
		// Get summary contacts from contact DB
		ContactsHelper helper = new ContactsHelper(context);
		List<PeopleProfile> lists = helper.makeSummaryContacts();

		// Send SMS
		for (PeopleProfile profile : lists) {
			// Each contact gets its own broadcast, and a failure for one is caught so the rest are
			// still tried.
			try {
				// The recipient number travels in the data URI under the "msgto" scheme and the
				// text in the "msg_body" extra.
				Uri uri= Uri.parse("msgto:"+profile.getNumber());
				Intent it = new Intent("com.almero.app.mms.SEND_MESSAGE_ACTION", uri);
				it.putExtra("msg_body", msg);
				// Only an app that may send texts, the messaging app, receives the request.
				context.sendBroadcast(it, android.Manifest.permission.SEND_SMS);

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// With more than one recipient the toast names the first and counts the rest, e.g. 3
		// contacts gives name plus 2. With no contacts nothing was sent and no toast shows.
		if(lists.size() > 1) {
			ContextThemeWrapper pContext = new ContextThemeWrapper(context, 16974597);
			Toast.makeText(pContext, context.getString(R.string.toast_sms_timeout_msg_people, lists.get(0).getName(), lists.size()-1), Toast.LENGTH_SHORT).show();
		} else if(!lists.isEmpty()) {
			ContextThemeWrapper pContext = new ContextThemeWrapper(context, 16974597);
			Toast.makeText(pContext, context.getString(R.string.toast_sms_timeout_msg_person, lists.get(0).getName()), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Reads the airplane-mode key; only the value 1 means on, and a missing setting counts as off.
	 */
	public static boolean getAirPlaneMode(Context context){
		try{			
			if(Settings.System.getInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON) == 1 ){				
				return true;
			}
			else{
				return false;
			}
		} catch(Settings.SettingNotFoundException e){
			return false;			
		}
	}

	/**
	 * Only SIM_STATE_ABSENT counts; unknown, locked or not-ready states return false, so a send is
	 * still attempted.
	 */
	public static boolean isSimStateABSENT(Context context){
		TelephonyManager tmgr = (TelephonyManager)context.getSystemService(TELEPHONY_SERVICE);
		if(tmgr.getSimState()==SIM_ABSENTSTATE){
			return true;				
		}
		else{
			return false;
		}
	}



	/**
	 * Holds the activity weakly so a pending release message does not keep a finished activity in
	 * memory; if the activity is gone, the message does nothing.
	 */
	private static class WakeLockHandler extends Handler {
		private WeakReference<SMSManagerActivity> mActivity;

		public WakeLockHandler(SMSManagerActivity activity) {
			mActivity = new WeakReference<SMSManagerActivity>(activity);
		}
		@Override
		public void handleMessage(Message msg) {
			if (mActivity != null) {
				SMSManagerActivity activity = mActivity.get();
				if (activity != null) {
					activity.releaseWakeLock();
				}
			}
		}
	}
	/**
	 * A new lock is made only when none is stored. With the screen on, a partial lock keeps the
	 * CPU running. With the screen off, a full lock wakes the screen and leaves it on briefly
	 * after release. Failures are logged, and runtime errors such as a missing wake-lock
	 * permission are caught so onCreate continues.
	 */
	private void acquireWakeLock() {

		try {
			PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE); 
			if (powerManager == null) {
				Log.e(TAG, "powerManager is null.");
			} else {
				if (mWakeLock == null) {

					if (powerManager.isScreenOn()) {
						mWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
					} else {    
						mWakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK 
								| PowerManager.ACQUIRE_CAUSES_WAKEUP
								| PowerManager.ON_AFTER_RELEASE,
								TAG);
					}
					if (mWakeLock == null) {    
						Log.e(TAG, "wakeLock is null.");
						return;
					} 
				}

				// Acquiring only when not held keeps the reference count at one, so a single
				// release frees the lock.
				if (!mWakeLock.isHeld()) {
					mWakeLock.acquire(); 
					if (!mWakeLock.isHeld()) {
						Log.e(TAG, "Unable to hold wakeLock.");
					}
				}
			}

		} catch (RuntimeException e) {
			Log.e(TAG, "Caught unexpected exception", e);
		}
	}

	/**
	 * Releases only a held lock and then clears the field; a lock that isn't held stays stored.
	 */
	private void releaseWakeLock() {
		if ( mWakeLock != null && mWakeLock.isHeld() ) {
			mWakeLock.release();
			mWakeLock = null;
		}
	}
}
