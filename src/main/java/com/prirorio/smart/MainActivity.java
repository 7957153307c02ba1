/*
 * Hosts the Capacitor WebView and wires native features into it. load() builds the screen-share,
 * remote-support and reminder controllers on the WebView before the bridge loads, then hooks page
 * starts so pageOrigin is refreshed and every controller drops its per-page state. The lifecycle
 * callbacks pass foreground state and teardown to the same three controllers. The nested
 * AndroidTrafficBridge is the object page scripts call: it reports mobile data totals, opens
 * settings screens and the browser, launches an app and registers an enterprise Wi-Fi network, and
 * openExternalBrowser, launchApp and the Wi-Fi call first require a non-empty pageOrigin. The back
 * button prefers in-page navigation over leaving the activity.
 */
package com.prirorio.smart;

import android.content.Intent;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.WebViewListener;

import java.util.Calendar;

public class MainActivity extends BridgeActivity {

  /**
   * Each controller stays null when load() finds no WebView, which is why every lifecycle callback
   * null-checks all three.
   */
  private ScreenShareController screenShare;
  private RemoteSupportController remoteSupport;
  private ReminderController reminders;
  // Origin of the page in the WebView when it is one of ScreenSharePolicy.ORIGINS, else "": the
  // bridge, called off the UI thread, opens, launches and connects only for such a page.
  private volatile String pageOrigin = "";

  /**
   * Controllers are created and installed before super.load(), so their listeners and scripts are
   * on the WebView before the bridge's own setup runs.
   */
  @Override
  protected void load() {
    WebView webView = findViewById(com.getcapacitor.android.R.id.webview);
    if (webView != null) {
      screenShare = new ScreenShareController(this, webView);
      remoteSupport = new RemoteSupportController(this, webView);
      remoteSupport.install();
      reminders = new ReminderController(this, webView);
      reminders.install();
      // The bridge object is the same either way; only its JavaScript name changes, so pages find
      // it as AndroidDeviceBridge when screen sharing installed and as AndroidBridge otherwise.
      if (screenShare.install()) {
        webView.addJavascriptInterface(new AndroidTrafficBridge(), "AndroidDeviceBridge");
      } else {
        webView.addJavascriptInterface(new AndroidTrafficBridge(), "AndroidBridge");
      }
    }
    super.load();
    // The listener needs the bridge created by super.load(), so it is attached only afterwards;
    // with no bridge, page starts reset nothing.
    if (getBridge() != null) {
      getBridge().addWebViewListener(new WebViewListener() {
        @Override
        public void onPageStarted(WebView view) {
          // Updated before the controllers clear their own state, so a bridge call made during the
          // new page never sees the previous page's origin.
          pageOrigin = ScreenSharePolicy.origin(view.getUrl());
          if (screenShare != null) screenShare.pageStarted();
          if (remoteSupport != null) remoteSupport.pageStarted();
          if (reminders != null) reminders.pageStarted();
        }
      });
    }
  }

  /**
   * super runs first, then each controller is marked visible; ReminderController also reschedules
   * reminders at this point.
   */
  @Override
  public void onResume() {
    super.onResume();
    if (screenShare != null) screenShare.setForeground(true);
    if (remoteSupport != null) remoteSupport.setForeground(true);
    if (reminders != null) reminders.setForeground(true);
  }

  /**
   * Controllers are marked background before super.onPause(), the reverse of onResume's order, so
   * ReminderController starts ignoring web messages from here on.
   */
  @Override
  public void onPause() {
    if (screenShare != null) screenShare.setForeground(false);
    if (remoteSupport != null) remoteSupport.setForeground(false);
    if (reminders != null) reminders.setForeground(false);
    super.onPause();
  }

  /**
   * Controllers are torn down before the activity's own destroy, while the WebView they hold is
   * still in place.
   */
  @Override
  public void onDestroy() {
    if (screenShare != null) screenShare.destroy();
    if (remoteSupport != null) remoteSupport.destroy();
    if (reminders != null) reminders.destroy();
    super.onDestroy();
  }

    @Override
    public void onBackPressed() {
        try {
            WebView webView = null;
            if (getBridge() != null) {
                webView = getBridge().getWebView();
            }
            if (webView != null) {
                String currentUrl = webView.getUrl();
                if (currentUrl != null && currentUrl.contains("/card")) {
                    // Assigning location from script resolves /sales-hub against the current
                    // page's origin and loads it as a normal navigation.
                    webView.evaluateJavascript("window.location.href = '/sales-hub';", null);
                    return;
                }
                if (webView.canGoBack()) {
                    webView.goBack();
                    return;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onBackPressed();
    }

    /**
     * The whole WebView cache, disk files included, is dropped on each creation, then normal cache
     * mode is kept, so a cold start fetches fresh content while later loads in the session may use
     * the cache; any failure is logged and startup continues.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            WebView webView = getBridge().getWebView();
            if (webView != null) {
                webView.clearCache(true);
                WebSettings settings = webView.getSettings();
                settings.setCacheMode(WebSettings.LOAD_DEFAULT);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

  /**
   * An inner, non-static class, so its methods can read pageOrigin and start activities through
   * the enclosing activity.
   */
  public class AndroidTrafficBridge {

    @JavascriptInterface
    public boolean isNative() {
      return true;
    }

    /**
     * Returns bytes sent plus received over mobile data since 00:00:00.000 on the first of the
     * current month, e.g. on the 15th the window runs from the 1st to now. A zero or failed
     * summary falls through to TrafficStats, whose counters run since boot rather than since the
     * month began.
     */
    @JavascriptInterface
    public long getMobileDataUsage() {
      android.content.Context context = getApplicationContext();
      try {
        android.app.usage.NetworkStatsManager networkStatsManager =
            (android.app.usage.NetworkStatsManager) context.getSystemService(android.content.Context.NETWORK_STATS_SERVICE);
        if (networkStatsManager != null) {
          Calendar cal = Calendar.getInstance();
          cal.set(Calendar.DAY_OF_MONTH, 1);
          cal.set(Calendar.HOUR_OF_DAY, 0);
          cal.set(Calendar.MINUTE, 0);
          cal.set(Calendar.SECOND, 0);
          cal.set(Calendar.MILLISECOND, 0);
          long startTime = cal.getTimeInMillis();
          long endTime = System.currentTimeMillis();

          String subscriberId = null;
          android.telephony.TelephonyManager telephonyManager =
              (android.telephony.TelephonyManager) context.getSystemService(android.content.Context.TELEPHONY_SERVICE);
          // Before Android 10 the subscriber ID narrows the query to the current SIM; from Android
          // 10 on it stays null, and a SecurityException from a missing permission also leaves it
          // null.
          if (telephonyManager != null && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            try {
              subscriberId = telephonyManager.getSubscriberId();
            } catch (Exception ignored) {}
          }

          android.app.usage.NetworkStats.Bucket bucket =
              networkStatsManager.querySummaryForDevice(
                  android.net.ConnectivityManager.TYPE_MOBILE,
                  subscriberId,
                  startTime,
                  endTime);
          if (bucket != null) {
            long usage = bucket.getRxBytes() + bucket.getTxBytes();
            // A zero total is treated as no data and sent to the fallback rather than returned.
            if (usage > 0) return usage;
          }
        }
      } catch (Exception ignored) {}
      // Fall back to the TrafficStats counters when no monthly summary is available.
      try {
        long mobileRx = android.net.TrafficStats.getMobileRxBytes();
        long mobileTx = android.net.TrafficStats.getMobileTxBytes();

        // UNSUPPORTED is -1, so adding either counter unchecked would skew the sum; 0 is returned
        // instead.
        return (mobileRx != android.net.TrafficStats.UNSUPPORTED && mobileTx != android.net.TrafficStats.UNSUPPORTED) ? mobileRx + mobileTx : 0;
      } catch (Exception e) {
        return 0;
      }
    }

    /**
     * Passes the trimmed URL to whatever app handles ACTION_VIEW; NEW_TASK is needed because the
     * start goes through the application context, not an activity. Null or blank URLs do nothing.
     */
    @JavascriptInterface
    public void openExternalBrowser(String url) {
      if (pageOrigin.isEmpty()) return;
      try {
        if (url != null && !url.trim().isEmpty()) {
          Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url.trim()));
          browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          getApplicationContext().startActivity(browserIntent);
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
    }

    /**
     * When no app handles the data-usage screen, startActivity throws ActivityNotFoundException
     * and the wireless settings screen is tried instead.
     */
    @JavascriptInterface
    public void openDataUsageSettings() {
      try {
        Intent intent = new Intent(Settings.ACTION_DATA_USAGE_SETTINGS);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
      } catch (Exception e) {
        try {
          Intent fallbackIntent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
          fallbackIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          startActivity(fallbackIntent);
        } catch (Exception ex) {
          ex.printStackTrace();
        }
      }
    }

    /**
     * A null or empty package name falls back to a fixed default package. When the package has no
     * launcher intent, an explicit launcher intent for a fixed activity class is built, and true
     * is returned whenever startActivity does not throw.
     */
    @JavascriptInterface
    public boolean launchApp(String packageName) {
      if (pageOrigin.isEmpty()) return false;
      try {
        android.content.Context context = getApplicationContext();
        String targetPkg = (packageName != null && !packageName.isEmpty()) ? packageName : "com.anydesk.anydeskandroid";
        android.content.pm.PackageManager pm = context.getPackageManager();
        Intent launchIntent = pm.getLaunchIntentForPackage(targetPkg);
        if (launchIntent == null) {
          launchIntent = new Intent(Intent.ACTION_MAIN);
          launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
          launchIntent.setClassName(targetPkg, "com.anydesk.anydeskandroid.gui.activity.HubActivity");
        }
        if (launchIntent != null) {
          launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
          context.startActivity(launchIntent);
          return true;
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
      return false;
    }

    @JavascriptInterface
    public void openWifiSettings() {
      try {
        Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }

    /**
     * Registers a PEAP/MSCHAPv2 enterprise network whose identity is the trimmed employee ID, or a
     * fixed identity when it is null or blank. On Android 10 and later this is only a suggestion,
     * so true means the system accepted it, not that the device joined it; earlier versions add a
     * saved network and force a reconnect to it.
     */
    @JavascriptInterface
    public boolean connectHanwhaWifi(String employeeId) {
      if (pageOrigin.isEmpty()) return false;
      try {
        android.content.Context context = getApplicationContext();
        WifiManager wifiManager = (WifiManager) context.getSystemService(android.content.Context.WIFI_SERVICE);
        if (wifiManager == null) return false;

        if (!wifiManager.isWifiEnabled()) {
          wifiManager.setWifiEnabled(true);
        }

        String ssid = "ksslidi3";
        String password = "WIFI_PASSWORD_PLACEHOLDER";
        String identity = (employeeId != null && !employeeId.trim().isEmpty()) ? employeeId.trim() : "FP_USER";

        android.net.wifi.WifiEnterpriseConfig enterpriseConfig = new android.net.wifi.WifiEnterpriseConfig();
        enterpriseConfig.setEapMethod(android.net.wifi.WifiEnterpriseConfig.Eap.PEAP);
        enterpriseConfig.setPhase2Method(android.net.wifi.WifiEnterpriseConfig.Phase2.MSCHAPV2);
        enterpriseConfig.setIdentity(identity);
        enterpriseConfig.setPassword(password);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
          android.net.wifi.WifiNetworkSuggestion networkSuggestion = new android.net.wifi.WifiNetworkSuggestion.Builder()
              .setSsid(ssid)
              .setWpa2EnterpriseConfig(enterpriseConfig)
              .setIsAppInteractionRequired(false)
              .build();

          java.util.List<android.net.wifi.WifiNetworkSuggestion> suggestionsList = new java.util.ArrayList<>();
          suggestionsList.add(networkSuggestion);

          int status = wifiManager.addNetworkSuggestions(suggestionsList);
          // Any status other than success, e.g. a duplicate suggestion, returns false.
          return status == android.net.wifi.WifiManager.STATUS_NETWORK_SUGGESTIONS_SUCCESS;
        } else {
          android.net.wifi.WifiConfiguration wifiConfig = new android.net.wifi.WifiConfiguration();
          // The legacy API takes a plain-text SSID wrapped in double quotes.
          wifiConfig.SSID = "\"" + ssid + "\"";
          wifiConfig.allowedKeyManagement.set(android.net.wifi.WifiConfiguration.KeyMgmt.WPA_EAP);
          wifiConfig.allowedKeyManagement.set(android.net.wifi.WifiConfiguration.KeyMgmt.IEEE8021X);
          wifiConfig.enterpriseConfig = enterpriseConfig;

          // -1 means the framework refused the configuration, and the method then returns false.
          int netId = wifiManager.addNetwork(wifiConfig);
          if (netId != -1) {
            wifiManager.disconnect();
            wifiManager.enableNetwork(netId, true);
            wifiManager.reconnect();
            return true;
          }
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
      return false;
    }
  }
}
