/*
 * Passes "posterId:key" to MD5.md5Hex, substituting PosterKey when the key is null or empty.
 */
package cn.lorlemex.utils;

import android.text.TextUtils;

public class AuthUtil {
    public final static String PosterKey = "POSTER_KEY";

    public static String getPosterSign(String posterId, String key) {
        return MD5.md5Hex(posterId + ":" + (TextUtils.isEmpty(key) ? PosterKey : key));
    }
}
