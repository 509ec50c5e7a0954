/*
 * Builds the page shown when loading the authorization data fails. It holds a retry icon and an
 * authorize icon, and the caller supplies what each click does through the two setters.
 */
package cn.lorlemex.powerstrip.ui.pager;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import cn.lorlemex.powerstrip.R;
import cn.lorlemex.powerstrip.ui.BasePager;
import cn.lorlemex.powerstrip.ui.widget.MyViewUtils;

/**
 * 设备授权界面加载错误的页面
 */
public class DeviceAuthErrorPager extends BasePager {
    private View mView;
    private ImageView mIvRetry; // 重试按钮
    private ImageView mIvAuth; // 授权按钮
    private View.OnClickListener mTvOKClickListener;

    public DeviceAuthErrorPager(Context context) {
        super(context);
    }

    @Override
    public View initView() {
        mView= MyViewUtils.inflate(R.layout.pager_device_auth_error);
        mIvRetry= (ImageView) mView.findViewById(R.id.iv_retry);
        mIvAuth =  (ImageView) mView.findViewById(R.id.iv_auth);
        return mView;
    }
    /**
     * 设置重试按钮的点击监听
     */
    public void setIvRetryOnClickListener(View.OnClickListener clickListener){
        // Both setters work only after initView, because the icons are looked up there and are
        // null before.
        mIvRetry.setOnClickListener(clickListener);
    }
    /**
     * 设置授权按钮的点击监听
     */
    public void setIvAuthOnClickListener(View.OnClickListener clickListener){
        mIvAuth.setOnClickListener(clickListener);
    }
}
