/*
 * Generic RecyclerView adapter base that holds an untyped item list and leaves layout choice,
 * holder creation and row binding to subclasses. onCreateViewHolder inflates the subclass layout
 * for the view type, attaches one click listener to the row root, then asks createViewHolder for
 * the holder. onBindViewHolder tags the row root with its position before calling showData, and
 * the click listener reads that tag back to report which row was tapped.
 */
package cn.lorlemex.powerstrip.ui.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseRecyclerAdapter extends RecyclerView.Adapter<BaseViewHolder> {
    /**
     * Null is allowed; getItemCount then reports 0 and no row is bound.
     */
    protected List       mItemDataList = new ArrayList(); // 列表数据
    private OnRecyclerItemClickListener onRecyclerItemClickListener;

    public BaseRecyclerAdapter(){}

    public BaseRecyclerAdapter(List dataList){
        mItemDataList = dataList;
    }

    @Override
    public int getItemCount() {
        return mItemDataList == null ? 0 : mItemDataList.size();
    }

    @Override
    public void onBindViewHolder(BaseViewHolder viewHolder, int position) {
        // The tag is refreshed on every bind, so a recycled row reports its current position; a
        // row last bound at position 3 calls onItemClick(3).
        if (viewHolder.getItemView() != null) viewHolder.getItemView().setTag(position);

        // showData is skipped when the position is past the end of the list.
        if (mItemDataList != null && mItemDataList.size() > position) {
            showData(viewHolder, position);
        }
    }

    @Override
    public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View rootView = LayoutInflater.from(parent.getContext()).inflate(getItemViewLayoutId(viewType), parent, false);

        rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A row whose tag is not an Integer, such as one not yet bound, does not fire the
                // listener.
                if(onRecyclerItemClickListener != null && v.getTag() instanceof Integer)
                    onRecyclerItemClickListener.onItemClick((int) v.getTag());
            }
        });

        return createViewHolder(rootView, viewType);
    }

    protected abstract int             getItemViewLayoutId(int viewType);
    public abstract     void           showData(BaseViewHolder viewHolder, int position);
    public abstract     BaseViewHolder createViewHolder(View view, int viewType);

    public List getDataList() {
        return mItemDataList;
    }

    public Object getDataByIndex(int index){
        // Returns null instead of throwing when the list is null or the index is at or beyond its
        // size.
        return mItemDataList != null && mItemDataList.size() > index ? mItemDataList.get(index) : null;
    }

    public void setItemDataList(List mItemDataList) {
        this.mItemDataList = mItemDataList;
    }

    public void setOnRecyclerItemClickListener(OnRecyclerItemClickListener onRecyclerItemClickListener) {
        this.onRecyclerItemClickListener = onRecyclerItemClickListener;
    }

    public interface OnRecyclerItemClickListener{
        void onItemClick(int position);
    }
}
