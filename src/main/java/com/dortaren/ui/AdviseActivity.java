/*
 * Shows a feedback screen where the user can submit advice and see the reply to their last
 * feedback. onCreate starts two threads that share iCurNetState: ThreadCheckAdviseReply asks the
 * server for the latest reply and fills strUpdateResult and strAdviseTime, while ThreadProcessBar
 * cycles the state to animate the progress bar. When the reply thread sets the state to 0, the
 * animation loop ends and posts RELOAD_END, and myHandler then shows the result on the main
 * thread. The submit button checks the input, builds strInput and starts ThreadSubmitAdvise, which
 * posts a success or failure message.
 */
package com.dortaren.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dortaren.R;
import com.dortaren.http.DataProcess;
import com.dortaren.util.UtilModule;

public class AdviseActivity extends Activity {
	private EditText dtUserAdvice;
	private EditText dtUserContact;
	private TextView tvAdviseTip;
	private TextView tvAdviseTime;
	private ProgressBar barReload;
	private String strInput;
	private ProgressDialog progressDlg;

	/**
	 * 0 means the reply check is over; 1 to 6 is both the "still loading" flag and the progress
	 * bar value.
	 */
	private int iCurNetState = 0;
	/**
	 * Written by the reply thread and read by myHandler only after RELOAD_END, so the handler sees
	 * the finished values.
	 */
	private String strUpdateResult = "";
	private String strAdviseTime = "";
	protected static final int ADVISESUCCESS = 0x111;
	protected static final int ADVISEFAILED = 0x112;
	protected static final int RELOAD_UPDATE = 0x113;
	protected static final int RELOAD_END = 0x114;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE); // 去除标题栏
		setContentView(R.layout.advise);

		dtUserAdvice = (EditText) findViewById(R.id.edit_advice);
		dtUserContact = (EditText) findViewById(R.id.edit_contact);
		tvAdviseTip = (TextView) findViewById(R.id.tv_advise_tip);
		tvAdviseTime = (TextView) findViewById(R.id.tv_advise_time);
		barReload = (ProgressBar) findViewById(R.id.prog_new_advise);

		Button btnSubmit = (Button) findViewById(R.id.btn_submit);
		btnSubmit.setOnClickListener(new OnClickListener() {
			public void onClick(View paramView) {
				String strUserAdvice = dtUserAdvice.getText().toString();
				// Fewer than 4 characters only shows a dialog and sends nothing; for example "abc"
				// is rejected.
				if (strUserAdvice.length() < 4) {
					new AlertDialog.Builder(AdviseActivity.this).setTitle("反馈提示")
							.setMessage("  输入的字数过少！ ^_^").show();
				} else {
					String strUserContact = dtUserContact.getText().toString();
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
							InputMethodManager.HIDE_NOT_ALWAYS);

					progressDlg = new ProgressDialog(AdviseActivity.this);
					progressDlg.setTitle("正在连接网络"); // 标题
					progressDlg.setMessage("请您稍候……"); // 消息
					progressDlg.show();// 打开对话框

					// The version, model and release details are put in parentheses after the
					// advice, and any contact details come after them.
					strInput = "反馈 " + strUserAdvice + "(版本：" + UtilModule.strVersion + "/" + UtilModule.strProductModel
							+ "/" + UtilModule.strReleaseVersion + ")";
					if (strUserContact.length() > 0) {
						strInput += " 联系方式：" + strUserContact;
					}

					// The thread reads strInput, which is set just above, so it must start after
					// that line.
					Thread threadSubmitFeedback = new Thread(new ThreadSubmitAdvise());
					threadSubmitFeedback.start();
				}
			}
		});

		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(dtUserAdvice.getWindowToken(), 0);

		// Set to 1 before either thread starts, so the animation loop is entered and the reply
		// thread's 0 is the only way it ends normally.
		iCurNetState = 1;
		Thread threadReadComment = new Thread(new ThreadCheckAdviseReply());
		threadReadComment.start();
		Thread threadProcess = new Thread(new ThreadProcessBar());
		threadProcess.start();
	}

	// 处理等待动态效果
	class ThreadProcessBar extends Thread {
		@Override
		public void run() {
			// Each pass waits 300 ms in total and advances the state through 1..6, for example 6
			// wraps to 1. An exception sets 0 and ends the loop.
			while (iCurNetState > 0) {
				try {
					Thread.sleep(150);
					if (iCurNetState >= 1) {// 还在处理中
						if (iCurNetState > 6) {
							iCurNetState = 1;
						}
						Message message = new Message();
						message.what = RELOAD_UPDATE;
						myHandler.sendMessage(message);
					} else {
						break;
					}
					Thread.sleep(150);
					// Checked and counted under the lock of the reply thread's reset, so its 0 is not
					// counted over.
					synchronized (AdviseActivity.this) {
						if (iCurNetState >= 1) {// 还在处理中
							iCurNetState++;
							if (iCurNetState > 6) {
								iCurNetState = 1;
							}
						} else {
							break;
						}
					}
				} catch (Exception e) {
					iCurNetState = 0;
					e.printStackTrace();
				}
			}
			// 初始化并发送消息给主线程使其更新UI
			Message message = new Message();
			message.what = RELOAD_END;
			myHandler.sendMessage(message);
		}
	}

	// 处理反馈
	class ThreadSubmitAdvise extends Thread {
		@Override
		public void run() {
			// The break after sending means this body normally runs once. An interrupt during the
			// 2-second wait sets the flag again, so the loop exits without posting a message.
			while (!Thread.currentThread().isInterrupted()) {
				try {
					DataProcess dtProcess = new DataProcess();
					String strTemp = dtProcess.NetConnection(2, strInput, UtilModule.strUserId, 1);
					Message message = new Message();
					// A response shorter than 4 characters counts as failure and is retried once
					// after 2 seconds. Only the second response decides the outcome.
					if (strTemp.length() < 4) {
						Thread.sleep(2000);
						strTemp = dtProcess.NetConnection(2, strInput, UtilModule.strUserId, 1);
						progressDlg.dismiss();// 关闭对话框
						if (strTemp.length() < 4) {
							message.what = ADVISEFAILED;
						} else {
							message.what = ADVISESUCCESS;
						}
					} else {
						progressDlg.dismiss();// 关闭对话框
						message.what = ADVISESUCCESS;
					}
					myHandler.sendMessage(message);
					break;
				} catch (InterruptedException e) {
					e.printStackTrace();
					// Restore the interrupted status
					Thread.currentThread().interrupt();
				}
			}
		}
	}

	// 检查反馈回复
	class ThreadCheckAdviseReply extends Thread {
		@Override
		public void run() {
			try {
				String strTemp = "";
				String strData = "";
				DataProcess dtProcess = new DataProcess();
				strData = "[action=checkadvise][accountname=" + UtilModule.strAccountName + "]";
				Log.v("ThreadCheckAdviseReply", strData);
				strTemp = dtProcess.NetConnection(2, strData, UtilModule.strUserId, 2);
				// A single immediate retry with no pause, unlike the submit thread.
				if (strTemp.length() < 4) {
					strTemp = dtProcess.NetConnection(2, strData, UtilModule.strUserId, 2);
				}
				Log.v("ThreadCheckAdviseReply", strTemp);
				if (strTemp.length() > 3) {// 是命令，判断结果
					// A state of 0 in the response means a feedback record exists. Any other
					// response of 4 or more characters means no feedback was found.
					if (strTemp.indexOf("<cd.state>0</cd.state>") >= 0) {// 有反馈
						strUpdateResult = ParseAdviseReply(strTemp);
					} else {// 无反馈
						strUpdateResult = "您还没有提交过反馈信息，欢迎您随时向虫洞提出宝贵建议！ ^_^";
					}
				} else {// 网络连接异常
					strUpdateResult = "检测反馈回复失败，可能原因：联网连接异常，请您检查网络设置，谢谢！";
				}
				// Setting 0 under the lock stops ThreadProcessBar, which then posts RELOAD_END.
				synchronized (AdviseActivity.this) { iCurNetState = 0; }
			} catch (Exception e) {
				synchronized (AdviseActivity.this) { iCurNetState = 0; }
				e.printStackTrace();
			}
		}
	}

	/**
	 * Finds each tag with indexOf and skips its length (11 for "<advisemsg>" and "<adviseans>", 12
	 * for "<advisetime>"). A missing or unclosed tag leaves that part empty. The time goes
	 * straight into the strAdviseTime field, and the returned HTML always contains "<br>".
	 */
	public String ParseAdviseReply(String strSource) {
		String strReply = "", strAdviseMsg = "", strAdviseAns = "";
		int iPos1, iPos2;

		iPos1 = strSource.indexOf("<advisemsg>");
		if (iPos1 >= 0) {
			iPos1 += 11;
			iPos2 = strSource.indexOf("</advisemsg>", iPos1);
			if (iPos2 > 0) {
				strAdviseMsg = strSource.substring(iPos1, iPos2);
			}
		}
		iPos1 = strSource.indexOf("<adviseans>");
		if (iPos1 >= 0) {
			iPos1 += 11;
			iPos2 = strSource.indexOf("</adviseans>", iPos1);
			if (iPos2 > 0) {
				strAdviseAns = strSource.substring(iPos1, iPos2);
			}
		}
		iPos1 = strSource.indexOf("<advisetime>");
		if (iPos1 >= 0) {
			iPos1 += 12;
			iPos2 = strSource.indexOf("</advisetime>", iPos1);
			if (iPos2 > 0) {
				strAdviseTime = strSource.substring(iPos1, iPos2);
			}
		}
		// Cuts the message at its last "(", so "hello(v/x/y)" becomes "hello". A "(" at index 0 is
		// not cut.
		iPos1 = strAdviseMsg.lastIndexOf("(");
		if (iPos1 > 0) {
			strReply += "【反馈】" + strAdviseMsg.substring(0, iPos1) + "<br>";
		} else {
			strReply += "【反馈】" + strAdviseMsg + "<br>";
		}
		// An empty answer means staff have not replied yet, so a grey "pending" line is shown
		// instead.
		if (strAdviseAns.length() < 1) {
			strReply += "<font color='#dddddd'>【状态】正在处理中，请您稍后查看</font>";
		} else {
			strReply += "<font color='#ff0000'>【客服】" + strAdviseAns + "</font>";
		}
		return strReply;
	}

	/**
	 * Created during activity construction on the main thread, so every message is handled there
	 * and views can be touched safely.
	 */
	Handler myHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case ADVISESUCCESS:
				UtilModule.initToast(AdviseActivity.this, R.layout.my_toast, " 感谢您的反馈意见！ ^_^", Toast.LENGTH_SHORT);
				break;
			case ADVISEFAILED:
				UtilModule.initToast(AdviseActivity.this, R.layout.my_toast, "提交反馈意见失败。\n  请确保网络连接正常！ ^_^",
						Toast.LENGTH_SHORT);
				break;
			case RELOAD_UPDATE:// 处理线程加载效果
				// Receives the current 1..6 value as the bar position.
				barReload.setProgress(iCurNetState);
				break;
			case RELOAD_END:
				barReload.setVisibility(View.GONE);// 不显示
				tvAdviseTip.setVisibility(View.VISIBLE);// 显示
				if (strAdviseTime.length() > 0) {
					tvAdviseTime.setVisibility(View.VISIBLE);// 显示反馈时间
					// A 19-character time keeps only its first 16 characters. Any other length is
					// shown unchanged.
					if (strAdviseTime.length() == 19) {
						tvAdviseTime.setText(strAdviseTime.substring(0, 16));
					} else {
						tvAdviseTime.setText(strAdviseTime);
					}
				}
				// Only text from ParseAdviseReply contains "<br>", so the fixed plain-text
				// messages skip HTML parsing.
				if (strUpdateResult.indexOf("<br>") > 0) {
					tvAdviseTip.setText(Html.fromHtml(strUpdateResult));
				} else {
					tvAdviseTip.setText(strUpdateResult);
				}
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean bProcessKey = false;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// The back key closes the screen and is reported as handled. Other keys go to the
			// default handling.
			finish();
			bProcessKey = true;
			break;

		default:
			bProcessKey = super.onKeyDown(keyCode, event);
			break;
		}
		return bProcessKey;
	}
}
