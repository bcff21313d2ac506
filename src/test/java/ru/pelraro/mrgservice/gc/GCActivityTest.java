/*
 * Checks that GCActivity fills its slider and avatar lists with as many children as the adapters'
 * test counts, and that destroying it drops its controller.
 */
package ru.pelraro.mrgservice.gc;

import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import ru.pelraro.mrgservice.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
public class GCActivityTest {
    @Test
    public void showsSliderAndAvatarsAndDropsControllerOnDestroy() {
        ActivityController<GCActivity> controller = Robolectric.buildActivity(GCActivity.class).setup();
        GCActivity activity = controller.get();
        RecyclerView slider = activity.findViewById(R.id.slider_view);
        RecyclerView avatars = activity.findViewById(R.id.avatar_view);
        // Measuring and laying out by hand gives each RecyclerView a size so it creates child
        // views; the sizes must leave room for every test item for the counts to match.
        slider.measure(0, 0);
        slider.layout(0, 0, 1000, 400);
        avatars.measure(0, 0);
        avatars.layout(0, 0, 1000, 1000);

        assertEquals(GCSliderAdapter.TEST_SLIDER_COUNT, slider.getChildCount());
        assertEquals(GCAvatarListAdapter.TEST_AVATAR_COUNT, avatars.getChildCount());

        controller.pause().stop().destroy();
        assertFalse(activity.controller.isPresent());
    }
}
