/*
 * Answers two yes/no questions about the device's networks through the platform
 * ConnectivityManager: is Wi-Fi up, and is the mobile data network up. Both static checks fetch
 * the manager from the given Context into one shared static field. They return false rather than
 * throw when the service or its network info is missing.
 */
package com.almero.app.safetymode.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class ConnectivityInformation {

	private static ConnectivityManager mConnectivityManager = null;	
	
	public static String CONNECTIVITY_SERVICE = "connectivity";
	
	public static int WIFI_SERVICE 		= ConnectivityManager.TYPE_WIFI;
	public static int DATANETWORK_SERVICE 	= ConnectivityManager.TYPE_MOBILE;
	
	public ConnectivityInformation() { }
	
	/** WIFI Available Information */
	public static boolean isWifiAvailable(Context context){		
		mConnectivityManager = (ConnectivityManager)context.getSystemService(CONNECTIVITY_SERVICE);
		
		if( mConnectivityManager == null ) return false;
		
		try{
			NetworkInfo networkInfo = mConnectivityManager.getNetworkInfo(WIFI_SERVICE);
			// Wi-Fi already counts while it is still connecting, whereas the mobile check below
			// demands a finished connection.
			if (networkInfo.isAvailable() && networkInfo.isConnectedOrConnecting()) {
				return true;
			} else {
				return false;
			}
		}
		catch(Exception e)
		{
			// Any failure, such as a null NetworkInfo on a device without this network type, is
			// reported as not available.
			e.printStackTrace();
			return false;
		}
	}
	
	/** Data Network Available Information */
	public static boolean isDataNetworkAvailable(Context context){		
		mConnectivityManager = (ConnectivityManager)context.getSystemService(CONNECTIVITY_SERVICE);
		
		if( mConnectivityManager == null ) return false;
		
		try{
			NetworkInfo networkInfo = mConnectivityManager.getNetworkInfo(DATANETWORK_SERVICE);
			if (networkInfo.isAvailable() && networkInfo.isConnected() ) {
				return true;
			} else {
				return false;
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
			return false;
		}
	}
}
