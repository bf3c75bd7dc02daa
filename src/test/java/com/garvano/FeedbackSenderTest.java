/*
 * Checks that FeedbackSender posts feedback to a SOAP service on loopback and hands the outcome to
 * its delegate on the main thread. Each test gets a fresh FeedbackService, and its address reaches
 * the sender through a system property. send() starts one request and pumps the main looper until
 * the delegate has added exactly one answer string. The tests compare that string and then what
 * the service stored.
 */
package com.garvano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.garvano.connection.ISendFeedbackResponse;
import com.garvano.connection.ResponseError;
import com.garvano.server.FeedbackService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/** Feedback sent to the stand-in service on loopback. */
@RunWith(RobolectricTestRunner.class)
public class FeedbackSenderTest {
    /**
     * setUp points this property at the test's own service and tearDown clears it, so one test's
     * address never reaches the next.
     */
    private static final String URL_PROPERTY = "com.garvano.feedback.url";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> answers = new CopyOnWriteArrayList<>();
    /**
     * Each answer becomes one string, with " off the main thread" added when the callback runs
     * elsewhere, so comparing the exact text also checks the thread. The list is copy-on-write
     * because the callback and the polling test thread may differ.
     */
    private final ISendFeedbackResponse delegate = new ISendFeedbackResponse() {
        @Override
        public void onSuccessfulResponse(int state) {
            answers.add("state " + state + onMain());
        }

        @Override
        public void onFailedResponse(ResponseError error) {
            answers.add("failed" + onMain() + ": " + error.getMessage());
        }

        private String onMain() {
            return Looper.myLooper() == Looper.getMainLooper() ? "" : " off the main thread";
        }
    };
    private FeedbackService service;

    @Before
    public void setUp() throws Exception {
        service = new FeedbackService();
        System.setProperty(URL_PROPERTY, service.url());
    }

    @After
    public void tearDown() {
        service.stop();
        System.clearProperty(URL_PROPERTY);
    }

    /** Sends, then lets the request end and its answer reach the main thread. */
    private String send(String message, int stars, String country) throws InterruptedException {
        int before = answers.size();
        FeedbackSender.sendFeedBackMessage(app, message, stars, country, delegate);
        // Waits up to 2000 rounds of 10 ms, about 20 s, idling the main looper each round so that
        // an answer posted there gets delivered.
        for (int i = 0; i < 2000 && answers.size() == before; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // One more pause and idle lets a second, unexpected answer arrive, which the size check
        // would then reject.
        Thread.sleep(50);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(before + 1, answers.size());
        return answers.get(before);
    }

    @Test
    public void feedbacksReachTheServiceAndTheDelegateGetsItsState() throws Exception {
        // The service answers how many feedbacks it holds, so the first send yields 1 and the
        // second 2.
        assertEquals("state 1", send("Great game", 5, "ES"));
        assertEquals("state 2", send("Too hard", 2, "AR"));

        Map<String, String> first = service.feedbacks().get(0);
        assertEquals("com.galvenor", first.get("package"));
        assertEquals("1.0", first.get("appversion"));
        assertEquals("1", first.get("appversioncode"));
        assertEquals("Great game", first.get("message"));
        assertEquals("5", first.get("starsquantitiy"));
        assertEquals("ES", first.get("country"));
        assertEquals("Too hard", service.feedbacks().get(1).get("message"));
    }

    @Test
    public void starsOutsideOneToFiveGoAsZeroAndAnEmptyMessageAsNotDefined() throws Exception {
        // 7 lies above 5 and 0 below 1, so both go as "0". The empty and the null message both go
        // as "message not defined".
        send("", 7, "ES");
        send(null, 0, "ES");
        assertEquals("0", service.feedbacks().get(0).get("starsquantitiy"));
        assertEquals("message not defined", service.feedbacks().get(0).get("message"));
        assertEquals("0", service.feedbacks().get(1).get("starsquantitiy"));
        assertEquals("message not defined", service.feedbacks().get(1).get("message"));
    }

    @Test
    public void anUnreachableServiceOrAFaultFails() throws Exception {
        // A path the service does not serve gets a SOAP fault whose text begins "Unknown request",
        // and that text is passed on to the delegate.
        System.setProperty(URL_PROPERTY, service.url("/Other.asmx"));
        String fault = send("Great game", 5, "ES");
        assertTrue(fault, fault.startsWith("failed: SOAP fault: Unknown request"));

        // With the server stopped the request cannot connect. The delegate still fails once, and
        // no feedback is recorded.
        service.stop();
        System.setProperty(URL_PROPERTY, service.url());
        assertTrue(send("Great game", 5, "ES").startsWith("failed: "));
        assertTrue(service.feedbacks().isEmpty());
    }
}
