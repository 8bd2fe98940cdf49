/* Stand-in for the Stripe Terminal SDK (stubs/): the card reader and Stripe's service cannot be had here. */
package com.stripe.stripeterminal.external.models;

public final class PaymentIntent {
    private final String id;

    public PaymentIntent(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
