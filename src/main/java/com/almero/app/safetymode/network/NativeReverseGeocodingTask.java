/*
 * Looks up an address for one ExtendedLocation in the background and reports it to an
 * IReverseGeocoderResult as either the destination or the current location. It first runs
 * LbsGeocoding's reverse lookup under a 20 s watchdog: a delayed Handler message cancels the task
 * unless mHasResult was set first, and AsyncTask then calls onCancelled. If that lookup neither
 * succeeds nor reports "not found", NativeGeocoder builds a latlng URL and its status becomes the
 * result. The address is written into the caller's own ExtendedLocation.
 */
package com.almero.app.safetymode.network;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.almero.app.lbs.platform.util.LbsGeocoding;
import com.almero.app.safetymode.GoogleGeocodeResult;
import com.almero.app.safetymode.interfaces.IGeocoderResult;
import com.almero.app.safetymode.interfaces.IReverseGeocoderResult;
import com.almero.app.safetymode.location.ExtendedLocation;
import com.almero.app.safetymode.utils.Log;

import java.util.List;

public class NativeReverseGeocodingTask  extends AsyncTask<IReverseGeocoderResult, Void, Integer>{
    
	private static final String TAG = "NativeReverseGeocodingTask";
	
	private List<GoogleGeocodeResult.Results> mLists;
	
	private NativeGeocoder mNativeGeocoder;
	
	private String mUrl ;
	
	private IReverseGeocoderResult mResult;
	
	private final int TIMEOUT_SECONDS 	= 20000;
	private Context mContext = null;
	private ExtendedLocation mLocation;
	private volatile boolean mHasResult = false;
	private volatile boolean mIsCancelled = false;
	private boolean mIsDestination;
	
	/**
	 * Built without a Looper argument, so it binds to the looper of the thread that constructs the
	 * task.
	 */
	private Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			if(!mHasResult){
				mIsCancelled = true;
				NativeReverseGeocodingTask.this.cancel(true);		
				
				Log.v(TAG, "cancelled");
			}
		}
	};
	
	public NativeReverseGeocodingTask(Context context, ExtendedLocation location, boolean isDestination) {
		mIsDestination = isDestination;
		mContext = context;
		mLocation = location;
	}

	@Override
	protected Integer doInBackground(IReverseGeocoderResult... params) 
	{
		mResult = params[0];  // 원본 결과를 업데이트 하기 위해 콜백 등록
		
		Log.v(TAG, "Start NativeReverseGeocodingTask doInBackground");
		
		LbsGeocoding lbsgeocoding= null;
		// Starts at 5 so that an exception from the lookup leaves a code other than 1 or 2, which
		// falls through to the native geocoder.
		int irtn = 5;

		lbsgeocoding = new LbsGeocoding(mContext);
		
		try{
			// 제한 시간 안에 결과가 없으면 작업을 취소한다
			this.mHandler.sendEmptyMessageDelayed(0, TIMEOUT_SECONDS);
			irtn = lbsgeocoding.getGoogleRevGeocoding(mLocation.getLatitude(),mLocation.getLongitude());
			// Set before the message is removed, so a watchdog that fires in between still sees
			// the result and does not cancel.
			mHasResult = true;
			this.mHandler.removeMessages(0);
			Log.v(TAG, "Success ReverseGeocodingTask with premier key - "+ irtn);
			
		}catch(Exception e){
			e.printStackTrace();
		}
		
		// A cancelled run reports poor network whatever the lookup returned; AsyncTask then
		// delivers it to onCancelled instead of onPostExecute.
		if(mIsCancelled){
			irtn = IGeocoderResult.ERROR_POOR_NETWORK;
		}
		else if(irtn == 1 ) {
			mLocation.setAddress(lbsgeocoding.getRevAddress());
		}
		else if(irtn == 2 ) {
			irtn = IGeocoderResult.ERROR_NOT_FOUND_LOCATION;
		}
		else
		{
			 Log.v(TAG, "Start ReverseGeocodingTask by native code");
			 mNativeGeocoder = new NativeGeocoder();
			 mUrl = mNativeGeocoder.makeURL(mLocation);
			 mLists = mNativeGeocoder.getGeocodingLists(mUrl);
			 irtn = mNativeGeocoder.getStatus();
		}
		
		return irtn;
	}
	
	@Override
	protected void onPostExecute(Integer result) 
	{
		super.onPostExecute(result);
		
		Log.v(TAG, "onPostExecute - Code : "+result);
		
		switch(result){
		
			case IGeocoderResult.ERROR_POOR_NETWORK:
				
			case IGeocoderResult.ERROR_NOT_FOUND_LOCATION:		
				mResult.failUpdate(result, mLocation);
				break;
			case 1:
				
				if(mIsDestination)
					mResult.updateDestinationLocation(mLocation);
				else
					mResult.updateCurrentLocation(mLocation);
				break;
				
			case IGeocoderResult.SUCCESS_GEOCODE_LOCATION:
				// Uses the first native result's formatted address as the location's address.
				mLocation.setAddress(mLists.get(0).getFormatted_address());
				
				if(mIsDestination)
					mResult.updateDestinationLocation(mLocation);
				else
					mResult.updateCurrentLocation(mLocation);
				break;
				
			// Any unlisted code is reported as a failure together with the location.
			default:
				mResult.failUpdate(result, mLocation);
				break;
		}
		
	}

	@Override
	protected void onCancelled(Integer result) {
		super.onCancelled(result);
		
		Log.v(TAG, "onCancelled");
		// The watchdog's cancellation ends here, so the caller still gets a poor-network failure.
		mResult.failUpdate(IGeocoderResult.ERROR_POOR_NETWORK, mLocation);
	}
	
}
