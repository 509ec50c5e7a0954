package cn.lorlemex.utils;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

/**
 * Json 解析，解析失败返回 null
 */
public final class GsonUtil {
    private static final Gson GSON = new Gson();

    private GsonUtil() {}

    public static <T> T fromJson(String json, Class<T> clazz) {
        try {
            return GSON.fromJson(json, clazz);
        } catch (JsonParseException e) {
            LogUtil.e("json 解析失败：" + e.getMessage());
            return null;
        }
    }
}
