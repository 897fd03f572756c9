/*
 * Drives the result screen under Robolectric. Each test sets the static result text, then launches
 * ResultActivity with the command as an intent extra, then reads back its title, WebView HTML and
 * WebView settings. The first test checks that the stored result is rendered and that the reload
 * button fetches the answer to a question asked earlier. The second follows the options menu to
 * the font-size screen and back, checking that the new size reaches the database and, after a
 * pause and resume, the WebView.
 */
package com.dortaren.ask;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dortaren.R;
import com.dortaren.ui.ResultActivity;
import com.dortaren.ui.SettingResultTypeface;
import com.dortaren.util.UtilModule;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ResultPageTest extends AskTestBase {
	private ActivityController<ResultActivity> controller;
	private ResultActivity page;

	private void openPage(String cmd, String result) {
		// The activity takes its content from this static, not from the intent, so it must be set
		// before setup() runs onCreate.
		UtilModule.strRoidResult = result;
		Intent intent = new Intent().putExtra("usercmd", cmd).setClassName("com.dortaren", ResultActivity.class.getName());
		controller = Robolectric.buildActivity(ResultActivity.class, intent).setup();
		page = controller.get();
	}

	private String shownHtml() {
		// Only the last call to loadDataWithBaseURL is returned, so this always reflects the most
		// recent render.
		return shadowOf((WebView) page.findViewById(R.id.wv_result_view)).getLastLoadDataWithBaseURL().data;
	}

	@Test
	public void resultPageShowsTheResultAndReloadsIt() {
		register("ann@x.com");
		ask("ann@x.com", "哪里有卖二手自行车的市场", 0, "", "上海");
		// The asserts below expect "</br>" to be shown as "<br>", and nothing from the
		// "[cd.nextsource]" marker onward to be shown.
		openPage("二手自行车", "上次的结果</br>第二行[cd.nextsource]来源");
		assertEquals("二手自行车", ((TextView) page.findViewById(R.id.tv_result_title)).getText().toString());
		assertTrue(shownHtml().contains("上次的结果<br>第二行"));
		assertFalse(shownHtml().contains("来源"));

		touch(page.findViewById(R.id.iv_result_reload));
		// Reload runs in the background; the loading overlay returning to GONE is the sign that
		// the new HTML has been loaded.
		waitFor(() -> page.findViewById(R.id.rl_loading_dialog).getVisibility() == View.GONE);
		assertTrue(shownHtml(), shownHtml().contains("问：哪里有卖二手自行车的市场"));
		waitFor(() -> page.findViewById(R.id.iv_result_reload).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, page.findViewById(R.id.prog_result_update).getVisibility());
	}

	@Test
	public void fontSizeCopyAndBack() {
		openPage("一个很长很长很长的检索问题", "结果");
		// The 13-character command is cut for the title: its first 11 characters are kept and
		// "..." is appended.
		assertEquals("一个很长很长很长的检索...", ((TextView) page.findViewById(R.id.tv_result_title)).getText().toString());
		WebView web = page.findViewById(R.id.wv_result_view);
		assertEquals(16, web.getSettings().getDefaultFontSize());
		RoboMenu menu = new RoboMenu(page);
		page.onCreateOptionsMenu(menu);
		assertEquals("复制文本", menu.findItem(3).getTitle().toString());
		// Item 3 copies the result text; the test only checks that the call completes.
		page.onOptionsItemSelected(menu.findItem(3));

		page.onOptionsItemSelected(menu.findItem(2));
		// Item 2 starts the font screen and passes the current size, 16, as a string extra.
		Intent fontIntent = shadowOf(page).getNextStartedActivity();
		assertEquals("16", fontIntent.getStringExtra("iFontSize"));
		SettingResultTypeface font = open(SettingResultTypeface.class, fontIntent);
		TextView shown = font.findViewById(R.id.tv_show_fontsize);
		assertEquals("设置字号: 16", shown.getText().toString());
		((SeekBar) font.findViewById(R.id.seekbar)).setProgress(9);
		assertEquals("设置字号: 24", shown.getText().toString());
		assertEquals("24", dbRead("cdsetting", "roidresultfontsize"));
		touch(font.findViewById(R.id.iv_setting_typeface_back));
		assertTrue(font.isFinishing());

		// The WebView picks up the stored size on resume, so a pause and resume is enough to apply
		// 24.
		controller.pause().resume();
		assertEquals(24, web.getSettings().getDefaultFontSize());
		touch(page.findViewById(R.id.iv_result_back));
		assertTrue(page.isFinishing());
		// Leaving by the back icon also sets this static flag to true.
		assertTrue(ResultActivity.isFromResultActivity);
	}
}
