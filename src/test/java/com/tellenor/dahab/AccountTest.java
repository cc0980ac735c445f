/*
 * Drives the app's account screens through Robolectric by tapping and typing on labelled views,
 * then checks both the screen text and the records in the test backend's in-memory database. The
 * helpers find a stored user by email, fill the registration form without governorate or role, and
 * open a picker field to choose an entry. Each test starts from a signed-out launch or a sign-in.
 * Answers from the backend arrive asynchronously and need waitUntil, while local field checks are
 * asserted at once.
 */
package com.tellenor.dahab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.NumberPicker;
import android.widget.TextView;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AccountTest extends AppTest {
    /**
     * Scans the users array in order and returns the first record with this email, or null when
     * none matches. Tests use the null to show that an account was never created or has been
     * deleted.
     */
    private JSONObject user(String email) throws Exception {
        JSONArray users = backend.db.getJSONArray("users");
        for (int i = 0; i < users.length(); i++) {
            if (email.equals(users.getJSONObject(i).optString("email"))) {
                return users.getJSONObject(i);
            }
        }
        return null;
    }

    /**
     * Accepts the terms first, because the registration link comes after them. The phone and
     * password are fixed, so tests vary only names and email; governorate, owner choice and
     * referral code are left to each test.
     */
    private void openRegistration(String first, String father, String family, String email) throws Exception {
        launch();
        tap("أوافق");
        tap("إنشاء حساب جديد");
        type("الاسم الأول", first);
        type("اسم الأب", father);
        type("الكنية", family);
        type("البريد الإلكتروني", email);
        type("رقم الهاتف", "0933000099");
        type("كلمة المرور", "secret12");
    }

    /**
     * Opens the field's chooser by clicking it, then picks the entry by its label.
     */
    private void pick(String hint, String item) {
        field(hint).performClick();
        choose(item);
    }

    @Test
    public void customerRegistersWithAReferralCodeAndIsSignedIn() throws Exception {
        openRegistration("سارة", "محمد", "النجار", "sara@dahab.test");
        pick("المحافظة", "حلب");
        // The referral field appears only after this toggle is tapped. Each code typed replaces
        // the last one, and the preview below the field follows it.
        tap("عندي رمز دعوة");
        type("رمز الدعوة (اختياري)", "MB1001");
        // A business code previews the referring business, an unknown code gives a not-found note,
        // and a customer code promises 50 gift points. Only the last code is submitted.
        waitUntil(() -> screen().contains("سجّل عن طريق مطعم الذهب"));
        type("رمز الدعوة (اختياري)", "ZZ9999");
        waitUntil(() -> screen().contains("ما لقينا هالرمز"));
        type("رمز الدعوة (اختياري)", "C1001");
        waitUntil(() -> screen().contains("ستحصل على 50 نقطة هدية"));
        tap("تسجيل");
        // Registration signs the new user in, so the profile and full name show up without a
        // separate sign-in.
        waitUntil(() -> activity.profile != null && screen().contains("سارة محمد النجار"));
        JSONObject created = user("sara@dahab.test");
        assertEquals("customer", created.optString("role"));
        // referredBy holds the customer code typed last, not the business code typed first.
        assertEquals("C1001", created.optString("referredBy"));
        assertEquals("حلب", created.optString("governorate"));
    }

    @Test
    public void anUnknownReferralCodeIsNotKept() throws Exception {
        openRegistration("سارة", "محمد", "النجار", "sara@dahab.test");
        pick("المحافظة", "حلب");
        tap("عندي رمز دعوة");
        type("رمز الدعوة (اختياري)", "ZZ7070");
        tap("تسجيل");
        waitUntil(() -> activity.profile != null);
        // An unknown code does not block registration; it is stored as an empty referredBy.
        assertEquals("", user("sara@dahab.test").optString("referredBy"));
    }

    @Test
    public void registrationRefusesMissingOrShortFields() throws Exception {
        openRegistration("س", "محمد", "النجار", "sara@dahab.test");
        tap("تسجيل");
        // The one-letter first name is refused on the field itself, with no request sent, so no
        // wait is needed.
        assertEquals("«الاسم الأول» قصير جداً.", String.valueOf(field("الاسم الأول").getError()));
        type("الاسم الأول", "سارة2");
        tap("تسجيل");
        assertTrue(String.valueOf(field("الاسم الأول").getError()).contains("حروف فقط"));
        type("الاسم الأول", "سارة");
        tap("تسجيل");
        // The governorate is checked only once the names pass.
        assertTrue(screen().contains("اختر المحافظة."));
        pick("المحافظة", "دمشق");
        type("كلمة المرور", "123");
        tap("تسجيل");
        // The short password is refused only after a round trip, hence the wait. assertNull then
        // shows that no attempt stored an account.
        waitUntil(() -> screen().contains("كلمة مرور من ٦ أحرف على الأقل"));
        assertNull(user("sara@dahab.test"));
    }

    @Test
    public void businessRegistersAndItsOwnerSignsInUnderReview() throws Exception {
        openRegistration("رامي", "سمير", "الخوري", "rami@dahab.test");
        pick("المحافظة", "حمص");
        tap("أنا صاحب منشأة");
        tap("تسجيل");
        // Picking the owner role makes the business name and category required along with the
        // governorate.
        assertTrue(screen().contains("اختر المحافظة وأدخل اسم المنشأة وفئتها."));
        type("اسم المنشأة", "مقهى الخوري");
        // The category is picked by its label and stored by its key, here cafe.
        pick("فئة المنشأة", "مقهى");
        tap("عندي رمز دعوة");
        type("رمز الدعوة (اختياري)", "MB1001");
        waitUntil(() -> screen().contains("ستُسجَّل «مطعم الذهب» منشأةً داعية لمنشأتكم."));
        tap("تسجيل");
        // The owner is signed in at once and sees the business request under review, with the
        // store-owner role label.
        waitUntil(() -> screen().contains("طلب «مقهى الخوري»: قيد المراجعة"));
        assertTrue(screen().contains("صاحب متجر"));
        JSONObject registration = user("rami@dahab.test").getJSONObject("businessRegistration");
        assertEquals("cafe", registration.optString("category"));
        assertEquals("حمص", registration.optString("governorate"));
        assertEquals("pending", registration.optString("status"));
    }

    @Test
    public void passwordResetSendsTheLinkAfterAMistypedAddress() throws Exception {
        launch();
        tap("أوافق");
        tap("نسيت كلمة المرور؟");
        type("البريد الإلكتروني", "customer-at-dahab");
        tap("إرسال");
        // The malformed address fails the local format check, so its error sits on the field and
        // no wait is needed.
        assertEquals("أدخل بريداً إلكترونياً صحيحاً.", String.valueOf(field("البريد الإلكتروني").getError()));
        type("البريد الإلكتروني", "nobody@dahab.test");
        tap("إرسال");
        waitUntil(() -> screen().contains("لا يوجد حساب بهذا البريد."));
        type("البريد الإلكتروني", "customer@dahab.test");
        tap("إرسال");
        // Exactly one reset record is written, for the seeded customer's uid, and the reset dialog
        // closes afterwards.
        waitUntil(() -> backend.db.optJSONArray("passwordResets").length() == 1);
        waitUntil(() -> !screen().contains("إعادة تعيين كلمة المرور"));
        assertEquals("u-customer", backend.db.getJSONArray("passwordResets").getJSONObject(0).optString("uid"));
    }

    @Test
    public void passwordChangeNeedsTheRightCurrentPassword() throws Exception {
        signIn("customer@dahab.test", "customer123");
        tapRow("إعدادات الحساب");
        tap("تغيير كلمة المرور");
        type("كلمة المرور الحالية", "wrong-pass");
        type("كلمة المرور الجديدة", "fresh123");
        tap("تغيير");
        waitUntil(() -> screen().contains("كلمة المرور الحالية غير صحيحة."));
        type("كلمة المرور الحالية", "customer123");
        type("كلمة المرور الجديدة", "abc");
        tap("تغيير");
        waitUntil(() -> screen().contains("كلمة المرور الجديدة قصيرة"));
        type("كلمة المرور الجديدة", "fresh123");
        tap("تغيير");
        waitUntil(() -> "تم تغيير كلمة المرور.".equals(ShadowToast.getTextOfLatestToast()));
        // The backend record holds the new password, and the current-password field is gone after
        // the change succeeds.
        assertEquals("fresh123", user("customer@dahab.test").optString("password"));
        assertFalse(screen().contains("كلمة المرور الحالية"));
    }

    @Test
    public void profileNameAndBirthDateAreSavedAndShownAfterARestart() throws Exception {
        signIn("customer@dahab.test", "customer123");
        tapRow("إعدادات الحساب");
        type("الاسم الأول", "محمد");
        field("تاريخ الميلاد").performClick();
        // The date dialog's pickers are taken in view order: index 2 is the year, 1 the month and
        // 0 the day, which gives 1995-06-15.
        NumberPicker[] pickers = views(NumberPicker.class).toArray(new NumberPicker[0]);
        pickers[2].setValue(1995);
        pickers[1].setValue(6);
        pickers[0].setValue(15);
        tap("تم");
        assertEquals("1995-06-15", field("تاريخ الميلاد").getText().toString());
        type("الكنية", "العلي 2");
        tap("حفظ");
        // A digit in the family name is refused on the field, the same way as the first name at
        // registration.
        assertTrue(String.valueOf(field("الكنية").getError()).contains("حروف فقط"));
        type("الكنية", "العلي");
        tap("حفظ");
        waitUntil(() -> "تم حفظ بياناتك.".equals(ShadowToast.getTextOfLatestToast()));
        // The stored full name joins the edited first name, the unchanged father name and the new
        // family name.
        assertEquals("محمد سالم العلي", user("customer@dahab.test").optString("name"));
        // After the restart the same name and birth date must appear again, this time read back
        // from saved data.
        restart();
        assertTrue(screen().contains("محمد سالم العلي"));
        tapRow("إعدادات الحساب");
        assertEquals("محمد", field("الاسم الأول").getText().toString());
        assertEquals("1995-06-15", field("تاريخ الميلاد").getText().toString());
    }

    @Test
    public void suspendedAccountSeesTheAdminsReasonAndADisabledOneIsRefused() throws Exception {
        // The status is written straight into the backend record before sign-in, so the app meets
        // it on its first load.
        user("customer@dahab.test").put("status", "suspended").put("statusStatement", "مخالفة شروط الاستخدام");
        signIn("customer@dahab.test", "customer123");
        waitUntil(() -> screen().contains("الحساب موقوف — اضغط للتفاصيل"));
        tap("الحساب موقوف — اضغط للتفاصيل");
        assertTrue(screen().contains("مخالفة شروط الاستخدام"));
        tap("تسجيل الخروج");
        user("customer@dahab.test").put("status", "disabled");
        type("البريد الإلكتروني", "customer@dahab.test");
        type("كلمة المرور", "customer123");
        tap("دخول");
        waitUntil(() -> screen().contains("عطّلت الإدارة هذا الحساب. تواصل مع الدعم."));
        // A disabled account is refused at sign-in and leaves no session token.
        assertTrue(activity.session.token.isEmpty());
    }

    @Test
    public void deletingTheAccountNeedsItsPasswordThenRemovesIt() throws Exception {
        signIn("customer@dahab.test", "customer123");
        tapRow("إعدادات الحساب");
        tap("حذف الحساب");
        tap("حذف نهائي");
        // An empty password is stopped on the field before any request is sent.
        assertEquals("أدخل كلمة المرور.", String.valueOf(field("كلمة المرور").getError()));
        type("كلمة المرور", "wrong-pass");
        tap("حذف نهائي");
        waitUntil(() -> screen().contains("كلمة المرور غير صحيحة."));
        TextView confirm = null;
        // Keeps the last TextView whose text is the confirm label. It must be enabled again after
        // the failed attempt so the user can retry.
        for (TextView view : views(TextView.class)) {
            confirm = "حذف نهائي".contentEquals(view.getText()) ? view : confirm;
        }
        assertTrue(confirm.isEnabled());
        type("كلمة المرور", "customer123");
        tap("حذف نهائي");
        // Deletion signs the user out and returns to the sign-in form, and the backend record is
        // gone.
        waitUntil(() -> activity.profile == null && screen().contains("[البريد الإلكتروني]"));
        assertNull(user("customer@dahab.test"));
        assertTrue(activity.session.token.isEmpty());
    }

    @Test
    public void everySignInIsRememberedAndDeletingForgetsOnlyItsOwn() throws Exception {
        signIn("merchant@dahab.test", "merchant123");
        tap("☰");
        tapRow("تسجيل الخروج");
        // The signed-out merchant's email stays on the sign-in screen as a remembered account.
        assertTrue(screen().contains("merchant@dahab.test"));
        type("البريد الإلكتروني", "customer@dahab.test");
        type("كلمة المرور", "customer123");
        tap("دخول");
        waitUntil(() -> screen().contains("رصيد النقاط"));
        tapRow("إعدادات الحساب");
        tap("حذف الحساب");
        type("كلمة المرور", "customer123");
        tap("حذف نهائي");
        waitUntil(() -> activity.profile == null && screen().contains("[البريد الإلكتروني]"));
        // Deleting the customer removes only its own remembered entry; the merchant's entry stays.
        assertTrue(screen().contains("merchant@dahab.test"));
        assertFalse(screen().contains("customer@dahab.test"));
    }

    @Test
    public void theNextAccountStartsWithoutTheLastOnesShift() throws Exception {
        signIn("merchant@dahab.test", "merchant123");
        waitUntil(() -> screen().contains("عمليات اليوم"));
        // One award by the merchant brings its shift count to 1.
        award("C1001", "25000");
        waitUntil(() -> screen().contains("ورديتي: 1 عملية"));
        tap("☰");
        tapRow("تسجيل الخروج");
        tap("طرق دخول أخرى");
        choose("موظف متجر");
        type("البريد الإلكتروني", "staff@dahab.test");
        type("كلمة المرور", "staff123");
        tap("دخول");
        // The staff account's shift count starts at 0, so the merchant's count is not carried over
        // to the next account.
        waitUntil(() -> screen().contains("عمليات اليوم") && screen().contains("ورديتي: 0 عملية"));
    }
}
