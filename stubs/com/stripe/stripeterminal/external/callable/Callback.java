/* Stand-in for the Stripe Terminal SDK (stubs/): the card reader and Stripe's service cannot be had here. */
package com.stripe.stripeterminal.external.callable;

import com.stripe.stripeterminal.external.models.TerminalException;

public interface Callback {
    void onSuccess();

    void onFailure(TerminalException e);
}
