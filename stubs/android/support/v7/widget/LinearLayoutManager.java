// Stand-in for recyclerview-v7's LinearLayoutManager (not in support-v4 r7): the stand-in RecyclerView always lays
// out a vertical list, which is what this manager asks for.
package android.support.v7.widget;

import android.content.Context;

public class LinearLayoutManager extends RecyclerView.LayoutManager {
	public LinearLayoutManager(Context context) {
	}
}
