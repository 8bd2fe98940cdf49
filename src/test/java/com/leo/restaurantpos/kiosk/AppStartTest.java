/*
 * Starts the kiosk once and checks what a start must give: the StripeTerminalM2 plugin registered
 * on the bridge, the web view pointed at the local origin, the bundled start page served by the
 * bridge's local server, and a plugin call answered through androidBridge. It prints the page and
 * the plugin state, so running this test alone shows what the app displays.
 */
package com.leo.restaurantpos.kiosk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.webkit.WebResourceRequest;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/** The app's start; the README's start command runs this test alone and it prints what the app shows. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    /**
     * A hand-made main-frame GET for the root URL, so the local server can be asked for the start
     * page directly, without the WebView fetching it.
     */
    private static final WebResourceRequest START_PAGE = new WebResourceRequest() {
        @Override public Uri getUrl() { return Uri.parse("https://localhost/"); }
        @Override public boolean isForMainFrame() { return true; }
        @Override public boolean isRedirect() { return false; }
        @Override public boolean hasGesture() { return false; }
        @Override public String getMethod() { return "GET"; }
        @Override public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
    };

    @Test
    public void startsBridgeWithPluginAndLoadsWebApp() throws IOException {
        KioskBridge kiosk = KioskBridge.start();
        assertNotNull(kiosk.activity.getBridge().getPlugin("StripeTerminalM2"));
        String url = shadowOf(kiosk.webView).getLastLoadedUrl();
        String page = new String(kiosk.activity.getBridge().getLocalServer().shouldInterceptRequest(START_PAGE)
                .getData().readAllBytes(), StandardCharsets.UTF_8);
        JSONObject state = kiosk.call("getTerminalState", "{}");
        // The greedy, dot-all pattern cuts everything from the first script tag to the last
        // closing one, keeping inline scripts out of the printout.
        System.out.println("MainActivity started; web view loading " + url + ":\n" + page.replaceAll("(?s)<script.*</script>", "")
                + "\nStripeTerminalM2.getTerminalState() -> " + state);
        // The bridge loads the origin without a trailing slash, while the intercepted request
        // above asks for the root path.
        assertEquals("https://localhost", url);
        assertTrue(page.contains("<title>Restaurant POS Kiosk</title>"));
        assertTrue(page.contains("window.Capacitor"));
        assertTrue(state.has("initialized"));
    }
}
