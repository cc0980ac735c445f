/*
 * Drives the sign-in screen through the shared AppTest helpers and checks where each role lands. A
 * customer reaches the dashboard with a token the backend knows, and a wrong password leaves the
 * session token empty. The staff path refuses a customer account before accepting a staff one, and
 * an owner signs out before an admin signs in on the same form. Each test reads the outcome both
 * from the rendered text and from the activity's profile and session fields.
 */
package com.tellenor.dahab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SignInTest extends AppTest {
    @Test
    public void customerSignsInAndReachesTheDashboard() throws Exception {
        signIn("customer@dahab.test", "customer123");
        waitUntil(() -> screen().contains("أحمد سالم العلي"));
        assertTrue(screen().contains("عميل"));
        assertEquals("customer", activity.profile.optString("role"));
        // The token must be one the backend issued, so the sign-in went through the server and did
        // not only change the screen.
        assertTrue(backend.tokens.containsKey(activity.session.token));
    }

    @Test
    public void wrongPasswordShowsTheErrorAndStays() throws Exception {
        launch();
        type("البريد الإلكتروني", "customer@dahab.test");
        type("كلمة المرور", "wrong-pass");
        tap("دخول");
        waitUntil(() -> screen().contains("البريد الإلكتروني أو كلمة المرور غير صحيحة."));
        // An empty token means no session was kept after the rejected login.
        assertTrue(activity.session.token.isEmpty());
        // The screen text shows the password field either by its bracketed label or by the typed
        // value, so the form is still on screen.
        assertTrue(screen().contains("[كلمة المرور]") || screen().contains("wrong-pass"));
    }

    @Test
    public void staffSignInOpensTheMerchantPanelSessionAndRefusesOtherAccounts() throws Exception {
        launch();
        tap("طرق دخول أخرى");
        choose("موظف متجر");
        type("البريد الإلكتروني", "customer@dahab.test");
        type("كلمة المرور", "customer123");
        tap("دخول");
        // The customer account is refused on the staff path first; the same form is then reused
        // without relaunching.
        waitUntil(() -> screen().contains("هذا الحساب ليس حساب موظف متجر."));
        type("البريد الإلكتروني", "staff@dahab.test");
        type("كلمة المرور", "staff123");
        tap("دخول");
        waitUntil(() -> screen().contains("موظف متجر"));
        assertEquals("staff", activity.profile.optString("role"));
    }

    @Test
    public void ownerAndAdminLandOnTheirOwnDashboards() throws Exception {
        signIn("merchant@dahab.test", "merchant123");
        waitUntil(() -> screen().contains("محمود خالد الحسن") && screen().contains("صاحب متجر"));
        // merchantPanelBox is checked for null before isShown, since a role that never builds the
        // panel would leave it null.
        assertTrue(activity.merchantPanelBox != null && activity.merchantPanelBox.isShown());
        tap("☰");
        // Signing out from the menu must clear the token and bring back the sign-in form, which
        // the admin then fills in.
        tapRow("تسجيل الخروج");
        assertTrue(activity.session.token.isEmpty());
        type("البريد الإلكتروني", "admin@dahab.test");
        type("كلمة المرور", "admin123");
        tap("دخول");
        waitUntil(() -> screen().contains("إدارة ذهب") && screen().contains("مدير النظام"));
        assertEquals("admin", activity.profile.optString("role"));
    }
}
