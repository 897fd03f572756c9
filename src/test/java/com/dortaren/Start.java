package com.dortaren;

import android.app.Activity;

import com.dortaren.util.UtilModule;

import org.junit.Test;

/**
 * The program's start in its host: MainActivity built as the launcher starts it (with the tab host
 * and MainService parts Robolectric leaves out), the stand-in server started in this JVM when none
 * is running, and what the opened screen shows printed. Run: see README.md.
 */
public class Start extends AppTestBase {

	@Test
	public void start() {
		MainActivity main = startMain().get();
		waitFor(() -> !UtilModule.strUserId.equals("0000000000"));
		String tag = main.getTabHost().getCurrentTabTag();
		Activity tab = tabHost(main).tabActivity(tag);
		System.out.println("== Current tab " + tag + ": " + tab.getClass().getSimpleName() + " (user id " + UtilModule.strUserId + ")");
		System.out.print(screenText(tab));
		System.out.println("== Tab bar");
		System.out.print(screenText(main));
	}
}
