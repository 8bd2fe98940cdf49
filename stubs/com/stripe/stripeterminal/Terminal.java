/*
 * Stand-in for the Stripe Terminal SDK (stubs/): the card reader and Stripe's service cannot be
 * had here. It discovers one simulated M2 reader, or one M2 reader for each USB device that
 * Android lists with permission, connects it with a token from the ConnectionTokenProvider,
 * retrieves PaymentIntents from their client secrets and processes them with a simulated card.
 * Every step that waits on the device or the service runs later on the main looper, so a cancel
 * or a disconnect in between takes effect.
 */
package com.stripe.stripeterminal;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.Looper;

import com.stripe.stripeterminal.external.callable.Callback;
import com.stripe.stripeterminal.external.callable.Cancelable;
import com.stripe.stripeterminal.external.callable.ConnectionTokenCallback;
import com.stripe.stripeterminal.external.callable.ConnectionTokenProvider;
import com.stripe.stripeterminal.external.callable.DiscoveryListener;
import com.stripe.stripeterminal.external.callable.MobileReaderListener;
import com.stripe.stripeterminal.external.callable.PaymentIntentCallback;
import com.stripe.stripeterminal.external.callable.ReaderCallback;
import com.stripe.stripeterminal.external.callable.TerminalListener;
import com.stripe.stripeterminal.external.models.CollectPaymentIntentConfiguration;
import com.stripe.stripeterminal.external.models.ConfirmPaymentIntentConfiguration;
import com.stripe.stripeterminal.external.models.ConnectionConfiguration;
import com.stripe.stripeterminal.external.models.ConnectionStatus;
import com.stripe.stripeterminal.external.models.ConnectionTokenException;
import com.stripe.stripeterminal.external.models.DeviceType;
import com.stripe.stripeterminal.external.models.DiscoveryConfiguration;
import com.stripe.stripeterminal.external.models.Location;
import com.stripe.stripeterminal.external.models.PaymentIntent;
import com.stripe.stripeterminal.external.models.PaymentStatus;
import com.stripe.stripeterminal.external.models.Reader;
import com.stripe.stripeterminal.external.models.ReaderInputOptions;
import com.stripe.stripeterminal.external.models.TerminalErrorCode;
import com.stripe.stripeterminal.external.models.TerminalException;
import com.stripe.stripeterminal.log.LogLevel;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

public final class Terminal {
    /** How long the simulated card takes to be presented once the reader waits for input. */
    static final long CARD_PRESENTED_AFTER_MS = 1_000L;
    private static final String SECRET_SEPARATOR = "_secret_";

    private static Terminal instance;

    private final Context context;
    private final ConnectionTokenProvider tokenProvider;
    private final TerminalListener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private ConnectionStatus connectionStatus = ConnectionStatus.NOT_CONNECTED;
    private PaymentStatus paymentStatus = PaymentStatus.NOT_READY;
    private Reader connectedReader;
    private MobileReaderListener readerListener;
    /** The reader runs one discovery at a time. */
    private Operation discovery;
    /** Token redeemed for the current session with the service; null until one is fetched and after a disconnect. */
    private String sessionToken;

    private Terminal(Context context, ConnectionTokenProvider tokenProvider, TerminalListener listener) {
        this.context = context;
        this.tokenProvider = tokenProvider;
        this.listener = listener;
    }

    /** The last argument stands for an offline listener, which this stand-in does not use. */
    public static synchronized void init(Context context, LogLevel logLevel, ConnectionTokenProvider tokenProvider,
            TerminalListener listener, Object offlineListener) throws TerminalException {
        if (instance != null) {
            throw new TerminalException(TerminalErrorCode.UNEXPECTED_SDK_ERROR, "Terminal is already initialized.");
        }
        // logLevel is ignored in this stub, whereas the SDK sets its logging from it.
        instance = new Terminal(context, tokenProvider, listener);
    }

    public static synchronized boolean isInitialized() {
        return instance != null;
    }

    public static synchronized Terminal getInstance() {
        if (instance == null) {
            throw new IllegalStateException("Terminal.init must be called first.");
        }
        return instance;
    }

    public ConnectionStatus getConnectionStatus() {
        return connectionStatus;
    }

    public PaymentStatus getPaymentStatus() {
        return paymentStatus;
    }

    public Reader getConnectedReader() {
        return connectedReader;
    }

    public Cancelable discoverReaders(DiscoveryConfiguration config, DiscoveryListener discoveryListener, Callback callback) {
        if (discovery != null && !discovery.isCompleted()) {
            Operation refused = new Operation(null);
            refused.finish();
            handler.post(() -> callback.onFailure(new TerminalException(TerminalErrorCode.UNEXPECTED_SDK_ERROR,
                    "Could not discover readers: another operation in progress.")));
            return refused;
        }
        Operation running = new Operation(() -> {
            endDiscovery();
            callback.onFailure(new TerminalException(TerminalErrorCode.CANCELED, "Discovery was canceled."));
        });
        discovery = running;
        setConnectionStatus(ConnectionStatus.DISCOVERING);
        handler.post(() -> {
            if (!running.isCompleted()) {
                discoveryListener.onUpdateDiscoveredReaders(findReaders(config.isSimulated()));
            }
        });
        if (config.getTimeout() > 0) {
            handler.postDelayed(() -> {
                if (running.finish()) {
                    endDiscovery();
                    callback.onSuccess();
                }
            }, config.getTimeout() * 1000L);
        }
        return running;
    }

    public void connectReader(Reader reader, ConnectionConfiguration config, ReaderCallback callback) {
        setConnectionStatus(ConnectionStatus.CONNECTING);
        // No link to the device is made, and a fetched token alone counts as connected; the SDK
        // also connects to the reader itself and can fail there.
        fetchToken(token -> {
            connectedReader = new Reader(reader.getId(), reader.getSerialNumber(), reader.getLabel(),
                    reader.getDeviceType(), new Location(config.getLocationId()));
            readerListener = config.getReaderListener();
            sessionToken = token;
            setConnectionStatus(ConnectionStatus.CONNECTED);
            setPaymentStatus(PaymentStatus.READY);
            callback.onSuccess(connectedReader);
        }, e -> {
            setConnectionStatus(connectedReader != null ? ConnectionStatus.CONNECTED : ConnectionStatus.NOT_CONNECTED);
            callback.onFailure(e);
        });
    }

    public void disconnectReader(Callback callback) {
        handler.post(() -> {
            if (connectedReader == null) {
                callback.onFailure(new TerminalException(TerminalErrorCode.NOT_CONNECTED_TO_READER, "No reader is connected."));
                return;
            }
            connectedReader = null;
            readerListener = null;
            sessionToken = null;
            setPaymentStatus(PaymentStatus.NOT_READY);
            setConnectionStatus(ConnectionStatus.NOT_CONNECTED);
            callback.onSuccess();
        });
    }

    /** The PaymentIntent id is the client secret's part before "_secret_"; the service needs a session token. */
    public void retrievePaymentIntent(String clientSecret, PaymentIntentCallback callback) {
        int at = clientSecret == null ? -1 : clientSecret.indexOf(SECRET_SEPARATOR);
        if (at <= 0) {
            handler.post(() -> callback.onFailure(new TerminalException(TerminalErrorCode.INVALID_CLIENT_SECRET,
                    "Invalid client secret: " + clientSecret)));
            return;
        }
        // Only the id is set and Stripe is never called. The SDK, by contrast, retrieves the whole
        // PaymentIntent, amount and status included, from Stripe's API.
        PaymentIntent intent = new PaymentIntent(clientSecret.substring(0, at));
        if (sessionToken != null) {
            handler.post(() -> callback.onSuccess(intent));
            return;
        }
        fetchToken(token -> {
            sessionToken = token;
            callback.onSuccess(intent);
        }, callback::onFailure);
    }

    /**
     * collectConfig and confirmConfig are ignored in this stub, whereas the SDK applies their
     * options when it collects and confirms.
     */
    public Cancelable processPaymentIntent(PaymentIntent intent, CollectPaymentIntentConfiguration collectConfig,
            ConfirmPaymentIntentConfiguration confirmConfig, PaymentIntentCallback callback) {
        Operation payment = new Operation(() -> {
            setPaymentStatus(connectedReader != null ? PaymentStatus.READY : PaymentStatus.NOT_READY);
            callback.onFailure(new TerminalException(TerminalErrorCode.CANCELED, "Payment was canceled."));
        });
        Reader reader = connectedReader;
        MobileReaderListener events = readerListener;
        // Each step first checks that the payment still runs on the reader it started on.
        Runnable approved = () -> {
            if (stillRunning(payment, reader, callback) && payment.finish()) {
                setPaymentStatus(PaymentStatus.READY);
                callback.onSuccess(intent);
            }
        };
        Runnable cardPresented = () -> {
            if (stillRunning(payment, reader, callback)) {
                setPaymentStatus(PaymentStatus.PROCESSING);
                handler.post(approved);
            }
        };
        handler.post(() -> {
            if (stillRunning(payment, reader, callback)) {
                setPaymentStatus(PaymentStatus.WAITING_FOR_INPUT);
                events.onRequestReaderInput(new ReaderInputOptions("SWIPE", "INSERT", "TAP"));
                // The simulated card always arrives after the fixed CARD_PRESENTED_AFTER_MS and is
                // always approved. The SDK waits for a customer's card and can report a decline.
                handler.postDelayed(cardPresented, CARD_PRESENTED_AFTER_MS);
            }
        });
        return payment;
    }

    /** False once the payment has ended; fails it when its reader is no longer connected. */
    private boolean stillRunning(Operation payment, Reader reader, PaymentIntentCallback callback) {
        if (payment.isCompleted()) {
            return false;
        }
        if (reader == null || connectedReader != reader) {
            payment.finish();
            callback.onFailure(new TerminalException(TerminalErrorCode.NOT_CONNECTED_TO_READER, "No reader is connected."));
            return false;
        }
        return true;
    }

    private List<Reader> findReaders(boolean simulated) {
        List<Reader> readers = new ArrayList<>();
        if (simulated) {
            readers.add(new Reader("tmr_simulated_m2", "SIMULATED-M2", "Simulated M2", DeviceType.STRIPE_M2, null));
            return readers;
        }
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        if (usbManager == null) {
            return readers;
        }
        // Every permitted USB device is listed as an M2 reader, with its device name as id. The
        // SDK lists only Stripe readers it recognizes.
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            if (usbManager.hasPermission(device)) {
                readers.add(new Reader(device.getDeviceName(), device.getSerialNumber(), device.getProductName(),
                        DeviceType.STRIPE_M2, null));
            }
        }
        return readers;
    }

    private void endDiscovery() {
        if (connectionStatus == ConnectionStatus.DISCOVERING) {
            setConnectionStatus(ConnectionStatus.NOT_CONNECTED);
        }
    }

    /** Asks the provider for a token; either step runs once, later, on the main looper. */
    private void fetchToken(Consumer<String> onToken, Consumer<TerminalException> onFailure) {
        Operation request = new Operation(null);
        tokenProvider.fetchConnectionToken(new ConnectionTokenCallback() {
            @Override
            public void onSuccess(String token) {
                handler.post(() -> {
                    if (request.finish()) {
                        onToken.accept(token);
                    }
                });
            }

            @Override
            public void onFailure(ConnectionTokenException e) {
                handler.post(() -> {
                    if (request.finish()) {
                        onFailure.accept(new TerminalException(TerminalErrorCode.CONNECTION_TOKEN_PROVIDER_ERROR,
                                "Connection token provider failed: " + e.getMessage()));
                    }
                });
            }
        });
    }

    private void setConnectionStatus(ConnectionStatus status) {
        if (connectionStatus != status) {
            connectionStatus = status;
            listener.onConnectionStatusChange(status);
        }
    }

    private void setPaymentStatus(PaymentStatus status) {
        if (paymentStatus != status) {
            paymentStatus = status;
            listener.onPaymentStatusChange(status);
        }
    }

    /** An operation that ends once: by its own result, or by cancel, which then runs onCancel. */
    private final class Operation implements Cancelable {
        private final Runnable onCancel;
        private boolean completed;

        Operation(Runnable onCancel) {
            this.onCancel = onCancel;
        }

        /** Marks the operation ended; false when it had already ended. */
        synchronized boolean finish() {
            if (completed) {
                return false;
            }
            completed = true;
            return true;
        }

        @Override
        public synchronized boolean isCompleted() {
            return completed;
        }

        @Override
        public void cancel(Callback callback) {
            handler.post(() -> {
                if (!finish()) {
                    callback.onFailure(new TerminalException(TerminalErrorCode.CANCEL_FAILED, "Nothing to cancel: already completed."));
                    return;
                }
                onCancel.run();
                callback.onSuccess();
            });
        }
    }
}
