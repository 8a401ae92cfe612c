package jk.himoli.com.cn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TabActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.InputType;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import backend.Backend;
import cn.jpush.android.api.JPushInterface;
import net.tortavia.app.ui.Clause;
import net.tortavia.app.ui.ForgotPassword;
import net.tortavia.app.ui.MainActivity;
import net.tortavia.app.ui.MainHost;
import net.tortavia.app.ui.More;
import net.tortavia.app.ui.MyFamily;
import net.tortavia.app.ui.MyReceiver;
import net.tortavia.app.ui.PerfectUserInfo;
import net.tortavia.app.ui.UserLogin;
import net.tortavia.app.ui.UserRegister;

/** Account: start routing, log in, register, forgotten password, log out. */
public class AccountTest extends JobTest {

	/** Follows the activity that from started last: builds and shows it. */
	private static Activity next(Activity from, Class<? extends Activity> expected) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertNotNull("nothing started from " + from.getClass().getSimpleName(), intent);
		assertEquals(expected.getName(), intent.getComponent().getClassName());
		Activity a = Robolectric.buildActivity(expected, intent).setup().get();
		waitFor(() -> true);
		return a;
	}

	/** The login screen as the launcher opens it when nobody is logged in. */
	private Activity loginScreen() throws Exception {
		Activity start = Start.launch();
		start.findViewById(R.id.startbutton).performClick();
		return next(start, UserLogin.class);
	}

	/** Types account and password into UserLogin and presses the login button. */
	private static void typeLogin(Activity login, String account, String pwd) {
		((EditText) login.findViewById(R.id.login_username)).setText(account);
		((EditText) login.findViewById(R.id.login_password)).setText(pwd);
		login.findViewById(R.id.user_login_button).performClick();
	}

	/** Presses a dialog's button (its click reaches the listener through the main looper). */
	private static void press(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		waitFor(() -> true);
	}

	private static void waitForToast(String text) {
		waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	// With a login saved, the launcher's start button opens MainHost.
	@Test
	public void savedLoginRoutesTheStartToMainHost() throws Exception {
		login("13900000001", "pass01");
		Activity start = Start.launch();
		start.findViewById(R.id.startbutton).performClick();
		Activity host = next(start, MainHost.class);
		assertFalse(host.isFinishing());
		assertTrue(start.isFinishing());
	}

	// A registered user logs in from UserLogin and MainActivity opens with the account.
	@Test
	public void loginOpensMainActivity() throws Exception {
		register("13900000002", "pass02");
		Activity login = loginScreen();
		// the eye icon shows the password, and the field stays a text field
		login.findViewById(R.id.login_iv_isvisible).performClick();
		EditText pwd = (EditText) login.findViewById(R.id.login_password);
		assertEquals(InputType.TYPE_CLASS_TEXT, pwd.getInputType() & InputType.TYPE_MASK_CLASS);
		typeLogin(login, "13900000002", "pass02");
		waitFor(() -> login.isFinishing());
		assertEquals("登录成功", ShadowToast.getTextOfLatestToast());
		assertTrue(app.isLogin());
		Activity main = next(login, MainActivity.class);
		assertEquals("13900000002", ((TextView) main.findViewById(R.id.tv_name)).getText().toString());
	}

	// Refusals: an empty field gets the app's own warning and sends nothing; a wrong password the server's message.
	@Test
	public void emptyFieldAndWrongPasswordAreRefused() throws Exception {
		register("13900000003", "pass03");
		Activity login = loginScreen();
		typeLogin(login, "", "pass03");
		assertEquals("帐号不能为空", ShadowToast.getTextOfLatestToast());
		typeLogin(login, "13900000003", "");
		assertEquals("密码不能为空", ShadowToast.getTextOfLatestToast());
		typeLogin(login, "13900000003", "wrong");
		waitForToast("用户名或密码错误");
		assertFalse(login.isFinishing());
		assertFalse(app.isLogin());
		assertNull(shadowOf(login).getNextStartedActivity());
	}

	// Register by mobile with the SMS code, complete the profile, then log in.
	@Test
	public void registerCompleteProfileAndLogIn() throws Exception {
		Activity login = loginScreen();
		login.findViewById(R.id.login_tv_register).performClick();
		Activity reg = next(login, UserRegister.class);
		reg.findViewById(R.id.tv_register_mobile_tiaokuan).performClick();
		next(reg, Clause.class);

		((EditText) reg.findViewById(R.id.et_register_username)).setText("13900000004");
		reg.findViewById(R.id.user_getmsg_button).performClick();
		waitForToast("验证码已发送");
		((EditText) reg.findViewById(R.id.et_register_yzm)).setText("1");
		((EditText) reg.findViewById(R.id.et_register_password)).setText("pass04");
		reg.findViewById(R.id.cb_register_tiaokuan).performClick();
		// a wrong code gets the server's message and opens nothing
		reg.findViewById(R.id.user_register_button).performClick();
		waitForToast("验证码错误");
		assertNull(shadowOf(reg).peekNextStartedActivity());
		((EditText) reg.findViewById(R.id.et_register_yzm)).setText(Backend.verifyCode("13900000004"));
		reg.findViewById(R.id.user_register_button).performClick();
		waitFor(() -> shadowOf(reg).peekNextStartedActivity() != null);
		Activity perfect = next(reg, PerfectUserInfo.class);

		((EditText) perfect.findViewById(R.id.et_perfect_nick)).setText("小明同学");
		perfect.findViewById(R.id.tv_perfect_date).performClick();
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		date.updateDate(1980, 4, 20);
		press(date, DialogInterface.BUTTON_POSITIVE);
		perfect.findViewById(R.id.tv_perfect_sex).performClick();
		AlertDialog sex = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(sex).clickOnItem(1);
		press(sex, DialogInterface.BUTTON_NEGATIVE);
		assertEquals("女", ((TextView) perfect.findViewById(R.id.tv_perfect_sex)).getText().toString());
		perfect.findViewById(R.id.perfect_save_btn).performClick();
		assertEquals("保存成功", ShadowToast.getTextOfLatestToast());

		Activity login2 = next(perfect, UserLogin.class);
		typeLogin(login2, "13900000004", "pass04");
		waitFor(() -> login2.isFinishing());
		next(login2, MainActivity.class);
		assertEquals("小明同学", app.getLoginInfo().getName());
		assertEquals("1980-5-20", app.getLoginInfo().getBirth());
		assertEquals(170, app.getLoginInfo().getHeight());
	}

	// Refusal: a profile save that the server refuses (an account it does not know) shows its word and opens nothing.
	@Test
	public void aRefusedProfileSaveSaysSoAndOpensNothing() throws Exception {
		Intent intent = new Intent(app, PerfectUserInfo.class).putExtra("userid", "99999");
		Activity perfect = Robolectric.buildActivity(PerfectUserInfo.class, intent).setup().get();
		((EditText) perfect.findViewById(R.id.et_perfect_nick)).setText("小明同学");
		((TextView) perfect.findViewById(R.id.tv_perfect_date)).setText("1980-5-20");
		perfect.findViewById(R.id.perfect_save_btn).performClick();
		assertEquals("用户不存在", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(perfect).peekNextStartedActivity());
	}

	// A forgotten password is reset with an SMS code, and the new one logs in while the old one no longer does.
	@Test
	public void forgottenPasswordIsResetAndTheNewOneLogsIn() throws Exception {
		register("13900000005", "oldpass");
		Activity login = loginScreen();
		login.findViewById(R.id.login_tv_forgotpwd).performClick();
		Activity forgot = next(login, ForgotPassword.class);
		((EditText) forgot.findViewById(R.id.et_forgot_id)).setText("13900000005");
		forgot.findViewById(R.id.btn_forgot_getyzm).performClick();
		waitForToast("验证码已发送");
		((EditText) forgot.findViewById(R.id.et_forgot_yzm)).setText("1");
		((EditText) forgot.findViewById(R.id.et_newpwd)).setText("newpass");
		forgot.findViewById(R.id.forgot_password_btn).performClick();
		waitForToast("验证码错误");
		((EditText) forgot.findViewById(R.id.et_forgot_yzm)).setText(Backend.verifyCode("13900000005"));
		forgot.findViewById(R.id.forgot_password_btn).performClick();
		waitFor(() -> forgot.isFinishing());

		typeLogin(login, "13900000005", "oldpass");
		waitForToast("用户名或密码错误");
		typeLogin(login, "13900000005", "newpass");
		waitFor(() -> login.isFinishing());
		assertTrue(app.isLogin());
	}

	// Logging out from MainActivity (and from MainHost's More and family tabs) opens UserLogin, and the next start routes to UserLogin again.
	@Test
	public void logoutOpensLoginAndTheNextStartAsksForALogin() throws Exception {
		login("13900000006", "pass06");
		Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.exitApp).performClick();
		press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		assertFalse(app.isLogin());
		next(main, UserLogin.class);
		assertTrue(main.isFinishing());

		Activity start = Start.launch();
		start.findViewById(R.id.startbutton).performClick();
		next(start, UserLogin.class);

		// the same from MainHost's 更多 tab
		login("13900000016", "pass16");
		TabActivity host = Robolectric.buildActivity(MainHost.class).setup().get();
		host.findViewById(R.id.mainhost_rb_more).performClick();
		Intent tab = shadowOf(shadowOf(host.getTabHost()).getCurrentTabSpec()).getContentAsIntent();
		ActivityController<More> more = Robolectric.buildActivity(More.class, tab);
		shadowOf(more.get()).setParent(host);
		more.setup().get().findViewById(R.id.more_ll_logout).performClick();
		press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		assertFalse(app.isLogin());
		next(more.get(), UserLogin.class);
		assertTrue(host.isFinishing());

		// and at once from MainHost's family tab, before its family list has come: the list is refused, nothing breaks
		login("13900000026", "pass26");
		TabActivity home = Robolectric.buildActivity(MainHost.class).setup().get();
		MyFamily family = tab(home, MyFamily.class);
		family.findViewById(R.id.family_ll_exit).performClick();
		press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		assertFalse(app.isLogin());
		waitForToast("用户不存在");
		next(family, UserLogin.class);
		assertTrue(home.isFinishing());
	}

	// A push of type 999 (logged in on another device) ends the login and closes the screens; another type does not.
	@Test
	public void loginOnAnotherDeviceLogsOut() throws Exception {
		login("13900000007", "pass07");
		Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		new MyReceiver().onReceive(app, push("{\"type\":5}"));
		assertTrue(app.isLogin());
		assertFalse(main.isFinishing());
		new MyReceiver().onReceive(app, push("{\"type\":999}"));
		assertFalse(app.isLogin());
		assertTrue(main.isFinishing());
		assertEquals("您的Hi.茉莉账号已经在其它设备上登录！如果不是您本人的操作，请注意您的账号安全！", ShadowToast.getTextOfLatestToast());
	}

	/** A custom message as the push service delivers it. */
	private static Intent push(String extras) {
		return new Intent(JPushInterface.ACTION_MESSAGE_RECEIVED).putExtra(JPushInterface.EXTRA_TITLE, "Hi.茉莉")
				.putExtra(JPushInterface.EXTRA_MESSAGE, "账号提醒").putExtra(JPushInterface.EXTRA_EXTRA, extras);
	}
}
