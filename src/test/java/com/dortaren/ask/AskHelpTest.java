/*
 * Exercises the ask tab inside MainActivity. Searching shows a short answer and opens the full
 * result page, and the clear icon follows the box. A picked photo is previewed, cached, uploaded
 * and marked in the own-question list. Each vote layout is posted with its vote type, and empty,
 * logged-out and locked-account asks are refused. The tab is reached through the tab host, so it
 * runs inside the main activity, and vote dialogs and picked images are driven through Robolectric
 * shadows.
 */
package com.dortaren.ask;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.dortaren.Gallery;
import com.dortaren.MainActivity;
import com.dortaren.R;
import com.dortaren.ui.AskHelpActivity;
import com.dortaren.ui.LoginOrRegisActivity;
import com.dortaren.ui.QuestionActivity;
import com.dortaren.ui.ResultActivity;
import com.dortaren.util.ParseQueAns;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AskHelpTest extends AskTestBase {
	/**
	 * Both fields are set by startAsk, which each test calls before it touches the tab.
	 */
	private MainActivity main;
	private AskHelpActivity ask;

	private void startAsk() {
		main = startMain().get();
		ask = (AskHelpActivity) tabHost(main).tabActivity("ONE");
		// Drains the intents queued by the first start, so later getNextStartedActivity calls see
		// only what the test triggers.
		while (shadowOf(main).getNextStartedActivity() != null) {
			// the help pages of the first start
		}
	}

	private String box() {
		return ((EditText) ask.findViewById(R.id.et_input_qustion)).getText().toString();
	}

	private void tap(int id) {
		ask.findViewById(id).performClick();
	}

	/** The vote dialog filled as a user does; button is a dialog button, or 0 for the three-option row. */
	private void vote(String title, int button, String... options) {
		tap(R.id.tv_add_vote);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.et_vote_title)).setText(title);
		// Option fields past the given options stay empty, which is how the too-few-options
		// refusal is built.
		int[] ids = { R.id.et_vote_opt1, R.id.et_vote_opt2, R.id.et_vote_opt3, R.id.et_vote_opt4 };
		for (int i = 0; i < options.length; i++) {
			((EditText) dialog.findViewById(ids[i])).setText(options[i]);
		}
		if (button == 0) {
			// The three-option row is clicked as a view inside the dialog, not through getButton.
			dialog.findViewById(R.id.tab_vote3).performClick();
		} else {
			dialog.getButton(button).performClick();
			// The work of a dialog button click is posted to the main looper. Idling runs it
			// before the box is read.
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private void askAndWait(int button) {
		tap(button);
		// A successful ask empties the box, so an empty box marks the end of the post, and only
		// then is the toast read.
		waitFor(() -> box().isEmpty());
		assertEquals("求助发布成功", toastText());
	}

	@Test
	public void searchShowsTheShortResultAndOpensTheResultPage() {
		register("ann@x.com");
		// The question is posted with a city before the tab starts, so the search has something to
		// find.
		ask("ann@x.com", "北京哪里有好吃的烤鸭", 0, "", "北京");
		startAsk();
		type(ask, R.id.et_input_qustion, "烤鸭");
		tap(R.id.btn_online_submit);
		assertEquals(View.VISIBLE, ask.findViewById(R.id.rl_result_content).getVisibility());
		TextView result = ask.findViewById(R.id.tv_result_content);
		waitFor(() -> result.getText().length() > 0);
		assertTrue(result.getText().toString(), result.getText().toString().contains("问：北京哪里有好吃的烤鸭"));
		assertEquals(View.GONE, ask.findViewById(R.id.result_bar_reload).getVisibility());

		tap(R.id.iv_result_more);
		// The more icon and the result text both start ResultActivity with the typed words as the
		// usercmd extra.
		Intent page = shadowOf(ask).getNextStartedActivity();
		assertEquals(ResultActivity.class.getName(), page.getComponent().getClassName());
		assertEquals("烤鸭", page.getStringExtra("usercmd"));
		tap(R.id.tv_result_content);
		assertEquals("烤鸭", shadowOf(ask).getNextStartedActivity().getStringExtra("usercmd"));
	}

	@Test
	public void clearIconShowsWhileTheBoxHoldsText() {
		startAsk();
		View clear = ask.findViewById(R.id.iv_clear_seekhelp);
		assertEquals(View.GONE, clear.getVisibility());
		type(ask, R.id.et_input_qustion, "怎么坐地铁");
		assertEquals(View.VISIBLE, clear.getVisibility());
		clear.performClick();
		assertEquals("", box());
		assertEquals(View.GONE, clear.getVisibility());
	}

	private void pickPhoto() {
		tap(R.id.tv_add_photo);
		Intent pick = shadowOf(ask).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		// The returned URI is under the media authority, which the registered Gallery provider
		// answers with the test picture.
		shadowOf(ask).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
	}

	@Test
	public void askingPeopleWithAPhotoPutsItInMyList() throws Exception {
		login("bob@x.com");
		startAsk();
		File pic = new File(RuntimeEnvironment.getApplication().getFilesDir(), "cat.jpg");
		// A 120 by 400 JPEG is written to the app files, and Gallery serves it as media.
		ImageIO.write(new BufferedImage(120, 400, BufferedImage.TYPE_INT_RGB), "jpg", pic);
		ShadowContentResolver.registerProviderInternal("media", new Gallery(pic.getPath()));

		pickPhoto();
		// Picking leaves a PNG copy in the cache folder cdphoto.
		File temp = new File(ask.getCacheDir(), "cdphoto/photo.png");
		assertTrue(temp.exists());
		File old = new File(temp.getParentFile(), "old.png"), fresh = new File(temp.getParentFile(), "fresh.png");
		// The old file is dated forty days back: 40 × 24 × 3600 × 1000 = 3,456,000,000 ms. That is
		// above the int maximum of 2,147,483,647, so the long suffix keeps it from overflowing.
		assertTrue(old.createNewFile() && fresh.createNewFile() && old.setLastModified(System.currentTimeMillis() - 40L * 24 * 3600 * 1000));
		tap(R.id.tv_del_photo);
		assertEquals(View.GONE, ask.findViewById(R.id.rl_tip_photo).getVisibility());
		assertTrue(!temp.exists());
		assertTrue(!old.exists() && fresh.exists()); // the cache cleanup takes pictures a month old, not fresh ones
		pickPhoto();
		assertEquals(View.VISIBLE, ask.findViewById(R.id.rl_tip_photo).getVisibility());
		// The tip reads "blurry (saves data)", the photo setting shown for this pick.
		assertEquals("模糊 （省流量）", ((TextView) ask.findViewById(R.id.tv_photo_type_tip)).getText().toString());
		assertNotNull(((ImageView) ask.findViewById(R.id.iv_photo_preview)).getDrawable());

		type(ask, R.id.et_input_qustion, "这只猫是什么品种");
		askAndWait(R.id.btn_ask_people);
		assertEquals(View.GONE, ask.findViewById(R.id.rl_tip_photo).getVisibility());
		waitFor(() -> ParseQueAns.listUserQuestion.size() == 1);
		String photo = ParseQueAns.listUserQuestion.get(0).get("photoname");
		// The name is fourteen digits, an underscore and ten digits. Its first six and next two
		// characters become folders, so a name starting 12345678 is stored under
		// /upImage/123456/78/.
		assertTrue(photo, photo.matches("\\d{14}_\\d{10}\\.png"));
		assertNotNull(server.file("/upImage/" + photo.substring(0, 6) + "/" + photo.substring(6, 8) + "/" + photo));

		// Own questions are list type 1. The static must be set before the second tab is checked,
		// so QuestionActivity opens that list.
		QuestionActivity.iQueListType = 1;
		((RadioGroup) main.findViewById(R.id.main_radio)).check(R.id.radio_button2);
		ListView list = tabHost(main).tabActivity("TWO").findViewById(R.id.list_user_question);
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("这只猫是什么品种", ((TextView) row.findViewById(R.id.tv_myque_question)).getText().toString());
		ImageView mark = row.findViewById(R.id.iv_myque_photo);
		// A row whose question has a photo carries the icon_photo_exist drawable.
		assertEquals(R.drawable.icon_photo_exist, shadowOf(mark.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void eachKindOfVoteIsPostedWithItsVoteType() {
		login("cat@x.com");
		startAsk();
		// Button 0 with no options puts only the title in the box.
		vote("周末去爬山吗", 0);
		assertEquals("周末去爬山吗", box());
		askAndWait(R.id.btn_ask_people);

		vote("午饭吃什么", DialogInterface.BUTTON_POSITIVE, "面", "饭", "饺子", "粥");
		assertEquals("午饭吃什么\nA.面\nB.饭\nC.饺子\nD.粥", box());
		askAndWait(R.id.btn_ask_people);

		dbWrite("cdsetting", "yuncha", "1"); // cloud search off: submit asks people at once
		vote("喜欢哪些水果", DialogInterface.BUTTON_NEUTRAL, "苹果", "梨", "桃");
		assertEquals("喜欢哪些水果\nA.苹果\nB.梨\nC.桃", box());
		askAndWait(R.id.btn_online_submit);

		// All three posts end up in the own-question list, and the body of the four-option vote is
		// stored exactly as the box showed it.
		waitFor(() -> ParseQueAns.listUserQuestion.size() == 3);
		assertEquals("3", ParseQueAns.listUserQuestion.get(0).get("votetype"));
		assertEquals("2", ParseQueAns.listUserQuestion.get(1).get("votetype"));
		assertEquals("1", ParseQueAns.listUserQuestion.get(2).get("votetype"));
		assertEquals("午饭吃什么\nA.面\nB.饭\nC.饺子\nD.粥", ParseQueAns.listUserQuestion.get(1).get("quecontent"));
	}

	@Test
	public void emptyQuestionLoggedOutAndLockedAccountAreRefused() {
		// Nobody is logged in yet, so these first checks cover refusals that come before the login
		// gate.
		startAsk();
		tap(R.id.btn_online_submit);
		assertEquals("请先输入问题", toastText());
		org.robolectric.shadows.ShadowToast.reset();
		tap(R.id.btn_ask_people);
		assertEquals("请先输入问题", toastText());
		vote("", 0);
		assertEquals("请输入投票标题", toastText());
		vote("标题", DialogInterface.BUTTON_POSITIVE, "一", "二");
		// Two options with the positive button are refused, since three or more are needed.
		assertEquals("请输入投票标题和至少三个选项", toastText());

		type(ask, R.id.et_input_qustion, "哪里能修自行车");
		tap(R.id.btn_ask_people);
		AlertDialog gate = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("登录或注册", shadowOf(gate).getTitle().toString());
		// The negative button of the login gate starts LoginOrRegisActivity.
		gate.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent login = shadowOf(ask).getNextStartedActivity();
		assertEquals(LoginOrRegisActivity.class.getName(), login.getComponent().getClassName());

		login("dan@x.com");
		// The account is locked after login, so the server refuses the ask and the box keeps the
		// text.
		server.seed("lock dan@x.com");
		tap(R.id.btn_ask_people);
		waitFor(() -> toastText().startsWith("您的账号因为不遵守规定而被锁定"));
		assertEquals("哪里能修自行车", box());
	}
}
