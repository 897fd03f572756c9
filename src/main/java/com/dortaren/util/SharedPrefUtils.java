/*
 * Reads and writes string values in the private preferences file user_info, fetching it from the
 * given Context on each call.
 */
package com.dortaren.util;

import android.content.Context;
import android.content.SharedPreferences;

//保存数据
public class SharedPrefUtils {
		 public static String readFromSharedPref(Context activity,String s){ //读取指定参数
		        SharedPreferences MyPreferences =
		       activity.getSharedPreferences("user_info", Context.MODE_PRIVATE);  
		        // A missing key yields an empty string.
		        return MyPreferences.getString(s, "");  
		   } 
		   
	       public static int writeSharedPref(Context activity,String s,String value){ //写入指定参数值
		        SharedPreferences MyPreferences =
		       activity.getSharedPreferences("user_info", Context.MODE_PRIVATE);  
		        SharedPreferences.Editor editor = MyPreferences.edit();  
		      
		       
		        editor.putString(s, value);  
		        // commit writes synchronously; its boolean result is ignored and the method always
		        // returns 1.
		        editor.commit();
		        return 1;
		}  
}
