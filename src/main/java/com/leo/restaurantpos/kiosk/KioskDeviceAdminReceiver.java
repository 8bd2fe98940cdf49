/*
 * Device admin component of the kiosk. When the app is device owner, StripeTerminalM2Plugin names
 * it as the admin in DevicePolicyManager.setPermissionGrantState to grant location by policy.
 */
package com.leo.restaurantpos.kiosk;

import android.app.admin.DeviceAdminReceiver;

public class KioskDeviceAdminReceiver extends DeviceAdminReceiver {
}
