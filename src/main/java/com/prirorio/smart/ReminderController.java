/*
 * Connects the page's reminder UI to native scheduled notifications. install() injects SCRIPT at
 * document start for the allowed origins, giving the top frame a GHJReminders object whose calls
 * post JSON with an action field to a native message listener, and turning native replies into
 * ghj-reminders DOM events. The listener validates each message, stores the schedule in
 * ReminderReceiver's preferences, asks ReminderReceiver to schedule, cancel or show notifications,
 * and answers through status(). The reply proxy and origin are captured per message and cleared on
 * page start, so answers only reach the page that asked.
 */
package com.prirorio.smart;

import android.Manifest;
import android.app.AlertDialog;
import android.os.Build;
import android.webkit.WebView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.app.NotificationManagerCompat;
import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.WebMessageCompat;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;

final class ReminderController {
  /**
   * Returns early in subframes and when the native listener object is missing, so only top frames
   * of listed origins get GHJReminders; replies that fail to parse are dropped silently.
   */
  static final String SCRIPT = "(function(){if(window!==window.top||!window.GHJReminderNative)return;var send=function(a,p){GHJReminderNative.postMessage(JSON.stringify(Object.assign({},p||{},{action:a})));};window.GHJReminders={version:1,status:function(){send('status');},sync:function(p){send('sync',p);},enable:function(){send('enable');},disable:function(){send('disable');},clear:function(){send('clear');},test:function(){send('test');}};GHJReminderNative.onmessage=function(e){try{window.dispatchEvent(new CustomEvent('ghj-reminders',{detail:JSON.parse(e.data)}));}catch(ignore){}};})();";

  private final MainActivity activity;
  private final WebView webView;
  /**
   * Registered in the constructor because AndroidX result launchers must be registered before the
   * activity starts; the callback stores the grant as the enabled flag, reschedules and reports.
   */
  private final ActivityResultLauncher<String> permission;
  /**
   * reply and origin describe the most recent accepted message; status() answers only while the
   * WebView still shows that origin.
   */
  private JavaScriptReplyProxy reply;
  private String origin = "";
  private boolean foreground;
  private boolean destroyed;

  ReminderController(MainActivity host, WebView view) {
    activity = host;
    webView = view;
    permission = host.registerForActivityResult(new ActivityResultContracts.RequestPermission(), granted -> {
      ReminderReceiver.prefs(host).edit().putBoolean("enabled", granted).apply();
      ReminderReceiver.schedule(host);
      status(granted ? "기기 알림을 켰습니다." : "알림 권한이 허용되지 않았습니다. 태블릿 설정에서 변경할 수 있어요.");
    });
  }

  /**
   * Without both WebView features nothing is installed and the page gets no GHJReminders object.
   */
  void install() {
    if (!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)
        || !WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) return;
    WebViewCompat.addWebMessageListener(webView, "GHJReminderNative", ScreenSharePolicy.ORIGINS,
        (view, message, source, isMain, proxy) -> {
          // Drops messages while in the background, after destroy, when ScreenSharePolicy rejects
          // the sending frame, or when the payload is not a string.
          if (destroyed || !foreground
              || !ScreenSharePolicy.acceptsMessage(source.toString(), view.getUrl(), isMain)
              || message.getType() != WebMessageCompat.TYPE_STRING) return;
          try {
            String raw = message.getData();
            // Payloads over 50000 characters are refused before parsing.
            if (raw == null || raw.length() > 50000) return;
            JSONObject data = new JSONObject(raw);
            reply = proxy;
            origin = ScreenSharePolicy.origin(view.getUrl());
            String action = data.optString("action");
            if ("status".equals(action)) {
              status("");
            } else if ("sync".equals(action)) {
              JSONArray days = data.optJSONArray("days");
              String time = data.optString("time");
              // The time is checked once against a fixed date, so a bad time rejects the whole
              // sync before any day is read; more than 400 days is also rejected.
              if (days == null || days.length() > 400
                  || ReminderSchedulePolicy.timestamp("2026-01-01", time) < 0) return;
              JSONArray safe = new JSONArray();
              HashSet<String> dates = new HashSet<>();
              for (int i = 0; i < days.length(); i += 1) {
                JSONObject day = days.getJSONObject(i);
                String date = day.optString("date");
                int count = day.optInt("count");
                // A single bad date, invalid count or repeated date, e.g. two entries for the same
                // date, aborts the sync with nothing stored. Only date and count are copied, so
                // extra fields never reach preferences.
                if (ReminderSchedulePolicy.timestamp(date, time) < 0
                    || !ReminderSchedulePolicy.validCount(count) || !dates.add(date)) return;
                safe.put(new JSONObject().put("date", date).put("count", count));
              }
              ReminderReceiver.prefs(activity).edit().putString("time", time).putString("days", safe.toString()).apply();
              ReminderReceiver.schedule(activity);
              status("");
            } else if ("clear".equals(action)) {
              // Wipes every stored value, the enabled flag included, then cancels the pending
              // schedule and the notification with id 8158.
              ReminderReceiver.prefs(activity).edit().clear().apply();
              ReminderReceiver.cancel(activity);
              NotificationManagerCompat.from(activity).cancel(8158);
              status("");
            } else if ("disable".equals(action)) {
              ReminderReceiver.prefs(activity).edit().putBoolean("enabled", false).apply();
              ReminderReceiver.cancel(activity);
              status("기기 알림을 껐습니다.");
            } else if ("test".equals(action)) {
              // A test notification is shown only when reminders are enabled; otherwise no reply
              // is sent.
              if (ReminderReceiver.prefs(activity).getBoolean("enabled", false)) {
                ReminderReceiver.show(activity, 1, true);
                status("알림창에서 테스트 알림을 확인해 주세요.");
              }
            } else if ("enable".equals(action)) {
              // Enabling needs user confirmation, and the positive button checks foreground and
              // origin again because the page may have navigated while the dialog was open.
              new AlertDialog.Builder(activity)
                  .setTitle("고객 일정 알림 켜기")
                  .setMessage("앱을 닫아도 예약한 고객 일정을 알려드립니다. 알림에는 고객 이름이나 보험 내용을 표시하지 않습니다.")
                  .setNegativeButton("취소", (d, which) -> status("알림 설정을 취소했습니다."))
                  .setPositiveButton("알림 허용", (d, which) -> {
                    if (!foreground || !origin.equals(ScreenSharePolicy.origin(webView.getUrl()))) return;
                    ReminderReceiver.channel(activity);
                    // From Android 13, if notifications are off, POST_NOTIFICATIONS is requested
                    // and the launcher callback completes the enable; otherwise enabled is set
                    // straight away.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                        && !NotificationManagerCompat.from(activity).areNotificationsEnabled()) {
                      permission.launch(Manifest.permission.POST_NOTIFICATIONS);
                    } else {
                      ReminderReceiver.prefs(activity).edit().putBoolean("enabled", true).apply();
                      ReminderReceiver.schedule(activity);
                      status("기기 알림을 켰습니다.");
                    }
                  })
                  .show();
            }
          } catch (Exception exception) {
            // Any parse or storage error reports a failure message to the page instead of a
            // partial result.
            status("알림 일정을 저장하지 못했습니다. 앱을 다시 열어 주세요.");
          }
        });
    WebViewCompat.addDocumentStartJavaScript(webView, SCRIPT, ScreenSharePolicy.ORIGINS);
  }

  /**
   * Sends the enabled flag, the system notification permission, the number of stored days and the
   * message; an empty message is a plain state refresh.
   */
  private void status(String message) {
    if (reply == null || destroyed || !origin.equals(ScreenSharePolicy.origin(webView.getUrl()))) return;
    try {
      reply.postMessage(new JSONObject()
          .put("enabled", ReminderReceiver.prefs(activity).getBoolean("enabled", false))
          .put("permission", NotificationManagerCompat.from(activity).areNotificationsEnabled())
          .put("count", new JSONArray(ReminderReceiver.prefs(activity).getString("days", "[]")).length())
          .put("message", message).toString());
    } catch (Exception ignored) {}
  }

  /**
   * Each return to the foreground reschedules from the stored preferences.
   */
  void setForeground(boolean value) {
    foreground = value;
    if (value) ReminderReceiver.schedule(activity);
  }

  /**
   * Clearing the proxy on navigation keeps later replies, such as a late permission result, from
   * reaching the new page.
   */
  void pageStarted() {
    reply = null;
    origin = "";
  }

  /**
   * Unregisters the permission launcher; destroyed also makes the message listener and status() do
   * nothing from then on.
   */
  void destroy() {
    destroyed = true;
    permission.unregister();
    reply = null;
  }
}
