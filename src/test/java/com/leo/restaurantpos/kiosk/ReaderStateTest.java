/*
 * Checks the reader lifecycle around pay: how a fresh connection token is requested from the web
 * layer and answered, what disconnectReader, resetReader, touchReader and getTerminalState report,
 * and the idle timer that drops a connected reader. The token tests prepare and then disconnect,
 * so that a preload's retrieve must request a token, and they tell from the intent_preloaded hint
 * whether pay used the preload.
 */
package com.leo.restaurantpos.kiosk;

import static com.leo.restaurantpos.kiosk.KioskBridge.phases;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ReaderStateTest {
    private static final String PREPARE = "{'connectionToken':'pst_0','locationId':'tml_1','simulated':true}";
    private static final String PAY =
            "{'connectionToken':'pst_1','clientSecret':'pi_5_secret_x','locationId':'tml_1','simulated':true}";

    /** Prepares, then disconnects, so that the next retrieve needs a connection token again. */
    private static KioskBridge kioskNeedingFreshToken() {
        KioskBridge kiosk = KioskBridge.startWithUsbReader();
        kiosk.call("prepareReader", PREPARE);
        kiosk.call("disconnectReader", "{}");
        return kiosk;
    }

    /** Preloads an intent, whose retrieve makes Terminal ask the web layer for a token; returns the request id. */
    private static String preloadAskingForToken(KioskBridge kiosk) {
        String requests = kiosk.listen("connectionTokenRequested");
        kiosk.call("preloadPaymentIntents", "{'clientSecrets':['pi_5_secret_x']}");
        // The request id comes from the first connectionTokenRequested event; the preload is
        // expected to raise one.
        return kiosk.events(requests).get(0).optString("requestId");
    }

    private static boolean payUsedPreload(KioskBridge kiosk) {
        String hints = kiosk.listen("m2Hint");
        // PAY uses the same secret as the preload, so an intent_preloaded hint means the preloaded
        // intent was taken.
        assertEquals("succeeded", kiosk.call("pay", PAY).optString("status"));
        return phases(kiosk.events(hints)).contains("intent_preloaded");
    }

    @Test
    public void freshConnectionTokenIsRelayedThroughTheWebLayer() {
        KioskBridge kiosk = kioskNeedingFreshToken();
        String requestId = preloadAskingForToken(kiosk);

        // An id with no pending request is refused with no_pending_request, and the real request
        // keeps waiting.
        JSONObject unknown = kiosk.call("provideConnectionToken", "{'requestId':'ctk_0_0','token':'pst_2'}");
        assertFalse(unknown.optBoolean("applied"));
        assertEquals("no_pending_request", unknown.optString("reason"));
        JSONObject applied = kiosk.call("provideConnectionToken", "{'requestId':'" + requestId + "','token':'pst_2'}");
        assertTrue(applied.optBoolean("applied"));
        assertTrue(payUsedPreload(kiosk));
    }

    @Test
    public void tokenRequestFailsOnWebErrorAndReplaysCachedTokenAfterTimeout() {
        KioskBridge kiosk = kioskNeedingFreshToken();
        String requestId = preloadAskingForToken(kiosk);
        // An error answer refuses the token; the preload then fails, and pay, which still
        // succeeds, does not use it.
        JSONObject refused = kiosk.call("provideConnectionToken", "{'requestId':'" + requestId + "','error':'offline'}");
        assertFalse(refused.optBoolean("applied"));
        assertEquals("error", refused.optString("reason"));
        assertFalse(payUsedPreload(kiosk));

        kiosk.call("disconnectReader", "{}");
        // This preload's token request is never answered; after the 10 s advance the cached token
        // is replayed, as the test name says, and pay uses the preload.
        kiosk.call("preloadPaymentIntents", "{'clientSecrets':['pi_5_secret_x']}");
        kiosk.advance(Duration.ofSeconds(10));
        assertTrue(payUsedPreload(kiosk));
    }

    @Test
    public void disconnectReaderReportsWhetherItAttempted() {
        KioskBridge kiosk = KioskBridge.startWithUsbReader();
        // Before any pay, Terminal is not initialized, so resetReader reports there is nothing to
        // disconnect.
        assertEquals("Terminal SDK not initialized; nothing to disconnect.", kiosk.call("resetReader", "{}").optString("note"));
        // A simulated pay initializes Terminal and leaves the reader connected.
        kiosk.call("pay", PAY);
        JSONObject disconnected = kiosk.call("disconnectReader", "{}");
        assertTrue(disconnected.optBoolean("disconnected"));
        assertTrue(disconnected.optBoolean("attempted"));
        assertEquals("NOT_CONNECTED", kiosk.call("getTerminalState", "{}").optString("connectionStatus"));
        // A second disconnect finds no reader and reports that it made no attempt.
        JSONObject nothing = kiosk.call("disconnectReader", "{}");
        assertFalse(nothing.optBoolean("attempted"));
        assertEquals("No connected reader to disconnect.", nothing.optString("note"));
    }

    @Test
    public void touchReaderAndTerminalStateReportTheConnection() {
        KioskBridge kiosk = KioskBridge.startWithUsbReader();
        // Before any pay, touchReader gives not_initialized as its reason.
        assertEquals("not_initialized", kiosk.call("touchReader", "{}").optString("reason"));
        kiosk.call("pay", PAY);
        kiosk.advance(Duration.ofSeconds(5));
        JSONObject touched = kiosk.call("touchReader", "{}");
        assertTrue(touched.optBoolean("connected"));
        assertEquals("SIMULATED-M2", touched.optString("readerSerial"));
        // ageMs counts at least the 5 s the clock was moved after the pay.
        assertTrue(touched.optLong("ageMs") >= 5_000L);

        JSONObject state = kiosk.call("getTerminalState", "{}");
        assertTrue(state.optBoolean("initialized"));
        assertEquals("CONNECTED", state.optString("connectionStatus"));
        assertTrue(state.optBoolean("hasConnectedReader"));
        // After a finished pay, the payment status is back to READY with nothing active.
        assertEquals("READY", state.optString("paymentStatus"));
        assertFalse(state.optBoolean("paymentActive"));
        assertFalse(state.optBoolean("discoveryActive"));
    }

    @Test
    public void idleReaderIsDisconnectedAfterThreeMinutes() {
        KioskBridge kiosk = KioskBridge.startWithUsbReader();
        kiosk.call("pay", PAY);
        // 179 s after the pay the reader is still connected; 2 s more, past three minutes, and it
        // is dropped.
        kiosk.advance(Duration.ofSeconds(179));
        assertEquals("CONNECTED", kiosk.call("getTerminalState", "{}").optString("connectionStatus"));
        kiosk.advance(Duration.ofSeconds(2));
        assertEquals("NOT_CONNECTED", kiosk.call("getTerminalState", "{}").optString("connectionStatus"));
    }

    @Test
    public void idleTimerDefersWhileAPaymentWaitsForTheCard() {
        KioskBridge kiosk = KioskBridge.startWithUsbReader();
        String pay = kiosk.post("pay", PAY);
        kiosk.idle();
        // Reads the private idle runnable and runs it directly, as if the timer fired while pay
        // waits for the card.
        Runnable idleDisconnect = ReflectionHelpers.getField(kiosk.plugin(), "idleDisconnectRunnable");
        idleDisconnect.run();
        kiosk.idle();
        // The pay still succeeds and the reader stays connected, so the timer defers instead of
        // disconnecting in the middle of a payment.
        assertEquals("succeeded", kiosk.reply(pay).optString("status"));
        assertEquals("CONNECTED", kiosk.call("getTerminalState", "{}").optString("connectionStatus"));
    }
}
