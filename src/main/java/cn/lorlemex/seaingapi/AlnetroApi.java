/*
 * Wraps the device SDK and the account web service for the app. SDK login and Wi-Fi onboarding run
 * on background AsyncTasks, while account calls build JSON bodies and hand them to NetApi. It also
 * keeps two process-wide caches, the filtered device list and the timer lists keyed by LID. The
 * getters fill these on demand, and the roster callbacks merge into them by matching LID. Device
 * list changes are announced with a DeviceListChangeEvent on the default EventBus, except in
 * getDeviceByLID, replaceDevice, onPresenceChange and resetLocalData, which post nothing.
 */
package cn.lorlemex.seaingapi;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Base64;

import cn.lorlemex.powerstrip.R;
import cn.lorlemex.powerstrip.event.DeviceListChangeEvent;
import cn.lorlemex.powerstrip.model.TimerTask;
import cn.lorlemex.powerstrip.model.TimerTaskLocal;
import cn.lorlemex.utils.DES;
import cn.lorlemex.utils.MD5;
import cn.lorlemex.utils.ResUtil;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.alnetro.linkus.sdk.LinkusException;
import net.alnetro.linkus.sdk.bean.RosterItem;
import net.alnetro.linkus.sdk.cwmprpc.CwmprpcIQ;
import net.alnetro.linkus.sdk.cwmprpc.GetParameterValues;
import net.alnetro.linkus.sdk.cwmprpc.GetParameterValuesResponse;
import net.alnetro.linkus.sdk.http.HttpManagerImpl;
import net.alnetro.linkus.sdk.manager.DeviceManager;
import net.alnetro.linkus.sdk.manager.ManagerFactory;

import org.jivesoftware.smack.packet.IQ;
import org.json.JSONException;
import org.json.JSONObject;

public class AlnetroApi {
	/**
	 * Only roster items whose devicetype equals this value are kept when getDevicesList refreshes
	 * the cache.
	 */
	private static final int TYPE_DEVICE_XIAOMENG = 4006;
	/**
	 * A scan result counts as this kind of device only when its SSID begins with this prefix,
	 * compared case-sensitively.
	 */
	public static final String SSID_PREFIX = "Alnetro_";
	public static final String ApiHost = HttpManagerImpl.BASE_URL;
	/**
	 * Key passed to DES.encrypt for the mobile number in the two SMS requests.
	 */
	private static final String DES_SECRET = "YOUR_DES_SECRET";
	public static final String FLAG_SUCCESS_RESPONSE = "Success";
	
	/**
	 * Shared device cache, which can be null after a refresh that finds no roster items;
	 * getDevicesList hands out this same object, so callers see later in-place edits.
	 */
	public static List<RosterItem> deviceList = new ArrayList<RosterItem>();
	/**
	 * Cached timer lists per device LID, filled by getTimerListByLID and emptied by
	 * resetLocalData.
	 */
	public static Map<String, List<TimerTaskLocal>> timerTaskLocalMap = new HashMap<String, List<TimerTaskLocal>>();
	
	/**
	 * 插座登录
	 * @param acc
	 * @param psd
	 */
	public static void login(String acc, String psd) {
		// The SDK login runs off the calling thread; nothing is returned to the caller and a
		// LinkusException is only printed.
		AsyncTask<String, Void, Object> task = new AsyncTask<String, Void, Object>() {

			@Override
			protected Object doInBackground(String... params) {
				// The credentials arrive as varargs from execute, so account and password must be
				// passed in that order.
				if (params.length == 2) {
					try {
						ManagerFactory.getConnectionManager().login(params[0], params[1]);
					} catch (LinkusException e) {
						e.printStackTrace();
					}
				}
				return null;
			}
			
		};
		task.execute(acc, psd);
	}
	
	/**
	 * 一键配置
	 * @param ssid
	 * @param psd
	 * @param qid
	 * @param bssid
	 */
	public static void startOnBoarding(Context context, String ssid,
			String psd, String qid, String bssid) {
		// Arguments travel through execute as an Object array and are cast back by position, so
		// the order given to execute must match the casts below.
		AsyncTask<Object, Void, Object> task = new AsyncTask<Object, Void, Object>() {
			@Override
			protected Object doInBackground(Object... params) {
				if (params.length == 5) {
					Context c = (Context) params[0];
					String ssid = (String) params[1];
					String psd = (String) params[2];
					String qid = (String) params[3];
					String bssid = (String) params[4];
					try {
						ManagerFactory.getDeviceManager().startOnBoarding(c,
								ssid, psd, qid, bssid);
					} catch (Exception e) {
					}
				}
				return null;
			}

		};
		task.execute(context, ssid, psd, qid, bssid);
	}

	/**
	 * 直连配置
	 * 
	 * @param ssid
	 * @param psd
	 * @param bssid
	 * @param ipSsw
	 */
	public static void startDirectOnBoarding(Context context, String ssid,
			String psd, String bssid, String ipSsw) {
		// Same positional packing as startOnBoarding, but here the fourth and fifth slots are
		// bssid and ipSsw.
		AsyncTask<Object, Void, Object> task = new AsyncTask<Object, Void, Object>() {
			@Override
			protected Object doInBackground(Object... params) {
				if (params.length == 5) {
					Context c = (Context) params[0];
					String ssid = (String) params[1];
					String psd = (String) params[2];
					String bssid = (String) params[3];
					String ipSsw = (String) params[4];
					try {
						ManagerFactory.getDeviceManager()
								.startDirectOnBoarding(c, ssid, psd, bssid,
										ipSsw);
					} catch (Exception e) {
					}
				}
				return null;
			}

		};
		task.execute(context, ssid, psd, bssid, ipSsw);
	}
	
	/**
	 * 短信注册
	 * @param mobile
	 * @param responseListener
	 */
	public static void registerSms(String mobile, ResponseListener<JSONObject> responseListener) {
		JSONObject param = new JSONObject();
		// The mobile number is DES-encrypted with DES_SECRET and then Base64 encoded before
		// sending, whereas register and resetPwd send it as given.
		byte[] encryptMobile = DES.encrypt(mobile.getBytes(), DES_SECRET);
		try {
			param.put("mobile", Base64.encodeToString(encryptMobile, Base64.DEFAULT));
			NetApi.requestApi("/user/register_sms", param, responseListener);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 注册
	 * @param smsCode
	 * @param password
	 * @param rePassword
	 * @param mobile
	 * @param responseListener
	 */
	public static void register(String smsCode, String password, String rePassword, String mobile, ResponseListener<JSONObject> responseListener) {
		JSONObject param = new JSONObject();
		try {
			param.put("smscode", smsCode);
			// Both passwords are sent as MD5 hex digests, and the two are not compared here.
			param.put("password", MD5.md5Hex(password));
			param.put("re_password", MD5.md5Hex(rePassword));
			param.put("mobile", mobile);
			NetApi.requestApi("/user/register", param, responseListener);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 重置密码短信
	 * @param mobile
	 * @param responseListener
	 */
	public static void resetPwdSms(String mobile, ResponseListener<JSONObject> responseListener) {
		JSONObject param = new JSONObject();
		// Encoded the same way as in registerSms.
		byte[] encryptMobile = DES.encrypt(mobile.getBytes(), DES_SECRET);
		try {
			param.put("mobile", Base64.encodeToString(encryptMobile, Base64.DEFAULT));
			NetApi.requestApi("/user/resetpwd_sms", param, responseListener);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 重置密码
	 * 
	 * @param smsCode
	 * @param password
	 * @param rePassword
	 * @param mobile
	 * @param responseListener
	 */
	public static void resetPwd(String smsCode, String password,
			String rePassword, String mobile,
			ResponseListener<JSONObject> responseListener) {
		JSONObject param = new JSONObject();
		try {
			param.put("smscode", smsCode);
			// Same body shape as register, posted to the reset endpoint instead.
			param.put("password", MD5.md5Hex(password));
			param.put("re_password", MD5.md5Hex(rePassword));
			param.put("mobile", mobile);
			NetApi.requestApi("/user/reset_pwd", param, responseListener);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 从WIFI列表中，挑选出Seaing设备
	 * @param wifiList
	 * @return
	 */
	public static List<ScanResult> alnetroApList(List<ScanResult> wifiList) {
		// Always returns a new list, which is empty for null input; for example an SSID of
		// Alnetro_01 is kept while Home_AP is dropped.
		List<ScanResult> result = new ArrayList<ScanResult>();
		if (wifiList != null) {
			for (ScanResult sr : wifiList) {
				if (sr.SSID.startsWith(SSID_PREFIX)) {
					result.add(sr);
				}
			}
		}
		return result;
	}
	
	/**
	 * 获取所有已绑定的设备
	 * 
	 * @param flush
	 *            是否需要从数据源刷新
	 */
	public static List<RosterItem> getDevicesList(boolean flush) {
		List<RosterItem> result = null;
		// The cache is reused only when not flushing and it is non-empty; a null or empty cache
		// always triggers a fetch.
		if (!flush && deviceList != null && deviceList.size() != 0) {
			result = deviceList;
		} else {
			ArrayList<RosterItem> rosterItems = ManagerFactory
					.getRosterManager().getAllRosterItem();
			// An empty roster sets the cache to null and the method returns null, whereas a roster
			// with no matching device type leaves an empty list in both.
			if (rosterItems != null && rosterItems.size() > 0) {
				result = new ArrayList<RosterItem>();
				for (RosterItem rosterItem : rosterItems) {
					if (rosterItem.devicetype == TYPE_DEVICE_XIAOMENG) {
						if(TextUtils.isEmpty(rosterItem.name)){
							// Unnamed devices get the default name from resources, written into
							// the roster item itself.
							rosterItem.name=ResUtil.getString(R.string.device_name_def);
						}
						result.add(rosterItem);
					}
				}
				deviceList = result;
			} else {
				deviceList = null;
			}
			// Posted on every refresh, including when the cache became null.
			EventBus.getDefault().post(new DeviceListChangeEvent(deviceList));
		}

		return result;
	}

	/**
	 * 获取设备的定时器列表
	 * 
	 * @param LID
	 * @param needRequest
	 *            是否需要从服务器拉取最新数据
	 * @return
	 */
	public static List<TimerTaskLocal> getTimerListByLID(String LID, boolean needRequest) throws LinkusException {
		List<TimerTaskLocal> localTimerTaskList = null;
		// A null or empty LID skips both the cache and the network and returns null.
		if (!TextUtils.isEmpty(LID)) {
			//优先获取本地缓存的数据
			if (!needRequest && timerTaskLocalMap != null) {
				localTimerTaskList = timerTaskLocalMap.get(LID);
				// An empty cached list counts as a miss, so the code falls through to the server
				// request.
				if (localTimerTaskList != null && localTimerTaskList.size() != 0) {
					for (TimerTaskLocal timerTaskLocal : localTimerTaskList) {
						// Each cache hit recomputes every timer's next execution time before the
						// list is returned.
						timerTaskLocal.nextExtTimeSecond = timerTaskLocal.getNextExecuteTimeSeconds();
					}
					return localTimerTaskList;
				}
				//本地数据是空的，继续去拉取服务器数据
			}
			
			// The query is addressed from this user's LID to the device's LID and asks only for
			// the Device.DeviceInfo.Timer parameter.
			CwmprpcIQ request = DeviceManager.createCwmprpcIQ(ManagerFactory.getRosterManager().getLID(), LID, IQ.Type.GET);
			GetParameterValues getParameter = new GetParameterValues();
			getParameter.addParamter("Device.DeviceInfo.Timer");
			request.getParameterValues = getParameter;
			CwmprpcIQ response = ManagerFactory.getDeviceManager().sendCwmprpcIQForResponse(request, null);
			GetParameterValuesResponse gpvResponse = null;
			if (response != null) {
				gpvResponse = response.getParameterValuesResponse;
			}
			// Without a response or parameter list, the result stays whatever the cache lookup
			// gave, null or an empty list, and nothing is cached.
			if (gpvResponse != null && gpvResponse.parameterList != null) {
				String timerStr = gpvResponse.getParameter("Device.DeviceInfo.Timer");
				localTimerTaskList = TimerTask.parseTimerLocalList(timerStr);
				// Any non-null parse result, even an empty one, replaces the cached entry for this
				// LID.
				if (localTimerTaskList != null) {
					//获取到正确的数据，缓存起来
					if (timerTaskLocalMap == null) {
						timerTaskLocalMap = new HashMap<String, List<TimerTaskLocal>>();
					}
					timerTaskLocalMap.put(LID, localTimerTaskList);
				}
			}
		}
		return localTimerTaskList;
	}
	
	/**
	 * 获取用户本地数据池中的设备列表中获取设备信息
	 * @param LID
	 * @param flush 是否需要再次到服务器拉取设备列表，刷新后再获取
	 * @return
	 */
	public static RosterItem getDeviceByLID(String LID, boolean flush) {
		RosterItem targetItem = null;
		if (!TextUtils.isEmpty(LID)) {
			// With flush false the cache is searched by LID first; a miss, or flush true, goes to
			// the roster manager.
			if (!flush && deviceList != null && deviceList.size() > 0) {
				for (RosterItem deviceItem : deviceList) {
					if (LID.equals(deviceItem.LID)) {
						targetItem = deviceItem;
						break;
					}
				}
			}
			// 本地没有找到时，再到数据源获取
			if (targetItem == null) {
				RosterItem rosterItem = ManagerFactory.getRosterManager().getRosterItem(LID);
				if (rosterItem != null) {
					targetItem = rosterItem;
					// A null cache becomes a one-item list and an empty one gets the item
					// appended. A non-empty cache only has an entry with a matching LID replaced,
					// so a device not already cached is returned but not added.
					if (deviceList == null) {
						deviceList = new ArrayList<RosterItem>();
						deviceList.add(rosterItem);
					} else if (deviceList.size() != 0) {
						// The copy only fixes the loop bound; set keeps the size, so indexes taken
						// from the copy stay valid in deviceList.
						List<RosterItem> tmpList = new ArrayList<RosterItem>(deviceList);
						for (int i=0; i < tmpList.size(); i++) {
							RosterItem localRosterItem = tmpList.get(i);
							if (rosterItem.LID.equals(localRosterItem.LID)) {
								targetItem = rosterItem;
								deviceList.set(i, rosterItem);
								break;
							}
						}
					} else {
						deviceList.add(rosterItem);
					}
				} else {
					targetItem = null;
				}
			}
		}
		return targetItem;
	}
	
	/**
	 * 更新本地数据池的内容
	 * @param originDevice
	 * @param targetDevice
	 * @return
	 */
	public static boolean replaceDevice(RosterItem originDevice, RosterItem targetDevice) {
		boolean result = false;
		// Returns false without change if either device is null or the cache is null or empty.
		if (originDevice != null && targetDevice != null && deviceList != null && deviceList.size() != 0) {
			List<RosterItem> tmpList = new ArrayList<RosterItem>(deviceList);
			for (int i=0; i < tmpList.size(); i++) {
				RosterItem localRosterItem = deviceList.get(i);
				// Matching uses originDevice.LID alone, so targetDevice may carry a different LID;
				// only the first match is replaced.
				if (localRosterItem.LID.equals(originDevice.LID)) {
					result = true;
					deviceList.set(i, targetDevice);
					break;
				}
			}
		}
		return result;
	}
	
	/**
	 * Merges updated roster items into the cache by LID. A null or empty cache adopts the passed
	 * list object itself; otherwise each item replaces its match or is appended. Unlike
	 * getDevicesList, items are not filtered by device type or given a default name.
	 */
	public static void onRosterItemUpdated(ArrayList<RosterItem> updatedRosterList) {
		if (updatedRosterList != null && updatedRosterList.size() != 0) {
			if (deviceList == null || deviceList.size() == 0) {
				deviceList = updatedRosterList;
				EventBus.getDefault().post(new DeviceListChangeEvent(deviceList));
			} else {
				for (RosterItem updatedRosterItem : updatedRosterList) {
					boolean found = false;
					// The copy only fixes the loop bound; reads and writes go to deviceList by
					// index.
					List<RosterItem> tmpList = new ArrayList<RosterItem>(deviceList);
					for (int i=0; i < tmpList.size(); i++) {
						RosterItem localRosterItem = deviceList.get(i);
						if (updatedRosterItem.LID.equals(localRosterItem.LID)) {
							deviceList.set(i, updatedRosterItem);
							found = true;
							break;
						}
					}
					if (!found) {
						deviceList.add(updatedRosterItem);
					}
				}
				//DeviceListChange
				EventBus.getDefault().post(new DeviceListChangeEvent(deviceList));
			}
		}
	}

	/**
	 * Removes the first cache entry matching each removed LID and posts an event; when the cache
	 * is null or empty nothing happens, not even an event.
	 */
	public static void onRosterItemRemoved(
			ArrayList<RosterItem> removedRosterList) {
		if (removedRosterList != null && removedRosterList.size() != 0) {
			if (deviceList != null && deviceList.size() != 0) {
				for (RosterItem removedRosterItem : removedRosterList) {
					// Iterating a copy lets deviceList.remove run without a
					// ConcurrentModificationException from this loop.
					List<RosterItem> tmpList = new ArrayList<RosterItem>(deviceList);
					for (RosterItem localRosterItem : tmpList) {
						if (removedRosterItem.LID.equals(localRosterItem.LID)) {
							deviceList.remove(localRosterItem);
							break;
						}
					}
				}
				//DeviceListChange
				EventBus.getDefault().post(new DeviceListChangeEvent(deviceList));
			}
		}
	}

	/**
	 * Handles added items exactly like onRosterItemUpdated, so an already cached LID is replaced
	 * rather than duplicated.
	 */
	public static void onRosterItemAdded(ArrayList<RosterItem> addedRosterList) {
		if (addedRosterList != null && addedRosterList.size() != 0) {
			if (deviceList == null || deviceList.size() == 0) {
				deviceList = addedRosterList;
				EventBus.getDefault().post(new DeviceListChangeEvent(deviceList));
			} else {
				for (RosterItem addedRosterItem : addedRosterList) {
					boolean found = false;
					List<RosterItem> tmpList = new ArrayList<RosterItem>(deviceList);
					for (int i=0; i < tmpList.size(); i++) {
						RosterItem localRosterItem = deviceList.get(i);
						if (addedRosterItem.LID.equals(localRosterItem.LID)) {
							deviceList.set(i, addedRosterItem);
							found = true;
							break;
						}
					}
					if (!found) {
						deviceList.add(addedRosterItem);
					}
				}
				//DeviceListChange
				EventBus.getDefault().post(new DeviceListChangeEvent(deviceList));
			}
		}
	}

	/**
	 * Replaces the cached entry with the same LID, or adds the item when the cache is empty. A
	 * non-empty cache without that LID is left unchanged, and no event is posted.
	 */
	public static void onPresenceChange(RosterItem presenceChangedRoster) {
		if (presenceChangedRoster != null) {
			if (deviceList == null) {
				deviceList = new ArrayList<RosterItem>();
			}
			if (deviceList.size() == 0) {
				deviceList.add(presenceChangedRoster);
			} else {
				List<RosterItem> tmpList = new ArrayList<RosterItem>(deviceList);
				for (int i=0; i < tmpList.size(); i++) {
					RosterItem localRosterItem = deviceList.get(i);
					if (localRosterItem.LID.equals(presenceChangedRoster.LID)) {
						deviceList.set(i, presenceChangedRoster);
					break;
					}
				}
			}
		}
	}
	
	/**
	 * Clears both caches in place, so any list previously returned or posted also becomes empty. A
	 * null cache is replaced with an empty one, so afterwards neither field is null.
	 */
	public static void resetLocalData() {
		if (deviceList != null) {
			deviceList.clear();
		} else {
			deviceList = new ArrayList<RosterItem>();
		}
		if (timerTaskLocalMap != null) {
			timerTaskLocalMap.clear();
		} else {
			timerTaskLocalMap = new HashMap<String, List<TimerTaskLocal>>();
		}
	}
}
