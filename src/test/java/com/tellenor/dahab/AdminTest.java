/*
 * Exercises the admin panel through Robolectric: account status and password reset, reversing a
 * transaction, the printable official record, rewards, field reps and their businesses,
 * notification campaigns, and stale search answers. Tests act on labelled views, then compare the
 * screen with the backend's in-memory database. balance and awarded recompute business b-1's
 * totals from the transactions array under the state rules in their comments, so the assertions
 * follow the seeded data rather than fixed sums. The LoadingWebView shadow, switched on per test
 * through Config, captures the html printed for the official record.
 */
package com.tellenor.dahab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.webkit.WebView;
import android.widget.TextView;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class AdminTest extends AppTest {
    /** A web view that finishes loading the html it is given, as a real one does, and keeps it. */
    @Implements(WebView.class)
    public static class LoadingWebView extends ShadowWebView {
        /**
         * Static, so it outlives a single test; tests that wait for a new page set it to null
         * first.
         */
        static String html;

        @Implementation
        protected void loadDataWithBaseURL(String base, String data, String mime, String encoding, String history) {
            html = data;
            // The callbacks fire before the data reaches the base shadow, so a page-finished
            // handler runs inside this call.
            performSuccessfulPageLoadClientCallbacks();
            super.loadDataWithBaseURL(base, data, mime, encoding, history);
        }
    }

    /**
     * Linear search by uid; returns null when no user has it.
     */
    JSONObject user(String uid) {
        JSONArray users = backend.db.optJSONArray("users");
        for (int i = 0; i < users.length(); i++) if (uid.equals(users.optJSONObject(i).optString("uid"))) return users.optJSONObject(i);
        return null;
    }

    /** The business balance as the merchant panel counts it: rows neither rejected nor reversed. */
    long balance() {
        JSONArray all = backend.db.optJSONArray("transactions");
        long sum = 0;
        for (int i = 0; i < all.length(); i++) {
            JSONObject t = all.optJSONObject(i);
            // matches needs the whole state to be rejected or reversed. For example, deltas of
            // -300 on a row in any other state and 500 on a reversed row sum to -300.
            if ("b-1".equals(t.optString("businessId")) && !t.optString("state").matches("rejected|reversed")) sum += t.optLong("merchantDelta");
        }
        return sum;
    }

    void openCustomer() throws Exception {
        signIn("admin@dahab.test", "admin123");
        waitUntil(() -> screen().contains("أحمد سالم العلي"));
        tapRow("أحمد سالم العلي");
        // The points total may be grouped in Western or Arabic-Indic digits, depending on how the
        // number is formatted, so both forms are accepted.
        waitUntil(() -> screen().contains("الحالة: نشط · النقاط: 1,500") || screen().contains("الحالة: نشط · النقاط: ١٬٥٠٠"));
    }

    @Test
    public void statusChangeNeedsAReasonAndPasswordResetShowsTheNewPassword() throws Exception {
        openCustomer();
        assertTrue(screen().contains("customer@dahab.test"));
        tap("تغيير الحالة");
        assertTrue(screen().contains("إيقاف مؤقت"));
        // Carrying out the change with no reason leaves the status unchanged. The default of
        // active covers a record that has no status field.
        tap("تنفيذ");
        waitUntil(() -> screen().contains("اكتب سبب الإجراء."));
        assertEquals("active", user("u-customer").optString("status", "active"));
        tap("تغيير الحالة");
        type("سبب الإجراء", "مخالفة شروط الاستخدام");
        tap("تنفيذ");
        waitUntil(() -> screen().contains("الحالة: موقوف مؤقتاً"));
        assertEquals("مخالفة شروط الاستخدام", user("u-customer").optString("statusStatement"));
        tap("إعادة تعيين كلمة المرور");
        tap("متابعة");
        waitUntil(() -> screen().contains("كلمة المرور الجديدة"));
        String password = user("u-customer").optString("password");
        // The reset writes a new password to the record, and the screen shows that same password.
        assertFalse("customer123".equals(password));
        assertTrue(screen().contains(password));
    }

    @Test
    public void reversingATransactionRestoresTheBalances() throws Exception {
        openCustomer();
        long balance = balance();
        // Counts the reverse buttons by splitting on their label: n occurrences give n+1 pieces.
        // The -1 limit keeps a trailing empty piece when the label ends the text.
        assertEquals(2, screen().split("عكس العملية", -1).length - 1);
        tap("عكس العملية");
        type("سبب العكس", "فاتورة مكررة");
        tap("عكس");
        waitUntil(() -> screen().contains("الحالة: مُلغاة"));
        // The reversed row gave 300 points, so 1500 falls to 1200. Dropping its merchant delta of
        // -300 from balance raises the total by 300.
        assertEquals(1200, user("u-customer").optLong("points"));
        assertEquals(balance + 300, balance());
        // The reversed row no longer offers a reverse button, so one is left.
        assertEquals(1, screen().split("عكس العملية", -1).length - 1);
    }

    @Test
    @Config(shadows = LoadingWebView.class)
    public void officialRecordIsPrintedForTheChosenPeriodAndDay() throws Exception {
        openCustomer();
        tap("السجل الرسمي");
        assertTrue(screen().contains("السجل الرسمي: أحمد سالم العلي"));
        choose("شهر");
        AlertDialog record = (AlertDialog) ShadowDialog.getLatestDialog();
        // The date button is labelled with today's key.
        tap(FieldRepController.todayKey());
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // A date far in the future is confirmed, to check that it is taken back to today.
        picker.updateDate(2099, Calendar.JANUARY, 1);
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        // A day after today is taken back to today.
        assertTrue(screenText(record.getWindow().getDecorView()).contains(FieldRepController.todayKey()));
        record.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil(() -> screen().contains("صدر السجل الرسمي ✓ (المرجع REC-"));
        // The printed page names the month period ending today and lists the 300 purchase row.
        // Another customer's name is absent, since the record covers only this customer.
        assertTrue(LoadingWebView.html.contains("month حتى " + FieldRepController.todayKey()));
        assertTrue(LoadingWebView.html.contains("<td>شراء</td><td>300</td>"));
        assertFalse(LoadingWebView.html.contains("ليلى"));
    }

    @Test
    public void pausingARewardShowsAndStoresItsPausedStatus() throws Exception {
        signIn("admin@dahab.test", "admin123");
        tap("الجوائز");
        waitUntil(() -> screen().contains("عميل الشهر"));
        tapAfter("عميل الشهر", "إيقاف");
        // The row's lines show the paused status, and the enable action now takes the place of the
        // pause action.
        waitUntil(() -> screen().contains("عميل الشهر\nالحالة: paused\nتفعيل"));
        assertEquals("paused", backend.db.getJSONArray("rewards").getJSONObject(0).getString("status"));
    }

    @Test
    public void fieldRepsAreListedSearchedOpenedAndDeleted() throws Exception {
        signIn("admin@dahab.test", "admin123");
        tap("المندوبون");
        waitUntil(() -> screen().contains("رامي المندوب (FR101)") && screen().contains("سليم الحلبي (FR102)"));
        assertTrue(screen().contains("المنشآت: 4 · مكتب الميدان"));
        // The search matches rep codes in any case: fr102 finds FR102 and hides FR101.
        type("ابحث باسم المندوب أو رمزه", "fr102");
        tap("بحث");
        waitUntil(() -> screen().contains("سليم الحلبي (FR102)") && !screen().contains("رامي المندوب (FR101)"));
        tap("مسح");
        waitUntil(() -> screen().contains("رامي المندوب (FR101)"));
        tap("رامي المندوب (FR101)");
        waitUntil(() -> screen().contains("صيدلية الشفاء") && screen().contains("ملابس الربيع"));
        // A business of the other rep is not listed under FR101.
        assertFalse(screen().contains("حلويات السلام"));
        tap("رجوع");
        waitUntil(() -> screen().contains("سليم الحلبي (FR102)"));
        tapAfter("سليم الحلبي (FR102)", "حذف");
        // The second tap confirms the delete.
        tap("حذف");
        waitUntil(() -> !screen().contains("سليم الحلبي (FR102)") && screen().contains("رامي المندوب (FR101)"));
        assertEquals(1, backend.db.getJSONArray("fieldReps").length());
        JSONObject orphan = backend.db.getJSONObject("field").getJSONArray("businesses").getJSONObject(4);
        assertEquals("حلويات السلام", orphan.getString("name"));
        // The deleted rep's business, at index 4 in the seed, stays in the field list but loses
        // its repCode.
        assertFalse(orphan.has("repCode"));
    }

    @Test
    public void aNotificationCampaignIsQueued() throws Exception {
        signIn("admin@dahab.test", "admin123");
        tap("الإشعارات");
        tap("حملة إشعارات جديدة");
        type("عنوان الإشعار", "عروض الأسبوع");
        type("نص الإشعار", "قصير");
        tap("إضافة إلى الطابور");
        // The short text is refused on the field before any request is sent; the single queued
        // campaign below shows that nothing was added by this attempt.
        assertEquals("اكتب نص الإشعار.", field("نص الإشعار").getError().toString());
        type("نص الإشعار", "ضعف النقاط في كل المتاجر هذا الأسبوع.");
        tap("إضافة إلى الطابور");
        waitUntil(() -> screen().contains("أُضيفت الحملة إلى الطابور ✓ (الجميع: "));
        JSONArray campaigns = backend.db.getJSONObject("field").getJSONArray("campaigns");
        assertEquals(1, campaigns.length());
        assertEquals("queued", campaigns.getJSONObject(0).getString("status"));
        // A campaign with no audience chosen targets all and waits in the queue.
        assertEquals("all", campaigns.getJSONObject(0).getString("target"));
    }

    @Test
    public void aBusinessIsAssignedToAnotherRep() throws Exception {
        signIn("admin@dahab.test", "admin123");
        tap("المندوبون");
        waitUntil(() -> screen().contains("رامي المندوب (FR101)"));
        tap("رامي المندوب (FR101)");
        waitUntil(() -> screen().contains("إسناد منشأة إلى مندوب آخر"));
        tapAfter("إسناد منشأة إلى مندوب آخر", "بقالة النور");
        type("رمز المندوب الجديد", "FR999");
        tap("إسناد");
        // An unknown rep code is refused by the backend, and the assign button is enabled again
        // for another try.
        waitUntil(() -> screen().contains("المنشأة أو المندوب غير موجود."));
        assertTrue(views(TextView.class).stream().filter(v -> "إسناد".contentEquals(v.getText())).findFirst().get().isEnabled());
        type("رمز المندوب الجديد", "fr102");
        tap("إسناد");
        // The business leaves FR101's list, then appears under FR102 next to the business that rep
        // already had.
        waitUntil(() -> screen().contains("رامي المندوب (FR101)") && !screen().contains("بقالة النور"));
        tap("رجوع");
        waitUntil(() -> screen().contains("سليم الحلبي (FR102)"));
        tap("سليم الحلبي (FR102)");
        waitUntil(() -> screen().contains("حلويات السلام") && screen().contains("بقالة النور"));
    }

    @Test
    @Config(shadows = LoadingWebView.class)
    public void officialRecordLeavesAHeldInvoiceUncountedUntilItIsApproved() throws Exception {
        signIn("admin@dahab.test", "admin123");
        waitUntil(() -> screen().contains("أحمد سالم العلي"));
        // Filtering to store owners hides the customer, which shows the filter applied before the
        // owner's row is opened.
        tap("أصحاب المتاجر فقط");
        waitUntil(() -> screen().contains("محمود خالد الحسن") && !screen().contains("أحمد سالم العلي"));
        tapRow("محمود خالد الحسن");
        // The approve button shows that the owner's business has an invoice held for review.
        waitUntil(() -> screen().contains("اعتماد الفاتورة"));
        // The month's record names kinds and states in Arabic words and gives no points for the held invoice.
        tap("السجل الرسمي");
        choose("شهر");
        // Cleared so that the wait below sees the page printed by this action, not one left over
        // from an earlier test.
        LoadingWebView.html = null;
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil(() -> LoadingWebView.html != null);
        assertTrue(LoadingWebView.html.contains("<td>شراء</td><td>25000</td><td>قيد المراجعة</td>"));
        // 30 * 86400000 ms is 30 days. The month total must equal the awards since then that are
        // not held, so the held purchase adds no points.
        assertTrue(LoadingWebView.html.contains("مجموع النقاط الممنوحة: " + awarded(System.currentTimeMillis() - 30 * 86400000L) + "</p>"));
        tap("اعتماد الفاتورة");
        waitUntil(() -> !screen().contains("اعتماد الفاتورة") && screen().contains("محمود خالد الحسن"));
        LoadingWebView.html = null;
        // After approval, the day's record is printed from the owner's view.
        tap("سجل اليوم");
        waitUntil(() -> LoadingWebView.html != null);
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        // Today's key is parsed as midnight in the Damascus zone, the start of the day the record
        // covers.
        day.setTimeZone(FieldRepController.damascusZone);
        assertTrue(LoadingWebView.html.contains("<h2>السجل الرسمي: مطعم الذهب</h2>"));
        assertTrue(LoadingWebView.html.contains("مجموع النقاط الممنوحة: " + awarded(day.parse(FieldRepController.todayKey()).getTime()) + "</p>"));
    }

    /** The business's awards since the time whose points were given: neither rejected, reversed nor held. */
    long awarded(long since) throws Exception {
        long sum = 0;
        JSONArray all = backend.db.getJSONArray("transactions");
        for (int i = 0; i < all.length(); i++) {
            JSONObject t = all.getJSONObject(i);
            // Only b-1's award rows from since onwards count, and the whole-string match leaves
            // out rows that are rejected, reversed or held.
            if ("b-1".equals(t.optString("businessId")) && "award".equals(t.optString("kind")) && t.optLong("createdAtMillis") >= since
                    && !t.optString("state").matches("rejected|reversed|held")) sum += t.optLong("points");
        }
        return sum;
    }

    @Test
    public void anAnswerToAnOlderSearchDoesNotReplaceTheList() throws Exception {
        signIn("admin@dahab.test", "admin123");
        waitUntil(() -> screen().contains("أحمد سالم العلي"));
        // The search's answer is held back until another tab has cleared the query.
        synchronized (backend) {
            type("بحث بالاسم أو البريد أو الرمز", "هالة");
            tap("بحث");
            // The sleeps give the UI time to send the search and to handle the tab switch while
            // the answer is still held back.
            Thread.sleep(500);
            tap("الجوائز");
        }
        Thread.sleep(500);
        tap("الحسابات");
        // Back on the accounts tab, the full list shows both the first customer and the searched
        // one, so the late answer did not narrow it.
        waitUntil(() -> screen().contains("أحمد سالم العلي") && screen().contains("هالة منير"));
    }

    @Test
    public void rewardsFilterByStatusStaysInItsTab() throws Exception {
        signIn("admin@dahab.test", "admin123");
        tap("الجوائز");
        waitUntil(() -> screen().contains("عميل الشهر"));
        tapAfter("عميل الشهر", "إيقاف");
        waitUntil(() -> screen().contains("الحالة: paused"));
        tap("المفعّلة");
        // The active filter shows only the reward that was not paused.
        waitUntil(() -> screen().contains("سحب الجمعة") && !screen().contains("عميل الشهر"));
        tap("الحسابات");
        waitUntil(() -> screen().contains("أحمد سالم العلي"));
        // The accounts search box is empty, so the rewards filter did not leak into the accounts
        // query.
        assertEquals("", field("بحث بالاسم أو البريد أو الرمز").getText().toString());
    }
}
