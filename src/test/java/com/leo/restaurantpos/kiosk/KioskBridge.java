package com.leo.restaurantpos.kiosk;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;
import com.stripe.stripeterminal.Terminal;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Starts MainActivity and talks to it the way the web layer does, through androidBridge. */
final class KioskBridge {
    private static final String REPLY_PREFIX = "window.Capacitor.fromNative(";

    final MainActivity activity;
    final WebView webView;
    private final MessageHandler handler;
    private int nextCallbackId = 1;

    private KioskBridge() {
        RecordingWebView.SCRIPTS.clear();
        // The Terminal stand-in is process-wide, as the SDK is; each test starts a fresh app.
        ReflectionHelpers.setStaticField(Terminal.class, "instance", null);
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "131.0.6778.135";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = activity.getBridge().getWebView();
        handler = (MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge");
        idle();
    }

    static KioskBridge start() {
        return new KioskBridge();
    }

    /** Starts the app with one M2 reader attached over USB, already permitted. */
    static KioskBridge startWithUsbReader() {
        KioskBridge kiosk = new KioskBridge();
        kiosk.attachUsb("/dev/bus/usb/001/002", "STRM2-A", "M2 counter", true);
        return kiosk;
    }

    /**
     * Posts a plugin call and returns its callback id without waiting for the reply. Options are
     * JSON written with single quotes.
     */
    String post(String methodName, String options) {
        options = options.replace('\'', '"');
        String callbackId = String.valueOf(nextCallbackId++);
        handler.postMessage("{\"callbackId\":\"" + callbackId + "\",\"pluginId\":\"StripeTerminalM2\",\"methodName\":\""
                + methodName + "\",\"options\":" + options + "}");
        return callbackId;
    }

    /** Calls a plugin method and returns the data of its reply. */
    JSONObject call(String methodName, String options) {
        return reply(post(methodName, options));
    }

    /** Runs the loopers until the reply to callbackId arrives, moving the clock on if nothing is left now. */
    JSONObject reply(String callbackId) {
        for (int i = 0; i < 200; i++) {
            idle();
            List<JSONObject> replies = replies(callbackId);
            if (!replies.isEmpty()) {
                return replies.get(0).optJSONObject("data");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        }
        throw new AssertionError("No reply to call " + callbackId);
    }

    /** Registers a listener for a plugin event; its events are then read with events(). */
    String listen(String eventName) {
        String callbackId = post("addListener", "{\"eventName\":\"" + eventName + "\"}");
        idle();
        return callbackId;
    }

    /** The data of every event that reached the listener registered as callbackId. */
    List<JSONObject> events(String listenerId) {
        idle();
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject reply : replies(listenerId)) {
            out.add(reply.optJSONObject("data"));
        }
        return out;
    }

    /** Attaches a USB device, as Android lists it, with or without the app's permission. */
    UsbDevice attachUsb(String name, String serial, String product, boolean permitted) {
        UsbDevice device = new UsbDevice.Builder(name, 0x2341, 0x0042, 0, 0, 0, "Stripe", product, "1.0",
                new UsbConfiguration[0], serial, false, false, false, false, false).build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return serial;
                    }
                });
        shadowOf(usbManager()).addOrUpdateUsbDevice(device, permitted);
        return device;
    }

    /** Answers the system USB dialog for a device, as the person at the kiosk does. */
    void answerUsbDialog(UsbDevice device, boolean allow) {
        if (allow) {
            shadowOf(usbManager()).addOrUpdateUsbDevice(device, true);
        }
        sendUsbPermissionResult(device, allow);
    }

    /** Delivers the system's USB permission result for a device, leaving the device list as it is. */
    void sendUsbPermissionResult(UsbDevice device, boolean granted) {
        activity.sendBroadcast(new Intent("com.leo.restaurantpos.kiosk.action.USB_PERMISSION")
                .setPackage(activity.getPackageName())
                .putExtra(UsbManager.EXTRA_DEVICE, device)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted));
        idle();
    }

    UsbManager usbManager() {
        return (UsbManager) activity.getApplicationContext().getSystemService(Context.USB_SERVICE);
    }

    /** Lets the plugin thread take the posted calls, leaving the main looper's steps waiting. */
    void idlePluginThread() {
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper != Looper.getMainLooper()) {
                shadowOf(looper).idle();
            }
        }
    }

    void idle() {
        for (int round = 0; round < 3; round++) {
            idlePluginThread();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    StripeTerminalM2Plugin plugin() {
        return (StripeTerminalM2Plugin) activity.getBridge().getPlugin("StripeTerminalM2").getInstance();
    }

    static List<String> phases(List<JSONObject> hints) {
        List<String> out = new ArrayList<>();
        for (JSONObject hint : hints) {
            out.add(hint.optString("phase"));
        }
        return out;
    }

    void advance(Duration duration) {
        idle();
        shadowOf(Looper.getMainLooper()).idleFor(duration);
        idle();
    }

    private static List<JSONObject> replies(String callbackId) {
        List<JSONObject> out = new ArrayList<>();
        for (String script : RecordingWebView.SCRIPTS) {
            if (!script.startsWith(REPLY_PREFIX)) {
                continue;
            }
            try {
                JSONObject reply = new JSONObject(script.substring(REPLY_PREFIX.length(), script.length() - 1));
                if (callbackId.equals(reply.optString("callbackId"))) {
                    out.add(reply);
                }
            } catch (JSONException e) {
                throw new AssertionError(script, e);
            }
        }
        return out;
    }
}
