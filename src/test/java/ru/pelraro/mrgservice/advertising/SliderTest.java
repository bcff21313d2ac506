/*
 * Tests MRGSAdvertImpl in slider mode with three campaigns c1, c2 and c3 served by StandInServer.
 * It covers loading, the pages shown, per-campaign reports, clicks, undecodable images and failed
 * downloads. load() builds the folders, server, host activity and advert, starts a load and waits
 * for the first delegate call; show() then opens MRGSAdvertisingSliderActivity from the intent the
 * host recorded. Reports are checked with waitSent, which waits for the exact ordered list of
 * values the server received for one action.
 */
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBitmapFactory;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.pelraro.mrgservice.MRGS;
import ru.pelraro.mrgservice.TestUtil;
import ru.pelraro.mrgservice.advertising.data.MRGSAdvertisingDataSource;
import ru.pelraro.mrgservice.advertising.data.MRGSAdvertisingSlider;
import stubs.StandInServer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SliderTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Delegate callbacks in order, as "loaded", "error" or "finished false".
     */
    private final List<String> calls = new ArrayList<>();
    /**
     * Order matters: load() breaks campaigns from the front, so broken 1 spoils c1 and broken 2
     * spoils c1 and c2.
     */
    private final String[] ids = {"c1", "c2", "c3"};
    private StandInServer server;
    private Activity activity;
    private MRGSAdvertImpl advert;
    /**
     * The slider screen built by show().
     */
    private Activity slider;
    private File dir;
    /**
     * Null unless a test fills it before load(); then the ads host serves it in place of dir.
     */
    private File content;

    @After
    public void tearDown() {
        server.stop();
    }

    /** broken: how many leading campaigns hold no image. The ads host serves content when set, else dir. */
    private void load(int id, int clickInSeconds, int broken) throws Exception {
        // Robolectric's bitmap decoding then fails on bytes that are no image, as Android's does
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        dir = tmp.newFolder();
        // Each campaign gets a 64x48 image.
        for (String c : ids) TestUtil.campaign(dir, c, 64, 48, false);
        for (int i = 0; i < broken; i++) TestUtil.write(new File(dir, ids[i] + "/land.png"), "not an image");
        server = TestUtil.serve(dir, content != null ? content : dir, null, null);
        // Tests expect a click on a page to be ignored with 2 and acted on with 0.
        server.clickInSeconds = clickInSeconds;
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // With true as the third argument the check carries roller_supported "1", as the first
        // test asserts.
        advert = new MRGSAdvertImpl(activity, false, true, id);
        advert.setLoadDelegate(new MRGSAdvert.LoadDelegate() {
            public void onAdvertisingLoaded() { calls.add("loaded"); }
            public void onAdvertisingLoadingError() { calls.add("error"); }
        });
        advert.setShowDelegate(new MRGSAdvert.ShowDelegate() {
            public void onAdvertisingFinished(boolean skipped) { calls.add("finished " + skipped); }
        });
        advert.loadContent();
        // Either callback ends the wait; settle() then lets leftover background work finish and
        // run what it posted.
        TestUtil.waitUntil(new TestUtil.Condition() {
            public boolean holds() { return !calls.isEmpty(); }
        });
        TestUtil.settle();
    }

    /** Opens the slider screen; unless laidOut, it is only created. */
    private RecyclerView show(boolean laidOut) throws Exception {
        advert.showContent();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        ActivityController<MRGSAdvertisingSliderActivity> screen = Robolectric.buildActivity(MRGSAdvertisingSliderActivity.class, intent);
        // setup() lays the window out at the display size
        slider = (laidOut ? screen.setup() : screen.create()).get();
        // The list is the first child of the screen's root layout; the close button is the root's
        // second child.
        return (RecyclerView) ((ViewGroup) ((ViewGroup) slider.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
    }

    private void waitSent(final String action, final String key, final String... values) throws Exception {
        TestUtil.waitUntil(new TestUtil.Condition() {
            // Exact equality: a missing, extra or out-of-order report keeps it waiting until the
            // ten-second timeout.
            public boolean holds() { return sent(action, key).equals(Arrays.asList(values)); }
        });
    }

    private List<String> sent(String action, String key) {
        List<String> out = new ArrayList<>();
        // Null for a request that lacks the key.
        for (StandInServer.Request r : server.requests(action)) out.add(r.post.get(key));
        return out;
    }

    /** Waits until the laid-out list holds that many pages and its first page shows its image. */
    private void waitShown(final RecyclerView list, final int pages) throws Exception {
        TestUtil.waitUntil(new TestUtil.Condition() {
            public boolean holds() {
                ViewGroup page = (ViewGroup) list.getChildAt(0);
                // The page's second child goes GONE once its image is in the first child.
                return list.getLayoutManager().getItemCount() == pages && page.getChildAt(1).getVisibility() == View.GONE
                        && ((ImageView) page.getChildAt(0)).getDrawable() != null;
            }
        });
    }

    private void waitFinished(String... deleted) throws Exception {
        TestUtil.waitUntil(new TestUtil.Condition() {
            public boolean holds() { return calls.contains("finished false"); }
        });
        // Each named campaign's cache folder must be gone once the show finishes.
        for (String c : deleted) assertFalse(new File(activity.getCacheDir(), c).exists());
    }

    @Test
    public void loadsEveryCampaignOfTheRollerOnce() throws Exception {
        load(501, 2, 0);
        assertEquals("1", server.requests("iuas_check_campaign").get(0).post.get("roller_supported"));
        for (String c : ids) {
            assertEquals(MRGS.md5File(new File(dir, c + "/land.png").getPath()),
                    MRGS.md5File(new File(activity.getCacheDir(), c + "/land.png").getPath()));
        }
        // Only "loaded": every download succeeded.
        assertEquals(Arrays.asList("loaded"), calls);
        assertTrue(advert.canShowContent());
    }

    @Test
    public void showsAPagePerCampaignReportsEachInViewAndIgnoresEarlyClicks() throws Exception {
        load(502, 2, 0);
        final RecyclerView list = show(true);
        // Opening the slider reports the roller by its ID, "r1".
        waitSent("iuas_show_roller", "roller_id", "r1");
        assertNotEquals(0, slider.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // One page per campaign.
        waitShown(list, 3);
        // Only the page in view is reported as begun and shown.
        waitSent("iuas_begin_campaign", "campaign_id", "c1");
        waitSent("iuas_show_campaign", "campaign_id", "c1");

        // Scrolling by one list width brings the second page into view; idleFor advances the main
        // looper's clock two seconds so the smooth scroll completes.
        list.smoothScrollBy(list.getWidth(), 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // c2 is added to the reports after c1, with no repeat of c1.
        waitSent("iuas_begin_campaign", "campaign_id", "c1", "c2");
        waitSent("iuas_show_campaign", "campaign_id", "c1", "c2");

        // With clickInSeconds 2 this click leaves the screen open.
        list.getChildAt(0).performClick();
        assertFalse(slider.isFinishing());
        ((ViewGroup) list.getParent()).getChildAt(1).performClick();
        waitFinished(ids);
        assertTrue(slider.isFinishing());
        // No link was opened.
        assertNull(shadowOf(slider).getNextStartedActivity());
    }

    @Test
    public void clickAfterClickInSecondsSendsClickAndOpensLink() throws Exception {
        load(503, 0, 0);
        // With clickInSeconds 0 a click on the first page counts at once.
        show(true).getChildAt(0).performClick();
        // The click ends the show, deleting all three campaigns.
        waitFinished(ids);
        Intent view = shadowOf(slider).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://example.com/c1", view.getDataString());
        waitSent("iuas_click_campaign", "campaign_id", "c1");
    }

    @Test
    public void undecodableCampaignIsReportedAndDropped() throws Exception {
        // c1's image cannot be decoded.
        load(504, 2, 1);
        final RecyclerView list = show(true);
        // Only c2 and c3 get pages.
        waitShown(list, 2);
        waitSent("iuas_failed_campaign", "campaign_id", "c1");
        // The failure report carries the status "campaign_failed".
        assertEquals("campaign_failed", server.requests("iuas_failed_campaign").get(0).post.get("status"));
        // Back ends the slider as not skipped; no cache folders are checked here.
        slider.onBackPressed();
        waitFinished();
    }

    @Test
    public void failedDownloadKeepsTheRollerFromLoading() throws Exception {
        // Content holds only c2 and c3, so downloading c1 fails while the others succeed.
        content = tmp.newFolder();
        TestUtil.campaign(content, "c2", 64, 48, false);
        TestUtil.campaign(content, "c3", 64, 48, false);
        load(505, 2, 0);
        final String hash = MRGS.md5File(new File(content, "c3/land.png").getPath());
        // Waiting for c3 to land in the cache, then settle(), lets the load run its course before
        // the callbacks are checked.
        TestUtil.waitUntil(new TestUtil.Condition() {
            public boolean holds() { return hash.equals(MRGS.md5File(new File(activity.getCacheDir(), "c3/land.png").getPath())); }
        });
        TestUtil.settle();
        // One failed campaign fails the whole roller load.
        assertEquals(Arrays.asList("error"), calls);
        assertFalse(advert.canShowContent());
    }

    @Test
    public void pagesFailingTogetherDropTheirOwnCampaignsAndProgressIsKeptByPosition() throws Exception {
        load(506, 2, 2);
        // Created without layout, so no page binds until the test binds them.
        RecyclerView list = show(false);
        RecyclerView.Adapter pages = list.getAdapter();
        // the first page's load ends before the second page's starts, and both before either is heard
        pages.bindViewHolder(pages.createViewHolder(list, 0), 0);
        Thread.sleep(300);
        pages.bindViewHolder(pages.createViewHolder(list, 0), 1);
        // Both broken campaigns are reported, in position order.
        waitSent("iuas_failed_campaign", "campaign_id", "c1", "c2");
        // Both failed pages are dropped, leaving one of three.
        assertEquals(1, pages.getItemCount());

        // A data source used on its own, with progress kept by position.
        MRGSAdvertisingDataSource source = new MRGSAdvertisingDataSource(new MRGSAdvertisingSlider(), dir);
        // Progress 30 for position 2 lands at position 2 only, leaving position 1 at 0.
        source.onLoadProgress(30, 2);
        assertEquals(30, source.getStatus(2));
        assertEquals(0, source.getStatus(1));
    }
}
