/* Stand-in for the Stripe Terminal SDK (stubs/): the card reader and Stripe's service cannot be had here. */
package com.stripe.stripeterminal.external.models;

public final class ConfirmPaymentIntentConfiguration {
    private ConfirmPaymentIntentConfiguration() {}

    public static final class Builder {
        public ConfirmPaymentIntentConfiguration build() {
            return new ConfirmPaymentIntentConfiguration();
        }
    }
}
