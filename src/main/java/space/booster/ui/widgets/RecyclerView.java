/*
 * Swaps visibility between the list and an empty view, following the adapter's item count.
 * checkIfEmpty runs when the adapter is set, when the empty view is set and on each whole-set
 * change notice, and does nothing until both exist. Only onChanged is watched, so range notices
 * such as notifyItemInserted leave the two views as they are.
 */
package space.booster.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * RecyclerView that shows an empty view instead of itself while its adapter has no items.
 */
public class RecyclerView extends android.support.v7.widget.RecyclerView {

    private View mEmptyView;

    private final AdapterDataObserver mObserver = new AdapterDataObserver() {
        @Override
        public void onChanged() {
            checkIfEmpty();
        }
    };

    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setAdapter(Adapter adapter) {
        // Removes the observer from the old adapter so its later changes no longer toggle this
        // view.
        if (getAdapter() != null)
            getAdapter().unregisterAdapterDataObserver(mObserver);
        super.setAdapter(adapter);
        if (adapter != null)
            adapter.registerAdapterDataObserver(mObserver);
        // Checked at once, so the right view shows before the adapter's first change notice.
        checkIfEmpty();
    }

    public void setEmptyView(View emptyView) {
        mEmptyView = emptyView;
        checkIfEmpty();
    }

    private void checkIfEmpty() {
        if (mEmptyView != null && getAdapter() != null) {
            // With zero items the empty view shows and the list is GONE; otherwise the reverse.
            boolean empty = getAdapter().getItemCount() == 0;
            mEmptyView.setVisibility(empty ? VISIBLE : GONE);
            setVisibility(empty ? GONE : VISIBLE);
        }
    }
}
