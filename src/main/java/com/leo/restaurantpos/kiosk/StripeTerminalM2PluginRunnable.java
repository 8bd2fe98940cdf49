/*
 * Holds a PluginCall, five strings and a boolean, and passes them unchanged to a static method on
 * StripeTerminalM2Plugin when run. The fields are final and set only in the constructor, so every
 * call to run forwards the same arguments.
 */
package com.leo.restaurantpos.kiosk;

import com.getcapacitor.PluginCall;

public final class StripeTerminalM2PluginRunnable implements Runnable {
    public final PluginCall call;
    public final String firstString;
    public final String secondString;
    public final boolean flag;
    public final String thirdString;
    public final String fourthString;
    public final String fifthString;
    public final StripeTerminalM2Plugin plugin;

    public StripeTerminalM2PluginRunnable(StripeTerminalM2Plugin plugin, PluginCall call, String firstString,
            String secondString, boolean flag, String thirdString, String fourthString, String fifthString) {
        this.plugin = plugin;
        this.call = call;
        this.firstString = firstString;
        this.secondString = secondString;
        this.flag = flag;
        this.thirdString = thirdString;
        this.fourthString = fourthString;
        this.fifthString = fifthString;
    }

    @Override
    public final void run() {
        // The arguments must stay in this order to match the static method's parameters. Swapping
        // two string fields would compile but pass the values to the wrong parameters.
        StripeTerminalM2Plugin.$r8$lambda$YwiQTvdUJcAGSH_UY4ifXRCH5i0(this.plugin, this.call, this.firstString, this.secondString, this.flag, this.thirdString, this.fourthString, this.fifthString);
    }
}
