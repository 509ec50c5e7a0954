/*
 * Lists the authorized users in a RecyclerView and lets the owner act on them. refreshView copies
 * the given list into a field the adapter is built on, creating the adapter on the first call and
 * only notifying it on later calls. Tapping a row opens a dialog to cancel that authorization,
 * with an extra edit choice when the entry's auth is 3. Tapping the authorize icon opens a
 * phone-input dialog. All resulting actions go back to DeviceAuthFragment.
 */
package cn.lorlemex.powerstrip.ui.pager;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import cn.lorlemex.powerstrip.R;
import cn.lorlemex.powerstrip.ui.BasePager;
import cn.lorlemex.powerstrip.ui.adapter.DeviceAuthAdapter;
import cn.lorlemex.powerstrip.ui.fragment.DeviceAuthFragment;
import cn.lorlemex.powerstrip.ui.widget.DialogUtil;
import cn.lorlemex.powerstrip.ui.widget.MyViewUtils;
import cn.lorlemex.utils.ResUtil;

import java.util.ArrayList;
import java.util.List;

import net.alnetro.linkus.sdk.bean.AuthedUser;

/**
 * 授权信息加载成功的页面
 */
public class DeviceAuthSuccessPager extends BasePager implements View.OnClickListener{
    private View mView;
    private RecyclerView mRecyclerView;
    private ImageView mIvAuth;
    private DeviceAuthAdapter mDeviceAuthAdapter;
    /**
     * refreshView refills this list in place and then only calls notifyDataSetChanged, which
     * relies on the adapter reading from the same list it was given.
     */
    private List<AuthedUser> mAuthedUsers = new ArrayList<>();
    private final DeviceAuthFragment mDeviceAuthFragment;

    /**
     * The context must be an Activity, since it is cast to one when the adapter and the dialogs
     * are created.
     */
    public DeviceAuthSuccessPager(Context context, DeviceAuthFragment deviceAuthFragment) {
        super(context);
        this.mDeviceAuthFragment = deviceAuthFragment;
    }

    @Override
    public View initView() {
        mView= MyViewUtils.inflate(R.layout.pager_device_auth_success);
        mRecyclerView= (RecyclerView) mView.findViewById(R.id.recyv);
        mIvAuth = (ImageView) mView.findViewById(R.id.iv_auth);
        mIvAuth.setOnClickListener(this);

        mRecyclerView.setLayoutManager(new LinearLayoutManager(mContext));

        return mView;
    }
    public void refreshView(List<AuthedUser> authedUsers) {
        // A null argument leaves the list empty, so no rows are shown.
        mAuthedUsers.clear();
        if (authedUsers != null)
            mAuthedUsers.addAll(authedUsers);

        // The first call creates the adapter and its click handling; later calls reuse it.
        // initView must have run first, since mRecyclerView is set there.
        if (mDeviceAuthAdapter == null){
            mDeviceAuthAdapter= new DeviceAuthAdapter(mAuthedUsers, (Activity) mContext);
            mDeviceAuthAdapter.setOnItemClickListener(new DeviceAuthAdapter.OnItemClickListener() {
                @Override
                public void onItemClick(View view, final int position) {
                    // auth为3时，给出解除授权或者编辑的选项
                    if(mAuthedUsers.get(position).auth == 3){
                        // The hint fills cancel_auth_hint with the user's mobile and then the
                        // current device name. Confirm cancels the authorization, cancel does
                        // nothing, and the third choice opens editing.
                        DialogUtil.showChooseThreeHintDialog((Activity) mContext
                                , String.format(ResUtil.getString(R.string.cancel_auth_hint), mAuthedUsers.get(position).mobile, mDeviceAuthFragment.getCurrentDeviceName())
                                , new DialogUtil.OnThreeBtnChooseListener() {
                                    @Override
                                    public void onChooseConfirm() {
                                        mDeviceAuthFragment.cancelAuth(mAuthedUsers.get(position));
                                    }

                                    @Override
                                    public void onChooseCancel() {}

                                    @Override
                                    public void onChooseThree() {
                                        mDeviceAuthFragment.onEidtAuth(mAuthedUsers.get(position));
                                    }
                                }, true, true);
                    }else {
                        // Any auth value other than 3 offers only confirm, which cancels the
                        // authorization, and cancel, which does nothing.
                        DialogUtil.showChooseHintDialog((Activity) mContext
                                , String.format(ResUtil.getString(R.string.cancel_auth_hint), mAuthedUsers.get(position).mobile, mDeviceAuthFragment.getCurrentDeviceName())
                                , new DialogUtil.OnChooseListener() {
                                    @Override
                                    public void onChooseConfirm() {
                                        mDeviceAuthFragment.cancelAuth(mAuthedUsers.get(position));
                                    }

                                    @Override
                                    public void onChooseCancel() {}
                                });
                    }
                }
            });
            mRecyclerView.setAdapter(mDeviceAuthAdapter);
        } else {
            mDeviceAuthAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onClick(View v) {
        if(v == mIvAuth){
            // The dialog gets a title, a hint and a message for empty input. The confirmed text is
            // passed straight to auth, and this method does no phone-format check of its own,
            // unlike the empty page.
            DialogUtil.showInputMoblieDialog((Activity) mContext, "输入要授权的账号", "请输入对方的手机号", "输入的手机号不能为空", new DialogUtil.OnInputDialogConfimListener() {
                @Override
                public void onConfirm(String inputText) {
                    mDeviceAuthFragment.auth(inputText);
                }
            });
        }
    }
}
