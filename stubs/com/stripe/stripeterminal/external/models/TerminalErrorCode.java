/* Stand-in for the Stripe Terminal SDK (stubs/): the card reader and Stripe's service cannot be had here. */
package com.stripe.stripeterminal.external.models;

public enum TerminalErrorCode {
    CANCELED,
    CANCELED_DUE_TO_INTEGRATION_ERROR,
    UNEXPECTED_SDK_ERROR,
    CANCEL_FAILED,
    CONNECTION_TOKEN_PROVIDER_ERROR,
    INVALID_CLIENT_SECRET,
    NOT_CONNECTED_TO_READER
}
