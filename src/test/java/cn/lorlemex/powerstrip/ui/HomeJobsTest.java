/*
 * Drives MainActivity under Robolectric against the Cloud from AppTestSupport, covering home, its
 * left menu, the switch, live roster changes and back presses. Most tests build an account with
 * twoStrips(), open home with start(), then change state in the Cloud or on a Strip through set().
 * They then poll the views with await() until the expected texts, images or toasts appear. texts()
 * flattens the shown TextViews into one "|"-joined string, so conditions can match on labels and
 * on the order of menu rows. tearDown resets AppTestSupport after each test.
 */
package cn.lorlemex.powerstrip.ui;

import static cn.lorlemex.powerstrip.AppTestSupport.cloud;
import static cn.lorlemex.powerstrip.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.lorlemex.powerstrip.AppTestSupport;
import cn.lorlemex.powerstrip.R;
import cn.lorlemex.powerstrip.helper.PreferenceManager;
import cn.lorlemex.powerstrip.ui.activity.MainActivity;
import cn.lorlemex.powerstrip.ui.fragment.DeviceAddFragment;
import cn.lorlemex.powerstrip.ui.fragment.MainFragment;
import cn.lorlemex.powerstrip.ui.fragment.RegisterFragment;
import cn.lorlemex.powerstrip.ui.fragment.SettingFragment;
import cn.lorlemex.powerstrip.ui.reuse.ReusingActivityHelper;
import cn.lorlemex.superrecyclerview.SuperRecyclerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.Cloud;
import standin.Strip;

/** Home, its left menu, switching, the live roster and back (A6, A7, A8, A22, A23), from a start with two strips. */
@RunWith(RobolectricTestRunner.class)
public class HomeJobsTest {
	/**
	 * Strip parameter names. As the assertions show, SWITCH holds "1" for on and "0" for off.
	 */
	private static final String SWITCH = "Device.SmartPlug.Socket.1.Switch";
	private static final String TIMER = "Device.DeviceInfo.Timer";
	private static final String PASSWORD = "secret7";
	/**
	 * Static and never reset, so every account and device id built from it differs between the
	 * tests of one run.
	 */
	private static int next = 1;

	private Cloud.Account account;
	private String a, b;
	private MainActivity home;

	/** An account owning two online strips, "Desk" and "Kitchen". */
	private void twoStrips() {
		// With n = 3, the ids are homea3 and homeb3 and the phone is 13900000503.
		int n = next++;
		a = "homea" + n;
		b = "homeb" + n;
		account = AppTestSupport.accountWithStrip("1390000050" + n, PASSWORD, a, "Desk");
		cloud().addDevice(b, "devpass", "4006");
		// Binds with 1 after 4006. The shared strip below is bound with 3 instead and then refuses
		// the switch.
		cloud().bind(account, b, 4006, 1, "Kitchen");
	}

	/** The start with the stored account; the popup ad (another job) is not due. */
	private MainActivity start() {
		// Setting Long.MAX_VALUE as the next popup time keeps the popup ad from showing over home
		// during the test.
		PreferenceManager.getInstance().putSharedLong(MainFragment.PopupAdDialogNextTime, Long.MAX_VALUE);
		home = AppTestSupport.home(account.phone, PASSWORD);
		return home;
	}

	@After
	public void tearDown() {
		// Clears what AppTestSupport set up, so each test starts from a fresh Cloud and
		// preferences.
		AppTestSupport.reset();
	}

	@Test
	public void homeShowsLastDeviceWithStateTimersAndLead() {
		twoStrips();
		set(b, SWITCH, "1");
		set(b, TIMER, "{\"timestamp\":\"-1\",\"on\":\"d-1;w28800\",\"off\":\"d-1;w64800\",\"enable\":\"0;1\",\"type\":\"w\",\"weekday\":\"-1;8\"}");
		// Stores Kitchen's id as id@domain as this user's last device, so home opens on Kitchen
		// rather than Desk. The Timer written above leaves slot 0 empty and sets one plan timer on
		// at 28800 (08:00) and off at 64800 (18:00).
		PreferenceManager.getInstance(RuntimeEnvironment.getApplication(), "smartcharge" + account.uid)
				.putSharedString(MainFragment.KEY_LAST_DEVICE_LID, b + "@" + Cloud.DOMAIN);
		// This makes home show the first-device lead, which the end of the test steps through.
		PreferenceManager.getInstance(RuntimeEnvironment.getApplication(), MainFragment.SP_NAME).putSharedBoolean("showLead", true);
		start();
		await(() -> texts(view(R.id.tb_main)).contains("Kitchen") && shows(R.id.iv_switch, R.mipmap.ic_switch_on1)
				&& view(R.id.rc_task).isShown() && texts(view(R.id.rc_task)).contains("08:00"), 10000);
		assertFalse(view(R.id.tv_device_offline).isShown());
		assertTrue(texts(view(R.id.rc_task)).contains("18:00"));

		// pull to refresh reads the strip's timers again
		set(b, TIMER, "{\"timestamp\":\"-1\",\"on\":\"d-1;w28800;w36000\",\"off\":\"d-1;w64800;w-1\",\"enable\":\"0;1;1\",\"type\":\"w\",\"weekday\":\"-1;8;8\"}");
		pull(((SuperRecyclerView) view(R.id.rc_task)).getSwipeToRefresh());
		await(() -> texts(view(R.id.rc_task)).contains("10:00"), 5000);

		// first-device lead: two steps, then gone
		assertTrue(view(R.id.rl_lead_add_device).isShown());
		view(R.id.rl_lead_add_device).performClick();
		assertTrue(view(R.id.rl_lead_socket).isShown());
		view(R.id.rl_lead_socket).performClick();
		assertFalse(view(R.id.rl_lead_add_device).isShown() || view(R.id.rl_lead_socket).isShown());
	}

	@Test
	public void homeWithoutTimersShowsIntroPages() {
		twoStrips();
		start();
		// With no last device stored, home shows Desk. With no timers, the introduction pager is
		// shown with its six pages.
		await(() -> texts(view(R.id.tb_main)).contains("Desk") && view(R.id.tv_device_offline).getVisibility() != View.VISIBLE
				&& shows(R.id.iv_switch, R.mipmap.ic_switch_off1), 10000);
		assertTrue(view(R.id.rl_introduction).isShown() && view(R.id.indicator_introduction).isShown());
		assertEquals(6, ((ViewPager) view(R.id.vp_introduction)).getAdapter().getCount());
	}

	@Test
	public void notLoggedInHomeLogsInWithStoredAccount() {
		twoStrips();
		// The account is stored but not logged in, so MainActivity opened directly must log in by
		// itself before Desk appears.
		PreferenceManager.getInstance().putSharedLong(MainFragment.PopupAdDialogNextTime, Long.MAX_VALUE);
		AppTestSupport.storeAccount(account.phone, PASSWORD);
		home = AppTestSupport.open(MainActivity.class);
		await(() -> texts(view(R.id.tb_main)).contains("Desk") && !view(R.id.tv_device_offline).isShown(), 10000);
	}

	@Test
	public void notLoggedInHomeGoesToRegister() {
		AppTestSupport.open(MainActivity.class);
		// With no stored account, home moves on to an activity hosting the register fragment,
		// which is named in the intent extra.
		Activity next = AppTestSupport.follow(10000);
		assertEquals(RegisterFragment.class.getName(), next.getIntent().getStringExtra(ReusingActivityHelper.EXTRA_FRAGMENT_CLASS));
	}

	@Test
	public void switchTurnsStripOnAndOffAndInformShows() {
		twoStrips();
		start();
		// Waits for the add-plan button's on image as well as the name before tapping.
		await(() -> texts(view(R.id.tb_main)).contains("Desk") && shows(R.id.iv_add_plan_task, R.mipmap.btn_add_plan_task_on), 10000);
		view(R.id.iv_switch).performClick();
		// Each tap must change the strip's own parameter, raise the matching toast and change the
		// switch image.
		await(() -> "1".equals(strip(a).get(SWITCH)) && toast(R.string.device_on) && shows(R.id.iv_switch, R.mipmap.ic_switch_on1), 5000);
		view(R.id.iv_switch).performClick();
		await(() -> "0".equals(strip(a).get(SWITCH)) && toast(R.string.device_off) && shows(R.id.iv_switch, R.mipmap.ic_switch_off1), 5000);
	}

	@Test
	public void switchRefusedWhenOfflineOrReadOnly() {
		twoStrips();
		start();
		await(() -> texts(view(R.id.tb_main)).contains("Desk") && shows(R.id.iv_add_plan_task, R.mipmap.btn_add_plan_task_on), 10000);
		// Desk going offline must reach home without a refresh, which shows the offline note.
		cloud().setOnline(a, false);
		await(() -> texts(view(R.id.tv_device_offline)).contains(string(R.string.failed_device_offline)), 5000);
		view(R.id.iv_switch).performClick();
		await(() -> toast(R.string.linkus_device_connect_err), 5000);
		assertEquals("0", strip(a).get(SWITCH));

		// a strip shared read-only: the note shows and the switch is refused
		String c = "homec" + next;
		cloud().addDevice(c, "devpass", "4006");
		// The new strip becomes the one home shows, and its note shows the un-auth text. The wait
		// checks both.
		cloud().bind(account, c, 4006, 3, "Shared");
		await(() -> texts(view(R.id.tb_main)).contains("Shared") && view(R.id.tv_device_offline).isShown()
				&& texts(view(R.id.tv_device_offline)).contains(string(R.string.status_un_auth)), 5000);
		view(R.id.iv_switch).performClick();
		assertTrue(toast(R.string.permission_invalid));
		assertEquals("0", strip(c).get(SWITCH));
	}

	@Test
	public void menuListsStripsAndPickShowsOnHome() {
		twoStrips();
		start();
		await(() -> texts(view(R.id.tb_main)).contains("Desk"), 10000);
		openMenu();
		// Rows are listed in binding order, each name followed by "|".
		await(() -> texts(view(R.id.list_left_menu)).equals("Desk|Kitchen|"), 5000);

		pull(((SuperRecyclerView) view(R.id.list_left_menu)).getSwipeToRefresh());
		// Lets the pull-to-refresh finish before a row is tapped.
		await(() -> !((SuperRecyclerView) view(R.id.list_left_menu)).getSwipeToRefresh().isRefreshing(), 5000);
		// row(1) is the second row, Kitchen. Picking it closes the drawer and shows it on home.
		row(1).performClick();
		await(() -> !view(R.id.fragment_left_menu).isShown() && texts(view(R.id.tb_main)).contains("Kitchen"), 5000);

		openMenu();
		view(R.id.btn_add_device).performClick();
		// startedFragment takes the next started intent, so each click here is checked right after
		// it happens.
		assertEquals(DeviceAddFragment.class.getName(), startedFragment());
		openMenu();
		view(R.id.tv_setting).performClick();
		assertEquals(SettingFragment.class.getName(), startedFragment());
	}

	@Test
	public void rosterChangesShowWithoutRestart() {
		twoStrips();
		start();
		await(() -> texts(view(R.id.tb_main)).contains("Desk"), 10000);
		openMenu();
		String c = "homec" + next;
		cloud().addDevice(c, "devpass", "4006");
		cloud().bind(account, c, 4006, 1, "Lamp");
		// A newly bound strip is added to the menu and also becomes the one on home.
		await(() -> texts(view(R.id.list_left_menu)).equals("Desk|Kitchen|Lamp|") && texts(view(R.id.tb_main)).contains("Lamp"), 5000);
		cloud().rename(account, c, "Reading lamp");
		await(() -> texts(view(R.id.list_left_menu)).contains("Reading lamp") && texts(view(R.id.tb_main)).contains("Reading lamp"), 5000);
		cloud().setOnline(c, false);
		await(() -> view(R.id.tv_device_offline).isShown() && shows(R.id.iv_wifi_state, R.mipmap.ic_wifi_off1), 5000);
		cloud().setOnline(c, true);
		await(() -> !view(R.id.tv_device_offline).isShown() && shows(R.id.iv_wifi_state, R.mipmap.ic_wifi_on1), 5000);
		cloud().unbind(account, c);
		// After unbinding, the check looks for the lowercase "lamp" of "Reading lamp", which must
		// be gone from the title.
		await(() -> texts(view(R.id.list_left_menu)).equals("Desk|Kitchen|") && !texts(view(R.id.tb_main)).contains("lamp"), 5000);
	}

	@Test
	public void firstStripOfAnAccountShowsInTheMenu() {
		// The account has no strip at all, so home first shows the no-device title.
		account = cloud().addAccount("1390000057" + next++, PASSWORD);
		start();
		await(() -> texts(view(R.id.tb_main)).contains(string(R.string.title_no_device)), 10000);
		openMenu();
		String c = "homec" + next;
		cloud().addDevice(c, "devpass", "4006");
		cloud().bind(account, c, 4006, 1, "Lamp");
		await(() -> texts(view(R.id.list_left_menu)).equals("Lamp|") && texts(view(R.id.tb_main)).contains("Lamp"), 5000);
	}

	@Test
	public void backClosesDrawerThenAsksThenExits() {
		twoStrips();
		start();
		waitFor(() -> SystemClock.uptimeMillis() > 3000, 5000);
		openMenu();
		// The first back press closes the drawer. The second only shows remind_exit. The third
		// finishes the activity.
		home.onBackPressed();
		assertFalse(view(R.id.fragment_left_menu).isShown());
		home.onBackPressed();
		assertTrue(toast(R.string.remind_exit));
		assertFalse(home.isFinishing());
		home.onBackPressed();
		assertTrue(home.isFinishing());
	}

	/** Waits for the condition; a failure tells what home shows. */
	private void await(java.util.function.BooleanSupplier condition, long timeoutMs) {
		// On timeout, the error carries every shown text in the window and the latest toast, to
		// show what home was stuck on.
		if (!waitFor(condition, timeoutMs))
			throw new AssertionError("home: " + texts(home.getWindow().getDecorView()) + " toast: " + ShadowToast.getTextOfLatestToast());
	}

	private void openMenu() {
		((ViewGroup) view(R.id.tb_main)).getChildAt(0).performClick();
		await(() -> view(R.id.fragment_left_menu).isShown(), 2000);
	}

	private View row(int i) {
		// Finds the row tagged 0, takes its parent (the list's row container) and returns the i-th
		// child of it.
		return ((ViewGroup) ((ViewGroup) view(R.id.list_left_menu).findViewWithTag(0).getParent())).getChildAt(i);
	}

	private String startedFragment() {
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		return intent.getStringExtra(ReusingActivityHelper.EXTRA_FRAGMENT_CLASS);
	}

	private View view(int id) {
		return home.findViewById(id);
	}

	private boolean shows(int id, int resId) {
		ImageView image = (ImageView) view(id);
		// Compares constant states rather than drawable objects, so a view image set from a
		// resource matches a fresh getDrawable of the same resource.
		return image.getDrawable() != null
				&& image.getDrawable().getConstantState() == home.getDrawable(resId).getConstantState();
	}

	private static boolean toast(int resId) {
		// Only the latest toast is seen, so a later toast hides an earlier one.
		return string(resId).equals(ShadowToast.getTextOfLatestToast());
	}

	private static String string(int resId) {
		return RuntimeEnvironment.getApplication().getString(resId);
	}

	/** The texts of the shown TextViews under a view, each followed by "|". */
	static String texts(View view) {
		// Hidden views add nothing, not even their children. A shown group holding TextViews "A"
		// and "B" gives "A|B|".
		if (!view.isShown()) return "";
		if (view instanceof TextView) return ((TextView) view).getText() + "|";
		StringBuilder all = new StringBuilder();
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) all.append(texts(((ViewGroup) view).getChildAt(i)));
		return all.toString();
	}

	static Strip strip(String id) {
		return cloud().getDevice(id);
	}

	/** Sets a strip's parameter as if on the strip itself (it informs the app). */
	static void set(String id, String name, String value) {
		// The value's double quotes are written as &quot;, so JSON such as the Timer can sit
		// inside the XML Value element.
		strip(id).handle("<iq type='set' id='t' from='test'><query xmlns='jabber:iq:cwmprpc'><SetParameterValues><ParameterList>"
				+ "<ParameterValueStruct><Name>" + name + "</Name><Value>" + value.replace("\"", "&quot;")
				+ "</Value></ParameterValueStruct></ParameterList></SetParameterValues></query></iq>");
	}

	/** A finger pulling the list down from its top. */
	private static void pull(View view) {
		// Down at y 10, a move to 200 after 50 ms and up at 400 after 100 ms make a 390-pixel
		// downward drag from the top of the list.
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 10, 200, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 10, 400, 0));
	}
}
