package com.prirorio.smart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.os.Looper;
import android.os.SystemClock;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNotificationManager;

/** The app's classes are instrumented only so that their clock is Robolectric's, which the tests set. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.prirorio.smart")
public class ReminderTest {
  private final ShadowAlarmManager alarms =
      shadowOf(RuntimeEnvironment.getApplication().getSystemService(AlarmManager.class));
  private final ShadowNotificationManager notifications =
      shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class));

  private static String sync(String days) {
    return "{\"action\":\"sync\",\"time\":\"09:30\",\"days\":[" + days + "]}";
  }

  private static JSONObject enable(Page page) throws Exception {
    page.post("GHJReminderNative", "{\"action\":\"enable\"}");
    ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    return new JSONObject(page.lastReply());
  }

  @Test
  public void syncedDayShowsItsCountThenTheNextDayIsSet() throws Exception {
    SystemClock.setCurrentTimeMillis(ReminderSchedulePolicy.timestamp("2030-03-01", "12:00"));
    try (Page page = new Page(true)) {
      JSONObject status = enable(page);
      assertTrue(status.getBoolean("enabled"));
      assertEquals("기기 알림을 켰습니다.", status.getString("message"));
      page.post("GHJReminderNative", sync("{\"date\":\"2030-03-05\",\"count\":5},{\"date\":\"2030-03-02\",\"count\":3}"));
      assertEquals(2, new JSONObject(page.lastReply()).getInt("count"));
      ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
      assertEquals(ReminderSchedulePolicy.timestamp("2030-03-02", "09:30"), alarm.triggerAtTime);
      assertTrue(alarm.allowWhileIdle);

      SystemClock.setCurrentTimeMillis(alarm.triggerAtTime);
      alarms.fireAlarm(alarm);
      shadowOf(Looper.getMainLooper()).idle();
      Notification shown = notifications.getNotification(8158);
      assertEquals("오늘 예약된 고객 일정이 3건 있습니다.", shown.extras.getString(Notification.EXTRA_TEXT));
      assertEquals(MainActivity.class.getName(),
          shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());
      assertEquals(ReminderSchedulePolicy.timestamp("2030-03-05", "09:30"), alarms.peekNextScheduledAlarm().triggerAtTime);
    }
  }

  @Test
  public void testDisableClearAndBadSyncs() throws Exception {
    SystemClock.setCurrentTimeMillis(ReminderSchedulePolicy.timestamp("2030-03-01", "12:00"));
    try (Page page = new Page(true)) {
      page.post("GHJReminderNative", "{\"action\":\"test\"}");
      assertEquals(0, notifications.size());
      enable(page);
      page.post("GHJReminderNative", sync("{\"date\":\"2030-03-02\",\"count\":1}"));
      page.post("GHJReminderNative", "{\"action\":\"test\"}");
      assertEquals("테스트 알림", notifications.getNotification(8158).extras.getString(Notification.EXTRA_TITLE));

      page.post("GHJReminderNative", "{\"action\":\"disable\"}");
      assertFalse(new JSONObject(page.lastReply()).getBoolean("enabled"));
      assertNull(alarms.peekNextScheduledAlarm());
      enable(page);
      assertEquals(1, alarms.getScheduledAlarms().size());
      page.post("GHJReminderNative", "{\"action\":\"clear\"}");
      assertNull(alarms.peekNextScheduledAlarm());
      assertEquals(0, notifications.size());
      assertEquals(0, new JSONObject(page.lastReply()).getInt("count"));

      for (String day : new String[] {"{\"date\":\"2030-02-30\",\"count\":1}", "{\"date\":\"2030-03-02\",\"count\":0}",
          "{\"date\":\"2030-03-02\",\"count\":1},{\"date\":\"2030-03-02\",\"count\":2}"}) {
        page.post("GHJReminderNative", sync(day));
      }
      page.post("GHJReminderNative", sync("{\"date\":\"2030-03-02\",\"count\":1}").replace("09:30", "24:00"));
      assertNull(ReminderReceiver.prefs(page.activity).getString("days", null));
    }
  }

  @Test
  public void scheduleRulesTakeOnlyRealDatesTimesAndCounts() {
    assertEquals(ReminderSchedulePolicy.timestamp("2028-02-29", "00:00") + 86_340_000L,
        ReminderSchedulePolicy.timestamp("2028-02-29", "23:59"));
    assertEquals(-1, ReminderSchedulePolicy.timestamp("2030-02-29", "09:30"));
    assertEquals(-1, ReminderSchedulePolicy.timestamp("2030-13-01", "09:30"));
    assertEquals(-1, ReminderSchedulePolicy.timestamp("2030-3-01", "09:30"));
    assertEquals(-1, ReminderSchedulePolicy.timestamp("2030-03-01", "9:30"));
    assertEquals(-1, ReminderSchedulePolicy.timestamp("2030-03-01", "12:60"));
    assertEquals(-1, ReminderSchedulePolicy.timestamp(null, "09:30"));
    assertEquals(-1, ReminderSchedulePolicy.timestamp("2030-03-01", null));
    assertTrue(ReminderSchedulePolicy.validCount(1) && ReminderSchedulePolicy.validCount(999));
    assertFalse(ReminderSchedulePolicy.validCount(0) || ReminderSchedulePolicy.validCount(1000));
  }
}
