/* Stand-in for the Stripe Terminal SDK (stubs/): the card reader and Stripe's service cannot be had here. */
package com.stripe.stripeterminal.external.models;

public final class Location {
    private final String id;

    public Location(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
