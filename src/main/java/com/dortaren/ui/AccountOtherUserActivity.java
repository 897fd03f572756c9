/*
 * Shows another user's profile: it reads the target account name, portrait id and calling screen
 * from the launching intent, fetches the profile on a background thread, and fills the views when
 * myHandler receives the outcome. Worker threads report by posting message codes to myHandler,
 * which runs on the main thread, dismisses the loading dialog, shows a toast or calls
 * UpdateAccountInfoUI. A reload tap starts ThreadUpdateAccount and reloadProgress together;
 * reloadProgress steps iCurNetState through 1..6 to animate the bar until the network thread sets
 * it to 0 under the activity's lock. Portraits that are not bundled resources are downloaded by
 * ThreadGetPortrait.
 */
package com.dortaren.ui;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.dortaren.MainActivity;
import com.dortaren.R;
import com.dortaren.http.DataProcess;
import com.dortaren.util.JavaUtil;
import com.dortaren.util.UtilModule;

import java.util.ArrayList;
import java.util.HashMap;

public class AccountOtherUserActivity extends Activity {

	/**
	 * Message codes for myHandler; all five differ from each other and from the portrait codes 280
	 * and 281, so a single switch can tell every outcome apart.
	 */
	protected static final int UPDATEINFO_OK = 0x110;
	protected static final int UPDATEINFO_EXCEPTION = 0x112;
	protected static final int NETWORK_FAILED = 0x111;
	protected static final int RELOAD_UPDATE = 0x113;
	protected static final int RELOAD_END = 0x114;
	
	private ProgressBar barReload;
	
	/**
	 * Only created by createDialog; ThreadUpdateAccount dismisses it if it exists.
	 */
	private ProgressDialog loadDialog = null;
	/**
	 * Loading dialog shown at startup and on reload; each handler outcome dismisses it, and
	 * ThreadUpdateAccount also dismisses it before posting.
	 */
	private Dialog dialog = null;
	private Context context;
	private TextView tvTitleBar;
	private ImageView ivRankBack;
	private RelativeLayout relAccountLevel;
	private RelativeLayout relAccountPoint;
	private RelativeLayout relSubUserNum;
	private RelativeLayout relHelpsDetails;

	private ImageView titleReload;

	private RelativeLayout rel_account;
	private RelativeLayout rel_location;
	private RelativeLayout rel_signature;

	/**
	 * Blocks a second reload while a fetch is running; the update thread sets it at start and
	 * clears it when it ends or fails.
	 */
	private boolean isNetworking = false;
	/**
	 * 0 means idle and makes reloadProgress stop; 1 to 6 is the current progress-bar step while a
	 * reload is shown.
	 */
	private int iCurNetState = 0;
	/**
	 * Stays 1 until a gender is parsed; any value other than 2 selects the male icon.
	 */
	private int iCurUserGender = 1;

	private String strNetCmd = "";
	private String strPortrait = "";
	private String strAccountName = "";
	private String strAccountSignature = "";
	private String strUserGender = "";
	private String strNickName = "";
	/**
	 * When this is "AnswerActivity", leaving the screen brings AnswerActivity back to the front.
	 */
	private String strFromActivity = "";

	private ScrollView sv_view_account;

	private TextView tvSignature;
	private TextView tvUserNickname;
	private ImageView ivUserGender;
	private TextView tvLocation;
	private TextView tvAccountName;
	private ImageView ivUserPortrait;
	private TextView tvUserRank;
	private TextView tvAccountPoint;

	private TextView tvSubUserNum;
	/**
	 * Written by ThreadUpdateAccount before it posts UPDATEINFO_OK, then read by the handler and
	 * passed to UpdateAccountInfoUI.
	 */
	public HashMap<String, String> userInfoMap = null;

	/**
	 * Written by ThreadGetPortrait and shown by the handler on ThreadGetPortrait_OK; it may still
	 * be null then.
	 */
	public Bitmap bitmapPortrait = null;

	private static final int ThreadGetPortrait_OK = 281;
	private static final int ThreadGetPortrait_FAIL = 280;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before setContentView, because the framework rejects window features requested
		// after content is set.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.ac_other_user_info);

		this.context = this.getBaseContext();

		// Must come before the thread starts, since ThreadUpdateAccount builds its request from
		// strAccountName.
		getBundle();
		initUserUI();

		// The first fetch runs without reloadProgress, so iCurNetState stays 0 and only the
		// loading dialog shown by initUserUI signals progress.
		new Thread(new ThreadUpdateAccount()).start();
	}

	// 接收传递过来的包裹
	private void getBundle() {
		Bundle data = new Bundle();
		// getExtras returns null when the intent carries no extras; the fields then keep their ""
		// defaults, while a missing key gives null, which is why strFromActivity is null-checked
		// before use.
		data = this.getIntent().getExtras();

		if (data != null) {
			strAccountName = data.getString("accountname");
			strPortrait = data.getString("portrait");
			strFromActivity = data.getString("from");
			Log.v("test", "In AccountOtherUserActivity.onCreate(),strAccountName : "
							+ strAccountName);
		}
	}

	public void initUserUI() {
		// Loading dialog with a transparent window, so only the loading_dialog layout is visible.
		dialog = new Dialog(AccountOtherUserActivity.this,R.style.dialog_style);
		dialog.setContentView(R.layout.loading_dialog);
		dialog.getWindow().setBackgroundDrawableResource(
				android.R.color.transparent);

		titleReload = (ImageView) this.findViewById(R.id.iv_account_reload);
		barReload = (ProgressBar) this.findViewById(R.id.prog_account_update);

		tvSignature     = (TextView) this.findViewById(R.id.tv_signature);
		tvUserNickname  = (TextView) this.findViewById(R.id.tv_uzoo_nickname);
		ivUserGender    = (ImageView) this.findViewById(R.id.iv_gender);
		tvLocation      = (TextView) this.findViewById(R.id.tv_location);
		tvAccountName   = (TextView) this.findViewById(R.id.tv_account_name);
		tvTitleBar      = (TextView) this.findViewById(R.id.tv_account_title);
		ivUserPortrait  = (ImageView) this.findViewById(R.id.iv_photo_user);
		tvUserRank      = (TextView) this.findViewById(R.id.tv_uzoo_userrank);
		tvAccountPoint  = (TextView) this.findViewById(R.id.tv_uzoo_accountpoint);
		
		// Final so the reload listener below can change the loading text.
		final TextView tvLoadingMsg  = (TextView) dialog.findViewById(R.id.tv_loading_msg);
		
		ivRankBack  	= (ImageView) this.findViewById(R.id.iv_rank_back);
		ivRankBack.setOnTouchListener(new OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				// DOWN shows the pressed image; CANCEL, OUTSIDE and UP restore the normal one, and
				// only UP leaves the screen.
				if (event.getAction() == MotionEvent.ACTION_DOWN){
					AccountOtherUserActivity.this.ivRankBack.setBackgroundResource(R.drawable.title_back_selected);
				}
				else if (event.getAction() == MotionEvent.ACTION_CANCEL){
					AccountOtherUserActivity.this.ivRankBack.setBackgroundResource(R.drawable.title_back_normal);
				}
				else if (event.getAction() == MotionEvent.ACTION_OUTSIDE){
					AccountOtherUserActivity.this.ivRankBack.setBackgroundResource(R.drawable.title_back_normal);
				}
				else if(event.getAction() == MotionEvent.ACTION_UP){
					AccountOtherUserActivity.this.ivRankBack.setBackgroundResource(R.drawable.title_back_normal);
					
					//判断返回按钮是询问者发出的还是其他人
					if(strFromActivity != null && strFromActivity.equals("AnswerActivity")){
						Intent intent = new Intent();
						intent.setClass(AccountOtherUserActivity.this, AnswerActivity.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
						JavaUtil.from_answerimage = true;
						startActivity(intent);
					}
					
					finish();
				}
				return false;
			}
		});
		
		sv_view_account  = (ScrollView) this.findViewById(R.id.sv_view_account);
		rel_location     = (RelativeLayout) this.findViewById(R.id.rel_location);
		rel_account      = (RelativeLayout) this.findViewById(R.id.rel_account);
		tvSubUserNum     = (TextView) this.findViewById(R.id.tv_uzoo_subusernum);
		rel_signature    = (RelativeLayout) this.findViewById(R.id.rel_signature);

		relSubUserNum = (RelativeLayout) this.findViewById(R.id.rel_subusernum);
		// Sub-user panel: the normal background follows MainActivity.iThemeType (0 picks the nor
		// drawables, any other value the nor1 ones), matching switchTheme. UP opens
		// RankingActivity with iType "3" and a slide-in animation.
		relSubUserNum.setOnTouchListener(new OnTouchListener() {
					public boolean onTouch(View v, MotionEvent event) {
						if (event.getAction() == MotionEvent.ACTION_DOWN) {
							AccountOtherUserActivity.this.relSubUserNum.setBackgroundResource(R.drawable.bg_panel_below_left_sel);
						}else if (event.getAction() == MotionEvent.ACTION_CANCEL){
							if (MainActivity.iThemeType == 0) {
								AccountOtherUserActivity.this.relSubUserNum.setBackgroundResource(R.drawable.bg_panel_below_left_nor);
							} else {
								AccountOtherUserActivity.this.relSubUserNum.setBackgroundResource(R.drawable.bg_panel_below_left_nor1);
							}
						} else if (event.getAction() == MotionEvent.ACTION_UP) {
							if (MainActivity.iThemeType == 0) {
								AccountOtherUserActivity.this.relSubUserNum.setBackgroundResource(R.drawable.bg_panel_below_left_nor);
							} else {
								AccountOtherUserActivity.this.relSubUserNum.setBackgroundResource(R.drawable.bg_panel_below_left_nor1);
							}
							Intent subuserrankIntent = new Intent();
							Bundle bundle = new Bundle();							
							bundle.putString("iType", "3");
							Log.v("msg", "In AccountActivity,relSubUserNum.onTouch,iType");
							
							subuserrankIntent.putExtras(bundle);
							subuserrankIntent.setClass(AccountOtherUserActivity.this,RankingActivity.class);
							startActivity(subuserrankIntent);
							AccountOtherUserActivity.this.overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
						}
						return false;
					}
				});
		
		tvUserRank = (TextView) this.findViewById(R.id.tv_uzoo_userrank);
		relAccountLevel = (RelativeLayout) this.findViewById(R.id.rel_account_level);
		// Level panel: same press handling, opening RankingActivity with iType "2" and the default
		// transition, since no overridePendingTransition call follows.
		relAccountLevel.setOnTouchListener(new OnTouchListener() {
					public boolean onTouch(View v, MotionEvent event) {
						if (event.getAction() == MotionEvent.ACTION_DOWN) {
							AccountOtherUserActivity.this.relAccountLevel.setBackgroundResource(R.drawable.bg_panel_above_left_sel);
						}else if (event.getAction() == MotionEvent.ACTION_CANCEL){
							if (MainActivity.iThemeType == 0) {
								AccountOtherUserActivity.this.relAccountLevel.setBackgroundResource(R.drawable.bg_panel_above_left_nor);
							} else {
								AccountOtherUserActivity.this.relAccountLevel.setBackgroundResource(R.drawable.bg_panel_above_left_nor1);
							}
						} else if (event.getAction() == MotionEvent.ACTION_UP) {
							if (MainActivity.iThemeType == 0) {
								AccountOtherUserActivity.this.relAccountLevel.setBackgroundResource(R.drawable.bg_panel_above_left_nor);
							} else {
								AccountOtherUserActivity.this.relAccountLevel.setBackgroundResource(R.drawable.bg_panel_above_left_nor1);
							}
							Intent subuserrankIntent = new Intent();
							Bundle bundle = new Bundle();							
							bundle.putString("iType", "2");
							Log.v("msg", "In AccountActivity,relSubUserNum.onTouch,iType");
							
							subuserrankIntent.putExtras(bundle);
							subuserrankIntent.setClass(AccountOtherUserActivity.this,RankingActivity.class);
							startActivity(subuserrankIntent);
						}
						return false;
					}
				});
		
		relHelpsDetails = (RelativeLayout) this.findViewById(R.id.rel_help);
		// Help panel: UP opens GetOtherHelpActivity with this user's name, portrait, gender and
		// nickname; gender and nickname stay "" until UpdateAccountInfoUI has run.
		relHelpsDetails.setOnTouchListener(new OnTouchListener() {
					public boolean onTouch(View v, MotionEvent event) {
						if (event.getAction() == MotionEvent.ACTION_DOWN) {
							AccountOtherUserActivity.this.relHelpsDetails.setBackgroundResource(R.drawable.bg_panel_below_right_sel);
						}else if (event.getAction() == MotionEvent.ACTION_CANCEL){
							if (MainActivity.iThemeType == 0) {
								AccountOtherUserActivity.this.relHelpsDetails.setBackgroundResource(R.drawable.bg_panel_below_right_nor);
							} else {
								AccountOtherUserActivity.this.relHelpsDetails.setBackgroundResource(R.drawable.bg_panel_below_right_nor1);
							}
						} else if (event.getAction() == MotionEvent.ACTION_UP) {
							if (MainActivity.iThemeType == 0) {
								AccountOtherUserActivity.this.relHelpsDetails.setBackgroundResource(R.drawable.bg_panel_below_right_nor);
							} else {
								AccountOtherUserActivity.this.relHelpsDetails.setBackgroundResource(R.drawable.bg_panel_below_right_nor1);
							}
							
							Intent intent = new Intent();
							Bundle bundle = new Bundle();						
							bundle.putString("accountname", strAccountName);
							bundle.putString("portrait", strPortrait);
							bundle.putString("gender", strUserGender);
							bundle.putString("nickname", strNickName);
							intent.putExtras(bundle);
							intent.setClass(AccountOtherUserActivity.this, GetOtherHelpActivity.class);
							startActivity(intent);
						}
						return false;
					}
				});
		
		tvAccountPoint = (TextView) this.findViewById(R.id.tv_uzoo_accountpoint);
		relAccountPoint = (RelativeLayout) this.findViewById(R.id.rel_account_point);
		// Points panel: opens RankingActivity with iType "1" using the same slide animation as the
		// sub-user panel.
		relAccountPoint.setOnTouchListener(new OnTouchListener() {
					public boolean onTouch(View v, MotionEvent event) {
						if (event.getAction() == MotionEvent.ACTION_DOWN) {
							AccountOtherUserActivity.this.relAccountPoint.setBackgroundResource(R.drawable.bg_panel_above_right_sel);
						}else if (event.getAction() == MotionEvent.ACTION_CANCEL){
							if (MainActivity.iThemeType == 0) {
								AccountOtherUserActivity.this.relAccountPoint.setBackgroundResource(R.drawable.bg_panel_above_right_nor);
							} else {
								AccountOtherUserActivity.this.relAccountPoint.setBackgroundResource(R.drawable.bg_panel_above_right_nor1);
							}
						} else if (event.getAction() == MotionEvent.ACTION_UP) {
							if (MainActivity.iThemeType == 0) {
								AccountOtherUserActivity.this.relAccountPoint.setBackgroundResource(R.drawable.bg_panel_above_right_nor);
							} else {
								AccountOtherUserActivity.this.relAccountPoint.setBackgroundResource(R.drawable.bg_panel_above_right_nor1);
							}
							
							Intent subuserrankIntent = new Intent();
							Bundle bundle = new Bundle();
							
							bundle.putString("iType", "1");
							Log.v("msg", "In AccountActivity,relSubUserNum.onTouch,iType");
							
							subuserrankIntent.putExtras(bundle);
							subuserrankIntent.setClass(AccountOtherUserActivity.this,RankingActivity.class);
							startActivity(subuserrankIntent);
							AccountOtherUserActivity.this.overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
						}
						return false;
					}
				});
		
		titleReload.setOnTouchListener(new OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					titleReload.setBackgroundResource(R.drawable.title_reload_selected);
					}
				else if (event.getAction() == MotionEvent.ACTION_UP) {
					titleReload.setBackgroundResource(R.drawable.title_reload_normal);
					// isNetworking is set here, before either thread starts, so a second tap made
					// before the network thread runs is also ignored.
					if (!isNetworking) {								
							isNetworking = true;
							titleReload.setVisibility(View.GONE);
							barReload.setVisibility(View.VISIBLE);
							barReload.setProgress(0);
							// Must be nonzero before reloadProgress starts, because its loop exits
							// at once while the state is 0.
							iCurNetState = 1;
							
							tvLoadingMsg.setText("正在获取数据...");
							dialog.show();
							// The two threads share iCurNetState: reloadProgress animates until
							// ThreadUpdateAccount resets it to 0, after which RELOAD_END hides the
							// bar and restores the reload icon.
							new Thread(new reloadProgress()).start();
						new Thread(new ThreadUpdateAccount()).start();
					}
				}
				return false;
			}
		});
		
		ImageView ivSubMenu1 = (ImageView) this.findViewById(R.id.iv_submenu1);
		ImageView ivSubMenu2 = (ImageView) this.findViewById(R.id.iv_submenu2);
		ivSubMenu1.setVisibility(View.GONE);
		ivSubMenu2.setVisibility(View.GONE);
		
		// Covers the first fetch that onCreate starts right after this method returns.
		tvLoadingMsg.setText("正在获取数据...");
		dialog.show();
	}

	// 性别的adapter
	public ListAdapter GetGenderAdapter() {
		// Builds a two-row list: index 0 pairs the male icon with "男", index 1 the female icon
		// with "女"; the keys iv_type and tv_content map onto the two views of item_gender.
		ArrayList<HashMap<String, Object>> listItem = new ArrayList<HashMap<String, Object>>();
		String[] strGender = { "男", "女" };
		int[] iGenderMenuIcon = { R.drawable.icon_gender_male,
				R.drawable.icon_gender_female };

		for (int k = 0; k < strGender.length; k++) {
			HashMap<String, Object> mapItem = new HashMap<String, Object>();
			mapItem.put("iv_type", iGenderMenuIcon[k]);// 添加图像资源的ID
			mapItem.put("tv_content", strGender[k]);
			listItem.add(mapItem);
		}

		// 生成适配器的ImageItem <====> 动态数组的元素，两者一一对应
		SimpleAdapter listItemAdapter = new SimpleAdapter(this, listItem, // 数据源
				R.layout.item_gender, // ListItem的XML布局实现
				new String[] { "iv_type", "tv_content" },
				new int[] { R.id.iv_gender_type, R.id.tv_gender_content });
		return listItemAdapter;
	}

	/**
	 * Runs on the main thread from the handler. Expects the map to hold non-null strNickName,
	 * strUserGender, accountsignature and strLocation values, because those are dereferenced
	 * without checks.
	 */
	public void UpdateAccountInfoUI(HashMap<String, String> userInfoMap) {
		tvTitleBar.setText("用户资料");
		strNickName = userInfoMap.get("strNickName");
		// A nickname that is empty or exactly one space is shown as " --".
		if (!strNickName.equals(" ")
				&& (strNickName.length() > 0)) {
			tvUserNickname.setText(strNickName);
		} else {
			tvUserNickname.setText(" --");
		}

		strUserGender = userInfoMap.get("strUserGender");
		try {
			// "2" selects the female icon and any other number the male one; a non-numeric value
			// throws, the catch swallows it, and both the icon and the previous iCurUserGender are
			// kept.
			iCurUserGender = Integer.parseInt(strUserGender);
			Drawable pngGender;
			if (iCurUserGender == 2) {
				pngGender = getResources().getDrawable(
						R.drawable.icon_gender_female);
			} else {
				pngGender = getResources().getDrawable(
						R.drawable.icon_gender_male);
			}
			ivUserGender.setBackgroundDrawable(pngGender);

		} catch (Exception e) {
			e.fillInStackTrace();
		}

		strPortrait = userInfoMap.get("strPortraitId");
		Log.v("test", "AccountOtherUserActivity.UpdateAccountInfoUI,strPortrait: "
						+ strPortrait);
		try {
			if ((strPortrait != null) && !strPortrait.equals("")) {
				// The bundled portrait for this id and gender is always set as the background
				// first. An id containing "portrait" is then set as the image directly; any other
				// id goes to ThreadGetPortrait as a URL, and the background shows until the
				// downloaded bitmap arrives.
				ivUserPortrait.setBackgroundResource(UtilModule.getPortrait(context, strPortrait, iCurUserGender + ""));
				if (strPortrait.indexOf("portrait") > -1) {
					ivUserPortrait.setImageResource(UtilModule.getPortrait(
							this, strPortrait, iCurUserGender + ""));
				} else {
					new Thread(new ThreadGetPortrait()).start();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		strAccountSignature = userInfoMap.get("accountsignature");
		// A signature made only of whitespace counts as empty and shows the placeholder text.
		if (strAccountSignature.trim().length() > 0)
			tvSignature.setText(strAccountSignature);
		else
			tvSignature.setText("该用户比较懒，未写任何东西");

		// The account name comes from the launching intent, not from the server map.
		tvAccountName.setText(strAccountName);

		if ((userInfoMap.get("strLocation")).length() > 0) {
			tvLocation.setText(userInfoMap.get("strLocation"));
		} else {
			tvLocation.setText("未知城市");
		}

		tvUserRank.setText(userInfoMap.get("accountlevel"));
		tvAccountPoint.setText(userInfoMap.get("allpoint"));
		tvSubUserNum.setText(userInfoMap.get("subusernum"));
	}

	/** 用于接收子线程传来的消息并更新界面 */
	Handler myHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case RELOAD_UPDATE:
				// Sets the bar to the current step, 1 to 6.
				barReload.setProgress(iCurNetState);
				break;
			case RELOAD_END:
				barReload.setVisibility(View.GONE);
				titleReload.setVisibility(View.VISIBLE);
				
				if (dialog != null)
					dialog.dismiss();
				break;
			// The map is already set when this arrives, because the network thread assigns it
			// before posting.
			case UPDATEINFO_OK:
				if (dialog != null)
					dialog.dismiss();
				// 正常显示用户资料界面
				UpdateAccountInfoUI(userInfoMap);
				break;
			case NETWORK_FAILED:
				if (dialog != null)
					dialog.dismiss();
				UtilModule.initToast(AccountOtherUserActivity.this, R.layout.my_toast,"无法连接到网络，请检查网路配置", Toast.LENGTH_SHORT);
				break;
			case UPDATEINFO_EXCEPTION:
				if (dialog != null)
					dialog.dismiss();
				UtilModule.initToast(AccountOtherUserActivity.this, R.layout.my_toast,"数据更新存在异常，请将该问题反馈给我们，谢谢！",Toast.LENGTH_SHORT);
				break;

			case ThreadGetPortrait_OK:
				// OK is posted even when both downloads returned null, so a null bitmap leaves the
				// current image in place.
				if (bitmapPortrait != null) {
					ivUserPortrait.setImageBitmap(bitmapPortrait);
				}
				break;
			case ThreadGetPortrait_FAIL:
				UtilModule.initToast(AccountOtherUserActivity.this, R.layout.my_toast, "没找到存储卡，无法显示头像", Toast.LENGTH_SHORT);
				break;

			}
			super.handleMessage(msg);
		}
	};

	// 获取其他用户资料的后台线程
	class ThreadUpdateAccount extends Thread {
		@Override
		public void run() {
			try {
				Log.v("test","AccountOtherUserActivity.ThreadUpdateAccount,start------>");
				// Set for the first fetch too, so reload taps are ignored while it runs.
				isNetworking = true;
				DataProcess  dtProcess = new DataProcess();

				//判断账户是否已登录并构造命令
				if(UtilModule.isAccountLogin){
				    strNetCmd = "[action=getaccount][accountname="
							+ UtilModule.strAccountName + "][accountnameto="+strAccountName+"]";
				}else{
				    strNetCmd = "[action=getaccount][accountnameto="+strAccountName+"]";
				}
				Log.v("test","AccountOtherUserActivity.updateUserInfoThread,strNetCmd:~"+strNetCmd);
				
				//进行网络连接处理
				String strTemp = dtProcess.NetConnection(2, strNetCmd, UtilModule.strUserId, 2);
				// Replies shorter than 4 characters count as failure and trigger one retry. For
				// example, "" or "ok" retries; if the second reply is also under 4 characters,
				// NETWORK_FAILED is posted.
				if(strTemp.length() < 4)
					strTemp = dtProcess.NetConnection(2, strNetCmd, UtilModule.strUserId, 2);
				Log.v("test","In AccountOtherUserActivity,updateUserInfoThread,strTemp:~"+strTemp);
				

				if (loadDialog != null)
					loadDialog.dismiss();
				if (dialog != null)
					dialog.dismiss();

				Message message = new Message();
				if (strTemp.length() > 3) {
					// A null result from parsing means the reply could not be read, and it is
					// reported as UPDATEINFO_EXCEPTION rather than a network error.
					userInfoMap = UtilModule.getOtherUserAccountInfo(context,strTemp);
					Log.v("test","AccountOtherUserActivity,userInfoMap: "+ userInfoMap);
					if (userInfoMap != null) {
						strNickName = userInfoMap.get("strNickName");
						message.what = UPDATEINFO_OK;
					} else {
						message.what = UPDATEINFO_EXCEPTION;
					}
				} else {
					message.what = NETWORK_FAILED;
				}
				// The result is posted before isNetworking is cleared, so a reload cannot start
				// until this fetch's outcome is queued.
				myHandler.sendMessage(message);
				isNetworking = false;
				// Clearing the state to 0 is what tells reloadProgress to stop and post
				// RELOAD_END. It is done under the lock reloadProgress steps the state with.
				synchronized (AccountOtherUserActivity.this) {
					iCurNetState = 0;
				}
				
			} catch (Exception e) {
				// Any exception ends here; a null reply, for example, throws at length(). The
				// state is reset so a running reloadProgress stops and posts RELOAD_END.
				isNetworking = false;
				synchronized (AccountOtherUserActivity.this) {
					iCurNetState = 0;
				}
				myHandler.sendEmptyMessage(UPDATEINFO_EXCEPTION);
				e.printStackTrace();
			}
		}
	}

	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returns true so the system does not also handle the back key after the activity has
		// chosen where to go.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			//判断返回按钮是询问者发出的还是其他人
			if(strFromActivity != null && strFromActivity.equals("AnswerActivity")){
				Intent intent = new Intent();
				intent.setClass(AccountOtherUserActivity.this, AnswerActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				JavaUtil.from_answerimage = true;
				startActivity(intent);
			}
			
            finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Animation thread. Trace: state 1, sleep 150 ms, post the bar at 1, sleep 150 ms, step to 2,
	 * and so on; after 6 it steps to 7 and wraps to 1, so a full cycle takes about 1.8 s.
	 * RELOAD_END is posted after the loop on every way out.
	 */
	class reloadProgress extends Thread {
		@Override
		public void run() {
			while (iCurNetState > 0) {
				try {
					Thread.sleep(150);
					// This read is not locked, so a reset to 0 made meanwhile is seen here and
					// ends the loop.
					if (iCurNetState >= 1) {
						if (iCurNetState > 6)
							iCurNetState = 1;
						Message message = new Message();
						message.what = RELOAD_UPDATE;
						myHandler.sendMessage(message);
					} else {
						break;
					}
					Thread.sleep(150);
					// Checked and stepped in one go, so a reset to 0 by the network thread is not
					// overwritten.
					synchronized (AccountOtherUserActivity.this) {
						if (iCurNetState >= 1) {
							iCurNetState++;
							if (iCurNetState > 6)
								iCurNetState = 1;
						} else {
							break;
						}
					}
				} catch (Exception e) {
					// An interrupted sleep stops the animation by forcing the idle state.
					iCurNetState = 0;
					e.printStackTrace();
				}
			}
			Message messageEnd = new Message();
			messageEnd.what = RELOAD_END;
			myHandler.sendMessage(messageEnd);
		}
	}

	/**
	 * A new ProgressDialog is created only when none exists or the current one is hidden; one
	 * already showing is left as it is.
	 */
	public void createDialog() {
		if (loadDialog != null) {
			if (!loadDialog.isShowing()) {
				loadDialog = new ProgressDialog(this);
				loadDialog.setIndeterminate(true);
				loadDialog.setMessage("刷新数据中，请您稍候！ ^_^");
				loadDialog.setCancelable(true);
				loadDialog.show();
			}
		} else {
			loadDialog = new ProgressDialog(this);
			loadDialog.setIndeterminate(true);
			loadDialog.setMessage("刷新数据中，请您稍候！ ^_^");
			loadDialog.setCancelable(true);
			loadDialog.show();
		}
	}

	@Override
	protected void onStart() {
		// Theme is reapplied each time the screen becomes visible, so a theme changed elsewhere
		// shows on return.
		super.onStart();
		switchTheme();
	}

	private void switchTheme() {
		// 0 selects the day drawables; any other value selects the night set, whose names end in 1
		// or use the night-mode background.
		if (MainActivity.iThemeType == 0) {
			sv_view_account.setBackgroundResource(R.drawable.bg_roid_ui);
			tvTitleBar.setBackgroundResource(R.drawable.bg_main_title);
			relAccountLevel.setBackgroundResource(R.drawable.bg_panel_above_left_nor);
			relAccountPoint.setBackgroundResource(R.drawable.bg_panel_above_right_nor);
			relSubUserNum.setBackgroundResource(R.drawable.bg_panel_below_left_nor);
			rel_location.setBackgroundResource(R.drawable.list_above_nor);
			rel_account.setBackgroundResource(R.drawable.list_below_nor);
			relHelpsDetails.setBackgroundResource(R.drawable.bg_panel_below_right_nor);
			rel_signature.setBackgroundResource(R.drawable.list_mid_nor);
		} else {
			sv_view_account.setBackgroundResource(R.drawable.global_background_nightmode);
			tvTitleBar.setBackgroundResource(R.drawable.maintab_toolbar_bg2);
			relAccountLevel.setBackgroundResource(R.drawable.bg_panel_above_left_nor1);
			relAccountPoint.setBackgroundResource(R.drawable.bg_panel_above_right_nor1);
			relSubUserNum.setBackgroundResource(R.drawable.bg_panel_below_left_nor1);
			rel_location.setBackgroundResource(R.drawable.list_above_nor1);
			rel_account.setBackgroundResource(R.drawable.list_below_nor1);
			relHelpsDetails.setBackgroundResource(R.drawable.bg_panel_below_right_nor1);
			rel_signature.setBackgroundResource(R.drawable.list_mid_nor1);
		}
	}

	/**
	 * Loads a portrait that is not a bundled resource from its URL into the dortaren folder on
	 * external storage. The download is tried twice, then the bitmap is handed to the handler. If
	 * the folder cannot be created, only the FAIL message is sent.
	 */
	class ThreadGetPortrait extends Thread {
			@Override
			public void run() {
				Message message = new Message();
				// Resolved on each run, so it follows the current external storage path.
				String strFileDir = Environment.getExternalStorageDirectory()
						+ "/dortaren";
				if (UtilModule.CreateFolderDir(strFileDir)) {
					// A second attempt is made only when the first returns null.
					bitmapPortrait = UtilModule.LoadImageFromUrl(strPortrait,"dortaren");
					if (bitmapPortrait == null) {
						bitmapPortrait = UtilModule.LoadImageFromUrl(strPortrait,"dortaren");
					}
					message.what = ThreadGetPortrait_OK;
					myHandler.sendMessage(message);
				} else {
					Message message1 = new Message();
					message1.what = ThreadGetPortrait_FAIL;
					myHandler.sendMessage(message1);
				}
				// Logs the bitmap, or null when both attempts failed or the folder step failed.
				Log.i("msg", "ThreadLoadPhotoOnline:" + bitmapPortrait);
			}
		}
}
