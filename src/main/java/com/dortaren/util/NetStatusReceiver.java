package com.dortaren.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

public class NetStatusReceiver extends BroadcastReceiver {
	//检查网络连接状况
	private static int getNetConnectStatus(Context context){
		int iRet = -1;
		ConnectivityManager connectManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectManager.getActiveNetworkInfo();
		// With no active network, networkInfo is null and the call throws; the catch leaves iRet
		// at -1, meaning no connection.
		try{
				if (networkInfo.getTypeName()!=null) {
					Log.e("NetStatusReceiverchkNetState","networkInfo.getTypeName(): "+networkInfo.getTypeName());
					// Type name is compared case-sensitively against "WIFI"; any other active
					// network (mobile, ethernet, etc.) yields 0.
					iRet = networkInfo.getTypeName().equals("WIFI")? 1:0;
				}
		}catch(Exception e){
			e.printStackTrace();
		}
		return iRet;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		// Result is stored in a shared static field, overwritten on every broadcast.
		NetConnectStatusUtil.iNetConnectStatus = getNetConnectStatus(context.getApplicationContext());
		Log.e("NetStatusReceiver","NetStatusReceiver onReceiver(),NetConnectStatusUtil.iNetConnectStatus: "+NetConnectStatusUtil.iNetConnectStatus);
	}
}
