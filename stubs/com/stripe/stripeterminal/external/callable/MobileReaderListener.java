/* Stand-in for the Stripe Terminal SDK (stubs/): the card reader and Stripe's service cannot be had here. */
package com.stripe.stripeterminal.external.callable;

import com.stripe.stripeterminal.external.models.BatteryStatus;
import com.stripe.stripeterminal.external.models.DisconnectReason;
import com.stripe.stripeterminal.external.models.PaymentIntent;
import com.stripe.stripeterminal.external.models.PaymentOption;
import com.stripe.stripeterminal.external.models.QrCodeDisplayData;
import com.stripe.stripeterminal.external.models.Reader;
import com.stripe.stripeterminal.external.models.ReaderDisplayMessage;
import com.stripe.stripeterminal.external.models.ReaderEvent;
import com.stripe.stripeterminal.external.models.ReaderInputOptions;
import com.stripe.stripeterminal.external.models.ReaderSoftwareUpdate;
import com.stripe.stripeterminal.external.models.TerminalException;

import java.util.List;

/** Events of a connected reader; this stand-in reports onRequestReaderInput when it waits for a card. */
public interface MobileReaderListener {
    void onReportAvailableUpdate(ReaderSoftwareUpdate update);

    void onStartInstallingUpdate(ReaderSoftwareUpdate update, Cancelable cancelable);

    void onReportReaderSoftwareUpdateProgress(float progress);

    void onFinishInstallingUpdate(ReaderSoftwareUpdate update, TerminalException e);

    void onRequestReaderInput(ReaderInputOptions options);

    void onRequestReaderDisplayMessage(ReaderDisplayMessage message);

    void onReportReaderEvent(ReaderEvent event);

    void onReportLowBatteryWarning();

    void onBatteryLevelUpdate(float batteryLevel, BatteryStatus batteryStatus, boolean isCharging);

    void onReaderReconnectStarted(Reader reader, Cancelable cancelReconnect, DisconnectReason reason);

    void onReaderReconnectSucceeded(Reader reader);

    void onReaderReconnectFailed(Reader reader);

    /**
     * The stub Terminal calls no method here but onRequestReaderInput, so disconnect, battery and
     * update events never arrive. The SDK sends these as the reader reports them.
     */
    void onDisconnect(DisconnectReason reason);

    void onPaymentMethodSelectionRequired(PaymentIntent paymentIntent, List<? extends PaymentOption> availablePaymentOptions,
            PaymentMethodSelectionCallback callback);

    void onQrCodeDisplayRequired(PaymentIntent paymentIntent, QrCodeDisplayData qrData, QrCodeDisplayCallback callback);
}
