/*
 * Checks how the app gets and keeps its user id. A first start is given a ten-digit id, which is
 * stored in cduserinfo and restored on the next start. Replies come back in two shapes, and only
 * one of them sets the id. Start's printed screen begins with tab ONE's header.
 */
package com.dortaren;

import com.dortaren.http.DataProcess;
import com.dortaren.ui.AskHelpActivity;
import com.dortaren.util.UtilModule;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class HandshakeTest extends AppTestBase {

	@Test
	public void freshStartGetsAUserIdThatTheNextStartKeeps() {
		startMain();
		waitFor(() -> !UtilModule.strUserId.equals("0000000000") && dbRead("cduserinfo", "userid").equals(UtilModule.strUserId));
		String id = UtilModule.strUserId;
		assertTrue(id.matches("\\d{10}"));
		assertEquals("北京", dbRead("cduserinfo", "city"));

		// Clearing the in-memory id shows that opening AskHelpActivity restores the same id from
		// the stored row, with the save flag still false.
		UtilModule.strUserId = "";
		open(AskHelpActivity.class, null);
		assertEquals(id, UtilModule.strUserId);
		assertFalse(UtilModule.isSaveUserId);
		// the packets now carry that id: the stand-in files feedback under the sender's id
		register("a@b.cn");
		new DataProcess().NetConnection(2, "反馈 hello", UtilModule.strUserId, 1);
		assertTrue(server.handle("0000000000", "[action=checkadvise][accountname=a@b.cn]").contains("hello"));
	}

	@Test
	public void repliesUnpackInBothFormsAndFormBSetsTheUserId() {
		// Packets only go out with a non-empty verify code, so one is set first.
		UtilModule.strVerifyCode = "A7K2Q9ZX";
		assertEquals("<cd.state>0</cd.state>", new DataProcess().NetConnection(2, "[action=selhotque]", "0000000000", 2));
		assertFalse(UtilModule.isSaveUserId);

		// Only this bracketed reply sets the save flag and a new ten-digit id; the tagged state
		// reply above leaves both alone.
		String body = new DataProcess().NetConnection(1, "[city=?]", "0000000000", 1);
		assertTrue(body, body.startsWith("[city="));
		assertTrue(UtilModule.isSaveUserId);
		assertTrue(UtilModule.strUserId.matches("\\d{10}") && !UtilModule.strUserId.equals("0000000000"));
	}

	@Test
	public void startPrintsTheOpenedScreen() {
		// Output is captured and then restored in finally, so a failing start never leaves later
		// tests printing into the buffer.
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			new Start().start();
		} finally {
			System.setOut(out);
		}
		String screen = printed.toString();
		assertTrue(screen, screen.startsWith("== Current tab ONE: AskHelpActivity"));
		assertTrue(screen, screen.contains("问问大家") && screen.contains("更多"));
	}
}
