/*
 * Tests DeviceManager's local path: the strip is bound to an account but marked offline in the
 * Cloud, so it is announced only on a Lan object, beside another strip and a lamp. The single test
 * logs in, sees the roster item unavailable, starts discovery, subscribes with the strip's id and
 * password, and sends a set and a get carrying that DeviceQrInfo. It then waits for the strip's
 * Inform on the same CwmprpcIQ listener used for XMPP. Unsubscribing and stopping must clear the
 * subscription, report the removal and empty the local list; the finally block removes the
 * listeners, stops discovery and closes the login even when a step fails.
 */
package net.alnetro.linkus.sdk;

import static cn.lorlemex.powerstrip.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.alnetro.linkus.sdk.bean.DeviceQrInfo;
import net.alnetro.linkus.sdk.bean.RosterItem;
import net.alnetro.linkus.sdk.cwmprpc.CwmprpcIQ;
import net.alnetro.linkus.sdk.cwmprpc.GetParameterValues;
import net.alnetro.linkus.sdk.cwmprpc.SetParameterValues;
import net.alnetro.linkus.sdk.listener.RosterItemListener;
import net.alnetro.linkus.sdk.listener.SuccessListener;
import net.alnetro.linkus.sdk.manager.DeviceManager;
import net.alnetro.linkus.sdk.manager.ManagerFactory;

import org.jivesoftware.smack.packet.IQ;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.Cloud;
import standin.Lan;
import standin.Strip;

/** S7: a strip offline in XMPP found on the local network, subscribed, switched over UPnP, its Inform as an event. */
@RunWith(RobolectricTestRunner.class)
public class LocalControlJobsTest {
	private static final String PHONE = "13800000007";
	private static final String DEVICE = "strip0007";
	private static final String LID = DEVICE + "@" + Cloud.DOMAIN;
	private static final String SWITCH = "Device.SmartPlug.Socket.1.Switch";

	private static Cloud cloud;
	private static Strip strip;
	private static Lan lan;

	@BeforeClass
	public static void startCloudAndLan() throws Exception {
		cloud = Cloud.shared();
		strip = cloud.addDevice(DEVICE, "devpass", "1001");
		cloud.bind(cloud.addAccount(PHONE, "secret7"), DEVICE, 1001, 1, "Strip");
		// Offline in XMPP, so the roster item is expected to be unavailable once it arrives.
		cloud.setOnline(DEVICE, false);
		lan = new Lan();
		// another strip answers first, then a device whose description lacks jid and devicetype
		lan.show(cloud.addDevice("strip0070", "otherpass", "1001"));
		lan.show("uuid:lamp", "Lamp", "{\"name\":\"lamp\"}");
		lan.show(strip);
		// Points UPnP discovery at the Lan's SSDP port through a system property, set before the
		// test calls devices.start.
		System.setProperty("upnp.ssdpPort", String.valueOf(lan.getSsdpPort()));
	}

	@AfterClass
	public static void stopLan() {
		lan.stop();
	}

	@Test
	public void searchSubscribeGetSetAndInformOverLan() throws Exception {
		ManagerFactory.setEnvironment(cloud.getXmppHost(), cloud.getHttpBase());
		ManagerFactory.init(RuntimeEnvironment.getApplication(), null, false);
		ManagerFactory.getConnectionManager().login(PHONE, "secret7");
		// Waits only for the item to exist, since it is never expected to become available.
		waitFor(() -> ManagerFactory.getRosterManager().getRosterItem(LID) != null);
		assertFalse(ManagerFactory.getRosterManager().getRosterItem(LID).isAvailable());
		DeviceManager devices = ManagerFactory.getDeviceManager();
		List<CwmprpcIQ> received = new CopyOnWriteArrayList<CwmprpcIQ>();
		SuccessListener<CwmprpcIQ> listener = iq -> received.add(iq);
		devices.addCwmprpcIQListener(listener);
		// Filled by the local roster listener with the LIDs of devices that discovery keeps and
		// drops.
		List<String> added = new CopyOnWriteArrayList<String>(), removed = new CopyOnWriteArrayList<String>();
		RosterItemListener local = new RosterItemListener() {
			public void rosterItemAdded(RosterItem item) {
				added.add(item.LID);
			}

			public void rosterItemRemoved(RosterItem item) {
				removed.add(item.LID);
			}

			public void rosterItemUpdated(RosterItem item) {
			}

			public void presenceChange(RosterItem item) {
			}
		};
		devices.addLocalRosterItemListener(local);
		try {
			devices.start();
			// the listeners hear of a device just after it is kept
			waitFor(() -> added.contains(LID) && added.contains("strip0070@" + Cloud.DOMAIN));
			assertTrue(devices.isLocalDevice(LID));
			// Two, not three: the lamp, with no jid or devicetype in its description, is expected
			// to be left out.
			assertEquals(2, devices.getAllLocalDeviceRosterItem().size());
			assertEquals(1001, devices.getLocalDeviceRoster(LID).devicetype);

			DeviceQrInfo info = new DeviceQrInfo();
			info.LID = LID;
			info.deviceid = DEVICE;
			info.password = "devpass";
			// The password is the one the strip was registered with in startCloudAndLan.
			assertTrue(devices.subscribeLocalDevice(info));
			assertTrue(devices.isLocalDeviceSubscribed(LID));

			String from = ManagerFactory.getRosterManager().getLID();
			CwmprpcIQ set = DeviceManager.createCwmprpcIQ(from, LID, IQ.Type.SET);
			set.setParameterValues = new SetParameterValues();
			set.setParameterValues.putParamter(SWITCH, "1");
			// With the strip offline in XMPP, the set can succeed only over the local route that
			// info names.
			assertEquals("Success", devices.sendCwmprpcIQForResponse(set, info).readSetParameterValuesResponse().statusString);
			assertEquals("1", strip.get(SWITCH));

			CwmprpcIQ get = DeviceManager.createCwmprpcIQ(from, LID, IQ.Type.GET);
			get.getParameterValues = new GetParameterValues();
			get.getParameterValues.addParamter(SWITCH);
			assertEquals("1", devices.sendCwmprpcIQForResponse(get, info).readGetParameterValuesResponse().getParameter(SWITCH));

			// Here the from must equal the LID exactly.
			waitFor(() -> received.stream().anyMatch(iq -> iq.inform != null && LID.equals(iq.getFrom())
					&& "1".equals(iq.inform.configChangedList.get(SWITCH))));
			devices.unSubscibeLocalDevice();
			assertFalse(devices.isLocalDeviceSubscribed(LID));
			// Stopping discovery is expected to drop each kept device and tell the listener.
			devices.stop();
			assertTrue(removed.contains(LID) && devices.getAllLocalDeviceRosterItem().isEmpty());
		} finally {
			devices.removeCwmprpcIQListener(listener);
			devices.removeLocalRosterItemListener(local);
			// Runs again after a passing test has already stopped discovery, so a second stop must
			// be harmless.
			devices.stop();
			ManagerFactory.getConnectionManager().closeConnectionAndInvoke(null);
		}
	}
}
