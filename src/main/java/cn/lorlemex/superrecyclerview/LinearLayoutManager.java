/*
 * Thin subclass of the support vertical LinearLayoutManager that adds only a context-only
 * constructor.
 */
package cn.lorlemex.superrecyclerview;

import android.content.Context;

/**
 * SuperRecyclerView 使用的纵向线性布局
 */
public class LinearLayoutManager extends android.support.v7.widget.LinearLayoutManager {

    public LinearLayoutManager(Context context) {
        super(context);
    }
}
