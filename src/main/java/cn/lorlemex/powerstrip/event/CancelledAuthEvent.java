/*
 * Carries which device lost control authorization and who revoked it, with display helpers that
 * fall back to IDs when nicknames are empty.
 */
package cn.lorlemex.powerstrip.event;

import android.text.TextUtils;

/**
 * 设备的控制授权被取消
 */
public class CancelledAuthEvent {
    private String deviceLID;
    private String devNickname;
    private String doCancelUid;
    private String doCancelNickname;

    public CancelledAuthEvent(String deviceLID, String devNickname, String doCancelUid, String doCancelNickname) {
        this.deviceLID = deviceLID;
        this.devNickname = devNickname;
        this.doCancelUid = doCancelUid;
        this.doCancelNickname = doCancelNickname;
    }

    public String getDeviceLID() {
        return deviceLID;
    }

    /** 取消者的昵称，无昵称时为其账号 */
    public String getShowDoCancelNickname() {
        // TextUtils.isEmpty treats null and "" alike, so either one falls back to doCancelUid.
        return TextUtils.isEmpty(doCancelNickname) ? doCancelUid : doCancelNickname;
    }

    /** 设备昵称，无昵称时为设备 LID */
    public String getShowDevNickname() {
        return TextUtils.isEmpty(devNickname) ? deviceLID : devNickname;
    }
}
