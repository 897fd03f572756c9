/*
 * Tests the settings screen. Province and city spinners save the choice to the local database and,
 * when logged in, to the server. A list of rows holds three on/off toggles and two choice dialogs,
 * each stored under its own key. Before and after each test, real spinner selection is switched on
 * and then off again, and the two toggle statics are reset to true. After that, each test drives
 * the widgets and reads the stored values back from the database, from the server and from a
 * reopened screen.
 */
package com.dortaren.more;

import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;

import com.dortaren.AppTestBase;
import com.dortaren.R;
import com.dortaren.ui.AskHelpActivity;
import com.dortaren.ui.SettingActivity;
import com.dortaren.util.UtilModule;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SettingActivityTest extends AppTestBase {

	/**
	 * Spinners tell their listener of a selection after layout, as on a device, not also inside
	 * setSelection; the two toggles' statics start as a fresh start has them.
	 */
	@Before
	public void realSpinnerSelection() {
		// The property must be set before any activity is built, so spinners are created with it.
		System.setProperty("robolectric.useRealSpinnerSelection", "true");
		UtilModule.isAutoReply = true;
		UtilModule.isAutoLocation = true;
	}

	@After
	public void fakeSpinnerSelection() {
		// Clearing the property returns later tests to Robolectric's default spinner behaviour.
		System.clearProperty("robolectric.useRealSpinnerSelection");
		UtilModule.isAutoReply = true;
		UtilModule.isAutoLocation = true;
	}

	private static String serverLocation(String name) {
		// The selall reply contains the stored location inside <location> tags.
		return send("[action=selall][accountname=" + name + "]");
	}

	@Test
	public void provinceAndCityAreStoredAndSentWhenLoggedIn() {
		ids();
		login("city@mail.example");
		SettingActivity setting = open(SettingActivity.class, null);
		Spinner province = (Spinner) setting.findViewById(R.id.selprovince);
		final Spinner city = (Spinner) setting.findViewById(R.id.selcity);
		assertEquals("北京", province.getSelectedItem());
		// Running the looper delivers the first selection callback after layout, and that stores
		// the default city "未知城市".
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("未知城市", dbRead("cduserinfo", "city"));

		// Index 6 is 广东; its first city, 广州, is then selected and saved, and sent to the server
		// because the account is logged in.
		province.setSelection(6);
		waitFor(() -> toastText().equals("保存城市信息成功！"));
		assertEquals("广州", city.getSelectedItem());
		assertEquals("广州", dbRead("cduserinfo", "city"));
		assertTrue(serverLocation("city@mail.example").contains("<location>广州</location>"));

		ShadowToast.reset();
		// City index 1 within 广东 is 深圳.
		city.setSelection(1);
		waitFor(() -> toastText().equals("保存城市信息成功！"));
		assertEquals("深圳", dbRead("cduserinfo", "city"));
		assertTrue(serverLocation("city@mail.example").contains("<location>深圳</location>"));

		// A new screen restores both spinners from the stored city.
		SettingActivity again = open(SettingActivity.class, null);
		assertEquals("广东", ((Spinner) again.findViewById(R.id.selprovince)).getSelectedItem());
		assertEquals("深圳", ((Spinner) again.findViewById(R.id.selcity)).getSelectedItem());
	}

	/** The check icon of a settings row, scrolled into view as a user would. */
	private static int checkIcon(ListView list, int row) {
		// setSelection scrolls the row into view, and idling lays it out. The child index is taken
		// relative to the first visible position, because off-screen rows have no child view.
		list.setSelection(row);
		shadowOf(Looper.getMainLooper()).idle();
		View shown = list.getChildAt(row - list.getFirstVisiblePosition());
		ImageView check = (ImageView) shown.findViewById(R.id.iv_item_check);
		return shadowOf(check.getDrawable()).getCreatedFromResId();
	}

	@Test
	public void togglesAndChoicesAreStoredAndReadBack() {
		SettingActivity setting = open(SettingActivity.class, null);
		ListView list = (ListView) setting.findViewById(R.id.lv_list_setting);
		// Rows 0 and 4 start checked.
		assertEquals(R.drawable.btn_check_on, checkIcon(list, 0));
		assertEquals(R.drawable.btn_check_on, checkIcon(list, 4));

		// Rows 0, 1 and 4 each flip a toggle. Rows 2 and 3 open a choice dialog, and the line
		// after each one picks an item.
		shadowOf(list).performItemClick(0);
		shadowOf(list).performItemClick(1);
		shadowOf(list).performItemClick(4);
		shadowOf(list).performItemClick(2);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		shadowOf(list).performItemClick(3);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals("0", dbRead("cdsetting", "realtimereply"));
		assertEquals("0", dbRead("cdsetting", "updtlocation"));
		assertEquals("1", dbRead("cdsetting", "yuncha"));
		// Choice 2 in row 2's dialog is stored as "3".
		assertEquals("3", dbRead("cdsetting", "photocompressmodel"));
		assertEquals("1", dbRead("cdsetting", "voicetype"));
		assertEquals(R.drawable.btn_check_off, checkIcon(list, 0));
		assertEquals(R.drawable.btn_check_off, checkIcon(list, 1));
		assertEquals(R.drawable.btn_check_off, checkIcon(list, 4));
		String shown = screenText(setting);
		// The chosen tip, strPhotoCompressTip[2], now appears as the row's summary text.
		assertTrue(shown, shown.contains(UtilModule.strPhotoCompressTip[2]) && shown.contains("google语音"));

		// A fresh start reads the reply alert back from the database.
		UtilModule.isAutoReply = true;
		// Opening AskHelpActivity reads isAutoReply back from the database, where the toggle
		// stored "0".
		open(AskHelpActivity.class, null);
		assertFalse(UtilModule.isAutoReply);
	}
}
