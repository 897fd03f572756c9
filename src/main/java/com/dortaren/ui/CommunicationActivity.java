/*
 * Shows a one-to-one message screen between the logged-in account and a peer account, with each
 * message a CommunicationEntity row in a ListView. The peer's account and nickname come from the
 * starting intent, and the sender's credentials come from UtilModule's static fields. Sending,
 * reloading the conversation and fetching the message list each run on a worker thread. Each
 * worker builds a bracketed command string, calls DataProcess.NetConnection, and posts a result
 * code to myHandler, which turns it into a toast or a rebuilt list on the main thread. onCreate
 * must run initAccountValues and initTitleText before initCommunicationUI, because the last one
 * reads the peer account name.
 */
package com.dortaren.ui;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dortaren.MainActivity;
import com.dortaren.R;
import com.dortaren.entity.CommunicationAdapter;
import com.dortaren.entity.CommunicationEntity;
import com.dortaren.http.DataProcess;
import com.dortaren.logic.ICDActivity;
import com.dortaren.util.ParseCommunicationMsg;
import com.dortaren.util.UtilModule;

import java.util.ArrayList;

/**
 * Implements ICDActivity with empty init and refresh, so all setup happens in onCreate.
 */
public class CommunicationActivity extends Activity implements ICDActivity {
	/**
	 * Result codes passed in Message.what from the worker threads to myHandler; each pair is
	 * success then failure for one request kind.
	 */
	private static final int SEND_MSG_OK = 0x110;
	private static final int SEND_MSG_FAILED = 0x111;

	private static final int GET_MSG_OK = 0x112;
	private static final int GET_MSG_FAILED = 0x113;

	private static final int GET_MSG_LIST_OK = 0x114;
	private static final int GET_MSG_LIST_FAILED = 0x115;

	public static final String PRIVATE_MSG = "PRIVATE_MSG";
	public static final String SYSTEM_MSG = "SYSTEM_MSG";

	private TextView tvTitle;
	private Context context;

	private ImageView ivTitleReload;
	private ImageView ivTitleBack;
	private Button btnSend;

	private ListView lvCommunication;
	private EditText edMsgTo;

	private CommunicationAdapter communicationAdapter;
	/**
	 * Rows behind the ListView, changed only on the main thread (touch listeners,
	 * initCommunicationUI and myHandler); a new adapter is set over it after each change.
	 */
	private ArrayList<CommunicationEntity> listItem = new ArrayList<CommunicationEntity>();

	private String strAccountNameFrom;
	private String strAccountPasswordFrom;
	private String strNickNameFrom;

	private String strAccountNameTo;
	private String strNickNameTo;
	/**
	 * Latest trimmed input text; it starts empty so it is not null before the first send.
	 */
	private String strMsgTo = "";

	/**
	 * Set true when a worker thread starts and false when it finishes or throws;
	 * initCommunicationUI checks it before starting the list fetch.
	 */
	boolean isNetworking = false;

	/**
	 * Obtained in onCreate and used in onStart, which the lifecycle calls after onCreate, so it is
	 * set by then.
	 */
	private NotificationManager nmMsg = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.view_communication);
		context = getBaseContext();
		nmMsg = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// Order matters: initTitleText sets strAccountNameTo, which initCommunicationUI compares
		// against "10000".
		initAccountValues();
		initTitleText();
		initCommunicationUI();
	}

	/**
	 * Returns false when any of the three values is blank after trimming; for example a password
	 * of "   " trims to length 0 and fails.
	 */
	public static boolean validateAccountValues(String accountnameFrom,
			String accountpaswdFrom, String accountnameTo) {
		if (accountnameFrom.trim().length() < 1
				|| accountpaswdFrom.trim().length() < 1
				|| accountnameTo.trim().length() < 1)
			return false;
		return true;
	}

	/**
	 * Copies the current values of UtilModule's static fields once, so later changes to those
	 * fields are not seen by this screen.
	 */
	public void initAccountValues() {
		strAccountNameFrom = UtilModule.strAccountName;
		strAccountPasswordFrom = UtilModule.strAccountPswd;
		strNickNameFrom = UtilModule.strNickName;
	}

	/**
	 * Reads the extras "accountname" and "nickname"; the title shows the nickname unless it is a
	 * single space or empty, then the account name. Without extras the title and peer fields are
	 * left unset.
	 */
	public void initTitleText() {
		Bundle bundle = new Bundle();
		bundle = this.getIntent().getExtras();
		if (bundle != null) {
			strAccountNameTo = bundle.getString("accountname");
			strNickNameTo = bundle.getString("nickname");
			tvTitle = (TextView) findViewById(R.id.tv_communication_title);
			tvTitle.getPaint().setFakeBoldText(true);
			if (strNickNameTo.equals(" ") || strNickNameTo.length() <= 0)
				tvTitle.setText(strAccountNameTo);
			else
				tvTitle.setText(strNickNameTo);
		}
	}

	public void initCommunicationUI() {
		try {
			// Hides the soft keyboard if a view already has focus; any exception is printed and
			// ignored so the rest of setup still runs.
			View curView = this.getCurrentFocus();
			if (curView != null) {
				InputMethodManager imm = (InputMethodManager) CommunicationActivity.this
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(curView.getWindowToken(),
						InputMethodManager.HIDE_NOT_ALWAYS);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		ivTitleReload = (ImageView) findViewById(R.id.iv_title_reload);
		// Pressed and normal images give touch feedback, and the reload starts on finger-up;
		// returning false lets the view keep handling the event.
		ivTitleReload.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					ivTitleReload.setBackgroundResource(R.drawable.title_reload_selected);
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					ivTitleReload.setBackgroundResource(R.drawable.title_reload_normal);
					new Thread(new ThreadGetMsg()).start();
				}
				return false;
			}
		});

		ivTitleBack = (ImageView) findViewById(R.id.iv_communication_back);
		ivTitleBack.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					ivTitleBack
							.setBackgroundResource(R.drawable.title_back_selected);
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					ivTitleBack
							.setBackgroundResource(R.drawable.title_back_normal);
					// REORDER_TO_FRONT brings an existing MainActivity forward instead of stacking
					// a new one, and finish then closes this screen.
					Intent intent = new Intent(CommunicationActivity.this,
							MainActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					startActivity(intent);
					overridePendingTransition(R.anim.slide_right_in,
							R.anim.slide_right_out);
					finish();
				}
				return false;
			}
		});

		lvCommunication = (ListView) findViewById(R.id.lv_items_commication);

		edMsgTo = (EditText) findViewById(R.id.ed_commu_input);

		btnSend = (Button) findViewById(R.id.btn_send);
		btnSend.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					btnSend.setBackgroundResource(R.drawable.btn_style_zero_pressed);
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					btnSend.setBackgroundResource(R.drawable.btn_style_zero_normal);

					strMsgTo = edMsgTo.getText().toString().trim();

					if (strMsgTo.length() < 1) {
						UtilModule.initToast(CommunicationActivity.this,
								R.layout.my_toast, "请输入发送内容", Toast.LENGTH_SHORT);
					} else if (!validateAccountValues(strAccountNameFrom,
							strAccountPasswordFrom, strAccountNameTo)) {
						UtilModule.initToast(CommunicationActivity.this,
								R.layout.my_toast, "系统错误，请重试",
								Toast.LENGTH_SHORT);
					} else {

						// The row is added locally right away, before the server replies; a failed
						// send only shows a toast and leaves the row in the list.
						new Thread(new ThreadSendMsg()).start();

						CommunicationEntity communicationEntity;

						// The sender label is the nickname unless it is a single space or empty,
						// in which case the account name is used.
						if (strNickNameFrom.equals(" ")
								|| strNickNameFrom.length() <= 0)
							communicationEntity = new CommunicationEntity(
									strAccountNameFrom, UtilModule.getTime(),
									strMsgTo, R.layout.item_sender);
						else
							communicationEntity = new CommunicationEntity(
									strNickNameFrom, UtilModule.getTime(),
									strMsgTo, R.layout.item_sender);

						listItem.add(communicationEntity);
						// A new adapter is set and the list scrolls to the last row; with 5 rows
						// setSelection(4) shows the newest.
						communicationAdapter = new CommunicationAdapter(
								CommunicationActivity.this, listItem);
						lvCommunication.setAdapter(communicationAdapter);
						lvCommunication
								.setSelection(listItem.size() - 1);
					}
				}
				return false;
			}
		});

		// 如果是请求系统消息
		if (strAccountNameTo.equals("10000")) {
			edMsgTo.setVisibility(View.GONE);
			btnSend.setVisibility(View.GONE);
			// 系统消息
			CommunicationEntity communicationEntity;

			for (int i = 0; i < ParseCommunicationMsg.listSysMsg.size(); i++) {
				communicationEntity = new CommunicationEntity(
						strAccountNameTo,
						ParseCommunicationMsg.listSysMsg.get(i).get(
								"messagetime"), ParseCommunicationMsg.listSysMsg
								.get(i).get("content"), R.layout.item_receiver);
				listItem.add(communicationEntity);
				communicationAdapter = new CommunicationAdapter(this, listItem);
				lvCommunication.setAdapter(communicationAdapter);
			}
			lvCommunication.setSelection(listItem.size() - 1);
		}

		// Starts the message-list fetch unless a worker is flagged as running; its result codes
		// reach myHandler but cause no action there.
		if (!isNetworking)
			new Thread(new ThreadGetMsgList()).start();
	}

	@Override
	public void init() {
	}

	@Override
	public void refresh(Object... param) {
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back behaves like the back icon and consumes the key; other keys go to the default
		// handling.
		boolean rt = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent intent = new Intent(CommunicationActivity.this,
					MainActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			startActivity(intent);
			overridePendingTransition(R.anim.slide_right_in,
					R.anim.slide_right_out);
			finish();
			rt = true;
		} else {
			rt = super.onKeyDown(keyCode, event);
		}
		return rt;
	}

	/**
	 * Made during construction on the main thread, so handleMessage runs there and can touch views
	 * and listItem.
	 */
	Handler myHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SEND_MSG_OK:
				UtilModule.initToast(CommunicationActivity.this,
						R.layout.my_toast, "发送成功", Toast.LENGTH_SHORT);
				break;

			case SEND_MSG_FAILED:
				UtilModule.initToast(CommunicationActivity.this,
						R.layout.my_toast, "发送失败", Toast.LENGTH_SHORT);
				break;

			case GET_MSG_OK:
				CommunicationEntity communicationEntity;
				listItem.clear(); // the reply holds the whole conversation

				// Each row from listPrivateMsg is labelled with the peer account and the receiver
				// layout, so after a reload the user's locally added sent rows are replaced by
				// what the reply holds.
				for (int i = 0; i < ParseCommunicationMsg.listPrivateMsg.size(); i++) {
					communicationEntity = new CommunicationEntity(
							strAccountNameTo,
							ParseCommunicationMsg.listPrivateMsg.get(i).get(
									"messagetime"),
							ParseCommunicationMsg.listPrivateMsg.get(i)
									.get("content"), R.layout.item_receiver);

					listItem.add(communicationEntity);
					communicationAdapter = new CommunicationAdapter(
							CommunicationActivity.this, listItem);
					lvCommunication.setAdapter(communicationAdapter);
				}
				lvCommunication.setSelection(listItem
						.size() - 1);
				break;

			case GET_MSG_FAILED:
				UtilModule.initToast(CommunicationActivity.this,
						R.layout.my_toast, "获取指定列表失败", Toast.LENGTH_SHORT);
				break;

			// The list fetch's result is not acted on; both codes are ignored.
			case GET_MSG_LIST_OK:

				break;

			case GET_MSG_LIST_FAILED:

				break;
			}
		}
	};

	/**
	 * Fetches the conversation with action getmsgsession and accountpair listing peer then self;
	 * for peer "bob" and self "amy" the pair is "|bob|amy|".
	 */
	class ThreadGetMsg extends Thread {
		@Override
		public void run() {
			try {
				isNetworking = true;
				String strNetCmd = "";
				DataProcess dtProcess = new DataProcess();

				// When UtilModule.isAccountLogin is false the command stays an empty string and is
				// still passed to NetConnection.
				if (UtilModule.isAccountLogin)
					strNetCmd = "[action=getmsgsession][accountname=" + strAccountNameFrom + "][accountpswd="
							+ strAccountPasswordFrom + "][accountpair=|" + strAccountNameTo + "|" + strAccountNameFrom + "|]";

				String strTemp = dtProcess.NetConnection(
						2, strNetCmd,
						UtilModule.strUserId, 2); // 建立连接

				// A reply of three characters or fewer counts as failure and gets one more
				// attempt; the second reply is used whatever its length.
				if (strTemp.length() < 4) {
					strTemp = dtProcess.NetConnection(
							2, strNetCmd,
							UtilModule.strUserId, 2); // 建立连接
				}

				Message message = new Message();

				if (strTemp.length() > 3) {
					// Parsing fills ParseCommunicationMsg.listPrivateMsg, which myHandler reads
					// when GET_MSG_OK arrives.
					ParseCommunicationMsg.parseSpecificPairListMsg(strTemp);
					if (ParseCommunicationMsg.listPrivateMsg.size() > 0)
						message.what = GET_MSG_OK;
				} else {
					message.what = GET_MSG_FAILED;
				}
				myHandler.sendMessage(message);
				// isNetworking is cleared on both the normal path and the exception path.
				isNetworking = false;
			} catch (Exception e) {
				isNetworking = false;
				e.printStackTrace();
			}
		}
	}

	/**
	 * Requests the account's message list with action getmsglist; the reply is only logged and
	 * classified by length.
	 */
	class ThreadGetMsgList extends Thread {
		@Override
		public void run() {
			try {
				isNetworking = true;
				String strNetCmd = "";
				DataProcess dtProcess = new DataProcess();

				if (UtilModule.isAccountLogin) {
					strNetCmd = "[action=getmsglist][accountname="
							+ strAccountNameFrom + "][accountpswd="
							+ strAccountPasswordFrom + "]";
				}

				String strTemp = dtProcess.NetConnection(
						2, strNetCmd,
						UtilModule.strUserId, 2); // 建立连接

				if (strTemp.length() < 4) {
					strTemp = dtProcess.NetConnection(
							2, strNetCmd,
							UtilModule.strUserId, 2); // 建立连接
				}

				Log.v("ThreadGetMsgList|strTemp", strTemp);

				Message message = new Message();

				if (strTemp.length() > 3) {
					message.what = GET_MSG_LIST_OK;
				} else {
					message.what = GET_MSG_LIST_FAILED;
				}
				myHandler.sendMessage(message);
				isNetworking = false;
			} catch (Exception e) {
				isNetworking = false;
				e.printStackTrace();
			}
		}
	}

	/**
	 * Sends one message with action addmessage, naming the peer in accountnameto and the text in
	 * permsg.
	 */
	class ThreadSendMsg extends Thread {
		// the text of this send, taken when the thread is made, before a later send replaces strMsgTo
		private final String strMsg = strMsgTo;

		@Override
		public void run() {
			try {
				isNetworking = true;
				String strNetCmd = "";
				DataProcess dtProcess = new DataProcess();

				if (UtilModule.isAccountLogin) {
					strNetCmd = "[action=addmessage][accountname="
							+ strAccountNameFrom + "][accountpswd="
							+ strAccountPasswordFrom + "][accountnameto="
							+ strAccountNameTo + "][permsg=" + strMsg + "]";
				}
				String strTemp = dtProcess.NetConnection(
						2, strNetCmd,
						UtilModule.strUserId, 2); // 建立连接

				// Same one-retry rule as the other workers: a reply shorter than four characters
				// triggers a second call.
				if (strTemp.length() < 4) {
					strTemp = dtProcess.NetConnection(
							2, strNetCmd,
							UtilModule.strUserId, 2); // 建立连接
				}
				Log.v("msg", "ThreadSendMsg" + strTemp);
				Message message = new Message();

				// Success is judged only by reply length, so any reply of four or more characters
				// shows the success toast.
				if (strTemp.length() > 3) {
					message.what = SEND_MSG_OK;
				} else {
					message.what = SEND_MSG_FAILED;
				}
				myHandler.sendMessage(message);
				isNetworking = false;
			} catch (Exception e) {
				isNetworking = false;
				e.printStackTrace();
			}
		}
	}

	/**
	 * Clears the notification with UtilModule.SYS_MSG_INFORM_ID each time the screen starts,
	 * including when it returns from the background.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		nmMsg.cancel(UtilModule.SYS_MSG_INFORM_ID);
	}
}
