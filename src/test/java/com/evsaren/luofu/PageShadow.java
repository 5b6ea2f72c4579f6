/*
 * WebViews in tests use this shadow to record each evaluateJavascript call.
 */
package com.evsaren.luofu;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

/** Robolectric's WebView keeps only the last script; this one keeps them all, in order. */
@Implements(WebView.class)
public class PageShadow extends ShadowWebView {
    /**
     * The two lists grow together on each call, so a callback shares its index with its script.
     */
    final List<String> scripts = new ArrayList<>();
    final List<ValueCallback<String>> callbacks = new ArrayList<>();

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        // The base call keeps the inherited last-script behaviour, and the lists add the full
        // history.
        super.evaluateJavascript(script, callback);
        scripts.add(script);
        callbacks.add(callback);
    }
}
