package com.dortaren.more;

import com.dortaren.AppTestBase;
import com.dortaren.http.DataProcess;
import com.dortaren.util.UtilModule;

import org.robolectric.RuntimeEnvironment;

/** Set-up shared by the tests of the "more" screens: packet ids, commands sent as the app sends them, a login. */
public abstract class MoreTestBase extends AppTestBase {
	static final String PSWD = "pw1234";

	/** What AskHelpActivity's start-up sets before any packet: the verify code and a user id. */
	static void ids() {
		UtilModule.strVerifyCode = "A7K2Q9ZX";
		UtilModule.strUserId = "0000012345";
	}

	static String send(String command) {
		return new DataProcess().NetConnection(2, command, UtilModule.strUserId, 2);
	}

	static String register(String name) {
		return send("[action=regist][accountname=" + name + "][accountpswd=" + PSWD + "]");
	}

	/** Logs in as LoginOrRegisActivity does after a state-0 reply: profile saved, statics set. */
	static void logIn(String name) {
		String reply = send("[action=login][accountname=" + name + "][accountpswd=" + PSWD + "]");
		if (!UtilModule.SaveAccountInfo(RuntimeEnvironment.getApplication(), reply)) {
			throw new AssertionError("login failed: " + reply);
		}
		UtilModule.isAccountLogin = true;
		UtilModule.strAccountName = name;
		UtilModule.strAccountPswd = PSWD;
	}
}
