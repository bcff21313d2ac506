/*
 * Checks how metrics added through MRGSMetrics reach the StandInServer as addMetric requests and
 * the tracker class as recorded events, and how the enable, appId and forwardMetrics settings
 * decide whether the tracker starts and gets metrics. serve resets the tracker class's static
 * state and restarts the server for each scenario. metrics polls the server until enough addMetric
 * requests have arrived. The initialisation test also covers listener callbacks and the parameters
 * the tracker receives.
 */
package ru.pelraro.mrgservice;

import com.my.tracker.MyTracker;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import stubs.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MetricsTrackerTest {
    private StandInServer server;

    /**
     * This runs after each test; every test calls serve first, so server is set here.
     */
    @After
    public void stop() {
        server.stop();
    }

    private void serve(MRGSMap tracker) throws Exception {
        if (server != null) {
            server.stop();
        }
        // The tracker class keeps appId and events in static fields that outlive a test. Clearing
        // them stops one scenario's results from leaking into the next, including between
        // iterations of the loop below.
        MyTracker.appId = null;
        MyTracker.events.clear();
        server = TestUtil.serve(new File("."), new File("."), tracker, null);
    }

    private List<StandInServer.Request> metrics(final int count) throws Exception {
        TestUtil.waitUntil(new TestUtil.Condition() {
            public boolean holds() {
                // Using >= ends the wait even if more requests arrived than asked for, and the
                // caller then sees the full list.
                return server.requests("addMetric").size() >= count;
            }
        });
        return server.requests("addMetric");
    }

    @Test
    public void metricsReachServerAndTracker() throws Exception {
        serve(TestUtil.map("enable", "true", "appId", "tracker1"));
        MRGSMetrics.addMetric(7);
        MRGSMetrics.addMetric(8, 5);
        MRGSMetrics.addMetric(9, 5, 2);
        MRGSMetrics.addMetric(MRGSMetrics.NOTIFICATION_CLICK, 5, 2, 3);

        List<StandInServer.Request> sent = metrics(4);
        List<String> got = new ArrayList<>();
        for (StandInServer.Request request : sent) {
            Map<String, String> get = request.get;
            got.add(get.get("metricId") + "," + get.get("metricValue") + "," + get.get("metricLevel") + "," + get.get("metricObjectId"));
        }
        // Missing arguments take defaults: addMetric(7) sends value 1, level 0 and object 0, while
        // addMetric(8, 5) keeps 5 and defaults the rest. NOTIFICATION_CLICK is sent as -7.
        assertEquals(java.util.Arrays.asList("7,1,0,0", "8,5,0,0", "9,5,2,0", "-7,5,2,3"), got);

        assertEquals(4, MyTracker.events.size());
        MyTracker.Event event = MyTracker.events.get(3);
        assertEquals("-7", event.name);
        // The event name is the metric id as text, and value, level and objectId become named
        // attributes.
        assertEquals("{level=2, objectId=3, value=5}", event.attributes.toString());
    }

    @Test
    public void forwardMetricsFalseKeepsTheRequestOnly() throws Exception {
        serve(TestUtil.map("enable", "true", "appId", "tracker1", "forwardMetrics", "false"));
        MRGSMetrics.addMetric(11, 1, 1, 1);
        assertEquals("11", metrics(1).get(0).get.get("metricId"));
        // With forwardMetrics set to false the server request is still sent, but the tracker gets
        // nothing.
        assertTrue(MyTracker.events.isEmpty());
    }

    @Test
    public void trackerInitialisesWhenTheUdidArrives() throws Exception {
        MRGSUsers.instance().setCurrentUserId("u1");
        serve(TestUtil.map("enable", "true", "appId", "tracker1"));
        final MRGSMyTracker tracker = MRGService.instance().getMyTracker();
        final List<MRGSMyTracker> heard = Collections.synchronizedList(new ArrayList<MRGSMyTracker>());
        MRGSMyTracker.MRGSMyTrackerListener listener = new MRGSMyTracker.MRGSMyTrackerListener() {
            public void onInitComplete(MRGSMyTracker myTracker) {
                heard.add(myTracker);
            }
        };
        tracker.setMyTrackerListener(listener);
        assertEquals("tracker1", MyTracker.appId);
        // Right after serve the tracker already has its appId but is not yet initialised, because
        // initialisation waits for the udid.
        assertFalse(MyTracker.initialized);

        TestUtil.waitUntil(new TestUtil.Condition() {
            public boolean holds() {
                return MyTracker.initialized;
            }
        });
        assertEquals(1, heard.size());
        assertEquals("app1", MyTracker.getTrackerParams().mrgsAppId);
        assertEquals("u1", MyTracker.getTrackerParams().mrgsUserId);
        assertEquals(MRGService.getSharedPreferences("mrgservice.device").getString("openudid", null), MyTracker.getTrackerParams().mrgsId);
        assertFalse(MyTracker.getTrackerParams().autotrackingPurchaseEnabled);
        // Setting the listener again after init calls it at once, so heard grows to 2 without
        // another initialisation.
        tracker.setMyTrackerListener(listener);
        assertEquals(2, heard.size());

        tracker.trackEvent("level_up", Collections.singletonMap("level", "3"));
        tracker.trackLaunchManually(Robolectric.buildActivity(android.app.Activity.class).get());
        assertEquals("level_up", MyTracker.events.get(0).name);
        assertEquals(1, MyTracker.launches.size());
    }

    @Test
    public void noTrackerWithoutAppIdOrEnable() throws Exception {
        // Each map lacks either enable or appId, and neither one starts the tracker or forwards
        // metric 12, so both keys are needed.
        for (MRGSMap settings : java.util.Arrays.asList(TestUtil.map("enable", "true"), TestUtil.map("appId", "tracker1"))) {
            serve(settings);
            MRGService.instance().getMyTracker().trackEvent("ignored", null);
            MRGSMetrics.addMetric(12);
            TestUtil.settle();
            assertNull(MyTracker.appId);
            assertTrue(MyTracker.events.isEmpty());
        }
    }
}
