/*
 * Drives the relation, fate-people and ranking screens under Robolectric against the test server
 * that AccountTestBase provides. Each test registers accounts and seeds superior links with
 * server.seed. It also posts questions, answers or location updates, then opens a screen, waits
 * for its ListView to fill and reads rows through row. whileServerBusy holds the server's replies
 * back, so the tests can check that tab switches, row taps and reloads are refused or ignored
 * while a request is pending. The cached lists live in static fields shared by every test, which
 * is why emptyCachedLists clears them first.
 */
package com.dortaren.account;

import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dortaren.R;
import com.dortaren.ui.FatePeopleActivity;
import com.dortaren.ui.RankingActivity;
import com.dortaren.ui.RelationActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** Relations, fate people and rankings: lists the server builds from accounts, questions and answers. */
public class RankingsTest extends AccountTestBase {

	/**
	 * Runs before every test, because the activities keep their rows in static lists; without this
	 * a list could start with rows from an earlier test and the row counts asserted below would be
	 * off.
	 */
	@Before
	public void emptyCachedLists() {
		ids();
		// The three RankingActivity caches are looked up by name through ReflectionHelpers;
		// clear() empties the very list objects the activity holds, so nothing needs to be set
		// back.
		for (String f : new String[] { "listRankPoints_temp", "listRanksGrade_temp", "listRanksSubusers_temp" }) {
			ReflectionHelpers.<ArrayList<?>>getStaticField(RankingActivity.class, f).clear();
		}
		ReflectionHelpers.<ArrayList<?>>getStaticField(RelationActivity.class, "listSuperior").clear();
		RelationActivity.listSubUser.clear();
		FatePeopleActivity.listFatePeople.clear();
		FatePeopleActivity.listFatePeopleTo.clear();
		// The command type is put back to 0 along with the lists, so a value left by a previous
		// test does not carry into this one.
		ReflectionHelpers.setStaticField(FatePeopleActivity.class, "iNetCmdType", 0);
	}

	/**
	 * Builds the row's view from the adapter with no view to recycle, so a row can be read whether
	 * or not the ListView has laid it out; the cast fails if id is not a TextView.
	 */
	static String row(ListView list, int row, int id) {
		return ((TextView) list.getAdapter().getView(row, null, list).findViewById(id)).getText().toString();
	}

	static void users(String... names) {
		for (String n : names) {
			register(n + "@example.com");
		}
	}

	@Test
	public void relationShowsSuperiorAndSubUsers() {
		users("amy", "boss", "sub1", "sub2", "sub3");
		// Seeds read as superior <account> <superior>: boss is amy's superior and sub1 and sub2
		// sit under amy, which gives the count of 2 below.
		server.seed("superior amy@example.com boss@example.com");
		server.seed("superior sub1@example.com amy@example.com");
		server.seed("superior sub2@example.com amy@example.com");
		login("amy@example.com");
		RelationActivity rel = open(RelationActivity.class, null);
		// The superior block turning visible is the sign that the reply has been shown.
		waitFor(() -> rel.findViewById(R.id.ll_relation_superior).getVisibility() == View.VISIBLE);
		assertEquals("boss@example.com", ((TextView) rel.findViewById(R.id.tv_subuser_nickname)).getText().toString());
		// Exact match, including the two leading spaces in the label.
		assertEquals("  下级用户  (总数2)", ((TextView) rel.findViewById(R.id.tv_lower_account_num)).getText().toString());
		ListView subs = (ListView) rel.findViewById(R.id.lv_list_subuser);
		assertEquals(View.VISIBLE, subs.getVisibility());
		assertEquals(2, subs.getAdapter().getCount());
		assertEquals("sub1@example.com", row(subs, 0, R.id.tv_subuser_nickname));

		// sub3 is seeded after the screen has loaded, so it shows only after the reload icon is
		// tapped, and it lands last, at row 2.
		server.seed("superior sub3@example.com amy@example.com");
		touch(rel.findViewById(R.id.iv_relation_reload));
		waitFor(() -> subs.getAdapter().getCount() == 3);
		assertEquals("sub3@example.com", row(subs, 2, R.id.tv_subuser_nickname));
	}

	@Test
	public void fatePeopleBothListsOpenTheTappedPerson() {
		users("amy", "carol", "bob", "dave");
		login("amy@example.com");
		// Amy asks in 北京 and carol and bob answer there; amy and bob then set their own location
		// to 北京 too, the setup under which bob leads the first list.
		ask("amy@example.com", "周末去哪里爬山", 0, "", "北京");
		answer("carol@example.com", 1, "香山", "北京");
		answer("bob@example.com", 1, "西山", "北京");
		for (String n : new String[] { "amy", "bob" }) {
			send("[action=update][location=北京][accountname=" + n + "@example.com][accountpswd=" + PSWD + "]");
		}
		FatePeopleActivity fate = open(FatePeopleActivity.class, null);
		ListView list = (ListView) fate.findViewById(R.id.lv_list_fatepeople);
		waitFor(() -> list.getVisibility() == View.VISIBLE && list.getAdapter().getCount() == 2);
		assertEquals("bob", row(list, 0, R.id.tv_subuser_nickname));
		assertEquals("缘分值：3", row(list, 0, R.id.tv_subuser_subusernum));
		// Tapping row 1 of the first list opens carol's profile, read from the accountname extra
		// of the started intent.
		tapRow(list, 1);
		assertEquals("carol@example.com", started(fate).getStringExtra("accountname"));

		// The second tab loads from the server, hence the waitFor before carol shows at row 0.
		touch(fate.findViewById(R.id.btn_fatepeopleto));
		waitFor(() -> row(list, 0, R.id.tv_subuser_nickname).equals("carol"));
		tapRow(list, 0);
		assertEquals("carol@example.com", started(fate).getStringExtra("accountname"));

		answer("dave@example.com", 1, "八达岭", "北京");
		// Dave's answer shows only after a reload, as a third row; the reload icon turning visible
		// again is taken as the end of the refresh.
		touch(fate.findViewById(R.id.iv_fatepeople_reload));
		View reload = fate.findViewById(R.id.iv_fatepeople_reload);
		waitFor(() -> list.getAdapter().getCount() == 3 && reload.getVisibility() == View.VISIBLE);
		assertEquals("dave", row(list, 2, R.id.tv_subuser_nickname));
		// No waitFor here: switching back to the first tab must show bob at once.
		touch(fate.findViewById(R.id.btn_fatepeople));
		assertEquals("bob", row(list, 0, R.id.tv_subuser_nickname));
	}

	@Test
	public void fatePeopleRefuseTabSwitchesWhileTheServerReplies() {
		users("amy", "carol", "bob");
		login("amy@example.com");
		ask("amy@example.com", "周末去哪里爬山", 0, "", "北京");
		answer("carol@example.com", 1, "香山", "北京");
		answer("bob@example.com", 1, "西山", "北京");
		for (String n : new String[] { "amy", "bob" }) {
			send("[action=update][location=北京][accountname=" + n + "@example.com][accountpswd=" + PSWD + "]");
		}
		FatePeopleActivity[] opened = new FatePeopleActivity[1];
		// Replies are held back inside this block: the screen is opened, the test waits until its
		// first request has reached the server, then taps the second tab, which must be refused
		// with the busy toast.
		whileServerBusy(() -> {
			opened[0] = open(FatePeopleActivity.class, null);
			waitForRequests(1);
			touch(opened[0].findViewById(R.id.btn_fatepeopleto));
			assertEquals("正在联网请稍候！", toastText());
		});
		FatePeopleActivity fate = opened[0];
		ListView list = (ListView) fate.findViewById(R.id.lv_list_fatepeople);
		waitFor(() -> list.getVisibility() == View.VISIBLE && list.getAdapter().getCount() == 2);
		assertEquals("bob", row(list, 0, R.id.tv_subuser_nickname));

		View reload = fate.findViewById(R.id.iv_fatepeople_reload);
		ProgressBar bar = (ProgressBar) fate.findViewById(R.id.prog_fatepeople_update);
		// Toast count taken before the reload, so the block below can check that the refused tab
		// tap adds exactly one toast.
		int shown = ShadowToast.shownToastCount();
		whileServerBusy(() -> {
			touch(reload);
			// A progress of at least 2 shows the reload has started before the tab is tapped.
			waitFor(() -> bar.getProgress() >= 2);
			touch(fate.findViewById(R.id.btn_fatepeopleto));
			assertEquals(shown + 1, ShadowToast.shownToastCount());
		});
		// Once the reload ends, the list still belongs to the first tab, and a tab tap made now
		// goes through.
		waitFor(() -> reload.getVisibility() == View.VISIBLE);
		assertEquals("bob", row(list, 0, R.id.tv_subuser_nickname));
		touch(fate.findViewById(R.id.btn_fatepeopleto));
		waitFor(() -> row(list, 0, R.id.tv_subuser_nickname).equals("carol"));
	}

	@Test
	public void rankingsWaitForTheServersReply() {
		users("amy", "bob", "carol", "dave");
		server.seed("superior amy@example.com carol@example.com");
		server.seed("superior dave@example.com carol@example.com");
		login("amy@example.com");
		ask("carol@example.com", "哪里有好吃的面馆", 0, "", "北京");
		answer("bob@example.com", 1, "东门那家", "北京");
		// The iType extra of "1" opens on the points ranking, with as many rows as registered
		// accounts.
		RankingActivity rank = open(RankingActivity.class, extra("iType", "1"));
		ListView list = (ListView) rank.findViewById(R.id.lv_RankingList);
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 4);
		assertEquals("bob", row(list, 0, R.id.tv_subuser_nickname));

		View reload = rank.findViewById(R.id.iv_ranklist_reload);
		ProgressBar bar = (ProgressBar) rank.findViewById(R.id.prog_ranklist_update);
		// While the reload's reply is held back, a tab tap gets the busy toast and a row tap
		// starts no activity.
		whileServerBusy(() -> {
			touch(reload);
			waitFor(() -> bar.getProgress() >= 2);
			touch(rank.findViewById(R.id.btn_rankGrade));
			assertEquals("正在联网请稍候！", toastText());
			tapRow(list, 0);
			assertNull(started(rank));
		});
		waitFor(() -> reload.getVisibility() == View.VISIBLE);
		assertEquals("bob", row(list, 0, R.id.tv_subuser_nickname));

		// The sub-users tab is tapped and its request reaches the server; the points tap that
		// follows inside the busy block must not take over, so once replies flow the list shows
		// the sub-users ranking.
		whileServerBusy(() -> {
			touch(rank.findViewById(R.id.btn_subUsersList));
			waitForRequests(1);
			touch(rank.findViewById(R.id.btn_pointRankList));
		});
		waitFor(() -> row(list, 0, R.id.tv_subuser_nickname).equals("carol"));
		// carol has amy and dave under her, hence 子用户：2.
		assertEquals("子用户：2", row(list, 0, R.id.tv_subuser_subusernum));
		// With nothing pending, switching to points shows bob again without waiting.
		touch(rank.findViewById(R.id.btn_pointRankList));
		assertEquals("bob", row(list, 0, R.id.tv_subuser_nickname));
		assertEquals("积分：2", row(list, 0, R.id.tv_subuser_allpoint));
	}

	@Test
	public void rankingsByPointsLevelAndSubUsers() {
		users("amy", "bob", "carol", "dave", "eve", "fred");
		server.seed("superior amy@example.com carol@example.com");
		server.seed("superior dave@example.com carol@example.com");
		// carol has amy and dave below her and is herself below bob, so on the sub-users tab
		// carol, with 2, comes before bob, with 1.
		server.seed("superior carol@example.com bob@example.com");
		login("amy@example.com");
		ask("carol@example.com", "哪里有好吃的面馆", 0, "", "北京");
		answer("bob@example.com", 1, "东门那家", "北京");

		RankingActivity rank = open(RankingActivity.class, extra("iType", "1"));
		ListView list = (ListView) rank.findViewById(R.id.lv_RankingList);
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 6);
		assertEquals("bob", row(list, 0, R.id.tv_subuser_nickname));
		assertEquals("积分：2", row(list, 0, R.id.tv_subuser_allpoint));

		// The grade tab installs a different adapter, so the old one is kept to tell when the
		// switch has happened.
		ListAdapter points = list.getAdapter();
		touch(rank.findViewById(R.id.btn_rankGrade));
		waitFor(() -> list.getAdapter() != points);
		assertEquals("等级：1", row(list, 1, R.id.tv_subuser_accountlevel));
		touch(rank.findViewById(R.id.btn_subUsersList));
		waitFor(() -> row(list, 0, R.id.tv_subuser_nickname).equals("carol"));
		assertEquals("子用户：2", row(list, 0, R.id.tv_subuser_subusernum));
		assertEquals("bob", row(list, 1, R.id.tv_subuser_nickname));

		// With eve and fred added under bob he has three sub-users, and after the reload he is on
		// top.
		server.seed("superior eve@example.com bob@example.com");
		server.seed("superior fred@example.com bob@example.com");
		touch(rank.findViewById(R.id.iv_ranklist_reload));
		waitFor(() -> row(list, 0, R.id.tv_subuser_nickname).equals("bob"));
		// Row 0 opens bob's profile, read from the started intent.
		tapRow(list, 0);
		assertEquals("bob@example.com", started(rank).getStringExtra("accountname"));
	}
}
