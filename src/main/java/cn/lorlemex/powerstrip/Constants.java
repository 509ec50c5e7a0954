/*
 * Mutable global flags and values shared across the app, held in public static fields.
 */
package cn.lorlemex.powerstrip;

/**
 * 全局状态
 */
public final class Constants {
    /** 正在自动登录 */
    public static boolean ISLOGING = false;
    /** 购买链接，来自产品配置 */
    public static String URL_BUY = "";

    private Constants() {}
}
