/*
 * Runs a one-shot location search that reports a single best fix to an ICallBackLocation.
 * startSearchLocation registers this object for updates from every provider and seeds the best fix
 * with recent last-known locations. Each fix that LocationHelper judges better replaces
 * mBestLocation and starts a reverse geocoding task. The first geocoded current location, or the
 * timeout message, whichever comes first, ends the search through updateLocation. That call
 * delivers the best fix, which may be null at timeout, and then drops the callback so it fires at
 * most once.
 */
package com.almero.app.safetymode.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Message;

import com.almero.app.safetymode.interfaces.ICallBackLocation;
import com.almero.app.safetymode.interfaces.IReverseGeocoderResult;
import com.almero.app.safetymode.network.NativeReverseGeocodingTask;
import com.almero.app.safetymode.network.NetworkHandler;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class CallBackLocation implements LocationListener {
	private static final int ONE_SECOND = 1000;
	private static final int HANDLER_MSG_DELAY = 1;
	private static final int THIRTY_SECONDS = 30 * ONE_SECOND;
	private LocationManager mLocationManager;
	private ExtendedLocation mBestLocation;
	private ArrayList<LocationListener> mListeners = null;
	private ICallBackLocation mCallback;
	/**
	 * Created during field initialization, before any context is stored, so the handler is built
	 * with a null mContext.
	 */
	protected CallBackHandler mHandler = new CallBackHandler(this);
	private Context mContext;
	
	public CallBackLocation(ICallBackLocation callback) {
		mCallback = callback;
	}
	
	public void startSearchLocation(Context context) {
		mContext = context;
		mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		startLocationListener();
		mHandler.sendEmptyMessageDelayed(HANDLER_MSG_DELAY, THIRTY_SECONDS);
	}
	
	/**
	 * The timeout is given in seconds; for example, 10 schedules the timeout message after 10000
	 * ms.
	 */
	public void startSearchLocation(Context context, int timeout) {
		mContext = context;
		mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		startLocationListener();
		mHandler.sendEmptyMessageDelayed(HANDLER_MSG_DELAY, timeout * ONE_SECOND);
	}

	/**
	 * Stops listening before returning, so the result is whatever best fix exists at that moment
	 * and can be null.
	 */
	public ExtendedLocation getLocation() {
		unRegisterLocationListener();
		return mBestLocation;
	}
	
	/**
	 * Removing the pending timeout keeps it from firing later. Nulling mCallback makes any later
	 * geocode result or timeout deliver nothing, although a later geocode result still overwrites
	 * mBestLocation.
	 */
	private void updateLocation() {
		mHandler.removeMessages(HANDLER_MSG_DELAY);
		unRegisterLocationListener();
		if (mCallback != null) {
			mCallback.update(mBestLocation);
			mCallback = null;
		}
	}

	private void startLocationListener() {
		List<String> locationProviders = mLocationManager.getAllProviders();
		// Registration only happens while mListeners is null, so a second start without
		// unregistering adds no duplicate listeners.
		if (mListeners == null) {
			mListeners = new ArrayList<LocationListener>(locationProviders.size());
			for (String historyProvider : locationProviders) {
				mLocationManager.requestLocationUpdates(historyProvider, 0, 0, this);
				// The same object is recorded once per provider, and unRegisterLocationListener
				// later removes it once per entry.
				mListeners.add(this);

				Location history = mLocationManager.getLastKnownLocation(historyProvider);
				// Last-known fixes older than five minutes are ignored, so a stale cached position
				// cannot seed the result.
				if (history != null && !LocationHelper.isSignificantlyOld(history)) {
					setBestLocation(history);
				}
			}
		}
	}

	/**
	 * Each accepted fix starts its own geocoding task. If several tasks are in flight, the first
	 * one to succeed is the one delivered.
	 */
	private void setBestLocation(Location location) {
		if (location != null && LocationHelper.isBetterLocation(mBestLocation, new ExtendedLocation(location))) {
			mBestLocation = new ExtendedLocation(location);
			new NativeReverseGeocodingTask(mContext, mBestLocation, false).execute(new IReverseGeocoderResult() {
				@Override
				public void updateDestinationLocation(ExtendedLocation address) {
				}

				@Override
				public void updateCurrentLocation(ExtendedLocation address) {
					mBestLocation = address;
					updateLocation();
				}

				@Override
				public void failUpdate(int error, ExtendedLocation address) {
				}
			});
		}
	}

	public void unRegisterLocationListener() {
		if (mListeners != null) {
			for (LocationListener listener : mListeners) {
				mLocationManager.removeUpdates(listener);
			}
			mListeners.clear();
		}
		mListeners = null;
	}
	
	@Override
	public void onLocationChanged(Location location) {
		if (location != null) {
			setBestLocation(location);
		}
	}
	
	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}
	
	/**
	 * Holds its owner only weakly, so a pending timeout does not keep the search object alive. If
	 * the owner has been collected, the message is ignored.
	 */
	protected static class CallBackHandler extends NetworkHandler {
		WeakReference<CallBackLocation> mWeakReference;
		
		public CallBackHandler(CallBackLocation client) {
			super(client.mContext);
			mWeakReference = new WeakReference<CallBackLocation>(client);
		}
		
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			CallBackLocation client = mWeakReference.get();
			if (client != null) {
				switch(msg.what) {
					case HANDLER_MSG_DELAY:
						client.updateLocation();
						break;
					default:
						break;
				}
			}
		}
	}
}
