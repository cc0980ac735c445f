/*
 * Tests the field rep's panel and its owner-side counterpart against the backend's field store. It
 * covers sign-in and sign-out, the business tree and its activity filters, recording and checking
 * visits, the visits list and its outcome changes, and chats with businesses with hand-over to
 * admin. It also covers refused sessions and the home-tab shortcuts. The helpers read visits
 * straight from the store, and shows matches whole screen lines, so a name quoted inside another
 * line does not count.
 */
package com.tellenor.dahab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.widget.CheckBox;
import android.widget.Spinner;
import java.util.Arrays;
import java.util.Calendar;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class FieldRepTest extends AppTest {
    /**
     * Submits the rep sign-in without waiting; each test waits for the result it expects.
     */
    void repSignIn(String code, String password) throws Exception {
        launch();
        if (screen().contains("أوافق")) tap("أوافق");
        tap("طرق دخول أخرى");
        choose("مندوب ميداني");
        type("رمز المندوب", code);
        type("كلمة المرور", password);
        tap("دخول");
    }

    @Test
    public void repSignOutReturnsToTheFullSignInPanel() throws Exception {
        repSignIn("FR101", "rep12345");
        waitUntil(() -> screen().contains("خروج المندوب"));
        // Signing out returns to the panel with every sign-in option, not just the rep form.
        tap("خروج المندوب");
        assertTrue(screen().contains("طرق دخول أخرى") && screen().contains("إنشاء حساب جديد"));
    }

    /**
     * Returns the first stored visit with this name, or null if none has it.
     */
    JSONObject visit(String name) {
        JSONArray visits = backend.db.optJSONObject("field").optJSONArray("visits");
        for (int i = 0; i < visits.length(); i++) if (name.equals(visits.optJSONObject(i).optString("name"))) return visits.optJSONObject(i);
        return null;
    }

    /**
     * True only when some screen line equals line exactly.
     */
    static boolean shows(String screen, String line) {
        return Arrays.asList(screen.split("\n")).contains(line);
    }

    @Test
    public void repSignsInAndFiltersTheBusinessTree() throws Exception {
        // Adds a customer referred by code MB1001, counted as brought in but with no purchase.
        backend.db.getJSONArray("users").put(new JSONObject().put("uid", "u-sami").put("role", "customer").put("code", "C3003").put("referredBy", "MB1001"));
        repSignIn("FR101", "wrong-pass");
        waitUntil(() -> screen().contains("رمز المندوب أو كلمة المرور غير صحيحة."));
        // A failed sign-in leaves no rep set on the activity.
        assertNull(activity.fieldRep);
        tap("طرق دخول أخرى");
        choose("مندوب ميداني");
        // The code is typed in lower case and is still accepted.
        type("رمز المندوب", "fr101");
        type("كلمة المرور", "rep12345");
        tap("دخول");
        waitUntil(() -> screen().contains("صيدلية الشفاء"));
        String s = screen();
        assertTrue(s.contains("رامي المندوب") && s.contains("مندوب ميداني · FR101"));
        // The tree: a business, then the branches it invited, each naming its parent.
        assertTrue(s.indexOf("مطعم الذهب") < s.indexOf("مقهى الياسمين") && s.indexOf("مقهى الياسمين") < s.indexOf("صيدلية الشفاء"));
        assertTrue(s.contains("دعتها: مقهى الياسمين"));
        // Held, rejected and reversed invoices are not purchases whose points were given.
        assertTrue(s.contains("شراء: 132 هذا الأسبوع، 132 في 30 يوماً") && s.contains("زبائن جلبتهم: 1 (اشترى 0)"));
        // This business is in the store but not in the rep's tree.
        assertFalse(s.contains("حلويات السلام"));
        // Each filter tab paired with the one business it should show on its own.
        String[][] filters = {{"نشطة", "مطعم الذهب"}, {"بطيئة", "مقهى الياسمين"}, {"متوقفة", "صيدلية الشفاء"}, {"قيد المراجعة", "بقالة النور"}};
        for (String[] filter : filters) {
            tap(filter[0]);
            waitUntil(() -> screen().contains(filter[1]));
            // Array identity matches only the same pair. shows is needed because parent names also
            // appear inside other businesses' invited-by lines.
            for (String[] other : filters) assertEquals(other == filter, shows(screen(), other[1]));
        }
        tap("الكل");
        waitUntil(() -> screen().contains("مطعم الذهب") && screen().contains("بقالة النور"));
    }

    @Test
    public void newVisitIsCheckedThenStoredWithItsLocation() throws Exception {
        repSignIn("FR101", "rep12345");
        waitUntil(() -> screen().contains("صيدلية الشفاء"));
        tap("زيارة جديدة");
        // A one-letter name is refused with a request to write the name.
        type("اسم المنشأة", "م");
        tap("حفظ الزيارة");
        waitUntil(() -> screen().contains("يُرجى كتابة اسم المنشأة."));
        type("اسم المنشأة", "فرن الأمل");
        // The full name matches an earlier visit, whose rep and note are shown before saving.
        waitUntil(() -> screen().contains("زارها من قبل رامي المندوب"));
        assertTrue(screen().contains("زيارة لاحقة، يريد رؤية العرض"));
        type("المنطقة", "المهاجرين");
        tap("زيارة لاحقة");
        tap("حفظ الزيارة");
        // A later visit with no date set is refused, so the store still holds only the earlier
        // visit.
        waitUntil(() -> screen().contains("يُرجى تحديد موعد الزيارة اللاحقة."));
        assertEquals(1, visitCount("فرن الأمل"));
        tap("وافقت");
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(33.51);
        here.setLongitude(36.29);
        here.setTime(System.currentTimeMillis());
        // Feeds a GPS fix to the location manager so the save can attach coordinates.
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        // Ticks the first shown check box of the form before saving.
        views(CheckBox.class).get(0).setChecked(true);
        tap("حفظ الزيارة");
        waitUntil(() -> visitCount("فرن الأمل") == 2);
        // The new visit is expected at index 5 of the stored visits.
        JSONObject stored = backend.db.getJSONObject("field").getJSONArray("visits").getJSONObject(5);
        assertEquals("agreed", stored.getString("outcome"));
        assertEquals("المهاجرين", stored.getString("area"));
        assertEquals(33.51, stored.getDouble("lat"), 1e-9);
        assertEquals(36.29, stored.getDouble("lng"), 1e-9);
    }

    int visitCount(String name) {
        JSONArray visits = backend.db.optJSONObject("field").optJSONArray("visits");
        int n = 0;
        for (int i = 0; i < visits.length(); i++) if (name.equals(visits.optJSONObject(i).optString("name"))) n++;
        return n;
    }

    @Test
    public void visitsListDueFirstWithCountsAndOutcomesChange() throws Exception {
        repSignIn("FR101", "rep12345");
        waitUntil(() -> screen().contains("صيدلية الشفاء"));
        tap("الزيارات");
        waitUntil(() -> screen().contains("ملابس الربيع"));
        String s = screen();
        assertTrue(s.contains("الكل (4)") && s.contains("خطة الزيارات (2)") && s.contains("وافقت (1)") && s.contains("لم توافق (1)"));
        // One follow-up is due today.
        assertTrue(s.contains("حان موعدها اليوم\n1"));
        // The due follow-up comes first, then the rest, newest first.
        assertTrue(s.indexOf("فرن الأمل") < s.indexOf("ملابس الربيع") && s.indexOf("ملابس الربيع") < s.indexOf("مقهى الياسمين")
                && s.indexOf("مقهى الياسمين") < s.indexOf("إلكترونيات الشام"));
        // A follow-up date that has passed is marked as due.
        assertTrue(s.contains("الموعد: 2024-01-10 (حان)"));
        tapAfter("ملابس الربيع", "وافقت");
        // Agreeing raises the agreed count from 1 to 2.
        waitUntil(() -> "agreed".equals(visit("ملابس الربيع").optString("outcome")) && screen().contains("وافقت (2)"));
        // The café's earlier agreement becomes a refusal: agreed drops back to 1 and refused rises
        // to 2.
        tapAfter("مقهى الياسمين", "لم توافق");
        waitUntil(() -> "refused".equals(visit("مقهى الياسمين").optString("outcome")));
        waitUntil(() -> screen().contains("وافقت (1)") && screen().contains("لم توافق (2)"));
        tapAfter("إلكترونيات الشام", "موعد جديد");
        // The new date is chosen in the date picker that the button opens.
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(2099, Calendar.MAY, 3);
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        waitUntil(() -> "2099-05-03".equals(visit("إلكترونيات الشام").optString("nextVisitDay")));
        // Setting a new date also sets the outcome to later.
        assertEquals("later", visit("إلكترونيات الشام").getString("outcome"));
        waitUntil(() -> screen().contains("الموعد: 2099-05-03"));
    }

    @Test
    public void repChatsWithABusinessAndTransfersToAdmin() throws Exception {
        repSignIn("FR101", "rep12345");
        waitUntil(() -> screen().contains("صيدلية الشفاء"));
        tap("المحادثات");
        waitUntil(() -> screen().contains("نحتاج ملصقات جديدة."));
        assertTrue(screen().contains("1 جديدة"));
        tapRow("مقهى الياسمين");
        waitUntil(() -> screen().contains("نحتاج ملصقات جديدة.") && screen().contains("[اكتبوا رسالة…]"));
        // Sends an empty message first; the count checked below shows that it stored nothing.
        tap("إرسال");
        type("اكتبوا رسالة…", "تصلكم غداً.");
        tap("إرسال");
        // The thread of the second field business, which holds one message before the reply.
        JSONArray thread = backend.db.getJSONObject("field").getJSONArray("businesses").getJSONObject(1).getJSONArray("thread");
        waitUntil(() -> thread.length() > 1 && field("اكتبوا رسالة…").length() == 0 && screen().contains("تصلكم غداً."));
        // The empty send before it stored nothing.
        assertEquals(2, thread.length());
        assertEquals("rep", thread.getJSONObject(1).getString("by"));
        tap("تحويل إلى إدارة نور");
        type("اختياري", "يطلبون ملصقات كبيرة");
        tap("تحويل");
        waitUntil(() -> thread.length() == 3);
        // Handing over appends a line to the thread that carries the typed note.
        assertEquals("حُوِّلت المحادثة إلى الإدارة: يطلبون ملصقات كبيرة", thread.getJSONObject(2).getString("text"));
        JSONObject queued = backend.db.getJSONObject("field").getJSONArray("adminQueue").getJSONObject(0);
        // The admin queue entry names the business by its key and records the rep as sender.
        assertEquals("fb-2", queued.getString("businessKey"));
        assertEquals("rep", queued.getString("from"));
    }

    @Test
    public void ownerSeesTheLinkedRepAndReadingClearsTheUnreadCount() throws Exception {
        // The owner's side of the same link: the dashboard names the rep and counts one unread
        // message.
        signIn("merchant@dahab.test", "merchant123");
        waitUntil(() -> screen().contains("مندوبكم من نور: رامي المندوب"));
        assertTrue(screen().contains("1 جديدة"));
        tap("فتح المحادثة");
        waitUntil(() -> screen().contains("أهلاً بكم، أمرّ غداً إن شاء الله."));
        tap("رجوع");
        // Opening the chat marks it read, so the count is gone on return.
        waitUntil(() -> screen().contains("مندوبكم من نور: رامي المندوب") && !screen().contains("1 جديدة"));
    }

    @Test
    public void homeTabShowsARefusedSessionWithItsRetry() throws Exception {
        repSignIn("FR101", "rep12345");
        waitUntil(() -> screen().contains("صيدلية الشفاء"));
        // The last purchase that counts (the held invoice) was a day ago.
        assertTrue(screen().contains("آخر عملية: أمس"));
        // Dropping every issued token makes the backend refuse the rep's session on the next call.
        backend.tokens.clear();
        tap("الزيارات");
        waitUntil(() -> screen().contains("سجّل دخول المندوب من جديد."));
        tap("منشآتي");
        waitUntil(() -> screen().contains("سجّل دخول المندوب من جديد.") && screen().contains("إعادة المحاولة"));
        // The refusal is shown with a retry instead of an empty list.
        assertFalse(screen().contains("لا توجد منشآت هنا بعد."));
    }

    @Test
    public void dueVisitsListOpensTheOutcomeDialog() throws Exception {
        repSignIn("FR101", "rep12345");
        waitUntil(() -> screen().contains("صيدلية الشفاء"));
        tap("زيارات وافقت");
        // The agreed-visits list gives each business a link to all of its visits.
        waitUntil(() -> screen().contains("مقهى الياسمين\nكل الزيارات"));
        tap("إغلاق");
        tap("مواعيد اليوم");
        waitUntil(() -> screen().contains("فرن الأمل · 2024-01-10"));
        // Only visits due today are listed.
        assertFalse(screen().contains("ملابس الربيع"));
        tap("فرن الأمل · 2024-01-10");
        // Selecting the second outcome in the dialog stores a refusal.
        views(Spinner.class).get(0).setSelection(1);
        tap("حفظ");
        waitUntil(() -> "refused".equals(visit("فرن الأمل").optString("outcome")));
    }

    @Test
    public void repCopiesItsCodeAndOpensABusinessFieldGuide() throws Exception {
        repSignIn("FR101", "rep12345");
        waitUntil(() -> screen().contains("صيدلية الشفاء"));
        // Tapping the rep line copies the rep code.
        tap("مندوب ميداني · FR101");
        ClipboardManager clip = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("FR101", clip.getPrimaryClip().getItemAt(0).getText().toString());
        tapAfter("مطعم الذهب", "دليل الميدان");
        // The guide link carries the business id b-1.
        assertEquals("https://app.example/field-guide?code=b-1", shadowOf(activity).getNextStartedActivity().getDataString());
    }
}
