/*
 * Computes the next daily reminder instant and a per-day key for a timestamp.
 */
package cn.rentalio.brain;

import java.util.Calendar;
import java.util.TimeZone;

public final class NotificationSchedule {
    public static long next(long nowMillis, int hour, int minute, TimeZone zone) {
        Calendar value = Calendar.getInstance(zone);
        value.setTimeInMillis(nowMillis);
        value.set(Calendar.HOUR_OF_DAY, Math.max(0, Math.min(23, hour)));
        value.set(Calendar.MINUTE, Math.max(0, Math.min(59, minute)));
        value.set(Calendar.SECOND, 0);
        value.set(Calendar.MILLISECOND, 0);
        // Uses <= so a time equal to now moves to tomorrow: at 09:30 with hour 9 and minute 30 the
        // result is 09:30 next day; hour 25 clamps to 23.
        if (value.getTimeInMillis() <= nowMillis) {
            value.add(Calendar.DAY_OF_YEAR, 1);
        }
        return value.getTimeInMillis();
    }

    public static String day(long millis) {
        // Uses the default zone; no padding, so the 32nd day of a year gives year-32.
        Calendar value = Calendar.getInstance();
        value.setTimeInMillis(millis);
        return value.get(Calendar.YEAR) + "-" + value.get(Calendar.DAY_OF_YEAR);
    }
}
