package com.prirorio.smart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiEnterpriseConfig;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.WebSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowTrafficStats;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

  @Test
  public void startsTheWebAppWithItsBridge() {
    try (Page page = new Page(false)) {
      ShadowWebView web = shadowOf(page.webView);
      System.out.println("Shows " + web.getLastLoadedUrl() + " with the native bridge as "
          + (web.getJavascriptInterface("AndroidDeviceBridge") != null ? "AndroidDeviceBridge" : "AndroidBridge"));
      assertEquals(com.getcapacitor.android.R.id.webview, page.webView.getId());
      assertEquals("https://www.site-one.example", web.getLastLoadedUrl());
      assertTrue(web.wasClearCacheCalled());
      assertEquals(WebSettings.LOAD_DEFAULT, page.webView.getSettings().getCacheMode());
      assertNotNull(web.getJavascriptInterface("AndroidBridge"));
      assertNull(web.getJavascriptInterface("AndroidDeviceBridge"));
    }
    try (Page page = new Page(true)) {
      assertNotNull(shadowOf(page.webView).getJavascriptInterface("AndroidDeviceBridge"));
      assertNull(shadowOf(page.webView).getJavascriptInterface("AndroidBridge"));
    }
  }

  @Test
  public void backLeavesTheCardThenGoesBackThenEnds() {
    try (Page page = new Page(false)) {
      ShadowWebView web = shadowOf(page.webView);
      page.webView.loadUrl("https://www.site-one.example/card/7");
      web.setCanGoBack(true);
      page.activity.onBackPressed();
      assertEquals("window.location.href = '/sales-hub';", web.getLastEvaluatedJavascript());
      assertEquals(0, web.getGoBackInvocations());
      page.webView.loadUrl("https://www.site-one.example/sales-hub");
      page.activity.onBackPressed();
      assertEquals(1, web.getGoBackInvocations());
      assertFalse(page.activity.isFinishing());
      web.setCanGoBack(false);
      page.activity.onBackPressed();
      assertTrue(page.activity.isFinishing());
    }
  }

  @Test
  public void trafficBridgeDoesWhatThePageAsks() {
    try (Page page = new Page(false)) {
      MainActivity.AndroidTrafficBridge bridge =
          (MainActivity.AndroidTrafficBridge) shadowOf(page.webView).getJavascriptInterface("AndroidBridge");
      Application app = RuntimeEnvironment.getApplication();
      ShadowApplication started = shadowOf(app);
      // The page loads with the callbacks a device's WebView makes, so the bridge knows its origin.
      shadowOf(page.webView).performSuccessfulPageLoadClientCallbacks();
      page.webView.loadUrl("https://www.site-one.example/");
      shadowOf(Looper.getMainLooper()).idle();
      assertTrue(bridge.isNative());
      // On Wi-Fi alone the mobile counters stay at zero; Wi-Fi traffic is not mobile data.
      ShadowTrafficStats.setMobileRxBytes(0);
      ShadowTrafficStats.setMobileTxBytes(0);
      ShadowTrafficStats.setTotalRxBytes(9000);
      ShadowTrafficStats.setTotalTxBytes(1000);
      assertEquals(0, bridge.getMobileDataUsage());
      ShadowTrafficStats.setMobileRxBytes(3000);
      ShadowTrafficStats.setMobileTxBytes(500);
      assertEquals(3500, bridge.getMobileDataUsage());

      bridge.openExternalBrowser(" https://example.org/a ");
      Intent browser = started.getNextStartedActivity();
      assertEquals(Intent.ACTION_VIEW, browser.getAction());
      assertEquals("https://example.org/a", browser.getDataString());
      bridge.openExternalBrowser(" ");
      assertNull(started.getNextStartedActivity());

      bridge.openDataUsageSettings();
      assertEquals(Settings.ACTION_DATA_USAGE_SETTINGS, started.getNextStartedActivity().getAction());
      bridge.openWifiSettings();
      assertEquals(Settings.ACTION_WIFI_SETTINGS, started.getNextStartedActivity().getAction());

      assertTrue(bridge.launchApp(""));
      assertEquals("com.anydesk.anydeskandroid", started.getNextStartedActivity().getComponent().getPackageName());
      assertTrue(bridge.launchApp("com.example.crm"));
      assertEquals("com.example.crm", started.getNextStartedActivity().getComponent().getPackageName());

      // Before Q the network is saved; Robolectric's platform is 35, so the version is set back.
      WifiManager wifi = app.getSystemService(WifiManager.class);
      ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.P);
      try {
        assertTrue(bridge.connectHanwhaWifi(" E1234 "));
        assertTrue(bridge.connectHanwhaWifi(""));
        // A page of another origin may not use the bridge.
        page.webView.loadUrl("https://other.example/");
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(bridge.connectHanwhaWifi("E1"));
      } finally {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.VANILLA_ICE_CREAM);
      }
      assertTrue(wifi.isWifiEnabled());
      WifiConfiguration saved = wifi.getConfiguredNetworks().get(0);
      assertEquals("\"ksslidi3\"", saved.SSID);
      assertEquals(WifiEnterpriseConfig.Eap.PEAP, saved.enterpriseConfig.getEapMethod());
      assertEquals("E1234", saved.enterpriseConfig.getIdentity());
      assertEquals("FP_USER", wifi.getConfiguredNetworks().get(1).enterpriseConfig.getIdentity());
      bridge.openExternalBrowser("https://example.org/b");
      assertFalse(bridge.launchApp(""));
      assertNull(started.getNextStartedActivity());
    }
  }
}
