package com.prirorio.smart;

import android.content.Intent;
import android.provider.Settings;
import android.webkit.WebView;

import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.WebMessageCompat;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import org.json.JSONObject;

final class RemoteSupportController {
  static final String SCRIPT = "(function(){if(window!==window.top||!window.GHJRemoteSupportNative)return;var send=function(a,p){GHJRemoteSupportNative.postMessage(JSON.stringify(Object.assign({},p||{},{action:a})));};window.GHJRemoteSupport={version:1,status:function(){send('status');},settings:function(){send('settings');},tap:function(x,y){send('tap',{x:x,y:y});},swipe:function(x,y,toX,toY){send('swipe',{x:x,y:y,toX:toX,toY:toY});}};GHJRemoteSupportNative.onmessage=function(e){try{window.dispatchEvent(new CustomEvent('ghj-remote-support',{detail:JSON.parse(e.data)}));}catch(ignore){}};})();";

  private final MainActivity activity;
  private final WebView webView;
  private JavaScriptReplyProxy reply;
  private String origin = "";
  private boolean foreground;
  private boolean destroyed;

  RemoteSupportController(MainActivity host, WebView view) {
    activity = host;
    webView = view;
  }

  void install() {
    if (!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)
        || !WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) return;
    WebViewCompat.addWebMessageListener(webView, "GHJRemoteSupportNative", ScreenSharePolicy.ORIGINS,
        (view, message, source, isMain, proxy) -> {
          if (destroyed || !foreground
              || !ScreenSharePolicy.acceptsMessage(source.toString(), view.getUrl(), isMain)
              || message.getType() != WebMessageCompat.TYPE_STRING) return;
          try {
            String raw = message.getData();
            if (raw == null || raw.length() > 512) return;
            JSONObject data = new JSONObject(raw);
            String action = data.optString("action");
            if ("settings".equals(action)) {
              activity.startActivity(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS));
            } else if ("tap".equals(action) || "swipe".equals(action)) {
              boolean swipe = "swipe".equals(action);
              double x = data.optDouble("x", -1);
              double y = data.optDouble("y", -1);
              double toX = swipe ? data.optDouble("toX", -1) : x;
              double toY = swipe ? data.optDouble("toY", -1) : y;
              if (!fraction(x) || !fraction(y) || !fraction(toX) || !fraction(toY)) return;
              RemoteAccessibilityService.gesture(x, y, toX, toY, swipe ? 300 : 50);
            } else if (!"status".equals(action)) {
              return;
            }
            reply = proxy;
            origin = ScreenSharePolicy.origin(view.getUrl());
            status();
          } catch (Exception ignored) {}
        });
    WebViewCompat.addDocumentStartJavaScript(webView, SCRIPT, ScreenSharePolicy.ORIGINS);
  }

  /** Coordinates are fractions of the screen, 0 to 1. */
  private static boolean fraction(double value) {
    return value >= 0 && value <= 1;
  }

  private void status() {
    if (reply == null || destroyed || !origin.equals(ScreenSharePolicy.origin(webView.getUrl()))) return;
    boolean enabled = RemoteAccessibilityService.isConnected();
    try {
      reply.postMessage(new JSONObject().put("enabled", enabled)
          .put("message", enabled ? "" : "원격 지원을 받으려면 접근성 설정에서 원격 지원을 켜 주세요.").toString());
    } catch (Exception ignored) {}
  }

  void setForeground(boolean value) {
    foreground = value;
  }

  void pageStarted() {
    reply = null;
    origin = "";
  }

  void destroy() {
    destroyed = true;
    reply = null;
  }
}
