/*
 * A Location that can also carry a Maps LatLng, an address string and a legacy GeoPoint in
 * microdegrees. The latitude and longitude of the base Location stay the reference coordinates.
 * The LatLng and GeoPoint setters copy their values into those coordinates, except setGeoPoint
 * with force false. mLatLng stays null until setLatLng or makeLatLng is called.
 */
package com.almero.app.safetymode.location;

import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.maps.GeoPoint;

public class ExtendedLocation extends Location {
	private LatLng mLatLng;
	private String mAddress;
	private GeoPoint mGeoPoint;

	public ExtendedLocation(Location l) {
		super(l);
	}
	
	public ExtendedLocation(GeoPoint p) {
		super(LocationManager.GPS_PROVIDER);
		setGeoPoint(p, true);
		setLocationFromGeoPoint(p);
	}

	public LatLng getLatLng() { return mLatLng; }
	public String getAddress() { return mAddress; }
	public void setAddress(String address) { mAddress = address; }
	/**
	 * With no stored GeoPoint, one is derived from the current coordinates on every call.
	 */
	public GeoPoint getGeoPoint() { return (mGeoPoint == null) ? locationToGeoPoint(this) : mGeoPoint; }
	
	public void setLatLng(LatLng latlng) {
		mLatLng = latlng;
		setLatitude(mLatLng.latitude);
		setLongitude(mLatLng.longitude);
	}

	/**
	 * With force false, only the point is stored, so getGeoPoint can then differ from getLatitude
	 * and getLongitude.
	 */
	public void setGeoPoint(GeoPoint p, boolean force) {
		mGeoPoint = p;
		if (force) {
			setLocationFromGeoPoint(mGeoPoint);
		}
	}

	public static GeoPoint locationToGeoPoint(Location loc) {
		// The cast truncates toward zero; for example, latitude 37.5123456 gives 37512345
		// microdegrees.
		return new GeoPoint((int) (loc.getLatitude() * 1e6), (int) (loc.getLongitude() * 1e6));
	}
	
	public void setLocationFromGeoPoint(GeoPoint p) {
		setLatitude(p.getLatitudeE6() / 1E6);
		setLongitude(p.getLongitudeE6() / 1E6);
	}	

	public void makeLatLng() {
		setLatLng(new LatLng(getLatitude(), getLongitude()));
	}
}
