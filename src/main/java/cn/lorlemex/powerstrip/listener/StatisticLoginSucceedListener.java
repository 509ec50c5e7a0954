/*
 * Base success listener that records a "device_login_succeed" statistics event and then hands the
 * result to the subclass's afterStatics.
 */
package cn.lorlemex.powerstrip.listener;

import android.content.Context;

import cn.lorlemex.utils.StatisticsUtil;

import net.alnetro.linkus.sdk.listener.SuccessListener;

/**
 * Description: 登陆成功之后的回调信息 <br>
 */

public abstract class StatisticLoginSucceedListener<R> implements SuccessListener<R> {

    private Context context;

    public StatisticLoginSucceedListener(Context context) {
        this.context = context;
    }

    @Override
    public void onSuccess(R result) {
        // The event is logged before the subclass callback runs, so it is recorded even if
        // afterStatics throws.
        StatisticsUtil.onEvent(context, "device_login_succeed");
        afterStatics(result);
    }

    protected abstract void afterStatics(R r);
}
