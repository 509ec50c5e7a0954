/*
 * Turns Linkus SDK error codes into localized messages from string resources. The int overload
 * maps each listed LinkusException code to its resource through ResUtil and returns an empty
 * string for any other code. The exception overload reuses it. When that lookup yields nothing, it
 * builds fallback text from the raw code and the exception message, so callers always get some
 * text to show.
 */
package cn.lorlemex.utils;

import android.text.TextUtils;

import cn.lorlemex.powerstrip.R;

import net.alnetro.linkus.sdk.LinkusException;

public class LinkusExceptionUtil {
    public static String getErrMsg(int msgCode) {
        // Starts empty, so an unlisted code falls through the switch and returns "". The exception
        // overload treats that as the signal to use its fallback.
        String msg = "";
        // Case labels must be compile-time constants, so a new code needs both a case using a
        // LinkusException constant and a matching string resource. There is no default branch.
        switch (msgCode) {
            case LinkusException.unkonwn_err:
                msg = ResUtil.getString(R.string.linkus_unkonwn_err);
                break;
            case LinkusException.io_excption:
                msg = ResUtil.getString(R.string.linkus_io_excption);
                break;
            case LinkusException.net_err:
                msg = ResUtil.getString(R.string.linkus_net_err);
                break;
            case LinkusException.parse_err:
                msg = ResUtil.getString(R.string.linkus_parse_err);
                break;
            case LinkusException.no_data:
                msg = ResUtil.getString(R.string.linkus_no_data);
                break;
            case LinkusException.xmpp_init_err:
                msg = ResUtil.getString(R.string.linkus_xmpp_init_err);
                break;
            case LinkusException.device_add_err:
                msg = ResUtil.getString(R.string.linkus_device_add_err);
                break;
            case LinkusException.invalid_username_password:
                msg = ResUtil.getString(R.string.linkus_invalid_username_password);
                break;
            case LinkusException.lable_conflict_error:
                msg = ResUtil.getString(R.string.linkus_lable_conflict_error);
                break;
            case LinkusException.kickout:
                msg = ResUtil.getString(R.string.linkus_kickout);
                break;
            case LinkusException.get_data_err:
                msg = ResUtil.getString(R.string.linkus_get_data_err);
                break;
            case LinkusException.set_data_err:
                msg = ResUtil.getString(R.string.linkus_set_data_err);
                break;
            case LinkusException.server_unavailable:
                msg = ResUtil.getString(R.string.linkus_server_unavailable);
                break;
            case LinkusException.not_authenticated:
                msg = ResUtil.getString(R.string.linkus_not_authenticated);
                break;
            case LinkusException.response_out_time:
                msg = ResUtil.getString(R.string.linkus_response_out_time);
                break;
            case LinkusException.device_connect_err:
                msg = ResUtil.getString(R.string.linkus_device_connect_err);
                break;
            case LinkusException.started:
                msg = ResUtil.getString(R.string.linkus_started);
                break;
            case LinkusException.invalid_version:
                msg = ResUtil.getString(R.string.linkus_invalid_version);
                break;

            case LinkusException.device_control_unautherized:
                msg = ResUtil.getString(R.string.linkus_device_control_unautherized);
                break;

            case LinkusException.device_no_qrcode:
                msg = ResUtil.getString(R.string.linkus_device_no_qrcode);
                break;
            case LinkusException.invalid_state:
                msg = ResUtil.getString(R.string.linkus_invalid_state);
                break;
        }
        return msg;
    }

    public static String getErrMsg(LinkusException e) {
        // The exception must be non-null; its code is looked up before the message is touched.
        String errMsg = LinkusExceptionUtil.getErrMsg(e.getCode());
        // TextUtils.isEmpty covers both a null and an empty lookup. For example, an unlisted code
        // gives "Error Code: <code>; Error msg:<message>", and a null message is appended as the
        // text null.
        if (TextUtils.isEmpty(errMsg))
            errMsg = "Error Code: " + e.getCode() + "; Error msg:"
                    + e.getMessage();
        return errMsg;
    }
}
