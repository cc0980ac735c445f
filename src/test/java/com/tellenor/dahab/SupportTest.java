/*
 * Exercises the support section as a signed-in customer. One test opens a ticket with an attached
 * image, gets an agent reply through SupportFunctions and rates it; the other keeps an unsent
 * reply draft across closing and reopening a ticket. openSupport reaches the ticket list and waits
 * for an existing ticket's title. ticket reads the backend's supportTickets array by index: the
 * tests use 0 for the ticket there from the start and 1 for the one created here.
 */
package com.tellenor.dahab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;
import backend.SupportFunctions;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import javax.imageio.ImageIO;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SupportTest extends AppTest {
    void openSupport() throws Exception {
        signIn("customer@dahab.test", "customer123");
        waitUntil(() -> screen().contains("الدعم"));
        tapRow("الدعم");
        waitUntil(() -> screen().contains("لم تُضف نقاط فاتورتي"));
    }

    JSONObject ticket(int index) {
        // A missing index gives null from optJSONObject, but a missing supportTickets array makes
        // this call throw on the null array.
        return backend.db.optJSONArray("supportTickets").optJSONObject(index);
    }

    @Test
    public void aTicketWithTextAndImageIsAnsweredAndRated() throws Exception {
        openSupport();
        tap("تذكرة جديدة");
        type("اشرح المشكلة بالتفصيل", "لا");
        tap("إرسال التذكرة");
        // The one-word description is refused with a prompt before any ticket is created.
        assertTrue(screen().contains("اكتب وصف المشكلة."));
        tap("إرفاق صورة (اختياري)");
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A blank 40 by 30 PNG is encoded in memory so the picker result has real image bytes to
        // read.
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", png);
        Uri image = Uri.parse("content://media.test/receipt.png");
        // Registering a stream supplier lets the content resolver open the content URI that the
        // picker result carries.
        shadowOf(activity.getContentResolver()).registerInputStreamSupplier(image, () -> new ByteArrayInputStream(png.toByteArray()));
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(image));
        waitUntil(() -> screen().contains("إزالة الصورة"));
        type("اشرح المشكلة بالتفصيل", "لم تصلني نقاط آخر فاتورة");
        tap("إرسال التذكرة");
        // Waiting for the reply field and the id #S1002 confirms the new ticket's page opened.
        waitUntil(() -> screen().contains("تذكرة الدعم") && screen().contains("[اكتب ردّك…]") && screen().contains("#S1002"));
        JSONObject created = ticket(1);
        String path = created.getJSONArray("messages").getJSONObject(0).getString("image");
        // The image path saved in the first message must be in the backend's media store, which
        // shows the upload reached the server.
        assertTrue(SupportFunctions.media(backend).has(path));
        // The list under the page shows the new ticket first.
        String s = screen();
        assertTrue(s.indexOf("#S1002") < s.indexOf("#S1000"));
        SupportFunctions.agentReply(backend, created.getString("id"), "راجعنا فاتورتك وأضفنا النقاط.");
        tap("إغلاق");
        // After closing, the list shows this ticket's status as answered and the ticket page is
        // gone.
        waitUntil(() -> screen().contains("تم الرد\n") && !screen().contains("تذكرة الدعم"));
        tapRow("لم تصلني نقاط آخر فاتورة");
        waitUntil(() -> screen().contains("راجعنا فاتورتك وأضفنا النقاط.") && screen().contains("قيّم ردّ الدعم: "));
        // Each star is a TextView whose content description carries its rating; the one labelled 4
        // is clicked, and a null description is treated as empty.
        for (TextView star : views(TextView.class)) if ("تقييم 4".contentEquals(star.getContentDescription() == null ? "" : star.getContentDescription())) star.performClick();
        waitUntil(() -> screen().contains("تقييمك: ★★★★☆"));
        assertEquals(4, ticket(1).getInt("rating"));
        // Rating the reply also closes the ticket on the server.
        assertEquals("closed", ticket(1).getString("status"));
    }

    @Test
    public void theReplyDraftIsKeptWhenThePageIsLeft() throws Exception {
        openSupport();
        tapRow("لم تُضف نقاط فاتورتي");
        waitUntil(() -> screen().contains("تمت إضافة النقاط إلى رصيدك. شكراً لصبرك."));
        tap("إرسال");
        // Sending with an empty reply field only shows a toast.
        assertEquals("اكتب رسالتك أولاً.", ShadowToast.getTextOfLatestToast());
        type("اكتب ردّك…", "لكن الرصيد لم يتغير");
        tap("إغلاق");
        waitUntil(() -> screen().contains("لم تُضف نقاط فاتورتي") && !screen().contains("تذكرة الدعم"));
        tapRow("لم تُضف نقاط فاتورتي");
        waitUntil(() -> screen().contains("تمت إضافة النقاط إلى رصيدك."));
        assertEquals("لكن الرصيد لم يتغير", field("اكتب ردّك…").getText().toString());
        tap("إرسال");
        // A third message means the reply was added to the ticket's existing two, and the field's
        // bracketed hint shows it was emptied.
        waitUntil(() -> ticket(0).optJSONArray("messages").length() == 3 && screen().contains("[اكتب ردّك…]")
                && screen().contains("لكن الرصيد لم يتغير"));
        assertEquals("open", ticket(0).getString("status"));
        // The saved draft is cleared after a successful send.
        assertEquals("", activity.ticketPageDraft);
    }
}
