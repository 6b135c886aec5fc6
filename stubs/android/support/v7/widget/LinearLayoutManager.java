// Stand-in for android.support.v7.widget.LinearLayoutManager: the vertical list of the RecyclerView stand-in it is set on.
package android.support.v7.widget;

import android.content.Context;

public class LinearLayoutManager {
    RecyclerView recyclerView;

    public LinearLayoutManager(Context context) {
    }

    public void scrollToPosition(int position) {
        if (recyclerView != null) {
            recyclerView.scrollToRow(position);
        }
    }

    public int findFirstCompletelyVisibleItemPosition() {
        return recyclerView == null ? RecyclerView.NO_POSITION : recyclerView.findFirstCompletelyVisibleRow();
    }
}
