/*
 * Drives pay, prepareReader, preloading and cancel through the bridge as the web layer does, and
 * checks each reply and the m2Hint phase events along the way. Tests attach USB readers with or
 * without permission, answer the dialogs by hand, and move the main looper clock to cross the
 * reader reuse window. Calls that must wait for a dialog answer or a cancel are posted first and
 * read later with reply(). Options marked simulated still go through the USB access check but
 * connect to a reader reported as SIMULATED-M2.
 */
package com.leo.restaurantpos.kiosk;

import static com.leo.restaurantpos.kiosk.KioskBridge.phases;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.hardware.usb.UsbDevice;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PaymentTest {
    /**
     * No paymentIntentId is given, yet replies are expected to name pi_1, the part of the secret
     * before "_secret".
     */
    private static final String SIMULATED_PAY =
            "{'connectionToken':'pst_1','clientSecret':'pi_1_secret_a','locationId':'tml_1','simulated':true}";
    /**
     * A prepare needs no client secret, only a token and a location.
     */
    private static final String PREPARE = "{'connectionToken':'pst_0','locationId':'tml_1','simulated':true}";

    @Test
    public void payAsksUsbPermissionThenTakesCardOnHintedReader() {
        KioskBridge kiosk = KioskBridge.start();
        // Both readers start unpermitted, so pay must prompt before it can discover.
        UsbDevice first = kiosk.attachUsb("/dev/bus/usb/001/002", "STRM2-A", "M2 counter", false);
        UsbDevice second = kiosk.attachUsb("/dev/bus/usb/001/003", "STRM2-B", "M2 kiosk", false);
        String hints = kiosk.listen("m2Hint");
        String statuses = kiosk.listen("m2Status");
        // A lowercase hint against serial STRM2-B, so the match is expected to ignore case; with
        // no simulated flag, discovery uses the listed USB devices.
        String pay = kiosk.post("pay", "{'connectionToken':'pst_1','clientSecret':'pi_42_secret_abc',"
                + "'paymentIntentId':'pi_42','locationId':'tml_1','readerHint':'strm2-b'}");
        kiosk.idle();
        // The hinted reader is allowed and the other refused, and pay still succeeds on the
        // allowed, hinted one.
        kiosk.answerUsbDialog(second, true);
        kiosk.answerUsbDialog(first, false);

        JSONObject result = kiosk.reply(pay);
        assertEquals("succeeded", result.optString("status"));
        assertTrue(result.optBoolean("success"));
        assertEquals("pi_42", result.optString("paymentIntentId"));
        // containsAll checks that the three phases are present, not their order.
        assertTrue(phases(kiosk.events(hints)).containsAll(List.of("reader_connected", "ready_for_card", "processing")));
        assertEquals("succeeded", kiosk.events(statuses).get(0).optString("status"));
        // touchReader after the pay confirms the connection stayed on the hinted reader.
        assertEquals("STRM2-B", kiosk.call("touchReader", "{}").optString("readerSerial"));
    }

    @Test
    public void payFailsWithoutTokenSecretOrUsbGrant() {
        KioskBridge kiosk = KioskBridge.start();
        UsbDevice reader = kiosk.attachUsb("/dev/bus/usb/001/002", "STRM2-A", "M2 counter", false);
        String denied = kiosk.post("pay", SIMULATED_PAY);
        kiosk.idle();
        kiosk.answerUsbDialog(reader, false);
        assertTrue(kiosk.reply(denied).optString("error").startsWith("USB reader permission was not granted."));

        // Grants permission directly in the shadow, with no broadcast, so the calls below pass the
        // USB check and fail on their own input.
        shadowOf(kiosk.usbManager()).addOrUpdateUsbDevice(reader, true);
        JSONObject noToken = kiosk.call("pay", "{'clientSecret':'pi_1_secret_a'}");
        assertEquals("failed", noToken.optString("status"));
        assertFalse(noToken.optBoolean("success"));
        // A missing token is a plain failure: there is no canceled key, and no paymentIntentId
        // since none was given.
        assertFalse(noToken.has("canceled"));
        assertFalse(noToken.has("paymentIntentId"));
        assertEquals("Missing connectionToken for Stripe Terminal.", noToken.optString("error"));
        JSONObject noSecret = kiosk.call("pay", "{'connectionToken':'pst_1','paymentIntentId':'pi_9'}");
        assertEquals("Missing clientSecret for Stripe Terminal.", noSecret.optString("error"));
        // An id that was given is echoed back even on failure.
        assertEquals("pi_9", noSecret.optString("paymentIntentId"));
    }

    @Test
    public void readerUnpluggedAfterUsbAllowAnnouncesEachPromptOnceThenFails() {
        KioskBridge kiosk = KioskBridge.start();
        UsbDevice reader = kiosk.attachUsb("/dev/bus/usb/001/002", "STRM2-A", "M2 counter", false);
        String prompts = kiosk.listen("usbPermissionRequested");
        String pay = kiosk.post("pay", SIMULATED_PAY);
        kiosk.idle();
        // The reader is removed before its grant arrives, so the grant names a device no longer
        // listed.
        shadowOf(kiosk.usbManager()).removeUsbDevice(reader);
        kiosk.sendUsbPermissionResult(reader, true);
        kiosk.idle();
        // One event for the USB dialog, one for the location prompt that follows it.
        assertEquals(2, kiosk.events(prompts).size());
        // The location prompt that follows the USB grant is denied, after which pay reports that
        // no USB reader is there.
        ShadowActivity.PermissionsRequest asked = shadowOf(kiosk.activity).getLastRequestedPermission();
        kiosk.activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED});
        assertTrue(kiosk.reply(pay).optString("error").startsWith("USB reader access is not ready. No USB reader detected"));
    }

    @Test
    public void preparedReaderIsReusedByPayWithinNinetySeconds() {
        KioskBridge kiosk = KioskBridge.startWithUsbReader();
        JSONObject prepared = kiosk.call("prepareReader", PREPARE);
        assertEquals("ready", prepared.optString("status"));
        assertTrue(prepared.optBoolean("ready"));
        // A simulated prepare returns fixed reader details.
        assertEquals("tmr_simulated_m2", prepared.optString("readerId"));
        assertEquals("Simulated M2", prepared.optString("readerLabel"));
        assertEquals("SIMULATED-M2", prepared.optString("readerSerial"));

        // Sixty seconds is inside the ninety-second reuse window, so pay skips discovery; the next
        // test moves 91 s, just past it.
        kiosk.advance(Duration.ofSeconds(60));
        String hints = kiosk.listen("m2Hint");
        assertEquals("succeeded", kiosk.call("pay", SIMULATED_PAY).optString("status"));
        assertFalse(phases(kiosk.events(hints)).contains("reader_discovering"));
    }

    @Test
    public void staleReaderIsDisconnectedAndDiscoveredAgain() {
        KioskBridge kiosk = KioskBridge.startWithUsbReader();
        kiosk.call("prepareReader", PREPARE);
        kiosk.advance(Duration.ofSeconds(91));
        String hints = kiosk.listen("m2Hint");
        assertEquals("succeeded", kiosk.call("pay", SIMULATED_PAY).optString("status"));
        List<String> phases = phases(kiosk.events(hints));
        // The stale reader is first reported not connected, then discovered again before pay
        // connects.
        assertTrue(phases.indexOf("reader_not_connected") < phases.indexOf("reader_discovering"));
        assertTrue(phases.contains("reader_connected"));
    }

    @Test
    public void payRetriesDiscoveryWhileAPrepareHoldsTheReader() {
        KioskBridge kiosk = KioskBridge.startWithUsbReader();
        // Both calls are posted before any looper runs, so pay starts while the prepare is still
        // connecting, and both are expected to finish.
        String prepare = kiosk.post("prepareReader", PREPARE);
        String pay = kiosk.post("pay", SIMULATED_PAY);
        assertEquals("ready", kiosk.reply(prepare).optString("status"));
        assertEquals("succeeded", kiosk.reply(pay).optString("status"));
    }

    @Test
    public void preloadedIntentsAreCountedClearedAndUsedByPay() {
        KioskBridge kiosk = KioskBridge.startWithUsbReader();
        kiosk.call("prepareReader", PREPARE);
        // requested counts the secrets taken; idle lets the preloads run before clear counts and
        // drops them.
        assertEquals(2, kiosk.call("preloadPaymentIntents", "{'clientSecrets':['pi_5_secret_a','pi_6_secret_b']}").optInt("requested"));
        kiosk.idle();
        assertEquals(2, kiosk.call("clearPreloadedPaymentIntents", "{}").optInt("cleared"));

        // Eleven entries, among them a blank and a space-padded copy of the first; requested is
        // expected to be 8.
        JSONObject preload = kiosk.call("preloadPaymentIntents", "{'clientSecrets':['pi_7_secret_a',' pi_7_secret_a ','',"
                + "'pi_8_secret_b','pi_9_secret_c','pi_10_secret_d','pi_11_secret_e','pi_12_secret_f','pi_13_secret_g',"
                + "'pi_14_secret_h','pi_15_secret_i']}");
        assertEquals(8, preload.optInt("requested"));
        kiosk.idle();
        String hints = kiosk.listen("m2Hint");
        // No paymentIntentId is passed, yet the reply names pi_7, and the intent_preloaded phase
        // shows the preloaded intent was used.
        JSONObject paid = kiosk.call("pay", "{'connectionToken':'pst_1','clientSecret':'pi_7_secret_a','locationId':'tml_1','simulated':true}");
        assertEquals("pi_7", paid.optString("paymentIntentId"));
        assertTrue(phases(kiosk.events(hints)).contains("intent_preloaded"));
        // After this pay, clear is expected to find nothing left.
        assertEquals(0, kiosk.call("clearPreloadedPaymentIntents", "{}").optInt("cleared"));
    }

    @Test
    public void cancelWhileWaitingForCardResolvesPayCanceled() {
        KioskBridge kiosk = KioskBridge.startWithUsbReader();
        String hints = kiosk.listen("m2Hint");
        String pay = kiosk.post("pay", SIMULATED_PAY);
        kiosk.idle();
        // Idling after the post lets the pay reach the card wait before the cancel is sent.
        assertTrue(phases(kiosk.events(hints)).contains("ready_for_card"));

        JSONObject cancel = kiosk.call("cancelPayment", "{}");
        assertTrue(cancel.optBoolean("canceled"));
        assertTrue(cancel.optBoolean("hadActive"));
        JSONObject result = kiosk.reply(pay);
        assertEquals("canceled", result.optString("status"));
        assertTrue(result.optBoolean("canceled"));
        assertFalse(result.optBoolean("success"));
        // A canceled result still carries the intent id, pi_1, taken from the secret.
        assertEquals("pi_1", result.optString("paymentIntentId"));
    }

    @Test
    public void cancelBeforeConnectIsCanceledWhileServiceErrorsFail() {
        KioskBridge kiosk = KioskBridge.startWithUsbReader();
        String pay = kiosk.post("pay", SIMULATED_PAY);
        // Posted straight after pay with no idle between, so the cancel is queued before any
        // reader connects.
        kiosk.post("cancelPayment", "{}");
        JSONObject canceled = kiosk.reply(pay);
        assertEquals("canceled", canceled.optString("status"));
        assertEquals("Payment canceled.", canceled.optString("error"));

        // A client secret the service rejects fails rather than cancels, so canceled is absent.
        JSONObject failed = kiosk.call("pay", "{'connectionToken':'pst_1','clientSecret':'not-a-secret','simulated':true}");
        assertEquals("failed", failed.optString("status"));
        assertFalse(failed.has("canceled"));
        assertTrue(failed.optString("error").startsWith("Failed to retrieve payment intent: INVALID_CLIENT_SECRET"));
    }

    @Test
    public void readerHintPicksExactThenPartialMatchElseFirstReader() {
        KioskBridge kiosk = KioskBridge.startWithUsbReader();
        kiosk.attachUsb("/dev/bus/usb/001/003", "STRM2-B", "M2 kiosk", true);
        kiosk.attachUsb("/dev/bus/usb/001/004", "STRM2-C", "Door", true);
        // The fallback is whichever reader the UsbManager lists first, read from the list because
        // that order need not be the order of attaching.
        String first = kiosk.usbManager().getDeviceList().values().iterator().next().getSerialNumber();
        // Each pair is a hint, then the expected serial: an exact serial in another case, a
        // fragment found only in the product name "Door", and a hint that matches nothing.
        String[][] cases = {{"strm2-b", "STRM2-B"}, {"oor", "STRM2-C"}, {"tmr_unknown", first}};
        for (String[] hintAndSerial : cases) {
            JSONObject prepared = kiosk.call("prepareReader",
                    "{'connectionToken':'pst_0','locationId':'tml_1','readerHint':'" + hintAndSerial[0] + "'}");
            assertEquals(hintAndSerial[0], hintAndSerial[1], prepared.optString("readerSerial"));
            // Disconnects so that the next prepare discovers again instead of reusing the reader.
            kiosk.call("disconnectReader", "{}");
        }
    }

    @Test
    public void missingLocationAndMissingReaderEndDiscoveryWithTheirMessages() {
        KioskBridge kiosk = KioskBridge.startWithUsbReader();
        JSONObject noLocation = kiosk.call("pay", "{'connectionToken':'pst_1','clientSecret':'pi_1_secret_a','paymentIntentId':'pi_1'}");
        assertEquals("Reader location is missing. Add locationId to payment payload or register reader in Stripe.",
                noLocation.optString("error"));

        // The reader is unplugged after pay() checked USB access but before discovery ran.
        String pay = kiosk.post("pay", "{'connectionToken':'pst_1','clientSecret':'pi_1_secret_a','locationId':'tml_1'}");
        // Only the plugin thread runs, so pay passes its USB check while the main looper's steps
        // wait; the readers are then removed before discovery sees them.
        kiosk.idlePluginThread();
        for (UsbDevice device : kiosk.usbManager().getDeviceList().values()) {
            shadowOf(kiosk.usbManager()).removeUsbDevice(device);
        }
        // reply() moves the clock in 500 ms steps, so the 30 s discovery search runs out in
        // simulated time.
        assertEquals("No USB Stripe Reader M2 found (searched 30s). No USB reader detected — connect the M2 with USB/OTG."
                + " Make sure the USB/OTG cable is connected and retry.", kiosk.reply(pay).optString("error"));
    }
}
