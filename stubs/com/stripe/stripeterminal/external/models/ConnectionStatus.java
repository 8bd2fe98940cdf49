/* Stand-in for the Stripe Terminal SDK (stubs/): the card reader and Stripe's service cannot be had here. */
package com.stripe.stripeterminal.external.models;

public enum ConnectionStatus {
    NOT_CONNECTED, DISCOVERING, CONNECTING, CONNECTED
}
