package cn.lorlemex.powerstrip.ui.inf;

/**
 * fragment动画操作回调接口
 */
public interface FragmentAnimation {

    /**
     * 动画结束后的回调
     */
    void onFinish();
}
