/*
 * Callback for another user's invitation to control a device, passing the device's QR info and
 * nickname, the inviter's id and nickname, and the roster auth.
 */
package net.alnetro.linkus.sdk.listener;

import net.alnetro.linkus.sdk.bean.DeviceQrInfo;

import org.jivesoftware.smack.packet.RosterPacket;

public interface InviteControlDeviceListener {
	/**
	 * 当收到其他用户的控制设备邀请请求时回调
	 */
	void onInvite(DeviceQrInfo qrInfo, String devNickname, String inviteUid,
				  String inviteNickname, RosterPacket.Auth auth);
}
