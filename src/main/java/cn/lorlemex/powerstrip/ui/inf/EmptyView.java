package cn.lorlemex.powerstrip.ui.inf;

/**
 * 空的view的操作接口
 */
public interface EmptyView {

    /**
     * 显示空的view
     */
    public void showEmptyView();

    /**
     * 隐藏空的view
     */
    public void hideEmptyView();
}
