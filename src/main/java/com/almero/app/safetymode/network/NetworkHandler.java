/*
 * A Handler subclass that keeps a Context for showing long toasts and defines numbered status
 * codes for geocoding outcomes; incoming messages go straight to the base Handler.
 */
package com.almero.app.safetymode.network;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

public class NetworkHandler extends Handler{
	
	/**
	 * Codes run from 11 to 17, errors first, then successes.
	 */
	public static final int ERROR_POOR_NETWORK = 11;
	public static final int ERROR_NOT_FOUND_DESTINATION = 12;
	public static final int ERROR_NOT_FOUND_CURRENT = 13;
	public static final int ERROR_NO_TEXT = 14;
	public static final int SUCCESS_GEOCODE_LOCATION = 15;
	public static final int SUCCESS_REVERSE_DESTINATION_LOCATION = 16;
	public static final int SUCCESS_REVERSE_CURRENT_LOCATION = 17;
	
	private Context mContext;
	
	public NetworkHandler(Context context){
		mContext = context;
	}
	
	@Override
	public void handleMessage(Message msg) {
		super.handleMessage(msg);
	}
	
	/**
	 * 메시지를 긴 토스트로 띄운다
	 * @param text
	 */
	public void toast(String text){
		Toast.makeText(mContext, text, Toast.LENGTH_LONG).show();
	}
}
