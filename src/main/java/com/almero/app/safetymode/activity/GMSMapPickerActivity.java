/*
 * Lets the user pick a destination on a Google map and save it. A long press, or an
 * INTENT_ACTION_MOVE_LOCATION broadcast carrying latitude and longitude, updates
 * mDestinationLocation and starts a reverse-geocoding task. That task reports back through
 * updateDestinationLocation, which drops a single marker and shows the confirm bar, or through
 * failUpdate, which shows a toast. Done clears the checked flag on stored destinations, inserts
 * the new point with checked=1 and copies its address and coordinates into secure settings. A
 * broadcast can also open a progress dialog; TimerHandler closes it after five seconds with a
 * no-connection toast, unless a move broadcast closes it first.
 */
package com.almero.app.safetymode.activity;

import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.provider.Settings;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.SearchView;
import android.widget.Toast;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.almero.app.safetymode.Manifest;
import com.almero.app.safetymode.R;
import com.almero.app.safetymode.contentprovider.SafetyModeProvider;
import com.almero.app.safetymode.interfaces.IGeocoderResult;
import com.almero.app.safetymode.interfaces.IReverseGeocoderResult;
import com.almero.app.safetymode.location.ExtendedLocation;
import com.almero.app.safetymode.network.NativeReverseGeocodingTask;
import com.almero.app.safetymode.utils.Log;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class GMSMapPickerActivity extends GMSMapParentActivity implements
		GoogleMap.OnMapLongClickListener, View.OnClickListener, SearchView.OnQueryTextListener,
		SearchView.OnSuggestionListener, IReverseGeocoderResult {
	public static final String TAG = "GMSMapPickerActivity";

	/**
	 * Destination being edited. foundDestination creates it lazily and moves it, geocoder
	 * callbacks replace it, and the Done button reads it.
	 */
	private ExtendedLocation mDestinationLocation;

	public static final String INTENT_ACTION_MOVE_LOCATION = "com.almero.app.safetymode.intent.action.INTENT_ACTION_MOVE_LOCATION";
	public static final String INTENT_ACTION_SHOW_PROGRESS_DIALOG = "com.almero.app.safetymode.intent.action.INTENT_ACTION_SHOW_PROGRESS_DIALOG";

	private MenuItem mMenuItem;
	/**
	 * Progress dialog timeout in milliseconds: 5 * 1000 = 5000, so the timeout toast appears five
	 * seconds after showProgressDialog.
	 */
	private static final long DELAY_TIME = 5 * 1000;
	/**
	 * Registered in onResume with the MAPS_RECEIVE permission. It reacts only to the two actions
	 * above and ignores null intents and other actions.
	 */
	protected BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null) {
				String action = intent.getAction();
				if (INTENT_ACTION_MOVE_LOCATION.equals(action)) {
					// Passing false cancels the pending timeout and skips the no-connection toast,
					// because the awaited location has arrived.
					closeDialog(false);
					Log.v(TAG, "Get INTENT_ACTION_MOVE_LOCATION");
					// Missing extras default to 0, so a broadcast without coordinates moves the
					// point to latitude 0, longitude 0.
					double latitude = intent
							.getDoubleExtra("latitude", 0);
					double longitude = intent.getDoubleExtra(
							"longitude", 0);
					Log.v(TAG, "INTENT_ACTION_MOVE_LOCATION : " + latitude
							+ ", " + longitude);
					// Broadcast moves pass false, so they never vibrate; only a long press does.
					foundDestination(new LatLng(latitude, longitude), false);
				} else if (INTENT_ACTION_SHOW_PROGRESS_DIALOG.equals(action)) {
					String msg = intent
							.getStringExtra(Intent.EXTRA_TEXT);
					showProgressDialog(msg);
				}
			}
		}
	};
	private ProgressDialog mProgressDialog;

	/**
	 * Each call builds a new dialog and a new TimerHandler and overwrites both fields. Message 0
	 * is the one that closeDialog later removes.
	 */
	protected void showProgressDialog(String msg) {
		mProgressDialog = new ProgressDialog(this,
				ProgressDialog.THEME_DEVICE_DEFAULT_DARK);
		mProgressDialog.setMessage(msg);
		mProgressDialog.show();

		mHandler = new TimerHandler(this);
		mHandler.sendEmptyMessageDelayed(0, DELAY_TIME);
	}

	/**
	 * isTimeout is true only when TimerHandler fires. The pending message is removed first, so a
	 * close by broadcast cannot be followed by a late timeout toast.
	 */
	public void closeDialog(boolean isTimeout) {
		if (mHandler != null) {
			mHandler.removeMessages(0);
			mHandler = null;
		}
		if (isTimeout) {
			Toast.makeText(this, getString(R.string.toast_no_data_connection),
					Toast.LENGTH_SHORT).show();
		}
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
	}

	private TimerHandler mHandler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_ACTION_BAR);
		setContentView(R.layout.layout_gmsmap_picker);
		setUpMapIfNeeded();

		// mMap stays null when the map could not be set up; the intro toast is shown only when it
		// exists.
		if (mMap != null) {
			ContextThemeWrapper pContext = new ContextThemeWrapper(
					getApplicationContext(),
					16974597);
			Toast.makeText(pContext, getString(R.string.toast_map_intro),
					Toast.LENGTH_LONG).show();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		IntentFilter iFilter = new IntentFilter(INTENT_ACTION_MOVE_LOCATION);
		iFilter.addAction(INTENT_ACTION_SHOW_PROGRESS_DIALOG);
		// Only this app, which holds the permission, may move the picker.
		registerReceiver(mReceiver, iFilter, Manifest.permission.MAPS_RECEIVE, null);
		Button buttonCancel = (Button) findViewById(R.id.button_cancel);
		buttonCancel.setOnClickListener(this);

		Button buttonDone = (Button) findViewById(R.id.button_done);
		buttonDone.setOnClickListener(this);

		ImageButton currentLocation = (ImageButton) findViewById(R.id.map_my_location);
		currentLocation.setOnClickListener(this);

		// Without a map, the activity shows a no-connection toast and closes. Otherwise long
		// presses on the map are routed to onMapLongClick.
		if (mMap == null) {
			ContextThemeWrapper pContext = new ContextThemeWrapper(
					getApplicationContext(),
					16974597);
			Toast.makeText(pContext,
					getString(R.string.toast_no_data_connection),
					Toast.LENGTH_SHORT).show();
			finish();
		} else {
			mMap.setOnMapLongClickListener(this);
		}
	}

	@Override
	protected void onDestroy() {
		if (mReceiver != null) {
			unregisterReceiver(mReceiver);
		}
		mReceiver = null;
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
		}
		if (mMenuItem != null) {
			mMenuItem = null;
		}
		if (mHandler != null) {
			mHandler = null;
		}
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_searchview, menu);

		// Kept so onSuggestionClick can collapse the search action view.
		mMenuItem = menu.findItem(R.id.item_search);
		SearchView searchView = (SearchView) mMenuItem.getActionView();
		setupSearchView(searchView);

		return true;
	}

	private void setupSearchView(SearchView searchView) {
		SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
		// Binds the SearchView to this activity's searchable configuration, so its suggestions
		// come from there.
		searchView.setSearchableInfo(searchManager
				.getSearchableInfo(getComponentName()));
		searchView.setOnQueryTextListener(this);
		searchView.setOnSuggestionListener(this);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onMapLongClick(LatLng point) {
		// Hides the confirm bar while the new address is looked up; updateDestinationLocation
		// shows it again on success.
		showConfirmLayout(false);
		foundDestination(point, true);
	}

	/**
	 * Reuses one ExtendedLocation with provider "gps" and only moves its LatLng.
	 * NativeReverseGeocodingTask then receives this activity as its IReverseGeocoderResult
	 * callback.
	 */
	protected void foundDestination(LatLng point, boolean vibrate) {
		if (mDestinationLocation == null) {
			mDestinationLocation = new ExtendedLocation(new Location("gps"));
		}
		mDestinationLocation.setLatLng(point);

		if(vibrate)
		{
			Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
			// Buzzes for 80 ms as feedback for a long press.
			vibrator.vibrate(80);
		}

		// return address request
		new NativeReverseGeocodingTask(getApplicationContext(),
				mDestinationLocation, true).execute(this);
	}

	@Override
	public void updateCurrentLocation(ExtendedLocation newLoc) {
	}

	@Override
	public void updateDestinationLocation(ExtendedLocation newLoc) {
		// Assigned before addEndMarker, because that method reads the field to place the marker
		// and its title.
		mDestinationLocation = newLoc;
		addEndMarker();
		showConfirmLayout(true);
	}

	@Override
	public void failUpdate(int error, ExtendedLocation newLoc) {
		ContextThemeWrapper pContext = new ContextThemeWrapper(
				getApplicationContext(),
				16974597);
		switch (error) {
		case IGeocoderResult.ERROR_POOR_NETWORK:
			Log.v(TAG, "ERROR_POOR_NETWORK");
			Toast.makeText(pContext, R.string.toast_no_data_connection,
					Toast.LENGTH_SHORT).show();
			break;

		case IGeocoderResult.ERROR_NOT_FOUND_LOCATION:
			Log.v(TAG, "ERROR_NOT_FOUND_CURRENT");
			Toast.makeText(pContext, R.string.toast_not_found_address,
					Toast.LENGTH_SHORT).show();
			break;
		case ERROR_NOT_FOUND_DESTINATION:
			Log.v(TAG, "ERROR_NOT_FOUND_DESTINATION");
			Toast.makeText(pContext, R.string.toast_not_found_address,
					Toast.LENGTH_SHORT).show();
			break;

		case ERROR_NOT_FOUND_CURRENT:
			Log.v(TAG, "ERROR_NOT_FOUND_CURRENT");
			Toast.makeText(pContext, R.string.toast_not_found_address,
					Toast.LENGTH_SHORT).show();
			break;

		default:
			break;
		}

		mDestinationLocation = newLoc;
	}

	private void showConfirmLayout(boolean show) {
		View confirmLayout = findViewById(R.id.confirm_layout);
		if (show) {
			confirmLayout.setVisibility(View.VISIBLE);
		} else {
			confirmLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Clears every overlay first, so only one marker is ever shown. The icon is halved in each
	 * dimension: a 64x48 bitmap becomes 32x24. The info window opens with the address, and the
	 * camera moves to the point.
	 */
	public void addEndMarker() {
		if (mMap != null) {
			mMap.clear();
			Bitmap image = BitmapFactory.decodeResource(getResources(),
					R.drawable.message_location_icon);
			Bitmap resizeImage = Bitmap.createScaledBitmap(image,
					image.getWidth() / 2, image.getHeight() / 2, true);
			BitmapDescriptor icon = BitmapDescriptorFactory
					.fromBitmap(resizeImage);

			Marker marker = mMap.addMarker(new MarkerOptions()
					.position(mDestinationLocation.getLatLng())
					.title(mDestinationLocation.getAddress()).icon(icon));
			marker.showInfoWindow();
			changeCamera(mDestinationLocation.getLatLng());
		}
	}

	@Override
	public void onClick(final View v) {
		switch (v.getId()) {
		case R.id.map_my_location:
			// A false return for the map's current fix means no fix is available yet, so the user
			// is asked to wait.
			if (!forceToMoveLocation(mMap.getMyLocation())) {
				Toast.makeText(this, getString(R.string.toast_waiting_location),
						Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.button_cancel:
			finish();
			break;
		case R.id.button_done:
			// Builds the destination row with a local-time timestamp, the address, the coordinates
			// and checked=1.
			ContentValues value = new ContentValues();
			SimpleDateFormat dateFormat = new SimpleDateFormat(
					"yyyy-MM-dd HH:mm:ss", Locale.getDefault());
			value.put("timestamp", dateFormat.format(new Date()));
			String address = mDestinationLocation.getAddress();
			value.put("address", address);
			double latitude = mDestinationLocation.getLatitude();
			double longitude = mDestinationLocation.getLongitude();
			value.put("latitude", latitude);
			value.put("longitude", longitude);
			value.put("checked", 1);

			// Provider and settings writes run on a background thread; finish() runs at once
			// without waiting for them.
			new AsyncTask<ContentValues, Void, Void>() {
				@Override
				protected Void doInBackground(ContentValues... params) {
					// When destination is updated, Checked is move the newest.
					updateAllUnChecked();
					// Unchecking first and then inserting leaves the new row as the only one with
					// checked=1.
					ContentValues value = params[0];
					getContentResolver().insert(SafetyModeProvider.CONTENT_URI_DESTINATION,
							value);
					
					// Mirrors the chosen destination into secure settings. Coordinates are stored
					// as text through String.valueOf, so 37.5 becomes "37.5".
					Settings.Secure.putString(
							getContentResolver(),
							"safety_return_checker_address",
							value.getAsString("address"));
					String temp = String.valueOf(value.getAsDouble("latitude"));
					Settings.Secure.putString(
							getContentResolver(),
							"safety_return_checker_latitude",
							temp);
					temp = String.valueOf(value.getAsDouble("longitude"));
					Settings.Secure.putString(
							getContentResolver(),
							"safety_return_checker_longitude",
							temp);
					return null;
				}

			}.execute(value);

			finish();
			break;
		}
	}

	/**
	 * Sets checked to 0 on every destination row whose checked value equals the selection argument
	 * "1".
	 */
	private void updateAllUnChecked() {
		ContentValues values = new ContentValues();
		values.put("checked", 0);
		getContentResolver().update(SafetyModeProvider.CONTENT_URI_DESTINATION, values,
				"checked" + "=?",
				new String[] { String.valueOf(1) });
	}

	/**
	 * Holds only a weak reference, so a pending delayed message does not keep a finished activity
	 * alive. When the message fires and the activity is still reachable, the dialog is closed as a
	 * timeout.
	 */
	protected static class TimerHandler extends Handler {
		WeakReference<GMSMapPickerActivity> mReference;

		public TimerHandler(GMSMapPickerActivity reference) {
			mReference = new WeakReference<GMSMapPickerActivity>(reference);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			GMSMapPickerActivity activity = mReference.get();
			if (activity != null) {
				activity.closeDialog(true);
			}
		}

	}

	@Override
	public boolean onSuggestionClick(int position) {
		if (mMenuItem != null) {
			mMenuItem.collapseActionView();
		}
		return false;
	}

	@Override
	public boolean onSuggestionSelect(int position) {
		Log.e(TAG, "onSuggestionSelect " + position);
		return false;
	}

	@Override
	public boolean onQueryTextChange(String newText) {
		Log.e(TAG, "onQueryTextChange " + newText);
		return true;
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		Log.e(TAG, "onQueryTextSubmit " + query);
		return true;
	}

	@Override
	public void notFoundCurrentLocation() {
		mIsMove = true;
	}
}
