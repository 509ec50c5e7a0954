/*
 * Version-update data, with every field, even code and force flag, kept as a string.
 */
package cn.lorlemex.powerstrip.model;

/**
 * 版本更新通用处理数据
 */
public class UpdateConfig {
    public String versionName;// 版本名称
    public String versionCode;
    public String description;// 版本描述
    public String forceUpdate;// 是否强更

}
