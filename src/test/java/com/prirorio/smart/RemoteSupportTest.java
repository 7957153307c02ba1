package com.prirorio.smart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.GestureDescription;
import android.graphics.RectF;
import android.provider.Settings;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAccessibilityService;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h800dp-mdpi")
public class RemoteSupportTest {

  private static JSONObject ask(Page page, String json) throws Exception {
    page.post("GHJRemoteSupportNative", json);
    return new JSONObject(page.lastReply());
  }

  private static RectF stroke(ShadowAccessibilityService.GestureDispatch gesture, long duration) {
    GestureDescription.StrokeDescription stroke = gesture.description().getStroke(0);
    assertEquals(duration, stroke.getDuration());
    RectF bounds = new RectF();
    stroke.getPath().computeBounds(bounds, true);
    return bounds;
  }

  @Test
  public void pageTapAndSwipeReachTheScreenAsGestures() throws Exception {
    try (Page page = new Page(true)) {
      JSONObject off = ask(page, "{\"action\":\"tap\",\"x\":0.5,\"y\":0.25}");
      assertFalse(off.getBoolean("enabled"));
      assertTrue(off.getString("message").contains("접근성 설정"));

      // The system connects the service once the user turns it on.
      RemoteAccessibilityService service = Robolectric.buildService(RemoteAccessibilityService.class).create().get();
      service.onServiceConnected();
      assertTrue(ask(page, "{\"action\":\"status\"}").getBoolean("enabled"));
      ask(page, "{\"action\":\"tap\",\"x\":0.5,\"y\":0.25}");
      ask(page, "{\"action\":\"swipe\",\"x\":0.1,\"y\":0.9,\"toX\":0.1,\"toY\":0.1}");
      page.post("GHJRemoteSupportNative", "{\"action\":\"tap\",\"x\":1.5,\"y\":0.25}");
      page.post("GHJRemoteSupportNative", "{\"action\":\"swipe\",\"x\":0.1,\"y\":0.9,\"toX\":0.1}");
      List<ShadowAccessibilityService.GestureDispatch> gestures = shadowOf(service).getGesturesDispatched();
      assertEquals(2, gestures.size());
      assertEquals(new RectF(200, 200, 200, 200), stroke(gestures.get(0), 50));
      assertEquals(new RectF(40, 80, 40, 720), stroke(gestures.get(1), 300));

      service.onUnbind(null);
      assertFalse(ask(page, "{\"action\":\"status\"}").getBoolean("enabled"));
    }
  }

  @Test
  public void settingsOpenOnlyInTheForeground() {
    try (Page page = new Page(true)) {
      page.controller.pause();
      page.post("GHJRemoteSupportNative", "{\"action\":\"settings\"}");
      assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
      page.controller.resume();
      page.post("GHJRemoteSupportNative", "{\"action\":\"settings\"}");
      assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS,
          shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());
    }
  }
}
