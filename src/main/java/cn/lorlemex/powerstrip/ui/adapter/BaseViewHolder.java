/*
 * RecyclerView holder base that keeps the row root and offers a typed child lookup, resolving an
 * optional R.id.container view when it is built.
 */
package cn.lorlemex.powerstrip.ui.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import cn.lorlemex.powerstrip.R;

/**
 * RecyclerView Holder 基类
 */
public class BaseViewHolder extends RecyclerView.ViewHolder {
    protected View mContainer; // item 根布局容器

    private View itemView;

    public BaseViewHolder(View itemView) {
        super(itemView);
        this.itemView = itemView;

        this.mContainer = findViewById(R.id.container);
    }

    @SuppressWarnings("unchecked")
    protected <T extends View> T findViewById(int viewId) {
        // The result is cast to the type the caller assigns, so a mismatched id fails with
        // ClassCastException at the call site.
        return itemView == null ? null : (T) itemView.findViewById(viewId);
    }

    public View getItemView() {
        return itemView;
    }
}
