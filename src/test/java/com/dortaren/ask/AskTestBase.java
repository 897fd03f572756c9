package com.dortaren.ask;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;

import com.dortaren.AppTestBase;
import com.dortaren.db.Database;
import com.dortaren.http.DataProcess;
import com.dortaren.util.UtilModule;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Set-up shared by the ask/browse tests: accounts and questions put in the stand-in through the app's DataProcess. */
abstract class AskTestBase extends AppTestBase {
	static final String PSWD = "secret1";

	static String send(String cmd) {
		if (UtilModule.strVerifyCode.length() != 8) {
			UtilModule.strVerifyCode = "A7K2Q9ZX";
		}
		if (UtilModule.strUserId.length() != 10) {
			UtilModule.strUserId = "0000012345";
		}
		return new DataProcess().NetConnection(2, cmd, UtilModule.strUserId, 2);
	}

	/** Registers the account (if new) and logs in as the app's login does: profile, statics and the stored login. */
	static void login(String name) {
		send("[action=regist][accountname=" + name + "][accountpswd=" + PSWD + "]");
		String reply = send("[action=login][accountname=" + name + "][accountpswd=" + PSWD + "]");
		Context app = RuntimeEnvironment.getApplication();
		assertTrue(reply, UtilModule.SaveAccountInfo(app, reply));
		UtilModule.isAccountLogin = true;
		UtilModule.strAccountName = name;
		UtilModule.strAccountPswd = PSWD;
		Database db = new Database(app);
		db.sqlUpdate(UtilModule.USER_TABLE_NAME, "accountname", name);
		db.sqlUpdate(UtilModule.USER_TABLE_NAME, "accountpswd", PSWD);
		db.dbClose();
	}

	/** Another user (registered if new) posts a question. */
	static void postAs(String name, String text, String location) {
		send("[action=regist][accountname=" + name + "][accountpswd=" + PSWD + "]");
		send("[action=addque][accountname=" + name + "][accountpswd=" + PSWD + "][quecontent=" + text + "][votetype=0][photoname=][location=" + location + "]");
	}

	static void setting(String key, String value) {
		Database db = new Database(RuntimeEnvironment.getApplication());
		db.sqlUpdate(UtilModule.SET_TABLE_NAME, key, value);
		db.dbClose();
	}

	static String setting(String key) {
		Database db = new Database(RuntimeEnvironment.getApplication());
		String s = db.sqlRead(UtilModule.SET_TABLE_NAME, key);
		db.dbClose();
		return s;
	}

	/** A tap on the list row at this position, as the ListView reports it. */
	static void tapRow(AdapterView<?> list, int position) {
		View row = list.getAdapter().getView(position, null, list);
		list.performItemClick(row, position, list.getAdapter().getItemId(position));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A long press on the row, then the context menu item with this title. */
	static void longPress(View row, String title) {
		row.showContextMenu();
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		ListAdapter items = menu.getListView().getAdapter();
		for (int i = 0; i < items.getCount(); i++) {
			if (items.getItem(i).toString().equals(title)) {
				menu.getListView().performItemClick(items.getView(i, null, menu.getListView()), i, i);
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		}
		throw new AssertionError("no menu item " + title);
	}
}
