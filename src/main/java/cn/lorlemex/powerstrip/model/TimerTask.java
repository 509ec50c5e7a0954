/*
 * Converts between TimerTaskLocal lists and a compact timer JSON in which on, off, weekday and
 * enable are each one semicolon-joined string, one slot per task. genTimerJsonStr puts the delay
 * task or a placeholder in slot 0 and appends plan tasks after it. parseTimerLocalList reads the
 * strings back by calling isTimerLegal, which fills the m*Arr arrays that the parse loop indexes.
 */
package cn.lorlemex.powerstrip.model;

import android.text.TextUtils;

import cn.lorlemex.utils.GsonUtil;
import cn.lorlemex.utils.LogUtil;
import cn.lorlemex.utils.TimerUtil;

import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.List;

/**
 * 简约模式的定时数据
 */
public class TimerTask extends BaseData {

	/**
	 * Prefix w marks a plan time and d a delay time, and -1 fills unused values, so an absent
	 * delay slot reads "d-1".
	 */
	private static final String SPLIT = ";";
	private static final String PREFIX_TIMER_PLAN = "w";
	private static final String PREFIX_TIMER_DELAY = "d";
	private static final String TYPE_TIMER_DEF = PREFIX_TIMER_PLAN;
	private static final String FLAG_TIME_INVALID = "-1";
	private static final String FLAG_TASK_DISABLE = "0";
	private static final String FLAG_TASK_ENABLE = "1";
	private static final String PLACEHOLDER_DELAY_TIME = PREFIX_TIMER_DELAY + FLAG_TIME_INVALID;
	private static final String PLACEHOLDER_DELAY_WEEKDAY = FLAG_TIME_INVALID;

	@Expose
	public String timestamp;  // 倒计时的时间戳
	@Expose
	public String on;          // 待开启的时间
	@Expose
	public String off;        // 待关闭的时间
	@Expose
	public String enable;   // 任务是否有效
	@Expose
	public String type;       // 任务类型
	@Expose
	public String weekday;   // 重复周期
	/**
	 * Set only by isTimerLegal; index i of every array describes the same slot.
	 */
	public String[] mOnArr;    //  待开启的时间 应该拆分成一个一个的
	public String[] mOffArr;  // 待关闭的时间
	public String[] mEnableArr; // 任务是否有效Arr
	public String[] mWeekdayArr;  // 周期Arr


	/**
	 * 生成定时任务json串
	 */
	public static String genTimerJsonStr(List<TimerTaskLocal> list) {
		TimerTask timerTask = new TimerTask();
		timerTask.type = TYPE_TIMER_DEF;
		// With no tasks, one disabled placeholder slot is written: on and off "d-1", timestamp and
		// weekday "-1", enable "0".
		if (list == null || list.size() == 0) {
			timerTask.timestamp = String.valueOf(FLAG_TIME_INVALID);
			timerTask.on = PLACEHOLDER_DELAY_TIME;
			timerTask.off = PLACEHOLDER_DELAY_TIME;
			timerTask.weekday = PLACEHOLDER_DELAY_WEEKDAY;
			timerTask.enable = FLAG_TASK_DISABLE;
		} else {
			// When TimerUtil finds no delay task, the same placeholder still fills slot 0, so plan
			// tasks always start at slot 1.
			TimerTaskLocal delayTimerTask = TimerUtil.getDelayTimerTask(list);
			if (delayTimerTask == null) {
				timerTask.timestamp = String.valueOf(FLAG_TIME_INVALID);
				timerTask.on = PLACEHOLDER_DELAY_TIME;
				timerTask.off = PLACEHOLDER_DELAY_TIME;
				timerTask.weekday = PLACEHOLDER_DELAY_WEEKDAY;
				timerTask.enable = FLAG_TASK_DISABLE;
			} else {
				timerTask.timestamp = String.valueOf(delayTimerTask.timeStampSeconds);
				timerTask.on = PREFIX_TIMER_DELAY + delayTimerTask.onTimeSecond;
				timerTask.off = PREFIX_TIMER_DELAY + delayTimerTask.offTimeSecond;
				timerTask.weekday = PLACEHOLDER_DELAY_WEEKDAY;
				timerTask.enable = delayTimerTask.enable ? FLAG_TASK_ENABLE : FLAG_TASK_DISABLE;
			}
			// For example, no delay task plus one enabled plan task with on 28800 and off 64800
			// gives on "d-1;w28800", off "d-1;w64800" and enable "0;1".
			for (int i = 0; i < list.size(); i++) {
				TimerTaskLocal timerTaskLocal = list.get(i);
				if (!timerTaskLocal.isDelayTimer()) {// 只取非倒计时任务
					timerTask.on += SPLIT + PREFIX_TIMER_PLAN + timerTaskLocal.onTimeSecond;
					timerTask.off += SPLIT + PREFIX_TIMER_PLAN + timerTaskLocal.offTimeSecond;
					timerTask.weekday += SPLIT + timerTaskLocal.weekday;
					timerTask.enable += SPLIT + (timerTaskLocal.enable ? FLAG_TASK_ENABLE : FLAG_TASK_DISABLE);
				}
			}
		}

		return new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create().toJson(timerTask);
	}

	/**
	 * 解析服务器返回的定时字符串
	 */
	public static List<TimerTaskLocal> parseTimerLocalList(String serverJsonStr) {
		// Stays null for empty or illegal input; an empty list comes back when every slot is
		// skipped.
		List<TimerTaskLocal> timerTaskLocalList = null;
		if (!TextUtils.isEmpty(serverJsonStr)) {
			TimerTask timerTask = GsonUtil.fromJson(serverJsonStr, TimerTask.class);
			if (isTimerLegal(timerTask)) {
				timerTaskLocalList = new ArrayList<TimerTaskLocal>();
				for (int i = 0; i < timerTask.mOnArr.length; i++) {
					// A malformed number throws inside this try, so only that slot is logged and
					// skipped while the rest still parse.
					try {
						String onTime = timerTask.mOnArr[i];
						String offTime = timerTask.mOffArr[i];
						// Slots whose on and off both end in "-1" are placeholders and produce no
						// entry.
						if (!(onTime.endsWith(FLAG_TIME_INVALID) && offTime.endsWith(FLAG_TIME_INVALID))) {
							TimerTaskLocal timerTaskLocal = new TimerTaskLocal();
							// Disabled slots are dropped, so every returned entry has enable set
							// to true.
							if (FLAG_TASK_DISABLE.equals(timerTask.mEnableArr[i])) continue;
							// Only the d-prefixed slot takes the shared timestamp; plan tasks get
							// -1.
							if (onTime.startsWith(PREFIX_TIMER_DELAY)) {
								timerTaskLocal.timerType = TimerUtil.TYPE_TIMER_DELAY; // 倒计时任务
								timerTaskLocal.timeStampSeconds = Long.parseLong(timerTask.timestamp);
							} else {
								timerTaskLocal.timerType = TimerUtil.TYPE_TIMER_PLAN; // 周期任务
								timerTaskLocal.timeStampSeconds = -1;
							}
							timerTaskLocal.onTimeSecond = Long.parseLong(onTime.substring(1, onTime.length())); // 去掉前缀
							timerTaskLocal.offTimeSecond = Long.parseLong(offTime.substring(1, offTime.length()));
							timerTaskLocal.weekday = timerTask.mWeekdayArr[i];
							timerTaskLocal.enable = true;
							// The id is the slot index, so skipped slots leave gaps in the ids.
							timerTaskLocal.id = String.valueOf(i);// 以下标作为id
							timerTaskLocal.nextExtTimeSecond = timerTaskLocal.getNextExecuteTimeSeconds();
							timerTaskLocalList.add(timerTaskLocal);
						}
					} catch (Exception e) {
						LogUtil.e("任务解析过程中有非法数据");
					}
				}
			}
		}
		return timerTaskLocalList;
	}

	/**
	 * 任务字符串是否合法
	 */
	public static boolean isTimerLegal(TimerTask timerTask) {
		boolean isTimerLegal = true;
		// Illegal outright only if all four strings are empty; if just some are, their split
		// returns null and the check below fails.
		if (timerTask == null ||
				(TextUtils.isEmpty(timerTask.on) && TextUtils.isEmpty(timerTask.off) &&
						TextUtils.isEmpty(timerTask.weekday) && TextUtils.isEmpty(timerTask.enable))) {
			isTimerLegal = false;
		} else {
			timerTask.mOnArr = splitStrBySemi(timerTask.on);
			timerTask.mOffArr = splitStrBySemi(timerTask.off);
			timerTask.mWeekdayArr = splitStrBySemi(timerTask.weekday);
			timerTask.mEnableArr = splitStrBySemi(timerTask.enable);
			// All four arrays must share one non-zero length; for example on "d-1;w100" with
			// enable "1" gives lengths 2 and 1 and fails.
			isTimerLegal = (timerTask.mOnArr != null && timerTask.mOffArr != null && timerTask.mWeekdayArr != null && timerTask.mEnableArr != null && 
				timerTask.mOnArr.length > 0 && (timerTask.mOnArr.length == timerTask.mOffArr.length) 
				&& (timerTask.mOnArr.length == timerTask.mWeekdayArr.length) 
				&& (timerTask.mOnArr.length == timerTask.mEnableArr.length));
		}
		return isTimerLegal;
	}

	private static String[] splitStrBySemi(String s) {
		// String.split drops trailing empty pieces, so "w1;" yields one element.
		return TextUtils.isEmpty(s) ? null : s.split(SPLIT); // 按照分号切割
	}


}
