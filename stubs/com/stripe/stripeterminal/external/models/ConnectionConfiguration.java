/* Stand-in for the Stripe Terminal SDK (stubs/): the card reader and Stripe's service cannot be had here. */
package com.stripe.stripeterminal.external.models;

import com.stripe.stripeterminal.external.callable.MobileReaderListener;

/** Where a reader is connected and who hears its events. */
public abstract class ConnectionConfiguration {
    private final String locationId;
    private final MobileReaderListener readerListener;

    private ConnectionConfiguration(String locationId, MobileReaderListener readerListener) {
        this.locationId = locationId;
        this.readerListener = readerListener;
    }

    public String getLocationId() {
        return locationId;
    }

    public MobileReaderListener getReaderListener() {
        return readerListener;
    }

    /** This stand-in reports no unexpected disconnects, so it never reconnects on its own. */
    public static final class UsbConnectionConfiguration extends ConnectionConfiguration {
        public UsbConnectionConfiguration(String locationId, boolean autoReconnectOnUnexpectedDisconnect,
                MobileReaderListener readerListener) {
            super(locationId, readerListener);
        }
    }
}
