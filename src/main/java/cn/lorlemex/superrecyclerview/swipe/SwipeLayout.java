/*
 * Plain FrameLayout subclass with only the two standard constructors; it adds no behavior of its
 * own.
 */
package cn.lorlemex.superrecyclerview.swipe;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * 列表项的滑动布局，SwipeItemManagerInterface 以它指代已展开的项
 */
public class SwipeLayout extends FrameLayout {

    public SwipeLayout(Context context) {
        super(context);
    }

    public SwipeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
