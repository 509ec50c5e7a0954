/*
 * Manages the account's contacts over two channels: XMPP roster SET packets sent through
 * ConnectionManager rename, regroup and remove contacts, and JSON calls through HttpManagerImpl
 * handle the user's own nickname, avatar and profile and the server-side group list. Reads use the
 * locally held Smack Roster, and buildRosterItem turns each RosterEntry into a RosterItem;
 * getAllRosterItem and getRosterItem keep only both-way entries whose device type is non-zero.
 * init hooks a roster listener and a packet listener that relay roster changes to the registered
 * RosterItemsListeners, and finalize detaches them. The edit methods compare the request with the
 * current entry and send a packet only when something differs.
 */
package net.alnetro.linkus.sdk.manager;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;

import net.alnetro.linkus.sdk.LinkusException;
import net.alnetro.linkus.sdk.bean.RosterItem;
import net.alnetro.linkus.sdk.bean.UserInfo;
import net.alnetro.linkus.sdk.http.HttpManager;
import net.alnetro.linkus.sdk.http.HttpManagerImpl;
import net.alnetro.linkus.sdk.http.RequestParameters;
import net.alnetro.linkus.sdk.listener.RosterItemsListener;
import net.alnetro.linkus.sdk.listener.util.ListenerList;

import org.apache.http.entity.ByteArrayEntity;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.RosterGroup;
import org.jivesoftware.smack.RosterListener;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.RosterPacket;
import org.jivesoftware.smack.util.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 管理服务器端的联系人信息
 */
public final class RosterManager {

	/**
	 * 获取该连接的LID，格式如用户名@服务器名（不带资源）
	 * 
	 * @return LID
	 * @throws LinkusException
	 */
	public final String getLID() throws LinkusException {
		// getUser gives the full address with its resource, so "alice@host/phone" comes back as
		// "alice@host".
		return parseBareLID(ConnectionManager.getAuthenticatedConnection().getUser());
	}
	
	/**
	 * 将LID全程格式解析为不带资源的LID格式，如用户名@服务器名/资源解析成用户名@服务器名
	 * 
	 * @param fullLID
	 * @return 不带资源的LID
	 */
	public static String parseBareLID(String fullLID) {
		// Smack's parseBareAddress cuts at the first '/', so an address without a resource is
		// returned as it is.
		return StringUtils.parseBareAddress(fullLID);
	}
	
	/**
	 * 将LID全程格式解析为UID格式，即用户名格式
	 * 
	 * @param LID
	 * @return UID
	 */
	public static String parseUID(String LID) {
		// Keeps only the part before '@', e.g. "alice@host/phone" gives "alice"; updateAvatar uses
		// this form as device_id.
		return StringUtils.parseName(LID);
	}
	
	/**
	 * 获取服务器名
	 * 
	 * @return 服务器名
	 */
	public static String getServiceName() throws LinkusException {
		// Unlike init and the read methods, which use the raw connection, this goes through
		// getAuthenticatedConnection.
		return ConnectionManager.getAuthenticatedConnection().getServiceName();
	}
	
	/**
	 * Must run before any listener callbacks are expected; both hooks are on the connection
	 * ConnectionManager returns at this moment, so a later connection would need init again.
	 */
	public final void init() {
		ConnectionManager.getRawConnection().getRoster().addRosterListener(rosterListener);
		
		// The filter passes only RosterPacket instances, which is what lets processPacket cast
		// without a check.
		PacketTypeFilter xmppPacketFilter = new PacketTypeFilter(RosterPacket.class);
		ConnectionManager.getRawConnection().addPacketListener(packetListener, xmppPacketFilter);
	}
	
	@Override
	protected final void finalize() throws Throwable {
		// Runs at garbage collection and detaches from whatever raw connection ConnectionManager
		// returns then, which may differ from the one init used.
		ConnectionManager.getRawConnection().getRoster().removeRosterListener(rosterListener);
		ConnectionManager.getRawConnection().removePacketListener(packetListener);
		
		super.finalize();
	}

	/**
	 * 获取设备类型不为0且双向订阅（both）的所有联系人
	 * 
	 * @return RosterItem组成的ArrayList
	 */
	public final ArrayList<RosterItem> getAllRosterItem() {
		// Reads the client-side roster only; no request goes to the server.
		Roster roster = ConnectionManager.getRawConnection().getRoster();
		Collection<RosterEntry> entries = roster.getEntries();
		
		ArrayList<RosterItem> result = new ArrayList<RosterItem>();
		for (RosterEntry rosterEntry : entries) {
			// Entries whose device type is 0, or whose subscription is not both, are skipped;
			// getRosterItem applies the same filter, so both methods expose the same set of
			// contacts.
			if (rosterEntry.getDevicetype() == 0 || rosterEntry.getType() != RosterPacket.ItemType.both)
				continue;
			
			// Presence fields come from the roster's cached presence for that contact.
			RosterItem rosterItem = buildRosterItem(roster, rosterEntry);
			
			result.add(rosterItem);
		}
		
		return result;
	}
	
	/**
	 * 更新头像
	 * 
	 * @param bitmap 头像
	 * @return 新头像的URL
	 */
	public final String updateAvatar(Context context, Bitmap bitmap) throws LinkusException {
		// A null bitmap returns null without any request.
		if (bitmap != null) {
			// scaleBitmap returns a 128x128 copy, or the caller's bitmap itself when it is already
			// that size; compressBitmap recycles only a copy, and the caller's bitmap is left as it was.
			final Bitmap bm = scaleBitmap(bitmap);
			try{
				// The PNG bytes are the raw POST body; the second argument asks for a recycle only
				// when scaling produced a new bitmap.
				final ByteArrayEntity entity = new ByteArrayEntity(compressBitmap(bm, bm != bitmap));
				RequestParameters parameters = HttpManagerImpl.getBaseParamter();
				parameters.add("user_name", ManagerFactory.getConnectionManager().getUid());
				
				// Uploads to the vcard/upload endpoint, identifying the account by the uid from
				// the connection manager.
				String result = HttpManagerImpl.getInstance().openUrl(vcardUrl + "upload", "POST", parameters, entity, null);
				JSONObject json = new JSONObject(result);
				// optString yields an empty string when avatar_url is missing, and that is what
				// fillUrl then receives; unparsable JSON becomes parse_err with the cause
				// attached.
				return HttpManagerImpl.fillUrl(json.optString("avatar_url"));
			} catch (JSONException ex) {
				throw new LinkusException(LinkusException.parse_err, ex);
			}
		} else {
			return null;
		}
	}
	
	/**
	 * 更新联系人头像
	 * 
	 * @param LID 联系人的LID
	 * @param bitmap 头像
	 * @return 新头像的URL
	 */
	public final String updateAvatar(Context context, String LID, Bitmap bitmap) throws LinkusException {
		// A null or empty LID or a null bitmap returns null and sends nothing.
		if (LID != null && LID.length() != 0 && bitmap != null) {
			final Bitmap bm = scaleBitmap(bitmap);
			try{
				final ByteArrayEntity entity = new ByteArrayEntity(compressBitmap(bm, bm != bitmap));
				RequestParameters parameters = HttpManagerImpl.getBaseParamter();
				parameters.add("user_name", ManagerFactory.getConnectionManager().getUid());
				// The device is named by the user part of its LID, e.g. "cam01@host" gives
				// "cam01".
				parameters.add("device_id", parseUID(LID));
				
				// Uses the avatar_device endpoint on BASE_URL instead of vcardUrl.
				String result = HttpManagerImpl.getInstance().openUrl(HttpManagerImpl.BASE_URL + "/avatar_device/upload", "POST", parameters, entity, null);
				JSONObject json = new JSONObject(result);
				return HttpManagerImpl.fillUrl(json.optString("avatar_url"));
			} catch (JSONException ex) {
				throw new LinkusException(LinkusException.parse_err, ex);
			}
		} else {
			return null;
		}
	}
	
	/**
	 * 更新用户昵称
	 * 
	 * @param name 昵称
	 */
	public final void updateName(String name) throws LinkusException {
		// A null name sends an empty nick_name; any other name goes as Base64 of its UTF-8 bytes,
		// the form getUserInfo decodes.
		String nickname = "";
		if (name != null)
			nickname = StringUtils.encodeBase64UTF8(name);
		// Plain concatenation is enough for the nickname because Base64 output contains no quotes
		// or backslashes.
		String json = "{\"user_name\":\"" + ManagerFactory.getConnectionManager().getUid() + "\", " +
						"\"nick_name\":\"" + nickname + "\"}";
		HttpManagerImpl.getInstance().postJson(vcardUrl + "setNickName", HttpManagerImpl.getBaseParamter(), json);
	}
	
	/**
	 * 更新联系人昵称
	 * 
	 * @param LID 联系人LID
	 * @param name 昵称
	 */
	public final void updateName(String LID, String name) throws LinkusException {
		// Needs an authenticated connection, and the contact must already be in the local roster.
		Roster roster = ConnectionManager.getAuthenticatedConnection().getRoster();
		RosterEntry rosterEntry = roster.getEntry(LID);
		// A request is sent when the name differs from the entry's, or when name is null; a null
		// name sends an item with no name.
		if (rosterEntry != null && (name == null || !name.equals(rosterEntry.getName()))) {
			RosterPacket rosterPacket = new RosterPacket();
			rosterPacket.setType(IQ.Type.SET);
			rosterPacket.addRosterItem(new RosterPacket.Item(LID, name));
			// The local entry is not edited here; the rename reaches listeners through
			// entriesUpdated once the server pushes the change back.
			ConnectionManager.sendPacketForResponse(rosterPacket);
		}
	}
	
	/**
	 * 查询用户的信息
	 * 
	 * @return 用户信息
	 */
	public final UserInfo getUserInfo() throws LinkusException {
		// Posts to vcard/get with the uid as the only field.
		String json = "{\"user_name\":\"" + ManagerFactory.getConnectionManager().getUid() + "\"}";
		String result = HttpManagerImpl.getInstance().postJson(vcardUrl + "get", HttpManagerImpl.getBaseParamter(), json);
		
		try {
			UserInfo userInfo = new UserInfo();
			JSONObject jsonObject = new JSONObject(result);
			// A missing avatar_url reaches fillUrl as an empty string, not null.
			userInfo.avatarUrl = HttpManagerImpl.fillUrl(jsonObject.optString("avatar_url"));
			userInfo.mobile = jsonObject.optString("mobile");
			String nickname = jsonObject.optString("nick_name");
			// optString falls back to an empty string, so this branch runs even when nick_name is
			// absent; a decode failure becomes parse_err without its cause.
			if (nickname != null) {
				try {
					userInfo.nickname = StringUtils.decodeBase64UTF8(nickname);
				} catch (Exception e) {
					throw new LinkusException(LinkusException.parse_err);
				}
			}
			
			return userInfo;
		} catch (JSONException e) {
			e.printStackTrace();
			// Prints the JSON error and throws parse_err without attaching it as the cause.
			throw new LinkusException(LinkusException.parse_err);
		}
	}
	
	/**
	 * 获取某个联系人信息
	 * 
	 * @param LID 联系人的LID
	 * @return 该联系人信息
	 */
	public final RosterItem getRosterItem(String LID) {
		// Looks up the raw connection's roster, so no authentication check is made.
		Roster roster = ConnectionManager.getRawConnection().getRoster();
		RosterEntry rosterEntry = roster.getEntry(LID);
		// Returns null, not a partial item, when the entry is missing, has device type 0 or is not a
		// both subscription; the roster callbacks rely on this null to drop such contacts.
		if (rosterEntry != null && rosterEntry.getDevicetype() != 0 && rosterEntry.getType() == RosterPacket.ItemType.both) {
			return buildRosterItem(roster, rosterEntry);
		} else
			return null;
	}
	
	/**
	 * 删除某个联系人
	 * 
	 * @param LID 联系人LID
	 */
	public final void removeRoster(String LID) throws LinkusException {
		// A LID not in the roster is a silent no-op.
		if (ConnectionManager.getAuthenticatedConnection().getRoster().getEntry(LID) != null) {
			RosterPacket rosterPacket = new RosterPacket();
			rosterPacket.setType(IQ.Type.SET);
			RosterEntry entry = ConnectionManager.getAuthenticatedConnection().getRoster().getEntry(LID);
			// The item starts as a copy of the entry's user, name, type, status and groups.
			RosterPacket.Item rosterItem = new RosterPacket.Item(entry.getUser(), entry.getName());
			
			rosterItem.setItemType(entry.getType());
			rosterItem.setItemStatus(entry.getStatus());
			// The entry's device type and auth level are copied onto the item before the remove is sent.
			rosterItem.setDevicetype(entry.getDevicetype());
			rosterItem.setAuth(entry.getAuth());
			for (RosterGroup group : entry.getGroups()) {
				rosterItem.addGroupName(group.getName());
			}
			
			// Replaces the type copied from the entry; remove is the type that asks the server to
			// delete the contact.
			rosterItem.setItemType(RosterPacket.ItemType.remove);
			rosterPacket.addRosterItem(rosterItem);
			
			// The deletion reaches listeners later through entriesDeleted when the server's push
			// arrives.
			ConnectionManager.sendPacketForResponse(rosterPacket);
		}
	}
	
	/**
	 * 更新某个联系人的分组、名称等信息，均以rosterItem信息对该联系人更新
	 * 
	 * @param rosterItem 联系人信息
	 */
	public final void updateRoster(RosterItem rosterItem) throws LinkusException {
		// A null item or a LID not in the roster returns without sending anything.
		if (rosterItem == null)
			return;
		
		RosterEntry rosterEntry = ConnectionManager.getAuthenticatedConnection().getRoster().getEntry(rosterItem.LID);
		if (rosterEntry == null)
			return;
		
		// Current groups, used to find which requested groups are new.
		RosterItem rosterItemOld = buildRosterItem(ConnectionManager.getAuthenticatedConnection().getRoster(), rosterEntry);
		
		RosterPacket rosterPacket = new RosterPacket();
		rosterPacket.setType(IQ.Type.SET);
		// The item starts with a null name and gets only the fields that differ.
		RosterPacket.Item userRosterItem = new RosterPacket.Item(rosterItem.LID, null);
		
		boolean needSend = false;
		if (rosterItem.name != null && !rosterItem.name.equals(rosterEntry.getName())) {
			userRosterItem.setName(rosterItem.name);
			needSend = true;
		}
		
		// Only groups the entry lacks are added; e.g. current {A} and requested {A, B} gives an
		// item carrying only B.
		for (String name : rosterItem.groupNames) {
			if (!rosterItemOld.groupNames.contains(name)) {
				userRosterItem.addGroupName(name);
				needSend = true;
			}
		}
		
		// When neither the name nor any group differs, no packet is sent.
		if (needSend) {
			rosterPacket.addRosterItem(userRosterItem);
			ConnectionManager.sendPacketForResponse(rosterPacket);
		}
	}
	
	/**
	 * 批量更新联系人信息
	 * 
	 * @param rosterItems 联系人信息
	 */
	public final void updateRosters(ArrayList<RosterItem> rosterItems) throws LinkusException {
		// A null or empty list returns at once.
		if (rosterItems == null || rosterItems.size() == 0)
			return;
		
		RosterPacket rosterPacket = new RosterPacket();
		rosterPacket.setType(IQ.Type.SET);
		
		boolean needSend = false;
		for (RosterItem rosterItem : rosterItems) {
			// Items whose LID is not in the roster are skipped instead of ending the batch.
			RosterEntry rosterEntry = ConnectionManager.getAuthenticatedConnection().getRoster().getEntry(rosterItem.LID);
			if (rosterEntry == null)
				continue;
			
			// Each entry is compared with its own current groups, as in updateRoster.
			RosterItem rosterItemOld = buildRosterItem(ConnectionManager.getAuthenticatedConnection().getRoster(), rosterEntry);
			
			RosterPacket.Item userRosterItem = new RosterPacket.Item(rosterItem.LID, null);
			boolean changed = false;
			
			if (rosterItem.name != null && !rosterItem.name.equals(rosterEntry.getName())) {
				userRosterItem.setName(rosterItem.name);
				changed = true;
			}
			
			for (String name : rosterItem.groupNames) {
				if (!rosterItemOld.groupNames.contains(name)) {
					userRosterItem.addGroupName(name);
					changed = true;
				}
			}
			
			// Only a changed entry joins the batch: an item sent with no name and no groups would
			// replace the contact's own. The single packet is sent if at least one item changed.
			if (changed) {
				rosterPacket.addRosterItem(userRosterItem);
				needSend = true;
			}
		}
		
		if (needSend)
			ConnectionManager.sendPacketForResponse(rosterPacket);
	}
	
	/**
	 * 改变某个联系人的分组
	 * 
	 * @param LID 联系人LID
	 * @param new_group 新分组名称
	 */
	public final void moveGroupItem(String LID, String new_group) throws LinkusException {
		// A null or empty group name is ignored.
		if (new_group == null || new_group.length() == 0)
			return;
		
		RosterEntry rosterEntry = ConnectionManager.getAuthenticatedConnection().getRoster().getEntry(LID);
		if (rosterEntry == null)
			return;
		
		RosterItem rosterItemOld = buildRosterItem(ConnectionManager.getAuthenticatedConnection().getRoster(), rosterEntry);
		
		RosterPacket rosterPacket = new RosterPacket();
		rosterPacket.setType(IQ.Type.SET);
		RosterPacket.Item userRosterItem = new RosterPacket.Item(LID, null);
		
		boolean needSend = false;
		// If the contact is already in new_group nothing is sent; otherwise the item carries
		// new_group as its only group.
		if (!rosterItemOld.groupNames.contains(new_group)) {
			userRosterItem.addGroupName(new_group);
			needSend = true;
		}
		
		if (needSend) {
			rosterPacket.addRosterItem(userRosterItem);
			ConnectionManager.sendPacketForResponse(rosterPacket);
		}
	}
	
	/**
	 * 获取该账号的所有分组
	 * 
	 * @return 分组名组成的HashSet
	 */
	public final HashSet<String> listGroupItem() throws LinkusException {
		// Posts to roster_group/list with the uid.
		RequestParameters parameters = HttpManagerImpl.getBaseParamter();
		String json = "{\"user_name\":\"" + ManagerFactory.getConnectionManager().getUid() + "\"}";
		String result = HttpManagerImpl.getInstance().postJson(groupUrl + "list", parameters, json);
		
		HashSet<String> resultList = new HashSet<String>();
		try {
			// The reply must be a JSON array of objects, each with group_name; a missing key
			// raises parse_err. The HashSet drops duplicate names.
			JSONArray jsonArray = new JSONArray(result);
			for (int i = 0; i < jsonArray.length(); i++)
				resultList.add(jsonArray.getJSONObject(i).getString("group_name"));
		} catch (JSONException e) {
			throw new LinkusException(LinkusException.parse_err, e);
		}
		
		return resultList;
	}
	
	/**
	 * 新增分组
	 * 
	 * @param groupName 新分组名
	 */
	public final void addGroupItem(String groupName) throws LinkusException {
		RequestParameters parameters = HttpManagerImpl.getBaseParamter();
		// JSONObject.quote escapes the group name and adds its surrounding quotes.
		String json = "{\"user_name\":\"" + ManagerFactory.getConnectionManager().getUid() + "\", \"group_name\":" + JSONObject.quote(groupName) + "}";
		HttpManagerImpl.getInstance().postJson(groupUrl + "add", parameters, json);
	}
	
	/**
	 * 删除分组
	 * 
	 * @param groupName 被删除的分组名
	 */
	public final void deleteGroupItem(String groupName) throws LinkusException {
		RequestParameters parameters = HttpManagerImpl.getBaseParamter();
		String json = "{\"user_name\":\"" + ManagerFactory.getConnectionManager().getUid() + "\", \"group_name\":" + JSONObject.quote(groupName) + "}";
		HttpManagerImpl.getInstance().postJson(groupUrl + "del", parameters, json);
	}
	
	/**
	 * 修改分组名称
	 * 
	 * @param oldGroupName 旧分组名
	 * @param newGroupName 新分组名
	 */
	public final void modifyGroupItem(String oldGroupName, String newGroupName) throws LinkusException {
		RequestParameters parameters = HttpManagerImpl.getBaseParamter();
		// Building with JSONObject escapes all three values; a put failure becomes parse_err with
		// the cause.
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("user_name", ManagerFactory.getConnectionManager().getUid());
			jsonObject.put("old_group_name", oldGroupName);
			jsonObject.put("new_group_name", newGroupName);
			HttpManagerImpl.getInstance().postJson(groupUrl + "modify", parameters, jsonObject.toString());
		} catch (JSONException e) {
			throw new LinkusException(LinkusException.parse_err, e);
		}
	}
	
	/**
	 * 添加联系人信息监听器
	 * 
	 * @param listener RosterItemsListener
	 */
	public final void addRosterItemsListener(RosterItemsListener listener) {
		// Callbacks from packetListener and rosterListener go to every listener added here.
		rosterItemsListeners.add(listener);
	}
	
	/**
	 * 删除联系人信息监听器
	 * 
	 * @param listener 待删除RosterItemsListener
	 */
	public final void removeRosterItemsListener(RosterItemsListener listener) {
		rosterItemsListeners.remove(listener);
	}
	
	/**
	 * 清除联系人信息的缓存
	 */
	public final void clearRosterItemCache() {
		// Acts on the raw connection's roster, the same one the read methods use.
		ConnectionManager.getRawConnection().getRoster().clearCache();
	}
	
	/**
	 * Handles roster packets carrying no items by sending every listener rosterItemAdded with an
	 * empty list; packets with items are left to rosterListener.
	 */
	private PacketListener packetListener = new PacketListener() {
		@Override
		public final void processPacket(Packet packet) {
			RosterPacket rosterPacket = (RosterPacket) packet;
			if (rosterPacket.getRosterItemCount() == 0) {
				ArrayList<RosterItem> rosterItems = new ArrayList<RosterItem>();
				
				// The loop bound is the list size taken once before the loop starts.
				int size = rosterItemsListeners.size();
				for (int i = 0; i < size; i++)
					rosterItemsListeners.get(i).rosterItemAdded(rosterItems);
			}
		}
	};
	
	private RosterListener rosterListener = new RosterListener() {
		@Override
		public final void presenceChanged(Presence presence) {
			// Presence comes from a full address, so it is reduced to the bare LID first; contacts
			// that getRosterItem filters out produce no callback.
			final RosterItem rosterItem = getRosterItem(parseBareLID(presence.getFrom()));
			if (rosterItem != null) {
				// Overwrites the cached presence with this packet's values, e.g. type "available"
				// and its status text.
				rosterItem.presenceType = presence.getType().name();
				rosterItem.presenceStatus = presence.getStatus();
				
				int size = rosterItemsListeners.size();
				for (int i = 0; i < size; i++) {
					rosterItemsListeners.get(i).presenceChange(rosterItem);
				}
			}
		}
		
		@Override
		public final void entriesUpdated(Collection<String> addresses) {
			// Filtered-out addresses are dropped, but listeners are still called even if the list
			// ends up empty.
			final ArrayList<RosterItem> rosterItems = new ArrayList<RosterItem>();
			
			for (String lid : addresses) {
				RosterItem rosterItem = getRosterItem(lid);
				if (rosterItem != null)
					rosterItems.add(rosterItem);
			}
			
			int size = rosterItemsListeners.size();
			for (int i = 0; i < size; i++) {
				rosterItemsListeners.get(i).rosterItemUpdated(rosterItems);
			}
		}
		
		@Override
		public final void entriesDeleted(Collection<String> addresses) {
			final ArrayList<RosterItem> rosterItems = new ArrayList<RosterItem>();
			
			for (String lid : addresses) {
				// The entry is gone from the roster by now, so each item carries only its LID and
				// skips the device-type and subscription filter.
				RosterItem rosterItem = new RosterItem(lid);
				rosterItems.add(rosterItem);
			}
			
			int size = rosterItemsListeners.size();
			for (int i = 0; i < size; i++)
				rosterItemsListeners.get(i).rosterItemRemoved(rosterItems);
		}
		
		@Override
		public final void entriesAdded(Collection<String> addresses) {
			// Same filtering as entriesUpdated: a new contact without a both subscription or with
			// device type 0 is not reported.
			final ArrayList<RosterItem> rosterItems = new ArrayList<RosterItem>();
			
			for (String lid : addresses) {
				RosterItem rosterItem = getRosterItem(lid);
				if (rosterItem != null)
					rosterItems.add(rosterItem);
			}
			
			int size = rosterItemsListeners.size();
			for (int i = 0; i < size; i++)
				rosterItemsListeners.get(i).rosterItemAdded(rosterItems);
		}
	};
	
	// 从RosterEntry中初始化一个RosterItem
	private static RosterItem buildRosterItem(Roster roster, RosterEntry rosterEntry) {
		// The LID is stored in bare form even if the entry's user includes a resource.
		RosterItem rosterItem = new RosterItem(parseBareLID(rosterEntry.getUser()));

		for (RosterGroup group : rosterEntry.getGroups()) {
			rosterItem.addGroupName(group.getName());
		}
		
		// Avatar paths from the entry pass through fillUrl, as the HTTP replies do.
		rosterItem.avatarUrl = HttpManagerImpl.fillUrl(rosterEntry.getAvatar());
		rosterItem.devicetype = rosterEntry.getDevicetype();
		// getAuth() may be null; auth is left unset in that case.
		if (rosterEntry.getAuth() != null)
			rosterItem.auth = rosterEntry.getAuth().getValue();
		rosterItem.name = rosterEntry.getName();
		// The enum name, e.g. "both", is stored; getType must not be null here.
		rosterItem.itemType = rosterEntry.getType().name();
		if (rosterEntry.getStatus() != null) {
			rosterItem.itemStatus = rosterEntry.getStatus().toString();
		}
		
		// Presence is looked up by the entry's user address in the roster's cache.
		Presence presence = roster.getPresence(rosterEntry.getUser());
		if (presence != null) {
			rosterItem.presenceType = presence.getType().name();
			rosterItem.presenceStatus = presence.getStatus();
		}
		
		return rosterItem;
	}
	
	// 缩放为128x128
	private static Bitmap scaleBitmap(Bitmap src) {
		// The ratio is not kept: a 256x128 image is squeezed to 128x128. The true flag turns on
		// filtering.
		return Bitmap.createScaledBitmap(src, 128, 128, true);
	}
	
	// 压缩为PNG字节，并回收该图像
	private static byte[] compressBitmap(Bitmap bitmap, boolean recycle) {
		final ByteArrayOutputStream stream = new ByteArrayOutputStream();
		// PNG is lossless, so Android ignores the quality value of 100 here.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
		// Recycled right after compress when asked, so callers must not use it afterwards.
		if (recycle)
			bitmap.recycle();

		// The bytes are copied out before close; closing a ByteArrayOutputStream has no effect.
		final byte[] out = stream.toByteArray();
		try {
			stream.close();
		} catch (final Exception e) {
			e.printStackTrace();
		}
		
		return out;
	}
	
	// 联系人信息监听器
	private ListenerList<RosterItemsListener> rosterItemsListeners = new ListenerList<RosterItemsListener>();
	
	/**
	 * Group endpoints are built by appending the action, e.g. groupUrl + "list".
	 */
	private static final String groupUrl = HttpManager.BASE_URL + "/roster_group/";
	/**
	 * vcard endpoints are built the same way, e.g. vcardUrl + "get" or "upload".
	 */
	private static final String vcardUrl = HttpManager.BASE_URL + "/vcard/";
}
