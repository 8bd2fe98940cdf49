/* Stand-in for the Stripe Terminal SDK (stubs/): the card reader and Stripe's service cannot be had here. */
package com.stripe.stripeterminal.external.callable;

import com.stripe.stripeterminal.external.models.ConnectionStatus;
import com.stripe.stripeterminal.external.models.PaymentStatus;

public interface TerminalListener {
    void onConnectionStatusChange(ConnectionStatus status);

    void onPaymentStatusChange(PaymentStatus status);
}
