/*
 * Runs the SDK's ConnectionManager and RosterManager under Robolectric against the Cloud object,
 * with one account and one bound device registered once for the whole class. Before each test
 * ManagerFactory is pointed at the cloud and re-initialised, and a login error listener is added
 * that records each code in errors. After each test the listener is removed, the connection is
 * closed and ping answering is switched back on. The tests cover login and logout, rejected
 * passwords, a kick-out by a second client, a ping timeout, and roster, nickname and group changes
 * that must show both in the cloud and in the SDK.
 */
package net.alnetro.linkus.sdk;

import static cn.lorlemex.powerstrip.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.alnetro.linkus.sdk.bean.RosterItem;
import net.alnetro.linkus.sdk.listener.ErrorListener;
import net.alnetro.linkus.sdk.manager.ConnectionManager;
import net.alnetro.linkus.sdk.manager.ManagerFactory;
import net.alnetro.linkus.sdk.manager.RosterManager;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.Cloud;

/** S1 (connect, login, errors, kick-out, ping) and S2 (roster list, rename) against the cloud stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ConnectionJobsTest {
	private static final String PHONE = "13800000001";
	private static final String PASSWORD = "secret1";
	private static final String DEVICE = "strip0001";

	private static Cloud cloud;
	private static Cloud.Account account;

	private ConnectionManager connection;
	/**
	 * Holds each code the error listener receives, in arrival order; the copy-on-write list lets
	 * waitFor conditions read it while a callback appends to it.
	 */
	private final List<Integer> errors = new CopyOnWriteArrayList<Integer>();
	private final ErrorListener errorListener = new ErrorListener() {
		@Override
		public void onError(LinkusException e) {
			errors.add(e.getCode());
		}
	};

	@BeforeClass
	public static void startCloud() throws Exception {
		cloud = Cloud.shared();
		account = cloud.addAccount(PHONE, PASSWORD);
		cloud.addDevice(DEVICE, "devpass", "1001");
		// The device type 1001 and the name "Strip" given here are what
		// rosterListsDevicesAndRenames reads back from the roster item.
		cloud.bind(account, DEVICE, 1001, 1, "Strip");
	}

	@Before
	public void init() {
		ManagerFactory.setEnvironment(cloud.getXmppHost(), cloud.getHttpBase());
		ManagerFactory.init(RuntimeEnvironment.getApplication(), null, false);
		// Fetched after init, so the test holds the manager built for this cloud.
		connection = ManagerFactory.getConnectionManager();
		connection.addLoginErrorListener(errorListener);
	}

	@After
	public void logout() {
		connection.removeLoginErrorListener(errorListener);
		// Ends any session a test left open; loginGivesUidAndTokenAndLogoutEndsIt has already
		// closed its own, so closing a second time must be harmless.
		connection.closeConnectionAndInvoke(null);
		// The cloud is static and shared by every test, so the ping switch that
		// unansweredPingClosesConnection turns off is restored here.
		cloud.answerPings = true;
	}

	@Test
	public void loginGivesUidAndTokenAndLogoutEndsIt() throws Exception {
		assertTrue(connection.login(PHONE, PASSWORD));
		assertTrue(connection.isLogin());
		assertEquals(account.uid, connection.getUid());
		assertEquals(account.token, connection.getToken());

		connection.closeConnectionAndInvoke(null);
		assertFalse(connection.isLogin());
	}

	@Test
	public void wrongPasswordIsInvalidUsernamePassword() {
		assertLoginFails(PHONE, "wrong", LinkusException.invalid_username_password);
	}

	@Test
	public void emptyPasswordIsReportedOnce() throws Exception {
		assertLoginFails(PHONE, "", LinkusException.invalid_username_password);
		// The pause leaves time for a late second report; a count of one shows the failure was
		// both thrown and passed to the listener exactly once.
		Thread.sleep(300);
		assertEquals(1, errors.size());
	}

	@Test
	public void secondLoginElsewhereKicksOut() throws Exception {
		connection.login(PHONE, PASSWORD);
		XMPPConnection other = new XMPPConnection(new ConnectionConfiguration("127.0.0.1", cloud.getXmppPort(), Cloud.DOMAIN));
		other.connect();
		// A plain Smack client logs in with the same credentials under another resource; the SDK's
		// own session is then expected to get the kickout code and end.
		other.login(PHONE, PASSWORD, "OtherPhone");

		waitFor(() -> errors.contains(LinkusException.kickout) && !connection.isLogin());
		other.disconnect();
	}

	@Test
	public void unansweredPingClosesConnection() throws Exception {
		SmackConfiguration.setPacketReplyTimeout(500);
		SmackConfiguration.setDefaultPingInterval(1);
		connection.login(PHONE, PASSWORD);
		// With a 500 ms reply timeout and a ping interval of 1, this pause checks the session
		// survives while pings are still answered, before answering is turned off.
		Thread.sleep(1500);
		assertTrue(connection.isLogin());

		cloud.answerPings = false;
		waitFor(() -> !connection.isLogin());
	}

	@Test
	public void rosterListsDevicesAndRenames() throws Exception {
		connection.login(PHONE, PASSWORD);
		String lid = DEVICE + "@" + Cloud.DOMAIN;
		waitFor(() -> ManagerFactory.getRosterManager().getRosterItem(lid).isAvailable());
		ArrayList<RosterItem> items = ManagerFactory.getRosterManager().getAllRosterItem();
		assertEquals(1, items.size());
		RosterItem item = items.get(0);
		assertEquals(lid, item.LID);
		assertEquals("Strip", item.name);
		assertEquals(1001, item.devicetype);
		assertTrue(item.isAuthOwner());

		ManagerFactory.getRosterManager().updateName(lid, "Desk");
		// The cloud's own roster has changed by the time updateName returns, while the SDK's copy
		// changes later, hence the wait.
		assertEquals("Desk", account.roster.get(lid).name);
		waitFor(() -> "Desk".equals(ManagerFactory.getRosterManager().getRosterItem(lid).name));
	}

	@Test
	public void nicknameAndGroupsGoThroughHttp() throws Exception {
		connection.login(PHONE, PASSWORD);
		RosterManager roster = ManagerFactory.getRosterManager();
		String lid = DEVICE + "@" + Cloud.DOMAIN;
		roster.updateName("Ann");
		assertEquals("Ann", roster.getUserInfo().nickname);

		roster.addGroupItem("Home");
		roster.moveGroupItem(lid, "Home");
		// Renaming replaces the group: afterwards the list holds only "Office", and the device
		// moved into "Home" is expected to follow the new name.
		roster.modifyGroupItem("Home", "Office");
		assertEquals(Collections.singleton("Office"), roster.listGroupItem());
		waitFor(() -> roster.getRosterItem(lid).groupNames.contains("Office"));
	}

	/**
	 * Passes only if login throws LinkusException with the given code; a normal return reaches
	 * fail, whose AssertionError is not caught here.
	 */
	private void assertLoginFails(String user, String password, int code) {
		try {
			connection.login(user, password);
			fail("login succeeded");
		} catch (LinkusException e) {
			assertEquals(code, e.getCode());
		}
	}
}
