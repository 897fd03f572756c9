/*
 * Static helpers for an Android client, built around public static fields that hold the signed-in
 * account, flags and cached lists, which any class in the app can read or change without
 * synchronization. Server replies are scanned with indexOf for tag pairs such as
 * <nickname>…</nickname>. The values are copied both into these fields and, through short-lived
 * Database instances that each call opens and closes, into the user and settings tables. The
 * remaining helpers format times and text, name, locate, download and shrink images, and show
 * dialogs. getCurTime(3) produces the timestamp prefix of upload names, which GetPhotoUrl later
 * splits back into folder parts.
 */
package com.dortaren.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.dortaren.R;
import com.dortaren.db.Database;
import com.dortaren.download.DownloadTask;
import com.dortaren.ui.LoginOrRegisActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.util.EncodingUtils;

public class UtilModule {
	public static Bitmap resizeBitmap;
	public static String strAccountPermission = "";
	/**
	 * Database name and the two table names passed to Database.sqlRead and sqlUpdate;
	 * USER_TABLE_NAME holds profile columns, SET_TABLE_NAME holds settings such as history and
	 * photocompressmodel.
	 */
	public static final String DB_NAME = "cddatabase";
	public static final String USER_TABLE_NAME = "cduserinfo";
	public static final String SET_TABLE_NAME = "cdsetting";
	public static String strVersion = "1.6.5";
	/**
	 * Cached location text; when non-empty, GetUserLocation returns it without touching the
	 * database.
	 */
	public static String strUserLocation = "";

	/**
	 * Base address that GetPhotoUrl builds image paths from.
	 */
	public static String strBaseUrl1 = "http://www.appsite.example";
	public static String strSoftUpdateUrl = "http://www.appsite.example/sw/dortaren.apk";
	public static String strVoiceUrl = "http://appsite.example/sw/voice.apk";
	/**
	 * Package URL that the download dialog hands to DownloadTask.
	 */
	public static String strAssistUrl = "http://appsite.example/sw/cda.apk";

	public static String strSysMsg = "";
	public static boolean isAccountLogin = false;
	public static String strAccountName = "";
	public static String strAccountPswd = "";
	public static String strUserId = "";
	public static String strNickName = "";
	public static String strAccountLevel = "";
	/**
	 * Holds "1" or "2"; getPortrait falls back to the female default only for the exact string
	 * "2", and any other value gets the male default.
	 */
	public static String strUserGender = "2";// 性别，1男，2女
	
	
	public static String[] strPhotoCompressTip = {"模糊 （省流量）", "清晰 （流量中等）", "高清 （费流量）"};
	public static String[] strVoiceType = {"讯飞语音输入法", "google语音"};

	public static int QUE_REPLY_INFORM_ID = 1;
	public static int ANS_REPLY_INFORM_ID = 2;
	public static int SYS_MSG_INFORM_ID = 3;
	public static int iPortraitType = 1;
	public static String strVerifyCode = "";
	/**
	 * Cleared and then refilled by parseFirstLogin from a [version=…] marker; iSoftUpdtTipNum
	 * counts how often such a marker was seen.
	 */
	public static String strSoftUpdtInfo = "";
	public static String strRoidResult = "";
	
	public static boolean isUpdateRoidBubble = false;
	public static boolean isSaveUserId = false;
	public static boolean isSysThreadRunning = true;
	public static boolean isSysMsgReply = false;
	public static boolean isStopInformServ = true;
	public static boolean isFirstUse = false;
	public static boolean isOnlineUpdateCity = false;
	public static boolean isDealUserQue = false;
	public static boolean isUpdateNickName = false;
	public static boolean isAutoReply = true;
	public static boolean isAutoLocation = true;
	public static boolean isUpdtMyQueList = false;
	public static boolean isUpdtMyAnsList = false;
	public static boolean isSoundInform = true;
	public static boolean isInitGpsLocation = false;
	
	public static String strProductModel = Build.MODEL;
	public static String strReleaseVersion = Build.VERSION.RELEASE;
	public static int iSysMsgNum = 0;// 系统消息个数
	public static String strMsgTime = "";
	public static int screenHeight = 0;
	public static int screenWidth = 0;
	public static int iSoftUpdtTipNum = 0;
	public static String strSignature = "";
	public static String strCity = "";
	public static String strAccountPoint = "";
	/**
	 * Drawable resource name of the current avatar, overwritten by SaveAccountInfo; getPortrait
	 * resolves names like this to resource ids.
	 */
	public static String headPortraitId = "portrait_sys_1";
	public static String defaultPortrait = "portrait_sys_1";
	public static String defaultPortrait_female = "portrait_sys_2";
	public static int complainnum = 0;// 剩余提交信息次数

	/**
	 * Both lists are cleared and refilled by ParseDynamicList; the linked list gets the same map
	 * objects as the first three array entries, so editing a map changes it in both.
	 */
	public static ArrayList<HashMap<String, Object>> s_arrayList = new ArrayList<HashMap<String, Object>>();// 存放动态列表
	public static LinkedList<HashMap<String, Object>> s_linkedList = new LinkedList<HashMap<String, Object>>();// 存放固定数量的线性列表
	public static ArrayList<String> strSaveUserInfo = new ArrayList<String>();

	// 第一项为省份列表，其后每项为对应省份（自广东起）的城市列表
	public static String[] strAllInfo = { 
		"北京;上海;天津;重庆;香港;澳门;广东;江苏;山东;浙江;河南;河北;辽宁;四川;湖南;湖北;福建;安徽;内蒙古;陕西;黑龙江;广西;江西;山西;吉林;云南;新疆;贵州;甘肃;海南;宁夏;青海;西藏;",
		"广州;深圳;珠海;佛山;东莞;汕头;江门;中山;茂名;阳江;肇庆;惠州;湛江;韶关;清远;梅州;河源;揭阳;潮州;汕尾;云浮;",
		"南京;苏州;扬州;无锡;常州;徐州;南通;镇江;淮安;连云港;泰州;盐城;宿迁;",
		"济南;青岛;烟台;威海;潍坊;泰安;淄博;临沂;东营;济宁;日照;枣庄;德州;滨州;聊城;菏泽;莱芜;",
		"杭州;宁波;温州;嘉兴;绍兴;台州;金华;湖州;舟山;衢州;丽水;",
		"郑州;新乡;洛阳;开封;许昌;安阳;濮阳;南阳;焦作;平顶山;周口;商丘;信阳;三门峡;漯河;驻马店;鹤壁;济源;",
		"石家庄;秦皇岛;保定;邯郸;唐山;承德;廊坊;张家口;邢台;沧州;衡水;",
		"沈阳;大连;鞍山;锦州;抚顺;营口;丹东;葫芦岛;辽阳;盘锦;本溪;阜新;铁岭;朝阳;",
		"成都;自贡;乐山;绵阳;南充;阿坝;宜宾;德阳;雅安;凉山;遂宁;内江;泸州;达州;甘孜州;广元;广安;眉山;攀枝花;资阳;巴中;",
		"长沙;湘西;张家界;衡阳;株洲;湘潭;邵阳;岳阳;常德;益阳;怀化;郴州;娄底;永州;",
		"武汉;宜昌;荆州;黄冈;十堰;黄石;襄阳;荆门;咸宁;潜江;孝感;施州;鄂州;天门;仙桃;神农架;",
		"福州;厦门;泉州;漳州;龙岩;南平;宁德;三明;莆田;",
		"合肥;黄山;蚌埠;芜湖;宿州;淮南;滁州;安庆;马鞍山;淮北;阜阳;巢湖;宣城;毫州;铜陵;池州;六安;",
		"呼和浩特;包头;呼伦贝尔;赤峰;鄂尔多斯;通辽;乌海;巴彦淖尔;乌兰察布;锡林郭勒;阿拉善;兴安;",
		"西安;宝鸡;咸阳;延安;渭南;榆林;汉中;安康;铜川;商洛;",
		"哈尔滨;大庆;牡丹江;黑河;齐齐哈尔;佳木斯;鸡西;大兴安岭;七台河;鹤岗;伊春;绥化;双鸭山;",
		"南宁;桂林;柳州;梧州;北海;贺州;贵港;钦州;玉林;百色;河池;防城港;崇左;来宾;",
		"南昌;赣州;九江;上饶;景德镇;吉安;新余;宜春;萍乡;鹰潭;抚州;",
		"太原;大同;晋中;临汾;长治;忻州;运城;晋城;朔州;阳泉;吕梁;",
		"长春;吉林;延边;松原;四平;通化;白山;辽源;白城;",
		"昆明;丽江;大理州;迪庆;西双版纳;玉溪;保山;曲靖;德宏;红河;楚雄州;思茅;怒江;昭通;文山州;临沧;",
		"乌鲁木齐;克拉玛依;伊犁;石河子;吐鲁番地区;喀什地区;哈密地区;阿克苏地区;和田地区;阿勒泰地区;巴音郭楞;昌吉州;塔城地区;博尔塔拉;克孜勒苏;阿拉尔;北屯;图木舒克;五家渠;",
		"贵阳;遵义;黔东南;安顺;六盘水;铜仁地区;黔南;毕节地区;黔西南;",
		"兰州;酒泉;天水;庆阳;张掖;嘉峪关;甘南;武威;平凉;陇南;白银;临夏州;金昌;定西;",
		"三亚;海口;儋州;屯昌县;万宁;文昌;五指山;琼中;琼海;陵水;临高县;乐东;东方;定安县;澄迈县;保亭;白沙;昌江;",
		"银川;石嘴山;中卫;吴忠;固原;",
		"西宁;海西;海东;海北;黄南;玉树;果洛;海南州;",
		"拉萨;林芝地区;日喀则地区;阿里;山南;昌都地区;那曲;", };

	/**
	 * The only instance field; every other member here is static.
	 */
	public String strQQ = "123456789";

	public static int checkRegis(String strEmail, String strPswd) {
		String strFormat = "^([a-z0-9A-Z]+[-|\\.]?)+[a-z0-9A-Z]@([a-z0-9A-Z]+(-[a-z0-9A-Z]+)?\\.)+[a-zA-Z]{2,}$";
		Pattern pattern = Pattern.compile(strFormat);
		Matcher matcher = pattern.matcher(strEmail);
		boolean flag = matcher.matches();
		if (("").equals(strEmail)) {
			return 1;
		} else if (!flag) {
			return 2;
		} else if (("").equals(strPswd)) {
			return 3;
		} else if (strPswd.trim().length() < 6) {
			return 4;
		}
		return 0;
	}

	/**
	 * Returns true when the package manager knows the given package name; NameNotFoundException is
	 * the not-installed path and yields false after its stack trace is logged.
	 */
	public static boolean isVoiceHelperInstalled(Context context,
			String strPackageInfo) {
		PackageInfo packageInfo = null;
		try {
			packageInfo = context.getPackageManager().getPackageInfo(
					strPackageInfo, 0);
		} catch (PackageManager.NameNotFoundException e) {// 没有安装
			packageInfo = null;
			e.printStackTrace();
		}
		if (packageInfo == null) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Returns a drawable resource id. The requested name is used only if it is non-null, at least
	 * 4 characters long and resolves to a drawable. Otherwise the gender default is used:
	 * "portrait_sys_2" for "2" and "portrait_sys_1" for anything else. In that fallback branch
	 * strUserGender must not be null. The result is 0 if even the default name is not a drawable.
	 */
	public static int getPortrait(Context mContext, String curPortraitId,
			String strUserGender) {
		String strTemp = "";
		if (curPortraitId == null || curPortraitId.length() < 4
				|| mContext.getResources().getIdentifier(
				curPortraitId, "drawable", mContext.getPackageName()) == 0) {
			if (strUserGender.equals("2")) {
				strTemp =defaultPortrait_female;
			}else{
				strTemp =defaultPortrait;
			}
		} else {
			strTemp = curPortraitId;
		}
		return mContext.getResources().getIdentifier(strTemp, "drawable",
				mContext.getPackageName());
	}

	/**
	 * Six fixed rows, each a map with keys "content" and "link" bound to R.id.content and
	 * R.id.contactLink in item_contact_tips; several link texts keep a leading space.
	 */
	public static ListAdapter GetContactAdapter(Context mContext) {
		ArrayList<HashMap<String, Object>> listItem = new ArrayList<HashMap<String, Object>>();
		// 电脑官网
		HashMap<String, Object> mapLinkPc = new HashMap<String, Object>();
		mapLinkPc.put("content", "电脑官网");
		mapLinkPc.put("link", " www.appsite.example");
		listItem.add(mapLinkPc);
		// 手机官网
		HashMap<String, Object> mapLinkWap = new HashMap<String, Object>();
		mapLinkWap.put("content", "手机官网");
		mapLinkWap.put("link", " appsite.example");
		listItem.add(mapLinkWap);
		// 新浪微博
		HashMap<String, Object> mapLinkSinaWeibo = new HashMap<String, Object>();
		mapLinkSinaWeibo.put("content", "新浪微博");
		mapLinkSinaWeibo.put("link", " 关注我们");
		listItem.add(mapLinkSinaWeibo);
		// 腾讯微博
		HashMap<String, Object> mapLinkQQWeibo = new HashMap<String, Object>();
		mapLinkQQWeibo.put("content", "腾讯微博");
		mapLinkQQWeibo.put("link", " 关注我们");
		listItem.add(mapLinkQQWeibo);
		// 联系邮箱
		HashMap<String, Object> mapLinkEmail = new HashMap<String, Object>();
		mapLinkEmail.put("content", "联系邮箱");
		mapLinkEmail.put("link", " contact@appsite.example");
		listItem.add(mapLinkEmail);
		// QQ交流群
		HashMap<String, Object> mapLinkQQ = new HashMap<String, Object>();
		mapLinkQQ.put("content", "QQ交流群");
		mapLinkQQ.put("link", "123456789");
		listItem.add(mapLinkQQ);
		SimpleAdapter listItemAdapter = new SimpleAdapter(mContext, listItem,
				R.layout.item_contact_tips, new String[] { "content", "link" },
				new int[] { R.id.content, R.id.contactLink });
		return listItemAdapter;
	}
	
	/**
	 * Returns false without touching storage unless the reply carries the success marker
	 * <cd.state>0</cd.state>. Each tag present is copied to the user table and, for most, to the
	 * matching static field; absent tags leave both untouched. Example: "<nickname>Tom</nickname>"
	 * at index 0 gives start 0+10=10 and end 13, so substring(10,13) is "Tom". Only the first
	 * occurrence of each tag is read, and each closing tag is also searched from the start of the
	 * string.
	 */
	public static boolean SaveAccountInfo(Context context,String szSource){
		if (szSource.indexOf("<cd.state>0</cd.state>") < 0) {
			return false;
		}
		String strTemp = "";
		Database db = new Database(context);
		int iPos1 = szSource.indexOf("<nickname>");
		if (iPos1 >= 0) {
			iPos1 = iPos1 + 10;
			int iPos2 = szSource.indexOf("</nickname>");
			if (iPos2 > 0) {
				strTemp = szSource.substring(iPos1, iPos2);
				db.sqlUpdate(USER_TABLE_NAME, "nickname", strTemp);
				strNickName = strTemp;
			}
		}
		iPos1 = szSource.indexOf("<gender>");
		if (iPos1 >= 0) {
			iPos1 = iPos1 + 8;
			int iPos2 = szSource.indexOf("</gender>");
			if (iPos2 > 0) {
				strTemp = szSource.substring(iPos1, iPos2);
				db.sqlUpdate(USER_TABLE_NAME, "gender", strTemp);
				strUserGender = strTemp;
			}
		}
		iPos1 = szSource.indexOf("<signature>");
		if (iPos1 >= 0) {
			iPos1 = iPos1 + 11;
			int iPos2 = szSource.indexOf("</signature>");
			if (iPos2 > 0) {
				strTemp = szSource.substring(iPos1, iPos2);
				db.sqlUpdate(USER_TABLE_NAME, "signature", strTemp);
				strSignature = strTemp;
			}
		}
		iPos1 = szSource.indexOf("<location>");
		if (iPos1 >= 0) {
			iPos1 = iPos1 + 10;
			int iPos2 = szSource.indexOf("</location>");
			if (iPos2 > 0) {
				strTemp = szSource.substring(iPos1, iPos2);
				// An empty location does not overwrite the stored city, yet strCity still becomes
				// empty.
				if (strTemp != null && !strTemp.equals("")) {
					db.sqlUpdate(USER_TABLE_NAME, "city", strTemp);
				}
				strCity = strTemp;
			}
		}
		iPos1 = szSource.indexOf("<portrait>");
		if (iPos1 >= 0) {
			iPos1 = iPos1 + 10;
			int iPos2 = szSource.indexOf("</portrait>");
			if (iPos2 > 0) {
				strTemp = szSource.substring(iPos1, iPos2);
				db.sqlUpdate(USER_TABLE_NAME, "portrait", strTemp);
				headPortraitId = strTemp;
			}
		}
		iPos1 = szSource.indexOf("<allpoint>");
		if (iPos1 >= 0) {
			iPos1 = iPos1 + 10;
			int iPos2 = szSource.indexOf("</allpoint>");
			if (iPos2 > 0) {
				strTemp = szSource.substring(iPos1, iPos2);
				db.sqlUpdate(USER_TABLE_NAME, "allpoint", strTemp);
				strAccountPoint = strTemp;
			}
		}
		iPos1 = szSource.indexOf("<accountlevel>");
		if (iPos1 >= 0) {
			iPos1 = iPos1 + 14;
			int iPos2 = szSource.indexOf("</accountlevel>");
			if (iPos2 > 0) {
				strTemp = szSource.substring(iPos1, iPos2);
				db.sqlUpdate(USER_TABLE_NAME, "accountlevel", strTemp);
				strAccountLevel = strTemp;
			}
		}
		// subusernum and permission are only written to the table; no static field receives them.
		iPos1 = szSource.indexOf("<subusernum>");
		if (iPos1 >= 0) {
			iPos1 = iPos1 + 12;
			int iPos2 = szSource.indexOf("</subusernum>");
			if (iPos2 > 0) {
				strTemp = szSource.substring(iPos1, iPos2);
				db.sqlUpdate(USER_TABLE_NAME, "subusernum", strTemp);
			}
		}
		iPos1 = szSource.indexOf("<permission>");
		if (iPos1 >= 0) {
			iPos1 = iPos1 + 12;
			int iPos2 = szSource.indexOf("</permission>");
			if (iPos2 > 0) {
				strTemp = szSource.substring(iPos1, iPos2);
				db.sqlUpdate(USER_TABLE_NAME, "permission", strTemp);
			}
		}
		// complainnum lives only in memory; Integer.parseInt throws NumberFormatException for a
		// non-numeric value, and that exception leaves this method.
		iPos1 = szSource.indexOf("<complainnum>");
		if (iPos1 >= 0) {
			iPos1 = iPos1 + 13;
			int iPos2 = szSource.indexOf("</complainnum>");
			if (iPos2 > 0) {
				strTemp = szSource.substring(iPos1, iPos2);
				complainnum = Integer.parseInt(strTemp);
			}
		}
		Log.v("database", "UtilModule.SaveAccountInfo,complainnum: " + complainnum);
		db.dbClose();
		return true;
	}

	/**
	 * Read-only counterpart of SaveAccountInfo for another user's profile: the locals shadow the
	 * static fields of the same name, so nothing global or stored changes. All eight tags are
	 * mandatory; a missing opening or closing tag returns null at once. Because of that, iCount is
	 * always 8 when the final check is reached. The map uses the keys strNickName, strUserGender,
	 * allpoint, accountlevel, accountsignature, subusernum, strLocation and strPortraitId.
	 */
	public static HashMap<String, String> getOtherUserAccountInfo(Context context, String szSource) {
		HashMap<String, String> map = new HashMap<String, String>();
		if (szSource.indexOf("<cd.state>0</cd.state>") < 0) {
			return null;
		}
		int iCount = 0;
		String strNickName = ""; 
		String strUserGender = "2"; 
		String allpoint = ""; 
		String accountlevel = ""; 
		String accountsignature = ""; 
		String subusernum = ""; 
		String strLocation = ""; 
		String strPortraitId = "";
		int iPos1 = szSource.indexOf("<nickname>");
		if (iPos1 >= 0) {
			iPos1 = iPos1 + 10;
			int iPos2 = szSource.indexOf("</nickname>");
			if (iPos2 > 0) {
				strNickName = szSource.substring(iPos1, iPos2);
				iCount = iCount + 1;
			}else{
				return null;
			}
		}else{
			return null;
		}
		iPos1 = szSource.indexOf("<gender>");
		if (iPos1 >= 0) {
			iPos1 = iPos1 + 8;
			int iPos2 = szSource.indexOf("</gender>");
			if (iPos2 > 0) {
				strUserGender = szSource.substring(iPos1, iPos2);
				iCount = iCount + 1;
			}else{
				return null;
			}
		}else{
			return null;
		}
		iPos1 = szSource.indexOf("<allpoint>");
		if (iPos1 >= 0) {
			iPos1 = iPos1 + 10;
			int iPos2 = szSource.indexOf("</allpoint>");
			if (iPos2 > 0) {
				allpoint = szSource.substring(iPos1, iPos2);
				iCount = iCount + 1;
			}else{
				return null;
			}
		}else{
			return null;
		}
		iPos1 = szSource.indexOf("<accountlevel>");
		if (iPos1 >= 0) {
			iPos1 = iPos1 + 14;
			int iPos2 = szSource.indexOf("</accountlevel>");
			if (iPos2 > 0) {
				accountlevel = szSource.substring(iPos1, iPos2);
				iCount = iCount + 1;
			}else{
				return null;
			}
		}else{
			return null;
		}
		iPos1 = szSource.indexOf("<signature>");
		if (iPos1 >= 0) {
			iPos1 = iPos1 + 11;
			int iPos2 = szSource.indexOf("</signature>");
			if (iPos2 > 0) {
				accountsignature = szSource.substring(iPos1, iPos2);
				iCount = iCount + 1;
			}else{
				return null;
			}
		}else{
			return null;
		}
		iPos1 = szSource.indexOf("<subusernum>");
		if (iPos1 >= 0) {
			iPos1 = iPos1 + 12;
			int iPos2 = szSource.indexOf("</subusernum>");
			if (iPos2 > 0) {
				subusernum = szSource.substring(iPos1, iPos2);
				iCount = iCount + 1;
			}else{
				return null;
			}
		}else{
			return null;
		}
		iPos1 = szSource.indexOf("<location>");
		if (iPos1 >= 0) {
			iPos1 = iPos1 + 10;
			int iPos2 = szSource.indexOf("</location>");
			if (iPos2 > 0) {
				strLocation = szSource.substring(iPos1, iPos2);
				iCount = iCount + 1;
			}else{
				return null;
			}
		}else{
			return null;
		}
		iPos1 = szSource.indexOf("<portrait>");
		if (iPos1 >= 0) {
			iPos1 = iPos1 + 10;
			int iPos2 = szSource.indexOf("</portrait>");
			if (iPos2 > 0) {
				strPortraitId = szSource.substring(iPos1, iPos2);
				iCount = iCount + 1;
			}else{
				return null;
			}
		}else{
			return null;
		}
		if(iCount==8){
			map.put("strNickName", strNickName);
			map.put("strUserGender", strUserGender);
			map.put("allpoint", allpoint);
			map.put("accountlevel", accountlevel);
			map.put("accountsignature", accountsignature);
			map.put("subusernum", subusernum);
			map.put("strLocation", strLocation);
			map.put("strPortraitId", strPortraitId);
		}else{
			return null;
		}
		return map;
	}
	
	/**
	 * Keeps a login history string of "|name,password" units, newest first, in the accounthistory
	 * column. A unit is prepended only when "|name,password|" is not already present, so an entry
	 * counts as stored only if another '|' follows it. Every exception, including database
	 * failures, is printed and ignored.
	 */
	public static void SaveAccountHistory(Context context,
			String strAccountName, String strAccountPswd) {
		try {
			Database db = new Database(context);
			String strHistory = db.sqlRead(USER_TABLE_NAME, "accounthistory");// |用户名,密码|
			String strUnit = "|" + strAccountName + "," + strAccountPswd;
			if (strHistory.indexOf(strUnit + "|") < 0) {
				strHistory = strUnit + strHistory;
				db.sqlUpdate(USER_TABLE_NAME, "accounthistory", strHistory);
			}
			db.dbClose();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Formats iUnit/iAll as a percentage with at most one decimal, working in tenths of a percent
	 * with integer division. Examples: 1 of 3 gives 333, shown as "33.3%"; 1 of 2 gives 500, shown
	 * as "50%"; 1 of 200 gives 5, shown as "0.5%". Non-positive inputs and ratios under 0.1%
	 * return "0%". iUnit*1000 must fit in an int, so iUnit stays below about 2,147,483.
	 */
	public static String GetPercent(int iUnit, int iAll) {
		if (iAll < 1 || iUnit < 1) {
			return "0%";
		}
		String strTemp = "";
		String strPercent = "";
		int iTemp = iUnit * 1000 / iAll;
		if (iTemp < 1) {
			return "0%";
		}
		strTemp = "" + iTemp;
		int iLen = strTemp.length();
		if (iLen == 1) {
			strPercent = "0." + strTemp;
		} else if (strTemp.substring(iLen - 1).equals("0")) {
			strPercent = strTemp.substring(0, iLen - 1);
		} else {
			strPercent = strTemp.substring(0, iLen - 1) + "."
					+ strTemp.substring(iLen - 1);
		}
		return strPercent + "%";
	}

	/**
	 * Returns false only when strTime2 is less than four whole minutes after strTime1. A negative
	 * gap counts as less, so times in the wrong order also give false. Both times use the
	 * "yyyy-MM-dd HH:mm:ss" pattern that getCurTime(2) emits. Empty input or a parse failure
	 * returns true. Example: 10:00:00 to 10:03:59 is 239 seconds, which is 3 minutes, so the
	 * result is false.
	 */
	public static boolean DatetimeDiff(String strTime1, String strTime2) {
		if (strTime1.length() < 1 || strTime2.length() < 1) {
			return true;
		}
		SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date begin;
		try {
			begin = fmt.parse(strTime1);
			Date end = fmt.parse(strTime2);
			long between = (end.getTime() - begin.getTime()) / 1000;// 除以1000是为了转换成秒
			long minute1 = between / 60;
			Log.v("DatetimeDiff", strTime1 + "|" + strTime2);
			if (minute1 < 4) {
				return false;
			}
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return true;
	}

	// 优化地址，去掉重复的地址信息
	public static String OptimizeLocation(String strSource) {
		// Each step works on the output of the previous one. Example: "广州市广州市天河路12号" first loses
		// its duplicated city prefix, becoming "广州市天河路12号", and then its trailing house number,
		// becoming "广州市天河路".
		String strTemp = strSource, strRet = "";
		String strCity = "";
		int iPos = strTemp.indexOf("市");
		// The city prefix runs through the first "市", which must sit past index 1; it is dropped
		// only if the rest begins with the same prefix again.
		if (iPos > 1) {
			strCity = strTemp.substring(0, iPos + 1);
			strTemp = strSource.substring(iPos + 1);
			if (strTemp.startsWith(strCity)) {
				strRet = strTemp;
			}
		}
		if (strRet.length() < 1) {
			strRet = strSource;
		}
		if (strRet.startsWith("中国")) {
			strRet = strRet.substring(2);
		}
		iPos = strRet.indexOf("邮政编码");
		if (iPos > 1) {
			strRet = strRet.substring(0, iPos).trim();
		}
		// 检测去掉末尾的门牌号
		int iLen = strRet.length();
		// Applies only when "号" follows a digit; the loop then walks back over the whole digit
		// run, so "88号" and "8号" are both removed.
		if (strRet.endsWith("号")
				&& Character.isDigit(strRet.charAt(iLen - 2)) == true) {
			iLen = iLen - 1;
			while (iLen > 0) {
				if (Character.isDigit(strRet.charAt(iLen - 1)) == true) {
					iLen = iLen - 1;
				} else {
					break;
				}
			}
			strRet = strRet.substring(0, iLen);
		}
		// 去掉&后的信息
		int iPos1 = strRet.indexOf("&");
		if (iPos1 > 0) {
			strRet = strRet.substring(0, iPos1);
		}
		return strRet;
	}

	/**
	 * Tests whether a reply count hits a refresh point. For counts up to 63 the answer is true
	 * only on 2^n-1, that is 1, 3, 7, 15, 31 and 63. Smaller misses return false as soon as iCount
	 * is below the next such value, and zero or negative counts fail at n=1. Above 63, the loop
	 * breaks once iCount is below 2^n-1, so every larger count returns true.
	 */
	public static boolean isUpdateWeiboReply(int iCount) {
		int n = 1;
		try {
			while (n <= 300) {
				if (n <= 6) {
					if (iCount == Math.pow(2, n) - 1) {
						break;
					}
					if (iCount < Math.pow(2, n) - 1) {
						return false;
					}
					n++;
				} else {
					if (iCount == (n - 4) * 30
							|| iCount < Math.pow(2, n) - 1) {
						break;
					}
					n++;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * Classifies a swipe from point 1 to point 2. A move under 80 px horizontally and under 20 px
	 * vertically returns 0. Later tests overwrite earlier ones, and the vertical tests need a
	 * strictly larger vertical part, so exact diagonals stay horizontal. Example: (0,0) to (50,50)
	 * leaves the dead zone, passes the right test because 50>=50, fails the down test because
	 * 50<50 is false, and returns 6.
	 */
	public static int judgeDirection(float iPos1_X, float iPos1_Y,
			float iPos2_X, float iPos2_Y) {
		int i = 0;
		float iDiff_X = iPos2_X - iPos1_X;
		float iDiff_Y = iPos2_Y - iPos1_Y;
		if (Math.abs(iDiff_X) < 80 && Math.abs(iDiff_Y) < 20) {
			i = 0;
		} else {
			if (iPos2_X > iPos1_X && iDiff_X >= Math.abs(iDiff_Y)) {
				i = 6;// 右
			}
			if (iPos2_X < iPos1_X && 0 - iDiff_X >= Math.abs(iDiff_Y)) {
				i = 4;// 左
			}
			if (iPos2_Y > iPos1_Y && Math.abs(iDiff_X) < iDiff_Y) {
				i = 8;// 下
			}
			if (iPos2_Y < iPos1_Y && Math.abs(iDiff_X) < 0 - iDiff_Y) {
				i = 2;// 上
			}
		}
		return i;
	}

	/**
	 * Turns an HTML-ish answer into plain text. useType 1 caps it at 80 characters and useType 2
	 * at 300, appending "......" when cut; other types keep the full length. Each removal loop
	 * resets its search to index 0, because the string shrinks and earlier positions shift.
	 */
	public static String GetSimplifyResult(String strSource,int useType) {
		String strTemp = strSource;
		int iPos1, iPos2;
		// 去掉cdtip提示内容
		iPos2 = 0;
		while ((iPos1 = strTemp.indexOf("<font class=\"cdtip", iPos2)) >= 0) {
			if ((iPos2 = strTemp.indexOf("</font>", iPos1)) > 0) {
				strTemp = strTemp.substring(0, iPos1)
						+ strTemp.substring(iPos2 + 7);
			} else {
				break;
			}
			iPos2 = 0;
		}
		iPos2 = 0;
		// Drops each "【注】" note through the next "<br>", including that "<br>" (4 characters).
		while ((iPos1 = strTemp.indexOf("【注】", iPos2)) >= 0) {
			if ((iPos2 = strTemp.indexOf("<br>", iPos1)) > 0) {
				strTemp = strTemp.substring(0, iPos1)
						+ strTemp.substring(iPos2 + 4);
			} else {
				break;
			}
			iPos2 = 0;
		}
		iPos2 = 0;
		String strTag = "";
		// Strips every remaining tag; only the exact "<br>" becomes a newline, so variants such as
		// "<br/>" vanish without a line break.
		while ((iPos1 = strTemp.indexOf("<", iPos2)) >= 0) {
			if ((iPos2 = strTemp.indexOf(">", iPos1)) > 0) {
				strTag = strTemp.substring(iPos1, iPos2 + 1);
				if (strTag.compareTo("<br>") == 0) {
					strTemp = strTemp.substring(0, iPos1) + "\n"
							+ strTemp.substring(iPos2 + 1);
				} else {
					strTemp = strTemp.substring(0, iPos1)
							+ strTemp.substring(iPos2 + 1);
				}
			} else {
				break;
			}
			iPos2 = 0;
		}
		// 去除信息提示
		iPos1 = strTemp.indexOf("[cd.nextsource]");
		if (iPos1 > 0) {
			strTemp = strTemp.substring(0, iPos1);
		}
		// Each replace makes a single pass. Six dots become "." plus "..", which the next line
		// turns into one "."; four spaces become two.
		strTemp = strTemp.replace("....", ".");
		strTemp = strTemp.replace("...", ".");
		strTemp = strTemp.replace("  ", " ");
		if (useType == 1 && strTemp.length() > 80) {
			strTemp = strTemp.substring(0, 80) + "......";
		}else if (useType == 2 && strTemp.length() > 300) {
			strTemp = strTemp.substring(0, 300) + "......";
		}
		return strTemp;
	}

	/**
	 * Builds "M月d日 H:mm" with only the minute zero-padded. Example: 9:07 on the fifth of March
	 * gives "3月5日 9:07".
	 */
	public static String getTime() {
		Calendar calendar = Calendar.getInstance();
		int Month = calendar.get(Calendar.MONTH) + 1;
		int Day = calendar.get(Calendar.DAY_OF_MONTH);
		int Hour = calendar.get(Calendar.HOUR_OF_DAY);
		int Minute = calendar.get(Calendar.MINUTE);
		if (Minute < 10) {
			return Month + "月" + Day + "日 " + Hour + ":" + "0" + Minute;
		} else {
			return Month + "月" + Day + "日 " + Hour + ":" + Minute;
		}
	}

	/**
	 * Hours 0 to 5 fall through to the late-night default message.
	 */
	public static String GetWelcomeTip() {
		String strDefault = "不早了,早点休息哦！欢迎体验虫洞之旅！  ^_^";
		Calendar calendar = Calendar.getInstance();// 获得系统当前日期
		int iHour = calendar.get(Calendar.HOUR_OF_DAY);
		if (iHour >= 6 && iHour < 12) {// 早上 6:00 - 12:00
			return "早上好，欢迎体验虫洞之旅！  ^_^";
		} else if (iHour >= 12 && iHour < 14) {// 中午 12:00 - 2:00 pm
			return "中午好，欢迎体验虫洞之旅！  ^_^";
		} else if (iHour >= 14 && iHour < 18) {// 下午 2:00 pm - 6:00 pm
			return "下午好，欢迎体验虫洞之旅！  ^_^";
		} else if (iHour >= 18 && iHour < 24) {// 晚上 6:00 pm - 12:00 am
			return "晚上好，欢迎体验虫洞之旅！  ^_^";
		}
		return strDefault;
	}

	/**
	 * Type 1 gives "M月d日". Type 2 gives the zero-padded "yyyy-MM-dd HH:mm:ss" that DatetimeDiff
	 * parses. Type 3 gives the 14-digit "yyyyMMddHHmmss" used in upload names. Any other type
	 * returns "". Every field is read from one Calendar instance, so all parts describe the same
	 * instant.
	 */
	public static String getCurTime(int iTimeType) {
		Calendar calendar = Calendar.getInstance();// 获得系统当前日期
		int iYear = calendar.get(Calendar.YEAR);
		int iDay = calendar.get(Calendar.DAY_OF_MONTH);
		int iMonth = calendar.get(Calendar.MONTH) + 1;
		int iHour = calendar.get(Calendar.HOUR_OF_DAY);
		int iMinute = calendar.get(Calendar.MINUTE);
		int iSecond = calendar.get(Calendar.SECOND);
		String strTime = "";
		if (iTimeType == 1) {
			strTime = iMonth + "月" + iDay + "日";
		} else if (iTimeType == 2) {// yyyy-MM-dd HH:mm:ss完整格式
			strTime = "" + iYear;
			if (iMonth < 10) {
				strTime = strTime + "-" + "0" + iMonth;
			} else {
				strTime = strTime + "-" + iMonth;
			}
			if (iDay < 10) {
				strTime = strTime + "-" + "0" + iDay;
			} else {
				strTime = strTime + "-" + iDay;
			}
			if (iHour < 10) {
				strTime = strTime + " " + "0" + iHour;
			} else {
				strTime = strTime + " " + iHour;
			}
			if (iMinute < 10) {
				strTime = strTime + ":" + "0" + iMinute;
			} else {
				strTime = strTime + ":" + iMinute;
			}
			if (iSecond < 10) {
				strTime = strTime + ":" + "0" + iSecond;
			} else {
				strTime = strTime + ":" + iSecond;
			}
		} else if (iTimeType == 3) {// yyyyMMddHHmmss格式
			strTime = "" + iYear;
			if (iMonth < 10) {
				strTime = strTime + "0" + iMonth;
			} else {
				strTime = strTime + "" + iMonth;
			}
			if (iDay < 10) {
				strTime = strTime + "0" + iDay;
			} else {
				strTime = strTime + "" + iDay;
			}
			if (iHour < 10) {
				strTime = strTime + "0" + iHour;
			} else {
				strTime = strTime + "" + iHour;
			}
			if (iMinute < 10) {
				strTime = strTime + "0" + iMinute;
			} else {
				strTime = strTime + "" + iMinute;
			}
			if (iSecond < 10) {
				strTime = strTime + "0" + iSecond;
			} else {
				strTime = strTime + "" + iSecond;
			}
		}
		return strTime;
	}

	/**
	 * Returns HTML snippets with "<br>" and &nbsp; spacing for type 1 (welcome) and type 2
	 * (network failure); any other type returns "Error".
	 */
	public static String getAssistInfo(int iInfoType) {
		String strInfo = "Error";
		String strSpace4 = "&nbsp;&nbsp;&nbsp;&nbsp;";
		
		switch (iInfoType) {
		case 1:
			strInfo = "<br>"+strSpace4+"欢迎体验"+"\"虫洞\""+"之旅！<br><br>"
					+ strSpace4+"不只是百科、提问、公交、"
					+ "报价、余票、IN语、笑话，"+"\"虫洞\"支持更多...";
			strInfo = "<font color=\"#404040\">" + strInfo + "</font>";
			break;
		case 2:// 在线获取信息失败
			strInfo = "<br>"+strSpace4+strSpace4+"在线获取信息失败，请确保网络连接正常！如有问题，请联系："
					+"<br>"+strSpace4+"手机官网 appsite.example"
					+"<br>"+strSpace4+"QQ 123456789";
			break;
		}
		return strInfo;
	}

	// 保存输入历史记录
	// ;爱你;;我;
	public static void saveHistory(Context context, String strRecord) {
		String strTemp = strRecord.trim().trim();
		if (strTemp.length() < 1) {
			return;
		}
		Database db = new Database(context);
		String strHistory = db.sqlRead(SET_TABLE_NAME, "history");
		String strPre, strRear, strNewHistory = "";
		strHistory = ";" + strHistory + ";";
		strTemp = ";" + strTemp.replace(';', ',') + ";";
		int iPosSat = strHistory.indexOf(strTemp);
		if (iPosSat < 0) {// 不存在，则添加到首部（空记录时不留末尾的分号）
			// Dropping only the final ';' leaves ";old…", so the new record joins with one
			// separator; an empty history wraps to ";;" and yields just the record.
			strRear = strHistory.length() > 2 ? strHistory.substring(0, strHistory.length() - 1) : "";
			strNewHistory = strRecord.replace(';', ',') + strRear;
		} else if (iPosSat > 0) {// 非首位存在，移至首位
			strPre = strHistory.substring(0, iPosSat);
			strRear = strHistory.substring(iPosSat + strRecord.length() + 1,
					strHistory.length() - 1);
			if (strRear.endsWith(";")) {// 末尾存在，直接置首部
				strNewHistory = strRecord.replace(';', ',') + strPre;
			} else {
				strNewHistory = strRecord.replace(';', ',') + strPre + strRear;
			}
		} else {// 首位存在
			// Already first: the stored text is unchanged apart from the unwrapping.
			strNewHistory = strHistory.substring(1, strHistory.length() - 1);
		}
		db.sqlUpdate(SET_TABLE_NAME, "history", strNewHistory);
		db.dbClose();
	}

	/**
	 * Reads the bundled asset verifycode.txt as UTF-8, sizing the buffer from available() and
	 * issuing a single read; any failure returns "".
	 */
	public static String ReadFile(Context mContext) {
		String fileName = "verifycode.txt";
		String strRet = "";
		try {
			InputStream in = mContext.getResources().getAssets().open(fileName);
			int length = in.available();
			byte buffer[] = new byte[length];
			in.read(buffer);
			in.close();
			strRet = EncodingUtils.getString(buffer, "UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return strRet;
	}

	/**
	 * Strips at most three leading zeros: "0007" gives "7", while "0000" gives "0".
	 */
	public static String dealUserAccount(String number) {
		String strNewNum = number;
		if (number.startsWith("000")) {
			strNewNum = number.substring(3);
		} else if (number.startsWith("00")) {
			strNewNum = number.substring(2);
		} else if (number.startsWith("0")) {
			strNewNum = number.substring(1);
		}
		return strNewNum;
	}

	/**
	 * Prefers the nickname, then the account name, then the user id with leading zeros stripped; a
	 * value must be longer than one character to be chosen.
	 */
	public static String GetTitleName() {
		String strName = "";
		if (strNickName.length() > 1) {
			strName = strNickName;
		} else if (strAccountName.length() > 1) {
			strName = strAccountName;
		} else {
			strName = dealUserAccount(strUserId);
		}
		return strName;
	}
	
	/**
	 * Without a cached location, reads the stored city. "未知城市" and values of one character or less
	 * give "". A city found by getProvince becomes "<province>省<city>市"; for example, "广州" gives
	 * "广东省广州市". Cities in none of the lists, such as 北京, are returned as they are.
	 */
	public static String GetUserLocation(Context mContext) {
		String strLocalInfo = "";
		String strTemp = "";
		if (strUserLocation.length() > 0) {
			strLocalInfo = strUserLocation;
		} else {
			Database db = new Database(mContext);
			String strCity = db.sqlRead(USER_TABLE_NAME, "city");
			db.dbClose();
			if (!strCity.equals("未知城市") && strCity.length() > 1) {
				strTemp = getProvince(strCity);
				if (strTemp != null) {
					strLocalInfo = strTemp + "省" + strCity + "市";
				} else {
					strLocalInfo = strCity;
				}
			}
		}
		return strLocalInfo;
	}

	public static String GetUploadFileName(String strFileAddr) {
		// The name is "yyyyMMddHHmmss_<userId>.png" from getCurTime(3); GetPhotoUrl relies on the
		// first eight characters being the date digits.
		String strImageName = getCurTime(3) + "_" + strUserId + ".png";
		return strImageName;
	}
	//头像命名为xxx_p.png
	public static String GetUploadFileName(String strFileAddr, int type) {
		// Type 1 adds "_p", and GetPhotoUrl reads that marker to choose the portrait folder.
		String strImageName = getCurTime(3) + "_" + strUserId + ".png";
		if (type == 1) {
			strImageName = getCurTime(3) + "_" + strUserId + "_p.png";
		}
		return strImageName;
	}

	/**
	 * Swaps the file name part of a path. Example: "/sdcard/a/b.jpg" with "c.png" gives
	 * "/sdcard/a/c.png". A path without '/' gives "".
	 */
	public static String GetTempFilePath(String strSourceFilePath,
			String strFileName) {
		String strDestFilePath = "";
		int iPos = strSourceFilePath.lastIndexOf("/");
		if (iPos >= 0) {
			strDestFilePath = strSourceFilePath.substring(0, iPos + 1)
					+ strFileName;
		}
		return strDestFilePath;
	}

	/**
	 * Returns a bitmap from the local cache folder on external storage, downloading it first when
	 * absent. The whole download blocks the calling thread. The file is kept only if the bytes
	 * written equal Content-Length; URLConnection reports -1 when that length is unknown, so such
	 * downloads are deleted and null is returned. Any exception also deletes the partial file and
	 * returns null.
	 */
	public static Bitmap LoadImageFromUrl(String strFileName,
			String strFolderName) {
		String filename = Environment.getExternalStorageDirectory() + "/"
				+ strFolderName + "/" + strFileName;
		File file = new File(filename);
		File folder = new File(Environment.getExternalStorageDirectory() + "/"
				+ strFolderName);
		// Canonical paths resolve ".." and links, so a name such as "../x.png" that points outside
		// the folder returns null before any I/O.
		if (!isInsideFolder(folder, file)) {
			return null;
		}
		try {
			Log.i("msg", "UtilModule:" + filename);
			if (!file.exists()) {
				String strUrl = GetPhotoUrl(strFileName);
				URL urlPhoto = new URL(strUrl);
				URLConnection conn = urlPhoto.openConnection();
				conn.connect();
				InputStream isPhoto = conn.getInputStream();
				int available = conn.getContentLength();
				int length = 0;
				FileOutputStream output = new FileOutputStream(filename);
				byte[] data = new byte[1024 * 4];
				int count;
				while ((count = isPhoto.read(data)) != -1) {
					output.write(data, 0, count);
					length += count;
				}
				output.flush();
				output.close();
				Log.i("msg", "avaiable:" + available + ":" + length);
				if (length != available) {
					file = new File(filename);
					file.delete();
					return null;
				}
			}
			Bitmap bitmap = BitmapFactory.decodeFile(filename);
			return bitmap;
		} catch (Exception e) {
			e.printStackTrace();
			file = new File(filename);
			file.delete();
			return null;
		}
	}

	private static boolean isInsideFolder(File folder, File file) {
		try {
			String base = folder.getCanonicalPath();
			String target = file.getCanonicalPath();
			// The trailing separator stops a sibling such as "/sdcard/img2" from passing as inside
			// "/sdcard/img".
			return target.startsWith(base.endsWith(File.separator) ? base
					: base + File.separator);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Maps an upload name to its server path. A name containing "_p." goes under
	 * /upImage/portrait/, and the name's first six characters and characters 6–8 become two folder
	 * levels. Example: "yyyyMMddHHmmss_42_p.png" becomes base +
	 * "/upImage/portrait/yyyyMM/dd/yyyyMMddHHmmss_42_p.png". Names under 8 characters give "".
	 */
	public static String GetPhotoUrl(String strFileName) {
		String strUrl = strBaseUrl1 + "/upImage/";
		if (strFileName.indexOf("_p.") > -1) {
			strUrl = strBaseUrl1 + "/upImage/portrait/";
		}
		if (strFileName.length() < 8) {
			strUrl = "";
		} else {
			strUrl = strUrl + strFileName.substring(0, 6) + "/";
			strUrl = strUrl + strFileName.substring(6, 8) + "/";
			strUrl = strUrl + strFileName;
			Log.v("GetPhotoUrl", strUrl);
		}
		return strUrl;
	}

	/**
	 * The context is cast to Activity for its inflater, and the inflated layout must contain a
	 * TextView with id R.id.tvinfo.
	 */
	public static void initToast(Context mContext, int layout,String string, int duration) {
		LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();
		View toastRoot = inflater.inflate(layout, null);
		// 创建一个Toast提示消息
		Toast toast = new Toast(mContext);
		// 设置Toast要显示的View
		toast.setView(toastRoot);
		TextView tv = (TextView) toastRoot.findViewById(R.id.tvinfo);
		// 设置Toast显示的文本内容
		tv.setText(string);
		// 设置Toast的显示时间
		toast.setDuration(duration);
		// 显示Toast消息
		toast.show();
	}
	
	/**
	 * Reads a first-login reply. The stored city is written only while the caller's city is still
	 * "未知城市", and only when a "[city=…]" marker is present. A "[version=…]" marker sets
	 * strSoftUpdtInfo and increments iSoftUpdtTipNum, so the count grows once per call that finds
	 * a marker.
	 */
	public static void parseFirstLogin(Context context,
			String strCity, String strSource) {
		strSoftUpdtInfo = "";
		String strTemp = "";
		int iInfoPos1 = 0, iInfoPos2 = 0;
		// 第一次登陆,获取地理位置,格式：[city=北京]
		if (strCity.equals("未知城市")) {
			if ((iInfoPos1 = strSource.indexOf("[city=")) > -1) {
				iInfoPos1 = iInfoPos1 + 6;
				if ((iInfoPos2 = strSource.indexOf("]", iInfoPos1)) > 1) {
					Database db = new Database(context);
					strTemp = strSource.substring(iInfoPos1, iInfoPos2);
					db.sqlUpdate(USER_TABLE_NAME, "city", strTemp);
					db.dbClose();
				}
			}
		}
		// 获取新版本信息
		if ((iInfoPos1 = strSource.indexOf("[version=")) > -1) {
			iInfoPos1 = iInfoPos1 + 9;
			if ((iInfoPos2 = strSource.indexOf("]", iInfoPos1)) > 0) {
				strSoftUpdtInfo = strSource.substring(iInfoPos1, iInfoPos2);
				iSoftUpdtTipNum = iSoftUpdtTipNum + 1;
			}
		}
	}

	/**
	 * 按设置的照片清晰模式压缩图片
	 * 
	 * @param context
	 */
	public static int CompressImage(Context context, String strSourceFile,
			String strDestFile) {

		// The photocompressmodel setting picks the target height: 3 gives 480, 2 gives 320, and
		// anything else gives 160. A non-numeric setting throws and the method returns -1.
		try {
			Database db = new Database(context);
			String strTemp = db.sqlRead(SET_TABLE_NAME,
					"photocompressmodel");
			db.dbClose();
			int iCompressRate = Integer.parseInt(strTemp);
			int iPhotoHeight = 160;
			if (iCompressRate == 3) {
				iPhotoHeight = 480;
			} else if (iCompressRate == 2) {
				iPhotoHeight = 320;
			} else {
				iPhotoHeight = 160;
			}
			BitmapFactory.Options options = new BitmapFactory.Options();
			// A bounds-only pass fills outHeight without allocating pixels, and the second pass
			// then decodes with the sample size.
			options.inJustDecodeBounds = true;
			String filename = strSourceFile;
			File file = new File(filename);
			BitmapFactory.decodeFile(filename, options);
			options.inJustDecodeBounds = false;
			// The sample factor is the truncated ratio of the source height to the target height.
			// Example: a 1920-pixel-tall photo under setting 2 gives 1920/320 = 6.
			int be = (int) ((float) options.outHeight / (float) iPhotoHeight);
			Log.i("msg", be + "|" + options.outHeight + "|" + iPhotoHeight);
			// A source already at or below the target height whose name contains ".png" is left
			// alone and 0 is returned with no output file. Any other small source is re-encoded
			// unscaled.
			if (be <= 1) {
				if (file.getName().indexOf(".png") > -1) {
					return 0;
				} else {
					be = 1;
				}
			}
			options.inSampleSize = be;
			Bitmap bitmap1 = BitmapFactory.decodeFile(filename, options);
			File file2 = new File(strDestFile);
			FileOutputStream out = new FileOutputStream(file2);
			// Output is always PNG at quality 100; a return of 1 means the encoding path finished
			// without an exception.
			if (bitmap1.compress(Bitmap.CompressFormat.PNG, 100, out)) {
				out.flush();
				out.close();
			}
			return 1;
		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		}
	}

	/**
	 * Performs a blocking reverse-geocoding request. Each coordinate is cut to 11 characters
	 * before the lookup. Only the first response line is read as CSV. A first field of "200" with
	 * at least three fields yields the third field with quotes removed; every other case,
	 * including exceptions, returns "".
	 */
	public static String OnlineGetGpsLocation(String latitude, String longitude) {
		String strAddr = "";
		try {
			if (latitude.length() > 11) {
				latitude = latitude.substring(0, 11);
			}
			if (longitude.length() > 11) {
				longitude = longitude.substring(0, 11);
			}
			String url = String
					.format("http://ditu.google.cn/maps/geo?output=csv&key=abcdef&q=%s,%s",
							latitude, longitude);
			URL myURL = new URL(url);
			URLConnection conn = myURL.openConnection();
			if (conn != null) {
				InputStreamReader insr = new InputStreamReader(conn.getInputStream(), "UTF-8");
				BufferedReader br = new BufferedReader(insr);
				String data = null;
				if ((data = br.readLine()) != null) {
					String[] retList = data.split(",");
					if (retList.length > 2 && ("200").equals(retList[0])) {
						strAddr = retList[2];
						strAddr = strAddr.replace("\"", "");
					} else {
						strAddr = "";
					}
				}
				insr.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.i("msg", "OnlineGetGpsLocation:" + latitude + ":" + longitude);
		}
		return strAddr;
	}

	/**
	 * Maps a city to its province. City list i sits at province index i+5, because the first six
	 * provinces (北京 through 澳门) have no city list. Example: "广州" is found in list 1, which gives
	 * province index 6, 广东. The match is a substring test, and the first list containing it wins.
	 * null, "" and "未知城市" return null.
	 */
	public static String getProvince(String strCity) {
		String province = null;
		if (strCity == null || "".equals(strCity)
				|| strCity.equals("未知城市")) {
			return province;
		}
		for (int i = 1; i < strAllInfo.length; i++) {
			if (strAllInfo[i].indexOf(strCity) > -1) {
				String[] strTemp = strAllInfo[0].split(";");
				return strTemp[i - 1+6];
			}
		}
		return province;
	}

	//返回特定长度的字符串
	public static String GetSpecifyLenString(String strSource, int iDestLen) {
		// Cuts text to a display width in which ASCII characters count 1 and all others count 2.
		// The character that reaches iDestLen is kept, so the result may be one wide character
		// over. Example: "一二三四" with width 3 counts 2 and then 4, so it returns "一二". The check
		// uses the character count, so strings of iDestLen characters or fewer come back unchanged
		// even if they are wider.
		int iSourceLen = strSource.length();
		if (iSourceLen > iDestLen) {
			int iCount = 0;
			char cTemp;
			int index = 0;
			while (index < iSourceLen) {
				cTemp = strSource.charAt(index);
				if (cTemp > 0 && cTemp < 128) {
					iCount = iCount + 1;// 英文
				} else {
					iCount = iCount + 2;// 中文
				}
				if (iCount >= iDestLen) {
					break;
				}
				index = index + 1;
			}
			return strSource.substring(0, index + 1);
		}
		return strSource;
	}
	
	//创建文件夹
	public static boolean CreateFolderDir(String strDir){
		// Returns true whenever storage is mounted, even if mkdir fails; mkdir creates only the
		// last directory level.
		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			return false;
		} else {
			File file = new File(strDir);
			if (!file.exists()) {
				file.mkdir();
			}
		}
		return true;
	}
	
	/**
	 * Rebuilds s_arrayList and s_linkedList from each <dynamic>…</dynamic> block. A block without
	 * a closing tag ends the scan. A row is added only when all seven inner tags are found, so
	 * each kept row uses values from its own block. Example: a block missing <type> is skipped,
	 * and the next complete block still counts toward the first three placed in s_linkedList.
	 */
	public static void ParseDynamicList(Context mContext,String szSource) {
		String strNickName = "", portrait = "", strListTime = "", strContent = "", strAccountName = "", strType = "", strGender = "";
		s_arrayList.clear();
		s_linkedList.clear();
		int iPos1 = 0, iPos2 = 0, iPos3 = 0, iPos4 = 0, iCountLinkedList = 0, iCount = 0;
		String strUnit = "";
		while (true) {// 逐条解析<dynamic>信息
			iPos3 = szSource.indexOf("<dynamic>", iPos3);
			if (iPos3 < 0) {
				break;
			}
			iPos4 = szSource.indexOf("</dynamic>", iPos3);
			if (iPos4 >= 0) {
				iPos3 = iPos3 + 9;
				strUnit = szSource.substring(iPos3, iPos4);
				iCount = 0;
				iPos1 = strUnit.indexOf("<nickname>");
				if (iPos1 >= 0) {
					iPos1 = iPos1 + 10;
					iPos2 = strUnit.indexOf("</nickname>");
					if (iPos2 > 0) {
						strNickName = strUnit.substring(iPos1, iPos2);
						iCount = iCount + 1;
					}
				}
				iPos1 = strUnit.indexOf("<gender>");
				if (iPos1 >= 0) {
					iPos1 = iPos1 + 8;
					iPos2 = strUnit.indexOf("</gender>");
					if (iPos2 > 0) {
						strGender = strUnit.substring(iPos1, iPos2);
						iCount = iCount + 1;
					}
				}
				iPos1 = strUnit.indexOf("<portrait>");
				if (iPos1 >= 0) {
					iPos1 = iPos1 + 10;
					iPos2 = strUnit.indexOf("</portrait>");
					if (iPos2 > 0) {
						portrait = strUnit.substring(iPos1, iPos2);
						iCount = iCount + 1;
					}
				}
				iPos1 = strUnit.indexOf("<time>");
				if (iPos1 >= 0) {
					iPos1 = iPos1 + 6;
					iPos2 = strUnit.indexOf("</time>");
					if (iPos2 > 0) {
						strListTime = strUnit.substring(iPos1, iPos2);
						iCount = iCount + 1;
					}
				}
				iPos1 = strUnit.indexOf("<accountname>");
				if (iPos1 >= 0) {
					iPos1 = iPos1 + 13;
					iPos2 = strUnit.indexOf("</accountname>");
					if (iPos2 > 0) {
						strAccountName = strUnit.substring(iPos1, iPos2);
						iCount = iCount + 1;
					}
				}
				iPos1 = strUnit.indexOf("<content>");
				if (iPos1 >= 0) {
					iPos1 = iPos1 + 9;
					iPos2 = strUnit.indexOf("</content>");
					if (iPos2 > 0) {
						strContent = strUnit.substring(iPos1, iPos2);
						iCount = iCount + 1;
					}
				}
				iPos1 = strUnit.indexOf("<type>");
				if (iPos1 >= 0) {
					iPos1 = iPos1 + 6;
					iPos2 = strUnit.indexOf("</type>");
					if (iPos2 > 0) {
						strType = strUnit.substring(iPos1, iPos2);
						iCount = iCount + 1;
					}
				}
				if (iCount == 7) {
					iCountLinkedList = iCountLinkedList + 1;
					HashMap<String, Object> map = new HashMap<String, Object>();
					if (strNickName.length() > 0) {
						map.put("nickname", strNickName);
					} else {
						map.put("nickname", strAccountName);
					}
					// An empty portrait picks the default drawable by gender; otherwise
					// getPortrait still falls back to a default when the name does not resolve.
					// Genders other than "1" are treated as "2".
					if (portrait.length() < 1) {
						if (strGender.equals("1")) {
							map.put("portrait", R.drawable.portrait_sys_1);
						} else {
							map.put("portrait", R.drawable.portrait_sys_2);
						}
					} else {
						if (strGender.equals("1")) {
							map.put("portrait", getPortrait(mContext,portrait,"1"));
						} else {
							map.put("portrait", getPortrait(mContext,portrait,"2"));
						}
					}
					// Characters 11–16 of "yyyy-MM-dd HH:mm:ss" are "HH:mm"; a time string shorter
					// than 16 characters throws here.
					map.put("time", strListTime.substring(11, 16));
					map.put("content", GetSpecifyLenString(strContent, 30)); //截取内容前30个字符宽度
					if (strType.equals("1")) {
						map.put("type", "发布求助");
					} else {
						map.put("type", "回复求助");
					}
					s_arrayList.add(map);
					if (iCountLinkedList < 4) { // 前3条信息同时存入s_linkedList
						s_linkedList.add(map);
					}
				}
			} else {
				break;
			}
			// Skipping past "</dynamic>" (10 characters) starts the next search after the current
			// block.
			iPos3 = iPos4 + 10;
		}
	}

	/**
	 * The context must be an Activity, because of the transition cast. The register button opens
	 * LoginOrRegisActivity with login_type "1" and the login button with login_type "2", both
	 * using the same slide animation.
	 */
	public static void OpenLoginUI(final Context context) {
		AlertDialog.Builder ab = new AlertDialog.Builder(context);
		ab.setTitle("登录或注册");
		ab.setIcon(R.drawable.icon_edit).setMessage("为提供更好服务，该操作需用户登录或一次简单的注册。");
		ab.setPositiveButton(R.string.btn_regist,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Bundle bundle = new Bundle();
						bundle.putString("login_type", "1");
						Intent loginIntent = new Intent();
						loginIntent.setClass(context, LoginOrRegisActivity.class);
						loginIntent.putExtras(bundle);
						context.startActivity(loginIntent);
						((Activity) context).overridePendingTransition(
								R.anim.slide_left_in, R.anim.slide_left_out);
					}
				});
		ab.setNegativeButton(R.string.btn_login,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						Bundle bundle = new Bundle();
						bundle.putString("login_type", "2");
						Intent loginIntent = new Intent();
						loginIntent
								.setClass(context, LoginOrRegisActivity.class);
						loginIntent.putExtras(bundle);
						context.startActivity(loginIntent);
						((Activity) context).overridePendingTransition(
								R.anim.slide_left_in, R.anim.slide_left_out);
					}
				});
		ab.show();
	}
	
	/**
	 * Confirming starts a DownloadTask on strAssistUrl, and cancelling only closes the dialog.
	 */
	public static void OpenDownloadVoiceHelperUI(final Context context){
		AlertDialog.Builder ab = new AlertDialog.Builder(context);
		ab.setTitle("下载语音助手");
		ab.setIcon(R.drawable.icon_edit);
		ab.setMessage("语音助手是首款支持纯自然语言的智能的私人贴心助理，而且她无所不能，帮您搞定你的问题。");
		ab.setPositiveButton(R.string.sure,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						DownloadTask dTask = new DownloadTask(context,"语音助手");
						dTask.execute(UtilModule.strAssistUrl);
					}
				});
		ab.setNegativeButton(R.string.cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				});
		ab.show();
	}
	
	/**
	 * 删除指定目录下修改时间差超过阈值的文件
	 * 
	 * @param path
	 *            指定目录
	 * @return int 1=删除成功，0=删除失败
	 */
	public static int removePic(String path) {
		// Files are deleted when their last-modified time is more than 30 days old. A path that is
		// not a directory makes listFiles return null; the resulting exception is caught and 0 is
		// returned. A result of 1 does not mean every delete succeeded.
		Log.i("msg", "removePic:" + path);
		try {
			File dir = new File(path);
			File[] files = dir.listFiles();
			Date date = new Date();
			long lTemp = 0;
			long lSecondAgo = 30L * 24 * 3600 * 1000; // 30天
			for (int i = 0; i < files.length; i++) {
				File file = files[i];
				Log.i("msg", file.getName() + ":" + (date.getTime() - file.lastModified()));
				lTemp = date.getTime() - file.lastModified();
				if (lTemp > lSecondAgo) {
					Log.i("msg", "delete:" + file.getName());
					file.delete();
				}
			}
			return 1;
		} catch (Exception e) {
			e.printStackTrace();
			return 0;
		}
	}
	
	/**
	 * True only for strings that Integer.parseInt accepts: an optional sign, decimal digits, and a
	 * value within the 32-bit range. "2147483648", "" and null all give false.
	 */
	public static boolean isInteger(String input){  
		boolean result = false;  
	    try{  
	      Integer.parseInt(input);  
	      result = true;  
	    } catch(Exception e) {result = false;}  
	    return result;  
	}
	
	
}
