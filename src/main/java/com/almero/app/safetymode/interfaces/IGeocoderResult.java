/*
 * Callback contract for forward geocoding: results arrive either as a list of locations or as raw
 * geocode results, and failures carry one of the error codes below.
 */
package com.almero.app.safetymode.interfaces;

import com.almero.app.safetymode.GoogleGeocodeResult;
import com.almero.app.safetymode.location.ExtendedLocation;

import java.util.List;

public interface IGeocoderResult {
	/**
	 * These codes are a separate set from IReverseGeocoderResult, whose values 11 and 12 mean
	 * other things, so compare only against this interface's constants.
	 */
	public static final int SUCCESS_GEOCODE_LOCATION = 10;
	public static final int ERROR_POOR_NETWORK = 11;
	public static final int ERROR_NOT_FOUND_LOCATION = 12;
	public void updateLocationByPremier(List<ExtendedLocation> address);
	public void updateLocationByNative(List<GoogleGeocodeResult.Results> address);
	public void failUpdate(int errorCode);
}
