/*
 * Tests the about screen's version check. Whether a tap on the version row ends in a new-version
 * dialog or in an up-to-date toast depends on the version reply seeded on the server. Accepting
 * the dialog starts a download, and notification 2 is read while the main looper is stepped. Once
 * the installer intent for the saved package appears, the notification is checked to be gone.
 */
package com.dortaren.more;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.dortaren.AppTestBase;
import com.dortaren.R;
import com.dortaren.ui.AboutCDActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class AboutCDActivityTest extends AppTestBase {

	/** Taps the version row; once the reply has come, the new-version dialog, or null after a toast. */
	private static AlertDialog checkVersion(AboutCDActivity about) {
		touch(about.findViewById(R.id.rl_new_version));
		// While the request runs, the latest dialog is a ProgressDialog; the wait ends when
		// another dialog replaces it or a toast appears.
		waitFor(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog) || toastText().length() > 0);
		AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
		// If a ProgressDialog is still the latest, no reply dialog came, only the toast, so the
		// method returns null.
		return latest instanceof ProgressDialog ? null : latest;
	}

	@Test
	public void newVersionIsShownDownloadedWithProgressAndInstalled() throws Exception {
		ids();
		// The text after "version" is seeded as the reply, and the dialog must show it word for
		// word, as checked below.
		server.seed("version 当前版本：1.6.5 最新版本：1.7.0 更新事项：回答可以附图");
		AboutCDActivity about = open(AboutCDActivity.class, null);
		assertEquals("1.6.5", ((TextView) about.findViewById(R.id.tv_about_version)).getText().toString());

		AlertDialog dialog = checkVersion(about);
		assertEquals("新版本可用", shadowOf(dialog).getTitle().toString());
		assertEquals("当前版本：1.6.5 最新版本：1.7.0 更新事项：回答可以附图", shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		// Runs the main looper one message at a time, so the progress notification is read before the
		// end of the download cancels it.
		NotificationManager manager = (NotificationManager) about.getSystemService(Context.NOTIFICATION_SERVICE);
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		String ratio = null;
		Intent installer = null;
		// Real-time limit of 15 seconds, because the download runs off the main looper.
		long end = System.currentTimeMillis() + 15000;
		while (installer == null && System.currentTimeMillis() < end) {
			if (looper.isIdle()) {
				// When nothing is due, the loop only sleeps, which gives the download thread time
				// to post its next message.
				Thread.sleep(20);
			} else {
				looper.runOneTask();
			}
			// The notification is read on every pass, so ratio keeps the last value seen before it
			// was cancelled and getNotification began returning null.
			Notification shown = shadowOf(manager).getNotification(2);
			if (shown != null) {
				TextView text = (TextView) shown.contentView.apply(about, null).findViewById(R.id.tv_ratio_notification);
				ratio = text.getText().toString();
			}
			installer = shadowOf(about).getNextStartedActivity();
		}
		assertEquals("0%", ratio);
		assertNull(shadowOf(manager).getNotification(2));
		assertNotNull(installer);
		assertEquals(Intent.ACTION_VIEW, installer.getAction());
		assertEquals("application/vnd.android.package-archive", installer.getType());
		File apk = new File(installer.getData().getPath());
		// The package is saved under this name and must have its full 512 KiB length.
		assertEquals("dortaren.apk", apk.getName());
		assertEquals(512 * 1024, apk.length());
	}

	@Test
	public void alreadyTheLatestVersion() {
		ids();
		AboutCDActivity about = open(AboutCDActivity.class, null);
		assertNull(checkVersion(about));
		assertEquals("已是最新版本，无须升级", toastText());
	}
}
