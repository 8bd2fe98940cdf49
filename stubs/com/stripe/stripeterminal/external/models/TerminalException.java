/* Stand-in for the Stripe Terminal SDK (stubs/): the card reader and Stripe's service cannot be had here. */
package com.stripe.stripeterminal.external.models;

public class TerminalException extends Exception {
    private final TerminalErrorCode errorCode;

    public TerminalException(TerminalErrorCode errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public TerminalErrorCode getErrorCode() {
        return errorCode;
    }
}
