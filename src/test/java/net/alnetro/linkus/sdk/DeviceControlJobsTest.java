/*
 * Sends CWMP get and set requests through DeviceManager to a strip registered on the Cloud and
 * bound to its own account. Before each test loginUntilOnline logs in and waits for the strip to
 * be online, and a listener collects in received every CwmprpcIQ the manager passes on. After each
 * test the listener is removed and the connection closed. The tests flip the socket switch and
 * check the strip's Inform and its Java serialization, expect an unknown parameter to fail with
 * get_data_err, and read device info before a factory reset; loginUntilOnline is also used by
 * WebRTCJobsTest.
 */
package net.alnetro.linkus.sdk;

import static cn.lorlemex.powerstrip.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.alnetro.linkus.sdk.bean.DeviceInfo;
import net.alnetro.linkus.sdk.cwmprpc.CwmprpcIQ;
import net.alnetro.linkus.sdk.cwmprpc.GetParameterValues;
import net.alnetro.linkus.sdk.cwmprpc.Inform;
import net.alnetro.linkus.sdk.cwmprpc.SetParameterValues;
import net.alnetro.linkus.sdk.listener.SuccessListener;
import net.alnetro.linkus.sdk.manager.DeviceManager;
import net.alnetro.linkus.sdk.manager.ManagerFactory;

import org.jivesoftware.smack.packet.IQ;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.Cloud;
import standin.Strip;

/** S3: CWMP get and set through DeviceManager against the cloud stand-in's strip, and its Inform. */
@RunWith(RobolectricTestRunner.class)
public class DeviceControlJobsTest {
	private static final String PHONE = "13800000002";
	private static final String PASSWORD = "secret2";
	private static final String DEVICE = "strip0002";
	private static final String LID = DEVICE + "@" + Cloud.DOMAIN;
	private static final String SWITCH = "Device.SmartPlug.Socket.1.Switch";

	private static Cloud cloud;
	private static Strip strip;

	private DeviceManager devices;
	/**
	 * Written by listener callbacks and read by waitFor conditions and streams, hence the
	 * copy-on-write list.
	 */
	private final List<CwmprpcIQ> received = new CopyOnWriteArrayList<CwmprpcIQ>();
	private final SuccessListener<CwmprpcIQ> listener = new SuccessListener<CwmprpcIQ>() {
		@Override
		public void onSuccess(CwmprpcIQ iq) {
			received.add(iq);
		}
	};

	@BeforeClass
	public static void startCloud() throws Exception {
		cloud = Cloud.shared();
		Cloud.Account account = cloud.addAccount(PHONE, PASSWORD);
		strip = cloud.addDevice(DEVICE, "devpass", "1001");
		cloud.bind(account, DEVICE, 1001, 1, "Strip");
	}

	@Before
	public void login() throws Exception {
		loginUntilOnline(cloud, PHONE, PASSWORD, LID);
		devices = ManagerFactory.getDeviceManager();
		devices.addCwmprpcIQListener(listener);
	}

	/** Logs the SDK in at the cloud and waits until the device's roster item is online. */
	static void loginUntilOnline(Cloud cloud, String phone, String password, String lid) throws Exception {
		ManagerFactory.setEnvironment(cloud.getXmppHost(), cloud.getHttpBase());
		ManagerFactory.init(RuntimeEnvironment.getApplication(), null, false);
		ManagerFactory.getConnectionManager().login(phone, password);
		// The null check comes first because right after login the roster item may not exist yet,
		// and isAvailable cannot be called on a missing item.
		waitFor(() -> ManagerFactory.getRosterManager().getRosterItem(lid) != null
				&& ManagerFactory.getRosterManager().getRosterItem(lid).isAvailable());
	}

	@After
	public void logout() {
		devices.removeCwmprpcIQListener(listener);
		ManagerFactory.getConnectionManager().closeConnectionAndInvoke(null);
	}

	@Test
	public void getAndSetSwitchThenInformReachesListener() throws Exception {
		String was = get(SWITCH);
		// Any value other than "1", null included, becomes "1", and "1" becomes "0", so starting
		// from "0" or "1" the set is a real change.
		String now = "1".equals(was) ? "0" : "1";

		// The sender is the SDK's own LID as the roster manager knows it; the receiver is the
		// strip.
		CwmprpcIQ set = DeviceManager.createCwmprpcIQ(ManagerFactory.getRosterManager().getLID(), LID, IQ.Type.SET);
		set.setParameterValues = new SetParameterValues();
		set.setParameterValues.putParamter(SWITCH, now);
		// The null second argument, unlike the DeviceQrInfo that LocalControlJobsTest passes,
		// names no local device.
		assertEquals("Success", devices.sendCwmprpcIQForResponse(set, null).readSetParameterValuesResponse().statusString);
		// The new value is checked both at the strip itself and by a fresh get through the SDK.
		assertEquals(now, strip.get(SWITCH));
		assertEquals(now, get(SWITCH));

		// Matches an Inform whose from contains the strip's LID, so a from with more text after
		// the LID also matches, and whose changed list holds the new value.
		waitFor(() -> received.stream().anyMatch(iq -> iq.inform != null && iq.getFrom().contains(LID)
				&& now.equals(iq.inform.configChangedList.get(SWITCH))));
		// an Inform is Serializable: it comes back from its bytes
		Inform inform = received.stream().filter(iq -> iq.inform != null).findFirst().get().inform;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		new ObjectOutputStream(bytes).writeObject(inform);
		// Reading the bytes back builds a separate object, whose changed list must equal the one
		// that was written.
		Inform copy = (Inform) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
		assertEquals(inform.configChangedList, copy.configChangedList);
	}

	@Test
	public void unknownParameterFaultIsGetDataError() throws Exception {
		try {
			get("Device.NoSuch.Parameter");
			// fail throws AssertionError, which the catch below does not take, so a get that
			// returns normally fails the test.
			fail("a fault was read as a response");
		} catch (LinkusException e) {
			assertEquals(LinkusException.get_data_err, e.getCode());
		}
	}

	@Test
	public void deviceInfoAndFactoryReset() throws Exception {
		String from = ManagerFactory.getRosterManager().getLID();
		DeviceInfo info = devices.getDeviceInfo(from, LID, null);
		assertEquals(strip.get("Device.DeviceInfo.SoftwareVersion"), info.firmwareversion);
		// The SDK is expected to give the MAC in upper case, whatever case the strip stores it in.
		assertEquals(strip.get("Device.DeviceInfo.MACAddress").toUpperCase(), info.mac_address);
		assertEquals(strip.get("Device.WANDevice.1.WANWIFIInterfaceConfig.WifiLinkSsid"), info.connect_wifi_ssid);

		// A raw SetParameterValues IQ handed straight to the strip turns the switch on without
		// going through the SDK, so the reset that follows has a change to undo, and the switch is
		// then expected to read "0".
		strip.handle("<iq type='set' id='x' to='" + LID + "'><query xmlns='jabber:iq:cwmprpc'><SetParameterValues>"
				+ "<ParameterList><ParameterValueStruct><Name>" + SWITCH + "</Name><Value>1</Value></ParameterValueStruct>"
				+ "</ParameterList></SetParameterValues></query></iq>");
		devices.factoryReset(from, LID, null);
		assertEquals("0", get(SWITCH));
	}

	/**
	 * Builds a GET for one parameter from the SDK's LID to the strip and returns that parameter's
	 * value from the response; a fault comes back as a LinkusException instead of a value.
	 */
	private String get(String name) throws LinkusException {
		CwmprpcIQ iq = DeviceManager.createCwmprpcIQ(ManagerFactory.getRosterManager().getLID(), LID, IQ.Type.GET);
		iq.getParameterValues = new GetParameterValues();
		iq.getParameterValues.addParamter(name);
		return devices.sendCwmprpcIQForResponse(iq, null).readGetParameterValuesResponse().getParameter(name);
	}
}
