/*
 * Models one power-strip timer task and turns it into next-run timestamps and Chinese display
 * text. A task is either a delay task, counted from a start timestamp, or a plan task, set as
 * seconds after midnight on chosen weekdays. On and off offsets use -1 for "not set", and weekday
 * holds "-1", "8" or repeat-day digits. getNextExecuteTimeSeconds picks the earliest pending on or
 * off event by scanning forward day by day, and getExecuteTimeStr renders it as a countdown, a
 * relative day or a date. Every time calculation reads the device clock and default time zone when
 * called.
 */
package cn.lorlemex.powerstrip.model;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import cn.lorlemex.utils.TimerUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * 所有计时器任务数据
 */
public class TimerTaskLocal extends BaseData{
    /** 延时任务，不重复 */
    public static final String WEEKDAY_DELAY_TASK = "-1";
    /** 定时任务，不重复 */
    public static final String WEEKDAY_PLAN_UNREPEAT = "8";
    /**
     * Sorted digit codes; Arrays.binarySearch in getRepeatStr relies on this order, and the index
     * it finds selects the label in both label arrays below.
     */
    private static final String[] weekdayNumArr = {"1", "2", "3", "4", "5", "6", "7", "8"};
    /**
     * Full day labels, used only for the first day in a repeat string.
     */
    private static final String[] weekdayChaArr = {"周一", "周二", "周三", "周四", "周五",
            "周六", "周日", "不重复"};
    /**
     * Short labels for the days after the first, so weekday "135" renders as 周一、三、五重复.
     */
    private static final String[] weekdayOneChaArr = {"一", "二", "三", "四", "五",
            "六", "日", "不重复"};

    public String id;
    public int timerType;
    /**
     * Start of a delay task in epoch seconds; the delay constructor sets it to now, and delay
     * offsets are added to it.
     */
    public long timeStampSeconds = -1;
    /** 延时时间，单位秒 */
    public long onTimeSecond = -1;
    /**
     * For plan tasks, seconds after midnight; for delay tasks, seconds after timeStampSeconds; -1
     * means no off action.
     */
    public long offTimeSecond = -1;
    /** 客户端自计算，下次计划开启或关闭时间，单位秒 */
    public long nextExtTimeSecond;
    /**
     * Chinese characters are not pattern letters, so 生效 is printed literally after the date.
     */
    private SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy.MM.dd 生效",
            Locale.getDefault());

    /** 重复信息，含义：
     * 1 - 周一
     * 2 - 周二
     * ...
     * 7 - 周日
     * -1 - 延时任务
     * 8 - 定时任务，不重复
     * */
    public String weekday;
    /**
     * When false, getNextExecuteTimeSeconds returns -1 whatever the times are.
     */
    public boolean enable;

    /**
     * Delay tasks start counting from now; plan tasks default to running once ("8").
     */
    public TimerTaskLocal(int timerType) {
        this.timerType = timerType;
        enable = true;
        if(TimerUtil.TYPE_TIMER_DELAY == timerType){
            timeStampSeconds = System.currentTimeMillis() / 1000;
            weekday = WEEKDAY_DELAY_TASK;
        }else{
            weekday = WEEKDAY_PLAN_UNREPEAT;
        }
    }

    /**
     * Leaves fields at their defaults: weekday null, enable false, both offsets -1.
     */
    public TimerTaskLocal() { }

    public String getOnTime(){
        return parseTimeToStr(onTimeSecond);
    }

    public String getOffTime(){
        return parseTimeToStr(offTimeSecond);
    }

    /**
     * Returns "" for an unset time (-1); otherwise splits seconds after midnight into hour and
     * minute, e.g. 27000 s gives 7 and 30, and formats them through TimerUtil.
     */
    @NonNull
    private String parseTimeToStr(long timeSecond) {
        String onHourTime;
        if(timeSecond == -1){
            onHourTime = "";
        }else{
            int hour = (int) (timeSecond / TimerUtil.SECOND_PER_HOUR);
            int minute = (int) Math.ceil(timeSecond / 60 % 60);
            onHourTime = TimerUtil.getTimeStrFromHourAndMinute(hour, minute);
        }
        return onHourTime;
    }

    /**
     * @return 返回时间戳毫秒
     */
    public long getNextOnTimeMills(){
        // Delay tasks give start plus offset, e.g. start 1000 and on 600 give 1600000 ms; plan
        // tasks give the next on time on an allowed day; -1 when unset or nothing is pending.
        if(isDelayTimer()){
            if(isOnTimerEnable()){
                return (timeStampSeconds + onTimeSecond) * 1000;
            }
        }else if(isOnTimerEnable()){
            // Plan tasks search ahead from today for the next day whose on time is still in the
            // future; -1 if none or if no on time is set.
            long nextOnTimeSecond = calculatePlanTimerNextTime(onTimeSecond);
            if(nextOnTimeSecond > 0){
                return nextOnTimeSecond * 1000;
            }
        }
        return -1;
    }

    /**
     * Same rules as getNextOnTimeMills, applied to the off offset.
     */
    public long getNextOffTimeMills(){
        if(isDelayTimer()){
            if(isOffTimerEnable()){
                return (timeStampSeconds + offTimeSecond) * 1000;
            }
        }else if(isOffTimerEnable()){
            long nextOffTimeSecond = calculatePlanTimerNextTime(offTimeSecond);
            if(nextOffTimeSecond > 0){
                return nextOffTimeSecond * 1000;
            }
        }
        return -1;
    }

    /**
     * Rounds up to whole minutes before the modulo, e.g. 3661 s gives hour 1 and minute
     * (3660/60)+1 = 62, then 62 % 60 = 2, shown "01:02"; zero or negative input gives "".
     */
    public String getPlanTimeStr(long onOrOffTimeSecond) {
        String nextTime;
        if (onOrOffTimeSecond <= 0) {
            nextTime = "";
        } else {
            int hour = (int)(onOrOffTimeSecond / TimerUtil.SECOND_PER_HOUR);
            int minute = (int)((onOrOffTimeSecond - 1) / 60 + 1);
            minute %= 60;
            nextTime = (hour < 10 ? "0"+hour : hour) + ":" + (minute < 10 ? "0"+minute : minute);
        }
        return nextTime;
    }

    /** 延时任务的延时时长 */
    public String getDelayTimeStr(){
        // The on offset takes precedence over the off offset.
        long delayNextExt = -1;
        if(isOnTimerEnable()){
            delayNextExt = onTimeSecond;
        }else if(isOffTimerEnable()){
            delayNextExt = offTimeSecond;
        }
        String delayTime;
        if(delayNextExt == -1){
            delayTime = "";
        }else{
            // Minutes round up, e.g. 5400 s gives hour 1 and (5399/60)+1 = 90 % 60 = 30, shown
            // "1小时:30分钟"; the hour part is dropped when it is 0.
            int hour = (int)(delayNextExt / TimerUtil.SECOND_PER_HOUR);
            int minute = (int)((delayNextExt - 1) / 60 + 1) % 60;
            delayTime = (hour == 0 ? "" : hour + "小时:") + (minute < 10 ? "0" + minute : minute) + "分钟";
        }
        return delayTime;
    }

    public boolean isOnTimerEnable(){
        return onTimeSecond != -1;
    }

    public boolean isOffTimerEnable(){
        return offTimeSecond != -1;
    }

    public boolean isDelayTimer(){
        return timerType == TimerUtil.TYPE_TIMER_DELAY;
    }

    /**
     * Delay tasks are never repeating, whatever their weekday holds.
     */
    public boolean isRepeat(){
        return !isDelayTimer() && !TextUtils.isEmpty(weekday)
                && !WEEKDAY_PLAN_UNREPEAT.equals(weekday);
    }

    public String getRepeatStr() {
        String repeatStr = "";
        if (TextUtils.isEmpty(weekday)) {
            repeatStr = "不重复";
        } else {
            StringBuilder loopSB = new StringBuilder();
            if (WEEKDAY_DELAY_TASK.equals(weekday)) {
                // 延时任务
            } else if (WEEKDAY_PLAN_UNREPEAT.equals(weekday)) {
                // 定时任务，不重复
                repeatStr = "不重复";
            } else {
                // A character not found in weekdayNumArr adds no label but still gets a separator.
                char[] weekdayChars = weekday.toCharArray();
                for (int i = 0; i < weekdayChars.length; i++) {
                    int index = Arrays.binarySearch(weekdayNumArr, "" + weekdayChars[i]);
                    if (index > -1) {
                        loopSB.append(i == 0 ? weekdayChaArr[index] : weekdayOneChaArr[index]);
                    }
                    if (i != weekdayChars.length - 1) {
                        loopSB.append("、");
                    }
                }
                loopSB.append("重复");
                repeatStr = loopSB.toString();
            }
        }
        return repeatStr;
    }

    public String getExecuteTimeStr(){
        String nextTime;
        // Stores the computed timestamp in nextExtTimeSecond as a side effect of building the
        // text.
        nextExtTimeSecond = getNextExecuteTimeSeconds();
        if(nextExtTimeSecond < 0){
            nextTime = "已失效";
        }else{
            final long currentTimeSecond = System.currentTimeMillis() / 1000;
            // 距离下个计划开始时间
            long nextDelaySecond = nextExtTimeSecond - currentTimeSecond;
            // Within one day, shows hours and minutes, adding one minute for the partial minute
            // except at 59, which would become 60; e.g. 3700 s left gives hour 1, minute 61 % 60 =
            // 1, then 2, shown "1小时02分钟后生效".
            if (nextDelaySecond <= TimerUtil.SECOND_PER_DAY) {
                int hour = (int) (nextDelaySecond / TimerUtil.SECOND_PER_HOUR);
                int minute = (int) (nextDelaySecond / 60) % 60;
                if (minute != 59) {
                    minute += 1;
                }
                nextTime = (hour == 0 ? "" : hour + "小时") + (minute < 10 ? "0" + minute : minute) + "分钟后生效";
            } else {
                // Whole days: 86401 s up to 172799 s give 1, shown as tomorrow.
                long nextDelayDay = nextDelaySecond / TimerUtil.SECOND_PER_DAY;
                if (nextDelayDay == 1) {
                    nextTime = "明天生效";
                } else if (nextDelayDay == 2) {
                    nextTime = "后天生效";
                } else {
                    // Three or more days ahead shows the calendar date instead of a relative day.
                    nextTime = simpleDateFormat.format(new Date(nextExtTimeSecond * 1000));
                }
            }
        }
        return nextTime;
    }

    /** 延时任务下次开启或者关闭时间 */
    public String getDelayNextTimeStr() {
        String nextTime;
        long currentTimeSecond = System.currentTimeMillis() / 1000;
        long nextExtSeconds = getDelayNextExtTimeSecond();
        // Also shows "--:--" when neither offset is set, since the -1 result is earlier than now.
        if (nextExtSeconds < currentTimeSecond) {
            nextTime = "--:--";
        } else {
            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.getDefault());
            nextTime = sdf.format(new Date(nextExtSeconds * 1000));
        }
        return nextTime;
    }

    /** @return 下次执行时间戳秒，-1 表示已失效 */
    public long getNextExecuteTimeSeconds(){
        long nextExtTimeSeconds = -1;
        // An empty weekday or a disabled task has no next run.
        if(TextUtils.isEmpty(weekday) || !enable){
            return nextExtTimeSeconds;
        }

        Calendar calendar = Calendar.getInstance();
        int today = calendar.get(Calendar.DAY_OF_WEEK);
        final long currentTimeSecond = calendar.getTimeInMillis() / 1000;
        // MILLISECOND is not reset here; the division by 1000 below drops it.
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        // 当日0点时间戳
        long todayZeroMills = calendar.getTimeInMillis();
        final long startCurrTime = todayZeroMills / 1000;
        // A delay task counts only while its single event is still in the future.
        if(isDelayTimer()){
            long delayNextExtTimeSecond = getDelayNextExtTimeSecond();
            nextExtTimeSeconds = delayNextExtTimeSecond > currentTimeSecond ? delayNextExtTimeSecond : -1;
        }else if(isOnTimerEnable() || isOffTimerEnable()){
            if (WEEKDAY_DELAY_TASK.equals(weekday)) {
                // 延时任务，不显示时间
            } else {
                if(WEEKDAY_PLAN_UNREPEAT.equals(weekday)){
                    // 遍历今明两天，遇到有效时间立即返回
                    for (int i = 0; i <= 1; i++) {
                        nextExtTimeSeconds = calculatePlanTimerNextTime(currentTimeSecond, startCurrTime, i);
                        if (nextExtTimeSeconds != -1) {
                            break;
                        }
                    }
                }else{
                    int todayOfCN = TimerUtil.daySysToLocal(today);
                    // Index 0 is unused so each day digit can index the array directly;
                    // Integer.parseInt throws on a non-digit character.
                    boolean[] isRepeatDayArr = new boolean[]{false, false, false, false, false, false, false, false};
                    char[] weekdayChars = weekday.toCharArray();
                    for (int i = 0; i < weekdayChars.length; i++) {
                        int weekdayIndex = Integer.parseInt("" + weekdayChars[i]);
                        isRepeatDayArr[weekdayIndex] = true;
                    }
                    // Eight steps cover today through the same weekday next week, so a time
                    // already past on the only repeat day is found seven days ahead; e.g.
                    // todayOfCN 6 and i 2 give (6+2-1)%7+1 = 1.
                    for (int i = 0; i < 8; i++) {
                        int dayOfWeek = (todayOfCN + i - 1) % 7 + 1;
                        if (isRepeatDayArr[dayOfWeek]) {
                            nextExtTimeSeconds = calculatePlanTimerNextTime(currentTimeSecond, startCurrTime, i);
                            if (nextExtTimeSeconds != -1) {
                                break;
                            }
                        }
                    }
                }
            }
        }
        return nextExtTimeSeconds;
    }

    /**
     * The on offset wins over the off offset; -1 when neither is set.
     */
    private long getDelayNextExtTimeSecond() {
        long delayNextExtTimeSecond = -1;
        if(isOnTimerEnable()){
            delayNextExtTimeSecond = timeStampSeconds + onTimeSecond;
        }else{
            if(isOffTimerEnable()){
                delayNextExtTimeSecond = timeStampSeconds + offTimeSecond;
            }
        }
        return delayNextExtTimeSecond;
    }

    /**
     * 定时器，以周信息，计算下次执行时间
     */
    private long calculatePlanTimerNextTime(long onOrOffTimeSecond) {
        // Same forward day scan as getNextExecuteTimeSeconds but for one given offset, returning
        // the first future timestamp or -1; delay tasks ("-1") always get -1.
        long nextExtTimeSeconds = -1;
        Calendar calendar = Calendar.getInstance();
        int today = calendar.get(Calendar.DAY_OF_WEEK);
        final long currentTimeSecond = calendar.getTimeInMillis() / 1000;
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        // 当日0点时间戳
        long todayZeroMills = calendar.getTimeInMillis();
        final long startCurrTime = todayZeroMills / 1000;
        if (WEEKDAY_DELAY_TASK.equals(weekday)) {
            // 延时任务，无计划时间
        } else if (WEEKDAY_PLAN_UNREPEAT.equals(weekday)) {
            for (int i = 0; i <= 1; i++) {
                long nextTime = startCurrTime + onOrOffTimeSecond + i * TimerUtil.SECOND_PER_DAY;
                if (nextTime > currentTimeSecond) {
                    nextExtTimeSeconds = nextTime;
                    break;
                }
            }
        } else {
            int todayOfCN = TimerUtil.daySysToLocal(today);
            boolean[] isRepeatDayArr = new boolean[]{false, false, false, false, false, false, false, false};
            char[] weekdayChars = weekday.toCharArray();
            for (int i = 0; i < weekdayChars.length; i++) {
                int weekdayIndex = Integer.parseInt("" + weekdayChars[i]);
                isRepeatDayArr[weekdayIndex] = true;
            }
            for (int i = 0; i < 8; i++) {
                int dayOfWeek = (todayOfCN + i - 1) % 7 + 1;
                if (isRepeatDayArr[dayOfWeek]) {
                    long nextTime = startCurrTime + onOrOffTimeSecond + i * TimerUtil.SECOND_PER_DAY;
                    if (nextTime > currentTimeSecond) {
                        nextExtTimeSeconds = nextTime;
                        break;
                    }
                }
            }
        }
        return nextExtTimeSeconds;
    }

    /**
     * 计算从今天起第 i 天最近的开启或关闭时间，无有效时间返回 -1
     */
    private long calculatePlanTimerNextTime(long currentTimeSecond, long startCurrTime, int i) {
        long nextExtTimeSeconds;
        // Unset times stay 0, which is never later than now, so a task with only one time set
        // falls into that time's branch. E.g. on time already past and off time ahead gives the
        // off timestamp; both past gives -1.
        long onNextTime = 0;
        long offNextTime = 0;
        if(isOnTimerEnable()){
            onNextTime = startCurrTime + onTimeSecond + (i * TimerUtil.SECOND_PER_DAY);
        }
        if(isOffTimerEnable()){
            offNextTime = startCurrTime + offTimeSecond + (i * TimerUtil.SECOND_PER_DAY);
        }
        if(onNextTime > currentTimeSecond && offNextTime > currentTimeSecond){
            // 关闭、开启时间均大于当前时间，取最小值
            nextExtTimeSeconds = Math.min(onNextTime, offNextTime);
        }else if(onNextTime <= currentTimeSecond){
            if(offNextTime > currentTimeSecond){
                nextExtTimeSeconds = offNextTime;
            }else{
                nextExtTimeSeconds = -1;
            }
        }else{
            nextExtTimeSeconds = onNextTime;
        }
        return nextExtTimeSeconds;
    }

    /**
     * 重复日列表，非重复任务返回今天（本地星期）
     */
    public List<Integer> getRepeatWeekday(){
        List<Integer> weekdayList = new ArrayList<>();
        // Non-repeating tasks, including delay tasks and an empty weekday, report today's local
        // weekday as the single entry.
        if(TextUtils.isEmpty(weekday) || WEEKDAY_DELAY_TASK.equals(weekday) || WEEKDAY_PLAN_UNREPEAT.equals(weekday)){
            weekdayList.add(TimerUtil.daySysToLocal(Calendar.getInstance().get(Calendar.DAY_OF_WEEK)));
        }else{
            char[] weekdayChars = weekday.toCharArray();
            for (int i = 0; i < weekdayChars.length; i++) {
                int weekdayIndex = Integer.parseInt(""+weekdayChars[i]);
                weekdayList.add(weekdayIndex);
            }
        }
        return weekdayList;
    }
}
