package com.prirorio.smart;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.Display;

import androidx.core.app.NotificationChannelCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Foreground service that mirrors the screen of a granted MediaProjection into an ImageReader and
 * hands each image, as base64 JPEG, to the listener; whatever ends it reports onStopped once.
 */
public class ScreenShareService extends Service {
  interface Listener {
    void onFrame(String session, String base64, boolean first);
    void onStopped(String session);
    void onError(String session, String message);
  }

  private static final AtomicReference<Listener> LISTENER = new AtomicReference<>();
  private String session = "";
  private boolean first = true;
  private HandlerThread thread;
  private MediaProjection projection;
  private ImageReader reader;
  private VirtualDisplay display;

  static void setListener(Listener listener) { LISTENER.set(listener); }

  static void clearListener(Listener listener) { LISTENER.compareAndSet(listener, null); }

  @Override
  public IBinder onBind(Intent intent) { return null; }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    NotificationManagerCompat.from(this).createNotificationChannel(
        new NotificationChannelCompat.Builder("screen_share", NotificationManagerCompat.IMPORTANCE_LOW)
            .setName("화면공유").build());
    NotificationCompat.Builder notification = new NotificationCompat.Builder(this, "screen_share")
        .setSmallIcon(R.mipmap.ic_launcher).setContentTitle("화면을 공유하고 있습니다.")
        .setContentText("앱에서 화면공유를 종료할 수 있습니다.").setOngoing(true);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      startForeground(8157, notification.build(), ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);
    } else {
      startForeground(8157, notification.build());
    }
    String id = session = String.valueOf(intent.getStringExtra("session"));
    try {
      thread = new HandlerThread("screen-share");
      thread.start();
      Handler handler = new Handler(thread.getLooper());
      projection = getSystemService(MediaProjectionManager.class).getMediaProjection(
          intent.getIntExtra("resultCode", Activity.RESULT_CANCELED), intent.getParcelableExtra("resultData"));
      projection.registerCallback(new MediaProjection.Callback() {
        @Override
        public void onStop() { stopSelf(); }
      }, handler);
      DisplayMetrics metrics = new DisplayMetrics();
      getSystemService(DisplayManager.class).getDisplay(Display.DEFAULT_DISPLAY).getRealMetrics(metrics);
      int[] size = ScreenSharePolicy.boundedSize(metrics.widthPixels, metrics.heightPixels);
      reader = ImageReader.newInstance(size[0], size[1], PixelFormat.RGBA_8888, 2);
      reader.setOnImageAvailableListener(source -> frame(id, source), handler);
      display = projection.createVirtualDisplay("screen-share", size[0], size[1], metrics.densityDpi,
          DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, reader.getSurface(), null, handler);
    } catch (Exception e) {
      fail(id, "화면공유를 시작하지 못했습니다. 다시 시도해 주세요.");
    }
    return START_NOT_STICKY;
  }

  private void frame(String id, ImageReader source) {
    try (Image image = source.acquireLatestImage()) {
      if (image == null) return;
      Image.Plane plane = image.getPlanes()[0];
      Bitmap padded = Bitmap.createBitmap(plane.getRowStride() / plane.getPixelStride(), image.getHeight(),
          Bitmap.Config.ARGB_8888);
      padded.copyPixelsFromBuffer(plane.getBuffer());
      ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
      Bitmap.createBitmap(padded, 0, 0, image.getWidth(), image.getHeight())
          .compress(Bitmap.CompressFormat.JPEG, 70, jpeg);
      Listener listener = LISTENER.get();
      if (listener != null) listener.onFrame(id, Base64.encodeToString(jpeg.toByteArray(), Base64.NO_WRAP), first);
      first = false;
    } catch (Exception e) {
      fail(id, "화면을 캡처하지 못했습니다. 다시 시도해 주세요.");
    }
  }

  private void fail(String id, String message) {
    Listener listener = LISTENER.get();
    if (listener != null) listener.onError(id, message);
    stopSelf();
  }

  @Override
  public void onDestroy() {
    if (display != null) display.release();
    if (reader != null) reader.close();
    if (projection != null) projection.stop();
    if (thread != null) thread.quitSafely();
    Listener listener = LISTENER.get();
    if (listener != null && !session.isEmpty()) listener.onStopped(session);
    super.onDestroy();
  }
}
