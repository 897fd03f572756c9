/*
 * Tests the "more" tab, which is tab "FIVE" of MainActivity. Its rows start their own screens, a
 * share chooser or a contact dialog. The last test walks through all five tabs and uses the main
 * menu's theme toggle after opening each one. It checks that each title bar is drawn for the
 * current theme when the tab opens and is redrawn at once when the theme is toggled.
 */
package com.dortaren.more;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.dortaren.MainActivity;
import com.dortaren.AppTestBase;
import com.dortaren.R;
import com.dortaren.ui.AboutCDActivity;
import com.dortaren.ui.AdviseActivity;
import com.dortaren.ui.HelpActivity;
import com.dortaren.ui.MoreActivity;
import com.dortaren.ui.PointDetailsActivity;
import com.dortaren.ui.SettingActivity;

import org.junit.Test;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MoreActivityTest extends AppTestBase {

	private MoreActivity moreTab() {
		MainActivity main = startMain().get();
		// This drops one queued intent, the help page started at first launch, so the first row
		// tap is read on its own.
		shadowOf(main).getNextStartedActivity();
		((RadioGroup) main.findViewById(R.id.main_radio)).check(R.id.radio_button5);
		return (MoreActivity) tabHost(main).tabActivity("FIVE");
	}

	private static String next(Activity from) {
		// If nothing was started, getComponent is called on null and throws, which fails the test.
		return shadowOf(from).getNextStartedActivity().getComponent().getClassName();
	}

	@Test
	public void rowsOpenTheirScreens() {
		MoreActivity more = moreTab();
		int[] rows = { R.id.rl_settingActivity, R.id.rl_feedbackActivity, R.id.rl_helpActivity,
				R.id.rl_point_details_Activity, R.id.rl_about_cd };
		Class<?>[] screens = { SettingActivity.class, AdviseActivity.class, HelpActivity.class,
				PointDetailsActivity.class, AboutCDActivity.class };
		// rows[i] is paired with screens[i], and each tap must start exactly that screen.
		for (int i = 0; i < rows.length; i++) {
			touch(more.findViewById(rows[i]));
			assertEquals(screens[i].getName(), next(more));
		}
	}

	@Test
	public void recommendSharesTheDownloadLink() {
		MoreActivity more = moreTab();
		touch(more.findViewById(R.id.rl_advise_to_friends));
		Intent chooser = shadowOf(more).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals("推荐虫洞给好友", chooser.getStringExtra(Intent.EXTRA_TITLE));
		// The chooser wraps the SEND intent that carries the shared text.
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("http://app.example/cd.apk"));
	}

	@Test
	public void contactUsListsTheWaysAndOpensThem() {
		MoreActivity more = moreTab();
		touch(more.findViewById(R.id.rl_contact_us));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		ListView list = dialog.getListView();
		// The contact dialog lists six ways; row 4 is the e-mail row, with a leading space before
		// the address.
		assertEquals(6, list.getAdapter().getCount());
		View row = list.getAdapter().getView(4, null, list);
		assertEquals("联系邮箱", ((TextView) row.findViewById(R.id.content)).getText().toString());
		assertEquals(" contact@appsite.example", ((TextView) row.findViewById(R.id.contactLink)).getText().toString());

		// Item 0 opens the website through ACTION_VIEW.
		shadowOf(dialog).clickOnItem(0);
		Intent web = shadowOf(more).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		assertEquals("http://www.app.example", web.getDataString());

		touch(more.findViewById(R.id.rl_contact_us));
		// Item 5 shows a toast instead of starting anything.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(5);
		assertEquals("请加入虫洞QQ交流群，谢谢！", toastText());
	}

	@Test
	public void pointsPageShowsTheRulesAndGoesBack() {
		PointDetailsActivity points = open(PointDetailsActivity.class, null);
		assertTrue(screenText(points).contains("积分"));
		touch(points.findViewById(R.id.back_tittle));
		assertTrue(points.isFinishing());
	}

	/** Title bar of each tab: the view its refresh() recolours. */
	private static int titleId(String tag) {
		// Tab FOUR uses a different title view id from the other four tabs.
		return tag.equals("FOUR") ? R.id.tv_title : R.id.tv_title_bar;
	}

	private static int titleBackground(Activity tab, String tag) {
		// The background is compared by the drawable resource it was made from, for example
		// R.drawable.bg_main_title.
		return shadowOf(tab.findViewById(titleId(tag)).getBackground()).getCreatedFromResId();
	}

	@Test
	public void nightAndDayRefreshEachTabAndEachTabOpensInTheCurrentTheme() {
		MainActivity main = startMain().get();
		RoboMenu menu = new RoboMenu(main);
		main.onCreateOptionsMenu(menu);
		String[] tags = { "ONE", "TWO", "THREE", "FOUR", "FIVE" };
		int[] buttons = { R.id.radio_button1, R.id.radio_button2, R.id.radio_button3, R.id.radio_button4,
				R.id.radio_button5 };
		for (int i = 0; i < tags.length; i++) {
			((RadioGroup) main.findViewById(R.id.main_radio)).check(buttons[i]);
			Activity tab = tabHost(main).tabActivity(tags[i]);
			// The expected drawable follows the static theme type at the moment the tab opens: 0
			// gives bg_main_title and any other value gives maintab_toolbar_bg2. Because each pass
			// toggles the theme, the tabs alternate between the two.
			int opened = MainActivity.iThemeType == 0 ? R.drawable.bg_main_title : R.drawable.maintab_toolbar_bg2;
			assertEquals(tags[i], opened, titleBackground(tab, tags[i]));

			// Menu.FIRST + 2 toggles the theme, and the tab already open must redraw its title
			// without being reopened.
			main.onOptionsItemSelected(menu.findItem(android.view.Menu.FIRST + 2));
			int toggled = MainActivity.iThemeType == 0 ? R.drawable.bg_main_title : R.drawable.maintab_toolbar_bg2;
			assertTrue(opened != toggled);
			assertEquals(tags[i], toggled, titleBackground(tab, tags[i]));
		}
	}
}
