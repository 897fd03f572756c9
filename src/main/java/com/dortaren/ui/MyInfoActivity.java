/*
 * Shows the signed-in user's profile from the local "cduserinfo" table, refreshes it from the
 * network on worker threads, and sends taps on its rows to other screens. onCreate builds the
 * views and listeners in initAccountInfoUI, then starts ThreadMyInfo if an account is logged in.
 * That thread fetches and saves the account data, then posts a result code to myInfoHandler, which
 * on the UI thread calls UpdateAccountInfo to copy the table into the views. A tap on the reload
 * icon also starts reloadProgress, which cycles iCurNetState through 1 to 6 to drive the progress
 * bar until ThreadMyInfo sets it back to 0. The portrait comes from a built-in resource, the
 * static bitmapPortrait, or a download by ThreadGetPortrait.
 */
package com.dortaren.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.dortaren.MainActivity;
import com.dortaren.R;
import com.dortaren.db.Database;
import com.dortaren.http.DataProcess;
import com.dortaren.logic.ICDActivity;
import com.dortaren.logic.MainService;
import com.dortaren.util.UtilModule;

import java.io.File;

/**
 * 我的信息界面（个人主页）
 */
public class MyInfoActivity extends Activity implements ICDActivity {

	private ImageView ivTitleReload, ivUserPortrait, ivUserGender;
	private TextView tvLocation, tvSignature, tvAccountName, tvUserNickname,
			tvUserRank, tvAccountPoint, tvSubUserNum, tv_title_bar;
	private Button btnAccountEdit;
	/**
	 * Parsed from the "gender" column. A value of 2 selects the female icon and anything else the
	 * male one; the value is also passed as text to UtilModule.getPortrait.
	 */
	private int iCurUserGender = 1;
	private RelativeLayout rel_location, rel_account, relSubUserNum,
			relFatePeople, relAccountLevel, relAccountPoint;
	/**
	 * True while ThreadMyInfo runs. Together with iCurNetState == 0 it keeps the reload icon from
	 * starting a second fetch.
	 */
	private boolean isConnectNet = false;
	/**
	 * Shared by the UI thread and both worker threads. 0 means idle, and 1 to 6 means a fetch is
	 * running. The nonzero value is also the progress shown by progReload, and reloadProgress
	 * loops while it is above 0.
	 */
	private int iCurNetState = 0;
	/**
	 * Built once in initAccountInfoUI. It is dismissed by several handler cases and also directly
	 * by ThreadMyInfo.
	 */
	private Dialog dialog;
	private TextView tv_loading_msg = null;// 加载提示
	/**
	 * Written by UpdateAccountInfo before it starts ThreadGetPortrait, which reads it to know
	 * which image to fetch.
	 */
	private String strPortraitName = "";
	private ProgressBar progReload;
	private ScrollView sv_view_account;

	/**
	 * Codes that worker threads post to myInfoHandler. The first five come from ThreadMyInfo and
	 * reloadProgress, and the last two from ThreadGetPortrait.
	 */
	protected static final int RELOAD_UPDATE = 1;
	protected static final int UPDATEACCOUNTINFO_OK = 2;
	protected static final int UPDATEACCOUNTINFO_EXCEPTION = 3;
	protected static final int UPDATEACCOUNTINFO_FAILED = 4;
	protected static final int RELOAD_END = 5;
	protected static final int CREATE_FAILURE = 280;
	protected static final int GETPORTRAITSUCCESS = 281;
	/**
	 * Static, so a downloaded portrait stays available to later instances. UpdateAccountInfo
	 * reuses it when the file exists and no new portrait was saved.
	 */
	public static Bitmap bitmapPortrait = null;

	// 获取账号信息生成后的处理逻辑
	Handler myInfoHandler = new Handler() {
		// The handler is created with the activity on its main thread, so every view change the
		// worker threads need is routed through these cases.
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case RELOAD_UPDATE:
				progReload.setProgress(iCurNetState);
				break;
			case UPDATEACCOUNTINFO_OK:
				if (dialog != null) {
					dialog.dismiss();
				}
				Log.v("msg", "handler UPDATEACCOUNTINFO_OK");
				// SaveAccountInfo has already written the response, so the views are redrawn from
				// the database.
				UpdateAccountInfo();
				break;
			case UPDATEACCOUNTINFO_EXCEPTION:
				if (dialog != null) {
					dialog.dismiss();
				}
				UtilModule
						.initToast(MyInfoActivity.this, R.layout.my_toast, "刷新数据失败，请重试", Toast.LENGTH_SHORT);
				break;
			case UPDATEACCOUNTINFO_FAILED:
				if (dialog != null) {
					dialog.dismiss();
				}
				UtilModule.initToast(MyInfoActivity.this, R.layout.my_toast, "联网失败，请检查网络配置", Toast.LENGTH_SHORT);
				break;
			case RELOAD_END:
				// Swaps the progress bar back for the reload icon once the progress loop has
				// ended.
				progReload.setVisibility(View.GONE);
				ivTitleReload.setVisibility(View.VISIBLE);
				if (dialog != null) {
					dialog.dismiss();
				}
				break;
			case CREATE_FAILURE:
				UtilModule.initToast(MyInfoActivity.this, R.layout.my_toast,
						"没找到存储卡，无法显示头像", Toast.LENGTH_SHORT);
				break;
			case GETPORTRAITSUCCESS:
				// ThreadGetPortrait posts this code even when both download attempts return null,
				// so the old image is kept in that case.
				if (bitmapPortrait != null) {
					ivUserPortrait.setImageBitmap(bitmapPortrait);
				}
				break;
			}
			super.handleMessage(msg);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registers this instance with MainService under the key "MyInfoActivity".
		MainService.addActivity("MyInfoActivity", this);
		// The window feature must be requested before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.ac_myself_info);
		// 更新“个人资料界面”数据
		initAccountInfoUI();
		// This startup fetch shows no dialog and no progress animation. ThreadMyInfo still sets
		// iCurNetState to 1, so the reload icon is blocked until it finishes.
		if (UtilModule.isAccountLogin) {
			new Thread(new ThreadMyInfo()).start();
		}
		Log.i("msg", "MyInfoActivity onCreate");
	}

	@Override
	protected void onResume() {
		// 更新“个人资料界面”数据
		super.onResume();
		// Redraws from the database on every return to this screen, without a network call.
		if (UtilModule.isAccountLogin) {
			Log.i("msg", "判断用户是否登录");
			UpdateAccountInfo();
			btnAccountEdit.setText("编辑");
		}

		// The flag is set by AccountInfoEditActivity and cleared here, so the extra redraw happens
		// only once per save.
		if (AccountInfoEditActivity.isSaveAccountInfo) {
			Log.v("msg", "MyInfoActivity.onResume保存用户账号资料,isSaveAccountInfo: "
					+ AccountInfoEditActivity.isSaveAccountInfo);
			UpdateAccountInfo();
			AccountInfoEditActivity.isSaveAccountInfo = false;
		}
		// Reapplies the theme in case it changed while another screen was in front.
		refresh("THEME_CHANGE");
	}

	/**
	 * Must run after setContentView. Every touch listener here follows one pattern: ACTION_DOWN
	 * sets the pressed background, ACTION_CANCEL and ACTION_UP restore the normal one for the
	 * current theme, and only ACTION_UP acts. Returning false leaves the event unconsumed.
	 */
	public void initAccountInfoUI() {
		dialog = new Dialog(MyInfoActivity.this, R.style.dialog_style);
		dialog.setContentView(R.layout.loading_dialog);
		dialog.getWindow().setBackgroundDrawableResource(
				android.R.color.transparent);
		// The loading text view is found in the dialog's layout, not the activity's.
		tv_loading_msg = (TextView) dialog.findViewById(R.id.tv_loading_msg); // 加载提示
		progReload = (ProgressBar) findViewById(R.id.prog_myInfo_update);
		tvSignature = (TextView) findViewById(R.id.tv_signature);
		tvUserNickname = (TextView) findViewById(R.id.tv_uzoo_nickname);
		ivUserGender = (ImageView) findViewById(R.id.iv_gender);
		sv_view_account = (ScrollView) findViewById(R.id.sv_view_account);
		tv_title_bar = (TextView) findViewById(R.id.tv_title_bar);
		ivTitleReload = (ImageView) findViewById(R.id.iv_myInfo_reload);

		ivTitleReload.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					ivTitleReload
							.setBackgroundResource(R.drawable.title_reload_selected);
				} else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
					ivTitleReload
							.setBackgroundResource(R.drawable.title_reload_normal);
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					ivTitleReload
							.setBackgroundResource(R.drawable.title_reload_normal);
					if (!UtilModule.isAccountLogin) {
						UtilModule.initToast(MyInfoActivity.this,
								R.layout.my_toast, "您还没有登录或者注册", Toast.LENGTH_SHORT);
					} else {
						// 点击图片后获取数据
						if (iCurNetState == 0 && !isConnectNet) {
							// Reached only when no fetch is in progress.
							tv_loading_msg.setText("正在获取数据…");
							dialog.show();

							// The state is set to 1 before either thread starts. Otherwise
							// reloadProgress could see 0, skip its loop and post RELOAD_END at
							// once.
							iCurNetState = 1;
							ivTitleReload.setVisibility(View.GONE);
							progReload.setVisibility(View.VISIBLE);
							progReload.setProgress(0);
							// Two threads run together: one animates the progress bar and one
							// fetches the data. They are linked only through iCurNetState.
							new Thread(new reloadProgress()).start();
							new Thread(new ThreadMyInfo()).start();
						}
					}
				}
				return false;
			}
		});
		btnAccountEdit = (Button) findViewById(R.id.btn_edit_userinfo);// 账户资料编辑按钮
		// With no account, the same button reads as registration and opens the login screen.
		if (!UtilModule.isAccountLogin) {
			btnAccountEdit.setText("注册");

		} else {
			btnAccountEdit.setText("编辑");
		}
		btnAccountEdit.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					btnAccountEdit
							.setBackgroundResource(R.drawable.btn_style_zero_pressed);
				} else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
					btnAccountEdit
							.setBackgroundResource(R.drawable.btn_style_zero_normal);
				}else if (event.getAction() == MotionEvent.ACTION_UP) {
					btnAccountEdit
							.setBackgroundResource(R.drawable.btn_style_zero_normal);
					if (!UtilModule.isAccountLogin) {
						UtilModule.OpenLoginUI(MyInfoActivity.this);
					} else {
						Intent EditAccountInfoIntent = new Intent();
						EditAccountInfoIntent.setClass(MyInfoActivity.this,
								AccountInfoEditActivity.class);
						startActivity(EditAccountInfoIntent);
					}
				} 
				return false;
			}
		});
		tvLocation = (TextView) findViewById(R.id.tv_location);
		tvAccountName = (TextView) findViewById(R.id.tv_account_name);
		ivUserPortrait = (ImageView) findViewById(R.id.iv_photo_user);
		// A plain click listener, so this view gets no pressed-state background.
		ivUserPortrait.setOnClickListener(new Button.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!UtilModule.isAccountLogin) {
					UtilModule.OpenLoginUI(MyInfoActivity.this);
				} else {
					Intent EditAccountInfoIntent = new Intent();
					EditAccountInfoIntent.setClass(MyInfoActivity.this,
							AccountInfoEditActivity.class);
					startActivity(EditAccountInfoIntent);
				}
			}
		});
		tvSubUserNum = (TextView) findViewById(R.id.tv_uzoo_subusernum);
		rel_location = (RelativeLayout) findViewById(R.id.rel_location);
		rel_location.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					rel_location.setBackgroundResource(R.drawable.list_above_sel);
				} else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
					// Theme 0 uses the default drawables, and every other theme uses the variants
					// ending in 1.
					if (MainActivity.iThemeType == 0) {
						rel_location
								.setBackgroundResource(R.drawable.list_above_nor);
					} else {
						rel_location
								.setBackgroundResource(R.drawable.list_above_nor1);
					}
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					if (MainActivity.iThemeType == 0) {
						rel_location
								.setBackgroundResource(R.drawable.list_above_nor);
					} else {
						rel_location
								.setBackgroundResource(R.drawable.list_above_nor1);
					}
					// The location row opens the settings screen without checking the login state.
					Intent setIntent = new Intent();
					setIntent.setClass(MyInfoActivity.this,
							SettingActivity.class);
					startActivity(setIntent);
				} 
				return false;
			}
		});
		rel_account = (RelativeLayout) findViewById(R.id.rel_account);
		rel_account.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					rel_account.setBackgroundResource(R.drawable.list_below_sel);
				} else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
					if (MainActivity.iThemeType == 0) {
						rel_account
								.setBackgroundResource(R.drawable.list_below_nor);
					} else {
						rel_account
								.setBackgroundResource(R.drawable.list_below_nor1);
					}
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					if (MainActivity.iThemeType == 0) {
						rel_account
								.setBackgroundResource(R.drawable.list_below_nor);
					} else {
						rel_account
								.setBackgroundResource(R.drawable.list_below_nor1);
					}
					Bundle bundle = new Bundle();
					// Passes "2" as login_type to LoginOrRegisActivity.
					bundle.putString("login_type", "2");
					Intent loginIntent = new Intent();
					loginIntent.setClass(MyInfoActivity.this,
							LoginOrRegisActivity.class);
					loginIntent.putExtras(bundle);
					startActivity(loginIntent);
					overridePendingTransition(R.anim.slide_left_in,
							R.anim.slide_left_out);
				} 

				return false;
			}
		});
		relSubUserNum = (RelativeLayout) findViewById(R.id.rel_subusernum);
		relSubUserNum.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					relSubUserNum
							.setBackgroundResource(R.drawable.bg_panel_below_left_sel);
				} else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
					if (MainActivity.iThemeType == 0) {
						relSubUserNum
								.setBackgroundResource(R.drawable.bg_panel_below_left_nor);
					} else {
						relSubUserNum
								.setBackgroundResource(R.drawable.bg_panel_below_left_nor1);
					}
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					if (MainActivity.iThemeType == 0) {
						relSubUserNum
								.setBackgroundResource(R.drawable.bg_panel_below_left_nor);
					} else {
						relSubUserNum
								.setBackgroundResource(R.drawable.bg_panel_below_left_nor1);
					}
					// Rows that show account data open the login screen instead of their target
					// while no account is logged in.
					if (!UtilModule.isAccountLogin) {
						UtilModule.OpenLoginUI(MyInfoActivity.this);
					} else {
						Intent relationIntent = new Intent();
						relationIntent.setClass(MyInfoActivity.this,
								RelationActivity.class);
						startActivity(relationIntent);
						overridePendingTransition(R.anim.slide_left_in,
								R.anim.slide_left_out);
					}
				} 

				return false;
			}
		});
		relFatePeople = (RelativeLayout) findViewById(R.id.rel_fate_people);
		relFatePeople.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					relFatePeople
							.setBackgroundResource(R.drawable.bg_panel_below_right_sel);
				} else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
					if (MainActivity.iThemeType == 0) {
						relFatePeople
								.setBackgroundResource(R.drawable.bg_panel_below_right_nor);
					} else {
						relFatePeople
								.setBackgroundResource(R.drawable.bg_panel_below_right_nor1);
					}
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					if (MainActivity.iThemeType == 0) {
						relFatePeople
								.setBackgroundResource(R.drawable.bg_panel_below_right_nor);
					} else {
						relFatePeople
								.setBackgroundResource(R.drawable.bg_panel_below_right_nor1);
					}
					if (!UtilModule.isAccountLogin) {
						UtilModule.OpenLoginUI(MyInfoActivity.this);
					} else {
						Intent fatePeopleIntent = new Intent();
						fatePeopleIntent.setClass(MyInfoActivity.this,
								FatePeopleActivity.class);
						startActivity(fatePeopleIntent);
						overridePendingTransition(R.anim.slide_left_in,
								R.anim.slide_left_out);
					}
				}

				return false;
			}
		});
		tvUserRank = (TextView) findViewById(R.id.tv_uzoo_userrank);
		relAccountLevel = (RelativeLayout) findViewById(R.id.rel_account_level);
		relAccountLevel.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					relAccountLevel
							.setBackgroundResource(R.drawable.bg_panel_above_left_sel);
				} else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
					if (MainActivity.iThemeType == 0) {
						relAccountLevel
								.setBackgroundResource(R.drawable.bg_panel_above_left_nor);
					} else {
						relAccountLevel
								.setBackgroundResource(R.drawable.bg_panel_above_left_nor1);
					}
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					if (MainActivity.iThemeType == 0) {
						relAccountLevel
								.setBackgroundResource(R.drawable.bg_panel_above_left_nor);
					} else {
						relAccountLevel
								.setBackgroundResource(R.drawable.bg_panel_above_left_nor1);
					}

					if (!UtilModule.isAccountLogin) {
						UtilModule.OpenLoginUI(MyInfoActivity.this);
					} else {
						Intent subuserrankIntent = new Intent();
						Bundle bundle = new Bundle();
						// The level row and the points row open the same RankingActivity and
						// differ only in iType: "2" here and "1" for points.
						bundle.putString("iType", "2");
						subuserrankIntent.putExtras(bundle);

						subuserrankIntent.setClass(MyInfoActivity.this,
								RankingActivity.class);
						startActivity(subuserrankIntent);
						overridePendingTransition(R.anim.slide_left_in,
								R.anim.slide_left_out);
					}
				}

				return false;
			}
		});
		tvAccountPoint = (TextView) findViewById(R.id.tv_uzoo_accountpoint);
		relAccountPoint = (RelativeLayout) findViewById(R.id.rel_account_point);
		relAccountPoint.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					relAccountPoint
							.setBackgroundResource(R.drawable.bg_panel_above_right_sel);
				} else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
					if (MainActivity.iThemeType == 0) {
						relAccountPoint
								.setBackgroundResource(R.drawable.bg_panel_above_right_nor);
					} else {
						relAccountPoint
								.setBackgroundResource(R.drawable.bg_panel_above_right_nor1);
					}
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					if (MainActivity.iThemeType == 0) {
						relAccountPoint
								.setBackgroundResource(R.drawable.bg_panel_above_right_nor);
					} else {
						relAccountPoint
								.setBackgroundResource(R.drawable.bg_panel_above_right_nor1);
					}
					if (!UtilModule.isAccountLogin) {
						UtilModule.OpenLoginUI(MyInfoActivity.this);
					} else {
						Intent subuserrankIntent = new Intent();
						Bundle bundle = new Bundle();
						bundle.putString("iType", "1");
						subuserrankIntent.putExtras(bundle);
						subuserrankIntent.setClass(MyInfoActivity.this,
								RankingActivity.class);
						startActivity(subuserrankIntent);
						overridePendingTransition(R.anim.slide_left_in,
								R.anim.slide_left_out);
					}
				}

				return false;
			}
		});
	}

	@Override
	public void init() {
	}

	@Override
	public void refresh(Object... param) {
		// Callers must pass at least one argument, and the first must be a String. Only
		// "THEME_CHANGE" has an effect.
		Log.i("msg", "MyInfoActivity:" + param[0]);
		if (((String) param[0]).equals("THEME_CHANGE")) {
			// These are the same normal backgrounds the touch listeners restore, so a row looks
			// the same after a tap as after a theme change.
			if (MainActivity.iThemeType == 0) {
				sv_view_account.setBackgroundResource(R.drawable.bg_roid_ui);
				tv_title_bar.setBackgroundResource(R.drawable.bg_main_title);
				relAccountLevel
						.setBackgroundResource(R.drawable.bg_panel_above_left_nor);
				relAccountPoint
						.setBackgroundResource(R.drawable.bg_panel_above_right_nor);
				relSubUserNum
						.setBackgroundResource(R.drawable.bg_panel_below_left_nor);
				relFatePeople
						.setBackgroundResource(R.drawable.bg_panel_below_right_nor);
				rel_location.setBackgroundResource(R.drawable.list_above_nor);
				rel_account.setBackgroundResource(R.drawable.list_below_nor);
				btnAccountEdit.setBackgroundResource(R.drawable.btn_style_zero_normal);
			} else {
				sv_view_account
						.setBackgroundResource(R.drawable.global_background_nightmode);
				tv_title_bar
						.setBackgroundResource(R.drawable.maintab_toolbar_bg2);
				relAccountLevel
						.setBackgroundResource(R.drawable.bg_panel_above_left_nor1);
				relAccountPoint
						.setBackgroundResource(R.drawable.bg_panel_above_right_nor1);
				relSubUserNum
						.setBackgroundResource(R.drawable.bg_panel_below_left_nor1);
				relFatePeople
						.setBackgroundResource(R.drawable.bg_panel_below_right_nor1);
				rel_location.setBackgroundResource(R.drawable.list_above_nor1);
				rel_account.setBackgroundResource(R.drawable.list_below_nor1);
				btnAccountEdit.setBackgroundResource(R.drawable.btn_confirm_nor);
			}
		}
	}

	// 更新账号信息
	public void UpdateAccountInfo() {
		// Must run on the UI thread because it writes views. It opens a new Database on each call
		// and closes it at the end. The values it reads are also stored in UtilModule statics for
		// use elsewhere.
		Database db = new Database(getApplication());
		if (UtilModule.isAccountLogin) {
			UtilModule.strNickName = db.sqlRead("cduserinfo", "nickname");
			UtilModule.strAccountPermission = db.sqlRead("cduserinfo",
					"permission");
			// 更新用户昵称
			if (!UtilModule.strNickName.equals(" ")
					&& UtilModule.strNickName.length() > 0) {
				// An empty value or a single space counts as unset and shows the " --"
				// placeholder.
				tvUserNickname.setText(UtilModule.strNickName);
			} else {
				tvUserNickname.setText(" --");
			}
			// 更新用户签名信息
			UtilModule.strSignature = db.sqlRead("cduserinfo", "signature");
			if (UtilModule.strSignature.length() > 22) {
				// Signatures longer than 22 characters are cut to 20 plus "...". For example, 25
				// characters show as 23. Signatures of 21 or 22 characters are shown whole.
				tvSignature.setText(UtilModule.strSignature.substring(0, 20)
						+ "...");
			} else if (!UtilModule.strSignature.equals(" ")
					&& UtilModule.strSignature.length() > 0) {
				tvSignature.setText(UtilModule.strSignature);
			} else {
				tvSignature.setText("你比较懒哦，点击编辑，写出你的签名档");
			}
			// 更新用户性别
			UtilModule.strUserGender = db.sqlRead("cduserinfo", "gender");
			Log.v("gendeemsg", UtilModule.strUserGender + "");
			if (UtilModule.isAccountLogin) {
				try {
					// A non-numeric gender throws here and is caught. The icon is then left
					// unchanged, and iCurUserGender keeps its previous value.
					iCurUserGender = Integer.parseInt(UtilModule.strUserGender);
					Drawable pngGender;
					if (iCurUserGender == 2) {
						// 更换女性图标
						pngGender = getResources().getDrawable(
								R.drawable.icon_gender_female);
					} else {
						// 更换男性图标
						pngGender = getResources().getDrawable(
								R.drawable.icon_gender_male);
					}
					ivUserGender.setBackgroundDrawable(pngGender);
				} catch (Exception e) {
					e.fillInStackTrace();
				}
			}
			// 更新用户账号
			if (UtilModule.isAccountLogin) {
				tvAccountName.setText(UtilModule.strAccountName);
			}
			// 更新用户地址
			if (db.sqlRead("cduserinfo", "city").length() > 0) {
				// The city is written only when it is non-empty, so otherwise the view keeps its
				// earlier text.
				tvLocation.setText(db.sqlRead("cduserinfo", "city"));
			}
			// 更新等级与积分
			// 更新等级
			tvUserRank.setText(db.sqlRead("cduserinfo", "accountlevel"));
			// 更新总和
			tvAccountPoint.setText(db.sqlRead("cduserinfo", "allpoint"));
			Log.v("test", "-------->MyInfoActivity,UpdateAccountInfo"
					+ (db.sqlRead("cduserinfo", "allpoint")));
			// 更新附属用户数量
			tvSubUserNum.setText(db.sqlRead("cduserinfo", "subusernum"));
			// 更新头像
			UtilModule.iPortraitType = Integer.parseInt(db.sqlRead(
					"cduserinfo", "iportraittype"));
			// The iportraittype column read above must hold an integer, because that parse is not
			// inside a try.
			UtilModule.headPortraitId = db.sqlRead("cduserinfo", "portrait");

			Log.i("msg", "headPortraitId:" + UtilModule.headPortraitId + ":"
					+ UtilModule.iPortraitType);
			// Clears any background drawable so that only the image set below shows.
			ivUserPortrait.setBackgroundDrawable(null);
			// Type other than 2 with a name containing "portrait" means a built-in image, but it
			// is only applied for type 1. Everything else is treated as a file under /dortaren on
			// external storage.
			if (UtilModule.iPortraitType != 2
					&& UtilModule.headPortraitId.indexOf("portrait") != -1) {
				if (UtilModule.iPortraitType == 1) {
					try {
						Log.i("msg", "UtilModule.headPortraitId:"
								+ UtilModule.headPortraitId);
						ivUserPortrait.setImageResource(UtilModule.getPortrait(
								getApplication(), UtilModule.headPortraitId,
								UtilModule.strUserGender));
					} catch (Exception e) {
						e.fillInStackTrace();
					}
				}
			} else {
				// This branch covers type 2 and any name that does not contain "portrait".
				strPortraitName = UtilModule.headPortraitId;
				Log.i("msg", "strPortraitName:" + strPortraitName + ":"
						+ AccountInfoEditActivity.isSaveportrait);
				File file = new File(Environment
						.getExternalStorageDirectory()
						+ "/dortaren/" + strPortraitName);
				// The cached bitmap is reused only when a bitmap exists, no new portrait was just
				// saved, and the file is present on external storage.
				if (bitmapPortrait != null
						&& !AccountInfoEditActivity.isSaveportrait
						&& file.exists()) {
					ivUserPortrait.setImageBitmap(bitmapPortrait);
				} else {
					// The save flag is cleared so that the next call can reuse the cache again.
					AccountInfoEditActivity.isSaveportrait = false;
					if (strPortraitName.indexOf("portrait") > -1) {
						// A type-2 record whose name still contains "portrait" is shown as a
						// built-in image, chosen by the parsed gender.
						ivUserPortrait
								.setImageResource(UtilModule.getPortrait(this,
										strPortraitName, iCurUserGender + ""));
					} else {
						// Otherwise the image is fetched in the background, and the result arrives
						// later through GETPORTRAITSUCCESS.
						new Thread(new ThreadGetPortrait()).start();
					}

				}
			}
		}
		// Runs on both paths, so the database is also closed when no account is logged in.
		db.dbClose();
	}

	/**
	 * Downloads strPortraitName into the dortaren folder and stores it in the static
	 * bitmapPortrait. Posts CREATE_FAILURE if the folder cannot be created.
	 */
	class ThreadGetPortrait extends Thread {

		@Override
		public void run() {
			Message message = new Message();

			String strFileDir = Environment.getExternalStorageDirectory()
					+ "/dortaren";
			// The download starts only when the folder exists or can be created.
			if (UtilModule.CreateFolderDir(strFileDir)) {
				bitmapPortrait = UtilModule.LoadImageFromUrl(strPortraitName,
						"dortaren");
				// A null result is retried once with the same name.
				if (bitmapPortrait == null) {
					bitmapPortrait = UtilModule.LoadImageFromUrl(
							strPortraitName, "dortaren");
				}
				// Success is reported whether or not a bitmap was obtained. The handler checks for
				// null before using it.
				message.what = GETPORTRAITSUCCESS;
				myInfoHandler.sendMessage(message);
			} else {
				Message msg1 = new Message();
				msg1.what = CREATE_FAILURE;
				myInfoHandler.sendMessage(msg1);
			}
			Log.i("msg", "ThreadLoadPhotoOnline:" + bitmapPortrait);
		}
	}

	// 刷新账号数据线程
	class ThreadMyInfo extends Thread {
		/**
		 * Sets the busy flags itself, so a fetch started from onCreate also blocks the reload
		 * icon.
		 */
		public void run() {
			try {
				iCurNetState = 1;
				isConnectNet = true;
				DataProcess dtProcess = new DataProcess();
				// The request asks for all account fields of the current account name. It is sent
				// with UtilModule.strUserId.
				String strNetCmd = "[action=selall][accountname="
						+ UtilModule.strAccountName + "]";
				String strTemp;

				strTemp = dtProcess.NetConnection(2, strNetCmd,
						UtilModule.strUserId, 2);
				// A reply shorter than 4 characters counts as a failed connection and is retried
				// once. For example, a 3-character reply leads to a second request, and only a
				// reply of 4 or more characters then reaches SaveAccountInfo.
				if (strTemp.length() < 4) {
					// 重连一次获取数据
					strTemp = dtProcess.NetConnection(2, strNetCmd,
							UtilModule.strUserId, 2);
				}
				Log.v("test", "MyInfoActivity,strNetCmd : " + strNetCmd);
				Log.v("test", "MyInfoActivity,strTemp : " + strTemp);
				// The dialog is dismissed here before the result code is posted; the handler cases
				// dismiss it again.
				if (dialog != null) {
					dialog.dismiss();
				}

				Message message = new Message();
				if (strTemp.length() > 3) {
					// SaveAccountInfo's boolean result decides between a redraw and the "refresh
					// failed" toast.
					if (UtilModule.SaveAccountInfo(getBaseContext(), strTemp)) {
						message.what = UPDATEACCOUNTINFO_OK;
					} else {
						message.what = UPDATEACCOUNTINFO_EXCEPTION;
					}
				} else {
					message.what = UPDATEACCOUNTINFO_FAILED;
				}
				myInfoHandler.sendMessage(message);
				// Resetting to 0 also stops reloadProgress, which then posts RELOAD_END. The reset
				// takes the lock reloadProgress steps the state under, so a step cannot undo it.
				synchronized (MyInfoActivity.this) {
					iCurNetState = 0;
				}
				// Cleared after the state reset, so both gates for the reload icon are open again
				// once this runs.
				isConnectNet = false;
			} catch (Exception e) {
				// Also reset on any exception so the reload button becomes usable again and the
				// progress loop ends, and tell the user the update failed.
				synchronized (MyInfoActivity.this) {
					iCurNetState = 0;
				}
				isConnectNet = false;
				myInfoHandler.sendEmptyMessage(UPDATEACCOUNTINFO_EXCEPTION);
				e.printStackTrace();
			}
		}
	}

	/**
	 * Drives the reload progress bar. It repeatedly posts RELOAD_UPDATE and steps iCurNetState
	 * until the state drops to 0.
	 */
	class reloadProgress extends Thread {
		public void run() {
			// Ends as soon as ThreadMyInfo or an exception sets the state to 0.
			while (iCurNetState > 0) {
				try {
					Thread.sleep(150);
					if (iCurNetState >= 1) {
						// Keeps the state within 1 to 6 even if it was changed between checks.
						if (iCurNetState > 6) {
							iCurNetState = 1;
						}
						Message message = new Message();
						message.what = RELOAD_UPDATE;
						// The handler reads iCurNetState when it processes the message, so the bar
						// shows the value current at that moment.
						myInfoHandler.sendMessage(message);
						Thread.sleep(150);
						// Rechecked after the sleep because ThreadMyInfo may have set the state to
						// 0 meanwhile. Incrementing 0 would restart the loop, so the check and the
						// step are done under one lock.
						synchronized (MyInfoActivity.this) {
							if (iCurNetState >= 1) {
								// Each step takes about 300 ms (two 150 ms sleeps). The value goes
								// 1, 2, …, 6, and a 7 wraps back to 1, so the bar keeps cycling
								// until the fetch ends.
								iCurNetState++;
								if (iCurNetState > 6) {
									iCurNetState = 1;
								}
							} else {
								break;
							}
						}
					} else {
						break;
					}
				} catch (Exception e) {
					// Any exception here, such as an interrupted sleep, sets the state to 0 and
					// ends the loop.
					iCurNetState = 0;
					e.printStackTrace();
				}
			}
			// Posted exactly once however the loop ends, so the reload icon always returns and the
			// dialog is dismissed.
			Message messageEnd = new Message();
			messageEnd.what = RELOAD_END;
			myInfoHandler.sendMessage(messageEnd);
		}
	}
}
