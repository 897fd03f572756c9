package com.dortaren;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.dortaren.db.Database;
import com.dortaren.http.DataProcess;
import com.dortaren.logic.MainService;
import com.dortaren.ui.AnswerActivity;
import com.dortaren.ui.AnswerImageActivity;
import com.dortaren.ui.HistoryActivity;
import com.dortaren.ui.QuestionActivity;
import com.dortaren.ui.ResultActivity;
import com.dortaren.ui.SettingResultTypeface;
import com.dortaren.util.JavaUtil;
import com.dortaren.util.ParseCommunicationMsg;
import com.dortaren.util.ParseQueAns;
import com.dortaren.util.UtilModule;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.concurrent.Callable;

import standin.Server;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * What every test shares: the stand-in server (started in this JVM and emptied before each test),
 * the program's static state put back as a fresh start has it, MainActivity started as the
 * platform would (its tab host and MainService), the ways a user reads and touches a screen,
 * and the set-up sent through the app's DataProcess (accounts, login, questions, answers).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { HostTabHostShadow.class, HostContextImplShadow.class })
public abstract class AppTestBase {
	/** The password of every account the tests make. */
	protected static final String PSWD = "secret1";

	protected Server server;

	@Before
	public void freshStart() {
		server = Server.ensureRunning();
		if (server != null) {
			server.reset();
		}
		UtilModule.isAccountLogin = false;
		UtilModule.strAccountName = "";
		UtilModule.strAccountPswd = "";
		UtilModule.strUserId = "";
		UtilModule.isFirstUse = false;
		UtilModule.isSaveUserId = false;
		UtilModule.isStopInformServ = true;
		UtilModule.strNickName = "";
		UtilModule.complainnum = 0;
		UtilModule.isAutoReply = true;
		MainActivity.iThemeType = 0;
		MainActivity.strMenuTitle = "夜间模式";
		MainService.allActivity.clear();
		MainService.allTask.clear();
		for (ArrayList<?> list : ParseQueAns.allList) {
			list.clear();
		}
		ParseQueAns.arrayReplyQueId.clear();
		ParseQueAns.arrayReplyAnsNum.clear();
		ParseQueAns.arrayAnsReplyQueId.clear();
		ParseQueAns.arrayAnsReplyAnsNum.clear();
		ParseCommunicationMsg.listSysMsg.clear();
		ParseCommunicationMsg.listPrivateMsg.clear();
		JavaUtil.que_list_type = "";
		JavaUtil.que_list_idx = "";
		JavaUtil.que_votestat = "";
		JavaUtil.que_photoname = "";
		JavaUtil.his_que_list_idx = "";
		JavaUtil.his_que_photoname = "";
		JavaUtil.his_que_list_type = "";
		JavaUtil.from_answerimage = false;
		JavaUtil.iType = "";
		JavaUtil.accountname = "";
		JavaUtil.nickname = "";
		QuestionActivity.iQueListType = 2;
		QuestionActivity.iCurListItemPos = 0;
		AnswerActivity.drawListItem = null;
		AnswerImageActivity.bitmap = null;
		AnswerImageActivity.strPhoto = "";
		ResultActivity.isFromResultActivity = false;
		SettingResultTypeface.isChangeFontSize = false;
		HistoryActivity.strSelHistory = "";
	}

	@After
	public void stopThreads() {
		MainService.isrun = false;
		UtilModule.isStopInformServ = true;
	}

	/** Starts the program as the launcher does: MainActivity with tab ONE, and MainService. */
	protected ActivityController<MainActivity> startMain() {
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		Robolectric.buildService(MainService.class).create().startCommand(0, 1);
		return main;
	}

	protected static HostTabHostShadow tabHost(MainActivity main) {
		return (HostTabHostShadow) org.robolectric.shadow.api.Shadow.extract(main.getTabHost());
	}

	/** Opens a screen as startActivity would. */
	protected static <T extends Activity> T open(Class<T> cls, Intent intent) {
		Intent it = intent == null ? new Intent() : intent;
		it.setClassName("com.dortaren", cls.getName());
		return Robolectric.buildActivity(cls, it).setup().get();
	}

	/** Runs the main looper until the condition holds, waiting for background replies (15 s at most). */
	/** Runs the steps while the stand-in server is slow: the requests sent meanwhile get their replies when the steps end. */
	protected void whileServerBusy(Runnable steps) {
		synchronized (ReflectionHelpers.<Object>getField(server, "store")) {
			steps.run();
		}
	}

	/** Waits until this many requests wait for the busy server's reply. */
	protected static void waitForRequests(int n) {
		waitFor(() -> Thread.getAllStackTraces().keySet().stream()
				.filter(t -> t.getName().startsWith("standin-") && t.getState() == Thread.State.BLOCKED).count() >= n);
	}

	protected static void waitFor(Callable<Boolean> condition) {
		long end = System.currentTimeMillis() + 15000;
		try {
			while (System.currentTimeMillis() < end) {
				shadowOf(Looper.getMainLooper()).idle();
				if (condition.call()) {
					return;
				}
				Thread.sleep(50);
			}
		} catch (Exception e) {
			throw new AssertionError(e);
		}
		fail("timed out waiting");
	}

	/** What AskHelpActivity's start-up sets before any packet: the verify code and a user id. */
	protected static void ids() {
		UtilModule.strVerifyCode = "A7K2Q9ZX";
		UtilModule.strUserId = "0000012345";
	}

	/** Sends a command as the app does (DataProcess), setting the ids first when they are unset. */
	protected static String send(String command) {
		if (UtilModule.strVerifyCode.length() != 8) {
			UtilModule.strVerifyCode = "A7K2Q9ZX";
		}
		if (UtilModule.strUserId.length() != 10) {
			UtilModule.strUserId = "0000012345";
		}
		return new DataProcess().NetConnection(2, command, UtilModule.strUserId, 2);
	}

	/** An account made by the app's regist command. */
	protected static String register(String name) {
		return send("[action=regist][accountname=" + name + "][accountpswd=" + PSWD + "]");
	}

	/**
	 * Registers the account (if new) and logs in as LoginOrRegisActivity does after
	 * a state-0 reply: profile saved, statics and the stored account set.
	 */
	protected static void login(String name) {
		register(name);
		String reply = send("[action=login][accountname=" + name + "][accountpswd=" + PSWD + "]");
		assertTrue("login failed: " + reply, UtilModule.SaveAccountInfo(RuntimeEnvironment.getApplication(), reply));
		UtilModule.isAccountLogin = true;
		UtilModule.strAccountName = name;
		UtilModule.strAccountPswd = PSWD;
		dbWrite(UtilModule.USER_TABLE_NAME, "accountname", name);
		dbWrite(UtilModule.USER_TABLE_NAME, "accountpswd", PSWD);
	}

	/** The owner posts a question (voteType 0 for none, photo "" for none). */
	protected static void ask(String owner, String text, int voteType, String photo, String location) {
		send("[action=addque][accountname=" + owner + "][accountpswd=" + PSWD + "][quecontent=" + text + "][votetype="
				+ voteType + "][photoname=" + photo + "][location=" + location + "]");
	}

	protected static void answer(String user, int queIdx, String text, String location) {
		send("[action=addans][accountname=" + user + "][accountpswd=" + PSWD + "][answer=" + text + "][queidx=" + queIdx
				+ "][gainpoint=0][quetime=][location=" + location + "]");
	}

	/** A field of the app's database (table cduserinfo or cdsetting). */
	protected static String dbRead(String table, String field) {
		Database db = new Database(RuntimeEnvironment.getApplication());
		String value = db.sqlRead(table, field);
		db.dbClose();
		return value;
	}

	protected static void dbWrite(String table, String field, String value) {
		Database db = new Database(RuntimeEnvironment.getApplication());
		db.sqlUpdate(table, field, value);
		db.dbClose();
	}

	/** A tap on the list row at this position, as the list reports it. */
	protected static void tapRow(AdapterView<?> list, int position) {
		View row = list.getAdapter().getView(position, null, list);
		list.performItemClick(row, position, list.getAdapter().getItemId(position));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A finger down and up on the view, as touch rows and buttons receive it. */
	protected static void touch(View view) {
		long t = System.currentTimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 1, 1, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	/** The text of the latest custom toast (UtilModule.initToast), or "" when none was shown. */
	protected static String toastText() {
		Toast toast = ShadowToast.getLatestToast();
		if (toast == null || toast.getView() == null) {
			return "";
		}
		return ((TextView) toast.getView().findViewById(R.id.tvinfo)).getText().toString();
	}

	/** Every text shown on the screen, one per line, in view order. */
	protected static String screenText(Activity activity) {
		StringBuilder sb = new StringBuilder();
		collect(activity.getWindow().getDecorView(), sb);
		return sb.toString();
	}

	private static void collect(View view, StringBuilder sb) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			sb.append(((TextView) view).getText()).append('\n');
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collect(group.getChildAt(i), sb);
			}
		}
	}
}
