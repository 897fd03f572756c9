/*
 * Tracks network connectivity as a status code. Each broadcast recomputes it from the active
 * network and stores it in the shared static NetConnectStatusUtil.iNetConnectStatus, while
 * checkNet computes the same code on demand.
 */
package com.dortaren.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

public class NetStatusBroadcast extends BroadcastReceiver {
	//检查网络连接状况
	private static int getNetConnectStatus(Context context){
		// Result codes: -1 for no connection, 1 for Wi-Fi, 0 for any other network type.
		int iRet = -1;
		ConnectivityManager connectManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectManager.getActiveNetworkInfo();
		// With no active network the info is null, so the call throws and the catch leaves -1.
		try{
				if (networkInfo.getTypeName()!=null) {
					Log.e("NetStatusReceiverchkNetState","networkInfo.getTypeName(): "+networkInfo.getTypeName());
					iRet = networkInfo.getTypeName().equals("WIFI")? 1:0;
				}
		}catch(Exception e){
			e.printStackTrace();
		}
		return iRet;
	}
	
	// true when a network connection is active
	public static boolean checkNet(Context context){
		// Both 0 and 1 count as connected.
		return getNetConnectStatus(context) >= 0;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		// Each received broadcast overwrites the shared value.
		NetConnectStatusUtil.iNetConnectStatus = getNetConnectStatus(context.getApplicationContext());
		Log.e("NetStatusReceiver","NetStatusReceiver onReceiver(),NetConnectStatusUtil.iNetConnectStatus: "+NetConnectStatusUtil.iNetConnectStatus);
	}
}
