/*
 * Static rules for judging location fixes. makeDestination rebuilds the saved destination from two
 * secure-settings strings. isBetterLocation decides whether a new fix replaces the current best
 * one. isSignificantlyOld filters stale cached fixes. isSuccessArrival decides whether the current
 * position counts as arrival at the destination, using distance allowances that depend on the
 * provider and its accuracy.
 */
package com.almero.app.safetymode.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;

public class LocationHelper {
	private static final long CRITERION_BETTER_DELTA_TIME = 1000 * 60 * 5;
	private static final float MIN_ACCURACY = 20.0f;
	private static final float MAX_ACCURACY = 1500.0f;
	private static final float MIN_DISTANCE = 10.0f;
	private static final double CRITERION_NETWORK_ACCURACY = 150.0;
	private static final double DEFAULT_ADD_DISTANCE = 30.0;
	private static final double GPS_ERROR_DISTANCE = 50.0;
	private static final double WIFI_ERROR_DISTANCE = 50.0;
	private static final double CELL_ERROR_DISTANCE = 100.0;
	public static Location makeDestination(Context context) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		String latitude = Settings.Secure.getString(context.getContentResolver(), "safety_return_checker_latitude");
		double lat = 0;
		// A missing or empty setting counts as 0. A non-numeric value makes Double.valueOf throw
		// NumberFormatException.
		if (isValidString(latitude))
			lat = Double.valueOf(latitude);
		String longitude = Settings.Secure.getString(context.getContentResolver(), "safety_return_checker_longitude");
		double lng = 0;
		if (isValidString(longitude))
			lng = Double.valueOf(longitude);
		
		// Coordinates of exactly (0, 0) are treated as "no destination saved" and produce null.
		if (lat == 0 && lng == 0)
			location = null;
		else {
			location.setLatitude(lat);
			location.setLongitude(lng);
		}
		return location;
	}

	public static boolean isValidString(String temp) {
		if (temp != null && !temp.equals("")) {
			return true;
		} else {
			return false;
		}
	}
	
	public static boolean isBetterLocation(ExtendedLocation previousLocation, ExtendedLocation currentLocation) {
		if (previousLocation == null) return true;
		
		final float currentAccuracy = currentLocation.getAccuracy();
		// getAccuracy returns 0 when a fix has no accuracy, so such fixes, and any coarser than
		// 1500 m, are always rejected. Fixes of 20 m or better are always accepted.
		if (currentAccuracy <= 0 || currentAccuracy > MAX_ACCURACY) return false;
		if (currentAccuracy <= MIN_ACCURACY) return true;
		
		// The delta is truncated to an int; for example, 50.6 m against 50 m gives 0, which counts
		// as not less accurate.
		int accuracyDelta = (int) (currentAccuracy - previousLocation.getAccuracy());
		boolean isLessAccurate = accuracyDelta > 0;
		boolean isMoreAccurate = accuracyDelta < 0;
		boolean isSignificantlyLessAccurate = accuracyDelta > 200;
		boolean isFromSameProvider = isSameProvider(currentLocation.getProvider(), previousLocation.getProvider());
		boolean isSignificantlyNewer = (currentLocation.getTime() - previousLocation.getTime() > CRITERION_BETTER_DELTA_TIME);
		boolean isMoreSignificant = (!isFromSameProvider && isSignificantlyNewer);
		
		boolean isGPS = isGPSProvider(currentLocation.getProvider());
		
		// Any GPS fix that passed the accuracy bounds is accepted regardless of age.
		if (isGPS) {
			return true;
		} else {
			// For other providers, a fix is accepted when its accuracy is not worse, or when it is
			// more than five minutes newer. For example, against a previous 50 m fix, an 80 m fix
			// one minute later is rejected, and the same fix six minutes later is accepted.
			if (isSignificantlyNewer && !isMoreAccurate) {
				return true;
			} else if (isMoreAccurate || (!isLessAccurate || (!isSignificantlyLessAccurate && isMoreSignificant))){
				return true;
			} else {
				return false;
			}
		}
	}

	private static boolean isGPSProvider(String provider){
		if (LocationManager.GPS_PROVIDER.equals(provider))
			return true;
		else
			return false;
	}
	
	protected static boolean isSignificantlyOld(Location lastKnown) {
		// Compares against the wall clock, so the age depends on the device clock agreeing with
		// the fix time.
		return lastKnown == null || System.currentTimeMillis() - lastKnown.getTime() > CRITERION_BETTER_DELTA_TIME;
	}

	
	public static boolean isSameProvider(String provider1, String provider2) {
		if (provider1 == null) {
			return provider2 == null;
		}
		return provider1.equals(provider2);
	}

	/**
	 * The first 30 m of distance are forgiven before the thresholds apply. For example, a network
	 * fix 100 m away with 200 m accuracy gives 70 m, which is under the 100 m cell allowance, so
	 * it counts as arrived. A GPS fix needs less than 80 m of raw distance. Providers other than
	 * network and GPS never count as arrived.
	 */
	public static boolean isSuccessArrival(Location currentLocation, Location destinationLocation) {
		float[] distance = new float[3];
		Location.distanceBetween(currentLocation.getLatitude(), currentLocation.getLongitude(), destinationLocation.getLatitude(), destinationLocation.getLongitude(), distance);
		double _distance = distance[0] - DEFAULT_ADD_DISTANCE;
		if (LocationManager.NETWORK_PROVIDER.equals(currentLocation.getProvider())) {
			if (currentLocation.getAccuracy() < CRITERION_NETWORK_ACCURACY) {
				if (_distance < WIFI_ERROR_DISTANCE) {
					return true;
				}
			} else if (_distance < CELL_ERROR_DISTANCE) {
				return true;
			}
		} else if (LocationManager.GPS_PROVIDER.equals(currentLocation.getProvider())) {
			if (_distance < GPS_ERROR_DISTANCE) {
				return true;
			}
		}
		return false;
	}
}
