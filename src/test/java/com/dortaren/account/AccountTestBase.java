package com.dortaren.account;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.ListView;

import com.dortaren.AppTestBase;
import com.dortaren.db.Database;
import com.dortaren.http.DataProcess;
import com.dortaren.util.UtilModule;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.robolectric.Shadows.shadowOf;

/** Set-up shared by the account screens' tests: packet ids, commands sent as the app sends them, a login. */
public abstract class AccountTestBase extends AppTestBase {
	static final String PSWD = "pw1234";

	/** What AskHelpActivity's start-up sets before any packet: the verify code and a user id. */
	static void ids() {
		UtilModule.strVerifyCode = "A7K2Q9ZX";
		UtilModule.strUserId = "0000012345";
	}

	static String send(String command) {
		return new DataProcess().NetConnection(2, command, UtilModule.strUserId, 2);
	}

	/** An account made by the app's regist command. */
	static void register(String name) {
		send("[action=regist][accountname=" + name + "][accountpswd=" + PSWD + "]");
	}

	static void ask(String name, String text) {
		send("[action=addque][accountname=" + name + "][accountpswd=" + PSWD + "][quecontent=" + text
				+ "][votetype=0][photoname=][location=北京]");
	}

	static void answer(String name, int queIdx, String text) {
		send("[action=addans][accountname=" + name + "][accountpswd=" + PSWD + "][answer=" + text + "][queidx=" + queIdx
				+ "][gainpoint=0][quetime=][location=北京]");
	}

	/** Logs in as LoginOrRegisActivity does after a state-0 reply: profile saved, statics and DB account set. */
	static void logIn(String name) {
		String reply = send("[action=login][accountname=" + name + "][accountpswd=" + PSWD + "]");
		if (!UtilModule.SaveAccountInfo(RuntimeEnvironment.getApplication(), reply)) {
			throw new AssertionError("login failed: " + reply);
		}
		UtilModule.isAccountLogin = true;
		UtilModule.strAccountName = name;
		UtilModule.strAccountPswd = PSWD;
		Database db = new Database(RuntimeEnvironment.getApplication());
		db.sqlUpdate("cduserinfo", "accountname", name);
		db.sqlUpdate("cduserinfo", "accountpswd", PSWD);
		db.dbClose();
	}

	static String dbRead(String field) {
		Database db = new Database(RuntimeEnvironment.getApplication());
		String value = db.sqlRead("cduserinfo", field);
		db.dbClose();
		return value;
	}

	static Intent extra(String key, String value) {
		return new Intent().putExtra(key, value);
	}

	/** The screen the activity started last, with its extras; null when none. */
	static Intent started(Activity activity) {
		return shadowOf(activity).getNextStartedActivity();
	}

	static String startedClass(Intent intent) {
		return intent.getComponent().getClassName().replace("com.dortaren.ui.", "");
	}

	/** The title of the latest alert dialog, "" for none or a dialog without one. */
	static String dialogTitle() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		CharSequence t = d == null ? null : shadowOf(d).getTitle();
		return t == null ? "" : t.toString();
	}

	/** Taps a list row as a finger does: the list's item click for that row. */
	static void tapRow(ListView list, int position) {
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
	}
}
