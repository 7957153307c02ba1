package com.prirorio.smart;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

final class ReminderSchedulePolicy {
  /**
   * Epoch milliseconds of a real local date "yyyy-MM-dd" at "HH:mm" (00:00 to 23:59); anything
   * else, null included, gives -1.
   */
  static long timestamp(String date, String time) {
    if (date == null || time == null || !date.matches("\\d{4}-\\d{2}-\\d{2}")
        || !time.matches("([01]\\d|2[0-3]):[0-5]\\d")) return -1;
    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
    format.setLenient(false);
    try {
      return format.parse(date + " " + time).getTime();
    } catch (ParseException ignore) { return -1; }
  }

  /** A day holds 1 to 999 customer schedules. */
  static boolean validCount(int count) {
    return count >= 1 && count <= 999;
  }
}
