/*
 * Covers the plugin's device-access calls as the web layer makes them: USB status with its
 * per-device permission prompt, the location permission round trip through the activity's
 * permission request, the two settings shortcuts, and location granted by device-owner policy.
 * Each test starts a fresh app through KioskBridge and answers system dialogs by hand.
 */
package com.leo.restaurantpos.kiosk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbDevice;
import android.provider.Settings;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class DeviceAccessTest {
    @Test
    public void usbStatusCountsDevicesAndRequestPromptsThoseWithoutPermission() {
        // startWithUsbReader attaches one permitted reader, so adding an unpermitted printer gives
        // the mix of two connected and one permitted that is checked below.
        KioskBridge kiosk = KioskBridge.startWithUsbReader();
        UsbDevice printer = kiosk.attachUsb("/dev/bus/usb/001/005", "PRN-1", "Receipt printer", false);
        JSONObject status = kiosk.call("getUsbAccessStatus", "{}");
        assertTrue(status.optBoolean("hasUsbHostFeature"));
        assertEquals(2, status.optInt("connectedCount"));
        assertEquals(1, status.optInt("permittedCount"));
        assertTrue(status.optBoolean("needsPermission"));
        JSONArray devices = status.optJSONArray("devices");
        // Counts the per-device flags as well, so the device list must agree with permittedCount
        // and not only with the totals.
        int withPermission = 0;
        for (int i = 0; i < devices.length(); i++) {
            withPermission += devices.optJSONObject(i).optBoolean("hasPermission") ? 1 : 0;
        }
        assertEquals(1, withPermission);

        String prompts = kiosk.listen("usbPermissionRequested");
        // Posted rather than called, because the reply only comes once the USB dialog is answered;
        // idle lets the plugin make its request.
        String request = kiosk.post("requestUsbAccess", "{}");
        kiosk.idle();
        // Exactly one prompt: the reader already has permission, so only the printer is asked
        // about.
        assertEquals(1, kiosk.events(prompts).size());
        // Grants permission in the USB manager, then broadcasts the result, after which the
        // pending request resolves with both devices permitted.
        kiosk.answerUsbDialog(printer, true);
        JSONObject granted = kiosk.reply(request);
        assertTrue(granted.optBoolean("granted"));
        assertEquals(2, granted.optInt("connectedCount"));
        assertEquals(2, granted.optInt("permittedCount"));
    }

    @Test
    public void locationPermissionIsReportedAndRequestedThroughCapacitor() {
        KioskBridge kiosk = KioskBridge.start();
        JSONObject before = kiosk.call("getLocationServicesEnabled", "{}");
        assertTrue(before.has("enabled"));
        // A fresh Robolectric app holds no runtime permissions, so permissionGranted starts false.
        assertFalse(before.optBoolean("permissionGranted"));

        String request = kiosk.post("requestLocationPermission", "{}");
        kiosk.idle();
        ShadowActivity.PermissionsRequest asked = shadowOf(kiosk.activity).getLastRequestedPermission();
        assertArrayEquals(new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, asked.requestedPermissions);
        // The permission is granted in the shadow application before the result is delivered, so
        // any check made while handling the result finds it held.
        shadowOf(kiosk.activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        kiosk.activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        JSONObject result = kiosk.reply(request);
        assertTrue(result.optBoolean("granted"));
        assertFalse(result.optBoolean("alreadyGranted"));

        // With fine location already held, the call resolves without a dialog, so call() is enough
        // here.
        assertTrue(kiosk.call("requestLocationPermission", "{}").optBoolean("alreadyGranted"));
        JSONObject after = kiosk.call("getLocationServicesEnabled", "{}");
        assertTrue(after.optBoolean("permissionFineGranted"));
        // Only fine location was granted to the shadow, so coarse is expected to stay false.
        assertFalse(after.optBoolean("permissionCoarseGranted"));
    }

    @Test
    public void settingsShortcutsStartTheSettingsActivities() {
        KioskBridge kiosk = KioskBridge.start();
        kiosk.call("openAppSettings", "{}");
        Intent appSettings = shadowOf(kiosk.activity.getApplication()).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, appSettings.getAction());
        // The data URI carries the application id, kioskv3, which differs from the Java package of
        // these classes.
        assertEquals("package:com.leo.restaurantpos.kioskv3", appSettings.getDataString());
        kiosk.call("openLocationSettings", "{}");
        Intent locationSettings = shadowOf(kiosk.activity.getApplication()).getNextStartedActivity();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, locationSettings.getAction());
    }

    @Test
    public void deviceOwnerGrantsLocationByPolicyThroughItsAdminReceiver() {
        KioskBridge kiosk = KioskBridge.startWithUsbReader();
        Context app = kiosk.activity.getApplicationContext();
        DevicePolicyManager dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
        ComponentName admin = new ComponentName(app, KioskDeviceAdminReceiver.class);
        // Making the admin receiver device owner is what lets the plugin grant location by policy;
        // the simulated pay only triggers it, and its result is not checked.
        shadowOf(dpm).setDeviceOwner(admin);
        kiosk.call("pay", "{'connectionToken':'pst_1','clientSecret':'pi_1_secret_a','locationId':'tml_1','simulated':true}");
        String pkg = app.getPackageName();
        // Both fine and coarse location are expected to be granted for this app's package, with
        // the receiver as admin.
        assertEquals(DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED,
                dpm.getPermissionGrantState(admin, pkg, Manifest.permission.ACCESS_FINE_LOCATION));
        assertEquals(DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED,
                dpm.getPermissionGrantState(admin, pkg, Manifest.permission.ACCESS_COARSE_LOCATION));
    }
}
