/*
 * Robolectric tests of the merchant's insight tools. They seed confirmed purchases into
 * backend.db, sign in as the merchant and open a tool row. Then they check the rendered screen
 * text for each date range, the bar chart's day picker, branch and invite figures, the loyal
 * customers list and its paging, and the gift flow that writes a notification. purchase can be
 * called after a screen has loaded, so only figures that are loaded again include it.
 */
package com.tellenor.dahab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MerchantInsightsTest extends AppTest {
    /**
     * Milliseconds in a day: 24 × 60 × 60 × 1000.
     */
    static final long DAY = 86400000L;

    /** Stores a confirmed purchase of the business, days old. */
    void purchase(String code, String name, double daysAgo) throws Exception {
        // The id joins code and age, for example "t-C500510.0", so several purchases by one
        // customer stay distinct. Each purchase is 10,000 with 100 points, and the business
        // balance changes by −100.
        backend.db.getJSONArray("transactions").put(new JSONObject().put("id", "t-" + code + daysAgo).put("businessId", "b-1")
                .put("kind", "award").put("category", "purchase").put("customerName", name).put("customerCode", code).put("amount", 10000)
                .put("points", 100).put("merchantDelta", -100).put("state", "confirmed")
                .put("createdAtMillis", System.currentTimeMillis() - (long) (daysAgo * DAY)));
    }

    void open(String tool) throws Exception {
        signIn("merchant@dahab.test", "merchant123");
        waitUntil(() -> screen().contains("عمليات اليوم"));
        tapRow(tool);
    }

    @Test
    public void dashboardShowsEachRangeFromTheStoredOperations() throws Exception {
        signIn("merchant@dahab.test", "merchant123");
        waitUntil(() -> screen().contains("عمليات اليوم"));
        // The placeholder check runs while holding the backend object's monitor.
        synchronized (backend) {
            tapRow("أداء المنشأة");
            waitUntil(() -> true);
            // While the figures load, each pulsing block keeps its height.
            List<Integer> heights = new ArrayList<>();
            // Exact class equality keeps plain View blocks and skips every subclass such as
            // TextView. Six are expected, none with zero height.
            for (View block : views(View.class)) if (block.getClass() == View.class) heights.add(block.getHeight());
            assertEquals(6, heights.size());
            assertFalse(heights.toString(), heights.contains(0));
        }
        waitUntil(() -> screen().contains("العمليات المؤكّدة"));
        // Added after the default range has loaded, 10 days old, so it shows up only when the
        // 30-day range is picked below (132 becomes 133).
        purchase("C5005", "قديم", 10);
        String shown = screen();
        assertTrue(shown, shown.contains("العمليات المؤكّدة\n132\n1 قيد المراجعة الآن"));
        // 1,620,000 ÷ 132 ≈ 12,272.7, and the screen shows 12,272, so the average drops the
        // fraction.
        assertTrue(shown.contains("المبيعات (ل.س)\n1,620,000\nمتوسط الفاتورة 12,272 ل.س"));
        assertTrue(shown.contains("النقاط الممنوحة\n16,200\nاستُبدل عندكم 500 نقطة"));
        assertTrue(shown.contains("رصيد التوزيع\n9,300\n"));
        tap("اليوم");
        waitUntil(() -> screen().contains("الأرقام عن اليوم"));
        assertTrue(screen().contains("العمليات المؤكّدة\n0\n"));
        tap("30 يوماً");
        waitUntil(() -> screen().contains("العمليات المؤكّدة\n133\n"));
        // The chart: today is picked first; a tap on another bar shows that day.
        BarChartView chart = views(BarChartView.class).get(0);
        // Same locale and GMT+3 zone as the app, so the formatted day matches the chart label.
        SimpleDateFormat day = new SimpleDateFormat("EEEE d MMMM", UiHelper.arabicLocale);
        day.setTimeZone(TransactionLog.gmtPlus3);
        assertTrue(screen().contains(day.format(System.currentTimeMillis()) + " · 0 ل.س"));
        // The centre of the eleventh of 14 equal slots. The next assertion shows that slot is the
        // day ten days back, carrying the 10,000 purchase.
        float x = chart.getWidth() * 10.5f / 14;
        chart.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, x, 5, 0));
        assertTrue(screen().contains(day.format(System.currentTimeMillis() - 10 * DAY) + " · 10,000 ل.س"));
        tap("العمليات");
        assertTrue(screen().contains("133 عملية\n"));
        tap("زبائن جدد");
        assertTrue(screen().contains("3 زبون جديد\n"));
        // Each range can be picked again after another.
        tap("7 أيام");
        waitUntil(() -> screen().contains("الأرقام عن آخر 7 أيام"));
    }

    @Test
    public void dashboardShowsInvitesBranchesAndTheTrial() throws Exception {
        // Marks the first user as referred by the business's code, which feeds the invite figure.
        backend.db.getJSONArray("users").getJSONObject(0).put("referredBy", "MB1001");
        backend.db.getJSONArray("businesses").getJSONObject(0).getJSONObject("team").getJSONObject("u-staff").put("kind", "branch");
        purchase("C1001", "أحمد", 0.1);
        JSONArray all = backend.db.getJSONArray("transactions");
        // Attributes the new purchase to the staff member marked as a branch above, so the
        // branches list shows 1 operation, 100 points and 10,000.
        all.getJSONObject(all.length() - 1).put("byUid", "u-staff");
        open("أداء المنشأة");
        waitUntil(() -> screen().contains("الفروع"));
        String shown = screen();
        assertTrue(shown, shown.contains("سامر يوسف\n1 عملية · 100 نقطة\n10,000 ل.س"));
        assertTrue(shown.contains("اشتروا عندكم أولاً · 1") && shown.contains("قبول تجريبي حتى نهاية العام"));
    }

    @Test
    public void aFailedDashboardLoadOffersARetryThatWorks() throws Exception {
        open("أداء المنشأة");
        waitUntil(() -> screen().contains("العمليات المؤكّدة"));
        todayFailsUntilTheBusinessIsLinkedAgain();
        waitUntil(() -> screen().contains("الأرقام عن اليوم"));
    }

    @Test
    public void loyalCustomersAreCountedPerPeriodAndShowMoreListsTheRest() throws Exception {
        // 102 customers, C6100 to C6201, each with one purchase 60 days old. They fall outside the
        // default period (2 buyers) and inside 90 days (2 + 102 = 104).
        for (int i = 0; i < 102; i++) purchase("C6" + (100 + i), "زبون " + i, 60);
        open("زبائني الدائمون");
        waitUntil(() -> screen().contains("زبائن اشتروا\n2\n"));
        assertTrue(screen().contains("1. ليلى\n") && screen().contains("130 عملية شراء") && screen().contains("عمليتا شراء"));
        tap("٩٠ يوماً");
        waitUntil(() -> screen().contains("زبائن اشتروا\n104\n"));
        // Only 100 of the 104 are listed until more are requested. Loading the rest shows the
        // 104th and removes the button.
        assertTrue(screen().contains("يُعرض أكثر 100 زبوناً تعاملاً من أصل 104."));
        tap("عرض المزيد");
        waitUntil(() -> screen().contains("104. زبون"));
        assertFalse(screen().contains("عرض المزيد"));
    }

    @Test
    public void aGiftShowsItsTextRefusesAShortPrizeAndWaitsForTheNextDate() throws Exception {
        open("زبائني الدائمون");
        waitUntil(() -> screen().contains("2. أحمد\n"));
        tapAfter("2. أحمد", "إرسال هدية");
        assertTrue(screen().contains("إرسال هدية إلى أحمد"));
        // The preview text follows each keystroke. The two-letter prize shows in the message but
        // is refused on sending.
        type("مثال: وجبة مجانية لشخصين", "قه");
        assertTrue(screen().contains("مبروك! اختارتكم «مطعم الذهب» تقديراً لكم بوصفكم من أكثر زبائنها تعاملاً معها (عمليتا شراء)، وتقدّم لكم: قه."));
        tap("إرسال الهدية");
        assertTrue(screen().contains("يُرجى كتابة اسم الهدية."));
        type("مثال: وجبة مجانية لشخصين", "قهوة مجانية");
        tap("إرسال الهدية");
        waitUntil(() -> screen().contains("أُرسلت الهدية، وستظهر للزبون في «الإشعارات»."));
        JSONArray notes = backend.db.getJSONArray("notifications");
        // The newest notification's body is the prize text alone.
        assertEquals("قهوة مجانية", notes.getJSONObject(notes.length() - 1).getString("body"));
        tap("تحديث");
        waitUntil(() -> screen().contains("تحديث") && screen().contains("أُرسلت هدية في"));
        // Splitting with limit −1 keeps trailing empty pieces, so pieces − 1 counts the
        // occurrences. After the refresh only one row still offers the gift button.
        assertEquals(1, screen().split("إرسال هدية\n", -1).length - 1);
    }
}
