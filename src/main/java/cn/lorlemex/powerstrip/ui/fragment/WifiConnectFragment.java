/*
 * Lets the user enter or confirm a Wi-Fi name and password and returns them to the hosting
 * activity. At view creation a WifiAdmin starts a scan and the sorted list it reports is kept. The
 * SSID and password come from the arguments, and the SSID comes from the current connection when
 * none was passed. The connect button accepts only an SSID found in that stored list, then sets
 * RESULT_OK with SSID and password extras and finishes.
 */
package cn.lorlemex.powerstrip.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cn.lorlemex.powerstrip.R;
import cn.lorlemex.powerstrip.helper.WifiAdmin;
import cn.lorlemex.powerstrip.ui.BaseFragment;
import cn.lorlemex.powerstrip.ui.widget.CommonTitleBar;
import cn.lorlemex.powerstrip.ui.widget.ExtEditText;
import cn.lorlemex.powerstrip.ui.widget.LimitClickOnClickListener;
import cn.lorlemex.utils.ResUtil;
import cn.lorlemex.utils.StringUtil;
import cn.lorlemex.utils.ToastUtil;

import java.util.List;

/**
 * 连接无线网络界面
 */
public class WifiConnectFragment extends BaseFragment {

    private WifiAdmin mWifiAdmin;
    private List<ScanResult> mWifiList;
    /**
     * true means the password shows as plain text; each tap on the right drawable flips the state,
     * so the first tap hides it.
     */
    private boolean mShowPassword = true;

    private ExtEditText mEtPassword;

    private String mSSID;
    private String mPassword;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_wifi_connect;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // 获取wifiList
        mWifiAdmin = new WifiAdmin(getContext());
        mWifiAdmin.startScan();
        // The list is read once, right after startScan; the connect check compares against this
        // stored list and never rereads it.
        mWifiList = mWifiAdmin.getSortedWifiList();
        Bundle bundle = getArguments();
        if (bundle != null) {
            // Missing keys give empty strings; without a bundle both fields stay null, which
            // TextUtils.isEmpty also treats as empty.
            mSSID = bundle.getString("currSSID", "");
            mPassword = bundle.getString("currPassword", "");
        }
        if (TextUtils.isEmpty(mSSID)) {
            // Only when no SSID was passed is it taken from WifiAdmin.getSSID() through
            // StringUtil.megastrip with a double-quote argument.
            mSSID = StringUtil.megastrip(mWifiAdmin.getSSID(), true, true, "\"");
        }
        mEtPassword = (ExtEditText) findViewById(R.id.et_password);
        mEtPassword.setDrawableRightListener(new ExtEditText.DrawableRightListener() {
            @Override
            public void onDrawableRightClick(View view) {
                if (mShowPassword == false) {
                    // After the eye icon and input type are swapped, the cursor is placed at the
                    // end of the text so typing continues after the existing characters.
                    mEtPassword.setCompoundDrawablesWithIntrinsicBounds(R.mipmap.lock, 0, R.mipmap.view, 0);
                    mEtPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    mEtPassword.setSelection(mEtPassword.length());
                } else {
                    mEtPassword.setCompoundDrawablesWithIntrinsicBounds(R.mipmap.lock, 0, R.mipmap.no_view, 0);
                    mEtPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    mEtPassword.setSelection(mEtPassword.length());
                }
                mShowPassword = !mShowPassword;
            }
        });
        if (!TextUtils.isEmpty(mSSID)) {
            EditText etSSID = (EditText) findViewById(R.id.et_ssid);
            etSSID.setText(mSSID);
        }
        if (!TextUtils.isEmpty(mPassword)) {
            mEtPassword.setText(mPassword);
            mEtPassword.setSelection(mEtPassword.length());
        }
        TextView tvConnect = (TextView) findViewById(R.id.tv_connect);
        tvConnect.setOnClickListener(new LimitClickOnClickListener() {
            @Override
            public void onLimitClick(View v) {
                EditText etSSID = (EditText) findViewById(R.id.et_ssid);
                // The SSID is reread from the field at click time, so a user edit replaces the
                // prefilled value.
                mSSID = etSSID.getText().toString();
                if (TextUtils.isEmpty(mSSID)) {
                    ToastUtil.shortToast(getContext(), ResUtil.getString(R.string.wifi_ssid_empty));
                    return;
                }
                boolean wifiAvailable = false;
                if (mWifiList != null) {
                    // The match is exact and case-sensitive; a null or empty scan list leaves
                    // wifiAvailable false, so every SSID is rejected with the not-available toast.
                    for (ScanResult sr : mWifiList) {
                        if (sr.SSID.equals(mSSID)) {
                            wifiAvailable = true;
                            break;
                        }
                    }
                }
                if (!wifiAvailable) {
                    ToastUtil.shortToast(getContext(), ResUtil.getString(R.string.wifi_not_available));
                    return;
                }
                // The password is not checked and may be empty; the caller receives it under the
                // "password" key next to "SSID".
                mPassword = mEtPassword.getText().toString();
                Intent intent = new Intent();
                intent.putExtra("SSID", mSSID);
                intent.putExtra("password", mPassword);
                getActivity().setResult(Activity.RESULT_OK, intent);
                finish();
            }
        });
        CommonTitleBar titleBar = (CommonTitleBar) findViewById(R.id.title_layout);
        titleBar.setLeftBtnOnclickListener(new LimitClickOnClickListener() {
            @Override
            public void onLimitClick(View v) {
                backPressed();
            }
        });
    }
}
