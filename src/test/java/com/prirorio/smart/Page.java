package com.prirorio.smart;

import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.CALLS_REAL_METHODS;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockStatic;

import android.content.pm.PackageInfo;
import android.net.Uri;
import android.webkit.WebView;

import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.WebMessageCompat;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.mockito.MockedStatic;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/**
 * Launches MainActivity as the launcher does. Stands in for the device's Chromium WebView: its
 * message channels (when {@code channels}) and its installed package, which Robolectric lacks.
 */
class Page implements AutoCloseable {
  final Map<String, WebViewCompat.WebMessageListener> listeners = new HashMap<>();
  final List<String> replies = new ArrayList<>();
  final JavaScriptReplyProxy proxy = mock(JavaScriptReplyProxy.class);
  final MockedStatic<WebViewFeature> feature = mockStatic(WebViewFeature.class);
  final MockedStatic<WebViewCompat> compat = mockStatic(WebViewCompat.class, CALLS_REAL_METHODS);
  final ActivityController<MainActivity> controller;
  final MainActivity activity;
  final WebView webView;

  Page(boolean channels) {
    PackageInfo chromium = new PackageInfo();
    chromium.packageName = "com.google.android.webview";
    chromium.versionName = "120.0.0.0";
    ShadowWebView.setCurrentWebViewPackage(chromium);
    feature.when(() -> WebViewFeature.isFeatureSupported(anyString())).thenReturn(channels);
    compat.when(() -> WebViewCompat.addWebMessageListener(any(), anyString(), any(), any()))
        .thenAnswer(call -> listeners.put(call.getArgument(1), call.getArgument(3)));
    compat.when(() -> WebViewCompat.addDocumentStartJavaScript(any(), anyString(), any())).thenReturn(null);
    doAnswer(call -> replies.add(call.getArgument(0))).when(proxy).postMessage(anyString());
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    activity = controller.get();
    webView = activity.getBridge().getWebView();
  }

  /** The page at its current address posts json on a channel, as its main frame. */
  void post(String channel, String json) {
    post(channel, json, "https://www.site-one.example");
  }

  void post(String channel, String json, String source) {
    listeners.get(channel).onPostMessage(webView, new WebMessageCompat(json), Uri.parse(source), true, proxy);
  }

  String lastReply() {
    return replies.get(replies.size() - 1);
  }

  @Override
  public void close() {
    controller.pause().stop().destroy();
    feature.close();
    compat.close();
  }
}
