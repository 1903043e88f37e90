/*
 * Static queries about whether the device can supply a location. Every method that touches
 * mLocationManager first reassigns it from the given context, so the shared static field only
 * holds the last manager fetched. isLocationAvailable builds on getProviderGPS: it asks that
 * method for a provider and then checks whether the provider has any last-known fix. hasGPS checks
 * only the GPS provider. isTurnOnGPS reads the secure settings and requires both the GPS and
 * network providers to be enabled.
 */
package com.almero.app.safetymode.location;

import android.content.ContentResolver;
import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;

import com.almero.app.safetymode.utils.Log;

public class GPSInformation {
	private static final String TAG = "GPSInformation";
	public static LocationManager mLocationManager;
	public static boolean hasGPS(Context context) {
		boolean temp = true;
		mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		String provider = LocationManager.GPS_PROVIDER;
		if (!mLocationManager.isProviderEnabled(provider)) {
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
	    return (gps && network);
	}
	
	/**
	 * Only enabled providers are considered. The first pass asks for fine accuracy with speed
	 * support. If that yields no provider or no cached fix, a second pass relaxes to medium
	 * accuracy without speed, and its provider is returned even if it has no cached fix. The
	 * result can be null.
	 */
	public static String getProviderGPS(Context context) {
		mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		Criteria criteria = new Criteria();
		criteria.setAccuracy(Criteria.ACCURACY_FINE);
		criteria.setPowerRequirement(Criteria.POWER_HIGH);
		criteria.setSpeedRequired(true);
		criteria.setCostAllowed(true);
		String provider = mLocationManager.getBestProvider(criteria, true);
		Location location = provider == null ? null : mLocationManager.getLastKnownLocation(provider);
		
		if (location == null) {
			Log.v(TAG, "Cannot get a signal from GPS.");
			criteria.setAccuracy(Criteria.ACCURACY_MEDIUM);
			criteria.setPowerRequirement(Criteria.POWER_HIGH);
			criteria.setSpeedRequired(false);
			provider = mLocationManager.getBestProvider(criteria, true);
			location = provider == null ? null : mLocationManager.getLastKnownLocation(provider);
		}
		
		Log.v(TAG, "GPS Provider - " + provider);
		return provider;
	}
	
	public static boolean isLocationAvailable(Context context) {
		boolean temp = true;
		mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		String provider = GPSInformation.getProviderGPS(context);
		// Reads the cached fix only and waits for no new one, so a freshly enabled provider
		// reports unavailable until it has cached a location.
		Location location = provider == null ? null : mLocationManager.getLastKnownLocation(provider);
		if (location != null) {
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
