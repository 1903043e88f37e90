/*
 * Turns an address query into locations on a background thread and hands them to an
 * IGeocoderResult callback on the main thread. doInBackground first asks LbsGeocoding, whose
 * results are then read back from LbsParser's static arrays. Only when that lookup gives neither
 * success nor "not found" does it fall back to NativeGeocoder and take its status. onPostExecute
 * picks the callback from the returned code, and the callback must be the first argument passed to
 * execute.
 */
package com.almero.app.safetymode.network;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;

import com.almero.app.lbs.platform.parser.LbsParser;
import com.almero.app.lbs.platform.util.LbsGeocoding;
import com.almero.app.lbs.platform.util.LbsMapUtil;
import com.almero.app.safetymode.GoogleGeocodeResult;
import com.almero.app.safetymode.interfaces.IGeocoderResult;
import com.almero.app.safetymode.location.ExtendedLocation;
import com.almero.app.safetymode.utils.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * <code>NativeGeocodingTask</code> 	-	 AsyncTask 를 통해 네트워크 작업을 한다 
 */
public class NativeGeocodingTask extends AsyncTask<IGeocoderResult, Void, Integer> {
    
	public static final String TAG = "NativeGecodingTask";
	
	private List<GoogleGeocodeResult.Results> mListsByNative;
	
	private List<ExtendedLocation> mListsByPremier;
	
	private NativeGeocoder mNativeGeocoder;
	private Context	  mContext = null;
	private IGeocoderResult mResult;
	private String mUrl ;
	
	/**
	 * url holds the raw address query, not a URL; it is rewritten into a request URL only on the
	 * fallback path.
	 */
	public NativeGeocodingTask(Context context, String url) {
		this.mContext = context;
		mUrl = url;
	}

	@Override
	protected void onPreExecute()
	{
		super.onPreExecute();
	}
	
	@Override
	protected Integer doInBackground(IGeocoderResult... params) 
	{
		mResult = params[0]; // 원본 결과를 업데이트 하기 위해 콜백 등록
		
		LbsGeocoding lbsgeocoding= null;

		int irtn = -1;

		 lbsgeocoding = new LbsGeocoding(mContext);
		 
		 LbsMapUtil lbsUtil = new LbsMapUtil();
		 // The query is checked for Hangul, and the resulting language type is passed to the
		 // LbsGeocoding lookup.
		 int iTypeLanguage=lbsUtil.CheckHangul(mUrl);			
		
		 irtn = lbsgeocoding.getGoogleGeocoding(mUrl, iTypeLanguage);// - getgoogle & parsing
		 if( irtn == 1 )	// success 
		 {
			 mListsByPremier = new ArrayList<ExtendedLocation>();
			 
			 Log.v(TAG, "Success to get location data with premier key");
			 // The three LbsParser arrays are read in parallel by index, so mLat and mLng must be
			 // at least as long as mAddr.
			 for(int rt=0; rt<LbsParser.mAddr.length; rt++)
			 {
				Location location = new Location(LocationManager.GPS_PROVIDER);
				
				double resultLat = LbsParser.mLat[rt];
				double resultLng = LbsParser.mLng[rt];
				location.setLatitude(resultLat);
				location.setLongitude(resultLng);
				 
				ExtendedLocation exLocation = new ExtendedLocation(location);
			
				String resultAddr = LbsParser.mAddr[rt];
				exLocation.setAddress(resultAddr);
				mListsByPremier.add(exLocation);	 
			 }
		 }
		 else if( irtn == 2 )
		 {
			 // Code 2 from LbsGeocoding is mapped to the shared not-found code, so onPostExecute
			 // reports it through failUpdate.
			 irtn = IGeocoderResult.ERROR_NOT_FOUND_LOCATION;
		 }
		 else
		 {
			 Log.v(TAG, "Start geocoder by native code");
			 mNativeGeocoder = new NativeGeocoder();
			 mUrl = mNativeGeocoder.makeURL(mUrl);
			 mListsByNative = mNativeGeocoder.getGeocodingLists(mUrl);
			 irtn = mNativeGeocoder.getStatus();
		 }				
		return irtn;
	}
	
	@Override
	protected void onPostExecute(Integer result) {
		
		super.onPostExecute(result);
		
		// Code 1 stays the LbsGeocoding success, which differs from the native success constant.
		// Any code not listed here triggers no callback at all.
		switch(result){
			case 1:
			{
				mResult.updateLocationByPremier(mListsByPremier);
				break;
			}
			case IGeocoderResult.SUCCESS_GEOCODE_LOCATION:
				mResult.updateLocationByNative(mListsByNative);
				break;
				
			case IGeocoderResult.ERROR_POOR_NETWORK:
			case IGeocoderResult.ERROR_NOT_FOUND_LOCATION:
				mResult.failUpdate(result);
				break;
		}
	}
	
}
