/* Stand-in for the Stripe Terminal SDK (stubs/): the card reader and Stripe's service cannot be had here. */
package com.stripe.stripeterminal.external.callable;

/** A running reader operation that can be stopped; its callback then fails with CANCELED. */
public interface Cancelable {
    boolean isCompleted();

    void cancel(Callback callback);
}
