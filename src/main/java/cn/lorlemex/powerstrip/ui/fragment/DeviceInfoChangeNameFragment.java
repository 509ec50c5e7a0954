/*
 * Screen for editing a device nickname that returns the typed name to the host activity. Arguments
 * supply a MyDeviceInfo under KEY_DEVICE_INFO, and the name EditText drives a character counter as
 * text changes. Leaving through back, the title bar or its left button sets either an OK result
 * with the name or a CANCELED result. While the view exists, the fragment listens on EventBus for
 * CancelledAuthEvent and closes the host activity when authorization for this same device is
 * cancelled and that activity is not on top.
 */
package cn.lorlemex.powerstrip.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import cn.lorlemex.powerstrip.AppApplication;
import cn.lorlemex.powerstrip.R;
import cn.lorlemex.powerstrip.event.CancelledAuthEvent;
import cn.lorlemex.powerstrip.model.MyDeviceInfo;
import cn.lorlemex.powerstrip.ui.BaseTitleFragment;
import cn.lorlemex.utils.ResUtil;

import de.greenrobot.event.EventBus;

public class DeviceInfoChangeNameFragment extends BaseTitleFragment implements TextWatcher {
    public static final String KEY_DEVICE_INFO = "deviceInfo";
    public static final String KEY_LAST_CHANGE_NAME = "lastChangeName";
    private MyDeviceInfo mMyDeviceInfo;
    private EditText mEtName;
    private EditText mEtHintInputNum;
    /**
     * Compared with the typed name in exit(); while it is null, every non-empty name is returned.
     */
    public String lastChangename = null;

    @Override
    protected int getContentViewID() {
        return R.layout.fragment_device_info_change_name;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Registered here and unregistered in onDestroyView, so events arrive while the view
        // exists.
        EventBus.getDefault().register(this);
        initView(view);
        setTitleBar();
    }

    private void initView(View view) {
        mEtName = (EditText) view.findViewById(R.id.et_name);

        mEtName.addTextChangedListener(this);

        mEtHintInputNum = (EditText) view.findViewById(R.id.et_hint_input_num);


    }

    private void setTitleBar() {
        Bundle bundle = getArguments();
        if (bundle != null) {
            // Device info is read only here, so the event handler and getCurrentDeviceLID see null
            // unless the arguments carry it.
            mMyDeviceInfo = (MyDeviceInfo) bundle.getSerializable(KEY_DEVICE_INFO);

        }


        if (mMyDeviceInfo != null && mMyDeviceInfo.getRosterItem() != null && !TextUtils.isEmpty(mMyDeviceInfo.getRosterItem().name)) {
        }


        mTitleBar.setLeftBtnOnclickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().setResult(Activity.RESULT_CANCELED);
                finish();
            }
        });

        mTitleBar.setRightTxtBtn("保存");
        mTitleBar.setTitleTxt(ResUtil.getString(R.string.change_nickname));
        mTitleBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                exit();

            }
        });


    }


    @Override
    public boolean interceptOnBackPressed() {

        exit();

        return false;

    }

    /**
     * A non-empty field yields RESULT_OK with the text under "name"; an empty field yields
     * RESULT_CANCELED. In both cases the fragment finishes.
     */
    private void exit() {
        if (mEtName.getText().length() > 0) {
            if (lastChangename == null || mEtName.getText().toString() != lastChangename) {
                Intent intent = new Intent();
                intent.putExtra("name", mEtName.getText().toString());
                getActivity().setResult(Activity.RESULT_OK, intent);

                finish();
                return;
            }
        }

        getActivity().setResult(Activity.RESULT_CANCELED);

        finish();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // Shows the typed length out of 10, so three characters give "(3/10)"; an empty field
        // clears the counter.
        if (s.length() == 0) {
            mEtHintInputNum.setText(null);
        } else {
            mEtHintInputNum.setText("(" + s.length() + "/10)");
        }
    }

    /**
     * EventBus delivers this on the main thread, matched by method name and parameter type. The
     * activity is closed only when the cancelled LID equals this device's LID and the activity is
     * not the task's top one.
     */
    public void onEventMainThread(CancelledAuthEvent cancelledAuthEvent) {
        if (cancelledAuthEvent == null) {
            return;
        }

        if (mMyDeviceInfo != null && mMyDeviceInfo.mRosterItem != null && mMyDeviceInfo.mRosterItem.LID.equals(cancelledAuthEvent.getDeviceLID())) {
            if (!AppApplication.isTaskTopActivity(getActivity())) {
                getActivity().finish();
            }
        }
    }

    /**
     * Returns the empty string when there is no device info or roster item.
     */
    public String getCurrentDeviceLID() {
        return mMyDeviceInfo != null && mMyDeviceInfo.getRosterItem() != null ? mMyDeviceInfo.getRosterItem().LID : "";
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        EventBus.getDefault().unregister(this);
    }
}
