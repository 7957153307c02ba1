package com.prirorio.smart;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.core.app.NotificationChannelCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps the synced reminder days ("enabled", "time" and "days" in prefs) and fires one alarm at the
 * next of them; the notification only counts the day's customer schedules.
 */
public class ReminderReceiver extends BroadcastReceiver {
  private static final String CHANNEL = "reminders";

  @Override
  public void onReceive(Context context, Intent intent) {
    String date = intent.getStringExtra("date");
    JSONArray days = days(context);
    for (int i = 0; i < days.length(); i += 1) {
      JSONObject day = days.optJSONObject(i);
      if (day != null && day.optString("date").equals(date)) show(context, day.optInt("count"), false);
    }
    schedule(context);
  }

  static SharedPreferences prefs(Context context) {
    return context.getSharedPreferences("reminders", Context.MODE_PRIVATE);
  }

  /** While enabled, sets the alarm at the earliest saved day still ahead at the saved time. */
  static void schedule(Context context) {
    String time = prefs(context).getString("time", "");
    String next = null;
    long at = Long.MAX_VALUE;
    long now = System.currentTimeMillis();
    JSONArray days = days(context);
    for (int i = 0; i < days.length(); i += 1) {
      JSONObject day = days.optJSONObject(i);
      long when = day == null ? -1 : ReminderSchedulePolicy.timestamp(day.optString("date"), time);
      if (when > now && when < at) {
        at = when;
        next = day.optString("date");
      }
    }
    if (next == null || !prefs(context).getBoolean("enabled", false)) {
      cancel(context);
      return;
    }
    context.getSystemService(AlarmManager.class).setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, alarm(context, next));
  }

  static void cancel(Context context) {
    context.getSystemService(AlarmManager.class).cancel(alarm(context, null));
  }

  static void channel(Context context) {
    NotificationManagerCompat.from(context).createNotificationChannel(
        new NotificationChannelCompat.Builder(CHANNEL, NotificationManagerCompat.IMPORTANCE_DEFAULT)
            .setName("고객 일정 알림").build());
  }

  static void show(Context context, int count, boolean test) {
    Intent open = new Intent(context, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    NotificationManagerCompat.from(context).notify(8158, new NotificationCompat.Builder(context, CHANNEL)
        .setSmallIcon(R.mipmap.ic_launcher)
        .setContentTitle(test ? "테스트 알림" : "오늘의 고객 일정")
        .setContentText("오늘 예약된 고객 일정이 " + count + "건 있습니다.")
        .setContentIntent(PendingIntent.getActivity(context, 0, open, PendingIntent.FLAG_IMMUTABLE))
        .setAutoCancel(true)
        .build());
  }

  private static JSONArray days(Context context) {
    try {
      return new JSONArray(prefs(context).getString("days", "[]"));
    } catch (Exception ignore) { return new JSONArray(); }
  }

  private static PendingIntent alarm(Context context, String date) {
    Intent intent = new Intent(context, ReminderReceiver.class).putExtra("date", date);
    return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
  }
}
