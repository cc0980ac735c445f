/*
 * Opens a merchant's operation log and checks its range summaries, category filters, paging and
 * error states against the transactions stored in the backend. todayStart and storedCount work out
 * the expected counts from the raw db in a fixed UTC+3 day, so the assertions follow whatever the
 * backend holds. openLog adds a ten-day-old operation so the 7-day and 30-day ranges differ by one
 * row. The log dialog is kept in log because a later date picker replaces it as the latest dialog.
 */
package com.tellenor.dahab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import java.util.Calendar;
import java.util.regex.Pattern;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class TransactionLogTest extends AppTest {
    /**
     * Milliseconds in one day.
     */
    static final long DAY = 86400000L;

    static long todayStart() {
        // Adds three hours (10800000 ms) to find the time in UTC+3, floors to a whole day, then
        // takes the three hours off, giving that day's midnight in UTC millis. Example: at 22:00
        // UTC it is 01:00 the next day in UTC+3, so the result is 21:00 UTC of the current UTC
        // date.
        return Math.floorDiv(System.currentTimeMillis() + 10800000L, DAY) * DAY - 10800000L;
    }

    /** How many of the business's stored operations fall in [from, to). */
    int storedCount(long from, long to) throws Exception {
        JSONArray all = backend.db.getJSONArray("transactions");
        int n = 0;
        for (int i = 0; i < all.length(); i++) {
            JSONObject t = all.getJSONObject(i);
            long at = t.optLong("createdAtMillis");
            // Only business b-1 counts, and the range includes from but excludes to; a missing
            // createdAtMillis reads as 0.
            if ("b-1".equals(t.optString("businessId")) && at >= from && at < to) n++;
        }
        return n;
    }

    /**
     * Kept after openLog because later dialogs, such as the date picker, replace it as
     * ShadowDialog's latest.
     */
    Dialog log;

    int timesShown(String text) {
        // Pattern.quote makes the text literal, and limit -1 keeps trailing empty pieces, so
        // pieces minus one equals the number of occurrences even at the end. Example: "a\nb\n"
        // split on "\n" gives 3 pieces, so 2 occurrences.
        return screen().split(Pattern.quote(text), -1).length - 1;
    }

    void openLog() throws Exception {
        signIn("merchant@dahab.test", "merchant123");
        waitUntil(() -> screen().contains("عمليات اليوم"));
        // An operation ten days old: in the 30-day range, not in the 7-day one.
        backend.db.getJSONArray("transactions").put(new JSONObject().put("id", "t-old").put("businessId", "b-1").put("kind", "award")
                .put("category", "purchase").put("customerName", "قديم").put("customerCode", "C5005").put("amount", 10000)
                .put("points", 100).put("merchantDelta", -100).put("state", "confirmed")
                .put("createdAtMillis", System.currentTimeMillis() - 10 * DAY));
        tapRow("سجل العمليات");
        waitUntil(() -> screen().contains("الكل\n"));
        log = ShadowDialog.getLatestDialog();
    }

    @Test
    public void theLogSummarisesTheStoredOperationsOfEachRange() throws Exception {
        openLog();
        // One minute past now is the upper bound, so operations stamped during sign-in still fall
        // inside the range.
        long now = System.currentTimeMillis() + 60000L;
        String shown = screen();
        // The default range is seven days counting today, hence todayStart minus six days.
        assertTrue(shown, shown.contains("الكل\n" + storedCount(todayStart() - 6 * DAY, now) + "\n"));
        assertTrue(shown.contains("المشتريات\n132 عملية\n") && shown.contains("الزبائن\n2\n") && shown.contains("1,620,000 ل.س"));
        assertTrue(shown.contains("1 قيد المراجعة · 2 مُلغاة أو مرفوضة غير محتسبة"));
        assertTrue(shown.contains("المشتريات\n135\n") && shown.contains("الاستبدالات\n1\n") && shown.contains("الشحن\n1\n"));
        assertTrue(shown.contains("30,000 نقطة") && shown.contains("المبلغ المدفوع\n300,000 ل.س"));
        assertTrue(shown.contains("تُعرض أحدث 100 عملية من أصل 137."));
        // Held, rejected and reversed purchases are marked.
        assertTrue(shown.contains("قيد المراجعة\n") && shown.contains("مرفوضة\n") && shown.contains("مُلغاة\n"));
        assertTrue(shown.contains("محجوز من رصيدكم 25,000 نقطة") && shown.contains("أُلغيت وأُعيد رصيدكم"));
        tap("٣٠ يوماً");
        // 138 is the 137 of the seven-day view plus the ten-day-old operation from openLog.
        waitUntil(() -> screen().contains("الكل\n138\n"));
        tap("اليوم");
        int today = storedCount(todayStart(), now);
        // When today has no operations the log shows its empty message in place of a count.
        waitUntil(() -> screen().contains("الكل\n" + today + "\n") || today == 0 && screen().contains("لا توجد عمليات في هذه الفترة."));
        tap("مخصّص");
        // Before any date is picked, the custom range shows the same 138 as the 30-day range.
        waitUntil(() -> screen().contains("الكل\n138\n"));
        assertTrue(screen().contains("من: \u2066"));
        tap(screen().substring(screen().indexOf("من: \u2066")).split("\n")[0]);
        Calendar from = Calendar.getInstance(TransactionLog.gmtPlus3);
        from.setTimeInMillis(todayStart() - 2 * DAY);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(from.get(Calendar.YEAR), from.get(Calendar.MONTH), from.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        // The expected custom range runs from two days before today through the end of today.
        int custom = storedCount(todayStart() - 2 * DAY, todayStart() + DAY);
        // The picker was the last dialog; the log stays open under it.
        waitUntil(() -> screenText(log.getWindow().getDecorView()).contains("الكل\n" + custom + "\n"));
    }

    @Test
    public void aCategoryFetchesAllItsRowsAndShowMoreAddsAHundred() throws Exception {
        openLog();
        // The first page: the newest hundred of all categories, one of them a redemption.
        assertEquals(99, timesShown("للزبون\n"));
        // Picking purchases loads all 135 rows but lists only 100, with a show-more button for the
        // other 35; one tap shows them all because 35 is under a hundred.
        tap("المشتريات\n135");
        waitUntil(() -> screen().contains("عرض المزيد (35)"));
        assertEquals(100, timesShown("للزبون\n"));
        tap("عرض المزيد (35)");
        assertEquals(135, timesShown("للزبون\n"));
        assertFalse(screen().contains("عرض المزيد"));
        tap("الاستبدالات\n1");
        // The redemption row shows the offer and the points added back to the business balance.
        assertTrue(screen().contains("العرض: وجبة مجانية") && screen().contains("أُضيف إلى رصيدكم 500 نقطة"));
    }

    @Test
    public void offlineAndFailedLoadsShowTheirStateAndRetry() throws Exception {
        openLog();
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        // With no active network info the app finds no connection before it would request the
        // 30-day range.
        shadowOf(cm).setActiveNetworkInfo(null);
        tap("٣٠ يوماً");
        assertTrue(screen().contains("أنتم غير متصلين بالإنترنت"));
        // The same NetworkInfo object is put back before the retry, so the reload can succeed.
        shadowOf(cm).setActiveNetworkInfo(network);
        tap("إعادة المحاولة");
        waitUntil(() -> screen().contains("الكل\n138\n"));
        todayFailsUntilTheBusinessIsLinkedAgain();
        waitUntil(() -> !screen().contains("تعذّر التحميل") && screen().contains("حفاظاً على خصوصية الزبائن"));
    }
}
