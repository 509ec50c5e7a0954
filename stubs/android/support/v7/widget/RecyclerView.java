// Stand-in for recyclerview-v7's RecyclerView (not in support-v4 r7): a scrolling vertical list that creates and
// binds a holder for every item of its adapter, again on each notifyDataSetChanged; no recycling.
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.List;

public class RecyclerView extends ScrollView {
	private final LinearLayout mList;
	private Adapter mAdapter;
	private LayoutManager mLayoutManager;
	private final AdapterDataObserver mObserver = new AdapterDataObserver() {
		@Override
		public void onChanged() {
			populate();
		}
	};

	public RecyclerView(Context context) {
		this(context, null);
	}

	public RecyclerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mList = new LinearLayout(context);
		mList.setOrientation(LinearLayout.VERTICAL);
		addView(mList, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	}

	/**
	 * The manager is only stored and never used, and the list is always vertical, unlike
	 * recyclerview-v7, which lays out its children through the manager and lays out nothing
	 * without one.
	 */
	public void setLayoutManager(LayoutManager layoutManager) {
		mLayoutManager = layoutManager;
	}

	public void setAdapter(Adapter adapter) {
		if (mAdapter != null) {
			mAdapter.unregisterAdapterDataObserver(mObserver);
		}
		mAdapter = adapter;
		if (adapter != null) {
			adapter.registerAdapterDataObserver(mObserver);
		}
		populate();
	}

	@SuppressWarnings("unchecked")
	private void populate() {
		mList.removeAllViews();
		if (mAdapter == null) {
			return;
		}
		for (int i = 0; i < mAdapter.getItemCount(); i++) {
			ViewHolder holder = mAdapter.onCreateViewHolder(mList, mAdapter.getItemViewType(i));
			mAdapter.onBindViewHolder(holder, i);
			mList.addView(holder.itemView);
		}
	}

	public abstract static class Adapter<VH extends ViewHolder> {
		private final List<AdapterDataObserver> mObservers = new ArrayList<AdapterDataObserver>();

		public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

		public abstract void onBindViewHolder(VH holder, int position);

		public abstract int getItemCount();

		public int getItemViewType(int position) {
			return 0;
		}

		public final void notifyDataSetChanged() {
			for (AdapterDataObserver observer : new ArrayList<AdapterDataObserver>(mObservers)) {
				observer.onChanged();
			}
		}

		public void registerAdapterDataObserver(AdapterDataObserver observer) {
			mObservers.add(observer);
		}

		public void unregisterAdapterDataObserver(AdapterDataObserver observer) {
			mObservers.remove(observer);
		}
	}

	public abstract static class ViewHolder {
		public final View itemView;

		public ViewHolder(View itemView) {
			this.itemView = itemView;
		}
	}

	public abstract static class AdapterDataObserver {
		public void onChanged() {
		}
	}

	public abstract static class LayoutManager {
	}
}
