/*
 * Hosts the gc_layout screen and passes its two list views and its lifecycle events to a
 * GCActivityController held in an Optional. onCreate sets the layout before it looks up the views,
 * and it hands each view over with its own id as the tag. onDestroy forwards the event and then
 * drops the controller.
 */
package ru.pelraro.mrgservice.gc;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;

import ru.pelraro.mrgservice.R;
import ru.pelraro.mrgservice.utils.optional.Optional;

/**
 * Activity showing the slider and the avatar list, delegating their setup to a GCActivityController
 */

public class GCActivity extends Activity {
    /**
     * Set at field initialisation, so a controller is ready before onCreate runs; each callback
     * checks isPresent because onDestroy replaces it.
     */
    Optional<GCActivityController> controller = Optional.of(new GCActivityController());

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gc_layout);

        if (controller.isPresent()) {
            GCActivityController gc = controller.get();
            gc.onCreate(savedInstanceState);

            View sliderHolder = findViewById(R.id.slider_view);
            // The view's id also serves as the tag that the controller matches on.
            gc.onViewCreated(sliderHolder, R.id.slider_view);
            View userHolder = findViewById(R.id.avatar_view);
            gc.onViewCreated(userHolder, R.id.avatar_view);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (controller.isPresent()) {
            controller.get().onStart();
        }
    }

    @Override
    protected void onStop() {
        // The controller is stopped before the activity's own onStop, which reverses the order
        // used in onStart.
        if (controller.isPresent()) {
            controller.get().onStop();
        }
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        if (controller.isPresent()) {
            controller.get().onDestroy();
        }
        controller = Optional.empty();
        super.onDestroy();
    }

}
