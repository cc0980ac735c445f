/*
 * Tests the field rep's desk: the chat with the field office, the paged file library, and opening
 * and sharing files through the app's file provider. openDesk signs in as rep FR101 through the
 * other-sign-in menu, then taps one of the home screen's buttons. The tests follow the dialog's
 * screen text and the intents it starts, and check the backend's field store for what was sent.
 */
package com.tellenor.dahab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import app.appcheck.impl.AnimationEndAction;
import java.io.File;
import java.nio.file.Files;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FieldDeskTest extends AppTest {
    void openDesk(String button) throws Exception {
        launch();
        // Taps the terms prompt only when it is showing.
        if (screen().contains("أوافق")) tap("أوافق");
        tap("طرق دخول أخرى");
        choose("مندوب ميداني");
        type("رمز المندوب", "FR101");
        type("كلمة المرور", "rep12345");
        tap("دخول");
        // Waits for a business from the rep's tree, so the home screen has loaded before the
        // button is tapped.
        waitUntil(() -> screen().contains("صيدلية الشفاء"));
        tap(button);
    }

    @Test
    public void deskChatLoadsATopicFillsTheTemplateAndAMessageIsSent() throws Exception {
        openDesk("مكتب الميدان");
        waitUntil(() -> screen().contains("أهلاً رامي، أرسلنا لك دليل المنشآت.") && screen().contains("شكراً، وصل."));
        tap("دعم");
        // Picking a topic fills the message box with its template, which the test then completes.
        assertEquals("أحتاج إلى دعم في: ", field("اكتبوا رسالة…").getText().toString());
        field("اكتبوا رسالة…").append("تسجيل منشأة جديدة");
        tap("إرسال");
        JSONArray chat = backend.db.getJSONObject("field").getJSONArray("deskChat");
        // Two messages were already shown, so the sent one makes three; the box is emptied after
        // sending.
        waitUntil(() -> chat.length() == 3 && field("اكتبوا رسالة…").length() == 0
                && screen().contains("أحتاج إلى دعم في: تسجيل منشأة جديدة"));
        JSONObject sent = chat.getJSONObject(chat.length() - 1);
        assertEquals("FR101", sent.getString("repCode"));
        assertEquals("support", sent.getString("kind"));
    }

    @Test
    public void libraryPagesThroughReceivedFilesAndListsTheGuide() throws Exception {
        openDesk("مكتبتي");
        waitUntil(() -> screen().contains("عرض المزيد"));
        String s = screen();
        assertTrue(s.contains("الملفات المرسلة إليكم") && s.contains("دليل دهب للمنشآت") && s.contains("كيف يعمل دهب؟"));
        assertTrue(s.contains("عرض دهب للمنشآت") && !s.contains("ملف حلب"));
        // A page is 60 files, the newest first: the offer, then 59 of the 62 posters.
        assertEquals(59, rows(s, "صورة ملصق"));
        tap("عرض المزيد");
        // The second page adds the last 3 posters, and with nothing left the button for more
        // disappears.
        waitUntil(() -> rows(screen(), "صورة ملصق") == 62);
        assertFalse(screen().contains("عرض المزيد"));
    }

    /**
     * Counts screen lines equal to title, ignoring lines that only contain it.
     */
    static int rows(String screen, String title) {
        int n = 0;
        for (String line : screen.split("\n")) if (line.equals(title)) n++;
        return n;
    }

    @Test
    public void anAttachmentOpensThroughTheFileProviderAndShares() throws Exception {
        openDesk("مكتبتي");
        waitUntil(() -> screen().contains("PDF · 1 ك.ب"));
        tapRow("عرض دهب للمنشآت");
        waitUntil(() -> screen().contains("مشاركة الملف"));
        // Tapping a file row downloads the file, then starts a viewer intent that grants read
        // access to the provider URI.
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        assertEquals("com.tellenor.dahab.fielddeskfiles", view.getData().getAuthority());
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertTrue(openedFileText().startsWith("%PDF-1.4"));
        tap("مشاركة الملف");
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The share sends the same content URI that the viewer got.
        assertEquals(view.getData(), share.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    /** The downloaded file that the open viewer hands out. */
    String openedFileText() throws Exception {
        // Reaches into the desk dialog's pending task for the downloaded file behind the open
        // viewer.
        File file = (File) activity.fieldRepPanel.deskDialog.pendingTask.fileInfo.first;
        // ISO-8859-1 maps each byte to one char, so a binary file's bytes can be checked as text.
        return new String(Files.readAllBytes(file.toPath()), "ISO-8859-1");
    }

    @Test
    public void aGuideFileOpensAndAFileOfAnotherRepIsRefused() throws Exception {
        openDesk("مكتبتي");
        waitUntil(() -> screen().contains("PDF · 1 ك.ب"));
        DocumentRequestDialog desk = activity.fieldRepPanel.deskDialog;
        // A guide file comes straight from the media server.
        tapRow("كيف يعمل دهب؟");
        waitUntil(() -> screen().contains("مشاركة الملف"));
        Intent video = shadowOf(activity).getNextStartedActivity();
        assertEquals("video/mp4", video.getType());
        // Checks for a marker expected in the video file's bytes.
        assertTrue(openedFileText().contains("ftypmp42a"));
        tap("إغلاق");
        // Runs AnimationEndAction for the desk with a file record that is not in this rep's
        // library, so the request is refused and no viewer starts.
        new AnimationEndAction(desk, 10, new FieldMediaFile("m-9", "ملف حلب", "application/pdf", "aleppo.pdf", 125, false)).run();
        waitUntil(() -> screen().contains("هذا الملف غير متاح لحسابكم في الوقت الحالي."));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void deskStopsPollingWhilePausedAndReloadsOnResume() throws Exception {
        openDesk("مكتب الميدان");
        waitUntil(() -> screen().contains("شكراً، وصل."));
        controller.pause();
        // Pausing the activity turns off the desk's periodic refresh.
        assertFalse(activity.fieldRepPanel.deskDialog.refreshEnabled);
        // A new team message is stored while the activity is paused, so only the reload on resume
        // can bring it to the screen.
        backend.db.getJSONObject("field").getJSONArray("deskChat").put(new JSONObject().put("id", "d-3").put("repCode", "FR101")
                .put("from", "team").put("byName", "مكتب الميدان").put("says", "وصلت الملصقات.").put("kind", "text")
                .put("atMillis", System.currentTimeMillis()));
        controller.resume();
        waitUntil(() -> screen().contains("وصلت الملصقات."));
    }
}
