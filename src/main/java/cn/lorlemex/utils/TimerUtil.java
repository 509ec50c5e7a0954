/*
 * Reads and edits the shared static AlnetroApi.timerTaskLocalMap, which maps a LID to its list of
 * TimerTaskLocal, and also provides time-formatting and weekday helpers. The lookup methods return
 * null when the LID is empty or the map is null or empty. addTimer is the only method that creates
 * the map or a LID's list, and it assigns each new timer a numeric string id one above the current
 * maximum. replaceTimer and delTimer find their target by comparing ids, so every stored timer
 * needs a non-null id.
 */
package cn.lorlemex.utils;

import android.text.TextUtils;

import cn.lorlemex.powerstrip.model.TimerTaskLocal;
import cn.lorlemex.seaingapi.AlnetroApi;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

/*******************************
 * 描述：与计时器相关的工具
 *
 ****************************/
public class TimerUtil {
    public static final  int    ILLEGAL_TIME                = -1;
    public static final  int    TYPE_TIMER_DELAY            = 5;
    public static final  int    TYPE_TIMER_PLAN             = 16;
    public static final  String SPLIT_BETWEEN_HOUR_MINUTE   = ":";
    public static final  int    SECOND_PER_MINUTE           = 60;
    public static final  int    MINUTE_PER_HOUR             = 60;
    public static final  int    HOUR_PER_DAY                = 24;
    /**
     * These are derived values: 60 × 60 gives 3600 seconds per hour, and 3600 × 24 gives 86400
     * seconds per day.
     */
    public static final  int    SECOND_PER_HOUR             = SECOND_PER_MINUTE * MINUTE_PER_HOUR;
    public static final  int    SECOND_PER_DAY              = SECOND_PER_HOUR * HOUR_PER_DAY;
    public static final  int    MILLIS_PER_SECOND           = 1000;


    /***************************************************************************************************
     * 根据遥控ID返回当前该遥控ID下的定时任务列表
     */
    public static List<TimerTaskLocal> getTimerTaskListByLID(String LID) {
        // A LID that has no entry in the map also yields null, so callers must handle null in all
        // three of these cases.
        if (!TextUtils.isEmpty(LID) && (null != AlnetroApi.timerTaskLocalMap && AlnetroApi.timerTaskLocalMap.size() != 0)) {
            return AlnetroApi.timerTaskLocalMap.get(LID);
        }
        return null;
    }

    /***************************************************************************************************
     * 根据LID 和 taskId 返回该遥控ID下对应的定时任务
     */
    public static TimerTaskLocal getTimerTaskByID(String LID, String taskId) {
        List<TimerTaskLocal> timerTaskLocals;
        if (!TextUtils.isEmpty(LID) && !TextUtils.isEmpty(taskId) && (null != AlnetroApi.timerTaskLocalMap && AlnetroApi.timerTaskLocalMap.size() != 0)) {
            timerTaskLocals = AlnetroApi.timerTaskLocalMap.get(LID);
            if (timerTaskLocals != null) {
                for (TimerTaskLocal timerTaskLocal : timerTaskLocals) {
                    // taskId is the receiver of equals, so a stored task with a null id is simply
                    // skipped instead of throwing. The first matching task is returned.
                    if (taskId.equals(timerTaskLocal.id)) {
                        return timerTaskLocal;
                    }
                }
            }
        }
        return null;
    }


    /***************************************************************************************************
     * 从当前定时列表中取出一条 定时器定时
     * @param timerTaskLocalList
     * @return
     */
    public static TimerTaskLocal getDelayTimerTask(List<TimerTaskLocal> timerTaskLocalList) {
        // Scans in list order and returns the first task whose isDelayTimer() is true. It returns
        // null for a null list, an empty list, or a list with no delay timer.
        if (timerTaskLocalList == null || timerTaskLocalList.size() == 0) {
            return null;
        } else {
            for (TimerTaskLocal timerTaskLocal : timerTaskLocalList) {
                if (timerTaskLocal.isDelayTimer()) {
                    return timerTaskLocal;
                }
            }
        }
        return null;
    }

    /***************************************************************************************************
     * 根据LID 返回当前该遥控ID下的一条延时定时
     */
    public static TimerTaskLocal getDelayTimerTaskByLID(String LID) {
        List<TimerTaskLocal> timerTaskLocals;
        // Works like getDelayTimerTask, but on the list stored under this LID, and returns null at
        // every point where the map or list is missing or empty.
        if (!TextUtils.isEmpty(LID) && (null != AlnetroApi.timerTaskLocalMap && AlnetroApi.timerTaskLocalMap.size() != 0)) {
            timerTaskLocals = AlnetroApi.timerTaskLocalMap.get(LID);
            if (timerTaskLocals == null || timerTaskLocals.size() == 0) {
                return null;
            } else {
                for (TimerTaskLocal timerTaskLocal : timerTaskLocals) {
                    if (timerTaskLocal.isDelayTimer()) {
                        return timerTaskLocal;
                    }
                }
            }
        }
        return null;
    }

    /***************************************************************************************************
     * 根据当前最大的TimerTaskLocal.id计算新建定时的id应该是多少.<br>
     * id从0开始.如果已有两条id为0,1的定时,再新加一条定时,则会将id设置为2<br>
     * 之后如果删除id为0的定时,然后再新加一条,则这条新的定时id为3<br>
     * @param timerTaskLocal 需要加到timerTaskLocalMap中key值等于LID的对应链表末尾去
     */
    public static boolean addTimer(String LID, TimerTaskLocal timerTaskLocal) {
        // An empty LID is rejected before the map or the timer is touched.
        if (TextUtils.isEmpty(LID)) return false;
        // A null or empty map is replaced by a new HashMap, and the timer starts a new list for
        // this LID with id "0". Any id the caller had set is overwritten.
        if (null == AlnetroApi.timerTaskLocalMap || AlnetroApi.timerTaskLocalMap.size() == 0) {
            AlnetroApi.timerTaskLocalMap = new HashMap<>();
            List<TimerTaskLocal> timerTaskLocalList = new ArrayList<>();
            timerTaskLocal.id = "0";
            timerTaskLocalList.add(timerTaskLocal);
            AlnetroApi.timerTaskLocalMap.put(LID, timerTaskLocalList);
        } else {
            List<TimerTaskLocal> timerTaskLocals = AlnetroApi.timerTaskLocalMap.get(LID);
            // A LID that is not yet in the map also starts a new list, with id "0".
            if (timerTaskLocals == null) {
                timerTaskLocals = new ArrayList<>();
                timerTaskLocal.id = "0";
                timerTaskLocals.add(timerTaskLocal);
                AlnetroApi.timerTaskLocalMap.put(LID, timerTaskLocals);
            } else {
                // Stored ids are decimal strings, so each one is parsed, and a non-numeric id
                // throws NumberFormatException. Starting at -1 means an existing but empty list
                // gives id "0". For example, ids 0 and 1 give 2; if 0 is then removed, ids 1 and 2
                // give 3, so freed ids are never reused.
                int maxId = -1;
                for (TimerTaskLocal timerTaskTmp : timerTaskLocals) {
                    if (maxId < Integer.parseInt(timerTaskTmp.id)) {
                        maxId = Integer.parseInt(timerTaskTmp.id);
                    }
                }
                // The expression is evaluated from left to right, so the numbers are added before
                // the conversion to a string: maxId 1 gives 2 and then "2".
                timerTaskLocal.id = maxId + 1 + "";
                // This branch returns the list's add result, while the two branches that create a
                // new list fall through to return true.
                boolean add =  timerTaskLocals.add(timerTaskLocal);
                return add;
            }
        }
        return true;
    }

    /***************************************************************************************************
     * 在timerTaskLocalMap中查找LID对应的链表中是否有id等于传入id的定时
     * 如果有，则替换，如果没有，则保持链表不变
     * @param timerTaskLocal 需要替换到timerTaskLocalMap中key值等于LID的对应链表中去的定时
     */
    public static boolean replaceTimer(String LID, TimerTaskLocal timerTaskLocal) {
        if (TextUtils.isEmpty(LID)) return false;
        List<TimerTaskLocal> timerTaskLocals;
        // Unlike addTimer, this method never creates a map or a list; false tells the caller that
        // nothing was stored.
        if (null == AlnetroApi.timerTaskLocalMap || AlnetroApi.timerTaskLocalMap.size() == 0) {
            return false;
        } else {
            timerTaskLocals = AlnetroApi.timerTaskLocalMap.get(LID);
            if (timerTaskLocals == null) {
                return false;
            } else {
                int i;
                for (i = 0; i < timerTaskLocals.size(); i++) {
                    TimerTaskLocal timerTaskTmp = timerTaskLocals.get(i);
                    // The argument's id is dereferenced, so it must not be null. The first entry
                    // with an equal id is overwritten in place, keeping its position in the list.
                    if (timerTaskLocal.id.equals(timerTaskTmp.id)) {
                        timerTaskLocals.set(i,timerTaskLocal);
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /***************************************************************************************************
     * 从当前定时列表中根据遥控ID与相应的定时ID删除一条定时
     */
    public static boolean delTimer(String LID, TimerTaskLocal timerTaskLocal) {
        if (TextUtils.isEmpty(LID)) return false;
        List<TimerTaskLocal> timerTaskLocals;
        if (null == AlnetroApi.timerTaskLocalMap || AlnetroApi.timerTaskLocalMap.size() == 0) {
            return false;
        } else {
            timerTaskLocals = AlnetroApi.timerTaskLocalMap.get(LID);
            if (null == timerTaskLocals || timerTaskLocals.size() <= 0) {
                return false;
            } else {
                // The method returns right after the removal, so the for-each loop never goes on
                // over the modified list. A stored entry with a null id throws here, and only the
                // first matching entry is removed.
                for (TimerTaskLocal timerTaskTmp : timerTaskLocals) {
                    if (timerTaskTmp.id.equals(timerTaskLocal.id)) {
                        return timerTaskLocals.remove(timerTaskTmp);
                    }
                }
            }
        }
        return false;
    }

    /**
     * Pads each part to two digits: hour 7 and minute 5 give "07:05", and hour 12 and minute 30
     * give "12:30". A negative value also gets the "0" prefix.
     */
    public static String getTimeStrFromHourAndMinute(int hour, int minute) {
        return (hour < 10 ? ("0" + hour) : hour) + ":" + (minute < 10 ? ("0" + minute) : minute);
    }

    /**
     * Converts Calendar's weekday constants, where Sunday is 1 and Saturday is 7, into a
     * Monday-first numbering from 1 to 7. Calendar.MONDAY (2) becomes 1 and Calendar.SUNDAY (1)
     * becomes 7, and any other input returns -1.
     */
    public static int daySysToLocal(int dayBySys) {
        int dayInt = -1;
        switch (dayBySys) {
            case Calendar.MONDAY:
                dayInt = 1;
                break;
            case Calendar.TUESDAY:
                dayInt = 2;
                break;
            case Calendar.WEDNESDAY:
                dayInt = 3;
                break;
            case Calendar.THURSDAY:
                dayInt = 4;
                break;
            case Calendar.FRIDAY:
                dayInt = 5;
                break;
            case Calendar.SATURDAY:
                dayInt = 6;
                break;
            case Calendar.SUNDAY:
                dayInt = 7;
                break;
        }
        return dayInt;
    }
}
