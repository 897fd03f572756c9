/*
 * Runs QuestionActivity against the test server. The title popup switches between the random,
 * asked, answered, local, hot and festival lists, and the footer and a pull gesture fetch more or
 * newer rows. Each row's context menu copies, opens the poster's profile, reports or deletes. The
 * list type is a static set before the activity opens, and only the one visible ListView out of
 * three is read. Refusals cover logged-out access, reporting oneself, having no report rights, a
 * failed send and a report the server turns down.
 */
package com.dortaren.ask;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dortaren.R;
import com.dortaren.ui.AccountOtherUserActivity;
import com.dortaren.ui.AnswerActivity;
import com.dortaren.ui.QuestionActivity;
import com.dortaren.util.UtilModule;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class QuestionListTest extends AskTestBase {
	private QuestionActivity q;

	private void openList(int type) {
		// iQueListType is read when the activity opens, so it has to be set first.
		QuestionActivity.iQueListType = type;
		q = open(QuestionActivity.class, null);
	}

	private ListView shown() {
		// Three ListViews share the screen, and only the current list's one is visible.
		for (int id : new int[] { R.id.list_user_question, R.id.list_random_question, R.id.list_type_question }) {
			if (q.findViewById(id).getVisibility() == View.VISIBLE) {
				return q.findViewById(id);
			}
		}
		throw new AssertionError("no list shown");
	}

	/** The question texts of the shown list's rows, top to bottom. */
	private List<String> rows() {
		List<String> texts = new ArrayList<String>();
		ListView list = shown();
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			View row = adapter.getView(i, null, list);
			// Own-question rows and other rows use different text ids. Rows without the text view,
			// such as the footer, are skipped.
			TextView text = row.findViewById(list.getId() == R.id.list_user_question ? R.id.tv_myque_question : R.id.tv_randque_question);
			if (text != null) {
				texts.add(text.getText().toString());
			}
		}
		return texts;
	}

	private void waitForRows(String... expected) {
		waitFor(() -> rows().equals(Arrays.asList(expected)));
	}

	/** The row at this list position as the list shows it. */
	private View row(int position) {
		ListView list = shown();
		// getChildAt counts from the first visible row, so the position is shifted by
		// getFirstVisiblePosition.
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	private void pickList(int item) {
		touch(q.findViewById(R.id.rel_title_bar));
		// The title bar opens a popup whose list picks the list kind by position.
		ListView pop = shadowOf(q.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.lv_pop);
		tapRow(pop, item);
	}

	private String title() {
		return ((TextView) q.findViewById(R.id.tv_title_bar)).getText().toString();
	}

	private void confirm() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	@Test
	public void eachListIsSwitchedFromTheTitlePopup() {
		login("me@x.com");
		ask("me@x.com", "周末去哪玩", 0, "", "上海");
		register("ann@x.com");
		ask("ann@x.com", "春节回家车票好买吗", 0, "", "北京");
		ask("ann@x.com", "上海哪里看夜景", 0, "", "上海");
		answer("me@x.com", 2, "提前抢票", "上海");
		dbWrite("cduserinfo", "city", "上海");

		openList(2);
		assertEquals("随便看看", title());
		// The random list shows questions from all accounts, newest first.
		waitForRows("上海哪里看夜景", "春节回家车票好买吗", "周末去哪玩");
		pickList(1);
		assertEquals("我问的", title());
		waitForRows("周末去哪玩");
		pickList(2);
		assertEquals("我答的", title());
		waitForRows("春节回家车票好买吗");
		pickList(3);
		assertEquals("本  地", title());
		// The local list keeps only the questions whose city matches the stored user city, which
		// here matches two of the three.
		waitForRows("上海哪里看夜景", "周末去哪玩");
		pickList(4);
		assertEquals("热  门", title());
		// The hot list puts the one answered question first.
		waitForRows("春节回家车票好买吗", "上海哪里看夜景", "周末去哪玩");
		pickList(5);
		assertEquals("春  节", title());
		waitForRows("春节回家车票好买吗");
	}

	@Test
	public void moreReloadAndPullFetchTheRandomList() {
		login("me@x.com");
		register("ann@x.com");
		// Twenty-two questions fill one page of twenty and leave two for the footer to fetch.
		for (int i = 1; i <= 22; i++) {
			ask("ann@x.com", "问题" + i, 0, "", "北京");
		}
		openList(2);
		waitFor(() -> rows().size() == 20);
		ListView list = shown();
		// Position 21 is the footer, after one header row at 0 and twenty question rows at 1 to
		// 20.
		View foot = list.getAdapter().getView(21, null, list);
		assertEquals("更多", ((TextView) foot.findViewById(R.id.tv_more_foot)).getText().toString());
		list.performItemClick(foot, 21, 21);
		waitFor(() -> rows().size() == 22);
		// The oldest question comes last, at index 21 of the 22 texts.
		assertEquals("问题1", rows().get(21));

		ask("ann@x.com", "刷新出来的问题", 0, "", "北京");
		touch(q.findViewById(R.id.iv_title_reload));
		waitFor(() -> rows().get(0).equals("刷新出来的问题"));
		// The reload icon must show again once the fetch ends.
		waitFor(() -> q.findViewById(R.id.iv_title_reload).getVisibility() == View.VISIBLE);

		ask("ann@x.com", "下拉出来的问题", 0, "", "北京");
		long t = SystemClock.uptimeMillis();
		// A down at y 5, a move to y 600 and then an up simulate a pull. The label goes from the
		// release prompt to refreshing, and back to the pull prompt once the new rows arrive.
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 5, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 100, 600, 0));
		TextView label = q.findViewById(R.id.pull_to_refresh_text);
		assertEquals("松开即可刷新", label.getText().toString());
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, 100, 600, 0));
		assertEquals("正在刷新…", label.getText().toString());
		waitFor(() -> rows().get(0).equals("下拉出来的问题"));
		assertEquals("下拉可以刷新", label.getText().toString());
	}

	@Test
	public void aQuestionOpensIsCopiedShowsItsPosterAndIsComplainedAbout() {
		login("me@x.com");
		register("ann@x.com");
		ask("ann@x.com", "哪里能买到便宜机票", 0, "", "北京");
		openList(2);
		waitForRows("哪里能买到便宜机票");

		tapRow(shown(), 1);
		Intent answers = shadowOf(q).getNextStartedActivity();
		assertEquals(AnswerActivity.class.getName(), answers.getComponent().getClassName());
		// The extras carry list type 2 and the zero-based index, one less than the row position
		// because of the header.
		assertEquals("2", answers.getStringExtra("que_list_type"));
		assertEquals("0", answers.getStringExtra("que_list_idx"));

		longPress(row(1), "复制内容");
		assertEquals("哪里能买到便宜机票", ((ClipboardManager) q.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString());
		assertEquals("成功复制到剪贴板", toastText());

		longPress(row(1), "查看资料");
		Intent profile = shadowOf(q).getNextStartedActivity();
		assertEquals(AccountOtherUserActivity.class.getName(), profile.getComponent().getClassName());
		assertEquals("ann@x.com", profile.getStringExtra("accountname"));
		row(1).findViewById(R.id.iv_randque_portrait).performClick();
		assertEquals("ann@x.com", shadowOf(q).getNextStartedActivity().getStringExtra("accountname"));

		longPress(row(1), "举报问题");
		confirm();
		waitFor(() -> toastText().startsWith("恭喜您，举报成功"));
		waitForRows();
		// Once reported, the question is no longer returned, so the random list answers with state
		// 0 alone.
		assertEquals("<cd.state>0</cd.state>", send("[action=selrandque]"));
	}

	@Test
	public void moreThatFailsPutsItsSpinnerAway() {
		login("me@x.com");
		register("ann@x.com");
		for (int i = 1; i <= 21; i++) {
			ask("ann@x.com", "问题" + i, 0, "", "北京");
		}
		openList(2);
		waitFor(() -> rows().size() == 20);
		ListView list = shown();
		View foot = list.getAdapter().getView(21, null, list);
		String code = UtilModule.strVerifyCode;
		UtilModule.strVerifyCode = ""; // no packet goes out (DataProcess's 601), as with the network down
		try {
			list.performItemClick(foot, 21, 21);
			assertEquals(View.VISIBLE, foot.findViewById(R.id.prog_que_more).getVisibility());
			waitFor(() -> toastText().startsWith("联网失败"));
			waitFor(() -> foot.findViewById(R.id.prog_que_more).getVisibility() == View.GONE);
		} finally {
			// Restored in finally, so a failed wait does not leave later tests without a verify
			// code.
			UtilModule.strVerifyCode = code;
		}
	}

	@Test
	public void aRefusedReportKeepsTheQuestionAndSaysSo() {
		login("me@x.com");
		register("ann@x.com");
		ask("ann@x.com", "哪里能买到便宜机票", 0, "", "北京");
		openList(2);
		waitForRows("哪里能买到便宜机票");
		// Locking the reporter makes the server refuse the report, so the row stays and an error
		// toast is shown.
		server.seed("lock me@x.com");
		longPress(row(1), "举报问题");
		// Reset after the menu, so only the toast from the confirmed report is read.
		ShadowToast.reset();
		confirm();
		waitFor(() -> !toastText().isEmpty());
		assertEquals("数据更新存在异常，请将该问题反馈给我们，谢谢！", toastText());
		assertEquals(Arrays.asList("哪里能买到便宜机票"), rows());
	}

	@Test
	public void myQuestionIsCopiedAndDeleted() {
		login("me@x.com");
		ask("me@x.com", "我要删掉的问题", 0, "", "");
		openList(1);
		assertEquals("我问的", title());
		waitForRows("我要删掉的问题");

		longPress(row(0), "复制内容");
		assertEquals("我要删掉的问题", ((ClipboardManager) q.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString());
		longPress(row(0), "删除求助");
		confirm();
		waitFor(() -> toastText().equals("恭喜您，删除求助成功！ ^_^"));
		waitForRows();
		assertEquals("<cd.state>0</cd.state>", send("[action=selmyque][accountname=me@x.com][accountpswd=" + PSWD + "]"));
	}

	@Test
	public void loggedOutOwnQuestionAndNoComplaintsLeftAreRefused() {
		openList(1);
		assertEquals("您还没有登录", toastText());
		pickList(2);
		assertEquals("您还没有登录", toastText());
		login("me@x.com");
		ask("me@x.com", "我自己的问题", 0, "", "");
		register("ann@x.com");
		ask("ann@x.com", "别人的问题", 0, "", "北京");
		pickList(0);
		waitForRows("别人的问题", "我自己的问题");

		// Row 2 is my own question, because the other account's newer question sits at row 1.
		longPress(row(2), "举报问题");
		assertEquals("不能举报自己，请到我的问题列表里面删除！", toastText());
		// Zero reports left makes the report refused for lack of rights.
		UtilModule.complainnum = 0;
		longPress(row(1), "举报问题");
		assertEquals("您的权限不够，需要5级以上，或者恶意举报次数过多", toastText());

		// With the login flag cleared, tapping a question shows the login gate instead of opening
		// it.
		UtilModule.isAccountLogin = false;
		tapRow(shown(), 1);
		assertEquals("登录或注册", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
	}
}
