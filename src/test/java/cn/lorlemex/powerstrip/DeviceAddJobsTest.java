package cn.lorlemex.powerstrip;

import static cn.lorlemex.powerstrip.AppTestSupport.follow;
import static cn.lorlemex.powerstrip.AppTestSupport.home;
import static cn.lorlemex.powerstrip.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.alnetro.linkus.sdk.bean.DeviceQrInfo;
import net.alnetro.linkus.sdk.listener.OnBoardingListener;
import net.alnetro.linkus.sdk.manager.ManagerFactory;
import net.alnetro.linkus.sdk.onboard.DeviceActivator;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;

import standin.Cloud;
import standin.Onboarding;
import standin.Strip;

/**
 * A16 (add a device through the wizard) with S6's SoftAP onboarding underneath, against the cloud
 * stand-in's new strips. Robolectric's Wi-Fi shadows stand for the phone's radio (the network the
 * SDK connects to becomes the one the phone is on); the settings point the gateway and the broadcast
 * address the SDK uses at 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceAddJobsTest {
	/**
	 * The phone's connected network and the first scan entry; its BSSID is derived from the name
	 * by bssid(), so the connection info and the scan list agree.
	 */
	private static final String HOME = "HomeWifi";
	private static Cloud cloud;
	private static Onboarding lan;

	/**
	 * Taken fresh in radio() for each test, then used by scan() and by the SDK test's checks on
	 * the last enabled network.
	 */
	private ShadowWifiManager wifi;

	@BeforeClass
	public static void lan() throws Exception {
		cloud = AppTestSupport.cloud();
		// The onboarding side of the shared cloud, which the tests use to add new strips and to
		// name their access points.
		lan = cloud.onboarding();
	}

	@Before
	public void radio() throws Exception {
		// a fresh app process: no onboarding controller holding an earlier test's WifiManager
		Field controller = net.alnetro.linkus.sdk.manager.DeviceManager.class.getDeclaredField("onBoardingController");
		controller.setAccessible(true);
		// The field is cleared on the singleton that ManagerFactory returns, so it affects every
		// later caller in this sandbox.
		controller.set(ManagerFactory.getDeviceManager(), null);
		WifiManager manager = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
		wifi = shadowOf(manager);
		// The onboarding side reads the phone's current SSID through this supplier; getSSID
		// returns the name in quotes, so the quotes are stripped, and String.valueOf turns a null
		// SSID into the text "null" instead of throwing.
		lan.setPhoneWifi(() -> String.valueOf(manager.getConnectionInfo().getSSID()).replace("\"", ""));
		WifiInfo home = ShadowWifiInfo.newInstance();
		shadowOf(home).setSSID(HOME);
		shadowOf(home).setBSSID(bssid(HOME));
		// The Wi-Fi screen pre-fills its SSID field from this connection, which the first test
		// asserts.
		wifi.setConnectionInfo(home);
		DhcpInfo dhcp = new DhcpInfo();
		dhcp.gateway = 0x0100007f; // 127.0.0.1, lowest byte first
		wifi.setDhcpInfo(dhcp);
	}

	@After
	public void reset() {
		AppTestSupport.reset();
	}

	@Test
	public void wizardPicksOnboardsBindsAndNamesTheStripThenHomeShowsIt() throws Exception {
		Cloud.Account account = cloud.addAccount("13800000901", "secret9");
		// Only the first strip is onboarded; the second exists so that the picker lists two
		// strips.
		Strip strip = lan.addNewStrip("newstrip901", "devpw901", "4006");
		lan.addNewStrip("newstrip902", "devpw902", "4006");
		// HOME is listed first and strongest, followed by each strip's access point.
		scan(HOME, Onboarding.accessPoint(strip), Onboarding.accessPoint(cloud.getDevice("newstrip902")));
		Activity add = openWizard(account);

		Activity picker = next();
		ListView list = picker.findViewById(R.id.list_devices);
		assertEquals(2 + 2, list.getCount()); // header, two strips, footer
		// Position 1, right after the header, is the strip that is later checked as newstrip901.
		list.performItemClick(null, 1, 1);
		back(add, picker);

		Activity wifiScreen = next();
		EditText ssid = wifiScreen.findViewById(R.id.et_ssid);
		assertEquals(HOME, ssid.getText().toString());
		// The same Connect button is tried three times: with an empty SSID, with an SSID missing
		// from the scan list, and with HOME and a password, and only the last one finishes the
		// screen.
		ssid.setText("");
		click(wifiScreen, R.id.tv_connect);
		assertEquals(wifiScreen.getString(R.string.wifi_ssid_empty), ShadowToast.getTextOfLatestToast());
		ssid.setText("Elsewhere");
		click(wifiScreen, R.id.tv_connect);
		assertEquals(wifiScreen.getString(R.string.wifi_not_available), ShadowToast.getTextOfLatestToast());
		ssid.setText(HOME);
		((EditText) wifiScreen.findViewById(R.id.et_password)).setText("homepass");
		click(wifiScreen, R.id.tv_connect);
		back(add, wifiScreen);

		// onboarding over UDP, then the bind: the strip is the account's, online, on the home Wi-Fi
		Activity init = next();
		// Roster entries on the account are keyed by device id at the cloud's domain.
		String jid = "newstrip901@" + Cloud.DOMAIN;
		// By the time the naming screen is open, the bind has already reached the cloud and the
		// strip reports the home SSID.
		assertEquals(1, account.roster.get(jid).auth);
		assertTrue(strip.online);
		assertEquals(HOME, strip.get("Device.WANDevice.1.WANWIFIInterfaceConfig.WifiLinkSsid"));

		// The portrait tap opens a popup whose album item starts a pick; its result, a content
		// URI, leads to a crop intent whose result carries the bitmap in the "data" extra.
		init.findViewById(R.id.sd_portrait).performClick();
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.tv_album_get_pic).performClick();
		Intent pick = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		shadowOf(init).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/1")));
		Intent crop = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		Bitmap avatar = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
		shadowOf(init).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", avatar));
		((EditText) init.findViewById(R.id.et_nickname)).setText("Desk strip");
		init.findViewById(R.id.tv_save).performClick();
		// Saving goes to the cloud, so the screen only finishes after the name and avatar are
		// stored.
		assertTrue(waitFor(init::isFinishing, 15000));
		back(add, init);

		// After the naming result, the wizard's next started activity is home.
		Activity home = follow(10000);
		assertEquals("Desk strip", account.roster.get(jid).name);
		assertNotNull(account.roster.get(jid).avatar);
		// The name shows up on home only once the roster refreshes, so the check polls instead of
		// asserting once.
		assertTrue(waitFor(() -> texts(home.getWindow().getDecorView()).contains("Desk strip"), 10000));
	}

	@Test
	public void noStripInRangeShowsNoSocketFound() {
		// No strip access point is in range, so the wizard's scan never finds a candidate.
		scan(HOME);
		openWizard(cloud.addAccount("13800000902", "secret9"));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31)); // the wizard rescans for 30 s
		assertNotNull(noSocketFound());
	}

	@Test
	public void stripNotAnsweringShowsNoSocketFoundThenTheUserLeaves() throws Exception {
		// A name that the wizard accepts as a strip's access point, but no strip answers on it, so
		// onboarding can only time out.
		scan(HOME, "Alnetro_0A0B0C");
		Field timeout = DeviceActivator.class.getDeclaredField("timeoutMillis");
		timeout.setAccessible(true);
		Object before = timeout.get(null);
		// timeoutMillis is static, so it is shortened to 3 s for this test and restored in the
		// finally block, keeping the change out of later tests in the same sandbox.
		timeout.set(null, 3000);
		try {
			Activity add = openWizard(cloud.addAccount("13800000903", "secret9"));
			Activity wifiScreen = next();
			((EditText) wifiScreen.findViewById(R.id.et_password)).setText("homepass");
			click(wifiScreen, R.id.tv_connect);
			back(add, wifiScreen);
			assertTrue(waitFor(() -> noSocketFound() != null, 15000));
			// the sender that waited for the strip's reply ends with the timeout
			Field controller = net.alnetro.linkus.sdk.manager.DeviceManager.class.getDeclaredField("onBoardingController");
			Field sender = DeviceActivator.class.getDeclaredField("senderThread");
			controller.setAccessible(true);
			sender.setAccessible(true);
			// The sender thread is read from the controller that the wizard's onboarding used,
			// through the same device manager singleton.
			Thread thread = (Thread) sender.get(controller.get(ManagerFactory.getDeviceManager()));
			// waitFor fails the test if the thread is still alive after 5 s.
			waitFor(() -> !thread.isAlive());

			// the user leaves the wizard, then the phone loses its network while the wizard's delayed checks come due
			noSocketFound().findViewById(R.id.tv_confirm).performClick();
			add.onBackPressed();
			// The wizard finished on back, so closeFinished runs its pause, stop and destroy
			// before the delayed work comes due.
			AppTestSupport.closeFinished();
			shadowOf((ConnectivityManager) add.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
			// The test passes if nothing throws while 50 s of the wizard's delayed messages run
			// with no active network.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(50));
		} finally {
			timeout.set(null, before);
		}
	}

	@Test
	public void sdkSoftApOnboardingReportsItsStepsAndTheStrip() {
		Strip strip = lan.addNewStrip("newstrip904", "devpw904", "4006");
		// The listener is called on SDK threads while the main thread polls heard in waitFor, so
		// the list must allow concurrent reads and writes.
		final List<Object> heard = new CopyOnWriteArrayList<Object>();
		OnBoardingListener listener = new OnBoardingListener() {
			public void onBoardingStatus(int status) {
				heard.add(status);
			}

			public void onBoardingSuccess(DeviceQrInfo info) {
				heard.add(info);
			}

			public void onBoardingTimeout() {
				heard.add("timeout");
			}
		};
		ManagerFactory.getDeviceManager().addOnBoardingListener(listener);
		// Onboarding runs on its own thread so that the main thread stays free to idle the looper
		// inside waitFor.
		new Thread(() -> ManagerFactory.getDeviceManager().startDirectOnBoarding(RuntimeEnvironment.getApplication(), HOME,
				"homepass", bssid(HOME), Onboarding.accessPoint(strip))).start();
		// Three status reports followed by the success info make four entries.
		assertTrue(waitFor(() -> heard.size() == 4, 20000));
		ManagerFactory.getDeviceManager().removeOnBoardingListener(listener);
		assertEquals(Arrays.asList(3, 4, 5), heard.subList(0, 3));
		DeviceQrInfo info = (DeviceQrInfo) heard.get(3);
		assertEquals("newstrip904@" + Cloud.DOMAIN, info.LID);
		assertEquals("devpw904", info.password);
		// WifiConfiguration keeps SSIDs in quotes, hence the quoted HOME.
		assertEquals("\"" + HOME + "\"", wifi.getWifiConfiguration(wifi.getLastEnabledNetwork().first).SSID); // back home
		waitFor(() -> wifi.getActiveLockCount() == 0); // the search let its multicast lock go
	}

	// ---- the screens ----

	private Activity openWizard(Cloud.Account account) {
		// Every account in this class is created with the password secret9.
		Activity home = home(account.phone, "secret9");
		home.findViewById(R.id.btn_add_device).performClick();
		return follow(5000);
	}

	/**
	 * The intent of the wizard's latest started screen, which back() passes as the request that is
	 * being answered.
	 */
	private Intent pending;

	/** The next screen the wizard starts (for a result), opened. */
	private Activity next() {
		// peek leaves the intent queued so that follow() can take it and open the screen; the
		// wizard can take up to 30 s to move on.
		assertTrue(waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null, 30000));
		pending = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
		return follow(1000);
	}

	/** Hands the finished screen's result back to the wizard. */
	private void back(Activity wizard, Activity finished) {
		assertTrue(finished.isFinishing());
		shadowOf(wizard).receiveResult(pending, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
	}

	private static void click(Activity activity, int id) {
		waitFor(() -> false, 600); // taps closer than 500 ms are dropped
		activity.findViewById(id).performClick();
	}

	/** The "no socket found" dialog, when it shows. */
	private static Dialog noSocketFound() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Null when there is no dialog, or when the latest one is hidden.
		TextView text = dialog == null || !dialog.isShowing() ? null : (TextView) dialog.findViewById(R.id.tv_content);
		return text != null && text.getText().toString().equals(RuntimeEnvironment.getApplication().getString(R.string.no_find_socket)) ? dialog : null;
	}

	private static String texts(View view) {
		// Hidden views and everything under them add nothing.
		if (view.getVisibility() != View.VISIBLE) return "";
		// Each visible TextView adds its text and a newline; its children, if any, are not
		// visited.
		if (view instanceof TextView) return ((TextView) view).getText() + "\n";
		StringBuilder all = new StringBuilder();
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) all.append(texts(((ViewGroup) view).getChildAt(i)));
		return all.toString();
	}

	// ---- the phone's radio ----

	private void scan(String... ssids) {
		List<ScanResult> results = new ArrayList<ScanResult>();
		// The signal level starts at -40 and drops by one per entry, so the first SSID is the
		// strongest: HOME at -40, the next at -41, and so on; 2437 MHz is the frequency of every
		// entry.
		int level = -40;
		for (String ssid : ssids)
			results.add(ShadowScanResult.newInstance(ssid, bssid(ssid), "[WPA2-PSK-CCMP][ESS]", level--, 2437));
		wifi.setScanResults(results);
	}

	private static String bssid(String ssid) {
		// The hash is masked to an unsigned 32-bit value and padded to 12 hex digits, so the first
		// two bytes are always 00; the regex puts a colon after every pair except the last, e.g.
		// 0x1234abcd gives 00:00:12:34:ab:cd.
		return String.format("%012x", ssid.hashCode() & 0xffffffffL).replaceAll("(..)(?!$)", "$1:");
	}
}
