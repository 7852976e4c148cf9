/*
 * Exercises FeedbackActivity against a Stub server: the send button's length gate and counter,
 * email checking, a good send, the saved draft and a send that is refused. Each test opens a fresh
 * screen with open(). Tests that send wrap the screen in a try-with-resources Stub, so the Stub is
 * closed afterwards. They read what it received through stub.feedback().
 */
package com.pridelin.calculate;

import com.pridelin.calculate.activitys.FeedbackActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The feedback screen sending to the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class FeedbackTest {
    /**
     * An empty byte array, handed to every Stub these tests create. The tests only look at what
     * the stub received.
     */
    private static final byte[] APK = new byte[0];

    private AppHost open() {
        return new AppHost(FeedbackActivity.class);
    }

    @Test
    public void sendIsEnabledFromEightBytesAndTheCounterFollows() {
        AppHost host = open();
        // Seven characters leave the button disabled and eight enable it. The counter shows the
        // typed length over 300.
        host.type("edit", "1234567");
        assertFalse(host.find("v_btn").isEnabled());
        assertEquals("7/300", host.text("tv_input_count"));
        host.type("edit", "12345678");
        assertTrue(host.find("v_btn").isEnabled());
        assertEquals("8/300", host.text("tv_input_count"));
    }

    @Test
    public void aBadEmailIsRefusedAndNothingIsSent() throws Exception {
        try (Stub stub = new Stub("1.0", APK)) {
            AppHost host = open();
            host.type("edit", "The keys are great");
            host.type("edit_email", "bad@mail");
            host.tap("v_btn");
            // An empty stub.feedback() shows that the bad address stopped the send before any
            // request went out.
            host.settle(500);
            assertEquals(host.app.getString(R.string.feeeback_toast_email), host.toastsNow().get(0));
            assertEquals("", stub.feedback());
        }
    }

    @Test
    public void aGoodSendReachesTheServerClearsTheDraftAndCloses() throws Exception {
        try (Stub stub = new Stub("1.0", APK)) {
            AppHost host = open();
            host.type("edit", "The keys are great");
            host.type("edit_email", "me@example.com");
            host.tap("v_btn");
            host.settle(1000);
            // An empty activity stack means the screen finished itself after the send.
            assertTrue(host.stack.isEmpty());
            assertTrue(host.toastsNow().contains(host.app.getString(R.string.feeeback_toast_send_suggess)));
            assertTrue(stub.feedback().contains("\"intro\":\"The keys are great\""));
            assertTrue(stub.feedback().contains("\"email\":\"me@example.com\""));
            assertEquals("", MyAppliction.getInstance().getFeedbackCache());
        }
    }

    @Test
    public void theDraftIsKeptBetweenVisits() {
        AppHost host = open();
        host.type("edit", "Half written");
        // Leaving with back and opening a new screen shows that the draft outlives the activity.
        host.back();
        host = open();
        assertEquals("Half written", host.text("edit"));
    }

    @Test
    public void aRefusedSendKeepsTheScreenAndTheDraft() throws Exception {
        try (Stub stub = new Stub("1.0", APK)) {
            AppHost host = open();
            host.type("edit", "         ");
            host.tap("v_btn");
            host.settle(1000);
            // The nine spaces go out as an empty intro. Even so, the screen stays open and the
            // cached draft keeps the spaces unchanged.
            assertTrue(stub.feedback().contains("\"intro\":\"\""));
            assertTrue(host.top() instanceof FeedbackActivity);
            assertEquals("         ", MyAppliction.getInstance().getFeedbackCache());
        }
    }
}
