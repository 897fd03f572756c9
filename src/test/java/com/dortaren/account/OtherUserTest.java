/*
 * Tests the profile screen of another user and that user's list of help requests. The setup
 * registers Bob and Carol and updates Bob's profile on the server. Each test then opens
 * AccountOtherUserActivity or GetOtherHelpActivity with an accountname extra and waits for the
 * fetched data, and reloads are checked after the server's data has changed.
 */
package com.dortaren.account;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dortaren.R;
import com.dortaren.ui.AccountOtherUserActivity;
import com.dortaren.ui.GetOtherHelpActivity;
import com.dortaren.util.UtilModule;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class OtherUserTest extends AccountTestBase {

	@Before
	public void bob() {
		ids();
		register("bob@example.com");
		register("carol@example.com");
		// Sets Bob's profile fields directly. No city is given, which is why his location later
		// reads as an unknown city, and gender 2 is shown with the female icon.
		send("[action=update][accountname=bob@example.com][accountpswd=" + PSWD
				+ "][nickname=Bobby][gender=2][portrait=portrait_sys_5][signature=爱吃面]");
	}

	static String text(android.app.Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static String question(ListView list, int row) {
		// Builds the row view straight from the adapter, with no recycled view, and reads its
		// question text.
		return ((TextView) list.getAdapter().getView(row, null, list).findViewById(R.id.tv_myque_question)).getText().toString();
	}

	@Test
	public void profileReloadAndRankings() {
		AccountOtherUserActivity other = open(AccountOtherUserActivity.class, extra("accountname", "bob@example.com"));
		waitFor(() -> text(other, R.id.tv_uzoo_nickname).equals("Bobby"));
		assertEquals("爱吃面", text(other, R.id.tv_signature));
		assertEquals("bob@example.com", text(other, R.id.tv_account_name));
		assertEquals("未知城市", text(other, R.id.tv_location));
		assertEquals("0", text(other, R.id.tv_uzoo_accountpoint));
		assertEquals(R.drawable.icon_gender_female, shadowOf(other.findViewById(R.id.iv_gender).getBackground()).getCreatedFromResId());
		assertEquals(R.drawable.portrait_sys_5,
				shadowOf(((ImageView) other.findViewById(R.id.iv_photo_user)).getDrawable()).getCreatedFromResId());

		ask("carol@example.com", "哪里有好吃的面馆", 0, "", "北京");
		// One answer by Bob to Carol's question 1 takes his points from 0 to 2 once the profile is
		// reloaded.
		answer("bob@example.com", 1, "东门那家", "北京");
		touch(other.findViewById(R.id.iv_account_reload));
		waitFor(() -> text(other, R.id.tv_uzoo_accountpoint).equals("2"));

		// The point, level and member-count rows each open the ranking screen, with iType "1", "2"
		// and "3" respectively.
		touch(other.findViewById(R.id.rel_account_point));
		assertEquals("1", started(other).getStringExtra("iType"));
		touch(other.findViewById(R.id.rel_account_level));
		assertEquals("2", started(other).getStringExtra("iType"));
		touch(other.findViewById(R.id.rel_subusernum));
		Intent subs = started(other);
		assertEquals("RankingActivity", startedClass(subs));
		assertEquals("3", subs.getStringExtra("iType"));
		touch(other.findViewById(R.id.iv_rank_back));
		assertTrue(other.isFinishing());
	}

	@Test
	public void anAccountTheServerDoesNotKnowShowsTheUpdateError() {
		open(AccountOtherUserActivity.class, extra("accountname", "gone@example.com"));
		waitFor(() -> toastText().equals("数据更新存在异常，请将该问题反馈给我们，谢谢！"));
	}

	@Test
	public void theirQuestionsAndReload() {
		ask("bob@example.com", "周末去哪里爬山", 0, "", "北京");
		AccountOtherUserActivity other = open(AccountOtherUserActivity.class, extra("accountname", "bob@example.com"));
		waitFor(() -> text(other, R.id.tv_uzoo_nickname).equals("Bobby"));
		touch(other.findViewById(R.id.rel_help));
		Intent intent = started(other);
		assertEquals("GetOtherHelpActivity", startedClass(intent));

		GetOtherHelpActivity help = open(GetOtherHelpActivity.class, intent);
		assertEquals("Bobby", text(help, R.id.tv_titlebar));
		ListView list = (ListView) help.findViewById(R.id.lv_help);
		waitFor(() -> list.getAdapter().getCount() == 1);
		assertEquals("周末去哪里爬山", question(list, 0));

		// After a new question and a reload the list has two rows, newest first.
		ask("bob@example.com", "附近哪里能修自行车", 0, "", "北京");
		touch(help.findViewById(R.id.iv_reload));
		waitFor(() -> list.getAdapter().getCount() == 2);
		assertEquals("附近哪里能修自行车", question(list, 0));

		// Carol has asked nothing, so her list gives the no-requests toast.
		open(GetOtherHelpActivity.class, extra("accountname", "carol@example.com"));
		waitFor(() -> toastText().equals("该用户没有发布过求助"));
	}

	private static void reloadShows(GetOtherHelpActivity help, String toast) {
		// Toasts are reset first, so waitFor cannot match an identical toast from the previous
		// load.
		ShadowToast.reset();
		touch(help.findViewById(R.id.iv_reload));
		waitFor(() -> toast.equals(toastText()));
		// Whatever the outcome, the reload icon must be back and the progress bar hidden, or the
		// user could not retry.
		assertEquals(View.VISIBLE, help.findViewById(R.id.iv_reload).getVisibility());
		assertEquals(View.GONE, help.findViewById(R.id.prog_update).getVisibility());
	}

	@Test
	public void helpsReloadComesBackAfterAnEmptyListAndAFailedFetch() {
		// The nickname extra is given directly here, since this screen is not reached through the
		// profile.
		GetOtherHelpActivity help = open(GetOtherHelpActivity.class,
				new Intent().putExtra("accountname", "carol@example.com").putExtra("nickname", "Carol"));
		waitFor(() -> "该用户没有发布过求助".equals(toastText()));
		reloadShows(help, "该用户没有发布过求助");

		// With the verify code emptied, the reload fails as if offline and shows the
		// network-failure toast. The code is restored in finally so later tests can send.
		String code = UtilModule.strVerifyCode;
		UtilModule.strVerifyCode = ""; // no packet goes out (DataProcess's 601), as with the network down
		try {
			reloadShows(help, "联网失败，请确保网络连接正常！");
		} finally {
			UtilModule.strVerifyCode = code;
		}
	}
}
