/*
 * Robolectric tests of the merchant owner's console: team members, offers and campaigns, branch
 * ranking, and the working-hours check at staff sign-in. Tests edit the first business's team JSON
 * in the backend db before driving the screens, or read it afterwards, so the db serves both as
 * seed and as the record of what the console saved. Staff sign-in is refused while the schedule
 * excludes today, and the retry succeeds once the schedule allows it.
 */
package com.tellenor.dahab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import java.util.Calendar;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class OwnerConsoleTest extends AppTest {
    /**
     * The first business's team object, keyed by member uid; it already holds u-staff.
     */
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
        // A three-character password fails the six-character minimum, and the error appears on the
        // name field.
        type("كلمة المرور", "123");
        tap("إضافة");
        waitUntil(() -> field("الاسم").getError() != null);
        assertEquals("أكملوا الاسم والبريد وكلمة مرور من ٦ أحرف على الأقل.", field("الاسم").getError().toString());
        type("كلمة المرور", "reem1234");
        tap("إضافة");
        waitUntil(() -> screen().contains("أُضيف العضو ✓") && screen().contains("reem@dahab.test"));
        tapRow("ريم");
        choose("تعديل الصلاحيات والساعات");
        // Each tap toggles one setting: balance view on, hours restriction on, and the 9–5 weekday
        // preset.
        tap("عرض الرصيد");
        tap("تقييد ساعات العمل");
        tap("أيام الدوام ٩–٥");
        type("حد الفاتورة (ل.س، ٠ بلا حد)", "50000");
        tap("حفظ");
        waitUntil(() -> screen().contains("حُفظت التغييرات ✓"));
        String uid = null;
        // The new member's uid is generated, so it is found as the key that is not u-staff; this
        // relies on the team holding only those two members.
        for (String key : team().keySet()) if (!key.equals("u-staff")) uid = key;
        JSONObject member = team().getJSONObject(uid);
        assertTrue(member.getJSONObject("permissions").getBoolean("canViewBalance"));
        // The form never sets the daily cap, so 15000 is the value the save keeps.
        assertEquals(15000, member.getJSONObject("permissions").getLong("dailyPointsCap"));
        assertEquals(50000, member.getJSONObject("permissions").getLong("maxInvoiceAmount"));
        JSONObject hours = member.getJSONObject("schedule");
        assertTrue(hours.getBoolean("isEnabled"));
        assertEquals("[1,2,3,4,5]", hours.getJSONArray("weekdays").toString());
        // Minutes from midnight: 540 = 9 × 60 is 09:00 and 1020 = 17 × 60 is 17:00, with weekdays
        // 1–5 coming from the preset.
        assertEquals(540, hours.getInt("startMinutes"));
        assertEquals(1020, hours.getInt("endMinutes"));
        waitUntil(() -> screen().contains("reem@dahab.test"));
        tapRow("ريم");
        choose("التفاصيل");
        // The details dialog formats the same values: 50,000 with a thousands separator, and hours
        // as 09:00–17:00 over 5 days.
        assertTrue(screen().contains("حد الفاتورة: 50,000 ل.س") && screen().contains("ساعات العمل: 09:00–17:00 · 5 أيام"));
        tap("حسناً");
        tapRow("ريم");
        // Delete is chosen from the row menu and then confirmed in a second dialog.
        choose("حذف");
        tap("حذف");
        waitUntil(() -> !screen().contains("reem@dahab.test") && screen().contains("سامر يوسف"));
        assertFalse(team().has(uid));
    }

    @Test
    public void savedOffersKeepTheirKindAndDateAndShowOrGoAtOnce() throws Exception {
        signIn("merchant@dahab.test", "merchant123");
        waitUntil(() -> screen().contains("وجبة مجانية · 500"));
        tap("المنشأة");
        tap("إضافة");
        type("اسم العرض", "كنافة مجانية");
        type("النقاط المطلوبة", "200");
        type("صالح حتى (yyyy-MM-dd، اختياري)", "2027-01-31");
        tap("حفظ");
        // Name, optional expiry date and points appear on three lines of the offer row.
        waitUntil(() -> screen().contains("كنافة مجانية\nصالح حتى 2027-01-31\n200 نقطة"));
        tap("حملة عرض جديدة");
        // The campaign picker opens over the form; once a kind is picked the form is on top again.
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // The form is captured before the kind is chosen and shown again afterwards, so the
        // following type calls reach its fields.
        Dialog form = shown.get(shown.size() - 2);
        choose("هدية");
        form.show();
        type("اسم الحملة", "هدية العيد");
        type("النقاط المطلوبة", "300");
        tap("حفظ");
        // A campaign's row shows its kind where an offer shows its expiry line.
        waitUntil(() -> screen().contains("هدية العيد\nهدية\n300 نقطة"));
        tapRow("كنافة مجانية");
        tap("حذف");
        waitUntil(() -> !screen().contains("كنافة مجانية"));
    }

    @Test
    public void theBranchesDialogRanksBranchesBySales() throws Exception {
        // u-b2 is a copy of u-staff made by reparsing its JSON text, so later puts on one do not
        // change the other.
        team().put("u-b2", new JSONObject(team().getJSONObject("u-staff").toString()));
        for (String uid : new String[] {"u-staff", "u-b2"}) {
            team().getJSONObject(uid).put("kind", "branch");
            // One confirmed award per branch, attributed through byUid: 10,000 for u-staff and
            // 50,000 for u-b2.
            backend.db.getJSONArray("transactions").put(new JSONObject().put("businessId", "b-1").put("kind", "award").put("state", "confirmed")
                    .put("amount", uid.equals("u-b2") ? 50000 : 10000).put("byUid", uid));
        }
        signIn("merchant@dahab.test", "merchant123");
        waitUntil(() -> screen().contains("عمليات اليوم"));
        tap("الفريق");
        waitUntil(() -> screen().contains("سامر يوسف"));
        tap("الفروع");
        CharSequence[] items = shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getItems();
        // Items are ordered by sales, highest first.
        assertEquals("u-b2 · 50,000 ل.س", items[0].toString());
        assertEquals("سامر يوسف · 10,000 ل.س", items[1].toString());
    }

    @Test
    public void staffSigningInOutsideItsHoursIsRefused() throws Exception {
        // Calendar's DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday; the schedule gets every
        // day except today.
        int today = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
        JSONArray days = new JSONArray();
        for (int d = 1; d <= 7; d++) if (d != today) days.put(d);
        team().getJSONObject("u-staff").getJSONObject("schedule").put("weekdays", days);
        signInAsStaff();
        waitUntil(() -> screen().contains("لوحة التاجر مغلقة"));
        assertTrue(screen().contains("حسابكم موقوف أو خارج ساعات العمل المسموحة."));
        // A closed panel offers no tool that acts.
        assertFalse(screen().matches("(?s).*(منح نقاط لفاتورة|استبدال عرض|استبدال نقاط|سجل العمليات).*"));
        // Back inside its hours, the retry opens the panel.
        days.put(today);
        // days is the same array stored in the schedule, so adding today above changes the db's
        // copy, and tapping the closed panel's row retries.
        tapRow("لوحة التاجر مغلقة");
        waitUntil(() -> screen().contains("عمليات اليوم") && screen().contains("منح نقاط لفاتورة"));
    }
}
