/*
 * Builds its page view once, by calling the subclass's initView from the constructor before
 * subclass field initializers run, and returns that view from getContentView.
 */
package cn.lorlemex.powerstrip.ui;

import android.content.Context;
import android.view.View;

public abstract class BasePager {

    protected Context mContext;
    private View mView;

    public BasePager(Context context) {
        mContext = context;
        mView = initView();
    }

    // 获取页面 View
    public View getContentView() {
        return mView;
    }

    // 子类必须去实现的抽象方法
    public abstract View initView();

}
