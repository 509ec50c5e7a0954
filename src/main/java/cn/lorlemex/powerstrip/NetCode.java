/*
 * Resolves the app's own server hosts: each accessor reads a system property and falls back to the
 * built-in host.
 */
package cn.lorlemex.powerstrip;

/**
 * 应用自己的服务器地址；系统属性 powerstrip.host / powerstrip.cdnHost 可改指向（为空保持默认）
 */
public final class NetCode {
    private static final String HOST = "http://app.example";
    private static final String CDN_HOST = "http://cdn.example";

    private NetCode() {}

    public static String host() {
        return setting("powerstrip.host", HOST);
    }

    public static String cdnHost() {
        return setting("powerstrip.cdnHost", CDN_HOST);
    }

    public static String setting(String key, String def) {
        // A missing property and an empty one are treated alike, so a property set to "" keeps
        // def.
        String value = System.getProperty(key, "");
        return value.length() > 0 ? value : def;
    }
}
