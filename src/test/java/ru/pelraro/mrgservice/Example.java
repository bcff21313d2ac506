/*
 * Runs the library end to end under Robolectric. It starts a StandInServer, points serverUrl at it
 * with the tracker section enabled, starts the service and adds two metrics. It then waits until
 * the server has two requests and the tracker class reports initialisation, and prints what each
 * side received. Nothing is asserted; the run shows the flow.
 */
package ru.pelraro.mrgservice;

import com.my.tracker.MyTracker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import stubs.StandInServer;

/** The short example: a game starts the library against the stand-in server and adds two metrics. */
@RunWith(RobolectricTestRunner.class)
public class Example {
    @Test
    public void run() throws Exception {
        final StandInServer server = new StandInServer(new File("."), new File("."), "secret");
        server.start();
        MRGSMap settings = new MRGSMap();
        settings.addObject("serverUrl", server.apiUrl());
        settings.addObject("MyTracker", TestUtil.map("enable", "true", "appId", "example-tracker"));
        MRGService.service(RuntimeEnvironment.getApplication(), "example-app", settings);
        // The listener is set after the service starts and prints the udid once the tracker
        // reports that init is complete.
        MRGService.instance().getMyTracker().setMyTrackerListener(new MRGSMyTracker.MRGSMyTrackerListener() {
            public void onInitComplete(MRGSMyTracker myTracker) {
                System.out.println("tracker ready, udid " + MyTracker.getTrackerParams().mrgsId);
            }
        });

        MRGSMetrics.addMetric(MRGSMetrics.APP_RUN, 1, 0, MRGSMetrics.APP_RUN_CLEAN_START_OBJECT);
        MRGSMetrics.addMetric(42, 3);
        TestUtil.waitUntil(new TestUtil.Condition() {
            public boolean holds() {
                // Both conditions are needed because metrics reach the server and the tracker
                // asynchronously, and printing earlier could show partial lists.
                return server.requests().size() == 2 && MyTracker.initialized;
            }
        });
        for (StandInServer.Request request : server.requests()) {
            System.out.println("server received: " + request);
        }
        for (MyTracker.Event event : MyTracker.events) {
            System.out.println("tracker received: " + event.name + " " + event.attributes);
        }
        server.stop();
    }
}
