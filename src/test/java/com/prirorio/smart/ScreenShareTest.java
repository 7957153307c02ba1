/*
 * Drives the screen-share feature end to end under Robolectric. A Page posts JSON requests on the
 * "GHJScreenShare" channel, the test answers the consent activity by hand, and the started
 * ScreenShareService is built and run until its replies arrive. Two shadows supply the device
 * pieces Robolectric lacks, so the projection draws a blue frame and the captured image reads back
 * as blue pixels. Replies are checked as "type:session" strings in arrival order, and the last
 * test calls ScreenSharePolicy's rules directly.
 */
package com.prirorio.smart;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyInt;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Looper;
import android.util.Base64;
import android.view.Surface;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.shadows.ShadowLooper;

/**
 * Registering both shadows on the class makes every test here capture through them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ScreenShareTest.DeviceProjection.class, ScreenShareTest.DeviceImage.class})
public class ScreenShareTest {
  /** Stands in for the device's MediaProjection: its virtual display draws one frame onto the given surface. */
  @Implements(MediaProjectionManager.class)
  public static class DeviceProjection {
    /**
     * Static, so a test can reach the callback after consent and end the share as the system
     * would; each later registration replaces it.
     */
    static MediaProjection.Callback callback;

    @Implementation
    protected MediaProjection getMediaProjection(int resultCode, Intent data) {
      MediaProjection projection = mock(MediaProjection.class);
      // Capturing the argument here lets the second test fire onStop on the very callback the
      // service registered.
      doAnswer(call -> callback = call.getArgument(0)).when(projection).registerCallback(any(), any());
      doAnswer(call -> {
        // Index 5 of createVirtualDisplay is the Surface, after name, width, height, density and
        // flags.
        Surface surface = call.getArgument(5);
        // Drawing and posting once makes exactly one image available to whatever reader owns the
        // surface.
        Canvas canvas = surface.lockCanvas(null);
        canvas.drawColor(Color.BLUE);
        surface.unlockCanvasAndPost(canvas);
        return mock(VirtualDisplay.class);
      }).when(projection).createVirtualDisplay(anyString(), anyInt(), anyInt(), anyInt(), anyInt(), any(), any(), any());
      return projection;
    }
  }

  /** Stands in for the device's captured image, whose pixel plane Robolectric leaves out: all blue. */
  @Implements(className = "android.media.ImageReader$SurfaceImage")
  public static class DeviceImage extends ShadowImageReader.ShadowSurfaceImage {
    @Implementation
    protected Image.Plane[] getPlanes() {
      Image.Plane plane = mock(Image.Plane.class);
      // Four bytes per pixel and one int written per pixel, so the loop fills the buffer exactly.
      ByteBuffer pixels = ByteBuffer.allocate(getWidth() * getHeight() * 4);
      while (pixels.hasRemaining()) pixels.putInt(0x0000FFFF);
      // The fill leaves the position at the end, so without rewind the reader would find no bytes;
      // each big-endian int writes 00 00 FF FF, which as RGBA is opaque blue.
      when(plane.getBuffer()).thenReturn(pixels.rewind());
      when(plane.getPixelStride()).thenReturn(4);
      // A row stride of exactly width*4 means rows carry no padding.
      when(plane.getRowStride()).thenReturn(getWidth() * 4);
      return new Image.Plane[] {plane};
    }
  }

  // The id is inserted unescaped; the ids used here contain no quotes, so the JSON stays valid,
  // including "not valid".
  private static String request(String id) {
    return "{\"action\":\"request\",\"sessionId\":\"" + id + "\"}";
  }

  /** The page's events, each as "type:session". */
  private static List<String> events(Page page) throws Exception {
    List<String> events = new ArrayList<>();
    for (String reply : page.replies) {
      // Each reply must be JSON with string fields type and sessionId, or getString throws and the
      // test fails.
      JSONObject event = new JSONObject(reply);
      events.add(event.getString("type") + ":" + event.getString("sessionId"));
    }
    return events;
  }

  /** Answers the consent that the page asked for; when granted, runs the service that the controller started. */
  private static ServiceController<ScreenShareService> consent(Page page, int result, String id) throws Exception {
    ShadowActivity activity = shadowOf(page.activity);
    // getNextStartedActivityForResult also removes the launch from the queue, which the second
    // test's final null check relies on.
    activity.receiveResult(activity.getNextStartedActivityForResult().intent, result, new Intent());
    // A refused consent starts no service, so there is nothing to run.
    if (result != Activity.RESULT_OK) return null;
    Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
    assertEquals(id, start.getStringExtra("session"));
    assertEquals(Activity.RESULT_OK, start.getIntExtra("resultCode", 0));
    assertNotNull(start.getParcelableExtra("resultData"));
    // The start intent was checked first because the service needs the session, result code and
    // data to obtain its projection.
    ServiceController<ScreenShareService> service = Robolectric.buildService(ScreenShareService.class, start).create().startCommand(0, 1);
    // Frames come from the service's own thread, then the UI thread: "granted" and "frame".
    for (int i = 0, replies = page.replies.size() + 2; i < 500 && page.replies.size() < replies; i += 1) {
      // Up to 500 rounds of 10 ms, about five seconds; if the replies never come the loop just
      // ends and the caller's assertions fail.
      Thread.sleep(10);
      // Idling every looper, not only the main one, runs work posted from the service's thread as
      // well as the UI thread.
      for (Looper looper : ShadowLooper.getAllLoopers()) shadowOf(looper).idle();
    }
    return service;
  }

  @Test
  public void grantedShareSendsFramesUntilThePageStops() throws Exception {
    try (Page page = new Page(true)) {
      page.post("GHJScreenShare", request("s1"));
      ServiceController<ScreenShareService> service = consent(page, Activity.RESULT_OK, "s1");
      assertEquals(List.of("granted:s1", "frame:s1"), events(page));
      byte[] jpeg = Base64.decode(new JSONObject(page.replies.get(1)).getString("value"), Base64.DEFAULT);
      // FF D8 is the JPEG start-of-image marker, so the frame value is base64 of a JPEG.
      assertEquals((byte) 0xFF, jpeg[0]);
      assertEquals((byte) 0xD8, jpeg[1]);
      // A stop action from the page stops the service, seen next as the application's next stopped
      // service.
      page.post("GHJScreenShare", "{\"action\":\"stop\",\"sessionId\":\"s1\"}");
      assertEquals(ScreenShareService.class.getName(),
          shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
      // The stopped event is only checked after the service's teardown has run.
      service.destroy();
      assertEquals(List.of("granted:s1", "frame:s1", "stopped:s1"), events(page));
    }
  }

  @Test
  public void systemEndRefusalsAndOtherPagesEndOrDenyTheShare() throws Exception {
    try (Page page = new Page(true)) {
      page.post("GHJScreenShare", request("s2"));
      ServiceController<ScreenShareService> service = consent(page, Activity.RESULT_OK, "s2");
      // Ending the projection from the system side makes the service stop itself rather than be
      // stopped by the app.
      DeviceProjection.callback.onStop();
      assertTrue(shadowOf(service.get()).isStoppedBySelf());
      service.destroy();
      assertEquals("stopped:s2", events(page).get(2));
      // Clearing lets the list below hold only events from the later requests.
      page.replies.clear();

      page.post("GHJScreenShare", request("s3"));
      // s4 arrives while s3's consent is still open and gets an error.
      page.post("GHJScreenShare", request("s4"));
      consent(page, Activity.RESULT_CANCELED, "s3");
      // A request while the activity is paused is refused with an error instead of asking for
      // consent.
      page.controller.pause();
      page.post("GHJScreenShare", request("s5"));
      page.controller.resume();
      // A message from another origin gets no reply, nor does the invalid session id next.
      page.post("GHJScreenShare", request("s6"), "https://elsewhere.example");
      page.post("GHJScreenShare", request("not valid"));
      assertEquals(List.of("error:s4", "denied:s3", "error:s5"), events(page));
      // No consent screen was opened for s4, s5, s6 or the invalid id.
      assertNull(shadowOf(page.activity).getNextStartedActivityForResult());
    }
  }

  @Test
  public void policyAcceptsOnlyTheWebAppsOriginsAndBoundsTheCapture() {
    // The host is lowercased and the default port, path and query dropped; plain http, another
    // port, userinfo or an extra domain suffix give "".
    assertEquals("https://www.site-one.example", ScreenSharePolicy.origin("https://WWW.Site-One.example:443/card?x=1"));
    assertEquals("", ScreenSharePolicy.origin("http://site-one.example"));
    assertEquals("", ScreenSharePolicy.origin("https://site-one.example:8443"));
    assertEquals("", ScreenSharePolicy.origin("https://user@site-one.example"));
    assertEquals("", ScreenSharePolicy.origin("https://site-one.example.evil.example"));
    assertEquals("", ScreenSharePolicy.origin(null));
    // True only when the URL's origin equals the given origin and the flag is true.
    assertTrue(ScreenSharePolicy.acceptsMessage("https://site-two.example", "https://site-two.example/a", true));
    assertFalse(ScreenSharePolicy.acceptsMessage("https://site-two.example", "https://site-two.example/a", false));
    assertFalse(ScreenSharePolicy.acceptsMessage("https://site-two.example", "https://site-one.example/a", true));
    // Ids up to 120 characters pass; 121, empty and null fail.
    assertTrue(ScreenSharePolicy.validSession("a".repeat(120)));
    assertFalse(ScreenSharePolicy.validSession("a".repeat(121)));
    assertFalse(ScreenSharePolicy.validSession(""));
    assertFalse(ScreenSharePolicy.validSession(null));
    // 1920x1080 halves to 960x540; 800x600 stays; 9600x1 gives width 960 and height 2, not the 0.1
    // a straight ratio would; a zero side throws.
    assertArrayEquals(new int[] {960, 540}, ScreenSharePolicy.boundedSize(1920, 1080));
    assertArrayEquals(new int[] {800, 600}, ScreenSharePolicy.boundedSize(800, 600));
    assertArrayEquals(new int[] {960, 2}, ScreenSharePolicy.boundedSize(9600, 1));
    assertThrows(IllegalArgumentException.class, () -> ScreenSharePolicy.boundedSize(0, 600));
  }
}
