/*
 * Bundles a dialog with a RoundProgressBar, an optional centre image and a hint TextView, and
 * passes progress and colour calls to the bar. Full progress through setCurrentProgress calls
 * finish, which completes the bar, swaps the centre image when a resource is given and dismisses
 * the dialog. The hint view is not set by the constructor, so setMTvHint must come before either
 * hint setter.
 */
package cn.lorlemex.powerstrip.ui.widget;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import cn.lorlemex.powerstrip.R;
import cn.lorlemex.utils.ResUtil;

import com.facebook.drawee.view.SimpleDraweeView;

public class ProcessDialogWrapper {
    private Dialog mDialog;
    private RoundProgressBar mRoundProgressBar;
    private TextView mTvHint;
    private SimpleDraweeView mSdvCenter;
    /**
     * -1 means no finish image; any other value is a resource id that finish shows in the centre
     * view.
     */
    private int onFinishCenterBgRes = -1;

    public ProcessDialogWrapper(Dialog dialog, RoundProgressBar roundProgressBar, SimpleDraweeView sdvCenter, int onFinishCenterBgRes) {
        this.mDialog = dialog;
        this.mRoundProgressBar = roundProgressBar;
        this.mSdvCenter = sdvCenter;
        this.onFinishCenterBgRes = onFinishCenterBgRes;
    }

    public Dialog getDialog() {
        return mDialog;
    }

    public RoundProgressBar getRoundProgressBar() {
        return mRoundProgressBar;

    }

    public void setRoundColor(int roundColor) {
        mRoundProgressBar.setRoundColor(roundColor);
    }

    public void setRoundProgressColor(int roundProgressColor) {
        mRoundProgressBar.setRoundProgressColor(roundProgressColor);
    }

    /**
     * A value of 1 or more closes the dialog instead of only filling the bar; smaller values,
     * negatives included, go to the bar, which clamps them at 0.
     */
    public synchronized void setCurrentProgress(float percentage) {
        if (percentage >= 1) {
            finish(true);
        } else {
            mRoundProgressBar.setCurrentProgress(percentage);
        }
    }

    public void setRoundWidth(float roundWidth) {
        mRoundProgressBar.setRoundWidth(roundWidth);
    }

    public int getRoundColor() {
        return mRoundProgressBar.getRoundColor();

    }

    public int getRoundProgressColor() {
        return mRoundProgressBar.getRoundProgressColor();
    }

    public synchronized float getCurrentProgress() {
        return mRoundProgressBar.getCurrentProgress();

    }

    public float getRoundWidth() {
        return mRoundProgressBar.getRoundWidth();
    }

    /**
     * The null checks let finish run when the bar or the image view is missing, and the bar's
     * finish sets its progress to 1. With isCloseDialog false, the dialog stays open and shows the
     * completed state.
     */
    public void finish(boolean isCloseDialog) {
        if (mRoundProgressBar != null) {
            mRoundProgressBar.finish();
        }
        if (mSdvCenter != null && onFinishCenterBgRes != -1) {
            mSdvCenter.setImageURI(ResUtil.genMipmapImgUri(onFinishCenterBgRes));
        }
        // Any exception from dismiss is caught and ignored, so callers never see a failure from
        // closing.
        try {
            if (getDialog() != null) {
                if (isCloseDialog) {
                    getDialog().dismiss();
                }
            }
        } catch (Exception e) {

        }
    }

    public void dismissDialog() {
        try {
            if (getDialog() != null) {
                getDialog().dismiss();
            }
        } catch (Exception e) {

        }

    }


    public void setMTvHint(TextView tvHint) {
        this.mTvHint = tvHint;
    }

    /**
     * 设置当前提示文字
     *
     * @param hint 提示
     */
    public void setCurrentHint(String hint) {
        // mTvHint is null here unless setMTvHint was called first.
        mTvHint.setVisibility(View.VISIBLE);
        mTvHint.setText(hint);
    }

    /**
     * 通过 int 设置 socket 连接提示
     *
     * @param state 状态码 1--4
     */
    public void setSocketConnectionHintByInt(int state) {
        mTvHint.setVisibility(View.VISIBLE);
        // Only states 1 to 4 map to a message; any other value still makes the hint visible but
        // leaves its previous text.
        switch (state) {
            case 1:
                mTvHint.setText(R.string.socket_connection_step1);
                break;
            case 2:
                mTvHint.setText(R.string.socket_connection_step2);
                break;
            case 3:
                mTvHint.setText(R.string.socket_connection_step3);
                break;
            case 4:
                mTvHint.setText(R.string.socket_connection_step4);
                break;
        }
    }
}
