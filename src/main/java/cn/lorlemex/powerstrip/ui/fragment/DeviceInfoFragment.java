/*
 * Shows one device's serial number, name and avatar, taken from the MyDeviceInfo in the fragment
 * arguments, and lets the user edit the name and avatar before saving both in one request. The
 * name is edited on a separate fragment started for a result, and the avatar comes from the
 * gallery or camera followed by the system cropper, all returning through onActivityResult.
 * mDeviceName holds the name first shown and mHeadBitmap holds any cropped picture; exit compares
 * the two to decide whether anything changed, then either closes, asks for confirmation, or calls
 * DeviceManager.setNameAndAvatar. While the view exists the fragment is registered on EventBus, so
 * it can close its activity when access to the shown device is cancelled.
 */
package cn.lorlemex.powerstrip.ui.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.lorlemex.powerstrip.AppApplication;
import cn.lorlemex.powerstrip.R;
import cn.lorlemex.powerstrip.event.CancelledAuthEvent;
import cn.lorlemex.powerstrip.helper.DefaultAvatarManager;
import cn.lorlemex.powerstrip.helper.DeviceManager;
import cn.lorlemex.powerstrip.model.MyDeviceInfo;
import cn.lorlemex.powerstrip.ui.BaseFragment;
import cn.lorlemex.powerstrip.ui.widget.CommonTitleBar;
import cn.lorlemex.powerstrip.ui.widget.DialogUtil;
import cn.lorlemex.utils.ResUtil;
import cn.lorlemex.utils.StatisticsUtil;
import cn.lorlemex.utils.ToastUtil;

import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.RoundingParams;
import com.facebook.drawee.view.SimpleDraweeView;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import net.alnetro.linkus.sdk.LinkusException;

/**
 * Handles clicks on the portrait and nickname rows itself; the title bar buttons get their own
 * listeners in onViewCreated.
 */
public class DeviceInfoFragment extends BaseFragment implements View.OnClickListener{
    private CommonTitleBar mTitleBar;
    private SimpleDraweeView mSDPortraitSimpleDraweeView;
    private View mRootView;
    private TextView mTVDeviceName;
    private TextView mTVSerialNumber;
    private MyDeviceInfo mMyDeviceInfo;
    /**
     * Argument key for the incoming device, also reused when passing the device on to the rename
     * fragment.
     */
    public static final String KEY_DEVICE_INFO = "deviceInfo";
    /**
     * Baseline name set by updateUI; exit treats the name as edited whenever the name view's text
     * no longer equals this value.
     */
    private String mDeviceName = null;
    private boolean canExit = false;  //是否可以退出或返回
    /**
     * 是否正在提交修改
     */
    private boolean mIsRunning;
    /**
     * Shown while the save request runs; failure paths dismiss it, and the success paths leave the
     * page with finish().
     */
    private Dialog mLoadingDialog;

    /* 相册选择图片 */
    private final static int MOBILE_GET_PIC = 1;
    /* 拍照 */
    private final static int TAKE_PHOTO = 2;
    /**
     * Created anew on every portrait click, but always around the single view inflated in
     * onViewCreated.
     */
    private PopupWindow mHeadPopup;
    private View mPopupHeadView;
    /**
     * Cropped avatar from the crop result; null until a crop returns data, and any non-null value
     * counts as an edit in exit and is sent with the save.
     */
    private Bitmap mHeadBitmap;
    private String lastChangeName = null;

    /**
     * Request code for the rename fragment, whose result carries the new name in the "name" extra.
     */
    private static final int CODE_REQUEST_DEVICE_INFO_CHANGE_NAME = 60001;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_device_info;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Records one page-view statistic each time the fragment is created.
        StatisticsUtil.onEvent(getContext(), "pv_device_info");
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Registered here and unregistered in onDestroyView, so CancelledAuthEvent is received
        // while the view exists.
        EventBus.getDefault().register(this);

        // Kept as the anchor view for showing the portrait popup at the bottom of the screen.
        mRootView = view;
        mTitleBar = (CommonTitleBar) view.findViewById(R.id.tb_device_info);
        mSDPortraitSimpleDraweeView = (SimpleDraweeView) view.findViewById(R.id.sd_device_portrait);
        mTVDeviceName = (TextView) view.findViewById(R.id.tv_device_name);
        mTVSerialNumber = (TextView) view.findViewById(R.id.tv_serial_number);

        // rl_app_qr_code has no case in onClick, so its clicks fall to the default branch.
        findViewById(R.id.rl_device_portrait).setOnClickListener(this);
        findViewById(R.id.rl_device_nick_name).setOnClickListener(this);
        findViewById(R.id.rl_app_qr_code).setOnClickListener(this);

        // Left button is the back path, exit(true); the right button below is save, exit(false).
        mTitleBar.setLeftBtnOnclickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null == getActivity()) {
                    return;
                }

                //判断有无基本更改属性的改动，如果有则提示，没有则直接结束
                exit(true);
            }
        });
        mTitleBar.setRightBtnOnclickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //判断是否有更改
                exit(false);
            }
        });

        // Inflated once here and reused by every popup that changeDevicePortrait builds.
        mPopupHeadView = View.inflate(getActivity(), R.layout.popup_portrait_cut_menu, null);

        // With no arguments or no device under the key, only a toast is shown and mMyDeviceInfo
        // stays null, so a later save reaches the branch that reports there is no device.
        Bundle arguments = getArguments();
        if (arguments == null) {
            ToastUtil.shortToast(R.string.no_find_device_info);
        } else {
            mMyDeviceInfo = (MyDeviceInfo) arguments.get(KEY_DEVICE_INFO);
            if (mMyDeviceInfo == null) {
                ToastUtil.shortToast(R.string.no_find_device_info);
            } else {
                updateUI(mMyDeviceInfo);
            }
        }
    }

    /**
     * 根据当前的设备信息更新UI
     *
     * @param myDeviceInfo 设备信息
     */
    private void updateUI(MyDeviceInfo myDeviceInfo) {

        // 设置序列号
        if (myDeviceInfo.mDeviceInfo != null) {
            // An empty serial number shows a placeholder string; otherwise the concatenation turns
            // the value into text.
            if (TextUtils.isEmpty(myDeviceInfo.mDeviceInfo.serialnumber)) {
                mTVSerialNumber.setText(R.string.no_find_serial_number);
            } else {
                mTVSerialNumber.setText("" + myDeviceInfo.mDeviceInfo.serialnumber);
            }
        } else {
            // Without device details, the LID's availability picks between the placeholder and an
            // offline message.
            if (DeviceManager.isAvailable(myDeviceInfo.getRosterItem().LID)) {
                mTVSerialNumber.setText(R.string.no_find_serial_number);
            } else {
                mTVSerialNumber.setText("设备离线中...");
            }
        }

        // 设置设备名称
        if (myDeviceInfo.mRosterItem != null) {
            // An empty roster name is replaced by the default name resource in the view, the title
            // and the baseline alike, so the untouched default is not reported as an edit.
            if (TextUtils.isEmpty(myDeviceInfo.mRosterItem.name)) {
                mTVDeviceName.setText(ResUtil.getString(R.string.default_device_name));
                mTitleBar.setTitleTxt(ResUtil.getString(R.string.default_device_name) + ResUtil.getString(R.string.datum));
                mDeviceName = ResUtil.getString(R.string.default_device_name);
            } else {
                mTVDeviceName.setText(myDeviceInfo.mRosterItem.name);
                // The title is the name plus the datum suffix, e.g. "Desk" becomes "Desk" followed
                // by that string.
                mTitleBar.setTitleTxt(myDeviceInfo.mRosterItem.name + ResUtil.getString(R.string.datum));
                mDeviceName = myDeviceInfo.mRosterItem.name;
            }
        }

        // 设置头像
        if (myDeviceInfo.getRosterItem() != null) {
            // Uses the roster avatar URL when present, otherwise a default avatar URI that
            // DefaultAvatarManager derives from the LID.
            if (!TextUtils.isEmpty(myDeviceInfo.getRosterItem().avatarUrl)) {
                mSDPortraitSimpleDraweeView.setImageURI(Uri.parse(myDeviceInfo.getRosterItem().avatarUrl));
            } else {
                mSDPortraitSimpleDraweeView.setImageURI(DefaultAvatarManager.getDefaultAvatarUriByDevLID(myDeviceInfo.getRosterItem().LID));
            }
        }
    }

    @Override
    public boolean interceptOnBackPressed() {
        // Returning true consumes the back press, so only exit decides whether the page closes or
        // shows the confirmation dialog.
        exit(true);
        return true;
    }

    /**
     * 根据用户的选择，退出页面或者提交网络请求进行修改设备信息
     *
     * @param isBack     true - 检查后直接退出，false - 检查用户修改的内容，并提交到网络
     */
    private void exit(boolean isBack) {

        //没有修改的情况
        if (mTVDeviceName.getText().toString().equals(mDeviceName) && mHeadBitmap == null) {
            //判断是否是退出返回按钮点击
            if (isBack) {
                // Reached only when the name text matches the baseline and no bitmap was cropped;
                // back closes directly, while save just reports there is nothing to submit.
                finish();
            } else {
                ToastUtil.shortToast(R.string.no_modification_info);
            }
            return;
        }

        /*
         * 有修改的情况
         */
        //判断是否是退出返回按钮点击
        if (isBack) {
            // With edits pending, back closes only after the user confirms in the dialog; cancel
            // keeps the page and its edits.
            if (canExit) {
                finish();
            } else {
                DialogUtil.showChooseHintDialog(getActivity(), ResUtil.getString(R.string.dialog_exit_hint), new DialogUtil.OnChooseListener() {
                    @Override
                    public void onChooseConfirm() {
                        finish();
                    }

                    @Override
                    public void onChooseCancel() {

                    }
                });
            }
        } else {
            // mIsRunning makes repeated save taps no-ops while a request is in flight; it is reset
            // only on the failure paths, since success closes the page.
            if (!mIsRunning) {
                mLoadingDialog = DialogUtil.showLoadingDialog(getActivity());
                mIsRunning = true;
                // Stays null unless the text differs from the baseline, so with baseline "Desk",
                // text "Desk" and a new picture, the call gets a null name and the bitmap.
                String name = null;
                if (mMyDeviceInfo != null && mMyDeviceInfo.getRosterItem() != null && !TextUtils.isEmpty(mMyDeviceInfo.getRosterItem().LID)) {
                    //更改名字
                    if(!mTVDeviceName.getText().toString().equals(mDeviceName)){
                        name = mTVDeviceName.getText().toString();
                    }
                    DeviceManager.setNameAndAvatar(getActivity(), mMyDeviceInfo.getRosterItem().LID, name, mHeadBitmap, new DeviceManager.OnResultListener<DeviceManager.SetNameAndAvatarResult>() {

                        @Override
                        public void onSuccess(DeviceManager.SetNameAndAvatarResult result) {
                            // SUCCESS and the two partial results (avatar failed, name failed) all
                            // set RESULT_OK and close the page, each with its own toast naming
                            // which part failed.
                            if(DeviceManager.SetNameAndAvatarResult.SUCCESS == result){
                                ToastUtil.shortToast(R.string.update_success);
                                getActivity().setResult(Activity.RESULT_OK);
                                finish();
                            }
                            // On full failure the page stays open with the edits kept, the
                            // loading dialog is dismissed and Save can be tried again.
                            if(DeviceManager.SetNameAndAvatarResult.FAILURE == result){
                                ToastUtil.shortToast(R.string.update_failure);
                                mIsRunning = false;
                                if (mLoadingDialog != null) {
                                    try {
                                        mLoadingDialog.dismiss();
                                    } catch (Exception e) {

                                    }
                                }
                            }
                            if(DeviceManager.SetNameAndAvatarResult.ERROR_SET_AVATAR == result){
                                ToastUtil.shortToast(R.string.update_device_head_failure);
                                getActivity().setResult(Activity.RESULT_OK);
                                finish();
                            }
                            if(DeviceManager.SetNameAndAvatarResult.ERROR_SET_NAME == result){
                                ToastUtil.shortToast(R.string.update_device_nickname_failure);
                                getActivity().setResult(Activity.RESULT_OK);
                                finish();
                            }
                        }

                        @Override
                        public void onFailure(LinkusException error) {
                            // A thrown LinkusException is treated like the FAILURE result: toast,
                            // allow another save, drop the loading dialog.
                            ToastUtil.shortToast(R.string.update_failure);
                            mIsRunning = false;
                            try {
                                mLoadingDialog.dismiss();
                            } catch (Exception e) {

                            }
                        }
                    });
                } else {
                    // No roster item or an empty LID means nothing can be saved, so the running
                    // flag and dialog are undone immediately.
                    ToastUtil.shortToast(R.string.update_device_info_failure_not_device);
                    mIsRunning = false;
                    if (mLoadingDialog != null) {
                        mLoadingDialog.dismiss();
                    }
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rl_device_portrait:
                changeDevicePortrait();
                break;
            case R.id.rl_device_nick_name:
                // Passes the device and the name currently shown, which may already be an unsaved
                // edit, so the rename screen starts from the latest text.
                Bundle bundle = new Bundle();
                bundle.putSerializable(KEY_DEVICE_INFO, mMyDeviceInfo);
                bundle.putString(DeviceInfoChangeNameFragment.KEY_LAST_CHANGE_NAME, mTVDeviceName.getText().toString());
                startFragmentForResult(DeviceInfoChangeNameFragment.class, bundle, CODE_REQUEST_DEVICE_INFO_CHANGE_NAME);
                break;
            default:
                break;
        }
    }

    /**
     * 更换设备头像逻辑
     */
    private void changeDevicePortrait() {
        // Full-screen popup holding the three portrait options; it is made focusable below before
        // being shown.
        mHeadPopup = new PopupWindow(mPopupHeadView, WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT, false);
        // 从相册选择
        TextView mTvAlbumGetPic = (TextView) mPopupHeadView.findViewById(R.id.tv_album_get_pic);
        mTvAlbumGetPic.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Each option dismisses the popup first, so it is gone before the picker activity
                // appears.
                mHeadPopup.dismiss();

                try {
                    // 调用android的图库
                    Intent mIntent = new Intent(Intent.ACTION_PICK, null);
                    mIntent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                            "image/*");
                    startActivityForResult(mIntent, MOBILE_GET_PIC);
                } catch (Exception e) {
                    e.printStackTrace();
                    ToastUtil.shortToast(R.string.invoking_pick_failure);
                }
            }
        });
        // 拍照
        TextView mTvTakePhoto = (TextView) mPopupHeadView.findViewById(R.id.tv_take_photo);
        mTvTakePhoto.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mHeadPopup.dismiss();
                try {
                    // The camera is told to write to head.jpg in the external storage root, the
                    // same path the TAKE_PHOTO result reads back.
                    Intent mIntent = new Intent("android.media.action.IMAGE_CAPTURE");
                    // 指定调用相机拍照后照片的储存路径
                    mIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                            Uri.fromFile(new File(Environment
                                    .getExternalStorageDirectory(), "head.jpg")));
                    startActivityForResult(mIntent, TAKE_PHOTO);
                } catch (Exception e) {
                    ToastUtil.shortToast(R.string.invoking_image_capture_failure);
                }
            }
        });
        // 取消
        TextView mCancle = (TextView) mPopupHeadView.findViewById(R.id.tv_cancel);
        mCancle.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mHeadPopup.dismiss();
            }
        });
        // PopupWindow needs a background drawable for outside touches and back presses to dismiss
        // it.
        mHeadPopup.setBackgroundDrawable(new BitmapDrawable());
        mHeadPopup.setOutsideTouchable(true);
        mHeadPopup.setFocusable(true);
        mHeadPopup.showAtLocation(mRootView,
                Gravity.BOTTOM, 0, 0);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Both picture sources lead to cropPhoto, whose result arrives as request code 3 and sets
        // mHeadBitmap; the rename result is handled separately.
        switch (requestCode) {
            // 当调用系统相册时,选择图片后调用裁剪图片的方法
            case MOBILE_GET_PIC:
                // A cancelled pick leaves the current avatar and mHeadBitmap untouched.
                if (resultCode == Activity.RESULT_OK) {
                    // 得到选择的图片文件路径
                    cropPhoto(data.getData());
                }
                break;
            // 照相后调用裁剪图片的方法
            case TAKE_PHOTO:
                if (resultCode == Activity.RESULT_OK) {
                    // Reads back the file the camera intent was told to write.
                    File temp = new File(Environment.getExternalStorageDirectory()
                            + "/head.jpg");
                    // 裁剪图片
                    cropPhoto(Uri.fromFile(temp));
                }
                break;
            // 裁剪图片后返回
            case 3:
                // 获取返回的数据,设置图片
                if (data != null) {
                    Bundle extras = data.getExtras();
                    if (extras != null) {
                        // Because the crop intent set return-data, the cropped bitmap arrives in
                        // the "data" extra rather than in a file.
                        mHeadBitmap = extras.getParcelable("data");
                        //头像圆形化
                        GenericDraweeHierarchy hierarchy = mSDPortraitSimpleDraweeView.getHierarchy();
                        hierarchy.setPlaceholderImage(new BitmapDrawable(mHeadBitmap));
                        // The picture is set as the placeholder image, and the hierarchy's
                        // existing rounding params are switched to a circle before being set back.
                        RoundingParams roundingParams = mSDPortraitSimpleDraweeView.getHierarchy().getRoundingParams();
                        roundingParams.setRoundAsCircle(true);
                        hierarchy.setRoundingParams(roundingParams);
                        mSDPortraitSimpleDraweeView.setHierarchy(hierarchy);
                    }
                }
                break;
            case CODE_REQUEST_DEVICE_INFO_CHANGE_NAME:
                // Only a non-empty name replaces the shown text; the baseline stays unchanged, so
                // e.g. "Desk" renamed to "Lamp" makes exit see an edit.
                if (resultCode == Activity.RESULT_OK && !TextUtils.isEmpty(data.getStringExtra("name"))) {
                    mTVDeviceName.setText(data.getStringExtra("name"));
                    lastChangeName = data.getStringExtra("name");
                }
            default:
                break;
        }
    }

    // 裁剪图片的方法
    public void cropPhoto(Uri uri) {
        try {
            // 调用系统裁剪图片的方法
            Intent intent = new Intent("com.android.camera.action.CROP");
            intent.setDataAndType(uri, "image/*");
            // 下面这个crop=true是设置在开启的intent中设置显示的view可以剪裁
            intent.putExtra("crop", "true");
            // 剪裁的宽高比例
            intent.putExtra("aspectX", 1);
            intent.putExtra("aspectY", 1);
            // 剪裁后输出图片的宽高
            intent.putExtra("outputX", 150);
            intent.putExtra("outputY", 150);
            intent.putExtra("return-data", true);
            startActivityForResult(intent, 3);
        } catch (Exception e) {
            ToastUtil.shortToast(R.string.invoking_crop_failure);
        }
    }

    // 保存裁剪的图片
    private void setPicToView(Bitmap mBitmap) {
        // 首先判断sdcard卡是否来用
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            // 显示上传的图片
            mSDPortraitSimpleDraweeView.setImageBitmap(mBitmap);
            // 保存到sd卡
            File file = new File(Environment.getExternalStorageDirectory() + "/diaoyu/pic/");
            // Saves under a pic folder in external storage as <LID>.jpg, creating the folders
            // first, JPEG at quality 75.
            file.mkdirs();
            String fileName = file + "/" + mMyDeviceInfo.getRosterItem().LID + ".jpg";
            FileOutputStream mFileOutputStream = null;
            try {
                mFileOutputStream = new FileOutputStream(fileName);
                // 压缩图片
                mBitmap.compress(Bitmap.CompressFormat.JPEG, 75,
                        mFileOutputStream);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } finally {
                // Flushes and closes in finally so the stream is released even when the write
                // fails.
                if (null != mFileOutputStream) {
                    try { // 确保fileout资源流关闭
                        mFileOutputStream.flush();
                        mFileOutputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Matches the register call in onViewCreated, so no events reach a fragment without a
        // view.
        EventBus.getDefault().unregister(this);
    }

    /**
     * EventBus calls this on the main thread; it acts only when the cancelled LID equals the shown
     * device's LID, and closes the host activity only when AppApplication.isTaskTopActivity
     * returns false for it.
     */
    public void onEventMainThread(CancelledAuthEvent cancelledAuthEvent) {
        //如果删除的设备是本界面正在展示的设备，则关闭当前Activity
        if (cancelledAuthEvent != null && mMyDeviceInfo != null && mMyDeviceInfo.mRosterItem != null
                && mMyDeviceInfo.mRosterItem.LID.equals(cancelledAuthEvent.getDeviceLID())) {
            if (AppApplication.isTaskTopActivity(getActivity())) {
                //什么都不做
            } else {
                //关闭当前Activity
                getActivity().finish();
            }
        }
    }

    /**
     * Returns the shown device's LID, or an empty string when no device or roster item was loaded.
     */
    public String getCurrentDeviceLID() {
        if(mMyDeviceInfo != null && mMyDeviceInfo.getRosterItem() != null)
            return mMyDeviceInfo.getRosterItem().LID;

        return "";
    }
}
