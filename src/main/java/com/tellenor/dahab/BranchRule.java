/*
 * Holds one branch's identity, flags, permissions and weekly schedule, and decides whether the
 * branch may act at a given instant. The constructor turns on history viewing, which the
 * Permissions defaults leave off.
 */
package com.tellenor.dahab;

import java.util.Calendar;

/** تعريف فرع/نقطة بيع وصلاحياتها وجدول عملها. */
public final class BranchRule {
    public String id = "";
    public String label = "", kind = "branch";
    public String code = "", token = "", email = "", note = "";
    public boolean active = true, locked = false;
    public Permissions permissions = new Permissions();
    public SendSchedule schedule = new SendSchedule();
    public long lastSync = 0L;

    public BranchRule() {
        permissions.canViewHistory = true;
    }

    /** هل الفرع مفعّل وهذا اليوم وهذا الوقت ضمن الجدول المسموح (أو الجدول متوقف)؟ */
    public final boolean isAllowedAt(long timeMillis) {
        if (!active) return false;
        if (!schedule.enabled) return true;
        // The weekday and minute are read in the device's default time zone.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timeMillis);
        if (!schedule.weekdays.contains(calendar.get(Calendar.DAY_OF_WEEK))) return false;
        // Equal start and end minutes open the whole day once the weekday matches.
        if (schedule.startMinutes == schedule.endMinutes) return true;
        int now = calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE);
        // The end minute is excluded. When start is after end, the window wraps past midnight:
        // with start 1320 and end 360, 23:30 (1410) and 02:00 (120) pass but 12:00 (720) fails.
        return schedule.startMinutes < schedule.endMinutes
                ? now >= schedule.startMinutes && now < schedule.endMinutes
                : now >= schedule.startMinutes || now < schedule.endMinutes;
    }
}
