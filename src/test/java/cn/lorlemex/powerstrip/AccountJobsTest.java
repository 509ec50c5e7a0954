/*
 * Robolectric tests that run the app's account screens against the cloud that cloud() gives. Each
 * test opens an activity, follows the activities started after it with follow(), types into and
 * clicks views, and then checks the screen shown (the fragment inside a ReusingActivity), stored
 * preferences, the SDK's login state or the cloud's records. One account with a strip is created
 * once for the class; after each test the login delay is set back to zero and AppTestSupport.reset
 * runs. Tests that override a cloud answer remove it again themselves.
 */
package cn.lorlemex.powerstrip;

import static cn.lorlemex.powerstrip.AppTestSupport.cloud;
import static cn.lorlemex.powerstrip.AppTestSupport.follow;
import static cn.lorlemex.powerstrip.AppTestSupport.open;
import static cn.lorlemex.powerstrip.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.text.InputType;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.TextView;

import cn.lorlemex.powerstrip.helper.PreferenceManager;
import cn.lorlemex.powerstrip.ui.activity.CheckHasLoginLogActivity;
import cn.lorlemex.powerstrip.ui.activity.MainActivity;
import cn.lorlemex.powerstrip.ui.activity.SplashActivity;
import cn.lorlemex.powerstrip.ui.fragment.LoginFragment;
import cn.lorlemex.powerstrip.ui.fragment.RegisterFragment;
import cn.lorlemex.powerstrip.ui.fragment.RetrievePasswordFragment;
import cn.lorlemex.powerstrip.ui.reuse.ReusingActivity;
import cn.lorlemex.utils.ResUtil;
import cn.lorlemex.utils.VersionUtil;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import net.alnetro.linkus.sdk.listener.ErrorListener;
import net.alnetro.linkus.sdk.manager.ManagerFactory;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import standin.Cloud;

/** A1-A5 and A20: start and routing, register, login, retrieve password, log out, product config. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
	/**
	 * The account made once for the class; tests store it locally to make the app log in on its
	 * own.
	 */
	private static final String PHONE = "13900000001", PASSWORD = "secret01";

	@BeforeClass
	public static void accounts() {
		AppTestSupport.accountWithStrip(PHONE, PASSWORD, "acct01", "Desk");
	}

	@After
	public void reset() {
		// Some tests slow the login down; this puts it back for the next test.
		cloud().loginDelayMs = 0;
		AppTestSupport.reset();
	}

	@Test
	public void freshInstallRegistersWithTheSmsCodeAndReachesHome() {
		Activity register = startFrom(SplashActivity.class);
		assertScreen(RegisterFragment.class, register);
		type(register, R.id.et_phone, "13900000002");
		click(register, R.id.tv_get_sms_code);
		TextView getCode = register.findViewById(R.id.tv_get_sms_code);
		// While the countdown runs the button shows the countdown text and is disabled.
		assertTrue(waitFor(() -> getCode.getText().toString().endsWith(ResUtil.getString(R.string.count_down_timer)), 5000));
		assertFalse(getCode.isEnabled());
		// The code the cloud issued for this number; register flows pass true to smsCode, retrieve
		// flows false.
		type(register, R.id.et_sms_code, cloud().smsCode("13900000002", true));
		type(register, R.id.et_password, "newpass02");
		click(register, R.id.tv_login);
		assertTrue(follow(10000) instanceof MainActivity);
		assertEquals("13900000002", PreferenceManager.getLocalUsername());
	}

	@Test
	public void smsCodeForARegisteredNumberFails() {
		Activity register = startFrom(CheckHasLoginLogActivity.class);
		assertScreen(RegisterFragment.class, register);
		type(register, R.id.et_phone, PHONE);
		click(register, R.id.tv_get_sms_code);
		TextView getCode = register.findViewById(R.id.tv_get_sms_code);
		// On failure the button is enabled again with the send_failure text, and the toast shows
		// the cloud's message.
		assertTrue(waitFor(() -> getCode.isEnabled(), 5000));
		assertEquals(ResUtil.getString(R.string.send_failure), getCode.getText().toString());
		assertEquals("mobile already registered", ShadowToast.getTextOfLatestToast());

		// an answer without err and msg is a failure too: the code can be asked for again
		cloud().setConfig("/user/register_sms", "{}");
		// The override is removed in finally so later tests get the normal answer.
		try {
			type(register, R.id.et_phone, "13900000004");
			click(register, R.id.tv_get_sms_code);
			assertTrue(waitFor(() -> getCode.isEnabled(), 5000));
			assertEquals(ResUtil.getString(R.string.send_failure), getCode.getText().toString());
		} finally {
			cloud().removeConfig("/user/register_sms");
		}
	}

	@Test
	public void storedAccountAutoLogsInAfterTheSplashTime() {
		AppTestSupport.storeAccount(PHONE, PASSWORD);
		long start = SystemClock.uptimeMillis();
		assertTrue(startFrom(SplashActivity.class) instanceof MainActivity);
		// The auto-login path waits out the splash before home opens; the check allows 1900 ms.
		assertTrue(SystemClock.uptimeMillis() - start >= 1900);
		assertTrue(ManagerFactory.getConnectionManager().isLogin());
	}

	@Test
	public void slowLoginShowsTheHint() {
		// 3500 ms keeps the login pending long enough for the hint dialog to show before home
		// opens.
		cloud().loginDelayMs = 3500;
		AppTestSupport.storeAccount(PHONE, PASSWORD);
		open(SplashActivity.class);
		assertTrue(waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 5000));
		Dialog hint = ShadowDialog.getLatestDialog();
		assertEquals(ResUtil.getString(R.string.auto_login_hint), ((TextView) hint.findViewById(R.id.tv_content)).getText().toString());
		assertTrue(follow(5000) instanceof MainActivity);
		assertFalse(hint.isShowing());
	}

	@Test
	public void loginErrorNoAccountOrNoNetworkGoToLogin() {
		// Three routes to the login screen: a wrong stored password, no stored account, and no
		// active network.
		AppTestSupport.storeAccount(PHONE, "wrong-pass");
		assertScreen(LoginFragment.class, startFrom(SplashActivity.class));
		PreferenceManager.clearLocalAccount();
		assertScreen(LoginFragment.class, startFrom(SplashActivity.class));
		AppTestSupport.storeAccount(PHONE, PASSWORD);
		shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		assertScreen(LoginFragment.class, startFrom(CheckHasLoginLogActivity.class));
	}

	@Test
	public void leavingTheSplashOpensNoScreenAfterIt() {
		open(SplashActivity.class).onBackPressed();
		// waitFor returns false when its time runs out, so this passes only if nothing started
		// within 3 s after leaving the splash.
		assertFalse(waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null, 3000));
	}

	@Test
	public void checkHasLoginLogSendsAStoredAccountHomeWhichLogsIn() {
		AppTestSupport.storeAccount(PHONE, PASSWORD);
		assertTrue(startFrom(CheckHasLoginLogActivity.class) instanceof MainActivity);
		// Home can open before the login ends, so the login state is polled.
		assertTrue(waitFor(() -> ManagerFactory.getConnectionManager().isLogin(), 10000));
	}

	@Test
	public void logOutThenWrongPasswordThenLoginAgain() {
		MainActivity home = AppTestSupport.home(PHONE, PASSWORD);
		click(home, R.id.tv_setting);
		Activity settings = follow(5000);
		click(settings, R.id.tv_log_off);
		Activity login = follow(5000);
		assertScreen(LoginFragment.class, login);
		assertFalse(PreferenceManager.hasLocalAccount());
		// Logging off clears the stored account and the roster at once, while the SDK logout ends
		// later, so that is polled.
		assertTrue(ManagerFactory.getRosterManager().getAllRosterItem().isEmpty());
		assertTrue(waitFor(() -> !ManagerFactory.getConnectionManager().isLogin(), 5000));

		type(login, R.id.et_phone, PHONE);
		type(login, R.id.et_password, "wrong-pass");
		click(login, R.id.tv_login);
		assertTrue(waitFor(() -> ResUtil.getString(R.string.linkus_invalid_username_password).equals(ShadowToast.getTextOfLatestToast()), 5000));

		EditText password = login.findViewById(R.id.et_password);
		int[] at = new int[2];
		password.getLocationInWindow(at);
		// Window x just left of the eye icon: field left + width - right padding - icon width - 1;
		// with left 0, width 300, padding 10 and a 24-pixel icon that is 265.
		float besideEye = at[0] + password.getWidth() - password.getPaddingRight() - password.getCompoundDrawables()[2].getBounds().width() - 1;
		for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP }) // a tap on the field just left of its eye icon
			login.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, besideEye, at[1] + password.getHeight() / 2, 0));
		assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, password.getInputType());
		// Sent to the field itself, so x and y are relative to it; an up event at its right edge
		// lands on the icon and shows the password.
		password.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, password.getRight() - 1, 10, 0));
		assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD, password.getInputType());
		type(login, R.id.et_password, PASSWORD);
		click(login, R.id.tv_login);
		assertTrue(follow(10000) instanceof MainActivity);
	}

	@Test
	public void retrievePasswordLogsInWithTheNewOne() {
		// The cloud's record for the account; its password holds the MD5 hex of the password,
		// checked at the end.
		Cloud.Account account = cloud().addAccount("13900000003", "oldpass03");
		AppTestSupport.storeAccount("13900000003", "oldpass03");
		PreferenceManager.clearLocalAccount();
		Activity login = startFrom(SplashActivity.class);
		click(login, R.id.tv_extra_enter);
		Activity retrieve = follow(5000);
		assertScreen(RetrievePasswordFragment.class, retrieve);
		type(retrieve, R.id.et_phone, "13900000003");
		click(retrieve, R.id.tv_get_sms_code);
		assertTrue(waitFor(() -> cloud().smsCode("13900000003", false) != null, 5000));
		type(retrieve, R.id.et_sms_code, cloud().smsCode("13900000003", false));
		type(retrieve, R.id.et_password, "newpass03");
		click(retrieve, R.id.tv_login);
		assertTrue(follow(10000) instanceof MainActivity);
		assertEquals("newpass03", PreferenceManager.getLocalPassword());
		// The code is used up by the reset, so the cloud no longer has one.
		assertNull(cloud().smsCode("13900000003", false));
		assertEquals(cn.lorlemex.utils.MD5.md5Hex("newpass03"), account.password);
	}

	@Test
	public void retrievePasswordLeftAsItsLoginFailsCloses() throws Exception {
		Cloud.Account account = cloud().addAccount("13900000005", "oldpass05");
		AppTestSupport.storeAccount("13900000005", "oldpass05");
		PreferenceManager.clearLocalAccount();
		click(startFrom(SplashActivity.class), R.id.tv_extra_enter);
		Activity retrieve = follow(5000);
		type(retrieve, R.id.et_phone, "13900000005");
		click(retrieve, R.id.tv_get_sms_code);
		assertTrue(waitFor(() -> cloud().smsCode("13900000005", false) != null, 5000));
		type(retrieve, R.id.et_sms_code, cloud().smsCode("13900000005", false));
		type(retrieve, R.id.et_password, "newpass05");
		// Counts down when the SDK reports a login error.
		CountDownLatch failed = new CountDownLatch(1);
		ErrorListener heard = e -> failed.countDown();
		ManagerFactory.getConnectionManager().addLoginErrorListener(heard);
		try {
			// Keeps the login after the reset pending while the user leaves the screen.
			cloud().loginDelayMs = 2000;
			click(retrieve, R.id.tv_login);
			assertTrue(waitFor(() -> cn.lorlemex.utils.MD5.md5Hex("newpass05").equals(account.password), 5000));
			// Changing the password in the cloud makes that pending login fail.
			account.password = cn.lorlemex.utils.MD5.md5Hex("elsewhere"); // changed again from another phone
			ShadowDialog.getLatestDialog().onBackPressed(); // the user leaves through the loading dialog
			// Runs the back press and the work it posts.
			shadowOf(android.os.Looper.getMainLooper()).idle();
			assertTrue(retrieve.isFinishing());
			// the login fails before the screen is destroyed; its answer runs after
			assertTrue(failed.await(15, TimeUnit.SECONDS));
		} finally {
			// Removed in finally so the listener outlives no test.
			ManagerFactory.getConnectionManager().removeLoginErrorListener(heard);
		}
		// The screen is destroyed only after the failure answer ran, and the check shows that late
		// answer does not keep it alive.
		AppTestSupport.closeFinished();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertTrue(retrieve.isDestroyed());
	}

	@Test
	public void productConfigGivesTheBuyLinkAndForcesTheUpdateCheck() {
		// The product config carries the buy link and a forced update.
		cloud().setConfig("/product.json", "{\"xiaomeng\":{\"tmall\":\"http://127.0.0.1/buy\"},\"appVersion\":{\"forceUpdate\":\"1\"}}");
		AppTestSupport.home(PHONE, PASSWORD);
		assertTrue(waitFor(() -> "http://127.0.0.1/buy".equals(Constants.URL_BUY), 5000));
		assertEquals(VersionUtil.TYPE_UPDATE_FORCE, PreferenceManager.getInstance().getSharedString(VersionUtil.KEY_UPDATE_TYPE, null));
		assertTrue(waitFor(() -> ShadowLog.getLogsForTag("UmengUpdateAgent").stream().anyMatch(l -> "forceUpdate".equals(l.msg)), 5000));
		// Puts back an empty product config for later tests.
		cloud().setConfig("/product.json", "{}");
	}

	private static Activity startFrom(Class<? extends Activity> cls) {
		open(cls);
		return follow(15000);
	}

	private static void assertScreen(Class<?> fragment, Activity activity) {
		assertTrue(activity instanceof ReusingActivity);
		// The screen is known by the class of the fragment in android.R.id.content.
		assertEquals(fragment, ((ReusingActivity) activity).getSupportFragmentManager().findFragmentById(android.R.id.content).getClass());
	}

	/**
	 * Sets the text directly, without key events.
	 */
	private static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	/** A click as a user makes it, not within the 500 ms the app drops as a double click. */
	private static void click(Activity activity, int id) {
		// A condition that never holds makes waitFor just wait 600 ms, past the 500 ms window; the
		// idle below runs what the click posted.
		waitFor(() -> false, 600);
		activity.findViewById(id).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}
}
