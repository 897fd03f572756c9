package com.dortaren.ui;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dortaren.MainActivity;
import com.dortaren.R;
import com.dortaren.db.Database;
import com.dortaren.http.DataProcess;
import com.dortaren.logic.ICDActivity;
import com.dortaren.logic.MainService;
import com.dortaren.util.UtilModule;

/**
 * AskHelpActivity
 * 求助页面（标签ONE）
 *
 */
public class AskHelpActivity extends Activity implements ICDActivity {
	public static boolean scrolltag = false;

	private TextView tvTitleBar;
	private RelativeLayout rlMain;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MainService.addActivity("AskHelpActivity", this);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.ac_askhelp);
		initUserInfo();
		init();
		// 未分配用户ID时，联网获取用户ID和城市
		if (UtilModule.strUserId.equals("0000000000")) {
			new ThreadFirstLogin().start();
		}
	}

	// 读取校验码、用户ID、已保存的登录账户和回复提醒设置
	private void initUserInfo() {
		UtilModule.strVerifyCode = UtilModule.ReadFile(this);
		Database db = new Database(this);
		UtilModule.strUserId = db.sqlRead(UtilModule.USER_TABLE_NAME, "userid");
		String strName = db.sqlRead(UtilModule.USER_TABLE_NAME, "accountname").trim();
		if (strName.length() > 0) {
			UtilModule.strAccountName = strName;
			UtilModule.strAccountPswd = db.sqlRead(UtilModule.USER_TABLE_NAME, "accountpswd").trim();
			UtilModule.isAccountLogin = true;
		}
		UtilModule.isAutoReply = db.sqlRead(UtilModule.SET_TABLE_NAME, "realtimereply").equals("1");
		db.dbClose();
	}

	@Override
	public void init() {
		tvTitleBar = (TextView) findViewById(R.id.tv_title_bar);
		rlMain = (RelativeLayout) findViewById(R.id.rl_main);
	}

	@Override
	protected void onResume() {
		super.onResume();
		refresh(MainActivity.TAB_THEME_REFRESH);
	}

	@Override
	public void refresh(Object... param) {
		if (param[0].equals(MainActivity.TAB_THEME_REFRESH)) {
			if (MainActivity.iThemeType == 0) {
				tvTitleBar.setBackgroundResource(R.drawable.bg_main_title);
				rlMain.setBackgroundResource(R.drawable.bg_roid_ui);
			} else {
				tvTitleBar.setBackgroundResource(R.drawable.maintab_toolbar_bg2);
				rlMain.setBackgroundResource(R.drawable.global_background_nightmode);
			}
		}
	}

	// 首次启动：发送[city=?]，服务器分配用户ID
	class ThreadFirstLogin extends Thread {
		public void run() {
			try {
				DataProcess dtProcess = new DataProcess();
				String strTemp = dtProcess.NetConnection(1, "[city=?]", UtilModule.strUserId, 1);
				if (strTemp.length() < 4) {
					Thread.sleep(2000);
					strTemp = dtProcess.NetConnection(1, "[city=?]", UtilModule.strUserId, 1);
				}
				Database db = new Database(AskHelpActivity.this);
				if (UtilModule.isSaveUserId) {
					db.sqlUpdate(UtilModule.USER_TABLE_NAME, "userid", UtilModule.strUserId);
					UtilModule.isSaveUserId = false;
				}
				String strCity = db.sqlRead(UtilModule.USER_TABLE_NAME, "city");
				db.dbClose();
				UtilModule.parseFirstLogin(AskHelpActivity.this, strCity, strTemp);
			} catch (Exception e) {
				Log.e("msg", "AskHelpActivity,ThreadFirstLogin: " + e);
			}
		}
	}
}
