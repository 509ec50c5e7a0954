/*
 * Collects static helpers for screen-relative sizing, CDN image and audio URLs, readable relative
 * times, distance and similarity labels, poster signatures, URL query decoration and a background
 * check. The URL builders share one pattern: they strip trailing slashes from NetCode.cdnHost(),
 * then append a media path and the sign. The time helpers take Unix seconds as an int and compare
 * them to the current clock. They fall back to absolute dates when the gap is too large for the
 * chosen unit. appendUrlExtraParam decorates only URLs whose host it recognises, using the Linkus
 * connection uid.
 */
package cn.lorlemex.utils;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import cn.lorlemex.powerstrip.NetCode;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import net.alnetro.linkus.sdk.LinkusException;
import net.alnetro.linkus.sdk.manager.ManagerFactory;

public class PosterUtil {

    /**
     * Fallback key for getPosterSign when the caller passes a null or empty key.
     */
    public final static String PosterKey = "POSTER_KEY";

    /**
     * Treats the argument as a length on a 720px-wide design and scales it to the real screen
     * width, rounding up. For example, 101 on a 1080px screen gives 101/720*1080 = 151.5, returned
     * as 152.
     */
    public static double widthPercentageCeil(Context context, double percentage) {
        //需求返回为720px处的长度
        return Math.ceil((percentage / 720) * DeviceUtil.getScreenWidth(context));
    }

    /**
     * Same scaling against a 1280px-high design; for example, 100 on a 1920px screen gives 150.
     */
    public static double heightPercentageCeil(Context context, double x) {
        //需求返回为1280px处的长度
        return Math.ceil((x / 1280) * DeviceUtil.getScreenHeight(context));
    }

    /**
     * Floor variant of widthPercentageCeil: the 101-on-1080px case returns 151 instead of 152.
     */
    public static double widthPercentageFloor(Context context, double percentage) {
        //需求返回为720px处的长度
        return Math.floor((percentage / 720) * DeviceUtil.getScreenWidth(context));
    }

    /**
     * Floor variant of heightPercentageCeil, so results that are not whole pixels round down.
     */
    public static double heightPercentageFloor(Context context, double x) {
        //需求返回为1280px处的长度
        return Math.floor((x / 1280) * DeviceUtil.getScreenHeight(context));
    }

    /**
     * With no type, the three-argument overload returns just the host, /s/img/ and the sign.
     */
    public static String genImageUrl(String sign) {
        return genImageUrl(sign, null, null);
    }

    /**
     * Circle-type URL at the 152*152 size.
     */
    public static String getShortCircleImageUrl(String sign) {
        return genImageUrl(sign, ImageType.CIRCLE, ImageSize.S_152_152);
    }

    public static String getShortCircleImageUrl(String sign, String imageSize) {
        return genImageUrl(sign, ImageType.CIRCLE, imageSize);
    }

    /**
     * Always appends /type/simple. The size segment is added only when both numbers are
     * non-negative, so -1 omits it. For example, sign abc with 100 and 200 gives
     * <host>/s/img/abc/type/simple/_p/100*200.
     */
    public static String genImageUrl(String sign, int x, int y) {
        if (sign == null) {
            return null;
        }
        String host = StringUtil.rstrip(NetCode.cdnHost(), "/");
        StringBuilder url = new StringBuilder(host + "/s/img/");
        url.append(sign + "/type/simple");
        if (x >= 0 && y >= 0) {
            url.append("/_p/" + x + "*" + y);
        }
        return url.toString();
    }

    /**
     * A null type or size counts as empty. The size is added only when a type is present: (abc,
     * null, "50*50") gives <host>/s/img/abc, while (abc, circle, 50*50) gives
     * <host>/s/img/abc/type/circle/_p/50*50.
     */
    public static String genImageUrl(String sign, String filterType,
            String xystring) {
        if (sign == null) {
            return null;
        }

        String host = StringUtil.rstrip(NetCode.cdnHost(), "/");
        StringBuilder url = new StringBuilder(host + "/s/img/");

        filterType = filterType != null ? filterType : "";
        xystring = xystring != null ? xystring : "";

        // split takes a regex, so * is escaped. When it yields exactly two parts they are
        // rejoined. For "50*50*" this drops the trailing star, because split discards trailing
        // empty strings; other shapes pass through unchanged.
        String[] xystrs = xystring.split("\\*");
        if (2 == xystrs.length) {
            xystring = xystrs[0] + "*" + xystrs[1];
        }

        url.append(sign);
        if (!filterType.equals("")) {
            url.append("/type/" + filterType);

            if (!xystring.equals("")) {
                url.append("/_p/" + xystring);
            }
        }
        return url.toString();
    }

    /**
     * The audio URL has no type or size segments, only <host>/s/audio/<sign>; a null sign gives
     * null.
     */
    public static String genAudioUrl(String sign) {
        if (sign == null) {
            return null;
        }
        String host = StringUtil.rstrip(NetCode.cdnHost(), "/");
        StringBuilder url = new StringBuilder(host + "/s/audio/");
        url.append(sign);

        return url.toString();
    }

    @SuppressLint("SimpleDateFormat")
    public static String formatDate(int timestamp) {
        // The cast to long comes before multiplying by 1000, because seconds times 1000 overflow
        // int; 1426574797 * 1000 is far above Integer.MAX_VALUE. Formatting uses the default time
        // zone.
        Date d = new Date((long) timestamp * 1000);
        SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd");

        return sf.format(d);
    }

    @SuppressLint("SimpleDateFormat")
    public static String lastQuarter() {
        SimpleDateFormat mDataFormat = new SimpleDateFormat("yyyyMMdd");
        Calendar calendar = Calendar.getInstance();
        // Calendar.add keeps the day in range, so three months back from May 31 gives Feb 28 or
        // 29.
        calendar.add(Calendar.MONTH, -3);
        String quarterStr = mDataFormat.format(calendar.getTime());

        return quarterStr;
    }

    @SuppressLint("SimpleDateFormat")
    public static String today() {
        // Current local date in the same yyyyMMdd form as lastQuarter.
        SimpleDateFormat mDataFormat = new SimpleDateFormat("yyyyMMdd");
        String today = mDataFormat.format(new Date());
        return today;
    }

    public static String verboseTime(int timestamp) {
        // Uses hour as the largest unit and treats future times as just now, so anything a day or
        // more old is shown as a yyyy-MM-dd date.
        return verboseTime(timestamp, "hour", true);
    }

    /**
     * maxExpr names the largest unit allowed: min, hour, day or month; any other value lets years
     * through. Once the gap needs a larger unit, retStr stays empty and the absolute date is
     * returned. Months count as 30 days and years as 12 such months. For example, a 7200 s gap
     * gives 120 minutes, then 2 hours, so the result is 2小时前.
     */
    public static String verboseTime(int timestamp, String maxExpr, boolean ignoreFuture) {
        // Zero is treated as an unknown time rather than the 1970 epoch.
        if (timestamp == 0) {
            return "很久前";
        }
        long now = System.currentTimeMillis() / 1000;
        // 去除毫秒的部分
        long diff = now - timestamp;

        boolean future = false;
        // A future time returns at once when ignoreFuture is set. Otherwise it is measured by its
        // absolute gap and later gets 后 instead of 前.
        if (diff < 0) {
            future = true;
            diff = -diff;
            if (ignoreFuture) {
                return "刚刚";
            }
        }

        String retStr = "";

        long minute = diff / 60;
        if (minute < 60) { // 一个小时内
            // Gaps under 60 seconds round down to zero minutes and return the just-now text with
            // no suffix.
            if (minute == 0) {
                return "刚刚";
            }
            retStr = minute + "分钟";
        } else if (!maxExpr.equals("min")) {
            long hour = minute / 60;
            if (hour < 24) { //一天内
                retStr = hour + "小时";
            } else if (!maxExpr.equals("hour")) {
                long day = hour / 24;
                if (day < 30) {
                    retStr = day + "天";
                } else if (!maxExpr.equals("day")) {
                    long month = day / 30;
                    if (month < 12) {
                        retStr = month + "月";
                    } else if (!maxExpr.equals("month")) {
                        long year = month / 12;
                        retStr = year + "年";
                    }
                }
            }
        }

        if (retStr.equals("")) {
            retStr = formatDate(timestamp);
        } else {
            if (future) {
                retStr += "后";
            } else {
                retStr += "前";
            }
        }

        return retStr;

    }

    /**
     * Fixed-scale variant with no maxExpr. Future times and gaps under a minute read as just now,
     * and gaps up to 9 days are relative. From 10 days on, the result is a month-and-day date with
     * no year: a 10-day gap gives day = 10 and falls through to MM月dd日.
     */
    public static String verboseIntaractTime(int timestamp) {
        if (timestamp == 0) {
            return "很久前";
        }
        long now = System.currentTimeMillis() / 1000;
        // 去除毫秒的部分
        long diff = now - timestamp;

        if (diff < 0) {
            return "刚刚";
        }

        String retStr = "";

        long minute = diff / 60;
        if (minute < 60) { // 一个小时内
            if (minute == 0) {
                return "刚刚";
            }
            retStr = minute + "分钟";
        } else {
            long hour = minute / 60;
            if (hour < 24) { //一天内
                retStr = hour + "小时";
            } else {
                long day = hour / 24;
                if (day < 10) {
                    retStr = day + "天";
                }
            }
        }

        if (retStr.equals("")) {
            Date d = new Date((long) timestamp * 1000);
            SimpleDateFormat sf = new SimpleDateFormat("MM月dd日");
            retStr = sf.format(d);
        } else {
            retStr += "前";
        }

        return retStr;
    }

    public static String verboseSimilarity(String similarity) {
        // Parsing throws NumberFormatException on non-numeric text. Math.round rounds halves up,
        // so "87.5" gives 88%相似度.
        double sim = Double.parseDouble(similarity);
        long simi = Math.round(sim);
        return simi + "%相似度";
    }

    public static String verboseDistance(String distance) {
        double dist = Double.parseDouble(distance);
        long diste = Math.round(dist);
        // Values under 0.5, negatives included, round below 1 and give 1公里内; "2.4" gives 2公里.
        if (diste < 1) {
            return "1公里内";
        } else {
            return diste + "公里";
        }
    }

    public static String verboseLevel(String level) {
        return "LV." + level;
    }

    public static int px2sp(Context context, int pxValue) {
        // Rescales the value to this screen's density with px before handing it to
        // DensityUtil.px2sp.
        return DensityUtil.px2sp(context, px(context, pxValue));
    }

    /**
     * Treats the input as pixels on a 320 dpi design and rescales to the device dpi; 10 at 480 dpi
     * becomes 15. Positive results below 1 are raised to 1 so they never round to 0: 1 at 120 dpi
     * gives 0.375, kept as 1.
     */
    public static int px(Context context, int pxValue) {
        float densityDpi = pxValue;
        int screenDensityDpi = DeviceUtil.getScreenDensityDpi(context);
        if (screenDensityDpi != 320) {
            densityDpi = densityDpi * 1.0f / 320 * screenDensityDpi;
        }
        if (densityDpi > 0 && densityDpi < 1) {
            densityDpi = 1;
        }
        return Math.round(densityDpi);
    }

    /**
     * Same computation as AuthUtil.getPosterSign: the id, a colon and the key, or PosterKey when
     * the key is null or empty, passed to MD5.md5Hex.
     */
    public static String getPosterSign(String posterId, String key) {
        return MD5.md5Hex(posterId + ":" + (TextUtils.isEmpty(key) ? PosterKey : key));
    }

    /**
     * Adds uid and a seconds timestamp t only when the host is example or under it, or equals the
     * host of NetCode.cdnHost() or NetCode.host(). Any other URL, including one with no host,
     * comes back re-serialised without change.
     */
    public static String appendUrlExtraParam(String url) {
        Uri uri = Uri.parse(url);
        String author_uri = "";
        if (uri == null) {
            return author_uri;
        } else if (uri.getHost() != null && (isExampleHost(uri.getHost()) || isHostOf(NetCode
                .cdnHost(), uri.getHost()) || isHostOf(NetCode.host(), uri.getHost()))) {
            Uri.Builder ub = uri.buildUpon();
            //加密的uid
            try {
                // If the uid lookup throws, the error is printed and the URL goes on without uid
                // but still gets t.
                ub.appendQueryParameter("uid", ManagerFactory.getConnectionManager().getUid());
            } catch (LinkusException e) {
                e.printStackTrace();
            }
            //增加当前时间戳防止缓存
            ub.appendQueryParameter("t", String.valueOf(System.currentTimeMillis() / 1000));
            return ub.toString();
        } else {
            return uri.toString();
        }
    }

    private static boolean isExampleHost(String host) {
        // Case-insensitive match of the bare name or any subdomain: "App.Example" matches,
        // "myexample" does not.
        String h = host.toLowerCase(Locale.US);
        return h.equals("example") || h.endsWith(".example");
    }

    private static boolean isHostOf(String baseUrl, String host) {
        if (TextUtils.isEmpty(baseUrl)) {
            return false;
        }
        String baseHost = Uri.parse(baseUrl).getHost();
        if (baseHost == null) {
            baseHost = Uri.parse("http://" + baseUrl).getHost();
        }
        return host.equalsIgnoreCase(baseHost);
    }

    public static String appendUrlExtraUidParam(String url) {
        // Unlike appendUrlExtraParam, adds uid to every URL whatever its host, and adds no
        // timestamp.
        Uri.Builder ub = Uri.parse(url).buildUpon();
        //加密的uid
        try {
            ub.appendQueryParameter("uid", ManagerFactory.getConnectionManager().getUid());
        } catch (LinkusException e) {
            e.printStackTrace();
        }
        return ub.toString();
    }


    /**
     * Finds this app's process by package name. It counts as background only when its importance
     * equals IMPORTANCE_BACKGROUND exactly; other levels, or no matching process, give false.
     */
    public static boolean isBackground(Context context) {

        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context
                .ACTIVITY_SERVICE);
        List<RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
        for (RunningAppProcessInfo appProcess : appProcesses) {
            if (appProcess.processName.equals(context.getPackageName())) {
                if (appProcess.importance == RunningAppProcessInfo.IMPORTANCE_BACKGROUND) {
                    return true;
                } else {
                    return false;
                }
            }
        }
        return false;
    }

    public static void main(String[] args) {
        // Prints the yyyy-MM-dd form of a fixed sample timestamp in the default time zone.
        System.out.println(formatDate(1426574797));
    }

    /**
     * Values for the filterType argument of genImageUrl.
     */
    public interface ImageType {
        public final static String CIRCLE = "circle";
        public final static String SIMPLE = "simple";
    }

    /**
     * Width*height size strings for the xystring argument of genImageUrl.
     */
    public static class ImageSize {
        public static final String S_50_50 = "50*50";
        public static final String S_85_85 = "85*85";
        public final static String S_152_152 = "152*152";
        public static final String S_300_300 = "300*300";
        public static final String S_200_200 = "200*200";
    }
}
