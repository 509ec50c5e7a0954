/*
 * Shows one full image per page from an array of resource ids. Each page is a fresh ImageView,
 * added to the container in instantiateItem and removed again in destroyItem.
 */
package cn.lorlemex.powerstrip.ui.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * 介绍手册图片页
 */
public class IntroductionVPAdapter extends PagerAdapter {
    private final Context mContext;
    private final int[] mResArr;

    public IntroductionVPAdapter(Context context, int[] resArr) {
        mContext = context;
        mResArr = resArr;
    }

    @Override
    public int getCount() {
        return mResArr.length;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        ImageView imageView = new ImageView(mContext);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setImageResource(mResArr[position]);
        container.addView(imageView);
        // The view itself serves as the page key, which is why isViewFromObject compares identity
        // and destroyItem casts the key back to a View.
        return imageView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}
