/*
 * Holds a PluginCall, five strings and a boolean, and passes them unchanged to a static method on
 * StripeTerminalM2Plugin when run. The fields are final and set only in the constructor, so every
 * call to run forwards the same arguments.
 */
package com.leo.restaurantpos.kiosk;

import com.getcapacitor.PluginCall;

public final class StripeTerminalM2PluginRunnable implements Runnable {
    public final PluginCall call;
    public final String paymentIntentId;
    public final String locationId;
    public final boolean isSimulated;
    public final String readerHint;
    public final String transport;
    public final String clientSecret;
    public final StripeTerminalM2Plugin plugin;

    public StripeTerminalM2PluginRunnable(StripeTerminalM2Plugin plugin, PluginCall call, String paymentIntentId,
            String locationId, boolean isSimulated, String readerHint, String transport, String clientSecret) {
        this.plugin = plugin;
        this.call = call;
        this.paymentIntentId = paymentIntentId;
        this.locationId = locationId;
        this.isSimulated = isSimulated;
        this.readerHint = readerHint;
        this.transport = transport;
        this.clientSecret = clientSecret;
    }

    @Override
    public final void run() {
        // The arguments must stay in this order to match the static method's parameters. Swapping
        // two string fields would compile but pass the values to the wrong parameters.
        StripeTerminalM2Plugin.connectReaderAndPay(this.plugin, this.call, this.paymentIntentId, this.locationId, this.isSimulated, this.readerHint, this.transport, this.clientSecret);
    }
}
