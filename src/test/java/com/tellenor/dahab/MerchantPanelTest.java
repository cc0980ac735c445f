/*
 * Robolectric tests of the merchant panel. They cover awarding points with input checks, invoices
 * held for review, a customer's history, staff permissions and caps, the two-tap redeem, and
 * coupon top-up with the account card. Each test signs in as owner or staff, acts through the
 * panel, and checks both the screen text and the records in backend.db that stored finds. At
 * 25,000 → 250 points and 10,000 → 100, awards seen here give one point per 100 of invoice.
 */
package com.tellenor.dahab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.content.Context;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
public class MerchantPanelTest extends AppTest {
    /** A stored record of the stand-in backend: the first item of the array whose key field has the value. */
    JSONObject stored(String array, String key, String value) throws Exception {
        JSONArray items = backend.db.getJSONArray(array);
        // Returns the first matching record in array order, or null when none matches. Callers
        // chain calls on the result, so a miss fails with NullPointerException.
        for (int i = 0; i < items.length(); i++) if (value.equals(items.getJSONObject(i).optString(key))) return items.getJSONObject(i);
        return null;
    }

    void signInAsOwner() throws Exception {
        signIn("merchant@dahab.test", "merchant123");
        waitUntil(() -> screen().contains("عمليات اليوم"));
    }

    @Test
    public void ownerAwardsPointsForAPurchase() throws Exception {
        signInAsOwner();
        // Counting first means index before is the transaction the award appends.
        int before = backend.db.getJSONArray("transactions").length();
        String answer = award("C1001", "25000");
        assertTrue(answer, answer.contains("مُنحت النقاط ✓") && answer.contains("أحمد سالم العلي: 250 نقطة"));
        // 1,500 before plus 250 for a 25,000 invoice gives 1,750.
        assertEquals(1750, stored("users", "uid", "u-customer").getLong("points"));
        JSONObject last = backend.db.getJSONArray("transactions").getJSONObject(before);
        assertEquals(25000, last.getLong("amount"));
        // The business balance drops by the points granted.
        assertEquals(-250, last.getLong("merchantDelta"));
        waitUntil(() -> screen().contains("250 نقطة\n") && screen().contains("ورديتي: 1 عملية · 250 نقطة"));
        // A missing amount or code is caught before any call.
        type("رمز دهب للزبون", "C1001");
        // An empty amount is refused with a prompt on screen.
        type("قيمة الفاتورة (ل.س)", "");
        tap("منح النقاط");
        assertTrue(screen().contains("أدخلوا رمز الزبون وقيمة الفاتورة."));
        assertTrue(award("C9999", "10000").contains("لا يوجد زبون بهذا الرمز."));
    }

    @Test
    public void aHeldInvoiceIsNotCountedAsGivenBeforeItsReview() throws Exception {
        // With the review threshold at 50,000, the 60,000 invoice is held, and only the 25,000 one
        // counts in today's tile and the shift line.
        stored("businesses", "id", "b-1").put("reviewAbove", 50000);
        signInAsOwner();
        assertTrue(award("C1001", "60000").contains("الفاتورة قيد المراجعة"));
        assertTrue(award("C1001", "25000").contains("مُنحت النقاط ✓"));
        waitUntil(() -> screen().contains("عمليات اليوم\n1\n250 نقطة") && screen().contains("ورديتي: 1 عملية · 250 نقطة"));
    }

    @Test
    public void customerHistoryNamesStatesInArabic() throws Exception {
        signInAsOwner();
        type("رمز دهب للزبون", "C3003");
        tap("سجل هذا الزبون");
        waitUntil(() -> screen().contains("سامي ناصر"));
        assertTrue(screen().contains("شراء · 25,000 نقطة") && screen().contains("قيد المراجعة") && screen().contains("مرفوضة"));
    }

    @Test
    public void staffWithoutTheHistoryPermissionGetNoLog() throws Exception {
        // Turning this staff permission off hides the history row from the panel.
        stored("businesses", "id", "b-1").getJSONObject("team").getJSONObject("u-staff").getJSONObject("permissions").put("canViewHistory", false);
        signInAsStaff();
        waitUntil(() -> screen().contains("عمليات اليوم"));
        assertFalse(screen().contains("سجل العمليات"));
    }

    @Test
    public void staffPurchaseOverItsInvoiceCapOrPointsCapIsRefused() throws Exception {
        signInAsStaff();
        waitUntil(() -> screen().contains("عمليات اليوم"));
        // A 150,000 invoice is over the staff invoice cap, which allows 100,000. Two 100,000
        // awards add 1,000 points each. One more of 1,000 would add 10 and pass the daily points
        // cap, so the balance ends at 1,500 + 2,000 = 3,500.
        assertTrue(award("C1001", "150000").contains("قيمة الفاتورة أعلى من الحد المسموح لهذا الحساب."));
        assertTrue(award("C1001", "100000").contains("مُنحت النقاط ✓"));
        assertTrue(award("C1001", "100000").contains("مُنحت النقاط ✓"));
        assertTrue(award("C1001", "1000").contains("تتجاوز هذه العملية سقف النقاط اليومي لهذا الحساب."));
        assertEquals(3500, stored("users", "uid", "u-customer").getLong("points"));
    }

    @Test
    public void redeemPanelNeedsTheArmedSecondTap() throws Exception {
        signInAsOwner();
        tapRow("استبدال نقاط");
        tap("استبدال");
        // With no offer chosen, the button only shows a prompt.
        assertTrue(screen().contains("اختاروا العرض وأدخلوا رمز الزبون."));
        tap("وجبة مجانية · 500");
        type("رمز دهب للزبون", "C1001");
        tap("استبدال");
        // The first valid tap only arms the button.
        assertTrue(screen().contains("اضغطوا مجدداً لتأكيد الاستبدال"));
        // Not confirmed in time, the button disarms itself and nothing is redeemed.
        waitUntil(() -> !screen().contains("اضغطوا مجدداً"));
        // The armed tap timed out, so the balance is unchanged.
        assertEquals(1500, stored("users", "uid", "u-customer").getLong("points"));
        tap("استبدال");
        // The confirming tap goes to the button under its armed label.
        tap("اضغطوا مجدداً لتأكيد الاستبدال");
        waitUntil(() -> screen().contains("تمّ الاستبدال ✓"));
        // 1,500 − 500 for the chosen offer leaves 1,000.
        assertTrue(screen().contains("رصيد الزبون الآن 1,000 نقطة"));
        assertEquals("وجبة مجانية", stored("transactions", "kind", "redemption").optString("offerTitle"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void shamCashCouponTopsUpOnceAndTheCardShowsTheAccount() throws Exception {
        signInAsOwner();
        tapRow("شحن الرصيد");
        tap("شحن بالكوبون");
        assertTrue(screen().contains("أدخلوا رمز الكوبون."));
        type("رمز الكوبون", "SHAM-5000");
        tap("شحن بالكوبون");
        // The 5,000 coupon brings the balance from 9,300 to 14,300.
        waitUntil(() -> screen().contains("أُضيف 5,000 نقطة. الرصيد الآن 14,300."));
        tap("شحن بالكوبون");
        // Sending the same code again is refused as used.
        waitUntil(() -> screen().contains("الكوبون غير صحيح أو مستخدم."));
        tap("بطاقة شام كاش");
        waitUntil(() -> screen().contains("0933999000"));
        assertTrue(screen().contains("شركة دهب للخدمات"));
        assertEquals("0933999000", qrShown());
        tap("نسخ رقم الحساب");
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("0933999000", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // After copying, the copy button is no longer shown.
        assertFalse(screen().contains("نسخ رقم الحساب"));
    }
}
