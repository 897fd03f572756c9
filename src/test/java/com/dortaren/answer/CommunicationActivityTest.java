/*
 * Drives the one-to-one conversation screen against the test server. It checks that a typed
 * message shows in the list at once and then reaches the peer's message list, that the reload icon
 * fetches messages the peer sent, and that a send with an empty box or without a login is refused
 * with a toast.
 */
package com.dortaren.answer;

import android.content.Intent;
import android.widget.ListView;

import com.dortaren.R;
import com.dortaren.ui.CommunicationActivity;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class CommunicationActivityTest extends AnswerTestBase {

	/**
	 * The peer's account name and nickname go in as intent extras, which is how the screen is told
	 * whom it talks to.
	 */
	private static CommunicationActivity talkTo(String account, String nick) {
		return open(CommunicationActivity.class, new Intent().putExtra("accountname", account).putExtra("nickname", nick));
	}

	@Test
	public void sentMessageShowsAtOnceAndReachesThePeer() {
		register("me@x.com");
		register("peer@x.com");
		login("me@x.com");
		CommunicationActivity c = talkTo("peer@x.com", "Peer");
		type(c, R.id.ed_commu_input, "See you at noon");
		touch(c.findViewById(R.id.btn_send));
		// Checked straight after the tap and before the success toast is awaited, so the row has
		// to come from the screen itself and not from a server round trip.
		assertTrue(screenText(c).contains("me\n") && screenText(c).contains("See you at noon"));
		waitFor(() -> "发送成功".equals(toastText()));
		// The peer's message list is fetched with the peer's own credentials, which proves the
		// packet reached the server.
		assertTrue(send("[action=getmsglist][accountname=peer@x.com][accountpswd=" + PSWD + "]").contains("<content>See you at noon</content>"));
	}

	@Test
	public void refreshShowsThePairsMessages() {
		register("me@x.com");
		register("peer@x.com");
		// Both messages are sent by the peer through the server before the login, so only a reload
		// can bring them to this screen.
		send("[action=addmessage][accountname=peer@x.com][accountpswd=" + PSWD + "][accountnameto=me@x.com][permsg=Are you coming?]");
		send("[action=addmessage][accountname=peer@x.com][accountpswd=" + PSWD + "][accountnameto=me@x.com][permsg=Bring the map]");
		login("me@x.com");
		final CommunicationActivity c = talkTo("peer@x.com", "Peer");
		touch(c.findViewById(R.id.iv_title_reload));
		waitFor(() -> screenText(c).contains("Bring the map"));
		assertTrue(screenText(c).contains("Are you coming?"));
		send("[action=addmessage][accountname=peer@x.com][accountpswd=" + PSWD + "][accountnameto=me@x.com][permsg=At six]");
		touch(c.findViewById(R.id.iv_title_reload));
		waitFor(() -> screenText(c).contains("At six"));
		// A third message and a second reload must leave exactly three rows, not five, so a reload
		// replaces the list rather than appending to it.
		assertEquals(3, ((ListView) c.findViewById(R.id.lv_items_commication)).getAdapter().getCount());
	}

	@Test
	public void emptyOrLoggedOutSendIsRefused() {
		// No account is registered or logged in here. The empty-box refusal comes first, and the
		// login refusal only once text is typed.
		CommunicationActivity c = talkTo("peer@x.com", "Peer");
		touch(c.findViewById(R.id.btn_send));
		assertEquals("请输入发送内容", toastText());
		type(c, R.id.ed_commu_input, "hello");
		touch(c.findViewById(R.id.btn_send));
		assertEquals("系统错误，请重试", toastText());
	}
}
