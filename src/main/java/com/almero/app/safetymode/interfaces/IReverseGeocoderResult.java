/*
 * Callback contract for reverse geocoding, with separate success paths for destination and current
 * locations; failUpdate takes one of the error codes below together with the location it concerns.
 */
package com.almero.app.safetymode.interfaces;

import com.almero.app.safetymode.location.ExtendedLocation;

public interface IReverseGeocoderResult {
	public static final int SUCCESS_REVERSE_DESTINATION_LOCATION = 11;
	public static final int SUCCESS_REVERSE_CURRENT_LOCATION = 12;
	public static final int ERROR_POOR_NETWORK = 13;
	public static final int ERROR_NOT_FOUND_DESTINATION = 14;
	public static final int ERROR_NOT_FOUND_CURRENT = 15;
	public void updateDestinationLocation(ExtendedLocation address);
	public void updateCurrentLocation(ExtendedLocation address);
	public void failUpdate(int error, ExtendedLocation address);
}
