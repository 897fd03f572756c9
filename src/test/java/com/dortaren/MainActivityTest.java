/*
 * Starts MainActivity under Robolectric and checks its tab host, its first-use actions and its
 * options menu. Tab activities are built by the host shadow when a tab first becomes current, so
 * tests reach them through tabHost(main).tabActivity. The menu test runs history, theme and exit
 * in that order, since the exit step finishes every registered activity.
 */
package com.dortaren;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.MenuItem;
import android.widget.RadioGroup;

import com.dortaren.logic.MainService;
import com.dortaren.ui.AskHelpActivity;
import com.dortaren.ui.HelpActivity;
import com.dortaren.ui.HistoryActivity;
import com.dortaren.ui.SquareActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainActivityTest extends AppTestBase {

	@Test
	public void startShowsTabOneAndTheBarSwitchesTabs() {
		MainActivity main = startMain().get();
		for (String tag : new String[] { "ONE", "TWO", "THREE", "FOUR", "FIVE" }) {
			assertNotNull(tabHost(main).getSpecByTag(tag));
		}
		// Tab ONE is current from the start, so its AskHelpActivity already exists and is the same
		// instance MainService keeps under that name.
		AskHelpActivity ask = (AskHelpActivity) tabHost(main).tabActivity("ONE");
		assertNotNull(ask);
		assertSame(ask, MainService.getActivityByName("AskHelpActivity"));

		((RadioGroup) main.findViewById(R.id.main_radio)).check(R.id.radio_button4);
		// Checking the fourth radio button switches the host to tab FOUR, which builds
		// SquareActivity on the spot.
		assertEquals("FOUR", main.getTabHost().getCurrentTabTag());
		assertTrue(tabHost(main).tabActivity("FOUR") instanceof SquareActivity);
	}

	@Test
	public void firstUseAddsShortcutAndOpensHelpOnce() {
		MainActivity main = startMain().get();
		List<Intent> broadcasts = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", broadcasts.get(broadcasts.size() - 1).getAction());
		assertEquals(HelpActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

		// The second start must add no broadcast and start no screen, so first use is remembered
		// between starts.
		int sent = broadcasts.size();
		MainActivity again = startMain().get();
		assertEquals(sent, shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().size());
		assertNull(shadowOf(again).getNextStartedActivity());
	}

	@Test
	public void menuOpensHistoryTogglesThemeAndExits() {
		ActivityController<MainActivity> controller = startMain();
		MainActivity main = controller.get();
		// Drains the first-use HelpActivity start, so the next read returns the screen the menu
		// opens.
		shadowOf(main).getNextStartedActivity();
		RoboMenu menu = new RoboMenu(main);
		main.onCreateOptionsMenu(menu);

		main.onOptionsItemSelected(menu.findItem(android.view.Menu.FIRST + 1));
		assertEquals(HistoryActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

		// Each theme toggle flips iThemeType between 0 and 1 and relabels the item to offer the
		// other mode. The title bar of the tab already built follows at once.
		MenuItem theme = menu.findItem(android.view.Menu.FIRST + 2);
		main.onOptionsItemSelected(theme);
		assertEquals(1, MainActivity.iThemeType);
		assertEquals("白天模式", theme.getTitle().toString());
		AskHelpActivity ask = (AskHelpActivity) tabHost(main).tabActivity("ONE");
		assertEquals(R.drawable.maintab_toolbar_bg2, shadowOf(ask.findViewById(R.id.tv_title_bar).getBackground()).getCreatedFromResId());
		main.onOptionsItemSelected(theme);
		assertEquals(0, MainActivity.iThemeType);
		assertEquals("夜间模式", theme.getTitle().toString());

		main.onOptionsItemSelected(menu.findItem(android.view.Menu.FIRST + 3));
		// Exit asks first: nothing is finished until the positive button is clicked and the main
		// looper runs what the click posted. After that MainService stops running, every
		// registered activity is finished and removed, and a service stop is recorded.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertFalse(ask.isFinishing());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(MainService.isrun);
		assertTrue(ask.isFinishing());
		assertTrue(MainService.allActivity.isEmpty());
		assertNotNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService());
	}
}
