/*
 * Exercises MRGSAdvertImpl end to end against a StandInServer that serves campaign folders built
 * in a temporary directory. It covers loading into the host activity's cache, failed loads, static
 * and video shows, clicks, reports of unfinished shows and forced campaigns. Each test calls
 * advert() to start the server and the advert, whose delegates append their callbacks to calls as
 * strings. await and sent poll through TestUtil.waitUntil, which idles the main looper each round
 * so posted callbacks run. show() loads, shows and builds MRGSAdvertisingActivity from the intent
 * the host recorded, since Robolectric records started activities instead of launching them.
 */
package ru.pelraro.mrgservice.advertising;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.VideoView;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.pelraro.mrgservice.MRGS;
import ru.pelraro.mrgservice.TestUtil;
import stubs.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MRGSAdvertImplTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Delegate callbacks in the order heard, such as "loaded", "error" or "finished true"; show()
     * clears it, so assertions on the whole list see only that show's load and finish.
     */
    private final List<String> calls = new ArrayList<String>();
    /**
     * Assigned by advert(); every test calls it, since stop() reads it after each test.
     */
    private StandInServer server;
    private Activity activity;
    /**
     * The host activity's cache dir; a loaded campaign's files sit under cache/<campaign id>.
     */
    private File cache;

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void loadsCheckedCampaignIntoCache() throws Exception {
        File dir = campaigns("a1", false);
        MRGSAdvertImpl advert = advert(dir, dir, false, 101);
        assertFalse(advert.canShowContent());
        advert.loadContent();
        await("loaded");
        // One load makes exactly one check request.
        assertEquals(1, server.requests("iuas_check_campaign").size());
        // Equal MD5 digests of the served and cached land.png show the image arrived byte for
        // byte.
        assertEquals(MRGS.md5File(new File(dir, "a1/land.png").getPath()), MRGS.md5File(new File(cache, "a1/land.png").getPath()));
        assertTrue(advert.canShowContent());
    }

    @Test
    public void brokenOrMissingFileFailsLoading() throws Exception {
        // The check reads b1 from dir (40x20) while the ads host serves content's b1 (20x40), so
        // the downloaded image is not the one the campaign folder describes; the test expects that
        // to end in an error.
        File dir = campaigns("b1", false), content = tmp.newFolder();
        TestUtil.campaign(content, "b1", 20, 40, false);
        MRGSAdvertImpl advert = advert(dir, content, false, 102);
        advert.loadContent();
        await("error");
        assertFalse(advert.canShowContent());
        // Second case: the served image is gone altogether.
        assertTrue(new File(content, "b1/land.png").delete());
        // Without clearing, await("error") would return at once on the first run's error.
        calls.clear();
        advert.loadContent();
        await("error");
        assertFalse(advert.canShowContent());
    }

    @Test
    public void staticShowSendsBeginAndCompleteAndDeletesFiles() throws Exception {
        MRGSAdvertImpl advert = advert(campaigns("c1", false), null, false, 103);
        MRGSAdvertisingActivity screen = show(advert, "c1");
        // The show screen runs without the status bar.
        assertTrue((screen.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        // A static campaign shows its image as the first child and a close button as the second.
        assertTrue(root(screen).getChildAt(0) instanceof ImageView);
        Button close = (Button) root(screen).getChildAt(1);
        assertEquals("Close", close.getText().toString());
        // Closing a static campaign counts as not skipped, so the delegate gets false.
        close.performClick();
        await("finished false");
        sent("iuas_show_campaign", "c1");
        assertTrue(screen.isFinishing());
        // The campaign's cached folder is deleted after the show, which is why canShowContent
        // turns false.
        assertFalse(new File(cache, "c1").exists());
        assertFalse(advert.canShowContent());
        assertEquals(Arrays.asList("loaded", "finished false"), calls);
    }

    @Test
    public void videoIsSkippedWhenClosedBeforeItsEndOnly() throws Exception {
        File dir = campaigns("v0", false);
        // Only v1 has clip.mp4, and the test expects v1 to be the campaign shown.
        TestUtil.campaign(dir, "v1", 40, 20, true);
        MRGSAdvertImpl advert = advert(dir, null, true, 104);
        MRGSAdvertisingActivity screen = show(advert, "v1");
        ShadowVideoView video = shadowOf((VideoView) root(screen).getChildAt(0));
        assertEquals(new File(cache, "v1/clip.mp4").getPath(), video.getVideoPath());
        // The cached clip is played straight away.
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
        // Leaving before the clip ends reports the show as skipped.
        screen.onBackPressed();
        await("finished true");
        // The second show loads the campaign again before showing it.
        screen = show(advert, "v1");
        // Calling the completion listener by hand acts as the clip reaching its end, which is
        // reported as not skipped.
        shadowOf((VideoView) root(screen).getChildAt(0)).getOnCompletionListener().onCompletion(null);
        await("finished false");
        // show() cleared calls, so only the second show's load and finish are listed.
        assertEquals(Arrays.asList("loaded", "finished false"), calls);
    }

    @Test
    public void clickSendsClickAndOpensLink() throws Exception {
        MRGSAdvertImpl advert = advert(campaigns("k1", false), null, false, 105);
        MRGSAdvertisingActivity screen = show(advert, "k1");
        // The whole root view takes the click.
        root(screen).performClick();
        sent("iuas_click_campaign", "k1");
        Intent view = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The link opened is the text of the campaign's link file.
        assertEquals("http://example.com/k1", view.getDataString());
        await("finished false");
    }

    @Test
    public void unfinishedShowIsReportedOnceAtNextLoad() throws Exception {
        MRGSAdvertImpl advert = advert(campaigns("u1", false), null, false, 106);
        // The screen is never closed, so the show begins without completing.
        show(advert, "u1");
        advert.loadContent();
        // The next load reports that campaign as uncompleted.
        sent("iuas_uncompleted_campaign", "u1");
        advert.loadContent();
        // Three checks: show()'s load plus the two here; waiting for the third gives the second
        // load time to run before the uncompleted reports are counted.
        sent("iuas_check_campaign", null, 3);
        // The unfinished show is reported once only, not again at the second load.
        assertEquals(1, server.requests("iuas_uncompleted_campaign").size());
    }

    @Test
    public void forcedCampaignIsLoaded() throws Exception {
        File dir = campaigns("11", false);
        TestUtil.campaign(dir, "12", 40, 20, false);
        MRGSAdvertImpl advert = advert(dir, null, false, 107);
        // Asks for campaign 12 though 11 is also in the folder.
        advert.loadContentForceCampaign(12, false, false);
        await("loaded");
        // The int ID reaches the server as the posted string "12".
        sent("iuas_test_check_campaign", "12");
        assertTrue(new File(cache, "12/land.png").exists());
        // Only the forced campaign is cached.
        assertFalse(new File(cache, "11").exists());
        assertTrue(advert.canShowContent());
    }

    private File campaigns(String id, boolean video) throws Exception {
        // A fresh temporary folder holding one 40x20 campaign.
        File dir = tmp.newFolder();
        TestUtil.campaign(dir, id, 40, 20, video);
        return dir;
    }

    /** content null: the stand-in serves the campaigns folder itself. */
    private MRGSAdvertImpl advert(File dir, File content, boolean video, int id) throws Exception {
        // Starts a new server and calls service() against it, so each test has its own.
        server = TestUtil.serve(dir, content != null ? content : dir, null, null);
        // A set-up Activity gives the advert a real cache dir and a shadow that records the
        // activities it starts.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        cache = activity.getCacheDir();
        MRGSAdvertImpl advert = new MRGSAdvertImpl(activity, video, false, id);
        advert.setLoadDelegate(new MRGSAdvert.LoadDelegate() {
            public void onAdvertisingLoaded() {
                calls.add("loaded");
            }

            public void onAdvertisingLoadingError() {
                calls.add("error");
            }
        });
        advert.setShowDelegate(new MRGSAdvert.ShowDelegate() {
            public void onAdvertisingFinished(boolean skipped) {
                calls.add("finished " + skipped);
            }
        });
        return advert;
    }

    private MRGSAdvertisingActivity show(MRGSAdvertImpl advert, String id) throws Exception {
        // Clearing first keeps await("loaded") from returning on an earlier load.
        calls.clear();
        advert.loadContent();
        await("loaded");
        advert.showContent();
        // showContent reports the campaign as begun before the screen is built.
        sent("iuas_begin_campaign", id);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(MRGSAdvertisingActivity.class.getName(), intent.getComponent().getClassName());
        // setup() runs create through resume, so the screen's views exist for the caller.
        return Robolectric.buildActivity(MRGSAdvertisingActivity.class, intent).setup().get();
    }

    private static ViewGroup root(Activity screen) {
        // The view the screen set as its content, the first child of the content frame.
        return (ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
    }

    private void await(final String call) throws Exception {
        TestUtil.waitUntil(new TestUtil.Condition() {
            public boolean holds() {
                return calls.contains(call);
            }
        });
    }

    private void sent(String action, String campaignId) throws Exception {
        sent(action, campaignId, 1);
    }

    /** Waits for count requests of the action (with that campaign_id unless null). */
    private void sent(final String action, final String campaignId, final int count) throws Exception {
        TestUtil.waitUntil(new TestUtil.Condition() {
            public boolean holds() {
                int n = 0;
                for (StandInServer.Request r : server.requests(action)) {
                    // With a null campaignId every request of the action counts; the >= lets the
                    // wait end even if more arrive.
                    n += campaignId == null || campaignId.equals(r.post.get("campaign_id")) ? 1 : 0;
                }
                return n >= count;
            }
        });
    }
}
