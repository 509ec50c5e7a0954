package cn.lorlemex.utils;

import android.text.TextUtils;

import cn.lorlemex.powerstrip.R;

import net.alnetro.linkus.sdk.LinkusException;

public class LinkusExceptionUtil {
    /**
     * Maps a Linkus error code in -1000..-1020 to a localized string; any other code yields an
     * empty string, never null.
     */
    public static String getErrMsg(int msgCode) {
        String msg = "";
        switch (msgCode) {
            case -1000:
                msg = ResUtil.getString(R.string.linkus_unkonwn_err);
                break;
            case -1001:
                msg = ResUtil.getString(R.string.linkus_io_excption);
                break;
            case -1002:
                msg = ResUtil.getString(R.string.linkus_net_err);
                break;
            case -1003:
                msg = ResUtil.getString(R.string.linkus_parse_err);
                break;
            case -1004:
                msg = ResUtil.getString(R.string.linkus_no_data);
                break;
            case -1005:
                msg = ResUtil.getString(R.string.linkus_xmpp_init_err);
                break;
            case -1006:
                msg = ResUtil.getString(R.string.linkus_device_add_err);
                break;
            case -1007:
                msg = ResUtil.getString(R.string.linkus_invalid_username_password);
                break;
            case -1008:
                msg = ResUtil.getString(R.string.linkus_lable_conflict_error);
                break;
            case -1009:
                msg = ResUtil.getString(R.string.linkus_kickout);
                break;
            case -1010:
                msg = ResUtil.getString(R.string.linkus_get_data_err);
                break;
            case -1011:
                msg = ResUtil.getString(R.string.linkus_set_data_err);
                break;
            case -1012:
                msg = ResUtil.getString(R.string.linkus_server_unavailable);
                break;
            case -1013:
                msg = ResUtil.getString(R.string.linkus_not_authenticated);
                break;
            case -1014:
                msg = ResUtil.getString(R.string.linkus_response_out_time);
                break;
            case -1015:
                msg = ResUtil.getString(R.string.linkus_device_connect_err);
                break;
            case -1016:
                msg = ResUtil.getString(R.string.linkus_started);
                break;
            case -1017:
                msg = ResUtil.getString(R.string.linkus_invalid_version);
                break;

            case -1018:
                msg = ResUtil.getString(R.string.linkus_device_control_unautherized);
                break;

            case -1019:
                msg = ResUtil.getString(R.string.linkus_device_no_qrcode);
                break;
            case -1020:
                msg = ResUtil.getString(R.string.linkus_invalid_state);
                break;
        }
        return msg;
    }

    /**
     * Falls back to the raw code and exception message when the code has no mapped string.
     */
    public static String getErrMsg(LinkusException e) {
        String errMsg = LinkusExceptionUtil.getErrMsg(e.getCode());
        if (TextUtils.isEmpty(errMsg))
            errMsg = "Error Code: " + e.getCode() + "; Error msg:"
                    + e.getMessage();
        return errMsg;
    }
}
