/* Stand-in for the Stripe Terminal SDK (stubs/): the card reader and Stripe's service cannot be had here. */
package com.stripe.stripeterminal.external.models;

/** How to discover readers: timeout in seconds (0 runs until canceled) and whether to simulate one. */
public abstract class DiscoveryConfiguration {
    private final int timeout;
    private final boolean isSimulated;

    private DiscoveryConfiguration(int timeout, boolean isSimulated) {
        this.timeout = timeout;
        this.isSimulated = isSimulated;
    }

    public int getTimeout() {
        return timeout;
    }

    public boolean isSimulated() {
        return isSimulated;
    }

    public static final class UsbDiscoveryConfiguration extends DiscoveryConfiguration {
        public UsbDiscoveryConfiguration(int timeout, boolean isSimulated) {
            super(timeout, isSimulated);
        }
    }
}
