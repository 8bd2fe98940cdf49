/* Stand-in for the Stripe Terminal SDK (stubs/): the card reader and Stripe's service cannot be had here. */
package com.stripe.stripeterminal.external.callable;

import com.stripe.stripeterminal.external.models.PaymentOption;

public interface PaymentMethodSelectionCallback {
    void onSuccess(PaymentOption option);

    void onFailure(Exception e);
}
