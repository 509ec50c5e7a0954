/*
 * A frame that shows at most one of four state pages (loading, error, empty or success) by
 * clearing its children and adding the page mapped to the current state. Callers register pages
 * through the setters, then drive the display with showPage(state). A newly registered page
 * appears only on the next showPage call. The unknown state displays the loading page, and a state
 * whose page is unset leaves the frame empty.
 */
package cn.lorlemex.powerstrip.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import cn.lorlemex.powerstrip.R;

public class SwitchView extends FrameLayout {


    public enum SwitchViewState {
        LOADING,
        ERROR,
        EMPTY,
        SUCCESS,
        UNKOWN
    }

    /**
     * Starts as unknown, so the default loading page is what showPage displays first.
     */
    private SwitchViewState mCurrentState = SwitchViewState.UNKOWN;
    /**
     * Holds the most recent state other than loading. Going SUCCESS, LOADING, ERROR leaves
     * lastState as SUCCESS, because the move out of LOADING does not record it.
     */
    private SwitchViewState lastState = SwitchViewState.UNKOWN;

    private View errorView;
    private View loadingView;
    private View emptyView;
    private View successView;

    public SwitchViewState getLastState() {
        return lastState;
    }

    public void setLastState(SwitchViewState lastState) {
        this.lastState = lastState;
    }

    public SwitchView(Context context) {
        super(context);
        init();
    }

    public SwitchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SwitchView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        // A default loading page is inflated at construction; setLoadingView replaces it.
        loadingView = MyViewUtils.inflate(R.layout.loadpage_loading);
    }

    private void showPage() {
        // Clearing first keeps only one page attached, even when the same page is shown twice in a
        // row.
        removeAllViews();
        if (loadingView != null
                && (
                mCurrentState == SwitchViewState.UNKOWN
                        ||
                        mCurrentState == SwitchViewState.LOADING)
                ) {
            addView(loadingView);
        } else if (errorView != null
                && mCurrentState == SwitchViewState.ERROR) {
            addView(errorView);
        } else if (emptyView != null
                && mCurrentState == SwitchViewState.EMPTY) {
            addView(emptyView);
        } else if (successView != null
                && mCurrentState == SwitchViewState.SUCCESS) {
            addView(successView);
        }
    }

    public void showPage(SwitchViewState state) {
        if (mCurrentState != SwitchViewState.LOADING) {
            // Skipping LOADING lets a caller return to the page shown before a reload, for example
            // through getLastState.
            lastState = mCurrentState;
        }
        mCurrentState = state;
        showPage();
    }

    public void setErrorView(View errorView) {
        addLayoutParameter(errorView);
        this.errorView = errorView;
    }

    public void setLoadingView(View loadingView) {
        addLayoutParameter(loadingView);
        this.loadingView = loadingView;
    }

    public void setEmptyView(View emptyView) {
        addLayoutParameter(emptyView);
        this.emptyView = emptyView;
    }

    public void setSuccessView(View successView) {
        addLayoutParameter(successView);
        this.successView = successView;
    }

    private void addLayoutParameter(View view) {
        if (view != null) {
            // Every page fills the frame in both directions. A null view is skipped, so passing
            // null clears a page.
            view.setLayoutParams(new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.FILL_PARENT,
                    FrameLayout.LayoutParams.FILL_PARENT));
        }
    }
}
