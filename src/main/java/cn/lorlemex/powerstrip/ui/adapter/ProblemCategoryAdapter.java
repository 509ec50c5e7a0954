/*
 * ListView-style adapter that shows one problem category title per row. getView inflates
 * item_probleam_category only when no recycled view is passed in, stores a holder with the title
 * TextView in the view's tag, and on reuse reads that holder back instead of searching the layout
 * again.
 */
package cn.lorlemex.powerstrip.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.lorlemex.powerstrip.R;
import cn.lorlemex.powerstrip.model.ProblemCategory;

import java.util.List;

public class ProblemCategoryAdapter extends BaseAdapter {
    private List<ProblemCategory> mProbleamCategories;
    private Context               mContext;

    public ProblemCategoryAdapter(List<ProblemCategory> probleamCategories, Context context) {
        this.mProbleamCategories = probleamCategories;
        this.mContext = context;
    }

    @Override
    public int getCount() {
        // A null list gives an empty adapter; getItem and getView expect a non-null list and an
        // in-range position.
        return mProbleamCategories == null ? 0 : mProbleamCategories.size();
    }

    @Override
    public Object getItem(int position) {
        return mProbleamCategories.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row id is the position itself, so ids follow positions when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ProbleamCategoryHolder probleamCategoryHolder;
        if (convertView == null) {
            // Inflated with a null root, so layout params on the XML root are not applied.
            convertView = View.inflate(mContext, R.layout.item_probleam_category, null);
            probleamCategoryHolder = new ProbleamCategoryHolder();
            probleamCategoryHolder.tvProbleamCategory = (TextView) convertView.findViewById(R.id
                    .tv_probleam_category);
            convertView.setTag(probleamCategoryHolder);
        } else {
            probleamCategoryHolder = (ProbleamCategoryHolder) convertView.getTag();
        }
        ProblemCategory problemCategory = mProbleamCategories.get(position);

        //问题分类
        probleamCategoryHolder.tvProbleamCategory.setText(problemCategory.getTitle());

        return convertView;
    }

    private class ProbleamCategoryHolder {
        public TextView tvProbleamCategory;
    }
}
