/*
 * Drives the business side of the app through its screens against an in-process backend whose JSON
 * store the tests also read and edit. It covers an applicant's registration thread and
 * cancellation, a store claim, an owner's image upload and removal, the referral cards, and the
 * double-points and per-invoice-limit settings. Each test signs in through the form, taps labels
 * and waits for the text the app shows once its background calls end. It then checks the stored
 * records directly.
 */
package com.tellenor.dahab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import java.io.File;
import java.io.FileOutputStream;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BusinessLifecycleTest extends AppTest {
    /**
     * Reads the first stored business; the media test expects it to be the one the owner account
     * manages.
     */
    JSONObject business() throws Exception {
        return backend.db.getJSONArray("businesses").getJSONObject(0);
    }

    /**
     * Also waits for the dashboard's day section, since signIn returns as soon as the profile has
     * loaded.
     */
    void signInAsOwner() throws Exception {
        signIn("merchant@dahab.test", "merchant123");
        waitUntil(() -> screen().contains("عمليات اليوم"));
    }

    @Test
    public void applicantReadsTheReviewThreadRepliesAndCancels() throws Exception {
        signIn("applicant@dahab.test", "applicant123");
        waitUntil(() -> screen().contains("طلب «حلويات هالة»: قيد المراجعة"));
        tap("محادثة طلب المنشأة");
        waitUntil(() -> screen().contains("أرسلوا صورة واجهة المحل لإكمال الطلب."));
        assertTrue(screen().contains("«حلويات هالة» · قيد المراجعة") && screen().contains("فريق دهب"));
        tap("إرسال");
        // An empty reply is refused on the field itself, before any request is made.
        assertEquals("اكتبوا نص الرد", field("اكتبوا ردكم…").getError().toString());
        type("اكتبوا ردكم…", "أرسلنا الصورة اليوم.");
        tap("إرسال");
        waitUntil(() -> screen().contains("أنتم\nأرسلنا الصورة اليوم."));
        // A successful send empties the reply field.
        assertEquals("", field("اكتبوا ردكم…").getText().toString());
        tap("رجوع");
        tap("إلغاء طلب التسجيل");
        tap("إلغاء الطلب");
        waitUntil(() -> screen().contains("طلب «حلويات هالة»: أُلغي"));
        assertFalse(screen().contains("إلغاء طلب التسجيل"));
        // The applicant is expected to be the fourth user; its thread holds the team's message at
        // index 0 and the reply at index 1.
        JSONObject reg = backend.db.getJSONArray("users").getJSONObject(3).getJSONObject("businessRegistration");
        assertEquals("cancelled", reg.getString("status"));
        assertEquals("أرسلنا الصورة اليوم.", reg.getJSONArray("thread").getJSONObject(1).getString("text"));
        // A reply to the cancelled application is told so.
        tap("محادثة طلب المنشأة");
        waitUntil(() -> screen().contains("«حلويات هالة» · ملغى"));
        type("اكتبوا ردكم…", "هل من جديد؟");
        tap("إرسال");
        waitUntil(() -> screen().contains("أُلغي طلب تسجيل المنشأة، فلا يُقبل الرد عليه."));
    }

    @Test
    public void aStoreClaimNeedsANameAndPhone() throws Exception {
        signIn("applicant@dahab.test", "applicant123");
        waitUntil(() -> screen().contains("المطالبة بمتجر مدرج"));
        tap("المطالبة بمتجر مدرج");
        type("اسم المتجر", "ف");
        tap("إرسال");
        // A one-letter name with no phone is turned away with a single message that covers both
        // fields.
        waitUntil(() -> screen().contains("اكتبوا اسم المتجر ورقم هاتف صحيحاً."));
        tap("المطالبة بمتجر مدرج");
        type("اسم المتجر", "فرن الشام");
        type("رقم هاتف للتواصل", "0933444555");
        tap("إرسال");
        waitUntil(() -> screen().contains("وصل طلبكم، وسيتواصل معكم فريق دهب للتحقق."));
        JSONObject claim = backend.db.getJSONArray("storeClaims").getJSONObject(0);
        assertEquals("فرن الشام", claim.getString("businessName"));
        assertEquals("u-applicant", claim.getString("uid"));
    }

    @Test
    public void ownerUploadsAndRemovesAPickedImage() throws Exception {
        signInAsOwner();
        tap("المنشأة");
        tap("إضافة صورة");
        // The picker is started for a result, so the test hands back the picked file itself below.
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        File png = new File(activity.getCacheDir(), "shop.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // Any valid PNG will do; a blank 40×30 bitmap keeps the file small.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        waitUntil(() -> screen().contains("أُضيفت الصورة ✓") && screen().contains("صورة 1"));
        // The upload adds one entry to the business's media array, and tapping its row later
        // removes it again.
        assertEquals(1, business().getJSONArray("media").length());
        tapRow("صورة 1");
        waitUntil(() -> screen().contains("حُذفت الصورة."));
        assertFalse(screen().contains("صورة 1"));
        assertEquals(0, business().getJSONArray("media").length());
    }

    @Test
    public void referralCardsShowTheCodeAndTheInvitedCount() throws Exception {
        // Marks the second business as invited by code MB1001, so the owner's invited count reads
        // 1.
        backend.db.getJSONArray("businesses").getJSONObject(1).put("invitedBy", "MB1001");
        signInAsOwner();
        tap("المنشأة");
        assertTrue(screen().contains("رمز دعوة منشأتكم\nMB1001"));
        tap("عدد المنشآت المدعوة");
        waitUntil(() -> screen().contains("ادعوا منشأة إلى دهب"));
        assertTrue(screen().contains("انضمّ حتى الآن: 1") && screen().contains("1,000 نقطة"));
    }

    @Test
    public void doublePointsAndTheOfferLimitApplyToTheNextPurchase() throws Exception {
        signInAsOwner();
        tap("المنشأة");
        tap("نقاط مضاعفة");
        choose("يوم واحد");
        waitUntil(() -> screen().contains("فُعّلت النقاط المضاعفة حتى"));
        tap("رجوع");
        waitUntil(() -> screen().contains("عمليات اليوم"));
        // An invoice of 25000 earns 250 base points, and the active offer doubles them: 250 + 250.
        assertTrue(award("C1001", "25000").contains("250 نقطة + 250 نقاط مضاعفة"));
        tap("المنشأة");
        tap("حد نقاط الفاتورة: بلا حد");
        // A limit of 100 caps the next invoice's base points at 100, and the doubling adds another
        // 100.
        choose("١٠٠");
        waitUntil(() -> screen().contains("حد نقاط الفاتورة الآن 100"));
        tap("رجوع");
        waitUntil(() -> screen().contains("عمليات اليوم"));
        assertTrue(award("C1001", "25000").contains("100 نقطة + 100 نقاط مضاعفة"));
        // The customer started at 1500, gained 500 from the first invoice and 200 from the capped
        // one.
        assertEquals(1500 + 500 + 200, backend.db.getJSONArray("users").getJSONObject(0).getLong("points"));
    }
}
