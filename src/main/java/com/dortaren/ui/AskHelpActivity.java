/*
 * Runs the ask-for-help screen. On create it registers with MainService and loads the stored user
 * id, account and reply settings into UtilModule statics. If the id is still the unassigned value,
 * it fetches one on a background thread. Submitting either runs a network search, shown in a
 * result panel, or posts the question to other users, optionally with a compressed photo and a
 * vote attached. Each network call runs on its own Thread and reports back to myHandler with one
 * message code, so every view change happens on the main thread. The question, photo path and vote
 * type are instance fields that the posting thread reads and the handler resets after a successful
 * post.
 */
package com.dortaren.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dortaren.MainActivity;
import com.dortaren.R;
import com.dortaren.db.Database;
import com.dortaren.http.DataProcess;
import com.dortaren.logic.ICDActivity;
import com.dortaren.logic.MainService;
import com.dortaren.logic.Task;
import com.dortaren.util.UtilModule;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.HashMap;

/**
 * AskHelpActivity
 * 求助页面（标签ONE）
 *
 */
public class AskHelpActivity extends Activity implements ICDActivity {
	public static boolean scrolltag = false;

	private TextView tvTitleBar;
	private RelativeLayout rlMain;
	private EditText etInput;
	private ImageView ivClear, ivPhotoPreview;
	private Button btnAskPeople;
	private TextView tvAddVote, tvPhotoTip, tvResultContent;
	private RelativeLayout rlTipPhoto, rlResultContent;
	private ProgressBar barResult;

	/**
	 * Message codes the worker threads send to myHandler, which switches on them.
	 */
	protected static final int SEARCH_END = 0x101;
	protected static final int ADDQUE_OK = 0x102;
	protected static final int ACCOUNT_LOCKED = 0x103;
	protected static final int ADDQUE_FAILED = 0x104;
	protected static final int NETWORK_FAILED = 0x111;
	/**
	 * Request code for the gallery pick, matched again in onActivityResult.
	 */
	private static final int PICK_PHOTO = 1;
	private String strUserCmd = "";  // 云查的问题
	private String strQuestion = "";  // 求助的问题
	private String strPhotoPath = "";  // 压缩后待上传的图片
	/**
	 * Set to 1, 2 or 3 by setVote, sent as votetype in the addque command, and put back to 0 after
	 * a successful post.
	 */
	private int iVoteType = 0;  // 0普通，1好/差/弃权，2单选，3多选

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MainService.addActivity("AskHelpActivity", this);
		// requestWindowFeature has to come before setContentView, or the platform throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.ac_askhelp);
		// initUserInfo must run before the user-id check below, because it fills
		// UtilModule.strUserId from the database.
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
		// trim() makes a stored name of only spaces count as empty, so the account then stays
		// logged out.
		String strName = db.sqlRead(UtilModule.USER_TABLE_NAME, "accountname").trim();
		if (strName.length() > 0) {
			UtilModule.strAccountName = strName;
			UtilModule.strAccountPswd = db.sqlRead(UtilModule.USER_TABLE_NAME, "accountpswd").trim();
			UtilModule.isAccountLogin = true;
		}
		// A setting counts as on only when the stored value is exactly "1"; any other value turns
		// it off.
		UtilModule.isAutoReply = db.sqlRead(UtilModule.SET_TABLE_NAME, "realtimereply").equals("1");
		UtilModule.isAutoLocation = db.sqlRead(UtilModule.SET_TABLE_NAME, "updtlocation").equals("1");
		db.dbClose();
	}

	@Override
	public void init() {
		tvTitleBar = (TextView) findViewById(R.id.tv_title_bar);
		rlMain = (RelativeLayout) findViewById(R.id.rl_main);
		etInput = (EditText) findViewById(R.id.et_input_qustion);
		ivClear = (ImageView) findViewById(R.id.iv_clear_seekhelp);
		ivPhotoPreview = (ImageView) findViewById(R.id.iv_photo_preview);
		btnAskPeople = (Button) findViewById(R.id.btn_ask_people);
		tvAddVote = (TextView) findViewById(R.id.tv_add_vote);
		tvPhotoTip = (TextView) findViewById(R.id.tv_photo_type_tip);
		tvResultContent = (TextView) findViewById(R.id.tv_result_content);
		rlTipPhoto = (RelativeLayout) findViewById(R.id.rl_tip_photo);
		rlResultContent = (RelativeLayout) findViewById(R.id.rl_result_content);
		barResult = (ProgressBar) findViewById(R.id.result_bar_reload);

		// 输入框有内容时显示清除按钮
		etInput.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
				ivClear.setVisibility(s.length() > 0 ? View.VISIBLE : View.GONE);
			}
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
		});
		ivClear.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				etInput.setText("");
			}
		});

		// 提交：开启云查时联网检索，否则直接问问大家
		findViewById(R.id.btn_online_submit).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String strText = etInput.getText().toString().trim();
				if (strText.length() < 1) {
					UtilModule.initToast(AskHelpActivity.this, R.layout.my_toast, getString(R.string.subimit_no_question), Toast.LENGTH_SHORT);
					return;
				}
				// The text goes into history even when the submission then stops, for example at
				// the login check in askPeople.
				UtilModule.saveHistory(AskHelpActivity.this, strText);
				Database db = new Database(AskHelpActivity.this);
				// The search runs only when the stored "yuncha" setting is exactly "0"; any other
				// value sends the text straight to askPeople.
				boolean isYuncha = db.sqlRead(UtilModule.SET_TABLE_NAME, "yuncha").equals("0");
				db.dbClose();
				if (!isYuncha) {
					askPeople();
				} else if (barResult.getVisibility() != View.VISIBLE) {
					// strUserCmd is set before the thread starts because ThreadSearch reads it,
					// and the result panel later passes the same text to ResultActivity.
					strUserCmd = strText;
					tvResultContent.setText("");
					rlResultContent.setVisibility(View.VISIBLE);
					barResult.setVisibility(View.VISIBLE);
					new ThreadSearch().start();
				}
			}
		});
		btnAskPeople.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				askPeople();
			}
		});

		// 点击检索结果，打开结果页面
		View.OnClickListener openResult = new View.OnClickListener() {
			public void onClick(View v) {
				// Passes the last searched text rather than the current input, so edits made after
				// the search do not change what opens.
				Intent intent = new Intent(AskHelpActivity.this, ResultActivity.class);
				intent.putExtra("usercmd", strUserCmd);
				startActivity(intent);
			}
		};
		tvResultContent.setOnClickListener(openResult);
		findViewById(R.id.iv_result_more).setOnClickListener(openResult);

		findViewById(R.id.tv_add_photo).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_PICK, null);
				intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
				// The picked image comes back through onActivityResult under PICK_PHOTO.
				startActivityForResult(intent, PICK_PHOTO);
			}
		});
		findViewById(R.id.tv_del_photo).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				clearPhoto();
			}
		});
		tvAddVote.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showVoteDialog();
			}
		});
	}

	// 问问大家：需登录，有图片时先上传图片
	private void askPeople() {
		// The question is captured here on the main thread; ThreadAskPeople sends this copy, not
		// the live input.
		strQuestion = etInput.getText().toString().trim();
		if (strQuestion.length() < 1) {
			UtilModule.initToast(this, R.layout.my_toast, getString(R.string.subimit_no_question), Toast.LENGTH_SHORT);
		} else if (!UtilModule.isAccountLogin) {
			// When not logged in, only the login screen opens and nothing is posted; the user has
			// to submit again afterwards.
			UtilModule.OpenLoginUI(this);
		} else if (btnAskPeople.isEnabled()) {
			btnAskPeople.setEnabled(false);
			new ThreadAskPeople().start();
		}
	}

	// 压缩后的图片放在程序缓存目录
	private File getPhotoDir() {
		File dir = new File(getCacheDir(), "cdphoto");
		// The result of mkdirs is ignored; it is false also when the directory already exists.
		dir.mkdirs();
		return dir;
	}

	private void clearPhoto() {
		UtilModule.removePic(getPhotoDir().getPath());
		new File(strPhotoPath).delete();
		// An empty path tells ThreadAskPeople there is no photo to upload.
		strPhotoPath = "";
		ivPhotoPreview.setImageDrawable(null);
		rlTipPhoto.setVisibility(View.GONE);
	}

	// 选择图片后按设置的模式压缩并预览
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Other request codes, a cancelled pick or missing data leave the current photo untouched.
		if (requestCode != PICK_PHOTO || resultCode != RESULT_OK || data == null) {
			return;
		}
		try {
			String[] proj = { MediaStore.Images.Media.DATA };
			// The picked content URI is resolved to a file path through the DATA column; if the
			// cursor has no row, getString throws and the catch below shows the failure toast.
			Cursor cursor = managedQuery(data.getData(), proj, null, null, null);
			cursor.moveToFirst();
			String strPicPath = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
			String strTempPath = UtilModule.GetTempFilePath(getPhotoDir().getPath() + "/", "photo.png");
			// CompressImage's result picks the case: below 0 is a failure, 0 leaves the source as
			// it is so it is copied byte for byte to the temp path, and any positive value uses
			// strTempPath as CompressImage wrote it.
			int iRet = UtilModule.CompressImage(this, strPicPath, strTempPath);
			if (iRet < 0) {
				throw new Exception("CompressImage failed");
			} else if (iRet == 0) {  // 小图无需压缩，复制一份（上传后会删除）
				FileInputStream in = new FileInputStream(strPicPath);
				FileOutputStream out = new FileOutputStream(strTempPath);
				byte[] buf = new byte[4096];
				int n;
				while ((n = in.read(buf)) > 0) {
					out.write(buf, 0, n);
				}
				in.close();
				out.close();
			}
			// The path is replaced only after the file has been written, so any failure above
			// keeps the previous photo in place.
			strPhotoPath = strTempPath;
			ivPhotoPreview.setImageBitmap(BitmapFactory.decodeFile(strPhotoPath));
			Database db = new Database(this);
			String strModel = db.sqlRead(UtilModule.SET_TABLE_NAME, "photocompressmodel");
			db.dbClose();
			// Maps the compress-mode setting to a tip index: "3" gives 2, "2" gives 1, and any
			// other value gives 0.
			int iTip = strModel.equals("3") ? 2 : (strModel.equals("2") ? 1 : 0);
			tvPhotoTip.setText(UtilModule.strPhotoCompressTip[iTip]);
			rlTipPhoto.setVisibility(View.VISIBLE);
		} catch (Exception e) {
			Log.e("msg", "AskHelpActivity,onActivityResult: " + e);
			UtilModule.initToast(this, R.layout.my_toast, "读取图片失败，请重新选择", Toast.LENGTH_SHORT);
		}
	}

	// 投票对话框：tab_vote3为好/差/弃权投票（只需标题），否则标题加三到四个选项，单选或多选
	private void showVoteDialog() {
		View view = getLayoutInflater().inflate(R.layout.view_vote_dialog, null);
		final EditText etTitle = (EditText) view.findViewById(R.id.et_vote_title);
		final EditText[] etOpts = { (EditText) view.findViewById(R.id.et_vote_opt1), (EditText) view.findViewById(R.id.et_vote_opt2),
				(EditText) view.findViewById(R.id.et_vote_opt3), (EditText) view.findViewById(R.id.et_vote_opt4) };
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				String strVote = etTitle.getText().toString().trim();
				String[] strLetter = { "A", "B", "C", "D" };
				for (int i = 0; i < etOpts.length; i++) {
					String strOpt = etOpts[i].getText().toString().trim();
					// The first three options are required; an empty one among them shows a toast
					// and leaves the vote unset, while the button still closes the dialog. A blank
					// fourth option is simply left out.
					if (strOpt.length() < 1 && i < 3) {
						UtilModule.initToast(AskHelpActivity.this, R.layout.my_toast, "请输入投票标题和至少三个选项", Toast.LENGTH_SHORT);
						return;
					} else if (strOpt.length() > 0) {
						// Options are lettered by field position; for example, title "Lunch" with
						// options "Rice", "Noodles", "Soup" and an empty fourth builds
						// "Lunch\nA.Rice\nB.Noodles\nC.Soup".
						strVote = strVote + "\n" + strLetter[i] + "." + strOpt;
					}
				}
				// The positive button gives type 2 (single choice), the neutral one type 3
				// (multiple choice).
				setVote(which == DialogInterface.BUTTON_POSITIVE ? 2 : 3, strVote);
			}
		};
		final AlertDialog dialog = new AlertDialog.Builder(this).setTitle("发起投票").setView(view)
				.setPositiveButton("单选投票", listener).setNeutralButton("多选投票", listener)
				.setNegativeButton(R.string.cancel, null).create();
		// This tab gives type 1 from the title alone and ignores anything typed in the option
		// fields.
		view.findViewById(R.id.tab_vote3).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
				setVote(1, etTitle.getText().toString().trim());
			}
		});
		dialog.show();
	}

	private void setVote(int iType, String strVote) {
		// A blank title shows up as empty text for type 1, or as text starting with "\n" when
		// options follow; both are rejected and the earlier vote type is kept.
		if (strVote.trim().length() < 1 || strVote.startsWith("\n")) {
			UtilModule.initToast(this, R.layout.my_toast, "请输入投票标题", Toast.LENGTH_SHORT);
			return;
		}
		iVoteType = iType;
		// The vote text replaces the input, so the next post sends it as quecontent along with
		// iVoteType.
		etInput.setText(strVote);
		etInput.setSelection(strVote.length());
		// The highlighted background marks a pending vote; myHandler restores the normal one after
		// a successful post.
		tvAddVote.setBackgroundResource(R.drawable.btn_addvote_sel);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The theme is applied again on every return, so a theme changed while this screen was
		// hidden is picked up.
		refresh(MainActivity.TAB_THEME_REFRESH);
		// 从历史记录中选择的问题
		if (HistoryActivity.strSelHistory.length() > 0) {
			etInput.setText(HistoryActivity.strSelHistory);
			etInput.setSelection(HistoryActivity.strSelHistory.length());
			// The static is cleared after use, so a chosen history entry fills the input only
			// once.
			HistoryActivity.strSelHistory = "";
		}
	}

	@Override
	public void refresh(Object... param) {
		// Only the theme refresh is handled, and param[0] has to exist, since calling with no
		// arguments throws.
		if (param[0].equals(MainActivity.TAB_THEME_REFRESH)) {
			// Theme type 0 uses the main backgrounds; any other value uses the nightmode
			// drawables.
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
				// A reply shorter than 4 characters counts as failed; one retry follows after 2 s,
				// and the second reply is used whatever it holds.
				if (strTemp.length() < 4) {
					Thread.sleep(2000);
					strTemp = dtProcess.NetConnection(1, "[city=?]", UtilModule.strUserId, 1);
				}
				Database db = new Database(AskHelpActivity.this);
				// When isSaveUserId is set, the current UtilModule.strUserId is written to the
				// database and the flag is cleared, so the id is saved once.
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

	// 云查：联网检索问题，结果存入UtilModule.strRoidResult
	class ThreadSearch extends Thread {
		public void run() {
			try {
				DataProcess dtProcess = new DataProcess();
				String strTemp = dtProcess.NetConnection(2, strUserCmd, UtilModule.strUserId, 1);
				if (strTemp.length() < 4) {
					Thread.sleep(2000);
					strTemp = dtProcess.NetConnection(2, strUserCmd, UtilModule.strUserId, 1);
				}
				// If the retry is also short, a fixed network-failure message becomes the result
				// text shown in the panel.
				UtilModule.strRoidResult = strTemp.length() < 4 ? "联网失败，请检查您的网络设置！" : strTemp;
			} catch (Exception e) {
				Log.e("msg", "AskHelpActivity,ThreadSearch: " + e);
			}
			// Sent outside the try so the progress bar is always hidden, even after an exception;
			// the panel then shows whatever strRoidResult last held.
			myHandler.sendEmptyMessage(SEARCH_END);
		}
	}

	// 问问大家：先上传图片，再发布求助
	class ThreadAskPeople extends Thread {
		public void run() {
			// Starting at NETWORK_FAILED means an exception, an upload reply other than "200" or
			// two short replies all end in the network-failure toast.
			int iMsg = NETWORK_FAILED;
			try {
				DataProcess dtProcess = new DataProcess();
				String strPhotoName = "";
				// Preset to "200", the value UploadFile has to return, so without a photo the post
				// goes ahead with an empty photoname.
				String strTemp = "200";
				if (strPhotoPath.length() > 0) {
					strPhotoName = UtilModule.GetUploadFileName(strPhotoPath);
					strTemp = dtProcess.UploadFile(strPhotoPath, strPhotoName, 0);
				}
				if (strTemp.equals("200")) {
					// Fields are joined as [key=value] pairs; for question "Hi" with no photo and
					// no vote, the middle reads [quecontent=Hi][votetype=0][photoname=].
					String strNetCmd = "[action=addque][accountname=" + UtilModule.strAccountName + "][accountpswd=" + UtilModule.strAccountPswd
							+ "][quecontent=" + strQuestion + "][votetype=" + iVoteType + "][photoname=" + strPhotoName
							+ "][location=" + UtilModule.GetUserLocation(AskHelpActivity.this) + "]";
					strTemp = dtProcess.NetConnection(2, strNetCmd, UtilModule.strUserId, 2);
					if (strTemp.length() < 4) {
						Thread.sleep(2000);
						strTemp = dtProcess.NetConnection(2, strNetCmd, UtilModule.strUserId, 2);
					}
					// The reply is scanned for a state tag: 0 is success, 4 is a locked account,
					// and any other reply of 4 or more characters is a rejected post.
					if (strTemp.indexOf("<cd.state>0</cd.state>") > -1) {
						iMsg = ADDQUE_OK;
					} else if (strTemp.indexOf("<cd.state>4</cd.state>") > -1) {
						iMsg = ACCOUNT_LOCKED;
					} else if (strTemp.length() > 3) {
						iMsg = ADDQUE_FAILED;
					}
				}
			} catch (Exception e) {
				Log.e("msg", "AskHelpActivity,ThreadAskPeople: " + e);
			}
			myHandler.sendEmptyMessage(iMsg);
		}
	}

	/**
	 * Built during construction on the main thread, so it is bound to that looper and
	 * handleMessage may touch views.
	 */
	Handler myHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SEARCH_END:
				barResult.setVisibility(View.GONE);
				tvResultContent.setText(UtilModule.GetSimplifyResult(UtilModule.strRoidResult, 1));
				break;
			case ADDQUE_OK:
				UtilModule.initToast(AskHelpActivity.this, R.layout.my_toast, getString(R.string.seekhelp_success), Toast.LENGTH_SHORT);
				// After success the input, photo, vote type and vote button are all reset, so the
				// next post starts empty.
				etInput.setText("");
				clearPhoto();
				iVoteType = 0;
				tvAddVote.setBackgroundResource(R.drawable.btn_addvote_nor);
				// 重新获取我的求助列表
				HashMap<String, String> param = new HashMap<String, String>();
				param.put("strNetCmd", "[action=selmyque][accountname=" + UtilModule.strAccountName + "][accountpswd=" + UtilModule.strAccountPswd + "]");
				param.put("iType", "0");
				// Queued as task 257 for MainService, with the account name and password carried
				// inside the command.
				MainService.addNewTask(new Task(257, param));
				break;
			case ACCOUNT_LOCKED:
				UtilModule.initToast(AskHelpActivity.this, R.layout.my_toast, "您的账号因为不遵守规定而被锁定，3小时候再来吧！", Toast.LENGTH_SHORT);
				break;
			case ADDQUE_FAILED:
				UtilModule.initToast(AskHelpActivity.this, R.layout.my_toast, "发布求助失败，请稍后再试！", Toast.LENGTH_SHORT);
				break;
			case NETWORK_FAILED:
				UtilModule.initToast(AskHelpActivity.this, R.layout.my_toast, "联网失败，请检查您的网络设置！", Toast.LENGTH_SHORT);
				break;
			}
			// Re-enabled after every message, SEARCH_END included, which releases the lock that
			// askPeople set.
			btnAskPeople.setEnabled(true);
			super.handleMessage(msg);
		}
	};
}
