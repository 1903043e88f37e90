package com.almero.app.safetymode.location;

import android.content.ContentResolver;
import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;

import com.almero.app.safetymode.utils.Log;

/**
 * The static methods overwrite the shared mLocationManager on every call.
 */
public class GPSInformation {
	private static final String TAG = "GPSInformation";
	public static LocationManager mLocationManager;
	/**
	 * Reports only whether the GPS provider is enabled, not whether a fix exists.
	 */
	public static boolean hasGPS(Context context) {
		boolean temp = true;
		mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		String mProvider = LocationManager.GPS_PROVIDER;
		if (!mLocationManager.isProviderEnabled(mProvider)) {
			Log.v(TAG, "GPS Provider disabled");
			temp = false;
		}
		
		return temp;
	}
	
	public static boolean isTurnOnGPS(Context context) {
		ContentResolver resolver = context.getContentResolver();  
	    // Check if the GPS setting is currently enabled on the device.  
	    boolean gps = Settings.Secure.isLocationProviderEnabled(resolver, LocationManager.GPS_PROVIDER);  
	    boolean network = Settings.Secure.isLocationProviderEnabled(resolver, LocationManager.NETWORK_PROVIDER);
	    // True only when both GPS and network location are enabled.
	    return (gps && network);
	}
	
	/**
	 * Prefers a high-accuracy enabled provider, then drops to medium accuracy without speed if
	 * that provider has no cached fix.
	 */
	public static String getProviderGPS(Context context) {
		mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		Criteria mCriteria = new Criteria();
		mCriteria.setAccuracy(Criteria.ACCURACY_FINE);
		mCriteria.setPowerRequirement(Criteria.POWER_HIGH);
		mCriteria.setSpeedRequired(true);
		mCriteria.setCostAllowed(true);
		String mProvider = mLocationManager.getBestProvider(mCriteria, true);
		Location mLocation = mProvider == null ? null : mLocationManager.getLastKnownLocation(mProvider);
		
		if (mLocation == null) {
			Log.v(TAG, "Cannot get a signal from GPS.");
			mCriteria.setAccuracy(Criteria.ACCURACY_MEDIUM);
			mCriteria.setPowerRequirement(Criteria.POWER_HIGH);
			mCriteria.setSpeedRequired(false);
			mProvider = mLocationManager.getBestProvider(mCriteria, true);
			mLocation = mProvider == null ? null : mLocationManager.getLastKnownLocation(mProvider);
		}
		
		Log.v(TAG, "GPS Provider - " + mProvider);
		return mProvider;
	}
	
	/**
	 * Availability here means the chosen provider has a last known fix.
	 */
	public static boolean isLocationAvailable(Context context) {
		boolean temp = true;
		mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		String mProvider = GPSInformation.getProviderGPS(context);
		Location mLocation = mProvider == null ? null : mLocationManager.getLastKnownLocation(mProvider);
		if (mLocation != null) {
			temp = true;
			Log.v(TAG, "Locaiton is available.");
		}
		else {
			temp = false;
			Log.v(TAG, "Locaiton is NOT available.");
		}
			
		return temp;
	}
}
