package cn.lorlemex.utils;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * 字符串工具
 */
public final class StringUtil {
    /** 11 位、以 1 开头的手机号 */
    private static final Pattern PHONE = Pattern.compile("^1\\d{10}$");

    private StringUtil() {}

    public static boolean CheckIsPhone(String mobile) {
        return mobile != null && PHONE.matcher(mobile).matches();
    }

    public static boolean isEmptyOrWhitespace(String s) {
        return s == null || s.trim().length() == 0;
    }

    public static String join(Collection<String> values, String separator) {
        StringBuilder sb = new StringBuilder();
        for (String value : values) {
            if (sb.length() > 0) {
                sb.append(separator);
            }
            sb.append(value);
        }
        return sb.toString();
    }

    /**
     * 按分隔符拆成集合，trim 为 true 时去掉每项首尾空白
     */
    public static Set<String> string2Set(String s, String separator, boolean trim) {
        Set<String> set = new HashSet<String>();
        for (String item : s.split(Pattern.quote(separator))) {
            set.add(trim ? item.trim() : item);
        }
        return set;
    }

    /**
     * 去掉首（left）尾（right）连续出现的 chars 中的字符，如 SSID 两侧的引号
     */
    public static String megastrip(String s, boolean left, boolean right, String chars) {
        if (s == null) {
            return null;
        }
        int start = 0;
        int end = s.length();
        while (left && start < end && chars.indexOf(s.charAt(start)) >= 0) {
            start++;
        }
        while (right && end > start && chars.indexOf(s.charAt(end - 1)) >= 0) {
            end--;
        }
        return s.substring(start, end);
    }

    public static String rstrip(String s, String chars) {
        return megastrip(s, false, true, chars);
    }
}
