/*
 * Process-wide mutable static fields, all starting empty or false, that any code can read or
 * overwrite; nothing here synchronizes access.
 */
package com.dortaren.util;

public class JavaUtil  {
	public static String que_list_type = "";
	public static String que_list_idx = "";
	public static String que_votestat = "";
	public static String que_photoname = "";
	
	public static String his_que_list_idx = "";
	public static String his_que_photoname = "";
	public static String his_que_list_type = "";
	
	public static boolean from_answerimage = false;
	
	public static String iType = "";

	public static String accountname = "";
	public static String nickname = "";
}
