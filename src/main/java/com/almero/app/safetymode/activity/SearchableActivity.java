/*
 * Handles search intents for the map picker: it turns a query into coordinates and broadcasts them
 * with actions defined in GMSMapPickerActivity. A chosen suggestion whose extra data holds
 * "lat|lng" is broadcast directly. A typed query triggers a progress broadcast and a
 * NativeGeocodingTask that reports back through the IGeocoderResult methods, which use the first
 * result. ACTION_SEARCH intents and intents without a query just finish.
 */
package com.almero.app.safetymode.activity;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Intent;
import android.os.Bundle;
import android.provider.SearchRecentSuggestions;
import android.view.Window;

import com.google.android.gms.maps.model.LatLng;
import com.almero.app.safetymode.GoogleGeocodeResult;
import com.almero.app.safetymode.Manifest;
import com.almero.app.safetymode.SearchProvider;
import com.almero.app.safetymode.interfaces.IGeocoderResult;
import com.almero.app.safetymode.location.ExtendedLocation;
import com.almero.app.safetymode.network.NativeGeocodingTask;
import com.almero.app.safetymode.utils.Log;

import java.util.List;
import java.util.StringTokenizer;

public class SearchableActivity extends Activity implements IGeocoderResult {
	private static final  String TAG = "SearchableActiviry";

	private String mQuery;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		Log.v(TAG, TAG);

		Intent intent = getIntent();
		if(intent == null) {
			finish();
		} else {
			mQuery = intent.getStringExtra(SearchManager.QUERY);
			if(mQuery == null) {
				Log.v(TAG, "Query is null ");
				finish();
			} else  {
				if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
					Log.v(TAG, "ACTION_SEARCH, Query : "+ mQuery);
					finish();
				} else if (Intent.ACTION_VIEW.equals(intent.getAction())) {
					Log.v(TAG, "ACTION_VIEW, Query : "+ mQuery);
					// Set for chosen suggestions; null means the query was typed and has to be
					// geocoded.
					String path = intent.getStringExtra(SearchManager.EXTRA_DATA_KEY);
					Log.v(TAG, "SearchManager.EXTRA_DATA_KEY : "+ path);
					if(path == null)
					{
						
						Intent i = new Intent(GMSMapPickerActivity.INTENT_ACTION_SHOW_PROGRESS_DIALOG);
					     i.putExtra(Intent.EXTRA_TEXT, mQuery);				     
					     // Only receivers holding the app's MAPS_RECEIVE permission get this
					     // broadcast or the move broadcasts.
					     sendBroadcast(i, Manifest.permission.MAPS_RECEIVE);
					     
						NativeGeocodingTask geocodingTask = new NativeGeocodingTask(getApplicationContext(), mQuery);
						geocodingTask.execute(this);
					}

					else moveToLocation(parsingExtraLatLng(path));

					// Saves the query so it appears among recent suggestions, whether or not it
					// resolved to a place.
					SearchRecentSuggestions suggestions = new SearchRecentSuggestions(getApplicationContext(), SearchProvider.AUTHORITY, SearchProvider.MODE);
					suggestions.saveRecentQuery(mQuery, null);
					finish();
				} 
			}
		}
	}

	/**
	 * Example: "37.5|127.0" gives LatLng(37.5, 127.0). Extra tokens are ignored, a missing token
	 * throws NoSuchElementException, and a non-number throws NumberFormatException.
	 */
	private LatLng parsingExtraLatLng(String path) {
		StringTokenizer token = new StringTokenizer(path, "|");
		double lat = Double.valueOf(token.nextToken());
		double lng = Double.valueOf(token.nextToken());				
		LatLng latlng = new LatLng(lat, lng);
		return latlng;
	}

	protected void moveToLocation(LatLng latlng) {
		
		Intent intent = new Intent(GMSMapPickerActivity.INTENT_ACTION_MOVE_LOCATION);
		intent.putExtra("latitude", latlng.latitude);
		intent.putExtra("longitude", latlng.longitude);
		Log.v(TAG, "moveToLocation : " + latlng.latitude + ", " + latlng.longitude);
		
		sendBroadcast(intent, Manifest.permission.MAPS_RECEIVE);
	}

	@Override
	public void updateLocationByNative(List<GoogleGeocodeResult.Results> results) {
		Log.v(TAG, "updateLocationByNative ");

		// Only the first geocoding result is used; an empty list would throw.
		GoogleGeocodeResult.Location location = results.get(0).getGeometry().location;

		moveToLocation(new LatLng(Double.valueOf(location.lat), Double.valueOf(location.lng)));

	}

	@Override
	public void failUpdate(int type) {
		Log.v(TAG, "failUpdate ");
	}

	@Override
	public void updateLocationByPremier(List<ExtendedLocation> results) {
		Log.v(TAG, "updateLocationByNative ");
		
		
		// As in updateLocationByNative, only the first location moves the map.
		ExtendedLocation location = results.get(0);
		moveToLocation(new LatLng(location.getLatitude(), location.getLongitude()));
	}
}
