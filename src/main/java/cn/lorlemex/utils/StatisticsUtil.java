/*
 * Sends each tracking call to two analytics libraries, Baidu's StatService and Umeng's
 * MobclickAgent, always Baidu first and then Umeng. The resume/pause pair and the page start/end
 * pair are meant to be called in matching pairs around a screen. The onEvent overloads adapt one
 * set of arguments to both APIs, because Baidu accepts a single label string where Umeng accepts a
 * map.
 */
package cn.lorlemex.utils;

import android.content.Context;
import android.text.TextUtils;

import com.baidu.mobstat.StatService;
import com.umeng.analytics.MobclickAgent;

import java.util.Collection;
import java.util.Map;

public class StatisticsUtil {
    private static final String TAG = "StatisticsUtil";

    public static void onStatResume(Context context){
        StatService.onResume(context);
        MobclickAgent.onResume(context);
    }

    public static void onStatPause(Context context){
        StatService.onPause(context);
        MobclickAgent.onPause(context);
    }

    public static void onPageStart(Context context, String pageName){
        StatService.onPageStart(context, pageName);
        MobclickAgent.onPageStart(pageName);
    }

    public static void onPageEnd(Context context, String pageName){
        StatService.onPageEnd(context, pageName);
        MobclickAgent.onPageEnd(pageName);
    }

    public static void appStartType(Context context, String type) {
    }

    public static void onEvent(Context context, String eventId) {
        // Baidu's call needs a label argument, so an empty string is passed when the caller gives
        // none.
        StatService.onEvent(context, eventId,"");
        MobclickAgent.onEvent(context, eventId);
    }

    public static void onEvent(Context context, String eventId, String label) {
        StatService.onEvent(context, eventId,label);
        MobclickAgent.onEvent(context, eventId,label);
    }

    /**
     * Baidu gets only the map's keys, joined by commas (keys a and b give "a,b", in the map's
     * iteration order), while Umeng gets the whole map. A null map throws at keySet.
     */
    public static void onEvent(Context context, String eventId, Map<String, String> map) {
        Collection<String> keys = map.keySet();
        String labels = TextUtils.join(",",keys);
        StatService.onEvent(context,eventId,labels);
        MobclickAgent.onEvent(context, eventId, map);
    }

    /**
     * The labels are built the same way as in the map form of onEvent. du is sent to Baidu as the
     * event's duration and to Umeng as the event's numeric value.
     */
    public static void onEventDuration(Context context, String eventId, Map<String, String> map, int du) {
        Collection<String> keys = map.keySet();
        String labels = TextUtils.join(",",keys);
         StatService.onEventDuration(context,eventId,labels,du);
        MobclickAgent.onEventValue(context, eventId, map, du);
    }

}
