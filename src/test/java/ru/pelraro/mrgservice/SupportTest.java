/*
 * Tests the MRGSMyComSupport ticket check against a StandInServer. It covers request signing and
 * parameters, the fallback to the app id when the project id is empty, sending nothing without a
 * secret or a user, the delayed check, and the older check that reads a notify URL saved per user.
 * Before each test a static listener is installed that records answers and asserts they arrive on
 * the main looper. serve hands the support settings, plus the server's support URL, to the support
 * object.
 */
package ru.pelraro.mrgservice;

import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import stubs.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SupportTest {
    private StandInServer server;
    private final List<Boolean> heard = Collections.synchronizedList(new ArrayList<Boolean>());

    @Before
    public void listen() {
        MRGSMyComSupport.setTicketListener(new MRGSMyComSupport.TicketListener() {
            public void onTicketResponse(boolean hasTickets) {
                assertTrue(Looper.getMainLooper().isCurrentThread());
                heard.add(hasTickets);
            }
        });
        // Tickets are checked for the current user, so u1 is the account the tests give tickets
        // to.
        MRGSUsers.instance().setCurrentUserId("u1");
    }

    @After
    public void stop() {
        server.stop();
    }

    private void serve(String projectId, String secret) throws Exception {
        MRGSMap support = TestUtil.map("projectId", projectId, "secret", secret);
        server = TestUtil.serve(new File("."), new File("."), null, support);
        support.addObject("supportUrl", server.supportUrl());
        MRGService.instance().getMyComSupport().setSettings(support);
    }

    private void awaitHeard(final int count) throws Exception {
        TestUtil.waitUntil(new TestUtil.Condition() {
            public boolean holds() {
                return heard.size() >= count;
            }
        });
    }

    @Test
    public void checkTicketsSignsTheRequestAndAnswersTheListener() throws Exception {
        serve("p1", TestUtil.SECRET);
        server.addTicket("u1", "t1");
        MRGSMyComSupport.checkTickets(RuntimeEnvironment.getApplication());
        awaitHeard(1);
        MRGSUsers.instance().setCurrentUserId("u2");
        MRGSMyComSupport.checkTickets(RuntimeEnvironment.getApplication());
        awaitHeard(2);
        // u1 has a ticket and u2 has none, so the two checks answer true and then false.
        assertEquals(java.util.Arrays.asList(true, false), heard);

        Map<String, String> get = server.requests("notification").get(0).get;
        assertEquals("1", get.get("authentication_type"));
        assertEquals("p1", get.get("project_id"));
        assertEquals("u1", get.get("user_id"));
        // sig is the md5 of authentication_type, project_id and user_id joined in that order and
        // followed by the secret. The request carries only these four parameters.
        assertEquals(MRGS.md5("1p1u1" + TestUtil.SECRET), get.get("sig"));
        assertEquals(4, get.size());
    }

    @Test
    public void emptyProjectFallsBackToAppIdAndSetSecretReplacesTheSetting() throws Exception {
        serve("", "wrong");
        server.addTicket("u1", "t1");
        // setSecret replaces the secret from the settings, so the wrong value given to serve is
        // not used.
        MRGSMyComSupport.setSecret(TestUtil.SECRET);
        MRGSMyComSupport.checkTickets(RuntimeEnvironment.getApplication());
        awaitHeard(1);
        assertEquals(true, heard.get(0));
        // The empty projectId is replaced by the application id, which is app1 in this setup.
        assertEquals("app1", server.requests("notification").get(0).get.get("project_id"));
    }

    @Test
    public void noRequestWithoutSecretOrUser() throws Exception {
        serve("p1", "");
        MRGSMyComSupport.checkTickets(RuntimeEnvironment.getApplication());
        MRGSMyComSupport.setSecret(TestUtil.SECRET);
        MRGSUsers.instance().setCurrentUserId(null);
        MRGSMyComSupport.checkTickets(RuntimeEnvironment.getApplication());
        TestUtil.settle();
        // The first check has no secret and the second has no user, so neither reaches the server
        // or the listener.
        assertTrue(server.requests().isEmpty());
        assertTrue(heard.isEmpty());
    }

    @Test
    public void checkTicketsWithDelayWaitsForTheDelay() throws Exception {
        serve("p1", TestUtil.SECRET);
        MRGSMyComSupport.checkTicketsWithDelay(RuntimeEnvironment.getApplication(), 5000);
        TestUtil.settle();
        assertTrue(server.requests().isEmpty());
        // idleFor moves the main looper's clock past the delay, which lets the posted check run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
        awaitHeard(1);
        assertEquals(1, server.requests("notification").size());
    }

    @Test
    public void checkTicketsOldReadsTheSavedNotifyUrl() throws Exception {
        serve("p1", TestUtil.SECRET);
        MRGSMyComSupport.checkTicketsOld(RuntimeEnvironment.getApplication());
        TestUtil.settle();
        // With no saved info for u1, checkTicketsOld sends nothing and the listener is not called.
        assertTrue(heard.isEmpty());

        server.addTicket("u1", "t1");
        MRGSMyComSupport.saveInfo(new MRGSMyComSupport.Info("u1", server.notifyUrl("u1")));
        MRGSMyComSupport.saveInfo(new MRGSMyComSupport.Info("u2", server.notifyUrl("u2")));
        // Info is saved per user, and each check uses the notify URL saved for the current user.
        MRGSMyComSupport.checkTicketsOld(RuntimeEnvironment.getApplication());
        awaitHeard(1);
        MRGSUsers.instance().setCurrentUserId("u2");
        MRGSMyComSupport.checkTicketsOld(RuntimeEnvironment.getApplication());
        awaitHeard(2);
        assertEquals(java.util.Arrays.asList(true, false), heard);
    }
}
