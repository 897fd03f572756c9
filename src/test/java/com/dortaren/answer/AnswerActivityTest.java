/*
 * Checks the question-and-answer screen end to end: loading a question with its answers, paging,
 * posting answers and replies, voting, voice input, the row menu, complaints, closing replies, the
 * question photo and refused input. Each test builds accounts, questions and answers on the
 * AnswerTestBase server, logs in and opens the question. It then acts on the views and reads
 * dialogs, toasts and started intents through Robolectric shadows. Effects that reach the server
 * are checked again with raw protocol requests such as [action=getans][queidx=1]. The helpers call
 * idle after clicks so that work posted to the main looper has run before anything is checked.
 */
package com.dortaren.answer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.speech.RecognizerIntent;
import android.view.Menu;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.dortaren.R;
import com.dortaren.ui.AccountOtherUserActivity;
import com.dortaren.ui.AnswerActivity;
import com.dortaren.ui.AnswerImageActivity;
import com.dortaren.util.ParseQueAns;

import org.junit.Test;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AnswerActivityTest extends AnswerTestBase {

	/** Two questions by the asker, the first one answered by bob; the user logs in as name. */
	private void twoQuestions(String name) {
		// carol takes no part, so logging in as her views the questions as a third user; the 1
		// passed to answer targets the first question, the one later queried as queidx=1.
		register("asker@x.com");
		register("bob@x.com");
		register("carol@x.com");
		ask("asker@x.com", "Where is the station?", 0, "", "");
		ask("asker@x.com", "Which bus goes downtown?", 0, "", "");
		answer("bob@x.com", 1, "Turn left at the bank", "");
		login(name);
	}

	private static ListView list(Activity a) {
		return a.findViewById(R.id.list_user_answer);
	}

	/** Long-presses a row and picks an entry of its menu (0 copy, 1 profile, 2 complain, 3 reply). */
	private static void rowMenu(AnswerActivity a, int row, int item) {
		// getChildAt counts laid-out rows, where row 0 is the question and row 1 the first answer
		// shown.
		list(a).getChildAt(row).performLongClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		// Runs the work the menu click posted to the main looper before the caller checks its
		// effect.
		idle();
	}

	private static void confirm() {
		// Presses the positive button of the newest dialog, then lets the main looper run what
		// that posts.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String dialogMessage() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	private static void typeAnswer(AnswerActivity a, String text) {
		EditText et = a.findViewById(R.id.et_input_answer);
		touch(et);
		shadowOf(a).setCurrentFocus(et); // Robolectric keeps the focus the activity reports apart from the view tree
		et.setText(text);
		// The cursor goes to the end, which is where voice results are inserted later, e.g. "Go "
		// plus the pick "north" gives "Go north".
		et.setSelection(text.length());
	}

	@Test
	public void questionShowsWithItsAnswersAndReloads() {
		twoQuestions("carol@x.com");
		final AnswerActivity a = openQuestion(2, 1);
		String screen = screenText(a);
		assertTrue(screen, screen.contains("Where is the station?\n"));
		// 1回复 is the reply count shown with the question.
		assertTrue(screen, screen.contains("1回复"));
		assertTrue(screen, screen.contains("Turn left at the bank"));

		// The answer is posted straight to the server, so it appears only after the reload icon is
		// tapped, which raises the count to 2.
		answer("asker@x.com", 1, "It is closed today", "");
		touch(a.findViewById(R.id.iv_answer_reload));
		waitFor(() -> screenText(a).contains("It is closed today"));
		assertTrue(screenText(a).contains("2回复"));
	}

	@Test
	public void moreFooterAppendsTheNextPage() {
		register("asker@x.com");
		register("bob@x.com");
		ask("asker@x.com", "Name a fruit", 0, "", "");
		// With 33 answers, the first page shows the question plus 30 answers, 31 rows, and the
		// more footer sits at position 31.
		for (int i = 1; i <= 33; i++) {
			answer("bob@x.com", 1, "fruit " + i, "");
		}
		login("bob@x.com");
		final AnswerActivity a = openQuestion(2, 0);
		final ListView lv = list(a);
		assertEquals(1, lv.getFooterViewsCount());
		assertEquals(31 + 1, lv.getCount());

		// Tapping the footer fetches the remaining 3, giving 34 rows plus the footer; answers run
		// newest first, so the last answer row, 33, is fruit 1.
		lv.performItemClick(lv.getAdapter().getView(31, null, lv), 31, 31);
		waitFor(() -> lv.getCount() == 34 + 1);
		assertEquals("fruit 1", ((TextView) lv.getAdapter().getView(33, null, lv).findViewById(R.id.tv_answer)).getText().toString());

		// The footer is now at position 34; with nothing left, the tap only brings the end-of-list
		// toast and the count stays at 35.
		lv.performItemClick(lv.getAdapter().getView(34, null, lv), 34, 34);
		waitFor(() -> toastText().startsWith("已经到最后了"));
		assertEquals(34 + 1, lv.getCount());
	}

	@Test
	public void answerAppearsAtRowOneAndCountsUp() {
		twoQuestions("carol@x.com");
		final AnswerActivity a = openQuestion(2, 1);
		typeAnswer(a, "Take the north exit");
		touch(a.findViewById(R.id.btn_answer_submit));
		// The input being emptied marks the submit as done.
		waitFor(() -> ((EditText) a.findViewById(R.id.et_input_answer)).getText().length() == 0);
		String screen = screenText(a);
		assertTrue(screen, screen.contains("2回复"));
		// The new answer goes straight under the question at row 1, matching newest-first order.
		assertEquals("Take the north exit", ((TextView) list(a).getChildAt(1).findViewById(R.id.tv_answer)).getText().toString());
		assertTrue(send("[action=getans][queidx=1]").contains("<anscontent>Take the north exit</anscontent>"));
	}

	@Test
	public void replyToAnAnswererSendsTheNickname() {
		twoQuestions("carol@x.com");
		final AnswerActivity a = openQuestion(2, 1);
		// Menu entry 3 on bob's row fills the input with a reply prefix that carries his nickname.
		rowMenu(a, 1, 3);
		EditText et = a.findViewById(R.id.et_input_answer);
		assertEquals("回复@bob: ", et.getText().toString());
		// typeAnswer replaces the text, so the prefix is passed back in front of the reply.
		typeAnswer(a, et.getText() + "thanks, found it");
		touch(a.findViewById(R.id.btn_answer_submit));
		waitFor(() -> screenText(a).contains("2回复"));
		assertEquals("回复@bob: thanks, found it", ((TextView) list(a).getChildAt(1).findViewById(R.id.tv_answer)).getText().toString());
		assertTrue(send("[action=getans][queidx=1]").contains("<anscontent>回复@bob: thanks, found it</anscontent>"));
	}

	/** A vote question of the given kind by the asker, opened by bob. */
	private AnswerActivity voteQuestion(int kind) {
		register("asker@x.com");
		register("bob@x.com");
		// kind picks the vote layout: 1 is three options with a single choice, 2 is four options
		// with a single choice, 3 is four options with several choices, as the layout checks below
		// show.
		ask("asker@x.com", "Pick one: A tea B coffee C milk D juice", kind, "", "");
		login("bob@x.com");
		return openQuestion(2, 0);
	}

	private static void vote(final AnswerActivity a, final int statId, final String shown) {
		touch(a.findViewById(R.id.btn_vote_submit));
		// The tally text is checked right after the tap, before the success toast is awaited.
		assertEquals(shown, ((TextView) a.findViewById(statId)).getText().toString());
		waitFor(() -> toastText().startsWith("恭喜您，投票成功"));
		assertTrue(screenText(a).contains("1投票"));
	}

	@Test
	public void threeOptionVoteCountsTheChoice() {
		AnswerActivity a = voteQuestion(1);
		assertTrue(a.findViewById(R.id.ll_three_single).isShown());
		assertEquals("0 (0%)", ((TextView) a.findViewById(R.id.tv_three_bad)).getText().toString());
		((RadioButton) a.findViewById(R.id.rb_three_bad)).setChecked(true);
		vote(a, R.id.tv_three_bad, "1 (100%)");
		// votestat holds one count per option in order; rb_three_bad, the second three-option
		// button, is counted in the second slot.
		assertTrue(send("[action=getans][queidx=1]").contains("<votestat>0|1|0|0</votestat>"));
	}

	@Test
	public void fourOptionSingleVoteCountsTheChoice() {
		AnswerActivity a = voteQuestion(2);
		assertTrue(a.findViewById(R.id.ll_4_single).isShown());
		((RadioButton) a.findViewById(R.id.rb_4_c)).setChecked(true);
		vote(a, R.id.tv_4_C, "1 (100%)");
		// Option C is counted in the third slot.
		assertTrue(send("[action=getans][queidx=1]").contains("<votestat>0|0|1|0</votestat>"));
	}

	@Test
	public void fourOptionMultipleVoteCountsEachChoice() {
		AnswerActivity a = voteQuestion(3);
		assertTrue(a.findViewById(R.id.ll_4_mutiple).isShown());
		((CheckBox) a.findViewById(R.id.cb_4_a)).setChecked(true);
		((CheckBox) a.findViewById(R.id.cb_4_d)).setChecked(true);
		// Two choices make two votes in all, so each chosen option shows 1 of 2, which is 50%.
		vote(a, R.id.tv_4m_D, "1 (50%)");
		assertEquals("1 (50%)", ((TextView) a.findViewById(R.id.tv_4m_A)).getText().toString());
		assertTrue(send("[action=getans][queidx=1]").contains("<votestat>1|0|0|1</votestat>"));
	}

	@Test
	public void iflytekVoiceInsertsTheRecognizedText() {
		twoQuestions("carol@x.com");
		// The shadow media player needs info registered for the raw begin resource, or it cannot
		// load that source when the activity uses it.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://com.dortaren/" + R.raw.begin), new ShadowMediaPlayer.MediaInfo());
		AnswerActivity a = openQuestion(2, 1);
		touch(a.findViewById(R.id.iv_voice_answer));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText("north exit");
		// Confirming the voice dialog puts its text into the answer box followed by a space.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("north exit ", ((EditText) a.findViewById(R.id.et_input_answer)).getText().toString());
	}

	@Test
	public void googleVoiceResultIsChosenFromTheList() {
		twoQuestions("carol@x.com");
		// voicetype 1 in cdsetting switches voice input to the system speech recognizer, whose
		// result the test supplies by hand with two candidates.
		dbWrite("cdsetting", "voicetype", "1");
		AnswerActivity a = openQuestion(2, 1);
		typeAnswer(a, "Go ");
		touch(a.findViewById(R.id.iv_voice_answer));
		Intent asked = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, asked.getAction());
		Intent result = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS,
				new ArrayList<String>(Arrays.asList("north", "nought")));
		shadowOf(a).receiveResult(asked, Activity.RESULT_OK, result);
		idle();
		// The candidates are offered in a dialog list; picking the first inserts north at the
		// cursor after "Go ".
		ListView choices = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.list1);
		assertEquals(2, choices.getCount());
		choices.performItemClick(choices.getChildAt(0), 0, 0);
		assertEquals("Go north", ((EditText) a.findViewById(R.id.et_input_answer)).getText().toString());
	}

	@Test
	public void clearEmptiesTheInput() {
		twoQuestions("carol@x.com");
		AnswerActivity a = openQuestion(2, 1);
		typeAnswer(a, "draft text");
		// The clear icon is visible while the box holds text.
		assertTrue(a.findViewById(R.id.iv_clear_anstext).isShown());
		touch(a.findViewById(R.id.iv_clear_anstext));
		assertEquals("", ((EditText) a.findViewById(R.id.et_input_answer)).getText().toString());
	}

	@Test
	public void copyPutsTheRowOnTheClipboard() {
		twoQuestions("carol@x.com");
		AnswerActivity a = openQuestion(2, 1);
		// Menu entry 0 on row 1 copies bob's answer and confirms it with a toast.
		rowMenu(a, 1, 0);
		ClipboardManager clip = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("Turn left at the bank", clip.getText().toString());
		assertEquals("成功复制到剪贴板", toastText());
	}

	@Test
	public void portraitOpensTheAnswerersProfile() {
		twoQuestions("carol@x.com");
		AnswerActivity a = openQuestion(2, 1);
		// The portrait on an answer row opens that answerer's profile, named in the accountname
		// extra.
		touch(list(a).getChildAt(1).findViewById(R.id.iv_portrait));
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(AccountOtherUserActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("bob@x.com", next.getStringExtra("accountname"));
	}

	@Test
	public void complainingAboutTheQuestionTakesItOffTheList() {
		twoQuestions("carol@x.com");
		AnswerActivity a = openQuestion(2, 1);
		// Entry 2 on row 0 complains about the question itself; after confirming, only one of the
		// two questions stays in the random list and the server no longer returns it.
		rowMenu(a, 0, 2);
		confirm();
		waitFor(() -> "举报问题成功".equals(toastText()));
		assertEquals(1, ParseQueAns.listRandQuestion.size());
		assertFalse(send("[action=selrandque]").contains("Where is the station?"));
	}

	@Test
	public void complainingAboutAnAnswerMarksItInProcess() {
		twoQuestions("carol@x.com");
		final AnswerActivity a = openQuestion(2, 1);
		// Complaining about the answer on row 1 leaves the row marked 处理中…… and drops it from the
		// server's answers.
		rowMenu(a, 1, 2);
		confirm();
		waitFor(() -> "举报回复成功".equals(toastText()));
		assertTrue(screenText(a).contains("处理中……"));
		assertFalse(send("[action=getans][queidx=1]").contains("Turn left"));
	}

	private static int replyIcon(AnswerActivity a) {
		// Reads which drawable resource the icon on the question row was built from.
		return shadowOf(((ImageView) list(a).getChildAt(0).findViewById(R.id.iv_ans_disable)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void ownerClosesAndReopensReplies() {
		// Logged in as the asker, who owns the question, so the close-replies entry is offered at
		// Menu.FIRST + 1.
		twoQuestions("asker@x.com");
		final AnswerActivity a = openQuestion(1, 1);
		RoboMenu menu = new RoboMenu(a);
		a.onCreateOptionsMenu(menu);
		assertEquals("关闭回复", menu.findItem(Menu.FIRST + 1).getTitle().toString());
		a.onOptionsItemSelected(menu.findItem(Menu.FIRST + 1));
		waitFor(() -> "该求助已禁止回复！".equals(toastText()));
		assertEquals(R.drawable.icon_reply_disable, replyIcon(a));
		// The server's own list of the asker's questions shows allowreply 0.
		assertTrue(send("[action=selmyque][accountname=asker@x.com][accountpswd=" + PSWD + "]").contains("<allowreply>0</allowreply>"));

		// Reopening goes through the icon on the question row and a confirm dialog.
		touch(list(a).getChildAt(0).findViewById(R.id.iv_ans_disable));
		confirm();
		waitFor(() -> "该求助已开放回复！".equals(toastText()));
		assertEquals(R.drawable.icon_reply_able, replyIcon(a));
		assertFalse(send("[action=selmyque][accountname=asker@x.com][accountpswd=" + PSWD + "]").contains("<allowreply>0</allowreply>"));
	}

	@Test
	public void questionPhotoLoadsAndOpensTheViewer() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		register("asker@x.com");
		// uploadPhoto returns the stored name of a 40x30 image, which is passed as the question's
		// photo.
		String photo = uploadPhoto(40, 30);
		ask("asker@x.com", "What flower is this?", 0, photo, "");
		login("asker@x.com");
		final AnswerActivity a = openQuestion(2, 0);
		// drawListItem is a static bitmap that gets filled once the photo arrives; its width of 40
		// matches the upload.
		waitFor(() -> AnswerActivity.drawListItem != null && screenText(a).contains("What flower"));
		assertEquals(40, AnswerActivity.drawListItem.getWidth());
		// Runs pending main-looper work before the photo on row 0 is tapped.
		idle();
		touch(list(a).getChildAt(0).findViewById(R.id.iv_ans_photo));
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(AnswerImageActivity.class.getName(), next.getComponent().getClassName());
		// The viewer gets the photo's name in the que_photoname extra.
		assertEquals(photo, next.getStringExtra("que_photoname"));
	}

	@Test
	public void emptyAnswerIsRefused() {
		twoQuestions("carol@x.com");
		AnswerActivity a = openQuestion(2, 1);
		typeAnswer(a, "");
		touch(a.findViewById(R.id.btn_answer_submit));
		// An empty answer is refused in a dialog, and the count stays at one reply.
		assertEquals("回答至少要输入2个字符！", dialogMessage());
		assertTrue(screenText(a).contains("1回复"));
	}

	@Test
	public void voteWithoutChoiceAndAThirdVoteAreRefused() {
		final AnswerActivity a = voteQuestion(1);
		touch(a.findViewById(R.id.btn_vote_submit));
		assertEquals("请至少选择一个投票项！  ^_^", dialogMessage());

		((RadioButton) a.findViewById(R.id.rb_three_good)).setChecked(true);
		// Two votes with the same choice both succeed; the toast record is reset after each, so
		// the next waitFor cannot pass on the old toast.
		for (int i = 0; i < 2; i++) {
			touch(a.findViewById(R.id.btn_vote_submit));
			waitFor(() -> toastText().startsWith("恭喜您"));
			ShadowToast.reset();
		}
		// A third vote is met by a dialog titled 重复投票 instead.
		touch(a.findViewById(R.id.btn_vote_submit));
		assertEquals("重复投票", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
	}

	@Test
	public void lockedAccountIsToldOnOpen() {
		twoQuestions("carol@x.com");
		// The lock is seeded after login, and tapping the question is what brings the
		// locked-account toast.
		server.seed("lock carol@x.com");
		tapQuestion(2, 1);
		waitFor(() -> toastText().contains("被锁定"));
	}
}
