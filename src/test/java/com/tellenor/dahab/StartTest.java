/*
 * Covers how the app starts and moves between screens: the splash counter and terms gate on a
 * fresh install, restoring a saved session, connectivity callbacks, back navigation from inner
 * screens, pull-to-refresh against an unreachable server, the minimum-version notice and a
 * broadcast-driven refresh. Between steps the tests change the backend's db JSON or
 * MainActivity.backendUrl and then restart or trigger the app. Each check therefore sees server
 * data the app had not loaded before.
 */
package com.tellenor.dahab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.TextView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetwork;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppTest {
    @Test
    public void splashFillsAndGoesThenANewUserMeetsTheTermsGate() throws Exception {
        // The activity is built here instead of through launch so the splash can be seen from its
        // first frame, at 0%.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        TextView progress = null;
        for (TextView view : views(TextView.class)) {
            // Keeps the last TextView whose whole text is a percentage such as "0%"; the test
            // relies on there being one such view.
            progress = view.getText().toString().matches("\\d+%") ? view : progress;
        }
        assertEquals("0%", progress.getText().toString());
        waitUntil(() -> activity.splashGone);
        assertEquals("100%", progress.getText().toString());
        // A null third ancestor means the layout that held the counter was taken out of the view
        // tree once the splash ended.
        assertNull(progress.getParent().getParent().getParent());
        assertTrue(screen().contains("الشروط والأحكام"));
        tap("قراءة الشروط");
        assertTrue(screen().contains("أوافق على الشروط"));
        tap("أوافق على الشروط");
        // Acceptance is saved in preferences as the TERMS_VERSION number, not as a flag; 0 is what
        // getInt returns when nothing was saved.
        assertEquals(MainActivity.TERMS_VERSION, activity.prefs().getInt("termsAccepted", 0));
        assertTrue(screen().contains("[البريد الإلكتروني]"));
        // After a restart the saved acceptance keeps the terms gate from showing.
        restart();
        assertFalse(screen().contains("الشروط والأحكام"));
    }

    @Test
    public void aTopRatedSuggestionGoesOnToRateTheAppInTheStore() throws Exception {
        signIn("customer@dahab.test", "customer123");
        tap("☰");
        tapRow("أرسل اقتراحاً");
        type("اكتب اقتراحك", "تطبيق رائع");
        tap("إرسال");
        waitUntil(() -> screen().contains("وصلنا اقتراحك، شكراً لك ✓"));
        assertEquals("market://details?id=" + activity.getPackageName(), shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void savedSessionOpensTheDashboardOrAsksForTheFullName() throws Exception {
        signIn("customer@dahab.test", "customer123");
        // The session survives the restart, so the dashboard shows without signing in again.
        restart();
        assertTrue(screen().contains("أحمد سالم العلي"));
        assertTrue(screen().contains("رصيد النقاط"));
        assertFalse(screen().contains("أكمل اسمك"));
        tapRow("إعدادات الحساب");
        tap("تسجيل الخروج");
        type("البريد الإلكتروني", "applicant@dahab.test");
        type("كلمة المرور", "applicant123");
        tap("دخول");
        waitUntil(() -> screen().contains("هالة منير"));
        restart();
        // This account's restored session shows the prompt to complete the name. The settings form
        // that opens has the first name filled and the family name empty.
        assertTrue(screen().contains("أكمل اسمك"));
        tap("إكمال");
        assertTrue(screen().contains("إعدادات الحساب"));
        assertEquals("هالة", field("الاسم الأول").getText().toString());
        assertEquals("", field("الكنية").getText().toString());
    }

    @Test
    public void networkLostShowsTheOverlayAndItsReturnReloads() throws Exception {
        signIn("customer@dahab.test", "customer123");
        waitUntil(() -> screen().contains("1,500"));
        ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A Network with net id 7 is created, and the same object goes to onLost and then to
        // onAvailable, so the callbacks see one network leave and come back.
        Network network = ShadowNetwork.newInstance(7);
        for (ConnectivityManager.NetworkCallback callback : shadowOf(manager).getNetworkCallbacks()) {
            callback.onLost(network);
        }
        // The callbacks may post their work to the main thread, so the looper is drained before
        // the overlay is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen().contains("لا يوجد اتصال بالإنترنت"));
        // Points in the first user record go from 1,500 to 1,750 while offline, so seeing 1,750
        // later proves the network's return reloaded the profile.
        backend.db.getJSONArray("users").getJSONObject(0).put("points", 1750);
        for (ConnectivityManager.NetworkCallback callback : shadowOf(manager).getNetworkCallbacks()) {
            callback.onAvailable(network);
        }
        waitUntil(() -> screen().contains("1,750"));
        assertFalse(screen().contains("لا يوجد اتصال بالإنترنت"));
    }

    @Test
    public void backFromAccountSettingsReturnsToTheDashboard() throws Exception {
        signIn("customer@dahab.test", "customer123");
        tapRow("إعدادات الحساب");
        assertTrue(screen().contains("تغيير كلمة المرور"));
        activity.onBackPressed();
        assertTrue(screen().contains("رصيد النقاط"));
        // isFinishing stays false, so the back press was handled inside the app and did not close
        // the activity.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void backFromNearbyMerchantsReturnsToTheDashboard() throws Exception {
        signIn("customer@dahab.test", "customer123");
        tapRow("متاجر قريبة");
        choose("حلب");
        waitUntil(() -> screen().contains("مطعم الذهب"));
        activity.onBackPressed();
        assertTrue(screen().contains("رصيد النقاط"));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void pullToRefreshWithTheServerDownKeepsTheCardsAndSaysOffline() throws Exception {
        signIn("customer@dahab.test", "customer123");
        waitUntil(() -> screen().contains("أسبوع النقاط المضاعفة") && screen().contains("هل تعلم؟"));
        // Port 1 on loopback is used as an address where the refresh request is expected to fail.
        MainActivity.backendUrl = "http://127.0.0.1:1";
        // The scroll view sits directly inside the SwipeRefreshLayout.
        SwipeRefreshLayout pull = (SwipeRefreshLayout) activity.scroll.getParent();
        // A down at y 0 followed by a move to y 1000 through the intercept handler acts as a long
        // downward drag and starts the refresh without a real touch gesture.
        pull.onInterceptTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        pull.onInterceptTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 0, 1000, 0));
        waitUntil(() -> !pull.isRefreshing());
        assertTrue(screen().contains("تعذّر الاتصال بالخادم. تحقّق من الإنترنت وحاول مرة أخرى."));
        // The cards loaded earlier stay on screen next to the server-error text.
        assertTrue(screen().contains("أسبوع النقاط المضاعفة") && screen().contains("هل تعلم؟"));
    }

    @Test
    public void anUnsupportedVersionKeepsTheAppBehindItsUpdateNotice() throws Exception {
        signIn("customer@dahab.test", "customer123");
        // Raising minVersionCode to 2 in the shell config makes the restarted app open behind the
        // update notice.
        backend.db.getJSONObject("shell").getJSONObject("appVersion").put("minVersionCode", 2);
        restart();
        waitUntil(() -> screen().contains("يلزم تحديث التطبيق"));
        tap("تحديث");
        // The notice is still there after the update button is tapped, so the app stays blocked.
        assertTrue(screen().contains("يلزم تحديث التطبيق"));
    }

    @Test
    public void aPushRefreshLeavesTheOpenScreenShown() throws Exception {
        signIn("customer@dahab.test", "customer123");
        tapRow("العروض");
        backend.db.getJSONArray("users").getJSONObject(0).put("points", 1750);
        // setPackage limits the REMOTE_UPDATE broadcast to this app; the broadcast arrives while
        // the offers screen is open.
        activity.sendBroadcast(new Intent("com.tellenor.dahab.REMOTE_UPDATE").setPackage(activity.getPackageName()));
        waitUntil(() -> activity.profile.optInt("points") == 1750);
        shadowOf(Looper.getMainLooper()).idle();
        // The refresh must not swap the offers screen for the dashboard; the new total of 1,750
        // appears only after going back.
        assertFalse(screen().contains("رصيد النقاط"));
        activity.onBackPressed();
        assertTrue(screen().contains("1,750"));
    }
}
