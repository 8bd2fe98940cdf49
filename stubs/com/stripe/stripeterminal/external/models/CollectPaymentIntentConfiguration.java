/* Stand-in for the Stripe Terminal SDK (stubs/): the card reader and Stripe's service cannot be had here. */
package com.stripe.stripeterminal.external.models;

public final class CollectPaymentIntentConfiguration {
    private CollectPaymentIntentConfiguration() {}

    public static final class Builder {
        public CollectPaymentIntentConfiguration build() {
            return new CollectPaymentIntentConfiguration();
        }
    }
}
