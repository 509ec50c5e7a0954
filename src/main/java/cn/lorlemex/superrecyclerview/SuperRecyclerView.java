/*
 * Stacks a pull-to-refresh RecyclerView and a centered progress bar in one frame. showProgress
 * swaps the list for the spinner. hideProgress brings the list back and stops the refresh
 * animation. hideProgress also runs when an adapter is set and when the adapter reports a
 * whole-data change.
 */
package cn.lorlemex.superrecyclerview;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

/**
 * 可下拉刷新的列表，加载时显示进度；数据更新或 hideProgress 时结束刷新
 */
public class SuperRecyclerView extends FrameLayout {
    private final SwipeRefreshLayout mSwipeToRefresh;
    private final RecyclerView mRecyclerView;
    private final ProgressBar mProgress;
    /**
     * Only whole-data notifications (notifyDataSetChanged) reach onChanged; item-range
     * notifications leave the progress state unchanged.
     */
    private final RecyclerView.AdapterDataObserver mObserver = new RecyclerView.AdapterDataObserver() {
        @Override
        public void onChanged() {
            hideProgress();
        }
    };
    private RecyclerView.Adapter mAdapter;

    public SuperRecyclerView(Context context) {
        this(context, null);
    }

    public SuperRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mSwipeToRefresh = new SwipeRefreshLayout(context);
        mRecyclerView = new RecyclerView(context);
        mSwipeToRefresh.addView(mRecyclerView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(mSwipeToRefresh, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        mProgress = new ProgressBar(context);
        mProgress.setVisibility(GONE);
        addView(mProgress, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    public void setLayoutManager(RecyclerView.LayoutManager layoutManager) {
        mRecyclerView.setLayoutManager(layoutManager);
    }

    public void setAdapter(RecyclerView.Adapter adapter) {
        // The old adapter is detached first so that its later changes no longer hide the progress
        // here.
        if (mAdapter != null) {
            mAdapter.unregisterAdapterDataObserver(mObserver);
        }
        mAdapter = adapter;
        // adapter must be non-null.
        adapter.registerAdapterDataObserver(mObserver);
        mRecyclerView.setAdapter(adapter);
        hideProgress();
    }

    public void setRefreshListener(SwipeRefreshLayout.OnRefreshListener listener) {
        mSwipeToRefresh.setOnRefreshListener(listener);
    }

    public void setRefreshingColorResources(int... colorResIds) {
        mSwipeToRefresh.setColorSchemeResources(colorResIds);
    }

    public SwipeRefreshLayout getSwipeToRefresh() {
        return mSwipeToRefresh;
    }

    public void showProgress() {
        mProgress.setVisibility(VISIBLE);
        // INVISIBLE rather than GONE, so the list keeps its layout space while the spinner shows.
        mSwipeToRefresh.setVisibility(View.INVISIBLE);
    }

    public void hideProgress() {
        mProgress.setVisibility(GONE);
        // Also stops a refresh animation that the user started by pulling.
        mSwipeToRefresh.setRefreshing(false);
        mSwipeToRefresh.setVisibility(View.VISIBLE);
    }
}
