/*
 * Tests the logged-in user's own profile: the MyInfo tab and screen, the rows that open other
 * screens, and AccountInfoEditActivity's edits of nickname, signature, gender and portrait. Each
 * test starts with Amy and Bob registered and the chosen system portrait cleared. A save waits for
 * the success toast or the refusal dialog, then checks the stored cduserinfo row, the server's
 * copy or the MyInfo screen.
 */
package com.dortaren.account;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Instrumentation;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.dortaren.Gallery;
import com.dortaren.MainActivity;
import com.dortaren.R;
import com.dortaren.ui.AccountInfoEditActivity;
import com.dortaren.ui.MyInfoActivity;
import com.dortaren.ui.ShowHeadPortraitActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ProfileTest extends AccountTestBase {

	@Before
	public void amy() {
		ids();
		register("amy@example.com");
		register("bob@example.com");
		// savePortrait is static, so a portrait picked in an earlier test would otherwise carry
		// into this one.
		ShowHeadPortraitActivity.savePortrait.clear();
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Types into the input dialog a row opened and confirms it. */
	static void fillDialog(String text) {
		// The input dialog's view is the EditText itself. The looper is idled after the confirm
		// click so whatever the click posted has run before the test goes on.
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(d).getView()).setText(text);
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void myInfoTabShowsMyProfileRefreshedBySelall() {
		ask("bob@example.com", "哪里有好吃的面馆", 0, "", "北京");
		login("amy@example.com");
		// Answering Bob's question once gives Amy 2 points and rank 1; a second answer followed by
		// a reload makes it 4.
		answer("amy@example.com", 1, "东门那家", "北京");
		MainActivity main = startMain().get();
		((RadioGroup) main.findViewById(R.id.main_radio)).check(R.id.radio_button3);
		MyInfoActivity myInfo = (MyInfoActivity) tabHost(main).tabActivity("THREE");
		assertEquals("amy", text(myInfo, R.id.tv_uzoo_nickname));
		assertEquals("amy@example.com", text(myInfo, R.id.tv_account_name));
		waitFor(() -> text(myInfo, R.id.tv_uzoo_accountpoint).equals("2"));
		assertEquals("1", text(myInfo, R.id.tv_uzoo_userrank));

		answer("amy@example.com", 1, "西门也有", "北京");
		touch(myInfo.findViewById(R.id.iv_myInfo_reload));
		waitFor(() -> text(myInfo, R.id.tv_uzoo_accountpoint).equals("4"));
	}

	@Test
	public void myInfoOpensEditCityRelationsFatePeopleAndRankings() {
		MyInfoActivity out = open(MyInfoActivity.class, null);
		// Logged out, the fate-people row only shows the login-or-register dialog; after login the
		// same row opens its screen.
		touch(out.findViewById(R.id.rel_fate_people));
		assertEquals("登录或注册", dialogTitle());

		login("amy@example.com");
		MyInfoActivity myInfo = open(MyInfoActivity.class, null);
		touch(myInfo.findViewById(R.id.btn_edit_userinfo));
		assertEquals("AccountInfoEditActivity", startedClass(started(myInfo)));
		myInfo.findViewById(R.id.iv_photo_user).performClick();
		assertEquals("AccountInfoEditActivity", startedClass(started(myInfo)));
		touch(myInfo.findViewById(R.id.rel_location));
		assertEquals("SettingActivity", startedClass(started(myInfo)));
		touch(myInfo.findViewById(R.id.rel_subusernum));
		assertEquals("RelationActivity", startedClass(started(myInfo)));
		touch(myInfo.findViewById(R.id.rel_fate_people));
		assertEquals("FatePeopleActivity", startedClass(started(myInfo)));
		touch(myInfo.findViewById(R.id.rel_account_level));
		Intent level = started(myInfo);
		assertEquals("RankingActivity", startedClass(level));
		// Level opens the ranking with iType "2" and points with "1", the same codes the other
		// user's profile uses.
		assertEquals("2", level.getStringExtra("iType"));
		touch(myInfo.findViewById(R.id.rel_account_point));
		assertEquals("1", started(myInfo).getStringExtra("iType"));
	}

	@Test
	public void editNicknameGenderSignatureAndSystemPortrait() {
		login("amy@example.com");
		AccountInfoEditActivity edit = open(AccountInfoEditActivity.class, null);
		assertEquals("amy", text(edit, R.id.tv_nickname));
		touch(edit.findViewById(R.id.rel_nickname));
		fillDialog("Amy Lee");
		touch(edit.findViewById(R.id.rel_signature));
		fillDialog("爱爬山");
		((RadioGroup) edit.findViewById(R.id.rg_gender)).check(R.id.rb_female);

		touch(edit.findViewById(R.id.rel_photo_user));
		// Item 0 of the portrait dialog opens the system portrait grid. Cell 46 holds
		// portrait_vege_2, and picking it finishes the grid.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		ShowHeadPortraitActivity pick = open(ShowHeadPortraitActivity.class, started(edit));
		GridView grid = (GridView) pick.findViewById(R.id.gv_show_head_portrait);
		ImageView cell = (ImageView) grid.getAdapter().getView(46, null, grid).findViewById(R.id.ItemImage);
		assertEquals(R.drawable.portrait_vege_2, shadowOf(cell.getDrawable()).getCreatedFromResId());
		grid.performItemClick(cell, 46, 46);
		assertTrue(pick.isFinishing());
		// The edit screen shows the picked portrait once it is resumed.
		new Instrumentation().callActivityOnResume(edit);
		assertEquals(R.drawable.portrait_vege_2,
				shadowOf(edit.findViewById(R.id.iv_photo_user).getBackground()).getCreatedFromResId());

		// One save sends all four changes, and MyInfo opened afterwards shows each of them.
		touch(edit.findViewById(R.id.iv_account_info_save));
		waitFor(() -> toastText().equals("修改个人资料成功"));
		assertTrue(edit.isFinishing());
		MyInfoActivity myInfo = open(MyInfoActivity.class, null);
		assertEquals("Amy Lee", text(myInfo, R.id.tv_uzoo_nickname));
		assertEquals("爱爬山", text(myInfo, R.id.tv_signature));
		assertEquals(R.drawable.icon_gender_female,
				shadowOf(myInfo.findViewById(R.id.iv_gender).getBackground()).getCreatedFromResId());
		assertEquals(R.drawable.portrait_vege_2,
				shadowOf(((ImageView) myInfo.findViewById(R.id.iv_photo_user)).getDrawable()).getCreatedFromResId());
	}

	@Test
	public void galleryPhotoIsUploadedBeforeTheUpdate() {
		// External storage is reported mounted for the photo paths.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		login("amy@example.com");
		AccountInfoEditActivity edit = open(AccountInfoEditActivity.class, null);
		touch(edit.findViewById(R.id.rel_photo_user));
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Intent gallery = shadowOf(edit).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, gallery.getAction());
		// The gallery result is a content URI. The screen then asks for a crop, whose result
		// carries a 120 by 120 bitmap under "data".
		shadowOf(edit).receiveResult(gallery, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://media/external/images/media/7")));
		Intent crop = shadowOf(edit).getNextStartedActivityForResult().intent;
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		shadowOf(edit).receiveResult(crop, Activity.RESULT_OK,
				new Intent().putExtra("data", Bitmap.createBitmap(120, 120, Bitmap.Config.ARGB_8888)));

		touch(edit.findViewById(R.id.iv_account_info_save));
		waitFor(() -> toastText().equals("修改个人资料成功"));
		String name = dbRead("cduserinfo", "portrait");
		// The uploaded name is 14 digits, then the user id 0000012345, then "_p.png", and
		// iportraittype becomes "2". The server files it in folders made from the first six and
		// the next two characters, so 12345678901234_0000012345_p.png lands under
		// /upImage/portrait/123456/78/.
		assertTrue(name, name.matches("\\d{14}_0000012345_p\\.png"));
		assertEquals("2", dbRead("cduserinfo", "iportraittype"));
		assertNotNull(server.file("/upImage/portrait/" + name.substring(0, 6) + "/" + name.substring(6, 8) + "/" + name));
	}

	@Test
	public void cameraPhotoIsCropped() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		login("amy@example.com");
		// Registering Gallery under the media authority gives an answer to the screen's media
		// lookup after a capture.
		Robolectric.setupContentProvider(Gallery.class, "media");
		AccountInfoEditActivity edit = open(AccountInfoEditActivity.class, null);
		touch(edit.findViewById(R.id.rel_photo_user));
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		Intent camera = shadowOf(edit).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// The camera returns no intent, yet a crop must still start, on a file in the dortaren
		// folder on external storage.
		shadowOf(edit).receiveResult(camera, Activity.RESULT_OK, null);
		ShadowActivity.IntentForResult crop = shadowOf(edit).getNextStartedActivityForResult();
		assertNotNull(crop);
		assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
		assertTrue(crop.intent.getData().getPath().startsWith(Environment.getExternalStorageDirectory() + "/dortaren/"));
	}

	@Test
	public void takenNicknameAsksForAnother() {
		login("amy@example.com");
		AccountInfoEditActivity edit = open(AccountInfoEditActivity.class, null);
		touch(edit.findViewById(R.id.rel_nickname));
		// Bob's account already has the nickname bob, so saving it is refused with a dialog that
		// keeps the typed name, and the stored nickname stays amy.
		fillDialog("bob");
		touch(edit.findViewById(R.id.iv_account_info_save));
		waitFor(() -> dialogTitle().equals("昵称已存在，请重新输入！"));
		assertEquals("bob", ((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).getText().toString());
		assertEquals("amy", dbRead("cduserinfo", "nickname"));

		// fillDialog now fills that refusal dialog; the second save, with a free name, succeeds
		// and is stored.
		fillDialog("amy2");
		touch(edit.findViewById(R.id.iv_account_info_save));
		waitFor(() -> toastText().equals("修改个人资料成功"));
		assertEquals("amy2", dbRead("cduserinfo", "nickname"));
	}
}
