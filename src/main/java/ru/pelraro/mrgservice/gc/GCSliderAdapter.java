/*
 * Supplies the slider RecyclerView with a fixed three items, each inflated from gcslider_item into
 * a holder that stores only the item view. GCActivityController creates a new instance each time
 * it sets up a slider view.
 */
package ru.pelraro.mrgservice.gc;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ru.pelraro.mrgservice.R;

public class GCSliderAdapter extends RecyclerView.Adapter<GCSliderAdapter.GCSliderViewHolder> {
    /**
     * getItemCount returns this constant, so the slider shows three items whatever data exists.
     */
    public static final int TEST_SLIDER_COUNT = 3;

    @NonNull
    @Override
    public GCSliderViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // RecyclerView attaches item views itself
        View rootView = inflater.inflate(R.layout.gcslider_item, parent, false);
        return new GCSliderViewHolder(rootView);
    }

    @Override
    public void onBindViewHolder(@NonNull GCSliderViewHolder holder, int position) {

    }

    @Override
    public int getItemCount() {
        return TEST_SLIDER_COUNT;
    }

    /**
     * Static nested class, so a holder keeps no reference to the adapter instance.
     */
    static class GCSliderViewHolder extends RecyclerView.ViewHolder {

        public GCSliderViewHolder(View itemView) {
            super(itemView);
        }
    }
}
