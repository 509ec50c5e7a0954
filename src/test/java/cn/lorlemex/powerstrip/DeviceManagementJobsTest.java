/*
 * Runs the device management, firmware and device-info screens from home, each test with a new
 * account that owns one strip. management(String) creates the account and strip with distinct
 * numbered ids, sets the strip's firmware, logs in through home and opens the management screen,
 * while management(Activity) waits for an online roster item before tapping. Screens opened for a
 * result record their request codes in requestCodes, so returnResult can hand each result back
 * with callOnActivityResult. tearDown withdraws the firmware offer for type 4006 and then resets
 * the app's state. The dialog and text helpers are package-visible statics.
 */
package cn.lorlemex.powerstrip;

import static cn.lorlemex.powerstrip.AppTestSupport.cloud;
import static cn.lorlemex.powerstrip.AppTestSupport.follow;
import static cn.lorlemex.powerstrip.AppTestSupport.home;
import static cn.lorlemex.powerstrip.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityThread;
import android.app.Instrumentation;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import cn.lorlemex.powerstrip.ui.widget.CommonTitleBar;
import cn.lorlemex.seaingapi.AlnetroApi;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import net.alnetro.linkus.sdk.bean.FirmwareUpdateInfo;
import net.alnetro.linkus.sdk.listener.DeviceFirmwareUpdateListener;
import net.alnetro.linkus.sdk.manager.DeviceManager;
import net.alnetro.linkus.sdk.manager.ManagerFactory;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.Cloud;
import standin.Strip;

/** Issue 7: device management (A11), firmware (A12, S5) and device info (A13) from home, against the cloud stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DeviceManagementJobsTest {
	/**
	 * Every account here is created and logged in with this password.
	 */
	private static final String PASSWORD = "secret7";
	/**
	 * The parameter path of the strip's firmware version, which the management screen shows and a
	 * firmware update rewrites.
	 */
	private static final String VERSION = "Device.DeviceInfo.SoftwareVersion";
	/**
	 * Newer than the 0040 firmware the tests start from, so offering it makes an update available.
	 */
	private static final String NEWER = "BSPS002-V1.0.1.0050";
	/**
	 * Static and only ever incremented, so each management() call in this class gets new ids: the
	 * first gives strip701 and phone 13900700001.
	 */
	private static int next;

	private Cloud.Account account;
	private String lid;
	private Strip strip;
	private Activity home;
	/**
	 * Maps each screen opened by openForResult to the request code it was started with.
	 */
	private final Map<Activity, Integer> requestCodes = new HashMap<Activity, Integer>();

	@BeforeClass
	public static void startCloud() {
		// Loading AppTestSupport starts the shared cloud before any test runs.
		cloud();
	}

	@After
	public void tearDown() {
		// An empty version and URL withdraw any firmware offer a test made, so the next test
		// starts without an update on offer.
		cloud().setFirmware("4006", "", "");
		AppTestSupport.reset();
	}

	/** A new user with a strip of their own (at this firmware), on the management screen opened from home. */
	private Activity management(String firmware) {
		next++;
		String deviceId = "strip70" + next;
		lid = deviceId + "@" + Cloud.DOMAIN;
		account = AppTestSupport.accountWithStrip("1390070000" + next, PASSWORD, deviceId, "Desk");
		strip = cloud().getDevice(deviceId);
		// The firmware is set on the strip before login, so the management screen reads this
		// version.
		strip.set(VERSION, firmware);
		home = home(account.phone, PASSWORD);
		return management(home);
	}

	/** The management screen, opened with home's title button (a tap within 500 ms of the last one is dropped: tap again). */
	static Activity management(Activity home) {
		// The strip must be online in the roster before the management screen can show its
		// details, which the wait below checks for.
		assertTrue(waitFor(() -> ManagerFactory.getRosterManager().getAllRosterItem().stream().anyMatch(item -> item.isAvailable()), 10000));
		View button = ((CommonTitleBar) home.findViewById(R.id.tb_main)).getRightButton();
		// Up to three taps, each followed by a wait of up to 1 s, stopping as soon as an activity
		// start is queued.
		for (int i = 0; i < 3 && shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() == null; i++) {
			button.performClick();
			waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null, 1000);
		}
		Activity screen = follow(5000);
		// The latest toast is the failure message, which shows why the MAC address never filled
		// in.
		assertTrue(ShadowToast.getTextOfLatestToast(), waitFor(() -> text(screen, R.id.tv_device_mac_address).length() > 0, 10000));
		return screen;
	}

	@Test
	public void managementShowsTheStripAndSwitchesNightMode() {
		Activity screen = management("BSPS002-V1.0.1.0040");
		assertEquals(strip.get("Device.DeviceInfo.MACAddress"), text(screen, R.id.tv_device_mac_address));
		assertEquals("HomeWifi", text(screen, R.id.tv_device_wifi_name));
		assertEquals("BSPS002-V1.0.1.0040", text(screen, R.id.tv_device_version));

		screen.findViewById(R.id.switch_device_night_mode).performClick();
		// Switching night mode on stores a mode value containing "2" on the strip.
		assertTrue(waitFor(() -> strip.get("Device.DeviceInfo.NightMode").contains("\"2\""), 5000));
		assertEquals(string(R.string.open_night_mode_success), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void nightModeIsRefusedBelowTheFirmwareTheCodeNames() {
		// 0033 is below the firmware at which the code allows night mode, so the tap is refused.
		Activity screen = management("BSPS002-V1.0.1.0033");
		screen.findViewById(R.id.switch_device_night_mode).performClick();
		// Waits 500 ms so the refusal's toast has time to appear.
		waitFor(() -> false, 500);
		assertEquals(string(R.string.version_too_low_hint), ShadowToast.getTextOfLatestToast());
		assertFalse(((CompoundButton) screen.findViewById(R.id.switch_device_night_mode)).isChecked());
		assertEquals("{\"mode\":0}", strip.get("Device.DeviceInfo.NightMode"));
	}

	@Test
	public void rebootAndFactoryResetReachTheStripAndRemoveLeaves() {
		Activity screen = management("BSPS002-V1.0.1.0040");
		screen.findViewById(R.id.rl_restart_device).performClick();
		confirm();
		assertTrue(waitFor(() -> string(R.string.reboot_success).equals(ShadowToast.getTextOfLatestToast()), 5000));

		// Night mode is switched on first, so the factory reset can be seen returning it to mode
		// 0.
		screen.findViewById(R.id.switch_device_night_mode).performClick();
		assertTrue(waitFor(() -> !strip.get("Device.DeviceInfo.NightMode").contains("\"0\""), 5000));
		screen.findViewById(R.id.rl_reset_device).performClick();
		confirm();
		assertTrue(waitFor(() -> string(R.string.factory_reset_success).equals(dialogText()), 5000));
		assertEquals("{\"mode\":0}", strip.get("Device.DeviceInfo.NightMode"));

		screen.findViewById(R.id.rl_del_device).performClick();
		confirm();
		// Removing the device finishes the screen, and the account's roster loses the entry.
		assertTrue(waitFor(screen::isFinishing, 5000));
		assertFalse(account.roster.containsKey(lid));
	}

	@Test
	public void firmwareUpdateRunsWithProgressToDone() {
		cloud().setFirmware("4006", NEWER, "ftp://127.0.0.1/firmware.bin");
		Activity screen = management("BSPS002-V1.0.1.0040");
		// The update flag shows only once the screen has learned of the newer firmware on offer.
		assertTrue(waitFor(() -> screen.findViewById(R.id.iv_update_flag).getVisibility() == View.VISIBLE, 5000));
		screen.findViewById(R.id.rl_device_version_update).performClick();
		// The progress bar is visible right after the tap, before any progress arrives.
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pb_device_version).getVisibility());
		assertTrue(waitFor(() -> string(R.string.firmware_update_success).equals(ShadowToast.getTextOfLatestToast()), 5000));
		assertEquals(NEWER, text(screen, R.id.tv_device_version));
		assertEquals(NEWER, strip.get(VERSION));
	}

	@Test
	public void failingFirmwareUpdateShowsFailure() {
		// An empty download URL makes the update fail.
		cloud().setFirmware("4006", NEWER, "");
		Activity screen = management("BSPS002-V1.0.1.0040");
		assertTrue(waitFor(() -> screen.findViewById(R.id.iv_update_flag).getVisibility() == View.VISIBLE, 5000));
		screen.findViewById(R.id.rl_device_version_update).performClick();
		assertTrue(waitFor(() -> string(R.string.firmware_update_failure).equals(ShadowToast.getTextOfLatestToast()), 5000));
		// After 300 s more the toast is still the failure, which shows that no later toast
		// replaced it.
		waitFor(() -> false, 300);
		assertEquals(string(R.string.firmware_update_failure), ShadowToast.getTextOfLatestToast());
		// The update row is enabled again, so the user can retry.
		assertTrue(screen.findViewById(R.id.rl_device_version_update).isEnabled());
	}

	@Test
	public void sdkChecksAndUpdatesFirmwareWithProgress() throws Exception {
		management("BSPS002-V1.0.1.0040");
		cloud().setFirmware("4006", NEWER, "ftp://127.0.0.1/firmware.bin");
		DeviceManager devices = ManagerFactory.getDeviceManager();
		// No update is offered when the current version equals the one on offer.
		assertNull(devices.checkDeviceFirmwareUpdate("4006", NEWER));
		List<FirmwareUpdateInfo> offered = devices.checkDeviceFirmwareUpdate("4006", "BSPS002-V1.0.1.0040");
		assertEquals(NEWER, offered.get(0).version);

		List<String> reports = new CopyOnWriteArrayList<String>();
		DeviceFirmwareUpdateListener listener = (from, response) -> reports.add(from + " " + response.status + " " + response.progress);
		devices.addFirmwareUpdateListener(listener);
		devices.startFirmwareUpdate(ManagerFactory.getRosterManager().getLID(), lid, offered.get(0), null);
		// A report with status 0 and progress 100 ends the update.
		assertTrue(waitFor(() -> reports.contains(lid + " 0 100"), 5000));
		devices.removeFirmwarUpdateListener(listener);
		// On the way there, the strip also reported status 9801 at 50 percent.
		assertTrue(reports.contains(lid + " 9801 50"));
	}

	@Test
	public void newNameAndAvatarAreSavedAndShown() {
		Activity manager = management("BSPS002-V1.0.1.0040");
		Activity info = rename(manager, "Lamp");
		pickAvatar(info);
		((CommonTitleBar) info.findViewById(R.id.tb_device_info)).getRightButton().performClick();
		assertTrue(waitFor(info::isFinishing, 5000));
		assertEquals("Lamp", account.roster.get(lid).name);
		assertNotNull(account.roster.get(lid).avatar);
		returnResult(info, manager);
		assertEquals("Lamp", text(manager, R.id.tv_device_name));
		manager.onBackPressed();
		// Pausing and resuming home runs its resume path, as returning to it would.
		Instrumentation instrumentation = ((ActivityThread) RuntimeEnvironment.getActivityThread()).getInstrumentation();
		instrumentation.callActivityOnPause(home);
		instrumentation.callActivityOnResume(home);
		// Two matches: home's title and its menu's list.
		assertTrue(waitFor(() -> count(home.getWindow().getDecorView(), "Lamp") == 2, 5000));
		// The avatar URL is the HTTP base joined to the avatar path the cloud stored.
		assertEquals(cloud().getHttpBase() + account.roster.get(lid).avatar, AlnetroApi.getDeviceByLID(lid, false).avatarUrl);
	}

	@Test
	public void leavingWithUnsavedChangesAsksFirst() {
		Activity info = rename(management("BSPS002-V1.0.1.0040"), "Lamp");
		info.onBackPressed();
		// Back with an unsaved name asks for confirmation and keeps the screen open until it is
		// confirmed.
		assertEquals(string(R.string.dialog_exit_hint), dialogTitle());
		assertFalse(info.isFinishing());
		confirm();
		assertTrue(info.isFinishing());
		// Leaving without saving keeps the old name at the cloud.
		assertEquals("Desk", account.roster.get(lid).name);
	}

	@Test
	public void saveCanBeRetriedAfterAFailure() {
		Activity info = rename(management("BSPS002-V1.0.1.0040"), "Lamp");
		pickAvatar(info);
		// With the connection closed, every save fails.
		ManagerFactory.getConnectionManager().closeConnectionAndInvoke(null);
		View save = ((CommonTitleBar) info.findViewById(R.id.tb_device_info)).getRightButton();
		for (int attempt = 1; attempt <= 2; attempt++) {
			// The count is taken before each attempt, so every attempt must show a new toast.
			int shown = ShadowToast.shownToastCount();
			save.performClick();
			assertTrue(waitFor(() -> ShadowToast.shownToastCount() > shown, 5000));
			assertEquals(string(R.string.update_failure), ShadowToast.getTextOfLatestToast());
		}
		assertFalse(info.isFinishing());
	}

	/** Device info from the management screen, then the name screen: its counter, and back with the name. */
	private Activity rename(Activity manager, String name) {
		Activity info = openForResult(manager, R.id.rl_device_info);
		Activity naming = openForResult(info, R.id.rl_device_nick_name);
		((EditText) naming.findViewById(R.id.et_name)).setText(name);
		// The counter shows the name's length out of 10, e.g. "(4/10)" for Lamp.
		assertEquals("(" + name.length() + "/10)", text(naming, R.id.et_hint_input_num));
		naming.onBackPressed();
		returnResult(naming, info);
		assertEquals(name, text(info, R.id.tv_device_name));
		return info;
	}

	/** The portrait menu, the album, then the crop, as the system apps would answer them. */
	private void pickAvatar(Activity info) {
		info.findViewById(R.id.rl_device_portrait).performClick();
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.tv_album_get_pic).performClick();
		ShadowActivity shadow = shadowOf(info);
		// The started request is taken off the queue, so the next call returns the crop intent.
		Intent pick = shadow.getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		shadow.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/1")));
		Intent crop = shadow.getNextStartedActivityForResult().intent;
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		shadow.receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", Bitmap.createBitmap(150, 150, Bitmap.Config.ARGB_8888)));
	}

	/** Taps the view, then opens the screen it starts for a result (its request code kept for returnResult). */
	private Activity openForResult(Activity parent, int viewId) {
		parent.findViewById(viewId).performClick();
		// The request code is read from the parent's queue, while follow() takes the intent from
		// the application's queue.
		int requestCode = shadowOf(parent).getNextStartedActivityForResult().requestCode;
		Activity child = follow(5000);
		requestCodes.put(child, requestCode);
		return child;
	}

	/** Hands a finished screen's result to the screen that started it, as the system would. */
	private void returnResult(Activity from, Activity to) {
		assertTrue(from.isFinishing());
		shadowOf(to).callOnActivityResult(requestCodes.get(from), shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
		// Gives the receiving screen 300 ms to apply the result.
		waitFor(() -> false, 300);
	}

	static void confirm() {
		// Confirms the most recent dialog; a test fails here if no dialog was ever shown.
		ShadowDialog.getLatestDialog().findViewById(R.id.tv_ok).performClick();
	}

	static String dialogTitle() {
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_title)).getText().toString();
	}

	static String dialogText() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Null when there is no dialog or it has no content view.
		View content = dialog == null ? null : dialog.findViewById(R.id.tv_content);
		return content == null ? null : ((TextView) content).getText().toString();
	}

	/** How many text views under the view show the text (the home's title and its menu's list). */
	static int count(View view, String text) {
		// Unlike texts(), hidden views are counted too.
		int count = view instanceof TextView && text.equals(((TextView) view).getText().toString()) ? 1 : 0;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				count += count(((ViewGroup) view).getChildAt(i), text);
		return count;
	}

	static String string(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
}
