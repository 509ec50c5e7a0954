/*
 * Popup advertisement read from JSON: parseResult passes the text to GsonUtil, which fills the
 * private fields by their @SerializedName keys, and the getters expose the values read-only.
 */
package cn.lorlemex.powerstrip.model;

import cn.lorlemex.utils.GsonUtil;

import com.google.gson.annotations.SerializedName;

/**
 * 弹窗广告
 */
public class PopupAd extends BaseData {

    /**
     * The JSON keys are the field names without the m prefix; a key missing from the content
     * leaves its field at the default false, 0 or null.
     */
    @SerializedName("canClose")
    private boolean mCanClose;
    @SerializedName("duration")
    private long mDuration;
    @SerializedName("image")
    private String mImage;
    @SerializedName("title")
    private String mTitle;
    @SerializedName("url")
    private String mUrl;
    @SerializedName("interval")
    private long mInterval;

    /**
     * 是否可以关闭
     */
    public boolean isCanClose() {
        return mCanClose;
    }

    /**
     * 显示时长
     */
    public long getDuration() {
        return mDuration;
    }

    /**
     * 图片地址
     */
    public String getImage() {
        return mImage;
    }

    /**
     * 标题
     */
    public String getTitle() {
        return mTitle;
    }

    /**
     * 跳转链接
     */
    public String getUrl() {
        return mUrl;
    }

    /**
     * 间隔
     */
    public long getInterval() {
        return mInterval;
    }

    /**
     * 解析结果信息
     */
    public static PopupAd parseResult(String content) {
        // What comes back for empty or malformed content is decided by GsonUtil.
        return GsonUtil.fromJson(content, PopupAd.class);
    }
}
