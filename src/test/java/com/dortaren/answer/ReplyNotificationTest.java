/*
 * Starts MainService under Robolectric and lets its background thread poll the server, then checks
 * each notification it posts. The three kinds checked are a reply to my question, a comment on my
 * answer and a system message, each with its own notification id and a fixed title and text. A tap
 * is simulated by reading the intent saved in the notification's PendingIntent and opening that
 * activity, which must then show the question or the conversation. Polling threads from earlier
 * tests live on in the same JVM, so they are interrupted before each test.
 */
package com.dortaren.answer;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.dortaren.R;
import com.dortaren.logic.MainService;
import com.dortaren.logic.Task;
import com.dortaren.ui.AnswerActivity;
import com.dortaren.ui.CommunicationActivity;
import com.dortaren.util.UtilModule;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.HashMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** MainService polling checkreply in the background; each kind of event gives its notification, whose tap opens its screen. */
public class ReplyNotificationTest extends AnswerTestBase {

	/** Stops the polling threads earlier tests' services left sleeping, so none takes this test's events. */
	@Before
	public void stopEarlierPolling() throws InterruptedException {
		// Threads are found by their stack frames because this class holds no reference to them.
		// Each matching thread is interrupted and given up to two seconds to end.
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			for (StackTraceElement e : t.getStackTrace()) {
				if (e.getClassName().startsWith("com.dortaren.logic.MainService$ThreadSysMsg")) {
					t.interrupt();
					t.join(2000);
					break;
				}
			}
		}
		UtilModule.isStopInformServ = true;
	}

	private static void startService() {
		// Builds, creates and starts the service with flags 0 and start id 1.
		Robolectric.buildService(MainService.class).create().startCommand(0, 1);
	}

	private static Notification notification(final int id, String title, String text) {
		final NotificationManager nm = (NotificationManager) MainService.mainService.getSystemService(Context.NOTIFICATION_SERVICE);
		// The service posts from its own thread, so this polls until the shadow manager holds a
		// notification under this id.
		waitFor(() -> shadowOf(nm).getNotification(id) != null);
		Notification n = shadowOf(nm).getNotification(id);
		assertEquals(title, n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals(text, n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		return n;
	}

	private static String tapToAnswers(Notification n, final String shows) {
		// The shadow of the content PendingIntent returns the intent it wraps, so the target class
		// can be checked and opened without a real tap.
		Intent tap = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(AnswerActivity.class.getName(), tap.getComponent().getClassName());
		final AnswerActivity a = open(AnswerActivity.class, tap);
		waitFor(() -> screenText(a).contains(shows));
		return screenText(a);
	}

	@Test
	public void newReplyToMyQuestionOpensIt() {
		register("me@x.com");
		register("bob@x.com");
		ask("me@x.com", "Where can I park?", 0, "", "");
		login("me@x.com");
		startService();
		// The answer is posted only once the service is running, so it arrives while the service
		// polls.
		answer("bob@x.com", 1, "Behind the mall", "");
		Notification n = notification(UtilModule.QUE_REPLY_INFORM_ID, "求助回复", "您的1求助有1新回复");
		assertTrue(tapToAnswers(n, "Behind the mall").contains("Where can I park?"));
	}

	@Test
	public void commentOnMyAnswerOpensTheQuestion() {
		register("asker@x.com");
		register("me@x.com");
		register("zed@x.com");
		ask("asker@x.com", "Best pizza in town?", 0, "", "");
		answer("me@x.com", 1, "Luigi's", "");
		ask("me@x.com", "My own question", 0, "", "");
		login("me@x.com");
		startService();
		HashMap<String, String> param = new HashMap<String, String>();
		param.put("strNetCmd", "[action=selmyansque][accountname=me@x.com][accountpswd=" + PSWD + "]");
		param.put("iType", "2");
		// Queues a Task with code 257, carrying the selmyansque command and iType 2, on the
		// service before the third account answers question 1.
		MainService.addNewTask(new Task(257, param));
		answer("zed@x.com", 1, "Mario's", "");
		Notification n = notification(UtilModule.ANS_REPLY_INFORM_ID, "收到评论", "您的1回复有1新回复");
		String screen = tapToAnswers(n, "Mario's");
		assertTrue(screen, screen.contains("Best pizza in town?") && screen.contains("Luigi's"));
	}

	@Test
	public void systemMessageOpensTheSystemConversation() {
		register("me@x.com");
		ask("me@x.com", "Any question", 0, "", "");
		login("me@x.com");
		// Seeds a system message for the logged-in account on the test server before the service
		// starts.
		server.seed("sysmsg me@x.com Welcome to the community");
		startService();
		Notification n = notification(UtilModule.SYS_MSG_INFORM_ID, "系统消息", "系统消息提示");
		Intent tap = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(CommunicationActivity.class.getName(), tap.getComponent().getClassName());
		CommunicationActivity c = open(CommunicationActivity.class, tap);
		String screen = screenText(c);
		assertTrue(screen, screen.startsWith("虫洞系统\n") && screen.contains("Welcome to the community"));
		// The message markup must not appear on screen, and the input box must not be shown in the
		// system conversation.
		assertFalse(screen, screen.contains("</cd>"));
		assertFalse(c.findViewById(R.id.ed_commu_input).isShown());
	}
}
