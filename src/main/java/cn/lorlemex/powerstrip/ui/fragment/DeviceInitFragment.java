/*
 * Lets the user give a newly found device a nickname and, optionally, a cropped portrait, then
 * saves both through DeviceManager.setNameAndAvatar. The fragment arguments supply the starting
 * nickname and the device LID. Tapping the avatar opens a bottom popup. An album pick or a camera
 * shot is passed to cropPhoto, and the crop result (request code 3) fills mPortraitBitmap and
 * shows it as a circle. Save checks the nickname, the LID and the login state, shows a loading
 * dialog and waits for the callback. On success, or when only the avatar failed, the fragment
 * returns the nickname and bitmap to the host activity and finishes.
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
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.lorlemex.powerstrip.R;
import cn.lorlemex.powerstrip.helper.DefaultAvatarManager;
import cn.lorlemex.powerstrip.helper.DeviceManager;
import cn.lorlemex.powerstrip.helper.DeviceManager.SetNameAndAvatarResult;
import cn.lorlemex.powerstrip.ui.BaseOnlineFragment;
import cn.lorlemex.powerstrip.ui.widget.CommonTitleBar;
import cn.lorlemex.powerstrip.ui.widget.DialogUtil;
import cn.lorlemex.powerstrip.ui.widget.LimitClickOnClickListener;
import cn.lorlemex.utils.DensityUtil;
import cn.lorlemex.utils.ResUtil;
import cn.lorlemex.utils.ToastUtil;

import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.RoundingParams;
import com.facebook.drawee.view.SimpleDraweeView;

import java.io.File;

import net.alnetro.linkus.sdk.LinkusException;
import net.alnetro.linkus.sdk.manager.ManagerFactory;

import static cn.lorlemex.powerstrip.helper.DeviceManager.SetNameAndAvatarResult.ERROR_SET_AVATAR;
import static cn.lorlemex.powerstrip.helper.DeviceManager.SetNameAndAvatarResult.ERROR_SET_NAME;
import static cn.lorlemex.powerstrip.helper.DeviceManager.SetNameAndAvatarResult.FAILURE;
import static cn.lorlemex.powerstrip.helper.DeviceManager.SetNameAndAvatarResult.SUCCESS;

public class DeviceInitFragment extends BaseOnlineFragment {
    private View mRootView;
    /**
     * Starts as the "defaultNickname" argument and is replaced with the text field's contents on
     * every Save tap. The same value is sent to DeviceManager and put in the result intent.
     */
    private String mNickname;
    /**
     * Stays null until a crop result arrives. It is passed to setNameAndAvatar as is, and it is
     * added to the result intent only when it is non-null.
     */
    private Bitmap mPortraitBitmap;
    private SimpleDraweeView mSdPortrait;
    private PopupWindow mHeadPopup;
    /**
     * Inflated once in onViewCreated and reused. Each call to changeDevicePortrait wraps this same
     * view in a fresh PopupWindow.
     */
    private View mPopupPortraitView;
    /**
     * Empty when the argument is missing. An empty value blocks Save, and it is also the key for
     * the default avatar lookup.
     */
    private String mLID;

    /**
     * Request codes for onActivityResult. The crop step uses the literal 3, so a new code must not
     * reuse that value.
     */
    private static final int MOBILE_GET_PIC = 1;
    private static final int TAKE_PHOTO = 2;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_device_init;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mRootView = view;
        Bundle bundle = getArguments();
        if (bundle != null) {
            // The "" defaults turn missing keys into empty strings. If there is no bundle at all,
            // both fields stay null, which TextUtils.isEmpty also treats as empty.
            mNickname = bundle.getString("defaultNickname", "");
            mLID = bundle.getString("LID", "");
        }
        if (!TextUtils.isEmpty(mNickname)) {
            EditText etNickname = (EditText) findViewById(R.id.et_nickname);
            etNickname.setText(mNickname);
        }

        final TextView tvSave = (TextView) findViewById(R.id.tv_save);
        tvSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabled at once so a second tap cannot start a second request. Every exit
                // re-enables it: the three rejected-input branches here, and both result
                // callbacks.
                tvSave.setEnabled(false);
                EditText etNickname = (EditText) findViewById(R.id.et_nickname);
                mNickname = etNickname.getText().toString();
                if (TextUtils.isEmpty(mNickname)) {
                    ToastUtil.shortToast(getContext(),
                            ResUtil.getString(R.string.nickname_empty));
                    tvSave.setEnabled(true);
                } else if (TextUtils.isEmpty(mLID)) {
                    ToastUtil.shortToast(R.string.no_find_device_info);
                    tvSave.setEnabled(true);
                } else if (!ManagerFactory.getConnectionManager().isLogin()) {
                    if (ManagerFactory.getConnectionManager().isLogining()) {
                        ToastUtil.shortToast(R.string.logining);
                    } else {
                        ToastUtil.shortToast(ResUtil.getString(R.string.status_logout));
                    }
                    tvSave.setEnabled(true);
                } else {
                    // Shown before the asynchronous call. Both onSuccess and onFailure dismiss it,
                    // so a new result path must do the same.
                    final Dialog dialog = DialogUtil.showLoadingDialog(getActivity());
                    DeviceManager.setNameAndAvatar(getActivity(), mLID, mNickname,
                            mPortraitBitmap, new DeviceManager.OnResultListener<SetNameAndAvatarResult>() {
                                @Override
                                public void onSuccess(SetNameAndAvatarResult result) {
                                    if (dialog != null) {
                                        // Dismiss is wrapped so that an exception here cannot skip
                                        // the result handling and the button re-enable that
                                        // follow.
                                        try {
                                            dialog.dismiss();
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    // ERROR_SET_AVATAR is handled like SUCCESS, with an extra hint
                                    // toast: the screen still returns RESULT_OK and closes. Only
                                    // ERROR_SET_NAME and FAILURE keep the user on this screen.
                                    if (result == SUCCESS || result == ERROR_SET_AVATAR) {
                                        if (result == ERROR_SET_AVATAR) {
                                            ToastUtil.shortToast(R.string.set_head_failure_hint);
                                        }
                                        Intent intent = new Intent();
                                        intent.putExtra("nickname", mNickname);
                                        if (mPortraitBitmap != null) {
                                            intent.putExtra("portrait", mPortraitBitmap);
                                        }
                                        try {
                                            // The fragment may be detached by the time the
                                            // callback runs. In that case no result is set, but
                                            // finish is still attempted inside the same try.
                                            if (getActivity() != null) {
                                                getActivity().setResult(Activity.RESULT_OK, intent);
                                            }
                                            finish();
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    } else {
                                        // Each failure value gets its own toast. A result value
                                        // not covered here shows nothing but still re-enables Save
                                        // below.
                                        if (result == ERROR_SET_NAME) {
                                            ToastUtil.shortToast(R.string.set_device_nickname_failure);
                                        }
                                        if (result == FAILURE) {
                                            ToastUtil.shortToast(R.string.set_device_info_failure);
                                        }
                                    }
                                    tvSave.setEnabled(true);
                                }

                                @Override
                                public void onFailure(LinkusException e) {
                                    tvSave.setEnabled(true);
                                    ToastUtil.shortToast(R.string.set_device_info_failure);
                                    if (dialog != null) {
                                        try {
                                            dialog.dismiss();
                                        } catch (Exception e1) {
                                            e1.printStackTrace();
                                        }
                                    }
                                }
                            });
                }
            }
        });

        CommonTitleBar titleBar = (CommonTitleBar) findViewById(R.id.title_layout);
        titleBar.setLeftBtnOnclickListener(new LimitClickOnClickListener() {
            @Override
            public void onLimitClick(View v) {
                backPressed();
            }
        });
        mSdPortrait = (SimpleDraweeView) findViewById(R.id.sd_portrait);
        // Inflated with a null parent because it is only ever attached through a PopupWindow.
        mPopupPortraitView = View.inflate(getActivity(), R.layout.popup_portrait_cut_menu, null);

        // The default avatar shows until a cropped bitmap is set as the placeholder in
        // onActivityResult.
        mSdPortrait.setImageURI(DefaultAvatarManager.getDefaultAvatarUriByDevLID(mLID));

        mSdPortrait.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeDevicePortrait();
            }
        });
    }

    /**
     * 设置设备头像
     */
    private void changeDevicePortrait() {
        // A new full-screen PopupWindow is built on every avatar tap. It is created non-focusable,
        // then made focusable at the end of this method.
        mHeadPopup = new PopupWindow(mPopupPortraitView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, false);

        TextView mTvAlbumGetPic = (TextView) mPopupPortraitView.findViewById(R.id.tv_album_get_pic);
        mTvAlbumGetPic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mHeadPopup.dismiss();
                try {
                    // Opens an image picker over the external media store. Its result comes back
                    // as MOBILE_GET_PIC with the chosen image URI in data.
                    Intent mIntent = new Intent("android.intent.action.PICK", null); //打开多媒体仓库

                    mIntent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");

                    startActivityForResult(mIntent, MOBILE_GET_PIC);
                } catch (Exception e) {
                    e.printStackTrace();
                    ToastUtil.shortToast(R.string.invoking_pick_failure);
                }
            }
        });
        TextView mTvTakePhoto = (TextView) mPopupPortraitView.findViewById(R.id.tv_take_photo);
        mTvTakePhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mHeadPopup.dismiss();
                try {
                    Intent mIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    // 指定调用相机拍照后照片的储存路径
                    mIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                            Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "head.jpg")));
                    startActivityForResult(mIntent, TAKE_PHOTO);
                } catch (Exception e) {
                    ToastUtil.shortToast(R.string.invoking_image_capture_failure);
                }
            }
        });
        TextView mCancle = (TextView) mPopupPortraitView.findViewById(R.id.tv_cancel);
        mCancle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mHeadPopup.dismiss();
            }
        });

        // A background, outside-touchable and focusable together let an outside tap or the back
        // key close the popup.
        mHeadPopup.setBackgroundDrawable(new BitmapDrawable());
        mHeadPopup.setOutsideTouchable(true);
        mHeadPopup.setFocusable(true);
        mHeadPopup.showAtLocation(mRootView, Gravity.BOTTOM, 0, 0);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The portrait flow runs in two rounds. A pick or a photo (codes 1 and 2) feeds cropPhoto,
        // and the crop then comes back here as code 3.
        switch (requestCode) {
            // 如果是直接从相册获取
            case MOBILE_GET_PIC:
                if (resultCode == Activity.RESULT_OK) {
                    cropPhoto(data.getData());
                }
                break;
            // 如果是调用相机拍照时
            case TAKE_PHOTO:
                if (resultCode == Activity.RESULT_OK) {
                    // Same file as the camera's EXTRA_OUTPUT. The returned intent is not read,
                    // because the image is taken from this path.
                    File temp = new File(Environment.getExternalStorageDirectory()
                            + "/head.jpg");
                    cropPhoto(Uri.fromFile(temp));
                }
                break;
            // 取得裁剪后的图片
            case 3:
                // A cancelled crop gives null data or no extras, so the current portrait and
                // mPortraitBitmap are left as they were.
                if (data != null) {
                    Bundle extras = data.getExtras();
                    if (extras != null) {
                        // The "data" extra carries the bitmap itself because cropPhoto asks for
                        // return-data.
                        mPortraitBitmap = extras.getParcelable("data"); // 动态更改头像

                        GenericDraweeHierarchy hierarchy = mSdPortrait.getHierarchy();
                        // The bitmap is set as the hierarchy's placeholder rather than loaded by
                        // URI, and it is rounded to a circle to match the avatar style.
                        hierarchy.setPlaceholderImage(new BitmapDrawable(mPortraitBitmap));
                        RoundingParams roundingParams = mSdPortrait.getHierarchy().getRoundingParams();
                        roundingParams.setRoundAsCircle(true);
                        hierarchy.setRoundingParams(roundingParams);
                        mSdPortrait.setHierarchy(hierarchy);
                    }
                }

                break;
        }

    }

    // 裁剪图片为正方形
    public void cropPhoto(Uri uri) {
        try {
            // Any failure to launch the crop activity, for example when no app handles this
            // action, is caught and reported with a toast. The picked photo is then dropped.
            Intent intent = new Intent("com.android.camera.action.CROP");
            intent.setDataAndType(uri, "image/*");
            intent.putExtra("crop", "true");
            // A 1:1 aspect ratio with equal outputX and outputY (135 dp, converted to pixels by
            // DensityUtil) gives a square image.
            intent.putExtra("aspectX", 1);
            intent.putExtra("aspectY", 1);
            intent.putExtra("outputX", DensityUtil.dip2px(getActivity(), 135));
            intent.putExtra("outputY", DensityUtil.dip2px(getActivity(), 135));
            // return-data makes the crop app send the bitmap back inside the result intent, where
            // case 3 reads it from "data".
            intent.putExtra("return-data", true);
            startActivityForResult(intent, 3);
        } catch (Exception e) {
            ToastUtil.shortToast(R.string.invoking_crop_failure);
        }
    }
}
