package com.dortaren;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.dortaren.logic.MainService;
import com.dortaren.util.ParseQueAns;
import com.dortaren.util.UtilModule;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.concurrent.Callable;

import standin.Server;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * What every test shares: the stand-in server (started in this JVM and emptied before each test),
 * the program's static state put back as a fresh start has it, MainActivity started as the
 * platform would (its tab host and MainService), and the ways a user reads and touches a screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { HostTabHostShadow.class, HostContextImplShadow.class })
public abstract class AppTestBase {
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
		MainActivity.iThemeType = 0;
		MainActivity.strMenuTitle = "夜间模式";
		MainService.allActivity.clear();
		MainService.allTask.clear();
		for (ArrayList<?> list : ParseQueAns.allList) {
			list.clear();
		}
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
