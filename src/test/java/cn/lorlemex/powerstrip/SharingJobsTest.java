/*
 * Tests sharing a power strip between two fresh accounts at the Cloud instance: the owner invites
 * by phone number, switches the other between read and control, and cancels, and the invited side
 * gets the strip and loses it again. Every test calls twoAccounts first, since it sets owner,
 * other, deviceId and lid, which the helpers and assertions read. OtherPhone opens a second XMPP
 * connection acting as an account's own phone: it records each packet, can answer invitations, can
 * send an invitation and can cancel access over HTTP. Each OtherPhone registers itself in phones,
 * and tearDown disconnects them all before resetting the app. Some tests also drive the SDK's
 * device manager directly, reading the result back through auth.
 */
package cn.lorlemex.powerstrip;

import static cn.lorlemex.powerstrip.AppTestSupport.cloud;
import static cn.lorlemex.powerstrip.AppTestSupport.follow;
import static cn.lorlemex.powerstrip.AppTestSupport.home;
import static cn.lorlemex.powerstrip.AppTestSupport.waitFor;
import static cn.lorlemex.powerstrip.DeviceManagementJobsTest.confirm;
import static cn.lorlemex.powerstrip.DeviceManagementJobsTest.count;
import static cn.lorlemex.powerstrip.DeviceManagementJobsTest.dialogText;
import static cn.lorlemex.powerstrip.DeviceManagementJobsTest.management;
import static cn.lorlemex.powerstrip.DeviceManagementJobsTest.string;
import static cn.lorlemex.powerstrip.DeviceManagementJobsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import cn.lorlemex.powerstrip.helper.DeviceManager;
import cn.lorlemex.powerstrip.ui.fragment.DeviceAuthFragment;
import cn.lorlemex.powerstrip.ui.reuse.ReusingActivityHelper;
import cn.lorlemex.powerstrip.ui.widget.CommonTitleBar;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.alnetro.linkus.sdk.LinkusException;
import net.alnetro.linkus.sdk.bean.AuthedUser;
import net.alnetro.linkus.sdk.bean.DeviceQrInfo;
import net.alnetro.linkus.sdk.http.HttpManagerImpl;
import net.alnetro.linkus.sdk.http.RequestParameters;
import net.alnetro.linkus.sdk.manager.ManagerFactory;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.RosterPacket;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.Cloud;

/** Issue 8: sharing a strip (A14, S4, S10) and being shared with (A15), two accounts at the cloud stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SharingJobsTest {
	private static final String PASSWORD = "secret8";
	/**
	 * Raised in each twoAccounts call so ids never repeat across tests: when next is 1, deviceId
	 * is "strip801" and lid is "strip801@" plus Cloud.DOMAIN.
	 */
	private static int next;

	private Cloud.Account owner, other;
	private String deviceId, lid;
	/**
	 * Filled by OtherPhone's constructor, so tearDown can close every connection a test opened.
	 */
	private final List<OtherPhone> phones = new ArrayList<OtherPhone>();

	@BeforeClass
	public static void startCloud() {
		cloud();
	}

	@After
	public void tearDown() {
		for (OtherPhone phone : phones) phone.connection.disconnect();
		AppTestSupport.reset();
	}

	/** The owner of a strip and a second account, both new. */
	private void twoAccounts() {
		next++;
		deviceId = "strip80" + next;
		lid = deviceId + "@" + Cloud.DOMAIN;
		owner = AppTestSupport.accountWithStrip("1390080000" + next, PASSWORD, deviceId, "Desk");
		other = cloud().addAccount("1390080100" + next, PASSWORD);
	}

	/** The owner's sharing screen, opened from home through the management screen. */
	private Activity sharing() {
		Activity manager = management(home(owner.phone, PASSWORD));
		// The auth text must first show that nobody has been added, which means the owner's list
		// loaded, before the row is tapped.
		assertTrue(waitFor(() -> string(R.string.device_auth_no_added).equals(text(manager, R.id.tv_device_auth)), 5000));
		manager.findViewById(R.id.rl_device_auth_manager).performClick();
		return follow(5000);
	}

	@Test
	public void ownerInvitesGrantsControlAndCancels() throws Exception {
		twoAccounts();
		OtherPhone phone = new OtherPhone(other).acceptingInvitations();
		Activity screen = sharing();
		// The number input shows once the screen has loaded an empty list of authorised users.
		assertTrue(waitFor(() -> screen.findViewById(R.id.et_auth_mobile) != null, 5000));

		((EditText) screen.findViewById(R.id.et_auth_mobile)).setText("12345");
		screen.findViewById(R.id.iv_ok).performClick();
		// A five-digit number is rejected with a toast before anything is sent.
		assertEquals(string(R.string.phone_number_format_is_wrong), ShadowToast.getTextOfLatestToast());
		((EditText) screen.findViewById(R.id.et_auth_mobile)).setText(other.phone);
		screen.findViewById(R.id.iv_ok).performClick();
		// The row appears only because acceptingInvitations answers the invitation from the other
		// account's phone.
		assertTrue(waitFor(() -> rows(screen).size() == 1, 5000));
		assertEquals(other.phone, rows(screen).get(0).getText().toString());
		// In this code the auth values read back are 3 after a read invite, 2 after control and 0
		// when removed, as sdkSharesThroughQrCodeInviteListSetAndCancel checks.
		assertEquals(2, other.roster.get(lid).auth);
		screen.findViewById(R.id.iv_auth).performClick(); // the list's invite dialog checks the number too
		((EditText) org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.et_input_mobile)).setText("12345");
		// On a bad number the invite dialog stays open with the toast, so the test dismisses it
		// itself.
		confirmText();
		assertEquals(string(R.string.phone_number_format_is_wrong), ShadowToast.getTextOfLatestToast());
		assertTrue(org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());
		org.robolectric.shadows.ShadowDialog.getLatestDialog().dismiss();

		// the management screen reloads the list (posting it) while this one shows it: no row twice
		DeviceManager.getAuthedUsers(lid, new DeviceManager.OnResultListener<List<AuthedUser>>() {
			public void onFailure(LinkusException e) {
			}

			public void onSuccess(List<AuthedUser> result) {
			}
		}, true);
		// A plain 500 ms pause for the posted reload to reach the screen.
		waitFor(() -> false, 500);
		assertEquals(1, rows(screen).size());

		// The other's auth is set to read through the SDK, then the title bar's right button
		// reloads the list to show the read-only marker.
		ManagerFactory.getDeviceManager().setAuth(other.uid, lid, RosterPacket.Auth.read);
		((CommonTitleBar) screen.findViewById(R.id.title_layout)).getRightButton().performClick();
		assertTrue(waitFor(() -> rows(screen).size() == 1 && readOnly(screen), 5000));
		((View) rows(screen).get(0).getParent()).performClick();
		org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.tv_three).performClick();
		assertTrue(waitFor(() -> string(R.string.auth_success).equals(ShadowToast.getTextOfLatestToast()), 5000));
		assertEquals(2, other.roster.get(lid).auth);
		assertFalse(readOnly(screen));

		((View) rows(screen).get(0).getParent()).performClick();
		confirm();
		assertTrue(waitFor(() -> screen.findViewById(R.id.et_auth_mobile) != null, 5000));
		assertFalse(other.roster.containsKey(lid));
		assertTrue(waitFor(() -> phone.serviceMessage() != null, 5000));
		assertTrue(phone.serviceMessage().contains("\"text_type\":\"2\""));
	}

	@Test
	public void sharingScreenRetriesAfterAnError() {
		twoAccounts();
		Activity screen = sharing();
		assertTrue(waitFor(() -> screen.findViewById(R.id.et_auth_mobile) != null, 5000));
		String token = owner.token;
		// A wrong token makes the reload fail, showing the retry view and the failure toast;
		// putting the real token back lets retry load the list again.
		owner.token = "expired";
		((CommonTitleBar) screen.findViewById(R.id.title_layout)).getRightButton().performClick();
		assertTrue(waitFor(() -> screen.findViewById(R.id.iv_retry) != null, 5000));
		assertEquals(string(R.string.get_authed_users_failure), ShadowToast.getTextOfLatestToast());
		owner.token = token;
		screen.findViewById(R.id.iv_retry).performClick();
		assertTrue(waitFor(() -> screen.findViewById(R.id.et_auth_mobile) != null, 5000));
	}

	@Test
	public void sharingScreenWithoutAStripAsksForOne() {
		twoAccounts();
		// Opened straight from home with no arguments, so no strip is chosen and the screen asks
		// for one at once.
		Activity screen = AppTestSupport.open(ReusingActivityHelper.builder(home(owner.phone, PASSWORD)).setFragment(DeviceAuthFragment.class, null).build());
		assertEquals(string(R.string.choose_device), ShadowToast.getTextOfLatestToast());
		int shown = ShadowToast.shownToastCount();
		screen.findViewById(R.id.iv_retry).performClick();
		((CommonTitleBar) screen.findViewById(R.id.title_layout)).getRightButton().performClick();
		// Retry and the title bar's right button each give exactly one more choose_device toast,
		// so the count grows by two.
		assertEquals(shown + 2, ShadowToast.shownToastCount());
		assertEquals(string(R.string.choose_device), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void invitedUserGetsTheStripAndLosesItWhenCancelled() throws Exception {
		twoAccounts();
		// The owner's second connection, used to send the invitation and the cancel as the owner's
		// phone would.
		OtherPhone ownerPhone = new OtherPhone(owner);
		Activity home = home(other.phone, PASSWORD);
		// Exactly one no-device title shows before the invitation, and none once the strip is in
		// the roster.
		assertEquals(1, count(home.getWindow().getDecorView(), string(R.string.title_no_device)));
		ownerPhone.invite(other, RosterPacket.Auth.control);
		// The hint is formatted with the owner's uid and the nickname sent in the invitation.
		assertTrue(waitFor(() -> String.format(string(R.string.invite_auth_hint), owner.uid, "Desk").equals(dialogText()), 5000));
		assertTrue(waitFor(() -> ManagerFactory.getRosterManager().getRosterItem(lid) != null, 5000));
		assertEquals(2, ManagerFactory.getRosterManager().getRosterItem(lid).auth);
		assertTrue(waitFor(() -> count(home.getWindow().getDecorView(), string(R.string.title_no_device)) == 0, 5000));
		confirmText();

		Activity manager = management(home);
		manager.findViewById(R.id.rl_device_auth_manager).performClick();
		// A shared user is told they are not the owner, and no sharing screen starts.
		assertEquals(string(R.string.not_owner), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

		ownerPhone.cancel(other);
		assertTrue(waitFor(() -> String.format(string(R.string.cancelled_this_device_auth_hint), owner.uid).equals(dialogText()), 5000));
		// Confirming the cancellation hint finishes the management screen, and the strip is gone
		// from the roster.
		confirmText();
		assertTrue(manager.isFinishing());
		assertNull(ManagerFactory.getRosterManager().getRosterItem(lid));
	}

	@Test
	public void sdkSharesThroughQrCodeInviteListSetAndCancel() throws Exception {
		twoAccounts();
		OtherPhone phone = new OtherPhone(other).acceptingInvitations();
		home(owner.phone, PASSWORD);
		net.alnetro.linkus.sdk.manager.DeviceManager devices = ManagerFactory.getDeviceManager();
		// The QR code is encoded and decoded again; it must give back the lid, device id and
		// password used to set up the strip.
		DeviceQrInfo info = devices.decodeDeviceInfo(devices.getDeviceQrCode(deviceId));
		assertEquals(lid, info.LID);
		assertEquals(deviceId, info.deviceid);
		assertEquals("devpass", info.password);

		devices.inviteControlDevice(RosterPacket.Auth.read, info, other.phone);
		// The invitation is answered over XMPP, so its result is awaited; setAuth and cancelAuth
		// are checked straight after they return.
		assertTrue(waitFor(() -> auth(other) == 3, 5000));
		devices.setAuth(other.uid, lid, RosterPacket.Auth.control);
		assertEquals(2, auth(other));
		devices.cancelAuth(other.uid, lid);
		assertEquals(0, auth(other));
		assertTrue(waitFor(() -> phone.serviceMessage() != null, 5000));
	}

	@Test
	public void sdkGetsAWeChatQrTicket() throws Exception {
		twoAccounts();
		home(owner.phone, PASSWORD);
		String mac = cloud().getDevice(deviceId).get("Device.DeviceInfo.MACAddress");
		// A held strip yields a non-empty ticket, and a strip the user does not hold makes the
		// call throw LinkusException.
		assertTrue(ManagerFactory.getDeviceManager().createWeiXinQrcode(lid, mac).length() > 0);
		try {
			ManagerFactory.getDeviceManager().createWeiXinQrcode("nosuchstrip@" + Cloud.DOMAIN, mac);
			fail("a ticket for a strip the user does not hold");
		} catch (LinkusException expected) {
		}
	}

	/** The other account's auth level in the owner's list of authorised users (0: not there). */
	private int auth(Cloud.Account account) {
		// A linear scan of the owner's list by uid; LinkusException is rethrown as AssertionError
		// so the method can be used inside waitFor conditions.
		try {
			for (AuthedUser user : ManagerFactory.getDeviceManager().listAuthedUsers(lid))
				if (user.uid.equals(account.uid)) return user.auth;
			return 0;
		} catch (LinkusException e) {
			throw new AssertionError(e);
		}
	}

	private static void confirmText() {
		org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.tv_confirm).performClick();
	}

	private static boolean readOnly(Activity screen) {
		// True when the read-only marker is visible, which the grant to control must hide.
		return screen.findViewById(R.id.tv_auth_read).getVisibility() == View.VISIBLE;
	}

	/** The mobile numbers the list of authorised users shows. */
	private static List<TextView> rows(Activity screen) {
		// Empty when the list view is absent, as while the screen shows the number input instead
		// of the list.
		List<TextView> rows = new ArrayList<TextView>();
		View list = screen.findViewById(R.id.recyv);
		if (list != null) collect(list, rows);
		return rows;
	}

	private static void collect(View view, List<TextView> rows) {
		// Depth-first, so rows come back in view order and the first row is the top one.
		if (view.getId() == R.id.tv_auth_user_mobile) rows.add((TextView) view);
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), rows);
	}

	/** Another account's phone: its own XMPP connection to the cloud, sending what the SDK on that phone sends. */
	private final class OtherPhone {
		/**
		 * Connects to the local cloud's XMPP port with Cloud.DOMAIN as the service name, like the
		 * app does.
		 */
		final XMPPConnection connection = new XMPPConnection(new ConnectionConfiguration("127.0.0.1", cloud().getXmppPort(), Cloud.DOMAIN));
		/**
		 * A copy-on-write list, since the connection's listener thread adds packets while the test
		 * thread scans them in serviceMessage.
		 */
		final List<Packet> received = new CopyOnWriteArrayList<Packet>();

		OtherPhone(Cloud.Account account) throws Exception {
			phones.add(this);
			// A null filter lets every packet through, so all traffic is recorded.
			connection.addPacketListener(received::add, null);
			connection.connect();
			connection.login(account.phone, PASSWORD, "OtherPhone");
		}

		/** Accepts each invitation, as the app does (DeviceManager.acceptDeviceControlInvite). */
		OtherPhone acceptingInvitations() {
			// The filter passes only Presence packets, so the cast below cannot fail.
			connection.addPacketListener(packet -> {
				Presence invite = (Presence) packet;
				// Only subscribe presences that carry an inviter uid are invitations; others are
				// ignored.
				if (invite.getType() != Presence.Type.subscribe || invite.getInviteUid() == null) return;
				Presence accept = new Presence(Presence.Type.subscribe);
				// The resource after "/" is dropped so the answer goes to the bare address.
				accept.setTo(invite.getFrom().split("/")[0]);
				accept.setDeviceid(invite.getDeviceid());
				accept.setPassword(invite.getPassword());
				accept.setInviteUid(invite.getInviteUid());
				connection.sendPacket(accept);
			}, new PacketTypeFilter(Presence.class));
			return this;
		}

		/** The owner's invitation, as DeviceManager.inviteControlDevice sends it. */
		void invite(Cloud.Account invitee, RosterPacket.Auth auth) {
			// Carries the auth level, device id, password, invitee phone as uid, the owner's uid
			// as inviter and the nickname the invitee's hint shows.
			Presence invite = new Presence(Presence.Type.subscribe);
			invite.setFrom(lid);
			invite.setTo("auth@service.example");
			invite.setAuth(auth);
			invite.setDeviceid(deviceId);
			invite.setPassword("devpass");
			invite.setUid(invitee.phone);
			invite.setInviteUid(connection.getUid());
			invite.setDevNickname("Desk");
			connection.sendPacket(invite);
		}

		/** The owner cancels the other's access, as DeviceManager.cancelAuth asks the HTTP API. */
		void cancel(Cloud.Account user) throws LinkusException {
			RequestParameters parameters = new RequestParameters();
			// The owner's token and uid are sent as parameters, and the JSON body sets the other's
			// auth on the strip to 0.
			parameters.add("token", connection.getToken());
			parameters.add("username", connection.getUid());
			HttpManagerImpl.getInstance().postJson(cloud().getHttpBase() + "/roster_auth/set", parameters, "{\"user_name\":\""
					+ connection.getUid() + "\",\"auth_user_name\":\"" + user.uid + "\",\"dev_username\":\"" + deviceId + "\",\"auth\":0}");
		}

		/** The body of the first message from the service account, or null. */
		String serviceMessage() {
			for (Packet packet : received)
				if (packet instanceof Message && packet.getFrom().startsWith("10000@service.example")) return ((Message) packet).getBody();
			return null;
		}
	}
}
