/*
 * Holds a sending schedule and serialises it to JSON with the keys isEnabled, weekdays,
 * startMinutes and endMinutes. A new instance is disabled, allows all seven days and spans 09:00
 * to 23:00.
 */
package com.tellenor.dahab;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** جدول زمني: التفعيل، وأيام الأسبوع المسموحة (1…7)، ودقائق البداية والنهاية من منتصف الليل. */
public final class SendSchedule {
    public boolean enabled = false;
    public HashSet<Integer> weekdays = new HashSet<Integer>();
    public int startMinutes = 9 * 60;   // 09:00
    public int endMinutes = 23 * 60;    // 23:00

    public SendSchedule() {
        Collections.addAll(weekdays, 1, 2, 3, 4, 5, 6, 7);
    }

    public JSONObject toJson() throws JSONException {
        JSONArray days = new JSONArray();
        // HashSet order is unspecified, so the days are sorted first and the same set gives the
        // same array: {5, 1, 3} becomes [1, 3, 5].
        ArrayList<Integer> sorted = new ArrayList<Integer>(weekdays);
        Collections.sort(sorted);
        for (Integer day : sorted) days.put(day);
        JSONObject json = new JSONObject();
        json.put("isEnabled", enabled);
        json.put("weekdays", days);
        json.put("startMinutes", startMinutes);
        json.put("endMinutes", endMinutes);
        return json;
    }
}
