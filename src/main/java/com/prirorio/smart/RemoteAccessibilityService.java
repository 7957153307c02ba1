package com.prirorio.smart;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.GestureDescription;
import android.content.Intent;
import android.graphics.Path;
import android.hardware.display.DisplayManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.accessibility.AccessibilityEvent;

/** Performs the remote support gestures while the user has turned it on in the accessibility settings. */
public class RemoteAccessibilityService extends AccessibilityService {
  private static RemoteAccessibilityService connected;

  @Override
  protected void onServiceConnected() { connected = this; }

  @Override
  public boolean onUnbind(Intent intent) {
    connected = null;
    return super.onUnbind(intent);
  }

  @Override
  public void onAccessibilityEvent(AccessibilityEvent event) { }

  @Override
  public void onInterrupt() { }

  static boolean isConnected() { return connected != null; }

  /** Strokes from (x, y) to (toX, toY), given as fractions of the screen; nothing while the service is off. */
  static void gesture(double x, double y, double toX, double toY, long duration) {
    RemoteAccessibilityService service = connected;
    if (service == null) return;
    DisplayMetrics metrics = new DisplayMetrics();
    service.getSystemService(DisplayManager.class).getDisplay(Display.DEFAULT_DISPLAY).getRealMetrics(metrics);
    Path path = new Path();
    path.moveTo((float) (x * metrics.widthPixels), (float) (y * metrics.heightPixels));
    path.lineTo((float) (toX * metrics.widthPixels), (float) (toY * metrics.heightPixels));
    service.dispatchGesture(new GestureDescription.Builder()
        .addStroke(new GestureDescription.StrokeDescription(path, 0, duration)).build(), null, null);
  }
}
