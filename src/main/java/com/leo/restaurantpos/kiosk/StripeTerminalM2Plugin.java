/*
 * Connects a web kiosk to a USB card reader through the Stripe Terminal SDK, exposed as Capacitor
 * plugin methods. A pay call first gets Android's per-device USB permission, then stores the
 * connection token and initializes Terminal on the main thread. It then reuses or discovers and
 * connects a reader, retrieves the PaymentIntent (or takes it from a preload cache), processes it,
 * and answers the call once through resolveStatus. Volatile fields shared across these steps hold
 * the token, the active discovery and payment Cancelables, a cancellation flag and the last
 * reader-activity time; a freshness window and an idle-disconnect timer use that time to decide
 * whether a cached connection is reused or dropped. Progress reaches the web layer as m2Hint and
 * m2Status events, and the remaining methods cover restart rate limiting, USB and location status,
 * and settings shortcuts.
 */
package com.leo.restaurantpos.kiosk;

import android.Manifest;
import android.app.PendingIntent;
import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;
import com.stripe.stripeterminal.Terminal;
import com.stripe.stripeterminal.external.callable.Callback;
import com.stripe.stripeterminal.external.callable.Cancelable;
import com.stripe.stripeterminal.external.callable.ConnectionTokenCallback;
import com.stripe.stripeterminal.external.callable.ConnectionTokenProvider;
import com.stripe.stripeterminal.external.callable.DiscoveryListener;
import com.stripe.stripeterminal.external.callable.MobileReaderListener;
import com.stripe.stripeterminal.external.callable.PaymentIntentCallback;
import com.stripe.stripeterminal.external.callable.PaymentMethodSelectionCallback;
import com.stripe.stripeterminal.external.callable.QrCodeDisplayCallback;
import com.stripe.stripeterminal.external.callable.ReaderCallback;
import com.stripe.stripeterminal.external.callable.TerminalListener;
import com.stripe.stripeterminal.external.models.BatteryStatus;
import com.stripe.stripeterminal.external.models.CollectPaymentIntentConfiguration;
import com.stripe.stripeterminal.external.models.ConfirmPaymentIntentConfiguration;
import com.stripe.stripeterminal.external.models.ConnectionConfiguration;
import com.stripe.stripeterminal.external.models.ConnectionStatus;
import com.stripe.stripeterminal.external.models.ConnectionTokenException;
import com.stripe.stripeterminal.external.models.DisconnectReason;
import com.stripe.stripeterminal.external.models.DiscoveryConfiguration;
import com.stripe.stripeterminal.external.models.PaymentIntent;
import com.stripe.stripeterminal.external.models.PaymentOption;
import com.stripe.stripeterminal.external.models.PaymentStatus;
import com.stripe.stripeterminal.external.models.QrCodeDisplayData;
import com.stripe.stripeterminal.external.models.Reader;
import com.stripe.stripeterminal.external.models.ReaderDisplayMessage;
import com.stripe.stripeterminal.external.models.ReaderEvent;
import com.stripe.stripeterminal.external.models.ReaderInputOptions;
import com.stripe.stripeterminal.external.models.ReaderSoftwareUpdate;
import com.stripe.stripeterminal.external.models.TerminalErrorCode;
import com.stripe.stripeterminal.external.models.TerminalException;
import com.stripe.stripeterminal.log.LogLevel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The single permission alias, "location", is fine location only. requestAllPermissions in
 * requestTerminalPermissions and requestPermissionForAlias in requestLocationPermission both ask
 * for it; USB device access is never requested through this list but through UsbManager in
 * requestUsbDevicePermission.
 */
@CapacitorPlugin(
        name = "StripeTerminalM2",
        permissions = {
                @Permission(alias = "location", strings = {
                        Manifest.permission.ACCESS_FINE_LOCATION
                })
        }
)
public class StripeTerminalM2Plugin extends Plugin {
    private static final String TAG = "StripeTerminalM2Plugin";
    private static final String TRANSPORT_USB = "usb";
    // Upper bound for one discovery cycle in ensureReaderConnectedInternal. When it expires, the
    // cycle either schedules a USB recovery retry or fails with a message that quotes this value
    // divided by 1000, i.e. "searched 30s".
    private static final int DISCOVERY_TIMEOUT_MS    = 30_000;
    // Number of extra discovery attempts when discovery fails because the SDK reports another
    // operation in progress; with 1, a cycle gets the first try plus one retry, 400 ms later.
    private static final int DISCOVERY_BUSY_MAX_RETRIES = 1;
    private static final int DISCOVERY_BUSY_RETRY_DELAY_MS = 400;
    // Up to three extra discovery cycles, 1.2 s apart, when discovery times out while Android
    // still lists a permitted USB device. Worst case before onError is four 30 s cycles plus three
    // 1.2 s delays, about 123.6 s, plus any busy retries.
    private static final int USB_DISCOVERY_RECOVERY_MAX_RETRIES = 3;
    private static final int USB_DISCOVERY_RECOVERY_DELAY_MS = 1_200;
    // After any terminal payment outcome, a failed or canceled prepare, or a touchReader that sees
    // a connected reader, the cached reader is disconnected once three minutes pass with no rearm
    // or cancel.
    private static final long IDLE_DISCONNECT_DELAY_MS = 180_000L;
    // A CONNECTED reader is reused only if reader activity was seen within this many milliseconds;
    // an older connection is disconnected and rediscovered instead of trusted.
    private static final long READER_FRESHNESS_MAX_AGE_MS = 90_000L;
    // How long fetchConnectionToken waits for provideConnectionToken before answering Terminal
    // with the cached token.
    private static final long CONNECTION_TOKEN_REQUEST_TIMEOUT_MS = 10_000L;
    // Action of the broadcast that the USB permission PendingIntent delivers. The receiver in
    // requestUsbDevicePermission filters on it, and the Intent is restricted to this package with
    // setPackage.
    private static final String ACTION_USB_PERMISSION = "com.leo.restaurantpos.kiosk.action.USB_PERMISSION";
    // Bound on how long requestUsbDevicePermission waits for the system dialogs before settling
    // with whatever permission state the devices then have.
    private static final int USB_PERMISSION_TIMEOUT_MS = 60_000;

    // SharedPreferences file that restartApp writes and getRestartInfo reads: comma-separated
    // history plus last restart details.
    private static final String RESTART_PREFS = "kiosk_self_restart";

    // Main-looper handler. SDK calls, discovery and disconnect timeouts, token timeouts, USB
    // permission timeouts and the idle timer are all posted here, so they run one at a time on the
    // main thread.
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    // Token handed to Terminal by connectionTokenProvider. startPay, startPrepareReader and
    // provideConnectionToken overwrite it; while it is empty every fetch fails.
    private volatile String currentConnectionToken = "";
    // locationId of the latest pay or prepare call, used by resolveLocationId as the last fallback
    // when neither the request nor the reader supplies one.
    private volatile String fallbackLocationId = "";
    // Cancelable returned by discoverReaders for the running cycle; cancelDiscoverySilently
    // cancels it and always sets it back to null.
    private volatile Cancelable activeDiscovery = null;
    // Non-null and not completed only while processPaymentIntent runs. The idle timer and
    // touchReader check it so that they never disconnect or rearm mid-payment, and every payment
    // outcome clears it.
    private volatile Cancelable activePaymentProcess = null;
    // Set by cancelActivePaymentFlow and forceDisconnectReader, cleared at the start of each pay
    // or prepare. While set, pending reader and payment callbacks report "canceled" instead of
    // "failed".
    private volatile boolean cancellationRequested = false;
    // Comma-separated ids (or serials, labels, "unknown") of the last discovery update, built by
    // pickPreferredReader and quoted in hint-mismatch error messages.
    private volatile String lastDiscoveredReadersSummary = "";

    /* Ids of the latest pay() call; every m2Hint / m2Status event carries them
     * so the web layer can route the event to the right caller. */
    private volatile String activePaymentReqId = "";
    // PaymentIntent id from the latest pay() payload; publishM2Hint attaches it to each hint
    // event.
    private volatile String activePaymentIntentId = "";
    // Wall-clock time of the last sign that the reader is alive; 0 means none yet, which
    // ensureReaderConnectedInternal treats as infinitely old and the status methods report as age
    // -1.
    private volatile long lastReaderActivityAtMs = 0L;
    // One-shot gate for the cached token: false right after a new token arrives from pay or
    // prepare, true once Terminal has been given it, so later fetches go to the web layer.
    private volatile boolean currentConnectionTokenConsumed = false;
    // Token requests waiting for the web layer, keyed by requestId. Whichever of
    // provideConnectionToken or the timeout removes an entry first answers its callback, so each
    // callback is answered at most once.
    private final ConcurrentHashMap<String, ConnectionTokenCallback> pendingTokenRequests =
            new ConcurrentHashMap<>();

    /* Native preload: clientSecret -> PaymentIntent (Terminal already-retrieved). On
     * the actual tap, retrieveAndProcessPayment() consults this map and skips the
     * round-trip to Stripe when a preloaded entry exists. */
    private final ConcurrentHashMap<String, PaymentIntent> preloadedIntents = new ConcurrentHashMap<>();

    // Terminal calls this whenever it needs a connection token. The first request after a new
    // token gets it directly, and later ones are relayed to JS and bounded by a timeout.
    private final ConnectionTokenProvider connectionTokenProvider = new ConnectionTokenProvider() {
        @Override
        public void fetchConnectionToken(final ConnectionTokenCallback callback) {
            // Captured now, so the timeout below replays the token that was current at request
            // time.
            String cached = safe(currentConnectionToken);
            if (cached.isEmpty()) {
                callback.onFailure(new ConnectionTokenException("Missing connection token from web payload."));
                return;
            }
            /* Hand out the cached token once. If Terminal asks again after it has been
             * consumed, first ask the web layer for a fresh token and fall back to the
             * cached token only after a bounded wait. */
            if (!currentConnectionTokenConsumed) {
                // Marked consumed before calling back, so a re-entrant request from Terminal
                // already takes the relay path.
                currentConnectionTokenConsumed = true;
                callback.onSuccess(cached);
                return;
            }
            // Id of the form "ctk_<millis>_<0..999999>"; it only needs to be unique among the
            // requests pending at one time, and provideConnectionToken must echo it back.
            final String requestId = "ctk_" + System.currentTimeMillis() + "_" + (int)(Math.random() * 1_000_000);
            // Registered before the event is sent, so a reply that arrives immediately still finds
            // its callback.
            pendingTokenRequests.put(requestId, callback);
            Log.i(TAG, "fetchConnectionToken: token already redeemed, asking web layer for a fresh one (" + requestId + ")");
            /* Relay to JS. The web side answers via provideConnectionToken with a fresh
             * token and the same requestId. */
            try {
                JSObject evt = new JSObject();
                evt.put("requestId", requestId);
                notifyListeners("connectionTokenRequested", evt);
            } catch (Exception relayErr) {
                Log.w(TAG, "fetchConnectionToken: relay event failed: " + safe(relayErr.getMessage()));
            }
            /* Timeout: if the web layer does not reply within the interval, replay the
             * cached token instead of hanging Terminal forever. */
            mainHandler.postDelayed(() -> {
                // The atomic remove is what stops the callback from being answered twice when the
                // reply and the timeout race.
                ConnectionTokenCallback pending = pendingTokenRequests.remove(requestId);
                if (pending != null) {
                    Log.w(TAG, "fetchConnectionToken: no fresh token within "
                            + CONNECTION_TOKEN_REQUEST_TIMEOUT_MS
                            + " ms; replaying the current one (" + requestId + ")");
                    pending.onSuccess(cached);
                }
            }, CONNECTION_TOKEN_REQUEST_TIMEOUT_MS);
        }
    };

    // Turns SDK connection and payment status changes into m2Hint phases for the web layer;
    // statuses without a branch produce no hint.
    private final TerminalListener terminalListener = new TerminalListener() {
        @Override
        public void onConnectionStatusChange(ConnectionStatus status) {
            Log.d(TAG, "Connection status changed: " + status);
            if (status == ConnectionStatus.CONNECTED) {
                // Reaching CONNECTED counts as reader activity, so a payment that follows within
                // 90 s reuses this connection.
                lastReaderActivityAtMs = System.currentTimeMillis();
                publishM2Hint("reader_connected", "Reader connected. Ready for card.");
            } else if (status == ConnectionStatus.CONNECTING) {
                publishM2Hint("reader_connecting", "Connecting reader…");
            } else if (status == ConnectionStatus.DISCOVERING) {
                publishM2Hint("reader_discovering", "Searching for reader…");
            } else if (status == ConnectionStatus.NOT_CONNECTED) {
                publishM2Hint("reader_not_connected", "Reader not connected yet.");
            }
        }

        @Override
        public void onPaymentStatusChange(PaymentStatus status) {
            Log.d(TAG, "Payment status changed: " + status);
            try {
                // Compared by enum name string; the try block keeps any failure here from reaching
                // the SDK's callback thread.
                String s = String.valueOf(status);
                if ("WAITING_FOR_INPUT".equals(s)) {
                    publishM2Hint("waiting_for_input", "Reader ready — Swipe / Insert / Tap now");
                } else if ("PROCESSING".equals(s)) {
                    publishM2Hint("processing", "Card detected. Processing payment…");
                } else if ("READY".equals(s)) {
                    publishM2Hint("ready", "Reader connected. Waiting for card…");
                }
            } catch (Exception ignore) {}
        }
    };

    // Passed into UsbConnectionConfiguration when a reader connects. Most callbacks only log;
    // input requests, display messages and disconnects also become m2Hint events.
    private final MobileReaderListener mobileReaderListener = new MobileReaderListener() {
        @Override
        public void onReportAvailableUpdate(ReaderSoftwareUpdate update) {
            Log.i(TAG, "Reader update available.");
        }

        @Override
        public void onStartInstallingUpdate(ReaderSoftwareUpdate update, Cancelable cancelable) {
            Log.i(TAG, "Reader update install started.");
        }

        @Override
        public void onReportReaderSoftwareUpdateProgress(float progress) {
            Log.d(TAG, "Reader update progress: " + progress);
        }

        @Override
        public void onFinishInstallingUpdate(ReaderSoftwareUpdate update, TerminalException e) {
            if (e != null) {
                Log.w(TAG, "Reader update finished with error: " + terminalErrorMessage(e));
            } else {
                Log.i(TAG, "Reader update install finished.");
            }
        }

        @Override
        public void onRequestReaderInput(ReaderInputOptions options) {
            Log.d(TAG, "Reader input requested: " + options);
            /* Reader is accepting card input — bump activity timestamp so a
             * potential subsequent tap does not look stale to ensureReaderConnected. */
            lastReaderActivityAtMs = System.currentTimeMillis();
            publishM2Hint("ready_for_card", "Reader ready — Swipe / Insert / Tap now");
        }

        @Override
        public void onRequestReaderDisplayMessage(ReaderDisplayMessage message) {
            Log.d(TAG, "Reader display message: " + message);
            // The message enum's text is sent as the hint message, with "null" sent if the SDK
            // gives none.
            publishM2Hint("reader_message", safe(String.valueOf(message)));
        }

        @Override
        public void onReportReaderEvent(ReaderEvent event) {
            Log.d(TAG, "Reader event: " + event);
        }

        @Override
        public void onReportLowBatteryWarning() {
            Log.w(TAG, "Reader battery is low.");
        }

        @Override
        public void onBatteryLevelUpdate(float batteryLevel, BatteryStatus batteryStatus, boolean isCharging) {
            Log.d(TAG, "Reader battery update: " + batteryLevel + " / " + batteryStatus + " / charging=" + isCharging);
        }

        @Override
        public void onReaderReconnectStarted(Reader reader, Cancelable cancelReconnect, DisconnectReason reason) {
            Log.w(TAG, "Reader reconnect started: " + reason);
        }

        @Override
        public void onReaderReconnectSucceeded(Reader reader) {
            Log.i(TAG, "Reader reconnect succeeded.");
        }

        @Override
        public void onReaderReconnectFailed(Reader reader) {
            Log.e(TAG, "Reader reconnect failed.");
        }

        @Override
        public void onDisconnect(DisconnectReason reason) {
            Log.w(TAG, "Reader disconnected: " + reason);
            // Only a hint is sent. lastReaderActivityAtMs is left as is, so the next
            // ensureReaderConnectedInternal relies on the SDK's connection status to notice the
            // drop.
            publishM2Hint("reader_disconnected", "Reader disconnected. Reconnect and retry.");
        }

        @Override
        public void onPaymentMethodSelectionRequired(
                PaymentIntent paymentIntent,
                List<? extends PaymentOption> availablePaymentOptions,
                PaymentMethodSelectionCallback callback
        ) {
            // Always selects the first offered payment option without asking anyone. A null or
            // empty list, or an exception while reading it, fails the selection instead.
            try {
                if (availablePaymentOptions != null && !availablePaymentOptions.isEmpty()) {
                    callback.onSuccess(availablePaymentOptions.get(0));
                    return;
                }
            } catch (Exception ignored) {}
            callback.onFailure(new Exception("No payment options available."));
        }

        @Override
        public void onQrCodeDisplayRequired(PaymentIntent paymentIntent, QrCodeDisplayData qrData, QrCodeDisplayCallback callback) {
            // Acknowledges the QR display request immediately without showing anything.
            callback.onSuccess();
        }
    };

    // Entry point for a card payment. It checks USB permission and readiness, prompting as needed,
    // and then hands the call to startPay. Every path resolves the call rather than rejecting it.
    @PluginMethod
    public void pay(PluginCall call) {
        final String transport = readTransport(call);
        try {
            // Recorded before any permission prompt, so hints and m2Status events raised during
            // this flow carry this call's ids; a later pay() overwrites them.
            activePaymentReqId = safe(call.getCallbackId());
            activePaymentIntentId = safe(call.getString("paymentIntentId"));
        } catch (Exception ignored) {}
        Log.i(TAG, "pay() called transport=" + transport + " usbPerm=" + hasUsbDevicePermissionGranted());
        /* Request Android's per-device USB permission natively before starting. */
        if (TRANSPORT_USB.equals(transport) && !hasUsbDevicePermissionGranted()) {
            // The callback runs once, after every device's dialog is answered or after the 60 s
            // timeout, whichever comes first.
            requestUsbDevicePermission(call, granted -> {
                if (!granted) {
                    resolveStatus(call, "failed", safe(call.getString("paymentIntentId")),
                            "USB reader permission was not granted. Tap Allow on the tablet prompt, or unplug and replug the M2 reader and accept the system dialog, then retry.");
                    return;
                }
                /* Permission obtained — proceed to runtime permissions then start. */
                if (!hasRuntimePermissionsForTerminal(transport)) {
                    requestTerminalPermissions(call, "permissionsPayCallback");
                    return;
                }
                startPay(call);
            });
            return;
        }
        if (!hasRuntimePermissionsForTerminal(transport)) {
            requestTerminalPermissions(call, "permissionsPayCallback");
            return;
        }
        startPay(call);
    }

    /**
     * Alias for pay().
     */
    @PluginMethod
    public void startPayment(PluginCall call) {
        pay(call);
    }

    @PluginMethod
    public void processPayment(PluginCall call) {
        pay(call);
    }

    // Capacitor returns here after the location permission prompt. Readiness is still judged only
    // on USB access. For example, with no device attached the error reads "USB reader access is
    // not ready. No USB reader detected — connect the M2 with USB/OTG. Connect the USB reader and
    // grant access, then retry."
    @PermissionCallback
    private void permissionsPayCallback(PluginCall call) {
        if (call == null) {
            return;
        }
        String transport = readTransport(call);
        if (!hasRuntimePermissionsForTerminal(transport)) {
            String hwStatus = checkTransportStatus(transport);
            String errMsg = "USB reader access is not ready.";
            if (!hwStatus.isEmpty()) {
                errMsg += " " + hwStatus;
            }
            errMsg += " Connect the USB reader and grant access, then retry.";
            resolveStatus(call, "failed", safe(call.getString("paymentIntentId")), errMsg);
            return;
        }
        startPay(call);
    }

    /**
     * Connect the reader without collecting a payment, so a later pay() can
     * reuse the connection instead of discovering and connecting again.
     */
    @PluginMethod
    public void prepareReader(PluginCall call) {
        // Same permission sequence as pay(), but it ends in startPrepareReader, and failures are
        // reported in the prepare result shape (status, ready, error) instead of through
        // resolveStatus.
        final String transport = readTransport(call);
        if (TRANSPORT_USB.equals(transport) && !hasUsbDevicePermissionGranted()) {
            requestUsbDevicePermission(call, granted -> {
                if (!granted) {
                    JSObject data = new JSObject();
                    data.put("status", "failed");
                    data.put("ready", false);
                    data.put("error", "USB reader permission was not granted. Tap Allow on the tablet prompt, or unplug and replug the M2 reader.");
                    call.resolve(data);
                    return;
                }
                if (!hasRuntimePermissionsForTerminal(transport)) {
                    requestTerminalPermissions(call, "permissionsPrepareCallback");
                    return;
                }
                startPrepareReader(call);
            });
            return;
        }
        if (!hasRuntimePermissionsForTerminal(transport)) {
            requestTerminalPermissions(call, "permissionsPrepareCallback");
            return;
        }
        startPrepareReader(call);
    }

    @PermissionCallback
    private void permissionsPrepareCallback(PluginCall call) {
        if (call == null) {
            return;
        }
        String transport = readTransport(call);
        if (!hasRuntimePermissionsForTerminal(transport)) {
            String hwStatus = checkTransportStatus(transport);
            String errMsg = "USB reader access is not ready.";
            if (!hwStatus.isEmpty()) {
                errMsg += " " + hwStatus;
            }
            errMsg += " Connect the USB reader and grant access, then retry.";
            JSObject data = new JSObject();
            data.put("status", "failed");
            data.put("ready", false);
            data.put("error", errMsg);
            call.resolve(data);
            return;
        }
        startPrepareReader(call);
    }

    /**
     * Web layer answer to a `connectionTokenRequested` event. Fulfils the
     * pending fetchConnectionToken callback with the freshly minted token.
     */
    @PluginMethod
    public void provideConnectionToken(PluginCall call) {
        // The web layer answers a connectionTokenRequested event here. A token completes
        // Terminal's pending fetch; an empty token fails it, with the supplied error or a default
        // message.
        String requestId = safe(call.getString("requestId"));
        String token = safe(call.getString("token"));
        String error = safe(call.getString("error"));
        // An empty requestId never matches a pending entry, and a reply that arrives after the
        // timeout finds its entry already removed; both resolve with applied false and reason
        // "no_pending_request".
        ConnectionTokenCallback pending = requestId.isEmpty() ? null : pendingTokenRequests.remove(requestId);
        JSObject data = new JSObject();
        data.put("requestId", requestId);
        if (pending == null) {
            data.put("applied", false);
            data.put("reason", "no_pending_request");
            call.resolve(data);
            return;
        }
        if (!token.isEmpty()) {
            /* Remember the fresh token, already marked as consumed, so a later
             * Terminal request asks the web layer again instead of reusing it. */
            currentConnectionToken = token;
            currentConnectionTokenConsumed = true;
            pending.onSuccess(token);
            data.put("applied", true);
        } else {
            pending.onFailure(new ConnectionTokenException(
                    error.isEmpty() ? "Web layer could not mint a connection token." : error
            ));
            data.put("applied", false);
            data.put("reason", "error");
        }
        call.resolve(data);
    }

    /**
     * Answers whether the native SDK currently has a connected reader and,
     * if so, bumps lastReaderActivityAtMs so ensureReaderConnected treats the
     * cached reader as fresh.
     */
    @PluginMethod
    public void touchReader(PluginCall call) {
        // Reports on the main thread whether the SDK has a CONNECTED reader. If it does, it marks
        // the reader active and, when no payment is running, restarts the three-minute idle timer.
        mainHandler.post(() -> {
            JSObject data = new JSObject();
            try {
                if (!Terminal.isInitialized()) {
                    data.put("connected", false);
                    data.put("reason", "not_initialized");
                    call.resolve(data);
                    return;
                }
                Terminal terminal = Terminal.getInstance();
                Reader connected = terminal.getConnectedReader();
                boolean cacheSaysConnected =
                        connected != null && terminal.getConnectionStatus() == ConnectionStatus.CONNECTED;
                long now = System.currentTimeMillis();
                data.put("connected", cacheSaysConnected);
                // Age is computed before the bump below, so it reports the time since the previous
                // activity; -1 means activity was never recorded.
                data.put("ageMs", lastReaderActivityAtMs > 0 ? (now - lastReaderActivityAtMs) : -1);
                if (cacheSaysConnected) {
                    lastReaderActivityAtMs = now;
                    /* Rearm the idle-disconnect timer only when no payment is in flight. */
                    if (activePaymentProcess == null || activePaymentProcess.isCompleted()) {
                        scheduleIdleDisconnectTimer();
                    }
                }
                if (cacheSaysConnected) {
                    data.put("readerSerial", safe(readSafeReaderSerial(connected)));
                } else {
                    data.put("reason", "not_connected");
                }
                call.resolve(data);
            } catch (Exception e) {
                data.put("connected", false);
                data.put("error", safe(e.getMessage()));
                call.resolve(data);
            }
        });
    }

    /* Cheap local SDK snapshot; it does not touch the reader connection, it just
     * tells JS what the SDK currently believes about connection/payment state. */
    @PluginMethod
    public void getTerminalState(PluginCall call) {
        // Reads only SDK getters and this plugin's fields, so it never starts discovery,
        // connection or payment work; any exception is reported as an "error" field on an
        // otherwise partial result.
        mainHandler.post(() -> {
            JSObject data = new JSObject();
            try {
                boolean initialized = Terminal.isInitialized();
                data.put("initialized", initialized);
                if (initialized) {
                    Terminal terminal = Terminal.getInstance();
                    data.put("connectionStatus", String.valueOf(terminal.getConnectionStatus()));
                    data.put("hasConnectedReader", terminal.getConnectedReader() != null);
                    data.put("paymentStatus", String.valueOf(terminal.getPaymentStatus()));
                }
                // A discovery or payment counts as active only while its Cancelable exists and is
                // not completed.
                data.put("discoveryActive", activeDiscovery != null && !activeDiscovery.isCompleted());
                data.put("paymentActive", activePaymentProcess != null && !activePaymentProcess.isCompleted());
                data.put("lastReaderActivityAgeMs", lastReaderActivityAtMs > 0 ? (System.currentTimeMillis() - lastReaderActivityAtMs) : -1);
            } catch (Exception e) {
                data.put("error", safe(e.getMessage()));
            }
            call.resolve(data);
        });
    }

    /**
     * Kiosk self-restart. After a short delay, hands off to
     * KioskRestartActivity with the current process id and the reason.
     *
     * Rate limit: `minGapMs` is the minimum gap since the last restart;
     * `maxPerWindow` caps restarts inside `windowMs`; `force: true`
     * bypasses both.
     */
    @PluginMethod
    public void restartApp(PluginCall call) {
        // Records the restart in SharedPreferences, resolves the call, and then starts
        // KioskRestartActivity after delayMs with this process id and the reason. Rate limits are
        // checked against history filtered by windowMs.
        final android.app.Activity activity = getActivity();
        if (activity == null) {
            call.reject("No activity to restart from.");
            return;
        }
        String reason = safe(call.getString("reason"));
        // Negative arguments are clamped to 0, and 0 disables the matching limit or window.
        long minGapMs = Math.max(0L, longArg(call, "minGapMs", 0L));
        int maxPerWindow = Math.max(0, call.getInt("maxPerWindow", 0));
        long windowMs = Math.max(0L, longArg(call, "windowMs", 0L));
        // force true skips both the min_gap and limit checks, and is stored as lastManual.
        boolean manual = Boolean.TRUE.equals(call.getBoolean("force", false));
        // The delay is clamped to 250..10000 ms: 50 becomes 250, 60000 becomes 10000, and a
        // missing value gives 250.
        long delayMs = Math.min(10_000L, Math.max(250L, longArg(call, "delayMs", 250L)));

        long now = System.currentTimeMillis();
        SharedPreferences prefs = getContext().getSharedPreferences(RESTART_PREFS, Context.MODE_PRIVATE);
        // History is already limited to the window, sorted ascending and capped at 20 entries, so
        // the last element is the most recent restart.
        List<Long> hist = readRestartHistory(prefs, now, windowMs);
        long lastAt = hist.isEmpty() ? 0L : hist.get(hist.size() - 1);
        String refusedReason = null;
        // For example, minGapMs 60000 with the last restart 30000 ms ago is refused as "min_gap";
        // no history (lastAt 0) never trips this check.
        if (!manual && minGapMs > 0 && lastAt > 0 && (now - lastAt) < minGapMs) {
            refusedReason = "min_gap";
        } else if (!manual && maxPerWindow > 0 && hist.size() >= maxPerWindow) {
            refusedReason = "limit";
        }
        if (refusedReason != null) {
            JSObject data = new JSObject();
            data.put("restarting", false);
            data.put("refused", refusedReason);
            data.put("history", toJsArray(hist));
            call.resolve(data);
            return;
        }

        // Only the entries that survived the window filter are written back, so older timestamps
        // drop out of storage at each restart.
        hist.add(now);
        StringBuilder csv = new StringBuilder();
        for (Long t : hist) {
            if (csv.length() > 0) {
                csv.append(',');
            }
            csv.append(t);
        }
        prefs.edit()
                .putString("history", csv.toString())
                .putLong("lastAt", now)
                .putString("lastReason", reason)
                .putLong("lastKnownDownSince", Math.max(0L, longArg(call, "knownDownSince", 0L)))
                .putBoolean("lastManual", manual)
                .commit();

        final int mainPid = android.os.Process.myPid();
        JSObject data = new JSObject();
        data.put("restarting", true);
        data.put("pid", mainPid);
        data.put("history", toJsArray(hist));
        // The call is resolved before the handoff, so JS receives restarting true while this
        // process is still running.
        call.resolve(data);

        mainHandler.postDelayed(() -> {
            try {
                Intent intent = new Intent(activity, KioskRestartActivity.class);
                intent.putExtra(KioskRestartActivity.EXTRA_MAIN_PID, mainPid);
                intent.putExtra(KioskRestartActivity.EXTRA_REASON, reason);
                activity.startActivity(intent);
                activity.overridePendingTransition(0, 0);
                Log.w(TAG, "restartApp: restart activity started (reason=" + reason + ").");
            } catch (Exception e) {
                Log.e(TAG, "restartApp: could not start the restart activity: " + safe(e.getMessage()));
            }
        }, delayMs);
    }

    /**
     * Read the current restart-history snapshot without triggering a restart.
     */
    @PluginMethod
    public void getRestartInfo(PluginCall call) {
        // Read-only view of the stored restart data; windowMs 0 returns up to the 20 most recent
        // valid timestamps regardless of age.
        SharedPreferences prefs = getContext().getSharedPreferences(RESTART_PREFS, Context.MODE_PRIVATE);
        long windowMs = Math.max(0L, longArg(call, "windowMs", 0L));
        JSObject data = new JSObject();
        data.put("history", toJsArray(readRestartHistory(prefs, System.currentTimeMillis(), windowMs)));
        data.put("lastAt", prefs.getLong("lastAt", 0L));
        data.put("lastReason", prefs.getString("lastReason", ""));
        data.put("lastKnownDownSince", prefs.getLong("lastKnownDownSince", 0L));
        data.put("lastManual", prefs.getBoolean("lastManual", false));
        call.resolve(data);
    }

    // Parses the comma-separated history. It drops unparsable parts, non-positive or future
    // timestamps, and entries outside a positive window, then sorts and keeps the newest 20.
    // Example: raw "100,abc,300", now 350, window 100 gives [300], since 350-100 is not under 100.
    private static List<Long> readRestartHistory(SharedPreferences prefs, long now, long windowMs) {
        List<Long> out = new ArrayList<>();
        String raw = prefs.getString("history", "");
        if (raw == null || raw.isEmpty()) {
            return out;
        }
        for (String part : raw.split(",")) {
            try {
                long t = Long.parseLong(part.trim());
                if (t > 0 && t <= now && (windowMs <= 0 || (now - t) < windowMs)) {
                    out.add(t);
                }
            } catch (NumberFormatException ignored) {}
        }
        java.util.Collections.sort(out);
        // Sorted ascending, so removing index 0 discards the oldest entries first.
        while (out.size() > 20) { out.remove(0); }
        return out;
    }

    private static JSArray toJsArray(List<Long> values) {
        JSArray arr = new JSArray();
        for (Long v : values) {
            arr.put(v);
        }
        return arr;
    }

    // Reads the raw JSON value, so both integers and doubles are accepted (1500.7 becomes 1500). A
    // string such as "5000", or a missing key, yields the fallback.
    private static long longArg(PluginCall call, String name, long fallback) {
        Object v = call.getData().opt(name);
        return v instanceof Number ? ((Number) v).longValue() : fallback;
    }

    /* Retrieve PaymentIntents natively ahead of time so that the next pay() call
     * with one of these clientSecrets skips the retrieve round-trip. At most 8
     * distinct clientSecrets are taken. */
    @PluginMethod
    public void preloadPaymentIntents(PluginCall call) {
        // Starts native retrievals for up to 8 distinct client secrets so that a later pay() can
        // skip the retrieve step; the call resolves with the number of retrievals started.
        JSArray arr = call.getArray("clientSecrets");
        List<String> secrets = new ArrayList<>();
        if (arr != null) {
            try {
                // Secrets are trimmed before de-duplication, so ["a", " a ", "b"] keeps "a" and
                // "b"; blanks are skipped, and collection stops at 8.
                for (int i = 0; i < arr.length() && secrets.size() < 8; i++) {
                    String s = safe(arr.getString(i));
                    if (!s.isEmpty() && !secrets.contains(s)) {
                        secrets.add(s);
                    }
                }
            } catch (Exception ignored) {}
        }
        mainHandler.post(() -> {
            JSObject data = new JSObject();
            try {
                ensureTerminalInitialized();
            } catch (Exception e) {
                data.put("requested", 0);
                data.put("error", "Failed to initialize Stripe Terminal: " + safe(e.getMessage()));
                call.resolve(data);
                return;
            }
            /* Drop any stale entries so the map only ever holds the current cart's intents. */
            preloadedIntents.clear();
            Terminal terminal = Terminal.getInstance();
            for (String secret : secrets) {
                try {
                    // Each retrieval finishes later. Successes fill preloadedIntents keyed by
                    // secret, and failures only log, so that secret goes through a normal retrieve
                    // at pay time.
                    terminal.retrievePaymentIntent(secret, new PaymentIntentCallback() {
                        @Override
                        public void onSuccess(PaymentIntent intent) {
                            if (intent != null) {
                                preloadedIntents.put(secret, intent);
                            }
                        }

                        @Override
                        public void onFailure(TerminalException e) {
                            Log.w(TAG, "preloadPaymentIntents: retrieve failed: " + terminalErrorMessage(e));
                        }
                    });
                } catch (Exception e) {
                    Log.w(TAG, "preloadPaymentIntents: retrieve threw: " + safe(e.getMessage()));
                }
            }
            // "requested" counts retrievals started, not successes, because the call resolves
            // before the callbacks arrive.
            data.put("requested", secrets.size());
            call.resolve(data);
        });
    }

    @PluginMethod
    public void clearPreloadedPaymentIntents(PluginCall call) {
        // Reports how many preloaded intents were held just before clearing them.
        int had = preloadedIntents.size();
        preloadedIntents.clear();
        JSObject data = new JSObject();
        data.put("cleared", had);
        call.resolve(data);
    }

    @PluginMethod
    public void cancelPayment(PluginCall call) {
        cancelActivePaymentFlow(call);
    }

    @PluginMethod
    public void cancel(PluginCall call) {
        cancelActivePaymentFlow(call);
    }

    @PluginMethod
    public void disconnectReader(PluginCall call) {
        forceDisconnectReader(call);
    }

    /**
     * Force-reset the native Stripe Terminal state from the JS layer.
     * Same operation as disconnectReader.
     */
    @PluginMethod
    public void resetReader(PluginCall call) {
        forceDisconnectReader(call);
    }

    /**
     * Snapshot of Android-level USB access:
     *
     *   1. `hasUsbHostFeature` — a UsbManager is available.
     *   2. `connectedCount` / `devices[]` — what UsbManager sees right now.
     *   3. `permittedCount` / `needsPermission` — whether Android's per-
     *      device USB permission has already been granted.
     *
     * Pure native; no Stripe SDK calls.
     */
    @PluginMethod
    public void getUsbAccessStatus(PluginCall call) {
        // Counts every attached USB device, not only readers, and lists each with its permission
        // state. Each field is read in its own try so that one failing getter does not drop the
        // device.
        JSObject ret = new JSObject();
        try {
            UsbManager usbManager = (UsbManager) getContext().getSystemService(Context.USB_SERVICE);
            if (usbManager == null) {
                ret.put("hasUsbHostFeature", false);
                ret.put("connectedCount", 0);
                ret.put("permittedCount", 0);
                ret.put("needsPermission", false);
                ret.put("devices", new JSArray());
                call.resolve(ret);
                return;
            }
            ret.put("hasUsbHostFeature", true);
            HashMap<String, UsbDevice> deviceMap = usbManager.getDeviceList();
            int total = 0;
            int permitted = 0;
            JSArray devicesArr = new JSArray();
            if (deviceMap != null) {
                for (UsbDevice d : deviceMap.values()) {
                    if (d == null) continue;
                    total++;
                    boolean hasPerm = false;
                    try { hasPerm = usbManager.hasPermission(d); } catch (Exception ignored) {}
                    if (hasPerm) permitted++;
                    JSObject dj = new JSObject();
                    try { dj.put("name", String.valueOf(d.getDeviceName())); } catch (Exception ignored) {}
                    try { dj.put("vendorId", d.getVendorId()); } catch (Exception ignored) {}
                    try { dj.put("productId", d.getProductId()); } catch (Exception ignored) {}
                    try { dj.put("hasPermission", hasPerm); } catch (Exception ignored) {}
                    try { dj.put("manufacturerName", safe(d.getManufacturerName())); } catch (Exception ignored) {}
                    try { dj.put("productName", safe(d.getProductName())); } catch (Exception ignored) {}
                    devicesArr.put(dj);
                }
            }
            ret.put("connectedCount", total);
            ret.put("permittedCount", permitted);
            // True only when something is attached and at least one device lacks permission; for
            // example, 2 devices with 1 permitted gives true, and 0 devices gives false.
            ret.put("needsPermission", total > 0 && permitted < total);
            ret.put("devices", devicesArr);
        } catch (Exception e) {
            ret.put("error", String.valueOf(e.getMessage()));
        }
        call.resolve(ret);
    }

    /**
     * Snapshot of Android-level location services.
     *
     * Returns:
     *   enabled                  — system location is on (or, before API 28,
     *                              the GPS or network provider is on).
     *   permissionGranted        — app has fine or coarse location permission.
     *   permissionFineGranted    — app has ACCESS_FINE_LOCATION.
     *   permissionCoarseGranted  — app has ACCESS_COARSE_LOCATION.
     *
     * No permission popup is triggered by this query.
     */
    @PluginMethod
    public void getLocationServicesEnabled(PluginCall call) {
        // enabled stays false when the service is missing or throws; the error text is returned
        // alongside, and the permission flags are still filled in.
        JSObject ret = new JSObject();
        boolean enabled = false;
        try {
            LocationManager lm = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
            if (lm != null) {
                // isLocationEnabled exists from API 28; earlier releases fall back to whether the
                // GPS or network provider is on.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    enabled = lm.isLocationEnabled();
                } else {
                    boolean gps = false, net = false;
                    try { gps = lm.isProviderEnabled(LocationManager.GPS_PROVIDER); } catch (Exception ignored) {}
                    try { net = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER); } catch (Exception ignored) {}
                    enabled = gps || net;
                }
            }
        } catch (Exception e) {
            ret.put("error", String.valueOf(e.getMessage()));
        }
        ret.put("enabled", enabled);
        boolean permFine = false, permCoarse = false;
        try {
            permFine = ContextCompat.checkSelfPermission(getContext(),
                    Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        } catch (Exception ignored) {}
        try {
            permCoarse = ContextCompat.checkSelfPermission(getContext(),
                    Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        } catch (Exception ignored) {}
        ret.put("permissionGranted", permFine || permCoarse);
        ret.put("permissionFineGranted", permFine);
        ret.put("permissionCoarseGranted", permCoarse);
        call.resolve(ret);
    }

    /**
     * Trigger the OS location-permission dialog unless fine location is
     * already granted.
     *
     * `granted` reflects whether fine or coarse location is granted after the
     * user answers the dialog.
     */
    @PluginMethod
    public void requestLocationPermission(PluginCall call) {
        // Only fine location counts as already granted. A coarse-only grant still opens the
        // dialog, whose result is then reported by locationPermissionResult.
        try {
            int fine = ContextCompat.checkSelfPermission(getContext(),
                    Manifest.permission.ACCESS_FINE_LOCATION);
            if (fine == PackageManager.PERMISSION_GRANTED) {
                JSObject ret = new JSObject();
                ret.put("granted", true);
                ret.put("alreadyGranted", true);
                call.resolve(ret);
                return;
            }
        } catch (Exception ignored) {
        }
        requestPermissionForAlias("location", call, "locationPermissionResult");
    }

    @PermissionCallback
    private void locationPermissionResult(PluginCall call) {
        if (call == null) return;
        boolean granted = false;
        try {
            granted = ContextCompat.checkSelfPermission(getContext(),
                    Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                    || ContextCompat.checkSelfPermission(getContext(),
                    Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        } catch (Exception ignored) {
        }
        JSObject ret = new JSObject();
        ret.put("granted", granted);
        ret.put("alreadyGranted", false);
        call.resolve(ret);
    }

    /**
     * Open the per-app Settings screen so the operator can grant
     * permissions manually.
     */
    @PluginMethod
    public void openAppSettings(PluginCall call) {
        // Opens this package's details page; FLAG_ACTIVITY_NEW_TASK is needed because the plugin
        // context may not be an Activity.
        try {
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(android.net.Uri.parse("package:" + getContext().getPackageName()));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(intent);
            call.resolve();
        } catch (Exception e) {
            call.reject("Failed to open app settings: " + e.getMessage());
        }
    }

    /**
     * Open system Location Settings so the operator can flip the global
     * location toggle on without manually navigating Android Settings.
     */
    @PluginMethod
    public void openLocationSettings(PluginCall call) {
        try {
            // Any failure to start the settings activity rejects the call with the exception
            // message.
            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(intent);
            call.resolve();
        } catch (Exception e) {
            call.reject("Failed to open location settings: " + e.getMessage());
        }
    }

    /**
     * Trigger Android's per-device USB permission popup explicitly. Wraps the
     * requestUsbDevicePermission() helper used by pay()/prepareReader().
     */
    @PluginMethod
    public void requestUsbAccess(PluginCall call) {
        // Runs the same prompt sequence as pay() and prepareReader(), then re-counts attached and
        // permitted devices. With nothing attached, it reports granted false and counts of 0.
        requestUsbDevicePermission(call, granted -> {
            JSObject ret = new JSObject();
            ret.put("granted", granted);
            /* Re-read current permission posture so the caller can show the
             * exact permitted/connected counts. */
            try {
                UsbManager usbManager = (UsbManager) getContext().getSystemService(Context.USB_SERVICE);
                if (usbManager != null) {
                    HashMap<String, UsbDevice> deviceMap = usbManager.getDeviceList();
                    int total = 0, permitted = 0;
                    if (deviceMap != null) {
                        for (UsbDevice d : deviceMap.values()) {
                            if (d == null) continue;
                            total++;
                            try { if (usbManager.hasPermission(d)) permitted++; } catch (Exception ignored) {}
                        }
                    }
                    ret.put("connectedCount", total);
                    ret.put("permittedCount", permitted);
                }
            } catch (Exception ignored) {}
            call.resolve(ret);
        });
    }

    // Stops the idle timer, cancels any payment and discovery, and disconnects a CONNECTED reader.
    // The call always resolves with disconnected true; attempted says whether disconnectReader was
    // actually called.
    private void forceDisconnectReader(PluginCall call) {
        mainHandler.post(() -> {
            /* Manual disconnect — tear down any pending idle timer so we do not
             * queue a second disconnect right after the explicit one. */
            cancelIdleDisconnectTimer();
            // Set first, so a pay or prepare still waiting on discovery or processing resolves as
            // "canceled" rather than "failed".
            cancellationRequested = true;
            boolean disconnectAttempted = false;
            try {
                /* First, cancel any active payment process. */
                Cancelable paymentCancelable = activePaymentProcess;
                if (paymentCancelable != null && !paymentCancelable.isCompleted()) {
                    paymentCancelable.cancel(new Callback() {
                        @Override
                        public void onSuccess() {
                            Log.d(TAG, "Payment canceled before disconnect.");
                        }
                        @Override
                        public void onFailure(TerminalException e) {
                            Log.w(TAG, "Cancel-before-disconnect failed: " + terminalErrorMessage(e));
                        }
                    });
                }
            } catch (Exception cancelErr) {
                /* Not fatal; we will still try to disconnect below. */
            }
            // Cleared whether or not the cancel callback ever arrives, so later checks see no
            // payment in flight.
            activePaymentProcess = null;
            cancelDiscoverySilently();

            try {
                if (!Terminal.isInitialized()) {
                    JSObject data = new JSObject();
                    data.put("disconnected", true);
                    data.put("attempted", false);
                    data.put("note", "Terminal SDK not initialized; nothing to disconnect.");
                    call.resolve(data);
                    return;
                }
            } catch (Exception ignored) {}
            try {
                Terminal terminal = Terminal.getInstance();
                Reader connected = terminal.getConnectedReader();
                // A reader object whose status is not CONNECTED is left alone and reported as
                // nothing to disconnect.
                if (connected == null || terminal.getConnectionStatus() != ConnectionStatus.CONNECTED) {
                    JSObject data = new JSObject();
                    data.put("disconnected", true);
                    data.put("attempted", false);
                    data.put("note", "No connected reader to disconnect.");
                    call.resolve(data);
                    return;
                }
                disconnectAttempted = true;
                /* Bound the disconnect: if the SDK never answers, resolve after
                 * 4 s anyway with the native state already cleared. */
                final AtomicBoolean responded = new AtomicBoolean(false);
                final Runnable disconnectTimeout = () -> {
                    if (!responded.compareAndSet(false, true)) {
                        return;
                    }
                    JSObject data = new JSObject();
                    data.put("disconnected", true);
                    data.put("attempted", true);
                    data.put("timedOut", true);
                    data.put("note", "Disconnect did not complete in time; native state was reset anyway.");
                    call.resolve(data);
                };
                // The timeout is posted before disconnectReader is called, so even an SDK that
                // never answers leaves the call resolved with timedOut true.
                mainHandler.postDelayed(disconnectTimeout, 4_000L);
                terminal.disconnectReader(new Callback() {
                    @Override public void onSuccess() {
                        if (!responded.compareAndSet(false, true)) {
                            return;
                        }
                        mainHandler.removeCallbacks(disconnectTimeout);
                        Log.i(TAG, "Reader disconnected by request.");
                        JSObject data = new JSObject();
                        data.put("disconnected", true);
                        data.put("attempted", true);
                        call.resolve(data);
                    }
                    @Override public void onFailure(TerminalException e) {
                        if (!responded.compareAndSet(false, true)) {
                            return;
                        }
                        // Failures still report disconnected true, with the SDK error attached,
                        // because the native state has already been reset above.
                        mainHandler.removeCallbacks(disconnectTimeout);
                        Log.w(TAG, "Reader disconnect failed: " + terminalErrorMessage(e));
                        JSObject data = new JSObject();
                        data.put("disconnected", true);
                        data.put("attempted", true);
                        data.put("error", terminalErrorMessage(e));
                        call.resolve(data);
                    }
                });
            } catch (Exception e) {
                String disconnectError = safe(e.getMessage());
                Log.w(TAG, "forceDisconnectReader threw: " + disconnectError);
                JSObject data = new JSObject();
                data.put("disconnected", true);
                data.put("attempted", disconnectAttempted);
                if (!disconnectError.isEmpty()) {
                    data.put("error", disconnectError);
                }
                call.resolve(data);
            }
        });
    }

    // Tells the web layer a permission prompt is coming, then asks Capacitor for every declared
    // alias, with results delivered to the named @PermissionCallback. If an exception is thrown,
    // the call is resolved through resolveStatus as failed.
    private void requestTerminalPermissions(PluginCall call, String callbackName) {
        try {
            bridge.executeOnMainThread(() -> {
                if (call != null) {
                    notifyListeners("usbPermissionRequested", new JSObject());
                }
            });
            requestAllPermissions(call, callbackName);
        } catch (Exception e) {
            resolveStatus(
                    call,
                    "failed",
                    safe(call.getString("paymentIntentId")),
                    "Unable to request USB permission: " + safe(e.getMessage())
            );
        }
    }

    // The transport argument is not read. This first tries to grant location silently as device
    // owner, then returns true if any attached USB device already has permission.
    private boolean hasRuntimePermissionsForTerminal(String transport) {
        /* When running as device owner, grant location silently. */
        tryAutoGrantPermissionsAsDeviceOwner();
        /* Readiness itself only depends on USB access. */
        return hasUsbTransportReady();
    }

    // Always "usb", whatever the call contains, so every transport comparison in this class takes
    // the USB branch.
    private String readTransport(PluginCall call) { return TRANSPORT_USB; }

    // Returns false if the permission check throws, as well as when the permission is denied.
    private boolean hasRuntimePermission(String permission) {
        try {
            return ContextCompat.checkSelfPermission(getContext(), permission) == PackageManager.PERMISSION_GRANTED;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * If the app is the device owner, grant fine and coarse location through
     * device policy so no system permission prompt is needed.
     */
    private void tryAutoGrantPermissionsAsDeviceOwner() {
        // Works only when this package is the device owner. Otherwise it returns quietly and the
        // normal permission prompt applies; any failure is only logged.
        try {
            Context ctx = getContext().getApplicationContext();
            DevicePolicyManager dpm = (DevicePolicyManager) ctx.getSystemService(Context.DEVICE_POLICY_SERVICE);
            if (dpm == null) {
                return;
            }
            String pkg = ctx.getPackageName();
            if (!dpm.isDeviceOwnerApp(pkg)) {
                return;
            }
            // KioskDeviceAdminReceiver is the admin component passed to setPermissionGrantState
            // for both grants.
            ComponentName admin = new ComponentName(ctx, KioskDeviceAdminReceiver.class);
            grantViaPolicy(dpm, admin, pkg, Manifest.permission.ACCESS_FINE_LOCATION);
            grantViaPolicy(dpm, admin, pkg, Manifest.permission.ACCESS_COARSE_LOCATION);
        } catch (Exception e) {
            Log.w(TAG, "Auto-grant permissions failed: " + safe(e.getMessage()));
        }
    }

    // True as soon as any attached USB device, reader or not, has permission; false with no
    // service, no devices, or on any exception.
    private boolean hasUsbTransportReady() {
        try {
            UsbManager usbManager = (UsbManager) getContext().getSystemService(Context.USB_SERVICE);
            if (usbManager == null) {
                return false;
            }
            HashMap<String, UsbDevice> devices = usbManager.getDeviceList();
            if (devices == null || devices.isEmpty()) {
                return false;
            }
            for (UsbDevice d : devices.values()) {
                if (d != null && usbManager.hasPermission(d)) {
                    return true;
                }
            }
            return false;
        } catch (Exception ignored) {
            return false;
        }
    }

    /** True if at least one attached USB device already has Android permission. */
    private boolean hasUsbDevicePermissionGranted() {
        // Same rule as hasUsbTransportReady; pay() and prepareReader() use it to decide whether
        // the USB dialog must be shown first.
        try {
            UsbManager usbManager = (UsbManager) getContext().getSystemService(Context.USB_SERVICE);
            if (usbManager == null) return false;
            HashMap<String, UsbDevice> devices = usbManager.getDeviceList();
            if (devices == null || devices.isEmpty()) return false;
            for (UsbDevice d : devices.values()) {
                if (d != null && usbManager.hasPermission(d)) return true;
            }
            return false;
        } catch (Exception ignored) {
            return false;
        }
    }

    private interface UsbPermissionCallback { void onResult(boolean granted); }

    /** Trigger Android's system USB permission popup for every attached USB
     *  device that does not yet have permission. Calls back once with the
     *  final granted state. Returns false immediately when no device is
     *  attached.
     *
     *  Strategy: register a one-shot BroadcastReceiver for ACTION_USB_PERMISSION,
     *  request permission for every device that needs it, and wait for either
     *  every request to settle OR a bounded timeout to fire — whichever happens
     *  first. */
    private void requestUsbDevicePermission(PluginCall call, UsbPermissionCallback callback) {
        // The receiver is registered on the application context, so it does not depend on the
        // current activity's lifecycle.
        final Context appCtx = getContext().getApplicationContext();
        final UsbManager usbManager = (UsbManager) appCtx.getSystemService(Context.USB_SERVICE);
        if (usbManager == null) {
            callback.onResult(false);
            return;
        }
        final HashMap<String, UsbDevice> deviceMap = usbManager.getDeviceList();
        if (deviceMap == null || deviceMap.isEmpty()) {
            Log.w(TAG, "USB permission requested but no USB devices are attached.");
            callback.onResult(false);
            return;
        }
        // Only devices still lacking permission get a dialog; already permitted devices are
        // neither prompted for nor counted.
        final List<UsbDevice> pending = new ArrayList<>();
        for (UsbDevice d : deviceMap.values()) {
            if (d == null) continue;
            if (usbManager.hasPermission(d)) continue;
            pending.add(d);
        }
        // Everything attached is already permitted, so the result is true with no dialog and no
        // receiver.
        if (pending.isEmpty()) {
            callback.onResult(true);
            return;
        }
        /* Let the web layer know a USB permission prompt is about to appear. */
        try {
            notifyListeners("usbPermissionRequested", new JSObject());
        } catch (Exception ignored) {}

        /* Track outstanding requests so we can resolve once every device
         * reports back (or the timeout fires). */
        final AtomicInteger remaining = new AtomicInteger(pending.size());
        final AtomicBoolean anyGranted = new AtomicBoolean(false);
        // Guarantees finish runs only once, whether the last broadcast, the last failed request or
        // the timeout reaches it first.
        final AtomicBoolean settled = new AtomicBoolean(false);
        // Single-element arrays let the finish lambda reach the receiver and timeout that are
        // created after it.
        final BroadcastReceiver[] receiverHolder = new BroadcastReceiver[1];
        final Runnable[] timeoutHolder = new Runnable[1];
        // Unregisters the receiver, cancels the timeout and reports the result on whichever thread
        // reached it first.
        final Runnable finish = () -> {
            if (!settled.compareAndSet(false, true)) return;
            try {
                if (receiverHolder[0] != null) appCtx.unregisterReceiver(receiverHolder[0]);
            } catch (Exception ignored) {}
            try {
                if (timeoutHolder[0] != null) mainHandler.removeCallbacks(timeoutHolder[0]);
            } catch (Exception ignored) {}
            boolean granted = anyGranted.get();
            /* No grant broadcast seen: re-check the devices' current permission state. */
            if (!granted) {
                try {
                    for (UsbDevice d : pending) {
                        if (d != null && usbManager.hasPermission(d)) {
                            granted = true;
                            break;
                        }
                    }
                } catch (Exception ignored) {}
            }
            callback.onResult(granted);
        };
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Because the PendingIntent is shared, broadcasts are counted per result, not
                // matched to a specific device.
                if (intent == null || !ACTION_USB_PERMISSION.equals(intent.getAction())) return;
                boolean granted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
                UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                Log.i(TAG, "USB permission result: granted=" + granted + " device=" + (device != null ? device.getDeviceName() : "?"));
                if (granted) anyGranted.set(true);
                // Example with two pending devices: the first dialog is denied (remaining 1) and
                // the second granted (remaining 0), so finish reports true because any single
                // grant is enough.
                if (remaining.decrementAndGet() <= 0) {
                    finish.run();
                }
            }
        };
        receiverHolder[0] = receiver;
        IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
        try {
            // From Android 13, a receiver registered at runtime must declare whether it is
            // exported; NOT_EXPORTED limits it to broadcasts from inside the app.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                appCtx.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                appCtx.registerReceiver(receiver, filter);
            }
        } catch (Exception regErr) {
            Log.w(TAG, "Failed to register USB permission receiver: " + safe(regErr.getMessage()));
            // The callback is answered directly here, and no dialog is requested or timeout
            // posted.
            callback.onResult(false);
            return;
        }
        Runnable timeoutRunnable = () -> {
            Log.w(TAG, "USB permission request timed out after " + USB_PERMISSION_TIMEOUT_MS + "ms.");
            finish.run();
        };
        timeoutHolder[0] = timeoutRunnable;
        // Posted before the dialogs are requested, so the wait is bounded even if no broadcast
        // ever arrives.
        mainHandler.postDelayed(timeoutRunnable, USB_PERMISSION_TIMEOUT_MS);
        for (UsbDevice device : pending) {
            try {
                /* From API 31 the PendingIntent must be mutable so the OS can add
                 * the granted/denied result to its extras. */
                Intent intent = new Intent(ACTION_USB_PERMISSION).setPackage(appCtx.getPackageName());
                int piFlags;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    piFlags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE;
                } else {
                    piFlags = PendingIntent.FLAG_UPDATE_CURRENT;
                }
                // Request code 0 with FLAG_UPDATE_CURRENT yields the same PendingIntent for every
                // device; the system adds the device and granted extras when it sends it.
                PendingIntent pi = PendingIntent.getBroadcast(appCtx, 0, intent, piFlags);
                usbManager.requestPermission(device, pi);
                Log.i(TAG, "Requested USB permission for device: " + device.getDeviceName()
                        + " vid=0x" + Integer.toHexString(device.getVendorId())
                        + " pid=0x" + Integer.toHexString(device.getProductId()));
            } catch (Exception reqErr) {
                Log.w(TAG, "Failed to request USB permission for "
                        + (device != null ? device.getDeviceName() : "?")
                        + ": " + safe(reqErr.getMessage()));
                // A request that throws will never produce a broadcast, so it is counted as
                // settled here so that finish is not left waiting for the timeout.
                if (remaining.decrementAndGet() <= 0) {
                    finish.run();
                }
            }
        }
    }

    /** Grants a runtime permission through device policy; failures are ignored. */
    private void grantViaPolicy(DevicePolicyManager dpm, ComponentName admin, String pkg, String permission) {
        // Exceptions from the policy call are swallowed, so a failed grant looks the same to the
        // caller as a successful one.
        try {
            dpm.setPermissionGrantState(admin, pkg, permission, DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED);
        } catch (Exception ignored) {
        }
    }

    // Returns a human-readable USB problem with trailing space trimmed, or "" when the service
    // exists and at least one device is attached, whether or not it is permitted.
    private String checkUsbStatus() {
        StringBuilder issues = new StringBuilder();
        try {
            UsbManager usbManager = (UsbManager) getContext().getSystemService(Context.USB_SERVICE);
            if (usbManager == null) {
                issues.append("USB host service not available. ");
            } else if (usbManager.getDeviceList() == null || usbManager.getDeviceList().isEmpty()) {
                issues.append("No USB reader detected — connect the M2 with USB/OTG. ");
            }
        } catch (Exception e) {
            issues.append("Cannot check USB status. ");
        }
        return issues.toString().trim();
    }

    // The transport is not read; the result is always the USB status text.
    private String checkTransportStatus(String transport) {
        return checkUsbStatus();
    }

    // Validates the payload, resets the per-flow state, and then on the main thread initializes
    // Terminal, acquires a reader and runs the payment. Each branch resolves the call exactly once
    // through resolveStatus.
    private void startPay(PluginCall call) {
        String connectionToken = safe(call.getString("connectionToken"));
        String clientSecret = safe(call.getString("clientSecret"));
        String paymentIntentId = safe(call.getString("paymentIntentId"));
        String locationId = safe(call.getString("locationId"));
        /* Optional readerId / serial / label hint to target a specific reader. */
        String readerHint = safe(call.getString("readerHint"));
        String transport = readTransport(call);
        Boolean simulatedRaw = call.getBoolean("simulated");
        final boolean isSimulated = simulatedRaw != null && simulatedRaw;
        Log.i(TAG, "startPay transport=" + transport
                + " readerHint=" + (readerHint.isEmpty() ? "NONE" : readerHint)
                + " locationId=" + (locationId.isEmpty() ? "NONE" : locationId));

        // Both required fields are checked before any shared state changes, so a rejected request
        // leaves a flow already running undisturbed.
        if (connectionToken.isEmpty()) {
            resolveStatus(call, "failed", paymentIntentId, "Missing connectionToken for Stripe Terminal.");
            return;
        }
        if (clientSecret.isEmpty()) {
            resolveStatus(call, "failed", paymentIntentId, "Missing clientSecret for Stripe Terminal.");
            return;
        }

        // Storing the token and clearing the consumed gate lets the next connect in this flow hand
        // it to Terminal directly.
        this.currentConnectionToken = connectionToken;
        /* New token from startPay is fresh — reset the one-shot gate so the
         * next fetchConnectionToken hands it out. */
        this.currentConnectionTokenConsumed = false;
        this.fallbackLocationId = locationId;
        // Cleared here, so a cancel that came before this call does not mark the new flow as
        // canceled.
        this.cancellationRequested = false;

        /* Cancel any payment process a previous flow left behind so the new
         * flow starts from a clean SDK state. */
        try {
            // A payment left behind by an earlier flow is cancelled, and its result only logged,
            // so that it does not compete with the new one for the reader.
            Cancelable stale = this.activePaymentProcess;
            if (stale != null && !stale.isCompleted()) {
                Log.w(TAG, "startPay: cancelling stale activePaymentProcess before starting new flow.");
                stale.cancel(new Callback() {
                    @Override public void onSuccess() { Log.d(TAG, "Stale payment process cancelled."); }
                    @Override public void onFailure(TerminalException e) {
                        Log.w(TAG, "Stale payment cancel failed (ignored): " + terminalErrorMessage(e));
                    }
                });
            }
        } catch (Exception ignored) {}
        this.activePaymentProcess = null;

        // Initialization and reader work are posted to the main looper, where the timers and SDK
        // callbacks of ensureReaderConnectedInternal also run.
        mainHandler.post(new StripeTerminalM2PluginRunnable(this, call, paymentIntentId, locationId, isSimulated, readerHint, transport, clientSecret));
    }

    // The step that startPay posts through StripeTerminalM2PluginRunnable: initializes Terminal,
    // acquires a reader and runs the payment.
    static void connectReaderAndPay(StripeTerminalM2Plugin plugin, PluginCall call, String paymentIntentId,
            String locationId, boolean isSimulated, String readerHint, String transport, String clientSecret) {
        try {
            plugin.ensureTerminalInitialized();
        } catch (Exception initErr) {
            plugin.resolveStatus(call, "failed", paymentIntentId, "Failed to initialize Stripe Terminal: " + plugin.safe(initErr.getMessage()));
            return;
        }

        plugin.ensureReaderConnected(locationId, isSimulated, readerHint, transport, new ReaderReadyCallback() {
            @Override
            public void onReady(Reader reader) {
                // A cancel that arrived during discovery or connection still wins after the
                // reader connects, and the payment is not started.
                if (plugin.cancellationRequested) {
                    plugin.resolveStatus(call, "canceled", paymentIntentId, "Payment canceled.");
                    return;
                }
                plugin.retrieveAndProcessPayment(call, clientSecret, paymentIntentId);
            }

            @Override
            public void onError(String message) {
                if (plugin.cancellationRequested) {
                    plugin.resolveStatus(call, "canceled", paymentIntentId, "Payment canceled.");
                    return;
                }
                plugin.resolveStatus(call, "failed", paymentIntentId, message);
            }
        });
    }

    // Same setup as startPay without a clientSecret or payment. It resolves with the connected
    // reader's id, label and serial so that a later pay() can reuse the connection within the
    // freshness window.
    private void startPrepareReader(PluginCall call) {
        String connectionToken = safe(call.getString("connectionToken"));
        String locationId = safe(call.getString("locationId"));
        String readerHint = safe(call.getString("readerHint"));
        String transport = readTransport(call);
        Boolean simulatedRaw = call.getBoolean("simulated");
        final boolean isSimulated = simulatedRaw != null && simulatedRaw;

        if (connectionToken.isEmpty()) {
            JSObject data = new JSObject();
            data.put("status", "failed");
            data.put("ready", false);
            data.put("error", "Missing connectionToken for Stripe Terminal.");
            call.resolve(data);
            return;
        }

        // Same token reset as in startPay, so this connect's fetchConnectionToken hands the new
        // token out directly.
        this.currentConnectionToken = connectionToken;
        this.currentConnectionTokenConsumed = false;
        this.fallbackLocationId = locationId;
        this.cancellationRequested = false;

        mainHandler.post(() -> {
            try {
                ensureTerminalInitialized();
            } catch (Exception initErr) {
                JSObject data = new JSObject();
                data.put("status", "failed");
                data.put("ready", false);
                data.put("error", "Failed to initialize Stripe Terminal: " + safe(initErr.getMessage()));
                call.resolve(data);
                return;
            }

            ensureReaderConnected(locationId, isSimulated, readerHint, transport, new ReaderReadyCallback() {
                @Override
                public void onReady(Reader reader) {
                    // Marks the reader as freshly active. The idle timer stays cancelled on
                    // success until a payment outcome or touchReader rearms it.
                    lastReaderActivityAtMs = System.currentTimeMillis();
                    JSObject data = new JSObject();
                    data.put("status", "ready");
                    data.put("ready", true);
                    data.put("readerId", safe(readSafeReaderId(reader)));
                    data.put("readerLabel", safe(readSafeReaderLabel(reader)));
                    data.put("readerSerial", safe(readSafeReaderSerial(reader)));
                    call.resolve(data);
                }

                @Override
                public void onError(String message) {
                    JSObject data = new JSObject();
                    if (cancellationRequested) {
                        data.put("status", "canceled");
                        data.put("canceled", true);
                        data.put("ready", false);
                        data.put("error", "Reader preparation canceled.");
                    } else {
                        data.put("status", "failed");
                        data.put("ready", false);
                        data.put("error", safe(message));
                    }
                    // Arms the idle timer after a failed or canceled prepare, so a reader
                    // connected in the meantime is dropped after three minutes.
                    scheduleIdleDisconnectTimer();
                    call.resolve(data);
                }
            });
        });
    }

    // Uses a preloaded PaymentIntent for this clientSecret if one exists, and otherwise retrieves
    // it from the SDK; both paths end in processRetrievedPaymentIntent.
    private void retrieveAndProcessPayment(PluginCall call, String clientSecret, String fallbackPaymentIntentId) {
        final Terminal terminal = Terminal.getInstance();

        /* Preload cache hit: skip retrieve, hand the stored PaymentIntent straight
         * to processPaymentIntent. */
        PaymentIntent preloaded = preloadedIntents.remove(safe(clientSecret));
        if (preloaded != null) {
            Log.i(TAG, "pay: using preloaded PaymentIntent " + safe(preloaded.getId()));
            publishM2Hint("intent_preloaded", "Payment ready.");
            processRetrievedPaymentIntent(call, terminal, preloaded, fallbackPaymentIntentId);
            return;
        }

        terminal.retrievePaymentIntent(clientSecret, new PaymentIntentCallback() {
            @Override
            public void onSuccess(PaymentIntent retrieved) {
                processRetrievedPaymentIntent(call, terminal, retrieved, fallbackPaymentIntentId);
            }

            @Override
            public void onFailure(TerminalException e) {
                activePaymentProcess = null;
                // A retrieve failure becomes "canceled" when a cancel was requested or the SDK
                // error reads as a cancellation, and "failed" otherwise.
                if (cancellationRequested || isCanceledException(e)) {
                    resolveStatus(call, "canceled", fallbackPaymentIntentId, terminalErrorMessage(e));
                    return;
                }
                resolveStatus(call, "failed", fallbackPaymentIntentId, "Failed to retrieve payment intent: " + terminalErrorMessage(e));
            }
        });
    }

    // Starts collect-and-confirm with default configurations and stores the returned Cancelable,
    // so cancel, disconnect, the idle timer and touchReader can see the payment in flight.
    private void processRetrievedPaymentIntent(PluginCall call, Terminal terminal, PaymentIntent retrieved, String fallbackPaymentIntentId) {
        CollectPaymentIntentConfiguration collectConfig = new CollectPaymentIntentConfiguration.Builder().build();
        ConfirmPaymentIntentConfiguration confirmConfig = new ConfirmPaymentIntentConfiguration.Builder().build();

        activePaymentProcess = terminal.processPaymentIntent(retrieved, collectConfig, confirmConfig, new PaymentIntentCallback() {
            @Override
            public void onSuccess(PaymentIntent processed) {
                activePaymentProcess = null;
                // The processed intent's id wins; the payload id is used only when the SDK returns
                // no id.
                String resolvedPi = firstNonEmpty(safe(processed != null ? processed.getId() : null), fallbackPaymentIntentId);
                resolveStatus(call, "succeeded", resolvedPi, "");
            }

            @Override
            public void onFailure(TerminalException e) {
                activePaymentProcess = null;
                // The retrieved intent's id is reported on failure, falling back to the payload id
                // if that is empty.
                String resolvedPi = firstNonEmpty(safe(retrieved != null ? retrieved.getId() : null), fallbackPaymentIntentId);
                if (cancellationRequested || isCanceledException(e)) {
                    resolveStatus(call, "canceled", resolvedPi, terminalErrorMessage(e));
                    return;
                }
                resolveStatus(call, "failed", resolvedPi, terminalErrorMessage(e));
            }
        });
    }

    // Terminal is a process-wide singleton; the first successful init binds this plugin's token
    // provider and listener, and later calls return early. An init failure is rethrown unchecked
    // and becomes a failed status in the caller.
    private void ensureTerminalInitialized() {
        if (Terminal.isInitialized()) {
            return;
        }
        try {
            Terminal.init(getContext().getApplicationContext(), LogLevel.VERBOSE, connectionTokenProvider, terminalListener, null);
        } catch (TerminalException e) {
            throw new IllegalStateException("Stripe Terminal init failed: " + terminalErrorMessage(e), e);
        }
    }

    private void ensureReaderConnected(
            String requestedLocationId,
            boolean isSimulated,
            String requestedReaderHint,
            String transport,
            ReaderReadyCallback callback
    ) {
        // Public entry point; both retry counters start at 0 for a fresh request.
        ensureReaderConnectedInternal(requestedLocationId, isSimulated, requestedReaderHint, transport, callback, 0, 0);
    }

    // Reuses a fresh CONNECTED reader, or disconnects a stale one and starts again, or runs one
    // discovery cycle that connects the first suitable reader. Each cycle calls back once, unless
    // it hands off to a retry that calls back in its place; busyRetryCount and
    // usbDiscoveryRetryCount bound those retries.
    private void ensureReaderConnectedInternal(
            String requestedLocationId,
            boolean isSimulated,
            String requestedReaderHint,
            String transport,
            ReaderReadyCallback callback,
            int busyRetryCount,
            int usbDiscoveryRetryCount
    ) {
        /* We are about to (re)acquire a reader — if the idle-disconnect timer
         * is still pending, stop it so the reused connection is not yanked
         * out from under the next payment. */
        cancelIdleDisconnectTimer();

        // Assumes ensureTerminalInitialized has already run; both callers make sure of this before
        // calling.
        Terminal terminal = Terminal.getInstance();
        Reader connected = terminal.getConnectedReader();
        if (connected != null && terminal.getConnectionStatus() == ConnectionStatus.CONNECTED) {
            /* Freshness check: a cached CONNECTED status alone is not trusted.
             * If no reader activity was seen for too long, force a disconnect
             * + rediscover. */
            final long now = System.currentTimeMillis();
            // Example: activity 60 s ago gives ageMs 60000, which is at most 90000, so the reader
            // is reused; 120 s ago, or never, leads to a forced disconnect.
            long ageMs = lastReaderActivityAtMs > 0 ? (now - lastReaderActivityAtMs) : Long.MAX_VALUE;
            if (ageMs <= READER_FRESHNESS_MAX_AGE_MS) {
                Log.d(TAG, "ensureReaderConnected: reusing cached reader (ageMs=" + ageMs + ").");
                lastReaderActivityAtMs = now;
                callback.onReady(connected);
                return;
            }
            Log.w(TAG, "ensureReaderConnected: cached reader is stale (ageMs=" + ageMs + " > " + READER_FRESHNESS_MAX_AGE_MS + "). Forcing disconnect + rediscover to defeat phantom-CONNECTED.");
            /* Restart discovery only once the disconnect lands
             * (or the safety timer fires). */
            lastReaderActivityAtMs = now; /* reset so we don't re-enter this branch on retries */
            // The disconnect callback and the 3.5 s safety timer can both try to continue; this
            // flag lets only the first start the next cycle.
            final AtomicBoolean continued = new AtomicBoolean(false);
            final Runnable continueDiscovery = () -> {
                if (!continued.compareAndSet(false, true)) return;
                ensureReaderConnectedInternal(requestedLocationId, isSimulated, requestedReaderHint, transport, callback, busyRetryCount, usbDiscoveryRetryCount);
            };
            try {
                // Success and failure both continue with discovery; a failed disconnect is logged
                // but still followed by a fresh cycle.
                terminal.disconnectReader(new Callback() {
                    @Override
                    public void onSuccess() {
                        Log.i(TAG, "ensureReaderConnected: stale reader disconnected.");
                        mainHandler.post(continueDiscovery);
                    }

                    @Override
                    public void onFailure(TerminalException e) {
                        Log.w(TAG, "ensureReaderConnected: stale-reader disconnect failed: "
                                + terminalErrorMessage(e) + " — proceeding to rediscover anyway.");
                        mainHandler.post(continueDiscovery);
                    }
                });
                /* Safety net in case the disconnect callback never fires. */
                mainHandler.postDelayed(() -> {
                    // Runs 3.5 s after the disconnect request and does nothing if a callback has
                    // already continued.
                    if (!continued.get()) {
                        Log.w(TAG, "ensureReaderConnected: stale-disconnect callback never fired; restarting discovery via safety timer.");
                        continueDiscovery.run();
                    }
                }, 3_500L);
            } catch (Exception e) {
                Log.w(TAG, "ensureReaderConnected: disconnect threw: " + safe(e.getMessage()) + " — restarting discovery.");
                continueDiscovery.run();
            }
            return;
        }

        // Per-cycle flags: done makes exactly one of timeout, connect result or discovery failure
        // finish the cycle; connectAttempted limits it to one connect; discoveryCancelExpected
        // marks cancellations this code caused; anyReadersSeen shapes the timeout message.
        final AtomicBoolean done = new AtomicBoolean(false);
        final AtomicBoolean connectAttempted = new AtomicBoolean(false);
        final AtomicBoolean discoveryCancelExpected = new AtomicBoolean(false);
        final AtomicBoolean anyReadersSeen = new AtomicBoolean(false);
        // Any discovery still running from an earlier cycle is cancelled before a new one starts.
        cancelDiscoverySilently();

        // Fires after 30 s unless a connect result or discovery failure has already set done. It
        // first decides whether to retry on USB, and otherwise reports why no reader was
        // connected.
        Runnable timeoutRunnable = () -> {
            if (!done.compareAndSet(false, true)) {
                return;
            }
            discoveryCancelExpected.set(true);
            cancelDiscoverySilently();
            // Recovery applies only to non-simulated runs, with no cancel requested, while Android
            // still sees a permitted USB device and fewer than three recoveries have been used.
            if (TRANSPORT_USB.equals(transport) && !cancellationRequested && !isSimulated && hasUsbTransportReady() && usbDiscoveryRetryCount < USB_DISCOVERY_RECOVERY_MAX_RETRIES) {
                Log.w(TAG, "USB reader was present in Android USB list but Stripe discovery returned no reader. Retrying discovery " + (usbDiscoveryRetryCount + 1) + "/" + USB_DISCOVERY_RECOVERY_MAX_RETRIES);
                // The busy-retry counter restarts at 0 for the new cycle, while the recovery
                // counter goes up by one.
                mainHandler.postDelayed(() -> ensureReaderConnectedInternal(requestedLocationId, isSimulated, requestedReaderHint, transport, callback, 0, usbDiscoveryRetryCount + 1), USB_DISCOVERY_RECOVERY_DELAY_MS);
                return;
            }
            String hint = safe(requestedReaderHint);
            String found = safe(lastDiscoveredReadersSummary);
            String errMsg;
            // The hint-mismatch message is chosen only when a hint was given and readers were
            // actually seen; otherwise the message describes the USB hardware state.
            if (!hint.isEmpty() && anyReadersSeen.get() && !found.isEmpty()) {
                errMsg = "Reader hint '" + hint + "' was not discovered. Found: [" + found + "]. Update stripeReaderId in device settings.";
            } else {
                String hwStatus = checkTransportStatus(transport);
                errMsg = "No USB Stripe Reader M2 found (searched " + (DISCOVERY_TIMEOUT_MS / 1000) + "s).";
                if (!hwStatus.isEmpty()) {
                    errMsg += " " + hwStatus;
                }
                errMsg += " Make sure the USB/OTG cable is connected and retry.";
            }
            callback.onError(errMsg);
        };
        // Posted before discovery starts, so the cycle ends even if the SDK never reports back.
        mainHandler.postDelayed(timeoutRunnable, DISCOVERY_TIMEOUT_MS);

        DiscoveryConfiguration config = new DiscoveryConfiguration.UsbDiscoveryConfiguration(0, isSimulated);
        activeDiscovery = terminal.discoverReaders(config, new DiscoveryListener() {
            @Override
            public void onUpdateDiscoveredReaders(List<Reader> readers) {
                // Updates that arrive after the cycle has finished, or that contain no readers,
                // are ignored.
                if (!done.get() && readers != null && !readers.isEmpty()) {
                    anyReadersSeen.set(true);
                    /* Pick a reader by hint; on USB fall back to the first discovered one. */
                    Reader selectedReader = pickPreferredReader(readers, requestedReaderHint, transport);
                    if (selectedReader == null) {
                        String hint = safe(requestedReaderHint);
                        if (!hint.isEmpty()) {
                            Log.d(TAG, "Reader hint '" + hint + "' not in current discovery update. Waiting for more readers...");
                        } else {
                            String found = safe(lastDiscoveredReadersSummary);
                            Log.d(TAG, "No reader hint configured and cannot auto-select from current readers: [" + found + "]. Waiting for more updates...");
                        }
                        return;
                    }
                    // Later discovery updates are ignored once a connect has started, even though
                    // discovery is still running.
                    if (!connectAttempted.compareAndSet(false, true)) {
                        Log.d(TAG, "Connect already attempted for current discovery cycle; ignoring extra reader update.");
                        return;
                    }

                    // If no location id comes from the request, the reader or the last payload,
                    // the cycle ends with an error before connecting.
                    String effectiveLocationId = resolveLocationId(requestedLocationId, selectedReader);
                    if (effectiveLocationId.isEmpty()) {
                        if (done.compareAndSet(false, true)) {
                            mainHandler.removeCallbacks(timeoutRunnable);
                            discoveryCancelExpected.set(true);
                            cancelDiscoverySilently();
                            callback.onError("Reader location is missing. Add locationId to payment payload or register reader in Stripe.");
                        }
                        return;
                    }

                    ConnectionConfiguration connectionConfig = new ConnectionConfiguration.UsbConnectionConfiguration(effectiveLocationId, true, mobileReaderListener);
                    terminal.connectReader(selectedReader, connectionConfig, new ReaderCallback() {
                        @Override
                        public void onSuccess(Reader reader) {
                            // A connect result that arrives after the timeout has already finished
                            // the cycle is dropped.
                            if (!done.compareAndSet(false, true)) {
                                return;
                            }
                            mainHandler.removeCallbacks(timeoutRunnable);
                            discoveryCancelExpected.set(true);
                            cancelDiscoverySilently();
                            callback.onReady(reader);
                        }

                        @Override
                        public void onFailure(TerminalException e) {
                            if (!done.compareAndSet(false, true)) {
                                return;
                            }
                            mainHandler.removeCallbacks(timeoutRunnable);
                            discoveryCancelExpected.set(true);
                            cancelDiscoverySilently();
                            callback.onError("Failed to connect reader: " + terminalErrorMessage(e));
                        }
                    });
                }
            }
        }, new Callback() {
            @Override
            public void onSuccess() {
                Log.d(TAG, "Reader discovery started.");
            }

            @Override
            public void onFailure(TerminalException e) {
                // Cancellations that follow a connect attempt, an intentional cancel or the end of
                // the cycle come from this code's own cancelDiscoverySilently and are not reported
                // as failures.
                if (isCanceledException(e) && (connectAttempted.get() || discoveryCancelExpected.get() || done.get())) {
                    Log.d(TAG, "Reader discovery cancellation ignored: " + terminalErrorMessage(e));
                    return;
                }
                // A busy error is retried once after 400 ms; the timeout is removed first so the
                // old cycle cannot also report.
                if (isDiscoveryOperationInProgress(e) && busyRetryCount < DISCOVERY_BUSY_MAX_RETRIES) {
                    if (!done.compareAndSet(false, true)) {
                        return;
                    }
                    mainHandler.removeCallbacks(timeoutRunnable);
                    discoveryCancelExpected.set(true);
                    cancelDiscoverySilently();
                    Log.w(TAG, "Reader discovery busy (operation in progress). Retrying in " + DISCOVERY_BUSY_RETRY_DELAY_MS + "ms. attempt=" + (busyRetryCount + 1));
                    mainHandler.postDelayed(() -> ensureReaderConnectedInternal(requestedLocationId, isSimulated, requestedReaderHint, transport, callback, busyRetryCount + 1, usbDiscoveryRetryCount), DISCOVERY_BUSY_RETRY_DELAY_MS);
                    return;
                }
                // Any other discovery failure ends the cycle with the SDK's code and message,
                // unless the cycle has already finished.
                if (!done.compareAndSet(false, true)) {
                    return;
                }
                mainHandler.removeCallbacks(timeoutRunnable);
                callback.onError("Failed to discover readers: " + terminalErrorMessage(e));
            }
        });
    }

    /**
     * Pick the reader to connect to and record a summary of the discovered ones.
     * With a hint: exact match, then substring match, then (USB) the first
     * discovered reader. Without a hint: a single reader is auto-selected;
     * on USB the first discovered reader is used.
     */
    private Reader pickPreferredReader(List<Reader> readers, String requestedReaderHint, String transport) {
        // With a hint: an exact match on id, serial or label (case-insensitive), then a substring
        // match, then on USB the first non-null reader. Without a hint: the only reader, or on USB
        // the first. Since the transport is always USB, null comes back only when every entry is
        // null.
        if (readers == null || readers.isEmpty()) {
            return null;
        }

        StringBuilder discovered = new StringBuilder();
        Reader firstCandidate = null;
        int candidateCount = 0;
        for (Reader candidate : readers) {
            if (candidate == null) continue;
            if (firstCandidate == null) firstCandidate = candidate;
            candidateCount++;
            String rid = safe(readSafeReaderId(candidate));
            String rserial = safe(readSafeReaderSerial(candidate));
            String rlabel = safe(readSafeReaderLabel(candidate));
            Log.i(TAG, "Discovered reader: id=" + rid + " serial=" + rserial + " label=" + rlabel
                    + " type=" + (candidate.getDeviceType() != null ? candidate.getDeviceType().name() : "?"));
            if (discovered.length() > 0) discovered.append(", ");
            if (!rid.isEmpty()) discovered.append(rid);
            else if (!rserial.isEmpty()) discovered.append(rserial);
            else discovered.append(rlabel.isEmpty() ? "unknown" : rlabel);
        }
        // Written on every update, even one that yields no selection, so the timeout and error
        // messages quote the latest readers seen.
        lastDiscoveredReadersSummary = discovered.toString();

        // The hint and every field are lowercased. For example, hint "ABC" matches label
        // "kiosk-abc-1" in the substring pass when no field equals "abc" exactly.
        String hint = safe(requestedReaderHint).toLowerCase();
        if (!hint.isEmpty()) {
            Log.i(TAG, "Looking for reader matching hint: " + hint);
            /* Exact match (id, serial, label) */
            for (Reader candidate : readers) {
                if (candidate == null) continue;
                String id = safe(readSafeReaderId(candidate)).toLowerCase();
                String serial = safe(readSafeReaderSerial(candidate)).toLowerCase();
                String label = safe(readSafeReaderLabel(candidate)).toLowerCase();
                // Within one reader the check order is id, serial, label; readers are tried in
                // list order, and the first hit wins.
                if (!id.isEmpty() && id.equals(hint)) return candidate;
                if (!serial.isEmpty() && serial.equals(hint)) return candidate;
                if (!label.isEmpty() && label.equals(hint)) return candidate;
            }
            /* Substring match */
            for (Reader candidate : readers) {
                if (candidate == null) continue;
                String id = safe(readSafeReaderId(candidate)).toLowerCase();
                String serial = safe(readSafeReaderSerial(candidate)).toLowerCase();
                String label = safe(readSafeReaderLabel(candidate)).toLowerCase();
                if (!id.isEmpty() && id.contains(hint)) return candidate;
                if (!serial.isEmpty() && serial.contains(hint)) return candidate;
                if (!label.isEmpty() && label.contains(hint)) return candidate;
            }
            // The single-reader case returns the same reader as the next branch and differs only
            // in its log message.
            if (TRANSPORT_USB.equals(transport) && candidateCount == 1 && firstCandidate != null) {
                Log.w(TAG, "USB reader hint '" + hint + "' did not match, but exactly one USB reader is attached. Using the single discovered reader: [" + lastDiscoveredReadersSummary + "]");
                return firstCandidate;
            }
            if (TRANSPORT_USB.equals(transport) && firstCandidate != null) {
                Log.w(TAG, "USB hint '" + hint + "' did not match. Falling back to first discovered reader to avoid bridge timeout.");
                return firstCandidate;
            }
            Log.w(TAG, "Reader hint '" + hint + "' did not match any of: [" + lastDiscoveredReadersSummary + "]");
            return null;
        }

        // Without a hint, one reader is always auto-selected; several readers are resolved by the
        // USB fallback below.
        if (candidateCount == 1 && firstCandidate != null) {
            Log.i(TAG, "No reader hint provided. Auto-selecting single discovered reader: [" + lastDiscoveredReadersSummary + "]");
            return firstCandidate;
        }
        if (TRANSPORT_USB.equals(transport) && firstCandidate != null) {
            Log.w(TAG, "No USB reader hint provided and found " + candidateCount + " candidates. Falling back to first discovered reader: [" + lastDiscoveredReadersSummary + "]");
            return firstCandidate;
        }
        Log.w(TAG, "No reader hint provided. Found " + candidateCount + " reader(s): [" + lastDiscoveredReadersSummary + "]. Cannot auto-select with multiple readers.");
        return null;
    }

    // A null reader or a getter that throws gives "", so callers can concatenate and compare
    // without null checks.
    private String readSafeReaderId(Reader reader) {
        try { return safe(reader != null ? reader.getId() : null); } catch (Exception ignore) { return ""; }
    }
    private String readSafeReaderSerial(Reader reader) {
        try { return safe(reader != null ? reader.getSerialNumber() : null); } catch (Exception ignore) { return ""; }
    }
    private String readSafeReaderLabel(Reader reader) {
        try { return safe(reader != null ? reader.getLabel() : null); } catch (Exception ignore) { return ""; }
    }

    // The location comes from the payload's locationId, then the reader's registered location,
    // then fallbackLocationId. The last one holds the latest pay or prepare payload, which can
    // differ from requestedLocationId if a newer call started in between.
    private String resolveLocationId(String requestedLocationId, Reader reader) {
        String fromPayload = safe(requestedLocationId);
        if (!fromPayload.isEmpty()) {
            return fromPayload;
        }
        try {
            if (reader != null && reader.getLocation() != null && !TextUtils.isEmpty(reader.getLocation().getId())) {
                return safe(reader.getLocation().getId());
            }
        } catch (Exception ignored) {}
        return safe(fallbackLocationId);
    }

    // Cancels the running discovery and only logs the result. activeDiscovery is nulled in finally
    // even when cancel throws, so a later cycle never tries to cancel it twice.
    private void cancelDiscoverySilently() {
        try {
            Cancelable active = activeDiscovery;
            if (active == null || active.isCompleted()) {
                return;
            }
            active.cancel(new Callback() {
                @Override
                public void onSuccess() {
                    Log.d(TAG, "Discovery cancelled.");
                }

                @Override
                public void onFailure(TerminalException e) {
                    Log.w(TAG, "Failed cancelling discovery: " + terminalErrorMessage(e));
                }
            });
        } catch (Exception ignored) {
        } finally {
            activeDiscovery = null;
        }
    }

    // Cancels any running payment and discovery, and always resolves canceled true. The cancel's
    // own result is only logged; pending pay or prepare callbacks see cancellationRequested and
    // resolve as "canceled".
    private void cancelActivePaymentFlow(PluginCall call) {
        mainHandler.post(() -> {
            cancellationRequested = true;
            boolean hadActive = false;
            try {
                Cancelable active = activePaymentProcess;
                if (active != null && !active.isCompleted()) {
                    hadActive = true;
                    active.cancel(new Callback() {
                        @Override
                        public void onSuccess() {
                            Log.d(TAG, "Payment process canceled.");
                        }

                        @Override
                        public void onFailure(TerminalException e) {
                            Log.w(TAG, "Failed canceling payment process: " + terminalErrorMessage(e));
                        }
                    });
                }
            } catch (Exception e) {
                Log.w(TAG, "Error while canceling payment process: " + safe(e.getMessage()));
            } finally {
                activePaymentProcess = null;
            }
            try {
                Cancelable discovery = activeDiscovery;
                // A discovery still running also counts as active, so a cancel during reader
                // connection reports hadActive true.
                if (discovery != null && !discovery.isCompleted()) hadActive = true;
            } catch (Exception ignored) {}
            cancelDiscoverySilently();
            /* Cancel returns success even if nothing was active; hadActive tells
             * the caller whether a payment or discovery was actually running. */
            JSObject data = new JSObject();
            data.put("canceled", true);
            data.put("hadActive", hadActive);
            call.resolve(data);
        });
    }

    // True for either cancel error code. Otherwise it falls back to whether the formatted message
    // contains "cancel" in any case, so "Payment was cancelled" also counts.
    private boolean isCanceledException(TerminalException e) {
        if (e == null) return false;
        try {
            TerminalErrorCode code = e.getErrorCode();
            if (code == TerminalErrorCode.CANCELED
                    || code == TerminalErrorCode.CANCELED_DUE_TO_INTEGRATION_ERROR) {
                return true;
            }
        } catch (Exception ignored) {}
        /* Fall back to the message text when the error code does not say so. */
        return terminalErrorMessage(e).toLowerCase().contains("cancel");
    }

    // UNEXPECTED_SDK_ERROR, or message text about an operation in progress or starting a new
    // operation, is treated as discovery being busy and is eligible for the one retry.
    private boolean isDiscoveryOperationInProgress(TerminalException e) {
        if (e == null) return false;
        try {
            TerminalErrorCode code = e.getErrorCode();
            if (code == TerminalErrorCode.UNEXPECTED_SDK_ERROR) {
                return true;
            }
        } catch (Exception ignored) {}
        String msg = terminalErrorMessage(e).toLowerCase();
        return msg.contains("operation in progress")
                || msg.contains("unexpected_sdk_error")
                || msg.contains("starting new operation");
    }

    // Formats an error as "CODE: message". A blank message becomes "Stripe Terminal operation
    // failed", and a null exception yields "Unknown Stripe Terminal error".
    private String terminalErrorMessage(TerminalException e) {
        if (e == null) return "Unknown Stripe Terminal error";
        String code = "";
        try {
            code = String.valueOf(e.getErrorCode());
        } catch (Exception ignored) {}
        String message = safe(e.getMessage());
        if (message.isEmpty()) {
            message = "Stripe Terminal operation failed";
        }
        return code.isEmpty() ? message : (code + ": " + message);
    }

    /**
     * Emits an m2Hint event tagged with the current payment's callback id and
     * PaymentIntent id.
     */
    private void publishM2Hint(String phase, String message) {
        try {
            JSObject evt = new JSObject();
            evt.put("phase", safe(phase));
            evt.put("message", safe(message));
            evt.put("callbackId", safe(activePaymentReqId));
            evt.put("paymentIntentId", safe(activePaymentIntentId));
            notifyListeners("m2Hint", evt);
        } catch (Exception ignored) {}
    }

    /**
     * Stops a pending idle disconnect, e.g. before reusing or reacquiring the
     * reader or on an explicit disconnect.
     */
    private void cancelIdleDisconnectTimer() {
        // Removing a runnable that is not queued does nothing, so this can be called at any time.
        try {
            mainHandler.removeCallbacks(idleDisconnectRunnable);
        } catch (Exception ignored) {}
    }

    // Removes the pending run first, so at most one idle disconnect is ever queued and each call
    // restarts the three-minute wait.
    private void scheduleIdleDisconnectTimer() {
        try {
            mainHandler.removeCallbacks(idleDisconnectRunnable);
        } catch (Exception ignored) {}
        try {
            mainHandler.postDelayed(idleDisconnectRunnable, IDLE_DISCONNECT_DELAY_MS);
        } catch (Exception ignored) {}
    }

    // Disconnects a CONNECTED reader when the idle wait ends. With no SDK or no reader it does
    // nothing, and during a payment it reschedules itself for another three minutes.
    private final Runnable idleDisconnectRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                if (!Terminal.isInitialized()) {
                    Log.d(TAG, "idleDisconnect: terminal not initialized; nothing to do.");
                    return;
                }
                Terminal terminal = Terminal.getInstance();
                Reader connected = terminal.getConnectedReader();
                if (connected == null || terminal.getConnectionStatus() != ConnectionStatus.CONNECTED) {
                    Log.d(TAG, "idleDisconnect: no connected reader; nothing to do.");
                    return;
                }
                /* Do not disconnect mid-payment — the idle timer can in
                 * principle fire while processPaymentIntent is still
                 * awaiting the card tap. Reschedule and bail. */
                if (activePaymentProcess != null && !activePaymentProcess.isCompleted()) {
                    Log.d(TAG, "idleDisconnect: payment in flight; deferring.");
                    scheduleIdleDisconnectTimer();
                    return;
                }
                Log.i(TAG, "idleDisconnect: disconnecting cached reader after idle window to prevent phantom-connection on next customer.");
                // The result is only logged; lastReaderActivityAtMs is untouched, and the next
                // ensureReaderConnectedInternal sees the reader as not connected.
                terminal.disconnectReader(new Callback() {
                    @Override public void onSuccess() {
                        Log.i(TAG, "idleDisconnect: reader disconnected.");
                    }
                    @Override public void onFailure(TerminalException e) {
                        Log.w(TAG, "idleDisconnect: disconnect failed (ignored): " + terminalErrorMessage(e));
                    }
                });
            } catch (Exception e) {
                Log.w(TAG, "idleDisconnect: threw " + safe(e.getMessage()));
            }
        }
    };

    // Builds the single payment result and resolves the call. The status is lowercased and
    // defaults to "failed" when blank, so ("Canceled", "pi_1", "x") gives status "canceled",
    // success false, canceled true, paymentIntentId "pi_1" and error "x".
    private void resolveStatus(PluginCall call, String status, String paymentIntentId, String error) {
        JSObject data = new JSObject();
        String normalized = safe(status).toLowerCase();
        if (normalized.isEmpty()) normalized = "failed";

        data.put("status", normalized);
        data.put("success", "succeeded".equals(normalized));
        if ("canceled".equals(normalized)) {
            data.put("canceled", true);
        }
        if (!safe(paymentIntentId).isEmpty()) {
            data.put("paymentIntentId", safe(paymentIntentId));
        }
        if (!safe(error).isEmpty()) {
            data.put("error", safe(error));
        }

        /* A successful payment counts as reader activity. */
        if ("succeeded".equals(normalized)) {
            // Only success counts as reader activity; failures and cancels leave the freshness
            // clock as it was.
            lastReaderActivityAtMs = System.currentTimeMillis();
        }

        /* Arm the idle-disconnect timer on every terminal outcome
         * (success / fail / cancel). */
        if ("succeeded".equals(normalized) || "failed".equals(normalized) || "canceled".equals(normalized)) {
            // Every final outcome restarts the idle timer and drops all preloaded intents, so the
            // next cart must preload again.
            scheduleIdleDisconnectTimer();
            /* Drop the preloaded cache after each terminal status. The next cart
             * will repopulate it via preloadPaymentIntents. */
            preloadedIntents.clear();
        }
        /* Surface a status event so listeners can observe the native outcome
         * without polling the plugin. */
        try {
            // The m2Status event carries blank strings rather than omitted keys, and the callback
            // id of the latest pay() call.
            JSObject evt = new JSObject();
            evt.put("status", normalized);
            evt.put("paymentIntentId", safe(paymentIntentId));
            evt.put("error", safe(error));
            evt.put("callbackId", safe(activePaymentReqId));
            notifyListeners("m2Status", evt);
        } catch (Exception ignored) {}
        // Resolved, never rejected, so JS always inspects status instead of catching an error.
        call.resolve(data);
    }

    // Turns null into "" and trims whitespace, so an all-blank argument counts as missing
    // everywhere it is used.
    private String safe(String value) {
        return value == null ? "" : value.trim();
    }

    // Returns the first argument if it is not blank after trimming, otherwise the trimmed second
    // one.
    private String firstNonEmpty(String a, String b) {
        String first = safe(a);
        return first.isEmpty() ? safe(b) : first;
    }

    // Result of ensureReaderConnected; each discovery cycle calls exactly one of these once,
    // unless it hands off to a retry that reports in its place.
    private interface ReaderReadyCallback {
        void onReady(Reader reader);
        void onError(String message);
    }
}
