/*
 * Fragment whose layout is a fixed title-bar container. After the view exists, it wires the title
 * bar's back button to finish the host activity. It then inflates the subclass's getContentViewID
 * layout into the same root, after the title bar.
 */
package cn.lorlemex.powerstrip.ui;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;

import cn.lorlemex.powerstrip.R;
import cn.lorlemex.powerstrip.ui.widget.CommonTitleBar;

public abstract class BaseTitleFragment extends BaseFragment {

    protected View mContentView;
    protected CommonTitleBar mTitleBar;

    protected abstract int getContentViewID();

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_base_title;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // super.onViewCreated sets mParent, so it must run before the title bar lookup and the
        // content inflation.
        super.onViewCreated(view, savedInstanceState);
        settingTitleBar();
        // 初始化 ContentView
        mContentView = LayoutInflater.from(getActivity()).inflate(getContentViewID(), mParent, false);
        if (mContentView != null) {
            mParent.addView(mContentView);
        }
    }


    private void settingTitleBar() {
        // fragment_base_title must contain title_layout as a CommonTitleBar. Otherwise the cast or
        // the following calls fail.
        mTitleBar = (CommonTitleBar) mParent.findViewById(R.id.title_layout);
        mTitleBar.setLeftButtonImg(R.mipmap.back_icon);
        mTitleBar.setLeftBtnOnclickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
