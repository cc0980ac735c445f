/*
 * Checks the customer's screens against the seeded data. It covers the wallet card with its QR
 * code, the order of the points history and the notifications, copying and sharing the invite
 * code, and transfers with their refusals. Screen order comes from the text that AppTest collects,
 * so the indexOf comparisons assert which item is shown first.
 */
package com.tellenor.dahab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CustomerTest extends AppTest {
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void walletFlipsToTheCodeAndItsQrCard() throws Exception {
        signIn("customer@dahab.test", "customer123");
        // 1,500 is the seeded customer's balance, shown with a thousands separator.
        waitUntil(() -> screen().contains("1,500"));
        tapRow("رصيد النقاط");
        assertTrue(screen().contains("رمزك لدى المنشآت"));
        tap("عرض بطاقة QR");
        assertTrue(screen().contains("أظهر هذا الرمز للمنشأة عند الشراء أو الاستبدال."));
        // The customer's code appears above the brand name on the card.
        assertTrue(screen().indexOf("C1001") < screen().indexOf("دهب"));
        assertEquals("C1001", qrShown());
    }

    @Test
    public void pointsHistoryShowsTheNewestFirst() throws Exception {
        signIn("customer@dahab.test", "customer123");
        tapRow("سجل النقاط");
        waitUntil(() -> screen().contains("هدية ترحيب"));
        String shown = screen();
        // Newest first: the +200 entry comes before +300, which comes before the +1000 welcome
        // gift.
        assertTrue(shown.indexOf("+200") < shown.indexOf("+300") && shown.indexOf("+300") < shown.indexOf("+1000"));
        assertTrue(shown.indexOf("شراء من مقهى الياسمين") < shown.indexOf("هدية ترحيب"));
    }

    @Test
    public void notificationsAreListedAndClearedBesideTheAnnouncements() throws Exception {
        signIn("customer@dahab.test", "customer123");
        tapRow("الإشعارات والإعلانات");
        waitUntil(() -> screen().contains("إعلانات دهب"));
        String shown = screen();
        assertTrue(shown.indexOf("عرض قريب منك") < shown.indexOf("نقاط جديدة"));
        assertTrue(shown.contains("أهلاً بكم في دهب"));
        // Clearing empties the stored notifications only; the announcements section keeps its
        // item.
        tap("مسح الكل");
        waitUntil(() -> screen().contains("لا إشعارات."));
        assertFalse(screen().contains("نقاط جديدة"));
        assertTrue(screen().contains("أهلاً بكم في دهب"));
        assertEquals(0, backend.db.getJSONArray("notifications").length());
    }

    @Test
    public void tappingTheInviteCodeCopiesIt() throws Exception {
        signIn("customer@dahab.test", "customer123");
        tapRow("ملفي ورمز الدعوة");
        tap("رمز الدعوة: C1001");
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("C1001", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // A toast confirms the copy.
        assertEquals("نُسخ ✓", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sharingTheReferralLinkSendsTheCodeAndItsLink() throws Exception {
        signIn("customer@dahab.test", "customer123");
        tapRow("ملفي ورمز الدعوة");
        assertTrue(screen().contains("رمز الدعوة: C1001"));
        tap("مشاركة رابط الدعوة");
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the actual send intent, whose text must end with the join link
        // carrying the code.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        String text = send.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text.contains("الرمز: C1001"));
        assertTrue(text.endsWith("/join?ref=C1001"));
    }

    @Test
    public void transferMovesPointsToAnotherCustomerAndRefusesMistakes() throws Exception {
        // A second customer with 40 points to receive the transfer.
        JSONObject friend = new JSONObject().put("uid", "u-friend").put("email", "friend@dahab.test").put("password", "friend123")
                .put("role", "customer").put("name", "ليلى حسن الخطيب").put("code", "C2002").put("points", 40);
        backend.db.getJSONArray("users").put(friend);
        signIn("customer@dahab.test", "customer123");
        tapRow("تحويل نقاط");
        type("رمز العميل المستلم", "C2002");
        tap("تحويل");
        // With the points field empty, the error goes on that field and nothing is sent.
        assertEquals("أدخل الرمز وعدد النقاط.", String.valueOf(field("عدد النقاط").getError()));
        // The customer's own code is refused as a recipient.
        type("رمز العميل المستلم", "C1001");
        type("عدد النقاط", "200");
        tap("تحويل");
        waitUntil(() -> screen().contains("لا يوجد عميل آخر بهذا الرمز."));
        type("رمز العميل المستلم", "C2002");
        // 5000 exceeds the balance of 1500.
        type("عدد النقاط", "5000");
        tap("تحويل");
        waitUntil(() -> screen().contains("رصيد النقاط لا يكفي لهذا التحويل."));
        type("عدد النقاط", "200");
        tap("تحويل");
        waitUntil(() -> screen().contains("1,300") && !screen().contains("رمز العميل المستلم"));
        // Back on the whole dashboard, its ad card included.
        waitUntil(() -> screen().contains("أسبوع النقاط المضاعفة"));
        // The friend goes from 40 to 240 and the sender from 1500 to 1300. Reading friend directly
        // works because it is the very object put into the users array.
        assertEquals(240, friend.getInt("points"));
        assertEquals(1300, backend.db.getJSONArray("users").getJSONObject(0).getInt("points"));
    }
}
