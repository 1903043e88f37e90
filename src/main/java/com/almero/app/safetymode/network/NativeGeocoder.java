package com.almero.app.safetymode.network;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.almero.app.safetymode.GoogleGeocodeResult;
import com.almero.app.safetymode.GoogleGeocodeResult.Address_component;
import com.almero.app.safetymode.GoogleGeocodeResult.Results;
import com.almero.app.safetymode.interfaces.IGeocoderResult;
import com.almero.app.safetymode.location.ExtendedLocation;
import com.almero.app.safetymode.utils.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.apache.http.client.ClientProtocolException;

public class NativeGeocoder {	
	
	public static final String TAG = "NativeGecodingTask";
	public static final String COUNTRY_TYPE = "country";

	public static String COUNTRY_CODE = "KR";
	public static final String STATUS_OK = "OK";
	public static final String STATUS_ZERO_RESULT = "ZERO_RESULTS";
	/**
	 * The geocoding service; the system property named here points the app at another one.
	 */
	public static final String GEOCODER_URL_PROPERTY = "safetymode.geocoder.url";
	public static final String GEOCODER_URL = "https://maps.googleapis.com/maps/api/geocode/json";
	
	/**
	 * Status codes: 10 means results were returned, 11 means failure or no parse, 12 means
	 * ZERO_RESULTS. Any other status string leaves 11.
	 */
	private int mStatus = 0;
	
	/**
	 *  URL 을 받아 주소 정보를 반환한다.
	 * 
	 * @param url
	 * @return
	 */
	public List<Results> getGeocodingLists(String url){
		
		List<Results> arrayLists = null;	
		// Set before the null check so that an early return still reports failure.
		mStatus = IGeocoderResult.ERROR_POOR_NETWORK;
		InputStream stream = null;
		
		if(url == null) return arrayLists;
		
		try{
			MyHttpRequest request = new MyHttpRequest();
			stream = request.getHttpStream(url);
			Gson gson = new Gson();
			
			// Json 형식 데이터를 자바의 Object 타입으로 바로 변환한다.
			GoogleGeocodeResult result = gson.fromJson(makeJsonStringfromStream(stream),GoogleGeocodeResult.class);
			
			if(result==null)
				return arrayLists;
			
			String status = result.getStatus();
			
			// A null status from the parsed JSON throws here and is caught below as
			// NullPointerException, leaving status 11.
			if(status.equals(STATUS_OK))
			{
				mStatus = IGeocoderResult.SUCCESS_GEOCODE_LOCATION;
				arrayLists = result.getResults();
			}
			else if( status.equals(STATUS_ZERO_RESULT))
			{
				mStatus = IGeocoderResult.ERROR_NOT_FOUND_LOCATION;
			}
		}
		catch (ClientProtocolException e) {
			e.printStackTrace(); 
		}
		catch (IOException e) {
			e.printStackTrace();
        }
		catch (NullPointerException e){
			e.printStackTrace();
		}
		// A body that is not JSON, such as an error page, leaves status 11 as well.
		catch (JsonParseException e){
			e.printStackTrace();
		}
		finally{
			if(stream != null){
				try {
					stream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}   			
		}
		
		return arrayLists;
	}
	
	public int getStatus(){
		return mStatus;
	}
	
	/**
	 * 해외에서도 동일한 이름을 사용하므로 국가별로 결과를 필터링한다.
	 * 
	 * @param list
	 * @return
	 */
	public List<Results> filterByCountryCode(List<Results> list){
		
		// Entries are removed from the copy, not the input list, so iterating the input stays
		// valid.
		List<Results> copy = new LinkedList<Results>(list);
		
		Iterator<Results> iterator = list.iterator();
		while(iterator.hasNext()){
			boolean isMiss = true;
			boolean isContinue = false;
			
			Results res = iterator.next();
			
			Iterator<Address_component> component = res.getAddress_components().iterator();
			while(component.hasNext()){
				Address_component comp = component.next();
				// Only the first type of each component is compared. When several components are
				// of country type, the last one decides.
				if(comp.types[0].equals(COUNTRY_TYPE)){
					isContinue = comp.short_name.equals(COUNTRY_CODE);
					isMiss = false;
				}
			}
			
			// A result is kept only when it has a country component whose short name matches
			// COUNTRY_CODE.
			if(!isContinue || isMiss)
				copy.remove(res);
		}		
		return copy;
	}
	
	
	/**
	 *  질의할 주소를 통해 URL 을 만단다.
	 *  
	 * @param url
	 * @return
	 */
	public String makeURL(String url){
		String encodeUrl;
		try {
			encodeUrl = URLEncoder.encode(url, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// Fallback encoding only replaces spaces with plus signs; other characters pass
			// unchanged.
			encodeUrl = url.replace(" ", "+");
		}
		
		// This changes the static COUNTRY_CODE for every instance, and only in the Korean
		// direction; another locale never resets it.
		if(Locale.getDefault().getLanguage().equals(Locale.KOREAN.getLanguage()))
			COUNTRY_CODE = Locale.KOREA.getCountry();
		
		return System.getProperty(GEOCODER_URL_PROPERTY, GEOCODER_URL) + "?address="
				+encodeUrl+"&sensor=true&language="+Locale.getDefault().getLanguage();
	}
	

	/**
	 * boundBox에 포함된 것을 검색해야 할 때
	 * 
	 * @param url
	 * @param isNeedBound
	 * @return
	 */
	public String makeURL(String url, boolean isNeedBound){		
		
		if(isNeedBound){	
			// The bounds parameter is a "south,west|north,east" box, with the pipe sent
			// percent-encoded as %7C.
			return makeURL(url)+"&bounds=33.0640,125.04%7C38.27,131.52";
		} else{
			return makeURL(url);
		}
	}
	
	/**
	 *  geo point 로 URL 을 만든다.
	 *  
	 * @param location
	 * @return
	 */
	public String makeURL(ExtendedLocation location){
		double lat = location.getLatitude();
		double lon = location.getLongitude();
		
		Log.i(TAG, "Got geopoint : "+lat+" "+lon);
		
		return  System.getProperty(GEOCODER_URL_PROPERTY, GEOCODER_URL) + "?latlng=" 
					+lat+","+lon+"&sensor=true&language="+Locale.getDefault().getLanguage();
	}
	
	/**
	 *  InputStream 으로 부터 JSON 형식 String 을 받는다.
	 *  
	 * @param stream
	 * @return
	 * @throws IOException
	 */
	public String makeJsonStringfromStream(InputStream stream) throws IOException{
		
		final BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
		String jsonStr = "";
				
		String buf;
			
		while (( buf = reader.readLine() ) != null) {				
			// Line breaks are dropped when lines are joined, which is harmless for JSON.
			jsonStr += buf;
		}
		reader.close();
		
		return jsonStr;
	}
}
