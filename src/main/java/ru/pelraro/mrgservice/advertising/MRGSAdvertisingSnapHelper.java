/*
 * Extends the pager snap helper so that, each time a scroll comes to rest, the page that snapping
 * centred is compared with the last reported one, and the listener hears only about a change.
 * Attaching adds the scroll listener to the RecyclerView on top of the snapping the superclass
 * sets up.
 */
package ru.pelraro.mrgservice.advertising;

import android.support.annotation.Nullable;
import android.support.v7.widget.PagerSnapHelper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Pages a RecyclerView and tells the listener when a different page has settled in view.
 */
public class MRGSAdvertisingSnapHelper extends PagerSnapHelper {
    public interface OnSnapListener {
        void onSnapToPosition(int position);
    }

    private final OnSnapListener _listener;
    // The first page is in view from the start.
    private int _lastPosition = 0;

    private final RecyclerView.OnScrollListener _scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
            // Only the idle state counts, so the reported page is the one where scrolling ended,
            // not the pages passed through while dragging or settling.
            if (newState != RecyclerView.SCROLL_STATE_IDLE || layoutManager == null) {
                return;
            }
            View view = findSnapView(layoutManager);
            int position = view != null ? layoutManager.getPosition(view) : RecyclerView.NO_POSITION;
            // NO_POSITION comes from a missing snap view; that case is skipped and _lastPosition
            // is kept.
            if (position != RecyclerView.NO_POSITION && position != _lastPosition) {
                _lastPosition = position;
                _listener.onSnapToPosition(position);
            }
        }
    };

    public MRGSAdvertisingSnapHelper(OnSnapListener listener) {
        _listener = listener;
    }

    @Override
    public void attachToRecyclerView(@Nullable RecyclerView recyclerView) throws IllegalStateException {
        super.attachToRecyclerView(recyclerView);
        // A null argument is passed on to the superclass, and there is then no view to add the
        // scroll listener to.
        if (recyclerView != null) {
            recyclerView.addOnScrollListener(_scrollListener);
        }
    }
}
