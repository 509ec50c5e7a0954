/*
 * Sets plan and delay timers on a strip from home through the real timer screens and checks the
 * results in three places. Each test opens a screen with open(), sets times through pick() on the
 * popup wheel picker and saves with the title bar's right button through save(). It then checks
 * the strip's Timer parameter through timer(), home's task list through texts(), and the kept
 * local notifications through notified(). timer() condenses the JSON to on|off|weekday|enable, so
 * one string states the whole result, such as "d-1;w28800|d-1;w66600|-1;8|0;1".
 */
package cn.lorlemex.powerstrip.ui;

import static cn.lorlemex.powerstrip.AppTestSupport.cloud;
import static cn.lorlemex.powerstrip.AppTestSupport.waitFor;
import static cn.lorlemex.powerstrip.ui.HomeJobsTest.set;
import static cn.lorlemex.powerstrip.ui.HomeJobsTest.strip;
import static cn.lorlemex.powerstrip.ui.HomeJobsTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import cn.lorlemex.powerstrip.AppApplication;
import cn.lorlemex.powerstrip.AppTestSupport;
import cn.lorlemex.powerstrip.R;
import cn.lorlemex.powerstrip.helper.PreferenceManager;
import cn.lorlemex.powerstrip.ui.activity.MainActivity;
import cn.lorlemex.powerstrip.ui.fragment.MainFragment;
import cn.lorlemex.powerstrip.ui.widget.CommonTitleBar;
import cn.lorlemex.utils.DensityUtil;
import cn.lorlemex.utils.TimerUtil;

import com.umeng.message.local.UmengLocalNotification;

import java.util.Calendar;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.Cloud;

/** Plan and delay timers set on a strip from home, and their local notifications (A9, A10, A21). */
@RunWith(RobolectricTestRunner.class)
public class TimerJobsTest {
	private static final String TIMER = "Device.DeviceInfo.Timer";
	private static final String PASSWORD = "secret7";
	private static int next = 1;

	private Cloud.Account account;
	private String strip;
	private MainActivity home;

	@After
	public void tearDown() {
		AppTestSupport.reset();
	}

	/** A new user's home with one online strip "Desk". */
	private void start() {
		// Each call takes a new n, so strip ids and phones (such as 13900000601) differ between
		// tests.
		int n = next++;
		strip = "timer" + n;
		account = AppTestSupport.accountWithStrip("1390000060" + n, PASSWORD, strip, "Desk");
		PreferenceManager.getInstance().putSharedLong(MainFragment.PopupAdDialogNextTime, Long.MAX_VALUE);
		home = AppTestSupport.home(account.phone, PASSWORD);
		// No tap happens before home shows Desk online.
		await(home, () -> texts(home.findViewById(R.id.tb_main)).contains("Desk")
				&& !home.findViewById(R.id.tv_device_offline).isShown(), 10000);
	}

	@Test
	public void planTimerAddEditDelete() throws Exception {
		start();
		Activity screen = open(R.id.ll_add_plan_task);
		// The pick arguments are wheel positions. On the plan picker, 8 and 0 give 08:00 (28800),
		// and 18 and 30 give 18:30 (66600).
		pick(screen, R.id.rl_timer_on, 8, 0);
		pick(screen, R.id.rl_timer_off, 18, 30);
		save(screen, R.string.succeed_timer_add);
		// Slot 0 is the empty delay slot (d-1, enable 0). The plan timer has weekday 8 and shows
		// the no-repeat text on home.
		assertEquals("d-1;w28800|d-1;w66600|-1;8|0;1", timer());
		await(home, () -> texts(home.findViewById(R.id.rc_task)).contains("08:00|On|") && texts(home.findViewById(R.id.rc_task)).contains("18:30|Off|")
				&& texts(home.findViewById(R.id.rc_task)).contains("不重复") && notified("18:30"), 5000);

		// edit: repeat on (today is chosen), one tap adds another day, later off time
		screen = open(row());
		assertEquals("08:00|", texts(screen.findViewById(R.id.tv_set_state_on)));
		screen.findViewById(R.id.switch_timer_repeat).performClick();
		// today is the local weekday number, and day is 1, or 2 when today is 1, so the tap always
		// adds a day other than today. Turning repeat on selects today first, so the weekday
		// string is today then day, such as "31" when today is 3.
		int today = TimerUtil.daySysToLocal(Calendar.getInstance().get(Calendar.DAY_OF_WEEK)), day = today == 1 ? 2 : 1;
		screen.findViewById(day == 1 ? R.id.rl_monday : R.id.rl_tuesday).performClick();
		// 20:00 is 72000 seconds.
		pick(screen, R.id.rl_timer_off, 20, 0);
		save(screen, R.string.succeed_timer_add);
		assertEquals("d-1;w28800|d-1;w72000|-1;" + today + day + "|0;1", timer());
		// Saving the edit replaces the 18:30 notification with the 20:00 one.
		await(home, () -> texts(home.findViewById(R.id.rc_task)).contains("20:00|Off|") && notified("20:00") && !notified("18:30"), 5000);

		Activity deleting = open(row());
		deleting.findViewById(R.id.iv_del_timer).performClick();
		await(deleting, () -> toast(R.string.succeed_timer_del) && deleting.isFinishing(), 5000);
		// After the delete, no slot is set and enable is a single "0".
		assertEquals("d-1|d-1|-1|0", timer());
		await(home, () -> home.findViewById(R.id.rl_introduction).isShown() && !home.findViewById(R.id.rc_task).isShown() && !notified("Desk"), 5000);
		// With no timers left, the 7-day and 14-day reminders are still kept.
		assertTrue(notified(string(R.string.push_7_day)) && notified(string(R.string.push_14_day)));
	}

	@Test
	public void delayTimerAddEditClear() throws Exception {
		start();
		Activity screen = open(R.id.ll_add_delay_task);
		// The delay picker's minute wheel moves in 5-minute steps: index 6 gives 30 minutes here,
		// and index 9 gives 45 below. So this is 1 hour 30 minutes, or 5400 seconds.
		pick(screen, R.id.rl_timer_on, 1, 6);
		save(screen, R.string.succeed_timer_add);
		// With only a delay timer, on holds d5400, off and weekday hold -1, and enable is "1".
		assertEquals("d5400|d-1|-1|1", timer());
		await(home, () -> texts(home.findViewById(R.id.rc_task)).contains("|On|") && notified("1小时:30分钟"), 5000);

		// the delay button edits the one delay timer: now an off delay of 45 minutes
		screen = open(R.id.ll_add_delay_task);
		// Confirming the picker without turning it shows 1:30, so the picker opens at the stored
		// delay.
		assertEquals("01:30|", texts(screen.findViewById(R.id.tv_set_state_on)));
		// its picker opens at 1 hour 30 minutes
		screen.findViewById(R.id.rl_timer_on).performClick();
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.tv_ok_time_picker).performClick();
		assertEquals("1:30|", texts(screen.findViewById(R.id.tv_set_state_on)));
		pick(screen, R.id.rl_timer_off, 0, 9);
		// Setting an off delay clears the on delay, which now shows the unset text.
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.timer_unset) + "|", texts(screen.findViewById(R.id.tv_set_state_on)));
		save(screen, R.string.succeed_timer_add);
		// 45 minutes is 2700 seconds, now in the off field.
		assertEquals("d-1|d2700|-1|1", timer());
		await(home, () -> texts(home.findViewById(R.id.rc_task)).contains("|Off|") && notified("45分钟") && !notified("1小时:30分钟"), 5000);

		screen = open(R.id.ll_add_delay_task);
		screen.findViewById(R.id.iv_del_timer).performClick();
		await(screen, () -> toast(R.string.succeed_timer_del), 5000);
		assertEquals("d-1|d-1|-1|0", timer());
		await(home, () -> home.findViewById(R.id.rl_introduction).isShown(), 5000);
	}

	@Test
	public void failedSaveSaysSoAndScreenStaysUsable() throws Exception {
		start();
		Activity screen = open(R.id.ll_add_plan_task);
		pick(screen, R.id.rl_timer_on, 7, 15);
		cloud().setOnline(strip, false);
		titleBar(screen).getRightButton().performClick();
		// The toast only has to end with the failure text, and the screen must stay open for a
		// retry.
		await(screen, () -> String.valueOf(ShadowToast.getTextOfLatestToast()).endsWith(string(R.string.failed_timer_add)), 5000);
		assertFalse(screen.isFinishing());

		cloud().setOnline(strip, true);
		await(home, () -> !home.findViewById(R.id.tv_device_offline).isShown(), 5000);
		// the strip is busy and answers only once the screen has handled its messages: the save
		// waits for it off the screen's thread
		synchronized (strip(strip)) {
			titleBar(screen).getRightButton().performClick();
			shadowOf(Looper.getMainLooper()).idle();
		}
		await(screen, () -> toast(R.string.succeed_timer_add) && screen.isFinishing(), 5000);
		// 7:15 is 26100 seconds.
		assertTrue(timer().startsWith("d-1;w26100"));
	}

	@Test
	public void notificationsForDeviceTimersAndReminders() throws Exception {
		int n = next++;
		strip = "timer" + n;
		account = AppTestSupport.accountWithStrip("1390000060" + n, PASSWORD, strip, "Desk");
		set(strip, TIMER, "{\"timestamp\":\"-1\",\"on\":\"d-1;w32400\",\"off\":\"d-1;w-1\",\"enable\":\"0;1\",\"type\":\"w\",\"weekday\":\"-1;12345\"}");
		PreferenceManager.getInstance().putSharedLong(MainFragment.PopupAdDialogNextTime, Long.MAX_VALUE);
		home = AppTestSupport.home(account.phone, PASSWORD);
		// The notification text joins the time, the action and the strip name.
		await(home, () -> notified("09:00打开Desk"), 10000);
		assertTrue(notified(string(R.string.push_7_day)) && notified(string(R.string.push_14_day)));

		cloud().unbind(account, strip);
		// Unbinding drops the strip's notifications, but the 7-day reminder stays.
		await(home, () -> !notified("Desk"), 5000);
		assertTrue(notified(string(R.string.push_7_day)));
	}

	/** The strip's Timer as on|off|weekday|enable. */
	private String timer() throws Exception {
		// getString throws JSONException if the strip's Timer lacks a field, which fails the test.
		JSONObject timer = new JSONObject(strip(strip).get(TIMER));
		return timer.getString("on") + "|" + timer.getString("off") + "|" + timer.getString("weekday") + "|" + timer.getString("enable");
	}

	/** Taps a view on home and returns the timer screen it opens. */
	private Activity open(int id) {
		return open(home.findViewById(id));
	}

	private Activity open(View view) {
		view.performClick();
		// Returns the activity that the tap started within 5000 ms.
		return AppTestSupport.follow(5000);
	}

	private View row() {
		// The view tagged 0 sits in a task row. Its parent is the row container, and that
		// container's first child is the first task.
		ViewGroup list = (ViewGroup) home.findViewById(R.id.rc_task).findViewWithTag(0).getParent();
		return list.getChildAt(0);
	}

	/** Opens the time picker of a row, turns its wheels to the given positions and confirms. */
	private static void pick(Activity screen, int rowId, int hourIndex, int minuteIndex) {
		screen.findViewById(rowId).performClick();
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		// Checks that the row tap really opened a picker before its wheels are turned.
		assertTrue(popup.isShowing());
		turn(popup.getContentView().findViewById(R.id.hour), hourIndex);
		turn(popup.getContentView().findViewById(R.id.minute), minuteIndex);
		popup.getContentView().findViewById(R.id.tv_ok_time_picker).performClick();
	}

	/** A finger turning a wheel to its top, then up to the given position. */
	private static void turn(View wheel, int index) {
		// item is one wheel row, 40 dp in pixels, and far is 100 rows. Dragging down by far brings
		// the wheel to its top. Coming back up by index+0.5 rows stops on position index: with
		// 40-pixel rows, index 8 ends 4000-340 = 3660 pixels below the down point.
		float item = DensityUtil.dip2px(wheel.getContext(), 40), far = 100 * item;
		long t = SystemClock.uptimeMillis();
		wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 0, 0, 0));
		wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 0, far, 0));
		wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 0, far - (index + 0.5f) * item, 0));
		wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 0, far - (index + 0.5f) * item, 0));
	}

	private static void save(Activity screen, int toastId) {
		titleBar(screen).getRightButton().performClick();
		// A save counts only when the toast shows and the screen finishes.
		await(screen, () -> toast(toastId) && screen.isFinishing(), 5000);
	}

	private static CommonTitleBar titleBar(Activity screen) {
		return (CommonTitleBar) screen.findViewById(R.id.tb_add_timer);
	}

	/** Whether a local notification is kept whose text contains the given words. */
	private static boolean notified(String words) {
		// Searches the Umeng push agent's kept local notifications by their content.
		for (UmengLocalNotification notification : AppApplication.mPushAgent.findAllLocalNotifications())
			if (notification.getContent().contains(words)) return true;
		return false;
	}

	private static boolean toast(int resId) {
		return string(resId).equals(ShadowToast.getTextOfLatestToast());
	}

	private static String string(int resId) {
		return RuntimeEnvironment.getApplication().getString(resId);
	}

	private static void await(Activity shown, BooleanSupplier condition, long timeoutMs) {
		// On timeout, the error reports what the given screen showed and the latest toast.
		if (!waitFor(condition, timeoutMs))
			throw new AssertionError("shown: " + texts(shown.getWindow().getDecorView()) + " toast: " + ShadowToast.getTextOfLatestToast());
	}
}
