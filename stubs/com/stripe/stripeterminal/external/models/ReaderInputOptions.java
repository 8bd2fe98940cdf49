/* Stand-in for the Stripe Terminal SDK (stubs/): the card reader and Stripe's service cannot be had here. */
package com.stripe.stripeterminal.external.models;

import java.util.Arrays;
import java.util.List;

/** The ways a card can be presented to the reader while it waits for input. */
public final class ReaderInputOptions {
    private final List<String> options;

    public ReaderInputOptions(String... options) {
        this.options = Arrays.asList(options);
    }

    @Override
    public String toString() {
        return String.join(" / ", options);
    }
}
