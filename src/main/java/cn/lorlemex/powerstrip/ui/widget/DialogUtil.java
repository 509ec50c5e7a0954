/*
 * Builds and shows the app's modal dialogs: loading animations, text notices, two- and
 * three-button choices, a phone-number input and an animated circular progress dialog, each as a
 * static factory taking an Activity. Each factory that builds a dialog itself first checks that
 * the activity is non-null and not finishing. It then creates the Dialog through a
 * getDialogByWidthAndHeight helper that fixes the window size and clears the decor padding,
 * inflates or creates its content, wires the buttons, and in all but getMengLoadingDialog shows
 * it. Exceptions raised inside these steps are caught and the factory returns null, so every
 * result must be null-checked. Short overloads forward fixed defaults to fuller ones, and user
 * choices reach callers only through the listener interfaces declared at the end.
 */
package cn.lorlemex.powerstrip.ui.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.AnimationDrawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.lorlemex.powerstrip.R;
import cn.lorlemex.utils.DensityUtil;
import cn.lorlemex.utils.ResUtil;
import cn.lorlemex.utils.StringUtil;
import cn.lorlemex.utils.ToastUtil;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds no fields, so any activity can call the factories without setup; the view and window calls
 * inside must run on Android's main thread.
 */
public class DialogUtil {
    /**
     * 显示Loading对话框
     *
     * @param activity
     * @return
     */
    public static Dialog showLoadingDialog(final Activity activity) {
        // Stays null when the activity is missing or finishing, or when any build step throws, so
        // the caller gets either a shown dialog or null.
        Dialog dialog = null;
        if (activity != null && !activity.isFinishing()) {
            try {
                // Wrap-content on both axes with the LoaddingDialong style, so the window is only
                // as large as the animation image.
                dialog = getDialogByWidthAndHeight(activity, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, R.style.LoaddingDialong);
                ImageView image = new ImageView(activity);
                // Set as the background, not the image source, because the animation is read back
                // from getBackground() below.
                image.setBackgroundResource(R.drawable.loading);
                dialog.setContentView(image);
                // The back key may cancel the dialog but an outside touch may not, so the user
                // cannot dismiss the spinner by tapping around it.
                dialog.setCancelable(true);
                dialog.setCanceledOnTouchOutside(false);

                dialog.show();

                final AnimationDrawable animationDrawable = (AnimationDrawable) image.getBackground();
                // Starting is posted to the image's queue rather than called directly, so it runs
                // after the view is attached to the now-shown window; an AnimationDrawable started
                // before attachment may not animate.
                image.post(new Runnable() {
                    @Override
                    public void run() {
                        animationDrawable.start();
                    }
                });
                // Any cancel, which here means the back key, finishes the whole activity, so
                // backing out of loading also leaves the screen behind it.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        activity.finish();
                    }
                });
            } catch (Exception e) {
                dialog = null;
            }
        }
        return dialog;
    }


    /**
     * Loading dialog  单纯的loading 没有监听取消
     *
     * @param activity
     * @return
     */
    public static Dialog getMengLoadingDialog(final Activity activity) {
        // Same image and animation as showLoadingDialog, but the dialog is returned unshown, with
        // Dialog's default cancel settings and no cancel listener; the caller decides when to show
        // it, and cancelling never finishes the activity.
        Dialog dialog = null;


        if (activity != null && !activity.isFinishing()) {
            try {
                dialog = getDialogByWidthAndHeight(activity, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, R.style.LoaddingDialong);
                ImageView image = new ImageView(activity);
                image.setBackgroundResource(R.drawable.loading);
                dialog.setContentView(image);

                final AnimationDrawable animationDrawable = (AnimationDrawable) image.getBackground();
                // View.post holds the runnable until the image is attached, so the animation
                // begins once the caller shows the dialog.
                image.post(new Runnable() {
                    @Override
                    public void run() {
                        animationDrawable.start();
                    }
                });
            } catch (Exception e) {
                dialog = null;
            }
        }


        return dialog;
    }

    /**
     * 添加设备成功 对话框
     *
     * @return
     */
    public static Dialog showAddDeviceSuccess(Activity activity) {
        // No activity check here; showOnlyTextDialog performs it and returns null for a missing or
        // finishing activity.
        Dialog mDialog = null;
        try {
            // The text dialog has no button, so it stays until the caller dismisses it or the user
            // cancels it.
            mDialog = DialogUtil.showOnlyTextDialog(activity, ResUtil.getString(R.string.add_device_success));
        } catch (Exception ex) {

        }
        return mDialog;
    }


    /**
     * 显示未搜索到插线板
     *
     * @return
     */
    public static Dialog showNoFindSocket(final Activity activity) {
        Dialog mDialog = null;

        if (activity != null && !activity.isFinishing()) {
            try {
                // 280 dp wide and as tall as the inflated layout.
                mDialog = getDialogByWidthAndHeight(activity, DensityUtil.dip2px(activity, 280), ViewGroup.LayoutParams.WRAP_CONTENT);
                // Copied to a final local because mDialog is reassigned in the catch and so cannot
                // be captured by the click listener.
                final Dialog dialog = mDialog;
                View view = MyViewUtils.inflate(R.layout.dialog_no_find_socket);
                view.findViewById(R.id.tv_confirm).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                    }
                });

                mDialog.setContentView(view);
                mDialog.show();
            } catch (Exception ex) {
                mDialog = null;
            }
        }
        return mDialog;
    }

    /**
     * 显示未选择打开wifi页面dialog
     *
     * @return
     */
    public static Dialog showNoFindWifi(Activity activity) {
        Dialog mDialog = null;
        try {
            // Passes a null listener, which showTextAndConfirmDialog checks for, so the confirm
            // button only dismisses.
            mDialog = DialogUtil.showTextAndConfirmDialog(activity, ResUtil.getString(R.string.no_find_wifi),null);
        } catch (Exception ex) {

        }
        return mDialog;
    }

    /**
     * 显示插线板连接成功
     *
     * @return
     */
    public static Dialog showSocketConnection(Activity activity) {
        Dialog mDialog = null;
        if (activity != null && !activity.isFinishing()) {
            try {
                // 187 dp wide; there is no button, so the dialog stays until the caller dismisses
                // it or the user cancels it.
                mDialog = getDialogByWidthAndHeight(activity, DensityUtil.dip2px(activity, 187), ViewGroup.LayoutParams.WRAP_CONTENT);
                View view = MyViewUtils.inflate(R.layout.dialog_socket_connection);
                final ImageView mIvRefresh = (ImageView) view.findViewById(R.id.iv_refresh);
                // Sets the success animation in code, replacing whatever background the layout
                // declared, before reading it back as an AnimationDrawable.
                mIvRefresh.setBackgroundResource(R.drawable.success);
                final AnimationDrawable animationDrawable = (AnimationDrawable) mIvRefresh.getBackground();
                // Posted so the animation starts after the image is attached to the dialog window
                // that is shown below.
                mIvRefresh.post(new Runnable() {
                    @Override
                    public void run() {
                        animationDrawable.start();
                    }
                });
                mDialog.setContentView(view);
                mDialog.show();
            } catch (Exception ex) {
                mDialog = null;
            }
        }
        return mDialog;
    }

    /**
     * 显示连接插线板过程
     *
     * @return
     */
    public static ProcessDialogWrapper showSocketConnectionProcess(final Activity activity, View.OnClickListener viewOnClickListener) {
        ProcessDialogWrapper mProcessDialogWrapper = null;
        if (activity != null && !activity.isFinishing()) {

            try {
                // Five steps for RoundProgressBar.startTimerTasks: the first arguments total 15000
                // (2000+4000+4000+3000+2000) and the second arguments climb 0.2, 0.5, 0.8, 0.9,
                // 0.98, stopping short of 1.
                List<TimerTask> timerTasks = new ArrayList<>();
                timerTasks.add(new TimerTask(2000, 0.2f));
                timerTasks.add(new TimerTask(4000, 0.5f));
                timerTasks.add(new TimerTask(4000, 0.8f));
                timerTasks.add(new TimerTask(3000, 0.9f));
                timerTasks.add(new TimerTask(2000, 0.98f));

                // Progress callbacks at least 500 apart, percentage text shown, and both outside
                // touches and the back key disabled, so the user can close it only by tapping the
                // centre image, which also fires viewOnClickListener.
                mProcessDialogWrapper = showCircleProcessDialog(activity,
                        R.mipmap.progress_socket_connection_nor,
                        R.mipmap.progress_socket_connection_hig,
                        timerTasks, viewOnClickListener,500,true,false,false);
            } catch (Exception ex) {

            }
        }
        return mProcessDialogWrapper;
    }


    /**
     * 显示连接WiFi过程
     *
     * @return
     */
    public static ProcessDialogWrapper showWiFiConnectionProcess(Activity activity, View.OnClickListener viewOnClickListener) {
        ProcessDialogWrapper mProcessDialogWrapper = null;

        if (activity != null && !activity.isFinishing()) {

            // Steps total 40000 (5000+5000+6000+9000+15000) and climb through 0.2, 0.4, 0.7 and
            // 0.85 to 0.98.
            List<TimerTask> timerTasks = new ArrayList<>();
            timerTasks.add(new TimerTask(5000, 0.2f));
            timerTasks.add(new TimerTask(5000, 0.4f));
            timerTasks.add(new TimerTask(6000, 0.7f));
            timerTasks.add(new TimerTask(9000, 0.85f));
            timerTasks.add(new TimerTask(15000, 0.98f));
            try {
                // Same flags as showSocketConnectionProcess, with the Wi-Fi centre images.
                mProcessDialogWrapper = showCircleProcessDialog(activity, R.mipmap.progress_wifi_connection_nor,
                        R.mipmap.progress_wifi_connection_hig,
                        timerTasks, viewOnClickListener,500,true,false,false);
            } catch (Exception ex) {

            }
        }
        return mProcessDialogWrapper;
    }

    /**
     * 显示圆形进度dialog
     *
     * @param centerBgRes                中心背景图片
     * @param onFinishCenterBgRes        进度结束中心背景
     * @param timerTasks                 各定时器
     * @param isShowTextProcess          是否显示文本进度
     * @param isCanceledOnTouchOutside   点击外部是否dismiss
     * @param callbackListenerMinInterval 回调最小时间间隔
     * @return
     */
    public static ProcessDialogWrapper showCircleProcessDialog(Activity activity,
                                                               int centerBgRes,
                                                               int onFinishCenterBgRes,
                                                               List<TimerTask> timerTasks,
                                                               View.OnClickListener centerViewClickListener,
                                                               int callbackListenerMinInterval, boolean isShowTextProcess, boolean isCanceledOnTouchOutside, boolean cancelable) {

        // Stays null when the activity is unusable or a step throws; on success it bundles the
        // dialog, bar, centre image, finish image id and hint text into a ProcessDialogWrapper for
        // the caller.
        ProcessDialogWrapper mProcessDialogWrapper = null;
        if (activity != null && !activity.isFinishing()) {
            try {
                final Dialog dialog = getDialogByWidthAndHeight(activity, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                View view = MyViewUtils.inflate(R.layout.dialog_circle_process);
                final RoundProgressBar mRoundProgressBar = (RoundProgressBar) view.findViewById(R.id.rpbar);
                final SimpleDraweeView mSimpleDraweeView = (SimpleDraweeView) view.findViewById(R.id.sdv_center);
                // centerBgRes is a mipmap id turned into a URI by ResUtil, because
                // SimpleDraweeView is given its image here by URI.
                mSimpleDraweeView.setImageURI(ResUtil.genMipmapImgUri(centerBgRes));
                final TextView mTvProcess = (TextView) view.findViewById(R.id.tv_process);
                final TextView mTvHint = (TextView) view.findViewById(R.id.tv_hint_step);

                // Hidden with GONE rather than INVISIBLE, so the percentage text takes no space
                // when off.
                if (isShowTextProcess) {
                    mTvProcess.setVisibility(View.VISIBLE);
                } else {
                    mTvProcess.setVisibility(View.GONE);
                }

                // Passed straight through to the bar, which throttles its progress callbacks with
                // it.
                mRoundProgressBar.setCallbackListenerMinInterval(callbackListenerMinInterval);

                dialog.setContentView(view);
                // Shown before the cancel flags are applied and before the timer tasks start, so
                // progress begins with the dialog already on screen.
                dialog.show();

                dialog.setCanceledOnTouchOutside(isCanceledOnTouchOutside);
				dialog.setCancelable(cancelable);

                // A null or empty list leaves the bar with no scheduled steps, and no progress or
                // finish callback comes from this method.
                if (timerTasks != null && timerTasks.size() > 0) {
                    mRoundProgressBar.startTimerTasks(timerTasks);
                }

                // Tapping the centre image dismisses first, which through the dismiss listener
                // below cancels the bar's timer tasks, and then forwards the click; with a null
                // listener the tap just closes the dialog.
                mSimpleDraweeView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();

                        if (centerViewClickListener != null) {
                            centerViewClickListener.onClick(v);
                        }
                    }
                });


                mRoundProgressBar.setOnProgressChangeListener(new RoundProgressBar.OnProgressChangeListener() {
                    @Override
                    public void onProgressChange(float percentage) {
                        // Truncates rather than rounds: 0.985 gives 98.5, cast to 98, so the text
                        // reads 98%.
                        mTvProcess.setText(((int) (percentage * 100)) + "%");
                    }

                    @Override
                    public void onFinish() {
                        // A negative onFinishCenterBgRes keeps the starting image when the bar
                        // finishes; zero or more swaps in the finish image.
                        if (mSimpleDraweeView != null && onFinishCenterBgRes >= 0) {
                            mSimpleDraweeView.setImageURI(ResUtil.genMipmapImgUri(onFinishCenterBgRes));
                        }
                    }
                });

                // Cancel also ends in dismiss, so however the dialog closes the bar's timer tasks
                // are cancelled and stop updating views that have left the screen.
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        mRoundProgressBar.cancelTimerTask();
                    }
                });
                mProcessDialogWrapper = new ProcessDialogWrapper(dialog, mRoundProgressBar, mSimpleDraweeView, onFinishCenterBgRes);
                // The hint text view is reachable only through the wrapper; nothing in this method
                // writes to it.
                mProcessDialogWrapper.setMTvHint(mTvHint);
            } catch (Exception ex) {
                mProcessDialogWrapper = null;
            }
        }
        return mProcessDialogWrapper;
    }

    /**
     * Defaults to closing on outside touch and on the back key. The outer check repeats the one in
     * the fuller overload, which returns null by itself.
     */
    public static Dialog showChooseHintDialog(Activity activity, String title, final OnChooseListener onChooseListener) {
        Dialog dialog = null;
        if (activity != null && !activity.isFinishing()) {
            try {
                dialog = showChooseHintDialog(activity, title, onChooseListener, true, true);
            } catch (Exception ex) {

            }
        }
        return dialog;
    }

    /**
     * 显示确认选择框
     *
     * @param title
     * @return
     */
    public static Dialog showChooseHintDialog(Activity activity, String title, final OnChooseListener onChooseListener,boolean isCanceledOnTouchOutside,boolean cancelable) {
        // Declared without an initializer; every branch below assigns it, either the built dialog
        // or null.
        Dialog mDialog;
        if (activity != null && !activity.isFinishing()) {
            try {
                // 304 dp wide, as tall as the layout.
                mDialog = getDialogByWidthAndHeight(activity, DensityUtil.dip2px(activity, 304), ViewGroup.LayoutParams.WRAP_CONTENT);
                View view = MyViewUtils.inflate(R.layout.dialog_choose);
                TextView mTvTitle = (TextView) view.findViewById(R.id.tv_title);
                TextView mTvCancel = (TextView) view.findViewById(R.id.tv_cancel);
                TextView mTvOk = (TextView) view.findViewById(R.id.tv_ok);
                // An empty or null title blanks the text, replacing any text from the layout.
                if (TextUtils.isEmpty(title)) {
                    mTvTitle.setText("");
                } else {
                    mTvTitle.setText(title);
                }

                // Final copy so the anonymous button listeners can capture it.
                final Dialog dialog = mDialog;
                // OK reports confirm and then dismisses, so the callback runs while the dialog is
                // still showing.
                mTvOk.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (onChooseListener != null) {
                            onChooseListener.onChooseConfirm();
                        }
                        dialog.dismiss();
                    }
                });

                // Cancel reports first and then calls cancel(), which runs any cancel listener
                // before dismissing. The back key or an outside touch cancels without reaching
                // onChooseCancel, so a caller that must see those cases needs its own listener on
                // the returned dialog.
                mTvCancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (onChooseListener != null) {
                            onChooseListener.onChooseCancel();
                        }
                        dialog.cancel();
                    }
                });

                mDialog.setCancelable(cancelable);
                mDialog.setCanceledOnTouchOutside(isCanceledOnTouchOutside);
                mDialog.setContentView(view);
                mDialog.show();
            } catch (Exception ex) {
                mDialog = null;
            }
        } else {
            mDialog = null;
        }
        return mDialog;
    }


    /**
     * Same 304 dp frame and title handling as showChooseHintDialog, with a third button; each
     * callback is null-checked, so the listener may be omitted.
     */
    public static Dialog showChooseThreeHintDialog(Activity activity, String title, final OnThreeBtnChooseListener onThreeBtnChooseListener,boolean isCanceledOnTouchOutside,boolean cancelable) {
        Dialog mDialog;
        if (activity != null && !activity.isFinishing()) {
            try {
                mDialog = getDialogByWidthAndHeight(activity, DensityUtil.dip2px(activity, 304), ViewGroup.LayoutParams.WRAP_CONTENT);
                View view = MyViewUtils.inflate(R.layout.dialog_choose_three_btn);
                TextView mTvTitle = (TextView) view.findViewById(R.id.tv_title);
                TextView mTvCancel = (TextView) view.findViewById(R.id.tv_cancel);
                TextView mTvThree = (TextView) view.findViewById(R.id.tv_three);
                TextView mTvOk = (TextView) view.findViewById(R.id.tv_ok);

                if (TextUtils.isEmpty(title)) {
                    mTvTitle.setText("");
                } else {
                    mTvTitle.setText(title);
                }

                final Dialog dialog = mDialog;

                mTvOk.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // OK dismisses before calling onChooseConfirm, the reverse of the other
                        // two buttons, so the confirm handler runs after dismiss has been called.
                        dialog.dismiss();
                        if (onThreeBtnChooseListener != null) {
                            onThreeBtnChooseListener.onChooseConfirm();
                        }
                    }
                });

                mTvCancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (onThreeBtnChooseListener != null) {
                            onThreeBtnChooseListener.onChooseCancel();
                        }
                        dialog.cancel();
                    }
                });

                // The third button calls onChooseThree and then dismisses rather than cancels, so
                // no cancel listener on the dialog fires.
                mTvThree.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (onThreeBtnChooseListener != null) {
                            onThreeBtnChooseListener.onChooseThree();
                        }
                        dialog.dismiss();
                    }
                });

                mDialog.setCancelable(cancelable);
                mDialog.setCanceledOnTouchOutside(isCanceledOnTouchOutside);

                mDialog.setContentView(view);
                mDialog.show();
            } catch (Exception ex) {
                mDialog = null;
            }
        } else {
            mDialog = null;
        }
        return mDialog;
    }

    /**
     * 显示输入手机号对话框
     *
     * @param activity
     * @param title               标题文本
     * @param inputHint           输入框提示文本
     * @param inputNullContentHint 输入框为空时提示小时文本
     * @param onConfimListener    确认回调
     * @return
     */
    public static Dialog showInputMoblieDialog(final Activity activity,
                                               String title,
                                               String inputHint,
                                               String inputNullContentHint,
                                               final OnInputDialogConfimListener onConfimListener) {
        Dialog mDialog = null;

        if (activity != null && !activity.isFinishing()) {
            try {
                // Defaults: empty input rejected, both outside touch and back key close the
                // dialog, and the button reads the confirm string.
                mDialog = showInputMoblieDialog(activity, title, inputHint, inputNullContentHint, onConfimListener, false,true,true, ResUtil.getString(R.string.confirm));
            } catch (Exception ex) {

            }
        }
        return mDialog;
    }

    /**
     * 显示输入手机号对话框
     *
     * @param activity
     * @param title
     * @param inputHint
     * @param inputNullContentHint
     * @param isCanceledOnTouchOutside
     * @param cancelable
     * @param confirmText
     * @param onConfimListener
     * @return
     */
    public static Dialog showInputMoblieDialog(final Activity activity,
                                               String title,
                                               String inputHint,
                                               String inputNullContentHint,
                                               final OnInputDialogConfimListener onConfimListener,
                                               final boolean inputMoblieNullable,
                                               final boolean isCanceledOnTouchOutside,
                                               final boolean cancelable,
                                               String confirmText) {
        Dialog mDialog = null;
        if (activity != null && !activity.isFinishing()) {
            try {
                // 328 dp wide, as tall as the layout.
                mDialog = getDialogByWidthAndHeight(activity, DensityUtil.dip2px(activity, 328), ViewGroup.LayoutParams.WRAP_CONTENT);
                View view = MyViewUtils.inflate(R.layout.dialog_input);
                TextView mTvTitle = (TextView) view.findViewById(R.id.tv_title);
                final EditText et_input_mobile = (EditText) view.findViewById(R.id.et_input_mobile);
                TextView tv_confirm = (TextView) view.findViewById(R.id.tv_confirm);

                if (TextUtils.isEmpty(title)) {
                    mTvTitle.setText("");
                } else {
                    mTvTitle.setText(title);
                }

                // An empty or null hint blanks the placeholder, replacing any hint from the
                // layout.
                if (TextUtils.isEmpty(inputHint)) {
                    et_input_mobile.setHint("");
                } else {
                    et_input_mobile.setHint(inputHint);
                }

                // Empty or null confirmText keeps the button label from the layout.
                if(!TextUtils.isEmpty(confirmText)){
                    tv_confirm.setText(confirmText);
                }

                // Final copy so the confirm listener can capture it.
                final Dialog dialogToDismiss = mDialog;

                tv_confirm.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Empty input: when inputMoblieNullable is false the dialog stays open,
                        // toasting inputNullContentHint only if one was given; when true the
                        // listener gets "" and the dialog closes.
                        if (TextUtils.isEmpty(et_input_mobile.getText())) {

                            if(!inputMoblieNullable){
                                if (!TextUtils.isEmpty(inputNullContentHint)) {
                                    ToastUtil.shortToast(activity, inputNullContentHint);
                                }

                                return;
                            }

                            onConfimListener.onConfirm("");
                            dialogToDismiss.dismiss();
                            return;
                        }

                        // Non-empty text must pass StringUtil.CheckIsPhone; text it rejects brings
                        // up a format-error toast and keeps the dialog open with the text intact
                        // for correction.
                        if (!StringUtil.CheckIsPhone(et_input_mobile.getText().toString())) {
                            ToastUtil.shortToast(R.string.phone_number_format_is_wrong);
                            return;
                        }
                        // onConfimListener is called without a null check, so callers must supply
                        // one.
                        onConfimListener.onConfirm(et_input_mobile.getText().toString());
                        dialogToDismiss.dismiss();
                    }
                });
                // Back and outside touches close without calling onConfimListener, so a listener
                // sees only confirmed input.
                mDialog.setCancelable(cancelable);
                mDialog.setCanceledOnTouchOutside(isCanceledOnTouchOutside);
                mDialog.setContentView(view);
                mDialog.show();
            } catch (Exception ex) {
                mDialog = null;
            }
        } else {
            mDialog = null;
        }
        return mDialog;
    }


    /**
     * 显示纯文本提示框
     *
     * @param content
     * @return
     */
    public static Dialog showOnlyTextDialog(Activity activity, String content) {
        Dialog mDialog = null;
        if (activity != null && !activity.isFinishing()) {
            try {
                // 204 dp wide; reuses the add-device-success layout for any message and has no
                // button, so it closes by Dialog's default cancel behaviour or by the caller.
                mDialog = getDialogByWidthAndHeight(activity, DensityUtil.dip2px(activity, 204), ViewGroup.LayoutParams.WRAP_CONTENT);
                View view = MyViewUtils.inflate(R.layout.dialog_add_device_success);
                TextView mTvContent = (TextView) view.findViewById(R.id.tv_content);
                if (TextUtils.isEmpty(content)) {
                    mTvContent.setText("");
                } else {
                    mTvContent.setText(content);
                }

                mDialog.setContentView(view);
                mDialog.show();
            } catch (Exception ex) {
                mDialog = null;
            }
        } else {
            mDialog = null;
        }
        return mDialog;
    }

    /**
     * 显示自动登录提示框
     *
     * @param activity
     * @param content
     * @return
     */
    public static Dialog showAutoLoginHint(Activity activity, String content) {
        Dialog mDialog = null;
        if (activity != null && !activity.isFinishing()) {
            try {
                // Wrap-content window with the dialog_auto_login style, sized by the inflated
                // layout.
                mDialog = getDialogByWidthAndHeight(activity, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, R.style.dialog_auto_login);
                View view = MyViewUtils.inflate(R.layout.dialog_auto_login_hint);
                TextView mTvContent = (TextView) view.findViewById(R.id.tv_content);
                ImageView iv = (ImageView) view.findViewById(R.id.iv);
                // Unlike the loading dialogs, the animation is whatever background the layout
                // declares; if it is not an AnimationDrawable the cast throws and the method
                // returns null.
                final AnimationDrawable animationDrawable = (AnimationDrawable) iv.getBackground();
                // Posted so the animation starts after the image is attached to the shown window.
                iv.post(new Runnable() {
                    @Override
                    public void run() {
                        animationDrawable.start();
                    }
                });

                if (TextUtils.isEmpty(content)) {
                    mTvContent.setText("");
                } else {
                    mTvContent.setText(content);
                }

                mDialog.setContentView(view);
                mDialog.show();
            } catch (Exception ex) {
                mDialog = null;
            }
        } else {
            mDialog = null;
        }
        return mDialog;
    }


    /**
     * 显示带确认按钮的文本提醒dialog
     *
     * @param activity
     * @param content
     * @param onConfimListener
     * @return
     */
    public static Dialog showTextAndConfirmDialog(Activity activity, String content, final OnConfimListener onConfimListener) {
        Dialog mDialog = null;
        if (activity != null && !activity.isFinishing()) {
            try {
                // 280 dp wide and reusing the no-find-wifi layout for any message; the confirm
                // button calls the optional listener and then dismisses. Cancelling by back or an
                // outside touch closes it without calling onConfirm.
                mDialog = getDialogByWidthAndHeight(activity, DensityUtil.dip2px(activity, 280), ViewGroup.LayoutParams.WRAP_CONTENT);
                View view = MyViewUtils.inflate(R.layout.dialog_no_find_wifi);

                final Dialog dialogToDismiss = mDialog;
                view.findViewById(R.id.tv_confirm).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if(onConfimListener!=null){
                            onConfimListener.onConfirm();
                        }
                        dialogToDismiss.dismiss();
                    }
                });

                TextView mTvContent = (TextView) view.findViewById(R.id.tv_content);
                // An empty or null message blanks the text, replacing any text from the layout.
                if (TextUtils.isEmpty(content)) {
                    mTvContent.setText("");
                } else {
                    mTvContent.setText(content);
                }

                mDialog.setContentView(view);
                mDialog.show();
            } catch (Exception ex) {
                mDialog = null;
            }
        } else {
            mDialog = null;
        }
        return mDialog;
    }

    /**
     * 显示带确认按钮的文本提醒dialog
     *
     * @param activity
     * @param content
     * @param onConfimListener
     * @return
     */
    public static Dialog showTextAndConfirmDialog(Activity activity, String content, final OnConfimListener onConfimListener, boolean isCanceledOnTouchOutside, boolean cancelable) {
        // Same as the three-argument overload plus explicit cancel flags; passing false for both
        // means back and outside touches no longer close it.
        Dialog mDialog = null;
        if (activity != null && !activity.isFinishing()) {
            try {
                mDialog = getDialogByWidthAndHeight(activity, DensityUtil.dip2px(activity, 280), ViewGroup.LayoutParams.WRAP_CONTENT);
                View view = MyViewUtils.inflate(R.layout.dialog_no_find_wifi);

                final Dialog dialogToDismiss = mDialog;
                view.findViewById(R.id.tv_confirm).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if(onConfimListener!=null){
                            onConfimListener.onConfirm();
                        }
                        dialogToDismiss.dismiss();
                    }
                });

                TextView mTvContent = (TextView) view.findViewById(R.id.tv_content);
                if (TextUtils.isEmpty(content)) {
                    mTvContent.setText("");
                } else {
                    mTvContent.setText(content);
                }

                // Applied before show, unlike showCircleProcessDialog, which sets its flags after
                // show.
                mDialog.setCancelable(cancelable);
                mDialog.setCanceledOnTouchOutside(isCanceledOnTouchOutside);

                mDialog.setContentView(view);
                mDialog.show();
            } catch (Exception ex) {
                mDialog = null;
            }
        } else {
            mDialog = null;
        }
        return mDialog;
    }

    /**
     * 获得创建dialog的方式
     *
     * @param activity
     * @return
     */
    private static Dialog getDialogByWidthAndHeight(Activity activity, int width, int height) {
        // Applies the shared no-title style; the four-argument overload below differs only in
        // taking the style from the caller.
        Dialog dialog = new Dialog(activity, R.style.dialog_no_title_style);
        Window win = dialog.getWindow();
        // Zero decor padding lets the content fill the window edge to edge, so the requested width
        // is the content width.
        win.getDecorView().setPadding(0, 0, 0, 0);
        // Width and height go straight into the window's LayoutParams, so callers pass either a
        // value from DensityUtil.dip2px or WRAP_CONTENT; setAttributes must follow for the change
        // to take effect.
        WindowManager.LayoutParams lp = win.getAttributes();
        lp.width = width;
        lp.height = height;
        win.setAttributes(lp);
        return dialog;
    }

    /**
     * Used by the loading and auto-login dialogs, which need their own window styles.
     */
    private static Dialog getDialogByWidthAndHeight(Activity activity, int width, int height, int style) {
        Dialog dialog = new Dialog(activity, style);
        Window win = dialog.getWindow();
        win.getDecorView().setPadding(0, 0, 0, 0);
        WindowManager.LayoutParams lp = win.getAttributes();
        lp.width = width;
        lp.height = height;
        win.setAttributes(lp);
        return dialog;
    }

    /**
     * Callbacks for showChooseHintDialog; onChooseCancel fires only from the Cancel button, not
     * from the back key or an outside touch.
     */
    public interface OnChooseListener {
        void onChooseConfirm();

        void onChooseCancel();
    }

    /**
     * Callbacks for showChooseThreeHintDialog, one per button; the back key and outside touches
     * call none of them.
     */
    public interface OnThreeBtnChooseListener {
        void onChooseConfirm();

        void onChooseCancel();

        void onChooseThree();
    }

    /**
     * Receives text that passed StringUtil.CheckIsPhone, or an empty string when the dialog allows
     * empty input.
     */
    public interface OnInputDialogConfimListener {
        void onConfirm(String mobile);
    }

    /**
     * Called from the confirm button of showTextAndConfirmDialog, before the dialog is dismissed.
     */
    public interface OnConfimListener {
        void onConfirm();
    }

}
