/* Stand-in for the Stripe Terminal SDK (stubs/): the card reader and Stripe's service cannot be had here. */
package com.stripe.stripeterminal.external.callable;

import com.stripe.stripeterminal.external.models.Reader;

import java.util.List;

public interface DiscoveryListener {
    void onUpdateDiscoveredReaders(List<Reader> readers);
}
