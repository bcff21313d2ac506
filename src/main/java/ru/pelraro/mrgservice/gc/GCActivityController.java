/*
 * Receives views from GCActivity and gives each one a new adapter. The tag chooses between the
 * slider adapter and the avatar adapter, and the view is cast to RecyclerView. The public
 * lifecycle methods match the activity callbacks that call them.
 */
package ru.pelraro.mrgservice.gc;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import ru.pelraro.mrgservice.R;

/**
 * Sets up the views of GCActivity and follows its lifecycle
 */

public class GCActivityController {
    private GCSliderAdapter sliderAdapter;
    private GCAvatarListAdapter avatarAdapter;

    public void onCreate(Bundle savedState) {

    }

    public void onViewCreated(View view, int tag) {
        // When a tag matches, the view must be a RecyclerView or the cast throws
        // ClassCastException; an unknown tag leaves the view untouched.
        if (R.id.slider_view == tag) {
            RecyclerView holder = (RecyclerView) view;
            initSlider(holder);
        }
        if (R.id.avatar_view == tag) {
            RecyclerView holder = (RecyclerView) view;
            initAvatarList(holder);
        }
    }

    private void initSlider(RecyclerView holder) {
        sliderAdapter = new GCSliderAdapter();
        holder.setAdapter(sliderAdapter);
    }

    private void initAvatarList(RecyclerView holder) {
        avatarAdapter = new GCAvatarListAdapter();
        holder.setAdapter(avatarAdapter);
    }

    public void onStart() {

    }

    public void onStop() {

    }

    public void onDestroy() {

    }
}
