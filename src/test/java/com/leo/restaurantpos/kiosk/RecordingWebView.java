/*
 * Robolectric shadow of WebView; it takes effect only in tests that register it in their
 * Robolectric shadows configuration.
 */
package com.leo.restaurantpos.kiosk;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Keeps every script that the bridge evaluates, where ShadowWebView keeps only the last one. */
@Implements(WebView.class)
public class RecordingWebView extends ShadowWebView {
    /**
     * Static, so scripts from every WebView and every test collect here until a caller clears the
     * list. The copy-on-write list allows adds from another thread while a test reads.
     */
    static final List<String> SCRIPTS = new CopyOnWriteArrayList<>();

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        SCRIPTS.add(script);
        // The parent call keeps ShadowWebView's own record of the last script and its callback.
        super.evaluateJavascript(script, callback);
    }
}
