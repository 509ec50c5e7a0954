/*
 * Builds a title bar in code from a left image button, a centered single-line title and a right
 * button container that holds either an image or text. The constructor fills these from four XML
 * attributes. The setters afterwards switch the right button between image mode and text mode and
 * change its visibility.
 */
package cn.lorlemex.powerstrip.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import cn.lorlemex.utils.DensityUtil;

/**
 * 标题栏：左按钮、居中标题、右按钮（图片或文字）。
 * 布局中可用 android:text（标题）、android:textColor、android:drawableLeft（左按钮图）、
 * android:drawableRight（右按钮图，有则显示右按钮）；未设 android:background 时为蓝色
 */
public class CommonTitleBar extends FrameLayout {
    /** 须按属性 id 升序 */
    private static final int[] ATTRS = {android.R.attr.textColor, android.R.attr.text,
            android.R.attr.drawableLeft, android.R.attr.drawableRight};

    private final ImageView mLeftBtn;
    private final TextView mTitle;
    private final FrameLayout mRightBtn;
    private final ImageView mRightImg;
    private final TextView mRightTxt;

    public CommonTitleBar(Context context) {
        this(context, null);
    }

    public CommonTitleBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The base constructor has already applied android:background, so this default only fills
        // in a missing background.
        if (getBackground() == null) {
            setBackgroundColor(Color.parseColor("#00A2FF"));
        }
        int padding = DensityUtil.dip2px(context, 12);
        mLeftBtn = new ImageView(context);
        mLeftBtn.setPadding(padding, 0, padding, 0);
        addView(mLeftBtn, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, Gravity.LEFT | Gravity.CENTER_VERTICAL));
        mTitle = new TextView(context);
        mTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        mTitle.setSingleLine();
        addView(mTitle, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        mRightBtn = new FrameLayout(context);
        mRightBtn.setPadding(padding, 0, padding, 0);
        mRightImg = new ImageView(context);
        // The image has the fixed id title_right_btn, while click listeners are attached to the
        // container mRightBtn.
        mRightImg.setId(cn.lorlemex.powerstrip.R.id.title_right_btn);
        mRightBtn.addView(mRightImg, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        mRightTxt = new TextView(context);
        mRightTxt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        mRightBtn.addView(mRightTxt, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        // Hidden until a right image or right text is set.
        mRightBtn.setVisibility(GONE);
        addView(mRightBtn, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, Gravity.RIGHT | Gravity.CENTER_VERTICAL));

        // Indices 0 to 3 below follow the ATTRS order: text color, title, left drawable, right
        // drawable.
        TypedArray a = context.obtainStyledAttributes(attrs, ATTRS);
        // One color serves both the title and the right text; it is white when not set.
        int color = a.getColor(0, Color.WHITE);
        mTitle.setTextColor(color);
        mRightTxt.setTextColor(color);
        mTitle.setText(a.getText(1));
        mLeftBtn.setImageDrawable(a.getDrawable(2));
        Drawable right = a.getDrawable(3);
        if (right != null) {
            mRightImg.setImageDrawable(right);
            mRightBtn.setVisibility(VISIBLE);
        }
        // Returned to the pool after reading, so the TypedArray must not be used past this point.
        a.recycle();
    }

    public void setTitleTxt(String title) {
        mTitle.setText(title);
    }

    public void setLeftButtonImg(int resId) {
        mLeftBtn.setImageResource(resId);
    }

    public void setLeftBtnOnclickListener(OnClickListener listener) {
        mLeftBtn.setOnClickListener(listener);
    }

    public void setRightButtonImg(int resId) {
        // Image mode hides the text view, so only one of the two shows at a time.
        mRightTxt.setVisibility(GONE);
        mRightImg.setVisibility(VISIBLE);
        mRightImg.setImageResource(resId);
        mRightBtn.setVisibility(VISIBLE);
    }

    public void setRightTxtBtn(String text) {
        // Text mode hides the image view, the reverse of setRightButtonImg.
        mRightImg.setVisibility(GONE);
        mRightTxt.setVisibility(VISIBLE);
        mRightTxt.setText(text);
        mRightBtn.setVisibility(VISIBLE);
    }

    public void setRightBtnOnclickListener(OnClickListener listener) {
        // Set on the container, so taps on either the image or the text reach the listener.
        mRightBtn.setOnClickListener(listener);
    }

    public View getRightButton() {
        return mRightBtn;
    }

    public void showRightBtn() {
        mRightBtn.setVisibility(VISIBLE);
    }

    public void hideRightBtn() {
        mRightBtn.setVisibility(GONE);
    }

    public void setTitleBarBackgroundResource(int resId) {
        setBackgroundResource(resId);
    }
}
