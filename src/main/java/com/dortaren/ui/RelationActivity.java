/*
 * Shows the signed-in account's superior and its sub-users, fetched from the network and parsed
 * from a tag-delimited reply. onCreate wires the views, opens a loading dialog and starts a fetch
 * thread. That thread sends a relation command, retries once on a short reply, fills the two
 * static lists through GetRelationInfo and ParseRelation, then posts a message code to myHandler,
 * which updates the views on the UI thread. A reload tap starts the same fetch plus
 * reloadProgress, which steps iCurNetState through 1 to 6 for the progress bar until the fetch
 * thread resets it to 0.
 */
package com.dortaren.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.dortaren.MainActivity;
import com.dortaren.R;
import com.dortaren.db.Database;
import com.dortaren.http.DataProcess;
import com.dortaren.util.UtilModule;

import java.util.ArrayList;
import java.util.HashMap;

public class RelationActivity extends Activity {

	/**
	 * Holds the superior's details; shown in place of tvSuperior once a superior has been parsed.
	 */
	private LinearLayout llSuperior;

	/**
	 * Sub-user list, given a fresh adapter from GetSubUserAdapter on each successful update.
	 */
	private ListView lvSubUser;

	/**
	 * Text shown when there is no superior or the network call failed.
	 */
	private TextView tvSuperior;
	/**
	 * Static, so it outlives the activity. GetRelationInfo empties it for each reply with state 0,
	 * so element 0, which the handler shows, is the latest superior.
	 */
	private static ArrayList<HashMap<String, String>> listSuperior = new ArrayList<HashMap<String, String>>();

	private TextView tvSubUser;
	/**
	 * Static and public. GetRelationInfo empties it for each reply with state 0, so it holds the
	 * sub-users of the latest reply only.
	 */
	public static ArrayList<HashMap<String, String>> listSubUser = new ArrayList<HashMap<String, String>>();

	private TextView tvTitleBar;
	/**
	 * This view and the five below show element 0 of listSuperior.
	 */
	private TextView tvNickname;
	private ImageView ivGender;
	private TextView tvAllPoint;
	private TextView tvAccountLevel;
	private TextView tvSubUserNum;
	private ImageView ivPortrait;

	private ImageView titleBack;
	private ImageView titleReload;
	/**
	 * Replaces titleReload on screen while a reload is running.
	 */
	private ProgressBar barReload;

	/**
	 * Its count comes from the local database, not from the network reply.
	 */
	private TextView tvLowerAccountNum;

	private ProgressDialog loadDialog = null;

	private RelativeLayout rl_relation;
	/**
	 * Looks up the same id as tvTitleBar, so both fields refer to one view; in switchTheme the
	 * later background call is the one that stays.
	 */
	private TextView tv_relation_title;

	/**
	 * True from a reload tap until the fetch thread finishes, so further taps are ignored
	 * meanwhile.
	 */
	private boolean isUpdateRelation = false;
	/**
	 * 0 means no reload animation; 1 to 6 is the current progress step. The fetch and progress
	 * threads write it under the activity's lock.
	 */
	private int iCurNetState = 0;
	private Context context;

	/**
	 * Message codes sent to myHandler; they only need to be distinct.
	 */
	protected static final int NETWORK_FAILED = 0x111;
	protected static final int UPDATEINFO_OK = 0x110;
	protected static final int RELOAD_UPDATE = 0x113;
	protected static final int RELOAD_END = 0x114;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.account_relation);

		// Base context used for the database and the list adapter.
		context = this.getBaseContext();
		// Views must be looked up before the fetch thread starts, since its message makes the
		// handler touch them.
		InitAccountRelation();
		createDialog();
		new Thread(new ThreadUpdateRelation()).start();
	}

	public void InitAccountRelation() {

		rl_relation = (RelativeLayout) findViewById(R.id.rl_relation);

		tvSuperior = (TextView) findViewById(R.id.tv_relation_superior);

		lvSubUser = (ListView) findViewById(R.id.lv_list_subuser);

		tvSubUser = (TextView) findViewById(R.id.tv_relation_subuser);

		tvTitleBar = (TextView) findViewById(R.id.tv_relation_title);
		tvTitleBar.setText(UtilModule.GetTitleName());

		tvNickname = (TextView) findViewById(R.id.tv_subuser_nickname);
		ivGender = (ImageView) findViewById(R.id.iv_subuser_gender);
		tvAllPoint = (TextView) findViewById(R.id.tv_subuser_allpoint);
		tvAccountLevel = (TextView) findViewById(R.id.tv_subuser_accountlevel);
		tvSubUserNum = (TextView) findViewById(R.id.tv_subuser_subusernum);
		ivPortrait = (ImageView) findViewById(R.id.iv_subuser_portrait);

		llSuperior = (LinearLayout) findViewById(R.id.ll_relation_superior);

		tvLowerAccountNum = (TextView) findViewById(R.id.tv_lower_account_num);

		tv_relation_title = (TextView) findViewById(R.id.tv_relation_title);

		titleBack = (ImageView) findViewById(R.id.iv_relation_back);
		titleBack.setOnTouchListener(new View.OnTouchListener() {
			// 返回
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					titleBack.setBackgroundResource(R.drawable.title_back_selected);
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					titleBack.setBackgroundResource(R.drawable.title_back_normal);
					finish();
					overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
				}

				// Returning false lets the event also reach the view's own onTouchEvent.
				return false;
			}
		});

		barReload = (ProgressBar) findViewById(R.id.prog_relation_update);
		titleReload = (ImageView) findViewById(R.id.iv_relation_reload);
		titleReload.setOnTouchListener(new View.OnTouchListener() {
			// 重新加载
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					titleReload.setBackgroundResource(R.drawable.title_reload_selected);
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					titleReload.setBackgroundResource(R.drawable.title_reload_normal);
					// A tap during a running reload does nothing.
					if (!isUpdateRelation) {
						isUpdateRelation = true;
						titleReload.setVisibility(View.GONE);
						barReload.setVisibility(View.VISIBLE);
						barReload.setProgress(0);
						// Set before reloadProgress starts, because its loop only runs while the
						// state is above 0 and would otherwise end at once.
						iCurNetState = 1;
						new Thread(new reloadProgress()).start();
						new Thread(new ThreadUpdateRelation()).start();
					}
				}

				return false;
			}
		});

		Database db = new Database(context);
		// Reads the subusernum column of the cduserinfo table; the database is closed right after.
		tvLowerAccountNum.setText("  下级用户  (总数" + db.sqlRead("cduserinfo", "subusernum") + ")");
		db.dbClose();

	}

	/**
	 * Maps each sub-user to display values: gender "0" picks the female portrait and icon, any
	 * other value the male ones. The keys in the from array bind in order to the view ids in
	 * item_subuser.
	 */
	public ListAdapter GetSubUserAdapter() {

		// 生成动态数组，并且转载数据
		ArrayList<HashMap<String, Object>> listItem = new ArrayList<HashMap<String, Object>>();
		for (int k = 0; k < listSubUser.size(); k++) {
			HashMap<String, Object> mapItem = new HashMap<String, Object>();
			mapItem.put("accountname", listSubUser.get(k).get("accountname"));
			// ParseRelation puts all five keys into every map it returns, so gender is present
			// here.
			if (listSubUser.get(k).get("gender").equals("0")) {
				// 女生
				mapItem.put("portrait", R.drawable.portrait_sys_2);
				mapItem.put("gender", R.drawable.icon_gender_female);
			} else {
				// 男生
				mapItem.put("portrait", R.drawable.portrait_sys_1);
				mapItem.put("gender", R.drawable.icon_gender_male);
			}
			mapItem.put("accountname", listSubUser.get(k).get("accountname"));
			// The numeric fields are shown with a label prefixed.
			mapItem.put("allpoint", "积分：" + listSubUser.get(k).get("allpoint"));
			mapItem.put("accountlevel", "等级：" + listSubUser.get(k).get("accountlevel"));
			mapItem.put("subusernum", "子用户：" + listSubUser.get(k).get("subusernum"));
			listItem.add(mapItem);
		}

		// 生成适配器的ImageItem <====> 动态数组的元素，两者一一对应
		SimpleAdapter listSetAdapter = new SimpleAdapter(context, listItem, R.layout.item_subuser, new String[] {
				"portrait", "accountname", "gender", "allpoint", "accountlevel", "subusernum" }, new int[] {
				R.id.iv_subuser_portrait, R.id.tv_subuser_nickname, R.id.iv_subuser_gender, R.id.tv_subuser_allpoint,
				R.id.tv_subuser_accountlevel, R.id.tv_subuser_subusernum });

		return listSetAdapter;
	}

	/**
	 * Parses a reply only if it carries the state 0 tag. It takes the first superior block and
	 * every subuser block, keeping only units ParseRelation accepts.
	 */
	public void GetRelationInfo(String strSource) {

		String strCurAccountState = "<cd.state>0</cd.state>";
		int iPos1 = 0;
		int iPos2 = 0;
		String strTemp = "";
		int iCount = 0;

		// A reply without this tag leaves both lists as they were, so the handler shows the
		// previous contents.
		if (strSource.indexOf(strCurAccountState) < 0) {
			return;
		}
		listSuperior.clear();
		listSubUser.clear();

		iPos1 = strSource.indexOf("<superior>");
		if (iPos1 >= 0) {
			// 10 is the length of "<superior>", so iPos1 points at the block's content.
			iPos1 = iPos1 + 10;
			iPos2 = strSource.indexOf("</superior>", iPos1);
			if (iPos2 > 0) {
				strTemp = strSource.substring(iPos1, iPos2);
				HashMap<String, String> mapItem = ParseRelation(strTemp);
				if (mapItem != null) {
					listSuperior.add(mapItem);
				}
			}
		}

		iPos1 = 0;
		// Example: for "<subuser>A</subuser><subuser>B</subuser>" the first pass finds 0 and 10,
		// takes substring(9, 10) = "A" and resumes at 20; the second takes "B" and resumes at 40,
		// where no tag remains.
		while ((iPos1 = strSource.indexOf("<subuser>", iPos1)) >= 0) {
			iPos2 = strSource.indexOf("</subuser>", iPos1);
			// An opening tag with no closing tag ends the scan; units found before it are kept.
			if (iPos2 < 0) {
				break;
			}
			// 9 is the length of "<subuser>".
			iPos1 = iPos1 + 9;
			strTemp = strSource.substring(iPos1, iPos2);
			iCount++;
			// A unit missing any of the five fields is skipped but still counted in iCount.
			HashMap<String, String> mapItem = ParseRelation(strTemp);
			if (mapItem != null) {
				// The list was already emptied above, so this clear finds it empty.
				if (iCount == 1) {
					listSubUser.clear();
				}
				listSubUser.add(mapItem);
			}
			// 10 is the length of "</subuser>", so the next search starts after this unit.
			iPos1 = iPos2 + 10;
		}

	}

	/**
	 * Takes the first occurrence of each of five tags and counts the ones found with a closing
	 * tag; only when all five are found does it return a map, otherwise null. Values are the raw
	 * text between tags, not trimmed, and an empty tag pair still counts.
	 */
	public HashMap<String, String> ParseRelation(String strUnit) {
		HashMap<String, String> mapItem = null;

		int iPos1 = 0;
		int iPos2 = 0;
		String strAccountName = "";
		String strGender = "";
		String strAllPoint = "";
		String strAccountLevel = "";
		String strSubUserNum = "";
		int iCount = 0;

		iPos1 = strUnit.indexOf("<accountname>");
		if (iPos1 >= 0) {
			// 13 is the length of "<accountname>"; the other offsets below are likewise the
			// lengths of their opening tags.
			iPos1 = iPos1 + 13;
			iPos2 = strUnit.indexOf("</accountname>", iPos1);
			if (iPos2 > 0) {
				strAccountName = strUnit.substring(iPos1, iPos2);
				iCount++;
			}
		}

		iPos1 = strUnit.indexOf("<gender>");
		if (iPos1 >= 0) {
			iPos1 = iPos1 + 8;
			iPos2 = strUnit.indexOf("</gender>", iPos1);
			if (iPos2 > 0) {
				strGender = strUnit.substring(iPos1, iPos2);
				iCount++;
			}
		}

		iPos1 = strUnit.indexOf("<allpoint>");
		if (iPos1 >= 0) {
			iPos1 = iPos1 + 10;
			iPos2 = strUnit.indexOf("</allpoint>", iPos1);
			if (iPos2 > 0) {
				strAllPoint = strUnit.substring(iPos1, iPos2);
				iCount++;
			}
		}

		iPos1 = strUnit.indexOf("<accountlevel>");
		if (iPos1 >= 0) {
			iPos1 = iPos1 + 14;
			iPos2 = strUnit.indexOf("</accountlevel>", iPos1);
			if (iPos2 > 0) {
				strAccountLevel = strUnit.substring(iPos1, iPos2);
				iCount++;
			}
		}

		iPos1 = strUnit.indexOf("<subusernum>");
		if (iPos1 >= 0) {
			iPos1 = iPos1 + 12;
			iPos2 = strUnit.indexOf("</subusernum>", iPos1);
			if (iPos2 > 0) {
				strSubUserNum = strUnit.substring(iPos1, iPos2);
				iCount++;
			}
		}

		// Example: a unit lacking subusernum ends with iCount 4 and yields null.
		if (iCount == 5) {
			mapItem = new HashMap<String, String>();
			mapItem.put("accountname", strAccountName);
			mapItem.put("gender", strGender);
			mapItem.put("allpoint", strAllPoint);
			mapItem.put("accountlevel", strAccountLevel);
			mapItem.put("subusernum", strSubUserNum);
		}

		return mapItem;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back leaves with the same slide animation as the title back button; returning true stops
		// the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();

			overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The default theme is not applied here, so it comes from the layout itself.
		if (MainActivity.iThemeType != 0) {
			switchTheme();
		}
	}

	// 切换主题
	public void switchTheme() {
		// Theme 0 sets the light resources; any other value sets the night-mode backgrounds and
		// divider.
		if (MainActivity.iThemeType == 0) {
			tvTitleBar.setBackgroundResource(R.drawable.bg_main_title);

			tv_relation_title.setBackgroundColor(Color.WHITE);

			rl_relation.setBackgroundResource(R.drawable.bg_roid_ui);
			tvSubUser.setBackgroundColor(Color.WHITE);
			lvSubUser.setDivider(this.getResources().getDrawable(R.drawable.list_divider));
		} else {
			tvTitleBar.setBackgroundResource(R.drawable.maintab_toolbar_bg2);
			tv_relation_title.setBackgroundResource(R.drawable.global_background_nightmode);

			tvSubUser.setBackgroundResource(R.drawable.global_background_nightmode);

			rl_relation.setBackgroundResource(R.drawable.global_background_nightmode);
			lvSubUser.setDivider(this.getResources().getDrawable(R.drawable.divide_line));
		}
	}

	public void createDialog() {
		// A new dialog is built and shown unless the current one is still showing. Being
		// cancelable, it can be closed before the data arrives.
		if (loadDialog != null) {
			if (!loadDialog.isShowing()) {
				loadDialog = new ProgressDialog(this);
				loadDialog.setIndeterminate(true);
				loadDialog.setMessage("正在加载数据，请您稍候！ ^_^");
				loadDialog.setCancelable(true);
				loadDialog.show();
			}
		} else {
			loadDialog = new ProgressDialog(this);
			loadDialog.setIndeterminate(true);
			loadDialog.setMessage("正在加载数据，请您稍候！ ^_^");
			loadDialog.setCancelable(true);
			loadDialog.show();
		}
	}

	class ThreadUpdateRelation extends Thread {
		@Override
		public void run() {

			try {

				DataProcess dtProcess = new DataProcess();
				String strNetCmd = "[action=relation]" + "[accountname=" + UtilModule.strAccountName + "]"
						+ "[accountpswd=" + UtilModule.strAccountPswd + "]";
				// The log line leaves out the password field.
				Log.v("ThreadUpdateRelation", "[action=relation]" + "[accountname=" + UtilModule.strAccountName + "]");
				// The network call blocks, which is why it runs on this thread.
				String strTemp = dtProcess.NetConnection(2, strNetCmd, UtilModule.strUserId, 2);
				// Replies shorter than 4 characters count as failures and get exactly one retry.
				// The check below uses the same threshold, so length 3 or less means
				// NETWORK_FAILED.
				if (strTemp.length() < 4) {
					strTemp = dtProcess.NetConnection(2, strNetCmd, UtilModule.strUserId, 2);
				}

				Log.v("ThreadUpdateRelation", strTemp);

				if (loadDialog != null)
					loadDialog.dismiss();

				// The result goes through the handler because views may only be changed on the UI
				// thread.
				Message message = new Message();
				if (strTemp.length() > 3) {
					GetRelationInfo(strTemp);
					message.what = UPDATEINFO_OK;
				} else {
					message.what = NETWORK_FAILED;
				}
				myHandler.sendMessage(message);

				// The flags are reset on both paths so a later reload tap can start a new fetch.
				// Setting iCurNetState to 0 also stops the reloadProgress loop; it takes the lock
				// reloadProgress steps the state under, so a step cannot undo it.
				isUpdateRelation = false;
				synchronized (RelationActivity.this) {
					iCurNetState = 0;
				}
			} catch (Exception e) {
				// If anything above throws, the flags are reset but no message is posted, so the
				// views keep their previous text.
				isUpdateRelation = false;
				synchronized (RelationActivity.this) {
					iCurNetState = 0;
				}
				
				e.printStackTrace();
			}
		}
	}

	class reloadProgress extends Thread {	
		@Override
		public void run() {
			// Ends once the fetch thread has set the state to 0.
			while (iCurNetState > 0) {
				try {
					Thread.sleep(150);

					// Each check and the write after it are done under one lock, so a reset to 0 by
					// the fetch thread is not written over.
					synchronized (RelationActivity.this) {
						if (iCurNetState >= 1) {
							// Keeps the step within 1 to 6 before it is reported.
							iCurNetState = iCurNetState <= 6 ? iCurNetState : 1;
							Message message = new Message();
							message.what = RELOAD_UPDATE;
							myHandler.sendMessage(message);
						} else {
							break;
						}
					}

					Thread.sleep(150);

					synchronized (RelationActivity.this) {
						if (iCurNetState >= 1) {
							// Example: step 6 becomes 7 here and wraps to 1, so the bar cycles 1
							// to 6.
							iCurNetState++;
							iCurNetState = iCurNetState <= 6 ? iCurNetState : 1;
						} else {
							break;
						}
					}
				} catch (Exception e) {
					// Any exception, such as an interrupt during sleep, ends the loop.
					iCurNetState = 0;
					
					e.printStackTrace();
				}
			}

			// Sent after the loop in every case so the handler swaps the bar back for the reload
			// icon.
			Message message = new Message();
			message.what = RELOAD_END;
			myHandler.sendMessage(message);
		}
	}

	/**
	 * Created as a field while the activity is constructed on the UI thread, so its messages are
	 * handled there.
	 */
	Handler myHandler = new Handler() {
		// 重写消息处理函数
		@Override
		public void handleMessage(Message msg) {
			// 获取数据并处理
			switch (msg.what) {
			case UPDATEINFO_OK:

				// With no superior parsed, the text view shows a message instead and the details
				// layout stays as the layout defines it.
				if (listSuperior.size() < 1){
					tvSuperior.setText("您的上级账户暂不存在");
				}
				else
				{
					// Only element 0 is shown; GetRelationInfo adds at most one superior per
					// reply.
					if (listSuperior.get(0).get("gender").equals("0")) {
						// 女生
						ivPortrait.setBackgroundResource(R.drawable.portrait_sys_2);
						ivGender.setBackgroundResource(R.drawable.icon_gender_female);
					} else {
						// 男生
						ivPortrait.setBackgroundResource(R.drawable.portrait_sys_1);
						ivGender.setBackgroundResource(R.drawable.icon_gender_male);
					}
					tvNickname.setText(listSuperior.get(0).get("accountname"));
					tvAllPoint.setText("积分：" + listSuperior.get(0).get("allpoint"));
					tvAccountLevel.setText("等级：" + listSuperior.get(0).get("accountlevel"));
					tvSubUserNum.setText("子用户：" + listSuperior.get(0).get("subusernum"));

					tvSuperior.setVisibility(View.GONE);
					llSuperior.setVisibility(View.VISIBLE);//显示账户信息
				}

				// With no sub-users, the explanatory text is shown in place of the list. Otherwise
				// the list replaces it and gets a fresh adapter built from listSubUser.
				if (listSubUser.size() < 1) {
					tvSubUser
							.setText("您的下级账户（子用户数）为0 \n您可以通过回复其他用户求助增加子用户数，对方成为您的子用户，将按时给你上交积分！");
					lvSubUser.setVisibility(View.GONE);
					tvSubUser.setVisibility(View.VISIBLE);
				} else {
					tvSubUser.setVisibility(View.GONE);
					lvSubUser.setVisibility(View.VISIBLE);
					lvSubUser.setAdapter(GetSubUserAdapter());
				}
				break;

			case NETWORK_FAILED:

				// Both text views show the same network error, and an alert is opened whose button
				// only closes it.
				tvSuperior.setText("联网异常，确保网络正常后请重试！");
				tvSubUser.setText("联网异常，确保网络正常后请重试！");

				new AlertDialog.Builder(RelationActivity.this)
						.setIcon(R.drawable.icon_failed)
						.setTitle("联网失败")
						.setMessage("连接网络失败，请确保网络连接正常！")
						.setPositiveButton(R.string.btn_know,
								new android.content.DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int whichButton) {

									}
								}).show();
				break;
			case RELOAD_UPDATE:
				// The value is read when the message is handled, not when it was sent.
				barReload.setProgress(iCurNetState);
				break;

			case RELOAD_END:

				barReload.setVisibility(View.GONE);
				titleReload.setVisibility(View.VISIBLE);
				break;

			default:
				break;
			}
			super.handleMessage(msg);
		}
	};

}
