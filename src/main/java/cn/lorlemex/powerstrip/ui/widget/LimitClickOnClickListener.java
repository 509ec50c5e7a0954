/*
 * A click listener that forwards a click to onLimitClick only when enough time has passed since
 * the last forwarded click. lastClick is static, so the throttle is shared by every instance
 * across different views.
 */
package cn.lorlemex.powerstrip.ui.widget;

import android.view.View;

public abstract class LimitClickOnClickListener implements View.OnClickListener {

    private final static long DEFAULT_INTERVAL_CLICK = 500;
    private static long lastClick = 0;

    private long intervalClick = DEFAULT_INTERVAL_CLICK;

    public LimitClickOnClickListener() {

    }

    public LimitClickOnClickListener(long intervalClick) {
        this.intervalClick = intervalClick;
    }


    @Override
    public void onClick(View v) {
        // The first test also lets the click through when the clock reads at or before lastClick,
        // for example after the system clock is set back.
        if(System.currentTimeMillis()<=lastClick||System.currentTimeMillis()-lastClick>intervalClick) {
            onLimitClick(v);
            lastClick = System.currentTimeMillis();
        }
    }

    public abstract void onLimitClick(View v);

}
