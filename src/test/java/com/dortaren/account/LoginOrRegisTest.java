/*
 * Covers LoginOrRegisActivity in both modes, reached from the MyInfo tab or opened directly with a
 * login_type extra: "1" opens registration and "2" opens login. Local checks (agreement tick, mail
 * shape, password length) run before anything is sent. The server's refusals come back as dialogs
 * and its successes as toasts, after which the screen finishes and the account is stored.
 */
package com.dortaren.account;

import android.app.AlertDialog;
import android.app.Instrumentation;
import android.content.Intent;
import android.os.Looper;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.dortaren.MainActivity;
import com.dortaren.R;
import com.dortaren.ui.LoginOrRegisActivity;
import com.dortaren.ui.MyInfoActivity;
import com.dortaren.util.ParseQueAns;
import com.dortaren.util.UtilModule;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LoginOrRegisTest extends AccountTestBase {

	/**
	 * Switches the started main screen to tab THREE, so the host shadow builds its MyInfoActivity,
	 * and returns that activity.
	 */
	private MyInfoActivity myInfoTab() {
		MainActivity main = startMain().get();
		((RadioGroup) main.findViewById(R.id.main_radio)).check(R.id.radio_button3);
		return (MyInfoActivity) tabHost(main).tabActivity("THREE");
	}

	@Test
	public void registerFromTheLoginDialogOfMyInfo() {
		MyInfoActivity myInfo = myInfoTab();
		touch(myInfo.findViewById(R.id.btn_edit_userinfo));
		assertEquals("登录或注册", dialogTitle());
		// While logged out, the edit button asks to log in or register; the positive button leads
		// to registration, hence login_type "1".
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent intent = started(myInfo);
		assertEquals("1", intent.getStringExtra("login_type"));

		LoginOrRegisActivity regis = open(LoginOrRegisActivity.class, intent);
		assertEquals("注册", ((Button) regis.findViewById(R.id.btn_login_or_regis)).getText().toString());
		// Registration will not go ahead until the agreement is ticked, so it is ticked before
		// submitting.
		touch(regis.findViewById(R.id.iv_user_agreement));
		type(regis, R.id.ed_username, "tom@example.com");
		type(regis, R.id.ed_password, PSWD);
		touch(regis.findViewById(R.id.btn_login_or_regis));
		waitFor(() -> toastText().equals("恭喜您，账户注册成功！"));
		assertTrue(regis.isFinishing());
		assertTrue(UtilModule.isAccountLogin);
		assertEquals("tom@example.com", dbRead("cduserinfo", "accountname"));

		// Resuming MyInfo makes it reread the account; the nickname shown is the part of the mail
		// address before the @.
		new Instrumentation().callActivityOnResume(myInfo);
		assertEquals("tom@example.com", ((TextView) myInfo.findViewById(R.id.tv_account_name)).getText().toString());
		assertEquals("tom", ((TextView) myInfo.findViewById(R.id.tv_uzoo_nickname)).getText().toString());
		assertEquals("编辑", ((Button) myInfo.findViewById(R.id.btn_edit_userinfo)).getText().toString());
	}

	@Test
	public void logInFromMyInfoFetchesMyQuestionsThroughMainService() {
		ids();
		register("bob@example.com");
		register("amy@example.com");
		// Amy asks one question and answers question 1, which is Bob's, so after login each of her
		// two lists holds exactly one entry.
		ask("bob@example.com", "哪里有好吃的面馆", 0, "", "北京");
		ask("amy@example.com", "周末去哪里爬山", 0, "", "北京");
		answer("amy@example.com", 1, "东门那家", "北京");

		MyInfoActivity myInfo = myInfoTab();
		touch(myInfo.findViewById(R.id.rel_account));
		Intent intent = started(myInfo);
		assertEquals("2", intent.getStringExtra("login_type"));
		LoginOrRegisActivity login = open(LoginOrRegisActivity.class, intent);
		type(login, R.id.ed_username, "amy@example.com");
		type(login, R.id.ed_password, PSWD);
		touch(login.findViewById(R.id.btn_login_or_regis));
		waitFor(() -> toastText().equals("恭喜您，登录虫洞成功！"));
		assertTrue(login.isFinishing());
		assertEquals("amy@example.com", UtilModule.strAccountName);
		assertEquals(PSWD, dbRead("cduserinfo", "accountpswd"));

		// The lists fill only after the login has gone through, so the test waits for both sizes
		// instead of reading them at once.
		waitFor(() -> ParseQueAns.listUserQuestion.size() == 1 && ParseQueAns.listMyAnsQuestion.size() == 1);
		assertEquals("周末去哪里爬山", ParseQueAns.listUserQuestion.get(0).get("quecontent"));
		assertEquals("哪里有好吃的面馆", ParseQueAns.listMyAnsQuestion.get(0).get("quecontent"));
	}

	@Test
	public void refusedInputAndTheServersErrors() {
		ids();
		register("taken@example.com");
		LoginOrRegisActivity regis = open(LoginOrRegisActivity.class, extra("login_type", "1"));
		View submit = regis.findViewById(R.id.btn_login_or_regis);
		touch(regis.findViewById(R.id.iv_user_agreement));
		type(regis, R.id.ed_username, "tom.example.com");
		type(regis, R.id.ed_password, PSWD);
		touch(submit);
		assertEquals("邮箱不合法", toastText());
		type(regis, R.id.ed_username, "tom@example.com");
		// Five characters, one short of the six the toast asks for; like the bad address, it is
		// refused on the device, so no dialog appears.
		type(regis, R.id.ed_password, "12345");
		touch(submit);
		assertEquals("密码不能少于6位", toastText());
		assertNull(ShadowDialog.getLatestDialog());

		type(regis, R.id.ed_username, "taken@example.com");
		type(regis, R.id.ed_password, PSWD);
		// A valid address that is already registered reaches the server, which answers with the
		// duplicate-account dialog and leaves the screen open.
		touch(submit);
		waitFor(() -> dialogTitle().equals("账户重名"));
		assertFalse(regis.isFinishing());

		// Switching to login hides the agreement row; "wrong99" passes the length check, so the
		// failure comes from the server.
		touch(regis.findViewById(R.id.btn_change_type));
		assertEquals("登录", ((Button) submit).getText().toString());
		assertEquals(View.GONE, regis.findViewById(R.id.rel_agreement).getVisibility());
		type(regis, R.id.ed_password, "wrong99");
		touch(submit);
		waitFor(() -> dialogTitle().equals("账户名或密码错误"));
		assertFalse(UtilModule.isAccountLogin);
	}

	@Test
	public void registerGoesAheadOnlyWithTheAgreementTicked() {
		ids();
		LoginOrRegisActivity regis = open(LoginOrRegisActivity.class, extra("login_type", "1"));
		View submit = regis.findViewById(R.id.btn_login_or_regis);
		View agree = regis.findViewById(R.id.iv_user_agreement);
		type(regis, R.id.ed_username, "tom@example.com");
		type(regis, R.id.ed_password, PSWD);
		// Each touch on the agreement toggles it: unticked, ticked, unticked. Both submits here
		// therefore do nothing, and a third touch leaves it ticked for the submit that registers.
		touch(submit);
		touch(agree);
		touch(agree);
		touch(submit);
		assertNull(ShadowDialog.getLatestDialog());
		assertFalse(regis.isFinishing());

		touch(agree);
		touch(submit);
		waitFor(() -> toastText().equals("恭喜您，账户注册成功！"));
		assertTrue(regis.isFinishing());
		assertEquals("tom@example.com", dbRead("cduserinfo", "accountname"));
	}

	@Test
	public void showPasswordAgreementAndMailDomains() {
		ids();
		LoginOrRegisActivity regis = open(LoginOrRegisActivity.class, extra("login_type", "1"));
		EditText password = (EditText) regis.findViewById(R.id.ed_password);
		type(regis, R.id.ed_password, PSWD);
		// The eye icon toggles the password field between plain text and masked.
		touch(regis.findViewById(R.id.iv_pswd));
		assertFalse(password.getTransformationMethod() instanceof PasswordTransformationMethod);
		touch(regis.findViewById(R.id.iv_pswd));
		assertTrue(password.getTransformationMethod() instanceof PasswordTransformationMethod);

		ImageView agree = (ImageView) regis.findViewById(R.id.iv_user_agreement);
		touch(agree);
		assertEquals(R.drawable.btn1_check_on, shadowOf(agree.getDrawable()).getCreatedFromResId());
		regis.findViewById(R.id.tv_user_agreement).performClick();
		assertEquals("虫洞用户使用协议", dialogTitle());

		AutoCompleteTextView name = (AutoCompleteTextView) regis.findViewById(R.id.ed_username);
		type(regis, R.id.ed_username, "tom");
		assertEquals("tom@qq.com", name.getAdapter().getItem(0));
		touch(regis.findViewById(R.id.btn_change_type));
		type(regis, R.id.ed_username, "amy@");
		assertEquals("amy@163.com", name.getAdapter().getItem(2));
		assertEquals("amy@", name.getText().toString());
	}
}
