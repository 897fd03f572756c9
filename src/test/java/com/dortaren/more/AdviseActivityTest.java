/*
 * Tests the feedback screen. On opening, it loads the user's last feedback and its state into a
 * tip view; submitting checks the text length before anything is sent. After each submit, the
 * tests open a fresh AdviseActivity to see how the stored feedback, and any operator answer seeded
 * on the server, is then shown.
 */
package com.dortaren.more;

import android.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.dortaren.AppTestBase;
import com.dortaren.R;
import com.dortaren.ui.AdviseActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AdviseActivityTest extends AppTestBase {

	private static TextView shownReply(AdviseActivity advise) {
		final TextView tip = (TextView) advise.findViewById(R.id.tv_advise_tip);
		// The tip stays hidden until the server reply arrives, so waiting for it to become visible
		// waits for the load.
		waitFor(() -> tip.getVisibility() == View.VISIBLE);
		return tip;
	}

	private static void submit(AdviseActivity advise, String text, String contact) {
		View edit = advise.findViewById(R.id.edit_advice);
		touch(edit);
		shadowOf(advise).setCurrentFocus(edit); // Robolectric's activity reports only the focus a test gives it
		type(advise, R.id.edit_advice, text);
		type(advise, R.id.edit_contact, contact);
		advise.findViewById(R.id.btn_submit).performClick();
	}

	@Test
	public void sendFeedbackThenSeeTheOperatorsAnswer() {
		ids();
		login("fb@mail.example");
		AdviseActivity advise = open(AdviseActivity.class, null);
		// With no earlier feedback stored, the tip begins with this prompt.
		assertTrue(shownReply(advise).getText().toString().startsWith("您还没有提交过反馈信息"));

		submit(advise, "希望增加夜间提醒", "qq 12345");
		waitFor(() -> toastText().equals(" 感谢您的反馈意见！ ^_^"));

		server.seed("adviseans fb@mail.example 已列入下个版本");
		AdviseActivity again = open(AdviseActivity.class, null);
		// Feedback and answer are shown on two lines, each with its own bracketed label.
		assertEquals("【反馈】希望增加夜间提醒\n【客服】已列入下个版本", shownReply(again).getText().toString());
		TextView time = (TextView) again.findViewById(R.id.tv_advise_time);
		assertEquals(View.VISIBLE, time.getVisibility());
		// The time is shown in the form yyyy-MM-dd HH:mm, as in 2024-05-01 09:30.
		assertTrue(time.getText().toString().matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d"));
	}

	@Test
	public void tooShortFeedbackIsTurnedDownAndPendingAnswerShows() {
		ids();
		login("fb2@mail.example");
		AdviseActivity advise = open(AdviseActivity.class, null);
		shownReply(advise);
		// The two-character text is refused on the device with a dialog, before any request is
		// sent.
		submit(advise, "好用", "");
		AlertDialog tip = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("  输入的字数过少！ ^_^", shadowOf(tip).getMessage().toString());

		submit(advise, "分享按钮不见了", "");
		waitFor(() -> toastText().equals(" 感谢您的反馈意见！ ^_^"));
		// With no answer seeded, the second line gives the pending state instead of an operator
		// answer.
		assertEquals("【反馈】分享按钮不见了\n【状态】正在处理中，请您稍后查看",
				shownReply(open(AdviseActivity.class, null)).getText().toString());
	}
}
