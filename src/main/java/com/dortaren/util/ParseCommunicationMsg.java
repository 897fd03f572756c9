/*
 * Extracts chat messages from text made of <msgsession> blocks, and system notices from a <sysmsg>
 * block, into static collections shared across the process. parseCommunicationMsg groups messages
 * by the other party in communicationMsgList, which keeps growing across calls.
 * parseSpecificPairListMsg rebuilds listPrivateMsg in input order, and ParseSysMsg rebuilds
 * listSysMsg. Direction comes from comparing accountnameto with UtilModule.strAccountName. Parsing
 * uses indexOf on literal tags, so tag names must match exactly and nesting or escaping is not
 * handled.
 */
package com.dortaren.util;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;

public class ParseCommunicationMsg {
	public static ArrayList<HashMap<String, String>> listMsg = new ArrayList<HashMap<String, String>>();
	public static ArrayList<HashMap<String, String>> listPrivateMsg = new ArrayList<HashMap<String, String>>();
	public static ArrayList<HashMap<String, String>> listSysMsg = new ArrayList<HashMap<String, String>>();

	/**
	 * The key is the other party's account name; the value holds that party's messages in stored
	 * order.
	 */
	public static HashMap<String, ArrayList<HashMap<String, String>>> communicationMsgList = new HashMap<String, ArrayList<HashMap<String, String>>>();// 所有

	public static void parseCommunicationMsg(String strSource) {
		if (strSource.length() < 1
				|| strSource.indexOf("<msgsession>") < 0) {
			return;
		}

		// Field strings keep their values from the previous block, but a block is stored only when
		// iCount reaches 4, which means all four tags were found in it.
		int iPos1 = 0, iPos2, iPos3, iPos4;
		String strUnit, strContent = "", strAccountnameto = "",strAccountnamefrom = "", strTime="";
		int iCount = 0;
		while (true) {
			iPos1 = strSource.indexOf("<msgsession>", iPos1);
			if (iPos1 < 0) {
				break;
			}

			iPos2 = strSource.indexOf("</msgsession>", iPos1);
			if (iPos2 < 0) {
				break;
			}

			// Moving iPos1 past the opening tag makes the next search advance even when the loop
			// continues early.
			iPos1 += "<msgsession>".length();
			strUnit = strSource.substring(iPos1, iPos2);
			iCount = 0;
			// Locks listMsg, which parseSpecificPairListMsg also locks. Here communicationMsgList
			// is changed under this lock.
			synchronized (listMsg) {
				
				// content
				listMsg.clear();
				iPos3 = strUnit.indexOf("<content>");
				if (iPos3 >= 0) {
					iPos3 += "<content>".length();
					iPos4 = strUnit.indexOf("</content>", iPos3);
					if (iPos4 > 0) {
						strContent = strUnit.substring(iPos3, iPos4);
						iCount++;
					}
				}

				// time
				iPos3 = strUnit.indexOf("<messagetime>");
				if (iPos3 >= 0) {
					iPos3 += "<messagetime>".length();
					iPos4 = strUnit.indexOf("</messagetime>", iPos3);
					if (iPos4 > 0) {
						strTime = strUnit.substring(iPos3, iPos4);
						iCount++;
					}
				}

				// accountname
				iPos3 = strUnit.indexOf("<accountnameto>");
				if (iPos3 >= 0) {
					iPos3 += "<accountnameto>".length();
					iPos4 = strUnit.indexOf("</accountnameto>", iPos3);
					if (iPos4 > 0) {
						strAccountnameto = strUnit.substring(iPos3, iPos4);
						iCount++;
					}
				}
				
				iPos3 = strUnit.indexOf("<accountnamefrom>");
				if (iPos3 >= 0) {
					iPos3 += "<accountnamefrom>".length();
					iPos4 = strUnit.indexOf("</accountnamefrom>", iPos3);
					if (iPos4 > 0) {
						strAccountnamefrom = strUnit.substring(iPos3, iPos4);
						iCount++;
					}
				}

				// A block missing any of the four tags is dropped with no message.
				if (iCount == 4) {
					HashMap<String, String> mapItem = new HashMap<String, String>();
					mapItem.put("content", strContent);
					mapItem.put("messagetime", strTime);
					String strTheOtherAccountName = "";
					// If the recipient is the local account, the message is "receive" and filed
					// under the sender; otherwise it is "send" and filed under the recipient.
					if(strAccountnameto.equals(UtilModule.strAccountName)){
						mapItem.put("type", "receive");
						strTheOtherAccountName = strAccountnamefrom;
					}else{
						mapItem.put("type", "send");
						strTheOtherAccountName = strAccountnameto;
					}
					Log.v("test", "type:"+mapItem.get("type")+" strTheOtherAccountName:"+strTheOtherAccountName);
					mapItem.put("accountname", strTheOtherAccountName);
					// Times are compared as strings, so the order is lexicographic. A new message
					// is appended when the last stored one has an equal or later time.
					if (communicationMsgList.containsKey(strTheOtherAccountName)) {
						int size = communicationMsgList.get(strTheOtherAccountName).size() ;
						// skip the message if the last stored one is earlier
						if (communicationMsgList.get(strTheOtherAccountName).get(size - 1).get("messagetime").compareTo(strTime) < 0) {
							// This skips the iPos1 update at the loop end, but the next search
							// still starts past this block's opening tag.
							continue;
						}
					} else {
						communicationMsgList.put(strTheOtherAccountName, new ArrayList<HashMap<String, String>>());					
					}					
					communicationMsgList.get(strTheOtherAccountName).add(mapItem);					
				}	
			}
			// Resume after this closing tag.
			iPos1 = iPos2 + "</msgsession>".length();
		}
	}

	public static void parseSpecificPairListMsg(String strSource) {
		// Cleared first, so input with no <msgsession> leaves the list empty.
		listPrivateMsg.clear();
		if (strSource.length() < 1
				|| strSource.indexOf("<msgsession>") < 0) {
			return;
		}

		int iPos1 = 0, iPos2, iPos3, iPos4;
		String strUnit, strContent = "", strAccountnameto = "",strAccountnamefrom = "", strTime="";
		int iCount = 0;
		while (true) {
			iPos1 = strSource.indexOf("<msgsession>", iPos1);
			if (iPos1 < 0) {
				break;
			}

			iPos2 = strSource.indexOf("</msgsession>", iPos1);
			if (iPos2 < 0) {
				break;
			}

			iPos1 += "<msgsession>".length();
			strUnit = strSource.substring(iPos1, iPos2);
			iCount = 0;
			synchronized (listMsg) {
				
				// content
				iPos3 = strUnit.indexOf("<content>");
				if (iPos3 >= 0) {
					iPos3 += "<content>".length();
					iPos4 = strUnit.indexOf("</content>", iPos3);
					if (iPos4 > 0) {
						strContent = strUnit.substring(iPos3, iPos4);
						iCount++;
					}
				}

				// time
				iPos3 = strUnit.indexOf("<messagetime>");
				if (iPos3 >= 0) {
					iPos3 += "<messagetime>".length();
					iPos4 = strUnit.indexOf("</messagetime>", iPos3);
					if (iPos4 > 0) {
						strTime = strUnit.substring(iPos3, iPos4);
						iCount++;
					}
				}

				// accountname
				iPos3 = strUnit.indexOf("<accountnameto>");
				if (iPos3 >= 0) {
					iPos3 += "<accountnameto>".length();
					iPos4 = strUnit.indexOf("</accountnameto>", iPos3);
					if (iPos4 > 0) {
						strAccountnameto = strUnit.substring(iPos3, iPos4);
						iCount++;
					}
				}
				
				iPos3 = strUnit.indexOf("<accountnamefrom>");
				if (iPos3 >= 0) {
					iPos3 += "<accountnamefrom>".length();
					iPos4 = strUnit.indexOf("</accountnamefrom>", iPos3);
					if (iPos4 > 0) {
						strAccountnamefrom = strUnit.substring(iPos3, iPos4);
						iCount++;
					}
				}

				if (iCount == 4) {
					HashMap<String, String> mapItem = new HashMap<String, String>();
					mapItem.put("content", strContent);
					mapItem.put("messagetime", strTime);
					String strTheOtherAccountName = "";
					if(strAccountnameto.equals(UtilModule.strAccountName)){
						mapItem.put("type", "receive");
						strTheOtherAccountName = strAccountnamefrom;
					}else{
						mapItem.put("type", "send");
						strTheOtherAccountName = strAccountnameto;
					}
					Log.v("test", "type:"+mapItem.get("type")+" strTheOtherAccountName:"+strTheOtherAccountName);
					mapItem.put("accountname", strTheOtherAccountName);
					
					// Each complete block is appended in input order with no time check or
					// duplicate removal, and communicationMsgList is not touched.
					listPrivateMsg.add(mapItem);				
				}	
			}
			iPos1 = iPos2 + "</msgsession>".length();
		}
	}	
				
	//<sysmsg><cd>5~不要成天泡在网吧里。~12.17.2001</cd></sysmsg>
    public static int ParseSysMsg(String strSource){
    	// Returns 0 and leaves listSysMsg unchanged when either sysmsg tag is missing.
    	if (strSource.length() < 1 || strSource.indexOf("<sysmsg>") < 0
        		|| strSource.indexOf("</sysmsg>") < 0
        		) {
            return 0;
        }

        int iPos1=0, iPos2=0;
        String strUnit;

        // Only the first <sysmsg> block is read.
        iPos1 = strSource.indexOf("<sysmsg>", iPos1);
        iPos2 = strSource.indexOf("</sysmsg>", iPos1);                           
        iPos1 += "<sysmsg>".length();
        strUnit = strSource.substring(iPos1, iPos2);
        synchronized(listSysMsg){
        	listSysMsg.clear();
        	
        	// Text before the first <cd> becomes element 0 and is skipped unless it holds exactly
        	// two ~.
        	String[] strMsgGroup = strUnit.split("<cd>");
        	if(strMsgGroup.length < 1){
        		return 0;
        	}
        	for(int i = 0; i < strMsgGroup.length; ++i){
        		String[]  strMsgUnit = strMsgGroup[i].split("~");
            	// A notice needs exactly three ~-separated fields, e.g. x~hello~t</cd> gives
            	// content hello and time t. The first field is not stored, and content containing
            	// ~ gets the notice skipped.
            	if(strMsgUnit.length != 3){
            		continue;
            	}
            	HashMap<String, String> mapItem = new HashMap<String, String>();
               	mapItem.put("content", strMsgUnit[1]);
            	mapItem.put("messagetime", strMsgUnit[2].replace("</cd>", ""));
            	mapItem.put("type", "receive");                	
            	// Each system notice is marked "receive" with a fixed sender name.
            	mapItem.put("accountname", "虫洞系统");                									
            	listSysMsg.add(mapItem);                	
        	}      	
        }
        // The size is read after the lock is released.
        return listSysMsg.size();
    }
}
