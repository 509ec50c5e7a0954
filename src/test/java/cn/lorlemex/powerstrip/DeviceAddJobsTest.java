package cn.lorlemex.powerstrip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.DhcpInfo;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.util.Pair;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cn.lorlemex.powerstrip.ui.reuse.ReusingActivity;
import cn.lorlemex.powerstrip.ui.reuse.ReusingActivityHelper;
import cn.lorlemex.powerstrip.ui.fragment.DeviceAddFragment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import net.alnetro.linkus.sdk.manager.ManagerFactory;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;

import standin.Cloud;
import standin.Onboarding;
import standin.Strip;

/** A16 (add a device through the wizard) and S6 (SoftAP onboarding) against the cloud stand-in's strips. */
@RunWith(RobolectricTestRunner.class)
public class DeviceAddJobsTest {
	private static final String HOME = "HomeWifi";
	private static Cloud cloud;
	private static Onboarding lan;

	private ShadowWifiManager wifi;
	private Pair<Integer, Boolean> joined;

	@BeforeClass
	public static void lan() throws Exception {
		cloud = Cloud.shared();
		lan = cloud.onboarding();
		System.setProperty("powerstrip.broadcast", "127.0.0.1");
		System.setProperty("powerstrip.xmppHost", cloud.getXmppHost());
		System.setProperty("powerstrip.httpHost", cloud.getHttpBase());
	}

	@Before
	public void radio() {
		wifi = shadowOf((WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE));
		join(HOME);
	}

	@Test
	public void wizardFindsOnboardsBindsAndNamesTheStrip() throws Exception {
		Cloud.Account account = cloud.addAccount("13800000901", "secret9");
		assertTrue(ManagerFactory.getConnectionManager().login(account.phone, account.password));
		Strip strip = lan.addNewStrip("newstrip901", "devpw901", "4006");
		scan(HOME, Onboarding.accessPoint(strip));

		Intent start = new Intent(RuntimeEnvironment.getApplication(), ReusingActivity.class).putExtra(ReusingActivityHelper.EXTRA_FRAGMENT_CLASS, DeviceAddFragment.class.getName());
		Activity add = Robolectric.buildActivity(ReusingActivity.class, start).setup().get();
		Activity wifiScreen = next(add, () -> true);
		EditText ssid = wifiScreen.findViewById(R.id.et_ssid);
		assertEquals(HOME, ssid.getText().toString());
		ssid.setText("");
		wifiScreen.findViewById(R.id.tv_connect).performClick();
		assertEquals(wifiScreen.getString(R.string.wifi_ssid_empty), ShadowToast.getTextOfLatestToast());
		ssid.setText("Elsewhere");
		run(600);
		wifiScreen.findViewById(R.id.tv_connect).performClick();
		assertEquals(wifiScreen.getString(R.string.wifi_not_available), ShadowToast.getTextOfLatestToast());
		ssid.setText(HOME);
		((EditText) wifiScreen.findViewById(R.id.et_password)).setText("homepass");
		run(600);
		wifiScreen.findViewById(R.id.tv_connect).performClick();
		back(add, wifiScreen);

		Activity init = next(add, () -> account.roster.containsKey("newstrip901@" + Cloud.DOMAIN));
		assertEquals(HOME, strip.get("Device.WANDevice.1.WANWIFIInterfaceConfig.WifiLinkSsid"));
		init.findViewById(R.id.sd_portrait).performClick();
		// album, then crop
		// TODO
		((EditText) init.findViewById(R.id.et_nickname)).setText("Desk strip");
		init.findViewById(R.id.tv_save).performClick();
		waitFor(() -> init.isFinishing());
		back(add, init);
		Intent home = nextStarted(add);
		assertEquals("Desk strip", account.roster.get("newstrip901@" + Cloud.DOMAIN).name);
	}

	// ---- the phone's radio ----

	private void scan(String... ssids) {
		List<ScanResult> results = new ArrayList<ScanResult>();
		int level = -40;
		for (String ssid : ssids)
			results.add(ShadowScanResult.newInstance(ssid, bssid(ssid), "[WPA2-PSK-CCMP][ESS]", level--, 2437));
		wifi.setScanResults(results);
	}

	private void join(String ssid) {
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID(ssid);
		shadowOf(info).setBSSID(bssid(ssid));
		wifi.setConnectionInfo(info);
		DhcpInfo dhcp = new DhcpInfo();
		dhcp.gateway = 0x0100007f; // 127.0.0.1, lowest byte first
		wifi.setDhcpInfo(dhcp);
		lan.setPhoneWifi(ssid);
	}

	/** The network the phone was told to join becomes the one it is on. */
	private void follow() {
		Pair<Integer, Boolean> last = wifi.getLastEnabledNetwork();
		if (last != null && !last.equals(joined)) {
			joined = last;
			join(wifi.getWifiConfiguration(last.first).SSID.replace("\"", ""));
		}
	}

	private static String bssid(String ssid) {
		String hex = String.format("%012x", ssid.hashCode() & 0xffffffffL);
		return hex.replaceAll("(..)(?!$)", "$1:");
	}

	// ---- screens ----

	private void run(long ms) {
		for (long t = 0; t < ms; t += 50) {
			follow();
			ShadowLooper.idleMainLooper(50, java.util.concurrent.TimeUnit.MILLISECONDS);
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	private void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 30000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
			run(50);
		}
	}

	private Intent nextStarted(Activity from) {
		ShadowActivity shadow = shadowOf(from);
		waitFor(() -> shadow.peekNextStartedActivity() != null);
		return shadow.getNextStartedActivity();
	}

	private ShadowActivity.IntentForResult pending;

	/** Waits for the screen the activity starts for a result, and opens it. */
	private Activity next(Activity from, BooleanSupplier first) {
		ShadowActivity shadow = shadowOf(from);
		waitFor(() -> first.getAsBoolean() && shadow.peekNextStartedActivityForResult() != null);
		pending = shadow.getNextStartedActivityForResult();
		return Robolectric.buildActivity(ReusingActivity.class, pending.intent).setup().get();
	}

	/** Hands the finished screen's result back. */
	private void back(Activity to, Activity finished) {
		assertTrue(finished.isFinishing());
		shadowOf(to).receiveResult(pending.intent, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
	}
}
