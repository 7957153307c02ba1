/*
 * Connects a page-side screen-share API to a native capture service through a web message channel.
 * install() injects a document-start script that exposes request and stop calls, and those calls
 * post JSON commands to the listener here. The listener checks each command, records the session,
 * reply proxy and page origin, then opens the system capture consent screen. The consent result
 * starts the foreground service, whose callbacks are moved onto the UI thread and sent back as
 * typed events. Each outgoing event passes through emit(), which drops it unless the session id
 * and the current page origin still match what was recorded at request time.
 */
package com.prirorio.smart;

import android.app.Activity;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;
import android.webkit.WebView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;
import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.WebMessageCompat;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

final class ScreenShareController implements ScreenShareService.Listener {
  // Injected at document start: wraps the native bridge and relays screen share events to page callbacks.
  private static final String SCRIPT = "(function(){if(window!==window.top)return;var native=window.AndroidDeviceBridge,active='';"
    + "if(!native||!window.GHJScreenShare)return;var bridge={};['openExternalBrowser','getMobileDataUsage','openDataUsageSettings','launchApp','connectHanwhaWifi','openWifiSettings','isNative'].forEach(function(k){bridge[k]=function(){return native[k].apply(native,arguments);};});"
    + "bridge.getScreenShareVersion=function(){return 2;};"
    + "bridge.requestScreenShare=function(id){if(active)return;active=String(id||'');GHJScreenShare.postMessage(JSON.stringify({action:'request',sessionId:active}));};"
    + "bridge.stopScreenShare=function(){GHJScreenShare.postMessage(JSON.stringify({action:'stop',sessionId:active}));active='';};"
    + "GHJScreenShare.onmessage=function(e){try{var d=JSON.parse(e.data);if(d.sessionId!==active)return;var names={granted:'onNativeMediaProjectionGranted',denied:'onNativeMediaProjectionDenied',stopped:'onNativeScreenShareStopped',error:'onNativeScreenShareError',frame:'onNativeScreenFrame'};var fn=window[names[d.type]];if(typeof fn==='function'){if(d.type==='frame'||d.type==='error')fn(d.value,d.sessionId);else fn(d.sessionId);}if((d.type==='stopped'||d.type==='denied'||d.type==='error')&&active===d.sessionId)active='';}catch(ignore){}};"
    + "window.AndroidBridge=bridge;})();";
  private final MainActivity activity;
  private final WebView webView;
  // Drops incoming frames while a previous one is still waiting for the UI thread.
  private final AtomicBoolean framePending = new AtomicBoolean(false);
  private final ActivityResultLauncher<Intent> consentLauncher;
  private JavaScriptReplyProxy reply;
  /**
   * The active session id, where empty means none; awaitingSession is set only while the consent
   * screen is open for an id, and grantedSession is the id that has already received its single
   * granted event.
   */
  private String session = "";
  private String pageOrigin = "";
  private String awaitingSession = "";
  private String grantedSession = "";
  private boolean consentPending;
  private boolean foreground;
  private boolean destroyed;
  ScreenShareController(MainActivity activity, WebView webView) {
    this.activity = activity;
    this.webView = webView;
    // The launcher is registered in the constructor, so the controller must be built before the
    // activity reaches STARTED, as androidx requires.
    consentLauncher = activity.registerForActivityResult(
      new ActivityResultContracts.StartActivityForResult(), result -> {
        consentPending = false;
        String requested = awaitingSession;
        awaitingSession = "";
        // consentPending is reset first so that a later request is not blocked. The result is then
        // discarded if the controller was destroyed, stop() cleared awaitingSession, a newer
        // session replaced this one, or the page now has a different origin.
        if (destroyed || requested.isEmpty() || !requested.equals(session)
            || !pageOrigin.equals(ScreenSharePolicy.origin(webView.getUrl()))) return;
        if (result.getResultCode() != Activity.RESULT_OK || result.getData() == null) {
          emit("denied", "", requested);
          session = "";
          return;
        }
        try {
          // The listener is set before the service starts so that the first frame callback reaches
          // this controller.
          ScreenShareService.setListener(this);
          Intent service = new Intent(activity, ScreenShareService.class)
            .putExtra("session", requested).putExtra("resultCode", result.getResultCode())
            .putExtra("resultData", result.getData());
          ContextCompat.startForegroundService(activity, service);
        } catch (Exception e) {
          // The error is emitted before stop(), because stop() clears session and emit() requires
          // the id to equal session.
          emit("error", "화면공유 서비스를 시작하지 못했습니다. 앱으로 돌아와 다시 시도해 주세요.", requested);
          stop();
        }
      });
  }
  boolean install() {
    if (!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)
        || !WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) return false;
    WebViewCompat.addWebMessageListener(webView, "GHJScreenShare", ScreenSharePolicy.ORIGINS, (view, message, sourceOrigin, isMainFrame, proxy) -> {
      // The listener is already limited to ORIGINS; acceptsMessage also requires the main frame
      // and a source origin equal to the current page's origin.
      if (destroyed || !ScreenSharePolicy.acceptsMessage(sourceOrigin.toString(), view.getUrl(), isMainFrame)
          || message.getType() != WebMessageCompat.TYPE_STRING) return;
      try {
        String data = message.getData();
        // Payloads over 512 characters are ignored before JSON parsing.
        if (data == null || data.length() > 512) return;
        JSONObject command = new JSONObject(data);
        String action = command.optString("action");
        if ("stop".equals(action)) {
          // A stop is honored only if it names the current session.
          if (!session.isEmpty() && session.equals(command.optString("sessionId"))) stop();
          return;
        }
        if (!"request".equals(action)) return;
        String id = command.optString("sessionId");
        if (!ScreenSharePolicy.validSession(id)) return;
        if (!session.isEmpty() || consentPending) {
          // This replies through the sender's own proxy with post(), because emit() would check
          // against the session that is already running.
          post(proxy, "error", "이전 화면공유 허용창을 닫거나 공유를 종료한 뒤 다시 시작해 주세요.", id);
          return;
        }
        reply = proxy;
        pageOrigin = ScreenSharePolicy.origin(view.getUrl());
        session = id;
        grantedSession = "";
        if (!foreground) {
          // session was assigned just above so this error passes the check in emit(); it is then
          // cleared so the page can retry.
          emit("error", "앱 화면으로 돌아온 뒤 화면공유를 시작해 주세요.", id);
          session = "";
          return;
        }
        consentPending = true;
        awaitingSession = id;
        MediaProjectionManager manager = activity.getSystemService(MediaProjectionManager.class);
        consentLauncher.launch(manager.createScreenCaptureIntent());
      } catch (Exception e) {
        emit("error", "화면공유 허용창을 열지 못했습니다. 다시 시도해 주세요.", session);
        consentPending = false;
        stop();
      }
    });
    WebViewCompat.addDocumentStartJavaScript(webView, SCRIPT, ScreenSharePolicy.ORIGINS);
    return true;
  }
  void setForeground(boolean value) { foreground = value; }
  /**
   * Navigation stops any share and forgets the proxy and origin, so late events cannot reach the
   * new page.
   */
  void pageStarted() { stop(); reply = null; pageOrigin = ""; }
  void stop() {
    String previous = session;
    awaitingSession = "";
    activity.stopService(new Intent(activity, ScreenShareService.class));
    // The stopped event is sent before session is cleared, since emit() checks against it.
    if (!previous.isEmpty()) emit("stopped", "", previous);
    session = "";
  }
  /**
   * stop() runs before destroyed is set so that its stopped event can still be delivered.
   */
  void destroy() { stop(); destroyed = true; reply = null; ScreenShareService.clearListener(this); consentLauncher.unregister(); }
  private void emit(String type, String value, String id) {
    if (destroyed || reply == null || !id.equals(session)
        || !pageOrigin.equals(ScreenSharePolicy.origin(webView.getUrl()))) return;
    post(reply, type, value, id);
  }
  /**
   * Failures from building the JSON or posting it are swallowed.
   */
  private static void post(JavaScriptReplyProxy target, String type, String value, String id) {
    try {
      JSONObject event = new JSONObject().put("type", type).put("sessionId", id).put("value", value);
      target.postMessage(event.toString());
    } catch (Exception ignore) { }
  }
  @Override
  public void onFrame(String id, String base64, boolean first) {
    // While one frame is still queued for the UI thread, any new frame is dropped. The finally
    // block clears the flag even if emit throws, so later frames are accepted again.
    if (!framePending.compareAndSet(false, true)) return;
    activity.runOnUiThread(() -> {
      try {
        if (!id.equals(session) || destroyed) return;
        if (!id.equals(grantedSession)) { emit("granted", "", id); grantedSession = id; }
        emit("frame", base64, id);
      } finally { framePending.set(false); }
    });
  }
  @Override
  public void onStopped(String id) {
    // session is cleared only if it matches, so a late stop from an older session cannot end a
    // newer one.
    activity.runOnUiThread(() -> { emit("stopped", "", id); if (id.equals(session)) session = ""; });
  }
  @Override
  public void onError(String id, String message) { activity.runOnUiThread(() -> emit("error", message, id)); }
}
