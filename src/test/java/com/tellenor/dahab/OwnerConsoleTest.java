package com.tellenor.dahab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OwnerConsoleTest extends AppTest {
    JSONObject team() throws Exception {
        return backend.db.getJSONArray("businesses").getJSONObject(0).getJSONObject("team");
    }

    @Test
    public void ownerAddsEditsAndRemovesAStaffMember() throws Exception {
        signIn("merchant@dahab.test", "merchant123");
        waitUntil(() -> screen().contains("عمليات اليوم"));
        tap("الفريق");
        waitUntil(() -> screen().contains("سامر يوسف"));
        tap("إضافة عضو");
        type("الاسم", "ريم");
        type("البريد الإلكتروني للدخول", "reem@dahab.test");
        type("كلمة المرور", "123");
        tap("إضافة");
        waitUntil(() -> field("الاسم").getError() != null);
        assertEquals("أكملوا الاسم والبريد وكلمة مرور من ٦ أحرف على الأقل.", field("الاسم").getError().toString());
        type("كلمة المرور", "reem1234");
        tap("إضافة");
        waitUntil(() -> screen().contains("أُضيف العضو ✓") && screen().contains("reem@dahab.test"));
        tapRow("ريم");
        choose("تعديل الصلاحيات والساعات");
        tap("عرض الرصيد");
        tap("تقييد ساعات العمل");
        tap("أيام الدوام ٩–٥");
        type("حد الفاتورة (ل.س، ٠ بلا حد)", "50000");
        tap("حفظ");
        waitUntil(() -> screen().contains("حُفظت التغييرات ✓"));
        String uid = null;
        for (String key : team().keySet()) if (!key.equals("u-staff")) uid = key;
        JSONObject member = team().getJSONObject(uid);
        assertTrue(member.getJSONObject("permissions").getBoolean("canViewBalance"));
        assertEquals(50000, member.getJSONObject("permissions").getLong("maxInvoiceAmount"));
        JSONObject hours = member.getJSONObject("schedule");
        assertTrue(hours.getBoolean("isEnabled"));
        assertEquals("[1,2,3,4,5]", hours.getJSONArray("weekdays").toString());
        assertEquals(540, hours.getInt("startMinutes"));
        assertEquals(1020, hours.getInt("endMinutes"));
        waitUntil(() -> screen().contains("reem@dahab.test"));
        tapRow("ريم");
        choose("التفاصيل");
        assertTrue(screen().contains("حد الفاتورة: 50,000 ل.س") && screen().contains("ساعات العمل: 09:00–17:00 · 5 أيام"));
        tap("حسناً");
        tapRow("ريم");
        choose("حذف");
        tap("حذف");
        waitUntil(() -> !screen().contains("reem@dahab.test") && screen().contains("سامر يوسف"));
        assertFalse(team().has(uid));
    }

    @Test
    public void staffSigningInOutsideItsHoursIsRefused() throws Exception {
        int today = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
        JSONArray days = new JSONArray();
        for (int d = 1; d <= 7; d++) if (d != today) days.put(d);
        team().getJSONObject("u-staff").getJSONObject("schedule").put("weekdays", days);
        signInAsStaff();
        waitUntil(() -> screen().contains("لوحة التاجر مغلقة"));
        assertTrue(screen().contains("حسابكم موقوف أو خارج ساعات العمل المسموحة."));
        // Back inside its hours, the retry opens the panel.
        days.put(today);
        tapRow("لوحة التاجر مغلقة");
        waitUntil(() -> screen().contains("عمليات اليوم"));
    }
}
