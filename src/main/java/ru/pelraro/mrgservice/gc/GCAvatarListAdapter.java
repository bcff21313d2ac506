/*
 * Supplies the avatar RecyclerView with a fixed three items, each inflated from gcavatar_item into
 * a holder that keeps only the item view.
 */
package ru.pelraro.mrgservice.gc;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ru.pelraro.mrgservice.R;

public class GCAvatarListAdapter extends RecyclerView.Adapter<GCAvatarListAdapter.GCAvatarViewHolder> {
    public static final int TEST_AVATAR_COUNT = 3;

    @Override
    public GCAvatarViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Passing parent gives the inflated root layout params suited to the RecyclerView, and
        // false leaves attaching it to the RecyclerView.
        View rootView = LayoutInflater.from(parent.getContext()).inflate(R.layout.gcavatar_item, parent, false);
        return new GCAvatarViewHolder(rootView);
    }

    @Override
    public void onBindViewHolder(GCAvatarViewHolder holder, int position) {

    }

    @Override
    public int getItemCount() {
        return TEST_AVATAR_COUNT;
    }

    static class GCAvatarViewHolder extends RecyclerView.ViewHolder {

        public GCAvatarViewHolder(View itemView) {
            super(itemView);
        }
    }
}
