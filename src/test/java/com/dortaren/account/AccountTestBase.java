package com.dortaren.account;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;

import com.dortaren.AppTestBase;

import org.robolectric.shadows.ShadowAlertDialog;

import static org.robolectric.Shadows.shadowOf;

/** What the account screens' tests share: intents in and out, the latest dialog's title. */
public abstract class AccountTestBase extends AppTestBase {

	static Intent extra(String key, String value) {
		return new Intent().putExtra(key, value);
	}

	/** The screen the activity started last, with its extras; null when none. */
	static Intent started(Activity activity) {
		return shadowOf(activity).getNextStartedActivity();
	}

	static String startedClass(Intent intent) {
		return intent.getComponent().getClassName().replace("com.dortaren.ui.", "");
	}

	/** The title of the latest alert dialog, "" for none or a dialog without one. */
	static String dialogTitle() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		CharSequence t = d == null ? null : shadowOf(d).getTitle();
		return t == null ? "" : t.toString();
	}
}
