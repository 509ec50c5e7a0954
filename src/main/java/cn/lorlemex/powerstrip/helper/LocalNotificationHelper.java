/*
 * Schedules local push notifications through the application's push agent and remembers their IDs
 * so they can be cancelled later. Per-device timer notification IDs are kept as a string set in
 * the preference instance for NAME_SP_LOCAL_NOTIFICATION, under the key userName+deviceLID. The
 * IDs of the 7-day and 14-day reminders are kept in the default PreferenceManager under their own
 * keys. getInstance must run before any instance method, because it assigns the shared preference
 * field those methods read. Re-adding a device's timers first cancels every ID recorded for that
 * device, then records only the IDs the push agent accepted.
 */
package cn.lorlemex.powerstrip.helper;

import android.content.Context;
import android.text.TextUtils;

import cn.lorlemex.powerstrip.AppApplication;
import cn.lorlemex.powerstrip.R;
import cn.lorlemex.powerstrip.model.TimerTaskLocal;
import cn.lorlemex.utils.LogUtil;
import cn.lorlemex.utils.ResUtil;

import com.umeng.message.local.UmengLocalNotification;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class LocalNotificationHelper {

	private static LocalNotificationHelper localNotificationHelper;
	/**
	 * This field is static and is assigned only by getInstance; the instance methods that use the
	 * per-device sets read it without a null check.
	 */
	private static PreferenceManager localNotificationSP;
    /**
     * Produces the date-time strings passed to setDateTime, using the device's default locale.
     */
    private static SimpleDateFormat localNotificationFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
    private static final int INTERVAL_7DAY = 7;
    private static final int INTERVAL_14DAY = 14;
    private static final String KEY_7DAY = "7DayLocalNotification";
    private static final String KEY_14DAY = "14DayLocalNotification";
    private static final String NAME_SP_LOCAL_NOTIFICATION = "LocalNotification";

    public static LocalNotificationHelper getInstance(){
		// Each call builds a new helper and fetches the preference instance again, replacing the
		// previous instance in the static field.
		localNotificationHelper = new LocalNotificationHelper();
		localNotificationSP = PreferenceManager.getInstance(AppApplication.getInstance(), NAME_SP_LOCAL_NOTIFICATION);
		return localNotificationHelper;
	}

	private LocalNotificationHelper(){}

	/**
	 * 添加定时推送
	 * @param context 上下文
	 * @param userName 用户名
	 * @param deviceLID 设备LID
     * @param title 标题
	 * @param content 内容
	 * @param notificationTimeMills 定时推送触发时间
     */
	public void addTimerNotification(Context context, String userName, String deviceLID, String title, String content, long notificationTimeMills){
		// The title may be empty. A missing user name or LID, empty content, or a non-positive
		// time makes this call do nothing.
		if(TextUtils.isEmpty(userName) || TextUtils.isEmpty(deviceLID) || TextUtils.isEmpty(content) || notificationTimeMills<=0) {
			return;
		}

		UmengLocalNotification localNotification = getUmengLocalNotification(title, content, notificationTimeMills);

		// An ID is recorded only when the agent accepted the notification, so the stored set lists
		// only notifications that were scheduled.
		if(localNotification != null && AppApplication.mPushAgent.addLocalNotification(localNotification)) {
			// Unlike the list overload, this method adds to the device's existing set instead of
			// replacing it.
			Set<String> storedLocalIdSet = localNotificationSP.getSharedStringSet(userName+deviceLID, null);
			if(storedLocalIdSet==null) {
				storedLocalIdSet = new HashSet<>();
			}
			storedLocalIdSet.add(localNotification.getId());
			localNotificationSP.putSharedStringSet(userName + deviceLID, storedLocalIdSet);
		}
	}

	/**
	 * 设备定时/延时推送
	 * @param userName 用户名
	 * @param deviceLID 设备LID
     * @param deviceName 设备名字
     * @param timerTaskLocalList 定时/延时任务
     */
	public void addTimerNotification(String userName, String deviceLID, String deviceName, List<TimerTaskLocal> timerTaskLocalList){
		if(TextUtils.isEmpty(userName) || TextUtils.isEmpty(deviceLID) || timerTaskLocalList==null) {
			return;
		}

		if(TextUtils.isEmpty(deviceName)) {
			deviceName = ResUtil.getString(R.string.default_device_name);
		}

		String SPKey = userName+deviceLID;

		// Cancelling the old IDs first stops notifications for timers that were removed or
		// changed. The new set written at the end then replaces the old entry.
		clearNotificationByKey(SPKey);//添加前先清除旧的推送
		//开始设置新的
		Set<String> timerSet = new HashSet<>();
		boolean notificationFlag;
		UmengLocalNotification localNotification;
		for(TimerTaskLocal timerTaskLocal : timerTaskLocalList){
			// A delay timer yields at most one notification. The on action is used when both on
			// and off are enabled, and if neither is enabled the time stays at -1, so nothing is
			// scheduled.
			if(timerTaskLocal.isDelayTimer()){
				StringBuilder delayContentSB = new StringBuilder();
				long notificationTimeMills = -1;
				delayContentSB.append(ResUtil.getString(R.string.timer_push_delay_start));
				if(timerTaskLocal.isOnTimerEnable()){
					delayContentSB.append(timerTaskLocal.getDelayTimeStr());
					delayContentSB.append("打开" + deviceName);
					delayContentSB.append(ResUtil.getString(R.string.timer_push_end_on));
					notificationTimeMills = timerTaskLocal.getNextOnTimeMills();
				} else if(timerTaskLocal.isOffTimerEnable()){
					delayContentSB.append(timerTaskLocal.getDelayTimeStr());
					delayContentSB.append("关闭" + deviceName);
					delayContentSB.append(ResUtil.getString(R.string.timer_push_end_off));
					notificationTimeMills = timerTaskLocal.getNextOffTimeMills();
				}
				if(notificationTimeMills!=-1) {
					localNotification = getUmengLocalNotification(deviceName, delayContentSB.toString(), notificationTimeMills);
					notificationFlag = AppApplication.mPushAgent.addLocalNotification(localNotification);
					if (localNotification != null && notificationFlag) {
						timerSet.add(localNotification.getId());
					}
					LogUtil.i("addLocalNotification Delay " + (notificationFlag ? "succeed:" : "failed:")  + delayContentSB.toString());
				}
			} else{
				// A planned timer can yield two notifications, one for its on time and one for its
				// off time, each with its own content and next trigger time.
				if(timerTaskLocal.isOnTimerEnable()){
					StringBuilder planOnContentSB = new StringBuilder();
					planOnContentSB.append(ResUtil.getString(R.string.timer_push_plan_start));
					planOnContentSB.append(timerTaskLocal.getPlanTimeStr(timerTaskLocal.onTimeSecond));
					planOnContentSB.append("打开" + deviceName);
					planOnContentSB.append(ResUtil.getString(R.string.timer_push_end_on));
					localNotification = getUmengLocalNotification(deviceName, planOnContentSB.toString(), timerTaskLocal.getNextOnTimeMills());
					notificationFlag = AppApplication.mPushAgent.addLocalNotification(localNotification);
					if (localNotification != null && notificationFlag) {
						timerSet.add(localNotification.getId());
					}
					LogUtil.i("addLocalNotification planOn " + (notificationFlag ? "succeed:" : "failed:")  + planOnContentSB.toString());
				}
				if(timerTaskLocal.isOffTimerEnable()){
					StringBuilder planOffContentSB = new StringBuilder();
					planOffContentSB.append(ResUtil.getString(R.string.timer_push_plan_start));
					planOffContentSB.append(timerTaskLocal.getPlanTimeStr(timerTaskLocal.offTimeSecond));
					planOffContentSB.append("关闭" + deviceName);
					planOffContentSB.append(ResUtil.getString(R.string.timer_push_end_off));
					localNotification = getUmengLocalNotification(deviceName, planOffContentSB.toString(), timerTaskLocal.getNextOffTimeMills());
					notificationFlag = AppApplication.mPushAgent.addLocalNotification(localNotification);
					if (localNotification != null && notificationFlag) {
						timerSet.add(localNotification.getId());
					}
					LogUtil.i("addLocalNotification planOff " + (notificationFlag ? "succeed:" : "failed:")  + planOffContentSB.toString());
				}
			}
		}
		// The set is written even when it is empty, so afterwards the key holds exactly the IDs
		// accepted in this round.
		localNotificationSP.putSharedStringSet(SPKey, timerSet);
	}

	/**
	 * 清除指定用户指定设备的所有推送
	 * @param userName 用户名
	 * @param deviceLID 设备LID
     */
	public void clearNotificationByLID(String userName, String deviceLID){
		if(TextUtils.isEmpty(userName) || TextUtils.isEmpty(deviceLID)){
			return;
		}

		String SPKey = userName+deviceLID;
		clearNotificationByKey(SPKey);
	}

	/**
	 * 清除指定key的所有推送
	 * @param SPKey SP key
     */
	public void clearNotificationByKey(String SPKey){
		if(TextUtils.isEmpty(SPKey)){
			return;
		}

		// Every recorded ID is deleted from the push agent before the key is removed. An absent or
		// empty set leaves the store unchanged.
		Set<String> storedLocalIdSet = localNotificationSP.getSharedStringSet(SPKey, null);
		if(storedLocalIdSet != null && storedLocalIdSet.size()>0) {
			for (String localId : storedLocalIdSet){
				AppApplication.mPushAgent.deleteLocalNotification(localId);
			}
			localNotificationSP.removeShare(SPKey);
		}
	}

	/**
	 * 清除除7天和14天推送以外的所有推送
     */
	public void clearAllLocalNotification(){
		// The reminder IDs are read from the default PreferenceManager, not from
		// localNotificationSP, because setDaysNotification writes them there.
		String notification7DayId = PreferenceManager.getInstance().getSharedString(KEY_7DAY, "");
		String notification14DayId = PreferenceManager.getInstance().getSharedString(KEY_14DAY, "");
		List<UmengLocalNotification> notificationList = AppApplication.mPushAgent.findAllLocalNotifications();
		if(notificationList==null || notificationList.size()==0) {
			return;
		}

		for (UmengLocalNotification notification : notificationList) {
			// A notification is kept only if its ID matches one of the stored reminder IDs that is
			// not empty. Every other notification the agent lists is deleted.
			if((!TextUtils.isEmpty(notification7DayId) && notification7DayId.equals(notification.getId()))
					|| (!TextUtils.isEmpty(notification14DayId) && notification14DayId.equals(notification.getId()))){
				continue;
			}
			AppApplication.mPushAgent.deleteLocalNotification(notification.getId());
		}
		// This line is reached only when the agent listed at least one notification. It then
		// clears the per-device store with removeAllShare.
		localNotificationSP.removeAllShare();
	}

	/**
	 * 设置7天后和14天后的推送
	 */
	public void setDaysNotification(){
		// Calling this again moves both reminders forward to 7 and 14 days from now instead of
		// adding duplicates, as long as their stored IDs still find a notification.
		set7DaysNotification();
		set14DaysNotification();
	}

	/**
	 * 7天后推送
     */
	private void set7DaysNotification(){
		setDaysNotification(INTERVAL_7DAY);
	}

	/**
	 * 14天后推送
     */
	private void set14DaysNotification(){
		setDaysNotification(INTERVAL_14DAY);
	}

	/**
	 * 多少天后推送
	 * @param intervalDay 多少天
     */
	private void setDaysNotification(int intervalDay){
		boolean addOrUpdateSucceed;
        Calendar calendar = Calendar.getInstance();
        // The start time is now plus the interval; for example, a call made with 7 gives the same
        // clock time seven days later.
        calendar.add(Calendar.DAY_OF_YEAR, intervalDay);
        String startDate = localNotificationFormat.format(calendar.getTime());
		// Any interval other than 7 is stored under the 14-day key.
		String SPKey = intervalDay == INTERVAL_7DAY ? KEY_7DAY : KEY_14DAY;
		String notificationId = PreferenceManager.getInstance().getSharedString(SPKey, "");
		UmengLocalNotification localNotification;
		// If the stored ID still finds a notification, only its start time is moved. Otherwise a
		// new repeating notification is built.
		if(!TextUtils.isEmpty(notificationId) && ((localNotification = AppApplication.mPushAgent.findLocalNotification(notificationId))!=null)){
			localNotification.setDateTime(startDate);
			addOrUpdateSucceed = AppApplication.mPushAgent.updateLocalNotification(localNotification);
		} else {
            String pushContent = intervalDay == INTERVAL_7DAY ? ResUtil.getString(R.string.push_7_day) : ResUtil.getString(R.string.push_14_day);
            localNotification = new UmengLocalNotification();
            localNotification.setDateTime(startDate);
            localNotification.setContent(pushContent);
            //设置每隔intervalDay，重复2次
            localNotification.setRepeatingInterval(intervalDay);
			localNotification.setRepeatingUnit(3);
			localNotification.setRepeatingNum(2);
            addOrUpdateSucceed = AppApplication.mPushAgent.addLocalNotification(localNotification);
        }
		LogUtil.i("add" + intervalDay + "DayNotification " + (addOrUpdateSucceed?"succeed:":"failed") + localNotification.getContent());
		// On failure the key is set to an empty string, so the next call creates a new
		// notification instead of looking for a missing one.
		PreferenceManager.getInstance().putSharedString(SPKey, addOrUpdateSucceed? localNotification.getId() : "");
	}

	/**
	 * 创建一个定时推送
	 * @param title 标题
	 * @param content 内容
     * @param notificationTimeMills 触发时间
     * @return UmengLocalNotification
     */
	private UmengLocalNotification getUmengLocalNotification(String title, String content, long notificationTimeMills){
		UmengLocalNotification localNotification = null;
		// Returns null for empty content or a non-positive time; the title is not checked.
		if(!TextUtils.isEmpty(content) && notificationTimeMills>0){
			localNotification = new UmengLocalNotification();
            localNotification.setTitle(title);
            localNotification.setContent(content);
            // The epoch milliseconds are formatted in the local time zone, because the
            // notification takes a date-time string.
            localNotification.setDateTime(localNotificationFormat.format(new Date(notificationTimeMills)));
			 //自定义布局文件
			localNotification.getNotificationBuilder().setLayoutId(R.layout.view_local_notification);
			localNotification.getNotificationBuilder().setLayoutTitleId(R.id.notification_title);
			localNotification.getNotificationBuilder().setLayoutContentId(R.id.notification_text);
			localNotification.getNotificationBuilder().setLayoutIconId(R.id.notification_large_icon);
			localNotification.getNotificationBuilder().setLayoutIconDrawableId(R.id.notification_small_icon);
			localNotification.getNotificationBuilder().setPlayVibrate(true);
			localNotification.getNotificationBuilder().setPlaySound(true);
		}
		return localNotification;
	}

}
