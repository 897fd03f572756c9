/*
 * Tests the square tab, which is tab "FOUR" of MainActivity. Its grid routes the question-list
 * cells back to tab "TWO" with a list type, gates the fate, ranking and manager cells behind login
 * and admin rights, and offers a voice assistant download. openSquare selects the fourth radio
 * button and empties the queue of intents left from start-up, so each tapCell sees only the intent
 * its own tap started. The download test steps the main looper by hand until the installer intent
 * appears, and keeps the progress notification while it still exists.
 */
package com.dortaren.ask;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.dortaren.MainActivity;
import com.dortaren.R;
import com.dortaren.ui.FatePeopleActivity;
import com.dortaren.ui.ManagerActivity;
import com.dortaren.ui.QuestionActivity;
import com.dortaren.ui.RankingActivity;
import com.dortaren.ui.SquareActivity;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SquareTest extends AskTestBase {
	private ActivityController<MainActivity> controller;
	private SquareActivity square;

	private void openSquare() {
		controller = startMain();
		((RadioGroup) controller.get().findViewById(R.id.main_radio)).check(R.id.radio_button4);
		square = (SquareActivity) tabHost(controller.get()).tabActivity("FOUR");
		// Each call removes one queued intent, so looping until null leaves the queue empty.
		while (shadowOf(square).getNextStartedActivity() != null) {
			// the help pages of the first start
		}
	}

	private Intent tapCell(int position) {
		tapRow((GridView) square.findViewById(R.id.gv_list), position);
		// Null when the tap started no activity, for example when it showed a dialog or a toast
		// instead.
		return shadowOf(square).getNextStartedActivity();
	}

	private String startedClass(int position) {
		Intent started = tapCell(position);
		// Null when nothing was started, so callers can compare the result with a class name or
		// with null.
		return started == null ? null : started.getComponent().getClassName();
	}

	private String latestDialogTitle() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
	}

	@Test
	public void questionCellsOpenTheirListInTabTwo() {
		openSquare();
		GridView grid = square.findViewById(R.id.gv_list);
		assertEquals(9, grid.getAdapter().getCount());
		assertEquals("随便看看", ((TextView) grid.getAdapter().getView(0, null, grid).findViewById(R.id.tv_item)).getText().toString());
		// These are the expected QuestionActivity.iQueListType values for cells 0 to 4 in order:
		// cell 0 ("随便看看") sets 2, cell 1 sets 1, and so on.
		int[] types = { 2, 1, 3, 4, 5 };
		Intent toTab = null;
		for (int i = 0; i < types.length; i++) {
			toTab = tapCell(i);
			assertEquals(types[i], QuestionActivity.iQueListType);
			assertEquals(MainActivity.class.getName(), toTab.getComponent().getClassName());
			assertEquals("TWO", toTab.getStringExtra("INTENT_TAB_CHANGE"));
		}
		// Delivering the last tab-change intent to MainActivity as a new intent is what switches
		// the tab; the taps only started that intent.
		controller.newIntent(toTab);
		assertEquals("TWO", controller.get().getTabHost().getCurrentTabTag());
		assertEquals(R.id.radio_button2, ((RadioGroup) controller.get().findViewById(R.id.main_radio)).getCheckedRadioButtonId());
		QuestionActivity list = (QuestionActivity) tabHost(controller.get()).tabActivity("TWO");
		// Cell 4 was tapped last, so list type 5 is current when the list tab opens.
		assertEquals("热  门", ((TextView) list.findViewById(R.id.tv_title_bar)).getText().toString());
	}

	@Test
	public void fateRankingAndManagerNeedLoginAndRights() {
		openSquare();
		for (int cell : new int[] { 5, 6, 8 }) {
			// Resetting here makes sure the title read below comes from this tap's dialog and not
			// from an earlier cell.
			ShadowAlertDialog.reset();
			assertEquals(null, tapCell(cell));
			assertEquals("登录或注册", latestDialogTitle());
		}
		login("pat@x.com");
		assertEquals(FatePeopleActivity.class.getName(), startedClass(5));
		Intent rank = tapCell(6);
		assertEquals(RankingActivity.class.getName(), rank.getComponent().getClassName());
		// The ranking screen receives its type as the string "1".
		assertEquals("1", rank.getStringExtra("iType"));
		assertEquals(null, tapCell(8));
		assertEquals("亲，您不是管理员哦。", toastText());

		// The rights are seeded on the server, and the second login is what brings them to the
		// client before cell 8 is tapped again.
		server.seed("permission pat@x.com 10");
		login("pat@x.com");
		assertEquals(ManagerActivity.class.getName(), startedClass(8));
	}

	@Test
	public void voiceAssistantIsDownloadedWithAProgressNotification() {
		openSquare();
		assertEquals(null, tapCell(7));
		AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("下载语音助手", latestDialogTitle());
		offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		ShadowNotificationManager notes = shadowOf((NotificationManager) square.getSystemService(Context.NOTIFICATION_SERVICE));
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		Notification progress = null;
		Intent installer = null;
		// A real-time limit of 15 seconds, because the download runs on a thread the looper does
		// not control.
		long end = System.currentTimeMillis() + 15000;
		while (installer == null && System.currentTimeMillis() < end) {
			// When no message is due, the loop idles and sleeps so the download thread can post.
			// Otherwise it runs a single message, so a notification can be read between posts.
			if (looper.isIdle()) {
				ShadowLooper.idleMainLooper(); // nothing due: let the download run
				try {
					Thread.sleep(20);
				} catch (InterruptedException e) {
					throw new AssertionError(e);
				}
			} else {
				looper.runOneTask();
			}
			if (progress == null && notes.size() > 0) {
				// Notification 1 is the download progress. The first one seen is kept, because it
				// is cancelled before the installer starts.
				progress = notes.getNotification(1);
			}
			installer = shadowOf(square).getNextStartedActivity();
		}
		assertNotNull("progress notification", progress);
		// The remote view is inflated against the activity so its ratio and file-name fields can
		// be read.
		View bar = progress.contentView.apply(square, null);
		assertTrue(((TextView) bar.findViewById(R.id.tv_ratio_notification)).getText().toString().endsWith("%"));
		assertEquals("cda.apk", ((TextView) bar.findViewById(R.id.text_notification)).getText().toString());
		// The progress notification has been removed by the time the installer intent appears.
		assertEquals(0, notes.size());
		assertEquals(Intent.ACTION_VIEW, installer.getAction());
		assertEquals("application/vnd.android.package-archive", installer.getType());
		// The served file is 512 KiB, which is 524288 bytes, so a matching length shows the whole
		// download was written.
		assertEquals(512 * 1024, new File(installer.getData().getPath()).length());
	}
}
