/*
 * The kiosk app's start: a Capacitor BridgeActivity that hosts the web kiosk and registers the
 * StripeTerminalM2 plugin before the bridge is created.
 */
package com.leo.restaurantpos.kiosk;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        registerPlugin(StripeTerminalM2Plugin.class);
        super.onCreate(savedInstanceState);
    }
}
