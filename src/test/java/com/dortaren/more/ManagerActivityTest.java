/*
 * Tests the complaint manager that the square's cell 8 opens for an account with permission 10.
 * The test seeds questions and complaints through raw requests, then shows that the screen lists
 * each complained-of question and opens the question or its poster. A long press followed by
 * dialog item 0 restores a question to the open list. Further tests cover a second restore chosen
 * while the first is still running, and rows left over after a reload that finds no complaints.
 */
package com.dortaren.more;

import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RadioGroup;

import com.dortaren.MainActivity;
import com.dortaren.AppTestBase;
import com.dortaren.R;
import com.dortaren.ui.AccountOtherUserActivity;
import com.dortaren.ui.AnswerActivity;
import com.dortaren.ui.ManagerActivity;
import com.dortaren.ui.SquareActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ManagerActivityTest extends AppTestBase {

	/** Taps the square's "管理" cell; returns the square. */
	private SquareActivity tapManageOnTheSquare() {
		MainActivity main = startMain().get();
		// Each call removes one start-up intent; the loop ends when the queue is empty.
		while (shadowOf(main).getNextStartedActivity() != null) {
			// the help page of the first start
		}
		((RadioGroup) main.findViewById(R.id.main_radio)).check(R.id.radio_button4);
		SquareActivity square = (SquareActivity) tabHost(main).tabActivity("FOUR");
		// Cell 8 either starts the manager screen or shows a toast, depending on the rights of the
		// logged-in account.
		shadowOf((GridView) square.findViewById(R.id.gv_list)).performItemClick(8);
		return square;
	}

	@Test
	public void adminOpensAComplaintSeesThePosterAndRestoresIt() {
		ids();
		register("poster@mail.example");
		ask("poster@mail.example", "哪里有好吃的面馆", 0, "", "北京");
		register("critic@mail.example");
		// After this complaint, question 1 is listed on the manager screen and is missing from the
		// open list until it is restored, as the selrandque check below shows.
		send("[action=complain][accountname=critic@mail.example][accountpswd=" + PSWD + "][queidx=1][allowreply=-2][quetime=]");
		register("admin@mail.example");
		server.seed("permission admin@mail.example 10");
		login("admin@mail.example");

		Intent toManager = shadowOf(tapManageOnTheSquare()).getNextStartedActivity();
		assertEquals(ManagerActivity.class.getName(), toManager.getComponent().getClassName());
		ManagerActivity manager = open(ManagerActivity.class, toManager);
		final ListView list = (ListView) manager.findViewById(R.id.lv_complainted);
		final View reload = manager.findViewById(R.id.iv_reload);
		// One row together with a visible reload icon marks the end of the load.
		waitFor(() -> list.getChildCount() == 1 && reload.getVisibility() == View.VISIBLE);
		String shown = screenText(manager);
		assertTrue(shown, shown.contains("哪里有好吃的面馆") && shown.contains("poster"));

		shadowOf(list).performItemClick(0);
		Intent answer = shadowOf(manager).getNextStartedActivity();
		assertEquals(AnswerActivity.class.getName(), answer.getComponent().getClassName());
		// Opening a row passes list type "7" and the row position, both as strings.
		assertEquals("7", answer.getStringExtra("que_list_type"));
		assertEquals("0", answer.getStringExtra("que_list_idx"));
		final AnswerActivity question = open(AnswerActivity.class, answer);
		waitFor(() -> screenText(question).contains("哪里有好吃的面馆"));

		// The portrait in a row opens the poster's account by account name.
		list.getChildAt(0).findViewById(R.id.iv_randque_portrait).performClick();
		Intent poster = shadowOf(manager).getNextStartedActivity();
		assertEquals(AccountOtherUserActivity.class.getName(), poster.getComponent().getClassName());
		assertEquals("poster@mail.example", poster.getStringExtra("accountname"));

		list.getChildAt(0).performLongClick();
		// Dialog item 0 is the restore action.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		waitFor(() -> toastText().equals("亲，恢复问题成功"));
		waitFor(() -> list.getChildCount() == 0 && reload.getVisibility() == View.VISIBLE);
		// Once restored, the question is back in the open list.
		assertTrue(send("[action=selrandque]").contains("哪里有好吃的面馆"));
		touch(reload);
		// A reload that now finds nothing reports it with a toast.
		waitFor(() -> toastText().equals("亲，您没有问题被投诉哦。"));
	}

	/** Two questions by poster, both complained of; the administrator's manager screen once it shows them. */
	private ManagerActivity twoComplaintsShown() {
		ids();
		register("poster@mail.example");
		ask("poster@mail.example", "哪里有好吃的面馆", 0, "", "北京");
		ask("poster@mail.example", "周末去哪里爬山", 0, "", "北京");
		register("critic@mail.example");
		send("[action=complain][accountname=critic@mail.example][accountpswd=" + PSWD + "][queidx=1][allowreply=-2][quetime=]");
		send("[action=complain][accountname=critic@mail.example][accountpswd=" + PSWD + "][queidx=2][allowreply=-2][quetime=]");
		register("admin@mail.example");
		server.seed("permission admin@mail.example 10");
		login("admin@mail.example");
		ManagerActivity manager = open(ManagerActivity.class, null);
		final ListView list = (ListView) manager.findViewById(R.id.lv_complainted);
		final View reload = manager.findViewById(R.id.iv_reload);
		waitFor(() -> list.getChildCount() == 2 && reload.getVisibility() == View.VISIBLE);
		return manager;
	}

	@Test
	public void aSecondRestoreChosenWhileTheFirstRunsRemovesTheFirstChosenRow() {
		ManagerActivity manager = twoComplaintsShown();
		final ListView list = (ListView) manager.findViewById(R.id.lv_complainted);
		final View reload = manager.findViewById(R.id.iv_reload);
		String shown = screenText(manager);
		// The newer question comes first, so row 0 is question 2 and row 1 is question 1.
		assertTrue(shown, shown.indexOf("周末去哪里爬山") < shown.indexOf("哪里有好吃的面馆"));

		// The block runs while the first restore request is still outstanding; waitForRequests(1)
		// waits until that request has been sent.
		whileServerBusy(() -> {
			list.getChildAt(0).performLongClick();
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
			waitForRequests(1);
			list.getChildAt(1).performLongClick();
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
			// The second choice is refused with a busy toast while the first restore is in flight.
			assertEquals("正在联网中，请稍后^_^", toastText());
		});
		waitFor(() -> toastText().equals("亲，恢复问题成功"));
		// Only one row goes: the first one chosen, question 2, even though the last long press was
		// on row 1.
		waitFor(() -> list.getChildCount() == 1 && reload.getVisibility() == View.VISIBLE);
		shown = screenText(manager);
		assertTrue(shown, shown.contains("哪里有好吃的面馆") && !shown.contains("周末去哪里爬山"));
		String open = send("[action=selrandque]");
		assertTrue(open, open.contains("周末去哪里爬山") && !open.contains("哪里有好吃的面馆"));
	}

	@Test
	public void rowsLeftFromBeforeAReloadThatFindsNoComplaintsOpenNothing() {
		ManagerActivity manager = twoComplaintsShown();
		final ListView list = (ListView) manager.findViewById(R.id.lv_complainted);
		final View reload = manager.findViewById(R.id.iv_reload);
		for (int queIdx = 1; queIdx <= 2; queIdx++) { // another administrator restores both
			// allowreply=1 restores the question on the server without using the screen.
			send("[action=adminreplystate][accountname=admin@mail.example][accountpswd=" + PSWD + "][queidx=" + queIdx
					+ "][allowreply=1][quetime=]");
		}
		touch(reload);
		waitFor(() -> toastText().equals("亲，您没有问题被投诉哦。") && reload.getVisibility() == View.VISIBLE);
		// A reload that finds no complaints leaves the old rows on screen.
		assertEquals(2, list.getChildCount());

		shadowOf(list).performItemClick(0);
		list.getChildAt(0).findViewById(R.id.iv_randque_portrait).performClick();
		list.getChildAt(0).performLongClick();
		// Those leftover rows no longer respond: the item click, the portrait and the long press
		// start no activity and open no dialog.
		assertNull(shadowOf(manager).getNextStartedActivity());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void notAnAdministratorIsTurnedAway() {
		ids();
		login("user@mail.example");
		// A plain account gets a toast and nothing is started.
		SquareActivity square = tapManageOnTheSquare();
		assertEquals("亲，您不是管理员哦。", toastText());
		assertNull(shadowOf(square).getNextStartedActivity());
	}
}
