package ru.pelraro.mrgservice.advertising;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBitmapFactory;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.pelraro.mrgservice.MRGS;
import ru.pelraro.mrgservice.TestUtil;
import stubs.StandInServer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SliderTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private final List<String> calls = new ArrayList<>();
    private final String[] ids = {"c1", "c2", "c3"};
    private StandInServer server;
    private Activity activity;
    private MRGSAdvertImpl advert;
    private Activity slider;
    private File dir;

    @After
    public void tearDown() {
        server.stop();
    }

    private void load(int id, int clickInSeconds, boolean broken) throws Exception {
        // Robolectric's bitmap decoding then fails on bytes that are no image, as Android's does
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        dir = tmp.newFolder();
        for (String c : ids) TestUtil.campaign(dir, c, 64, 48, false);
        if (broken) TestUtil.write(new File(dir, "c1/land.png"), "not an image");
        server = TestUtil.serve(dir, dir, null, null);
        server.clickInSeconds = clickInSeconds;
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        advert = new MRGSAdvertImpl(activity, false, true, id);
        advert.setLoadDelegate(new MRGSAdvert.LoadDelegate() {
            public void onAdvertisingLoaded() { calls.add("loaded"); }
            public void onAdvertisingLoadingError() { calls.add("error"); }
        });
        advert.setShowDelegate(new MRGSAdvert.ShowDelegate() {
            public void onAdvertisingFinished(boolean skipped) { calls.add("finished " + skipped); }
        });
        advert.loadContent();
        TestUtil.waitUntil(new TestUtil.Condition() {
            public boolean holds() { return !calls.isEmpty(); }
        });
        TestUtil.settle();
    }

    private RecyclerView show() throws Exception {
        advert.showContent();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        slider = Robolectric.buildActivity(MRGSAdvertisingSliderActivity.class, intent).setup().get();
        // setup() lays the window out at the display size
        return (RecyclerView) ((ViewGroup) ((ViewGroup) slider.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
    }

    private void waitSent(final String action, final String key, final String... values) throws Exception {
        TestUtil.waitUntil(new TestUtil.Condition() {
            public boolean holds() { return sent(action, key).equals(Arrays.asList(values)); }
        });
    }

    private List<String> sent(String action, String key) {
        List<String> out = new ArrayList<>();
        for (StandInServer.Request r : server.requests(action)) out.add(r.post.get(key));
        return out;
    }

    /** Waits until the laid-out list holds that many pages and its first page shows its image. */
    private void waitShown(final RecyclerView list, final int pages) throws Exception {
        TestUtil.waitUntil(new TestUtil.Condition() {
            public boolean holds() {
                ViewGroup page = (ViewGroup) list.getChildAt(0);
                return list.getLayoutManager().getItemCount() == pages && page.getChildAt(1).getVisibility() == View.GONE
                        && ((ImageView) page.getChildAt(0)).getDrawable() != null;
            }
        });
    }

    private void waitFinished(String... deleted) throws Exception {
        TestUtil.waitUntil(new TestUtil.Condition() {
            public boolean holds() { return calls.contains("finished false"); }
        });
        for (String c : deleted) assertFalse(new File(activity.getCacheDir(), c).exists());
    }

    @Test
    public void loadsEveryCampaignOfTheRollerOnce() throws Exception {
        load(501, 2, false);
        assertEquals("1", server.requests("iuas_check_campaign").get(0).post.get("roller_supported"));
        for (String c : ids) {
            assertEquals(MRGS.md5File(new File(dir, c + "/land.png").getPath()),
                    MRGS.md5File(new File(activity.getCacheDir(), c + "/land.png").getPath()));
        }
        assertEquals(Arrays.asList("loaded"), calls);
        assertTrue(advert.canShowContent());
    }

    @Test
    public void showsAPagePerCampaignReportsEachInViewAndIgnoresEarlyClicks() throws Exception {
        load(502, 2, false);
        final RecyclerView list = show();
        waitSent("iuas_show_roller", "roller_id", "r1");
        assertNotEquals(0, slider.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
        waitShown(list, 3);
        waitSent("iuas_begin_campaign", "campaign_id", "c1");
        waitSent("iuas_show_campaign", "campaign_id", "c1");

        list.smoothScrollBy(list.getWidth(), 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        waitSent("iuas_begin_campaign", "campaign_id", "c1", "c2");
        waitSent("iuas_show_campaign", "campaign_id", "c1", "c2");

        list.getChildAt(0).performClick();
        assertFalse(slider.isFinishing());
        ((ViewGroup) list.getParent()).getChildAt(1).performClick();
        waitFinished(ids);
        assertTrue(slider.isFinishing());
        assertNull(shadowOf(slider).getNextStartedActivity());
    }

    @Test
    public void clickAfterClickInSecondsSendsClickAndOpensLink() throws Exception {
        load(503, 0, false);
        show().getChildAt(0).performClick();
        waitFinished(ids);
        Intent view = shadowOf(slider).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://example.com/c1", view.getDataString());
        waitSent("iuas_click_campaign", "campaign_id", "c1");
    }

    @Test
    public void undecodableCampaignIsReportedAndDropped() throws Exception {
        load(504, 2, true);
        final RecyclerView list = show();
        waitShown(list, 2);
        waitSent("iuas_failed_campaign", "campaign_id", "c1");
        assertEquals("campaign_failed", server.requests("iuas_failed_campaign").get(0).post.get("status"));
        slider.onBackPressed();
        waitFinished();
    }
}
