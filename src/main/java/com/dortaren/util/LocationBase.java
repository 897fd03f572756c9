/*
 * Estimates the device position from the serving GSM cell. getLocation, called by the constructor
 * on the calling thread, posts the cell id, area code and operator codes as JSON to a Google
 * location endpoint and keeps the raw reply in strRes. getElement then scans that text by string
 * search for coordinates, accuracy and address parts, stores them in the fields and returns them
 * as a map when they pass its checks. strText is static, so the last reply is shared by all
 * instances.
 */
package com.dortaren.util;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.HashMap;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;

public class LocationBase {
	TelephonyManager tm;
	public String strRes;
	public String address;
	public String lat;
	public String lng;
	public String accuracy;
	Context context;
	public static String strText = "";
	public LocationBase(Context context1) {
		context = context1;
		getLocation();
	}
	public void getLocation() {
		tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE); 
		Log.v("msg",""+tm);
		// Only GPRS, EDGE and HSDPA are handled. On any other network type no request is sent and
		// strRes stays null.
		if (tm.getNetworkType() == TelephonyManager.NETWORK_TYPE_GPRS
				|| tm.getNetworkType() == TelephonyManager.NETWORK_TYPE_EDGE
				|| tm.getNetworkType() == TelephonyManager.NETWORK_TYPE_HSDPA) {
			int cid = 0;
			int lac = 0;
			// With no cell location, cid and lac stay 0 and the request is still sent.
			GsmCellLocation gcl = (GsmCellLocation) tm.getCellLocation();
			if (gcl != null) {
				cid = gcl.getCid();
				lac = gcl.getLac();
				Log.v("msg", "In setOnClickListener,gcl is not null");
			} else {
				Log.v("msg", "In setOnClickListener,gcl is null");
			}

			int mcc = 0;
			int mnc = 0;
			// The operator string starts with a 3-digit country code and a 2-digit network code,
			// e.g. 31026 gives mcc 310 and mnc 26. Shorter strings leave both at 0.
			if (tm.getNetworkOperator().length() >= 5) {
				mcc = Integer
						.valueOf(tm.getNetworkOperator().substring(0, 3));
				mnc = Integer
						.valueOf(tm.getNetworkOperator().substring(3, 5));
			} else {
				Log.v("msg", "In BaseLocation,tm.getNetworkOperator()数据异常！");
			}
				// Any failure while building, sending or reading is printed and leaves strRes
				// unchanged.
				try {
	                JSONObject holder = new JSONObject();
					holder.put("version", "1.1.0");
					holder.put("host", "maps.google.com");
					holder.put("address_language", "zh_CN");
					holder.put("request_address", true);

					JSONArray array = new JSONArray();

					JSONObject data = new JSONObject();
					data.put("cell_id", cid);
					data.put("location_area_code", lac);
					data.put("mobile_country_code", mcc);
					data.put("mobile_network_code", mnc);
					array.put(data);

					holder.put("cell_towers", array);

					DefaultHttpClient client = new DefaultHttpClient();
					HttpPost post = new HttpPost(
							"http://www.google.com.hk/loc/json");

					StringEntity se = new StringEntity(holder.toString());
					post.setEntity(se);

					HttpResponse resp = client.execute(post);
					HttpEntity entity = resp.getEntity();
					BufferedReader br = new BufferedReader(
							new InputStreamReader(entity.getContent()));
					StringBuffer sb = new StringBuffer();
					// Lines are joined with no separator.
					String result = br.readLine();
					while (result != null) {
						sb.append(result);
						result = br.readLine();
					}

					Log.v("msg", "LocationBase sb.toString is" + sb.toString());
					strRes = sb.toString();

						// address is set only by getElement, so before that it joins as the text
						// null.
						strText = strRes + "\n" + address;
				
				} catch (Exception e) {
					e.printStackTrace();
				}

		}
	}

	public HashMap<String,String> getElement() {
		int iPos1;
		int iPos2 = 0;
		String strTemp = "";
		String strElement = "";
		String address = "";
		String lat = "";
		String lng = "";
		String accuracy = "";
		HashMap<String,String> elementMap = new HashMap<String,String>();
		// Returns null when no reply is stored.
		if ("".equals(strRes) || strRes == null) return null;
		String[] addressElement = { "latitude", "longitude", "country",
				"region", "city", "street", "street_number","accuracy" };
		// Keys are searched in this fixed order. iPos2 holds the previous value's end, so each
		// search starts after it, and the first key not found ends the loop.
		for (int i = 0; i < addressElement.length; i++) {
			strElement = addressElement[i] + "\":";
			iPos1 = strRes.indexOf(strElement, iPos2);
			iPos2 = strRes
					.indexOf(",", iPos1 + strElement.length() + 1);
			if (iPos1 > 0 && iPos2 > 0) {
				// By default the value skips one character after the colon and one before the
				// comma.
				strTemp = strRes.substring(
						iPos1 + strElement.length() + 1, iPos2 - 1);
				switch (i) {				
				// Numeric fields start right after the colon and stop one character short of the
				// comma.
				case 0:
					strTemp = strRes.substring(
							iPos1 + strElement.length(), iPos2 - 1);
					lat = strTemp;
					break;
				case 1:
					strTemp = strRes.substring(
							iPos1 + strElement.length(), iPos2 - 1);
					lng = strTemp;
					break;
				// street_number stops two characters short of the comma and is appended directly.
				case 6:
					strTemp = strRes.substring(
							iPos1 + strElement.length() + 1, iPos2 - 2);
					address += strTemp;
				    break;
				// Accuracy falls through to default, which appends nothing for index 7. Country
				// (index 2) also reaches default and is never appended.
				case 7:
					strTemp = strRes.substring(
							iPos1 + strElement.length(), iPos2 - 1);
					accuracy = strTemp;
				default:
					if (i > 2 && i<7) address += strTemp;
				}

			} else
				break;

		}

		Log.e("Gps.getElement","parseFloat"+accuracy);
		// A result is kept only when accuracy is below 1000 and the address is longer than 2
		// characters. A non-numeric accuracy throws NumberFormatException.
		if (accuracy.length()>0&&address.length() > 2 && (Float.parseFloat(accuracy)<1000)) {
			this.accuracy = accuracy;
			this.address = address;
			this.lat = lat;
			this.lng = lng;
			elementMap.put("latitude", lat);
			elementMap.put("longitude", lng);
			if (lat != null && lng != null) {			
				// Coordinates are appended in millionths of a degree, e.g. lat 22.5 becomes
				// 22500000.
				elementMap.put("address", address+"&lat=" +(int) (Double.parseDouble(lat)*1e6) + "|"+(int) (Double.parseDouble(lng)*1e6));			
			}
			else elementMap.put("address", address);				
			elementMap.put("accuracy", accuracy);
			return elementMap;
		}

		return null;
	}
}
