/*
 * Robolectric tests of push handling: each test hands an FCM intent to DahabMessagingService, then
 * checks the notification it posts, the intent its tap opens, the refresh broadcast, and how the
 * messaging token is stored and uploaded. push() isolates the notification a single message adds
 * by comparing the notification manager's contents before and after the message. tapTarget()
 * recovers the saved Intent behind that notification's PendingIntent. The token tests read both
 * the app's preferences and the users array in the backend db.
 */
package com.tellenor.dahab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import java.time.Duration;
import java.util.List;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Pushes: their notifications, tap targets and live refresh, and the messaging token. */
@RunWith(RobolectricTestRunner.class)
public class PushTest extends AppTest {
    final Context app = RuntimeEnvironment.getApplication();
    final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    /** A push as FCM hands it to the app's messaging service; returns the notification it posts. */
    Notification push(String... data) {
        // Arguments come as key and value pairs put as string extras; an odd count throws
        // ArrayIndexOutOfBoundsException at data[i + 1].
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE");
        for (int i = 0; i < data.length; i += 2) {
            intent.putExtra(data[i], data[i + 1]);
        }
        List<Notification> before = shadowOf(notifications).getAllNotifications();
        Robolectric.setupService(DahabMessagingService.class).handleIntent(intent);
        List<Notification> all = shadowOf(notifications).getAllNotifications();
        // Removing the notifications present beforehand leaves only the one this message posted,
        // even while earlier ones are still shown; exactly one is required, on the dahab_default
        // channel.
        all.removeAll(before);
        assertEquals(1, all.size());
        Notification posted = all.get(0);
        assertEquals("dahab_default", posted.getChannelId());
        return posted;
    }

    static Intent tapTarget(Notification n) {
        // The saved Intent is the one the notification's PendingIntent starts when tapped.
        return shadowOf(n.contentIntent).getSavedIntent();
    }

    @Test
    public void supportReplyNotifiesRefreshesTheOpenTicketAndOpensIt() throws Exception {
        signIn("customer@dahab.test", "customer123");
        // A support_reply carrying ticket id t-seed-1; its title and body become the
        // notification's text.
        Notification first = push("kind", "support_reply", "ticketId", "t-seed-1", "ticketCode", "S1000",
                "title", "ردّ من الدعم", "body", "تمت إضافة النقاط");
        assertEquals("ردّ من الدعم", first.extras.getString(Notification.EXTRA_TITLE));
        // Tapping it opens the ticket.
        activity.onNewIntent(tapTarget(first));
        // Passing the tap intent to onNewIntent opens the ticket inside the running activity.
        waitUntil(() -> screen().contains("تمت إضافة النقاط إلى رصيدك"));
        assertTrue(activity.ticketPageVisible());

        // Support replies again while the ticket is open: the push's broadcast reloads the thread.
        JSONObject reply = new JSONObject().put("from", "support").put("name", "فريق الدعم").put("text", "ردّ جديد من الدعم")
                .put("at", System.currentTimeMillis());
        // The reply is put into the db first, so the reload triggered by the second push finds it.
        backend.db.getJSONArray("supportTickets").getJSONObject(0).getJSONArray("messages").put(reply);
        // This push has no title or ticket code; the awaited text comes from the reloaded thread,
        // not from the push body.
        push("kind", "support_reply", "ticketId", "t-seed-1", "body", "ردّ جديد");
        waitUntil(() -> screen().contains("ردّ جديد من الدعم"));
    }

    @Test
    public void eachKindHasItsTapTarget() throws Exception {
        // The url extra is not followed: the tap opens the Play Store page built from the app's
        // own package name.
        Intent update = tapTarget(push("kind", "app_update", "url", "https://evil.example/app", "body", "إصدار جديد"));
        assertEquals(Intent.ACTION_VIEW, update.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=" + app.getPackageName(), update.getDataString());
        assertFalse(update.getDataString().contains("evil"));

        // merchant_application opens the application thread through a boolean extra.
        assertTrue(tapTarget(push("kind", "merchant_application", "body", "تمت مراجعة طلبكم"))
                .getBooleanExtra("dahabOpenApplicationThread", false));

        // The stand-in serves plain http, and only https pictures are fetched: the text style stays.
        Notification announcement = push("kind", "announcement", "announcementId", "an-1", "title", "عرض",
                "body", "خصم اليوم", "imageUrl", MainActivity.backendUrl + "/media/x.png");
        // The announcement's id and kind travel on the tap intent as extras, and its body is set
        // as EXTRA_BIG_TEXT.
        assertEquals("an-1", tapTarget(announcement).getStringExtra("announcementId"));
        assertEquals("announcement", tapTarget(announcement).getStringExtra("kind"));
        assertEquals("عرض", announcement.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("خصم اليوم", announcement.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());

        Intent chat = tapTarget(push("kind", "field_rep_chat", "body", "رسالة من المندوب"));
        assertEquals("field_rep_chat", chat.getStringExtra("kind"));
        // field_rep_chat opens MainActivity with its kind as an extra; four pushes were made in
        // this test, so four REMOTE_UPDATE broadcasts are expected.
        assertEquals(MainActivity.class.getName(), chat.getComponent().getClassName());
        // Every push asked the open screens to refresh.
        assertEquals(4, shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .filter(i -> "com.tellenor.dahab.REMOTE_UPDATE".equals(i.getAction())).count());
    }

    @Test
    public void newTokenIsStoredAndUploadedAfterSignIn() throws Exception {
        // A NEW_TOKEN intent arriving before sign-in only stores the token under fcmToken in the
        // dahab-native preferences.
        Robolectric.setupService(DahabMessagingService.class)
                .handleIntent(new Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", "tok-42"));
        assertEquals("tok-42", app.getSharedPreferences("dahab-native", Context.MODE_PRIVATE).getString("fcmToken", ""));
        signIn("customer@dahab.test", "customer123");
        // After sign-in the token reaches the first user in the db, and
        // fcmTokenUploaded:u-customer records the token sent for that uid.
        waitUntil(() -> "tok-42".equals(user().optString("fcmToken")));
        waitUntil(() -> "tok-42".equals(app.getSharedPreferences("dahab-native", Context.MODE_PRIVATE).getString("fcmTokenUploaded:u-customer", "")));
        // Runs whatever is still queued on the main looper before the test ends.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aTokenChangedWhileSignedInGoesUpAtOnceAndToTheNextAccount() throws Exception {
        signIn("customer@dahab.test", "customer123");
        // Waits for the sign-in upload first, so the token change below is the one under test.
        waitUntil(() -> !user().optString("fcmToken").isEmpty());
        Robolectric.setupService(DahabMessagingService.class)
                .handleIntent(new Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", "tok-77"));
        // A token changed while signed in is sent without a new sign-in.
        waitUntil(() -> "tok-77".equals(user().optString("fcmToken")));
        tap("☰");
        tapRow("تسجيل الخروج");
        type("البريد الإلكتروني", "merchant@dahab.test");
        type("كلمة المرور", "merchant123");
        tap("دخول");
        // After switching to the merchant account, user index 1 in the db receives tok-77 as well.
        waitUntil(() -> "tok-77".equals(user(1).optString("fcmToken")));
    }

    @Test
    public void aPushTappedOnAColdStartKeepsTheScreenItOpened() throws Exception {
        signIn("applicant@dahab.test", "applicant123");
        // Tears down the running activity and builds a new one whose launch intent carries the
        // application-thread extra, as a tap does on a cold start.
        controller.pause().stop().destroy();
        controller = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("dahabOpenApplicationThread", true)).setup();
        activity = controller.get();
        waitUntil(() -> activity.splashGone);
        // Two more seconds on the main looper let the work after the splash run; the application
        // thread must still be the screen shown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(screen().contains("رسائل فريق دهب حول طلبكم وردودكم عليها."));
    }

    JSONObject user() {
        return user(0);
    }

    JSONObject user(int index) {
        // Reads while holding the backend's monitor, so the read cannot interleave with code
        // holding the same lock; optJSONObject returns null for an index past the end.
        synchronized (backend) {
            return backend.db.optJSONArray("users").optJSONObject(index);
        }
    }
}
