/*
 * Builds the page shown when no users are authorized. The user types a mobile number and taps the
 * confirm icon; a number that passes the phone-format check goes to the owning
 * DeviceAuthFragment's auth method, and otherwise a toast reports the wrong format.
 */
package cn.lorlemex.powerstrip.ui.pager;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import cn.lorlemex.powerstrip.R;
import cn.lorlemex.powerstrip.ui.BasePager;
import cn.lorlemex.powerstrip.ui.fragment.DeviceAuthFragment;
import cn.lorlemex.powerstrip.ui.widget.MyViewUtils;
import cn.lorlemex.utils.StringUtil;
import cn.lorlemex.utils.ToastUtil;

/**
 * mViewPage为空的界面，可以输入授权的手机号
 */
public class DeviceAuthEmptyPager extends BasePager implements View.OnClickListener {
    private EditText mEtAuthMobile; // 输入手机号的输入框
    private ImageView mIvOk; // 确认按钮
    private View view;
    private DeviceAuthFragment deviceAuthFragment;

    /**
     * The context comes from the fragment's activity, so the fragment must already be attached
     * when this pager is constructed.
     */
    public DeviceAuthEmptyPager(DeviceAuthFragment deviceAuthFragment) {
        super(deviceAuthFragment.getActivity());
        this.deviceAuthFragment = deviceAuthFragment;
    }

    @Override
    public View initView() {
        view = MyViewUtils.inflate(R.layout.pager_device_auth_empty);
        mIvOk = (ImageView) view.findViewById(R.id.iv_ok);
        mIvOk.setOnClickListener(this);
        mEtAuthMobile = (EditText) view.findViewById(R.id.et_auth_mobile);
        return view;
    }

    @Override
    public void onClick(View v) {
        // The text is read once for the check and again for auth, so both see the same input.
        if (v.getId() == R.id.iv_ok) {
            // 校验手机号的格式
            if (!StringUtil.CheckIsPhone(mEtAuthMobile.getText().toString())){
                ToastUtil.shortToast(R.string.phone_number_format_is_wrong);
            }else {
                deviceAuthFragment.auth(mEtAuthMobile.getText().toString());
            }
        }
    }

    // 刷新界面
    public void refreshView() {
        // Works only after initView has run, because the input box is looked up there and is null
        // before.
        mEtAuthMobile.setText("");
    }
}
