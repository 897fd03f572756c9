package com.dortaren.util;

public class NetConnectStatusUtil {
	// -1 no connection, 0 mobile or other network, 1 WIFI (set by NetStatusBroadcast)
	public static int iNetConnectStatus = -1;
}
