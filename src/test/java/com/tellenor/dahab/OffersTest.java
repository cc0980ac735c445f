/*
 * Robolectric tests that drive the customer's offer, reward, nearby-merchant, category and
 * community screens through the helpers inherited from AppTest, then check both the rendered text
 * and the backend's JSON db. Each test signs in, opens a screen with tapRow, and waits with
 * waitUntil before asserting, because results arrive asynchronously. A plain assertTrue follows
 * only where an earlier wait has already shown that the screen settled. Point balances are read
 * straight from the db, so a test can tell a charge that reached the backend from one that is only
 * shown on screen.
 */
package com.tellenor.dahab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.time.Duration;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class OffersTest extends AppTest {
    /**
     * Three seeded offer titles reused across the tests; each filter assertion checks which of
     * them stays visible.
     */
    private static final String MEAL = "وجبة مجانية";
    private static final String COFFEE = "قهوة مجانية";
    private static final String CARE = "خصم ١٠٪ على مستحضرات العناية";

    /**
     * Reads the first entry of the db's users array, which these tests treat as the signed-in
     * customer; its seeded balance is 1500, as the redemption test asserts before the charge.
     */
    private int points() throws Exception {
        return backend.db.getJSONArray("users").getJSONObject(0).getInt("points");
    }

    @Test
    public void offersAreListedSearchedAndFilteredByCategory() throws Exception {
        signIn("customer@dahab.test", "customer123");
        tapRow("العروض");
        // Seeing CARE means the list has loaded, so the next line can check the other two titles
        // without another wait.
        waitUntil(() -> screen().contains(CARE));
        assertTrue(screen().contains(MEAL) && screen().contains(COFFEE));
        type("ابحث عن عرض أو منشأة", "الياسمين");
        tap("بحث");
        // Searching by business name leaves only COFFEE; waiting for MEAL to vanish shows that the
        // filtered result has replaced the full list.
        waitUntil(() -> !screen().contains(MEAL));
        assertTrue(screen().contains(COFFEE) && !screen().contains(CARE));
        // An empty query followed by search restores the full list, so the category taps below
        // start unfiltered.
        type("ابحث عن عرض أو منشأة", "");
        tap("بحث");
        waitUntil(() -> screen().contains(CARE));
        // Category chips narrow the list: the pharmacy chip keeps only CARE, then the restaurant
        // chip swaps it for MEAL.
        tap("صيدلية");
        waitUntil(() -> !screen().contains(COFFEE));
        assertTrue(screen().contains(CARE) && !screen().contains(MEAL));
        tap("مطعم");
        waitUntil(() -> screen().contains(MEAL) && !screen().contains(CARE));
        // A query that matches nothing must show the empty-list text rather than a blank list.
        type("ابحث عن عرض أو منشأة", "لا شيء كهذا");
        tap("بحث");
        waitUntil(() -> screen().contains("لا عروض"));
    }

    @Test
    public void redeemingWithTheScannedCodeChargesThePointsAndRecordsIt() throws Exception {
        signIn("customer@dahab.test", "customer123");
        tapRow("العروض");
        waitUntil(() -> screen().contains(COFFEE));
        tapRow(COFFEE);
        // Redeeming with an empty code is refused with an error on the field.
        tap("استبدال");
        assertEquals("امسح رمز المنشأة أو اكتبه.", String.valueOf(field("رمز المنشأة الممسوح").getError()));
        // MB1001 belongs to a different business from this offer's, so the redemption is refused
        // and the balance must stay at 1500.
        type("رمز المنشأة الممسوح", "MB1001");
        tap("استبدال");
        waitUntil(() -> screen().contains("الرمز الممسوح لا يخصّ منشأة هذا العرض."));
        assertEquals(1500, points());
        // The scan dialog also accepts a typed code; MB1002 matches, and 1500 − 150 = 1350 is both
        // the toast's figure and the new db balance.
        tap("مسح الرمز");
        type("أو اكتب الرمز", "MB1002");
        tap("متابعة");
        waitUntil(() -> "تم استبدال العرض ✓ رصيدك الآن 1350 نقطة.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1350, points());
        // The redemption record ties offer o-2 to business b-2 with its 150-point cost, and
        // activity.profile must hold the same 1350 as the db.
        JSONObject redemption = backend.db.getJSONArray("redemptions").getJSONObject(0);
        assertEquals("o-2", redemption.getString("offerId"));
        assertEquals("b-2", redemption.getString("businessId"));
        assertEquals(150, redemption.getInt("points"));
        assertEquals(1350, activity.profile.getInt("points"));
        // The business's transaction log has it too.
        JSONArray log = backend.db.getJSONArray("transactions");
        // The newest transaction is the last element of the log array.
        JSONObject t = log.getJSONObject(log.length() - 1);
        assertEquals("redemption", t.getString("kind"));
        assertEquals("b-2", t.getString("businessId"));
        assertEquals(150, t.getInt("points"));
    }

    @Test
    public void rewardsShowTheirParticipantsAndADrawIsJoined() throws Exception {
        signIn("customer@dahab.test", "customer123");
        tapRow("المكافآت");
        waitUntil(() -> screen().contains("عميل الشهر"));
        // The button label carries the participant count; the list shows rank and name, with the
        // formatted points "1,500" on the next line.
        tap("المشاركون (1)");
        waitUntil(() -> screen().contains("1. أحمد سالم العلي"));
        assertTrue(screen().contains("1. أحمد سالم العلي\n1,500"));
        // System back closes the participant list, and the back button then leaves rewards so that
        // the draws row can be tapped.
        activity.onBackPressed();
        tap("رجوع");
        tapRow("السحوبات");
        waitUntil(() -> screen().contains("سحب الجمعة"));
        // With no participants, the button only shows a toast and opens no list.
        tap("المشاركون (0)");
        assertEquals("لا مشاركين بعد.", ShadowToast.getTextOfLatestToast());
        // Joining costs 100 points: 1500 − 100 = 1400.
        tap("شارك بـ100 نقطة");
        waitUntil(() -> screen().contains("أنت مشارك ✓"));
        assertEquals(1400, points());
        tap("المشاركون (1)");
        waitUntil(() -> screen().contains("1. أحمد سالم العلي"));
        // The draw's list names the participant but, unlike the reward's list, must not show the
        // balance under the name.
        assertFalse(screen().contains("1. أحمد سالم العلي\n1,400"));
    }

    @Test
    public void topFiveOfARewardSayHowManyTakePart() throws Exception {
        // Adds six customers, u-2 through u-7, to the first reward's participants; with the seeded
        // one that makes seven, which the button, the show-all link and the count text must all
        // report.
        JSONArray people = backend.db.getJSONArray("rewards").getJSONObject(0).getJSONArray("participants");
        for (int i = 2; i <= 7; i++) {
            backend.db.getJSONArray("users").put(new JSONObject().put("uid", "u-" + i).put("role", "customer").put("name", "عميل " + i));
            people.put("u-" + i);
        }
        signIn("customer@dahab.test", "customer123");
        tapRow("المكافآت");
        waitUntil(() -> screen().contains("عميل الشهر"));
        tap("المشاركون (7)");
        waitUntil(() -> screen().contains("عرض الكل (7)"));
        assertTrue(screen().contains("7 مشارك"));
    }

    @Test
    public void theChosenMapAppShowsTheMerchant() throws Exception {
        signIn("customer@dahab.test", "customer123");
        // The map app is picked in the side menu, and the menu is then closed so the nearby list
        // can be reached.
        tap("☰");
        tapRow("تطبيق الخرائط");
        choose("Waze");
        tap("تم");
        tap("إغلاق القائمة");
        tapRow("متاجر قريبة");
        // Choosing a city as the place lets the list load without any location fix.
        choose("حلب");
        waitUntil(() -> screen().contains("مطعم الذهب"));
        tapRow("مطعم الذهب");
        waitUntil(() -> screen().contains(MEAL));
        tap("على الخريطة");
        // The app chosen in the menu decides the launched link, here a Waze link with coordinates.
        assertTrue(shadowOf(activity).getNextStartedActivity().getDataString().startsWith("https://waze.com/ul?ll="));
    }

    @Test
    public void nearbyWithoutTheLocationSaysSoUntilAFix() throws Exception {
        signIn("customer@dahab.test", "customer123");
        tapRow("متاجر قريبة");
        choose("موقعي الحالي");
        // Advances the main looper by 16 seconds with no permission and no fix; afterwards the
        // locate button must still be offered.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
        assertTrue(screen().contains("تحديد الموقع"));
        // Searching before a location is known shows a prompt instead of results.
        tap("بحث");
        assertTrue(screen().contains("حدّد الموقع أولاً."));
        // Permission and an enabled GPS provider are set before the locate tap, and the fix is
        // simulated only after the tap.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        tap("تحديد الموقع");
        shadowOf(manager).simulateLocation(MediaTest.location(33.5001, 36.3001));
        // The simulated fix lies close enough to a merchant that its distance shows as 0.0 km.
        waitUntil(() -> screen().contains("0.0 كم"));
        assertTrue(screen().contains("تم تحديد الموقع ✓"));
    }

    @Test
    public void nearbyMerchantsComeNearestFirstFromTheGivenPlace() throws Exception {
        // Permission and a last known GPS position are set before the screen opens, so choosing
        // the current location has a position to sort from.
        shadowOf(RuntimeEnvironment.getApplication())
                .grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        signIn("customer@dahab.test", "customer123");
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(33.5001);
        here.setLongitude(36.3001);
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        tapRow("متاجر قريبة");
        choose("موقعي الحالي");
        waitUntil(() -> screen().contains("صيدلية الشفاء"));
        String shown = screen();
        // Nearest first: from the given point the café comes before the restaurant, which comes
        // before the pharmacy.
        assertTrue(shown.indexOf("مقهى الياسمين") < shown.indexOf("مطعم الذهب") && shown.indexOf("مطعم الذهب") < shown.indexOf("صيدلية الشفاء"));
        assertTrue(shown.contains("0.0 كم"));
        // Switching the region to Aleppo reorders the list so the pharmacy precedes the café and
        // one merchant sits at 0.0 km.
        tap("تغيير المنطقة");
        choose("حلب");
        waitUntil(() -> screen().contains("0.0 كم") && screen().indexOf("صيدلية الشفاء") < screen().indexOf("مقهى الياسمين"));
        // The name filter "مطعم" removes the pharmacy from the results.
        type("اسم المتجر", "مطعم");
        tap("بحث");
        waitUntil(() -> !screen().contains("صيدلية الشفاء"));
        tapRow("مطعم الذهب");
        waitUntil(() -> screen().contains(MEAL));
        // The call button starts a dial intent carrying the merchant's number; it does not place a
        // call itself.
        tap("اتصال");
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:0933000002", dial.getDataString());
    }

    @Test
    public void theCategoryBannerFiltersByTheTypedTextAndMarksTheChosenCategory() throws Exception {
        signIn("customer@dahab.test", "customer123");
        // The category banner's search box filters the labels as text is typed, with no search
        // tap.
        tapRow("تصفّح حسب الفئة");
        assertTrue(screen().contains("مقهى") && screen().contains("صيدلية"));
        type("ابحث عن فئة", "مط");
        assertTrue(screen().contains("مطعم") && !screen().contains("مقهى") && !screen().contains("صيدلية"));
        tapRow("مطعم");
        waitUntil(() -> screen().contains("مطعم الذهب"));
        // Going back to all categories keeps the typed filter, so the café stays hidden until the
        // box is cleared.
        tap("→ كل الفئات");
        assertFalse(screen().contains("مقهى"));
        type("ابحث عن فئة", "");
        for (String label : new String[] {"مطعم", "مقهى"}) {
            // Finds each label's TextView; the row is its parent's parent, and that row's first
            // child's first child is the IconView mark.
            View row = views(TextView.class).stream().filter(t -> label.contentEquals(t.getText())).findFirst().get();
            IconView mark = (IconView) ((ViewGroup) ((ViewGroup) row.getParent().getParent()).getChildAt(0)).getChildAt(0);
            // The category chosen earlier is marked green and the other one gold.
            assertEquals(label.equals("مطعم") ? UiHelper.colorGreen : UiHelper.colorGold, mark.paint.getColor());
        }
    }

    @Test
    public void aCommunityPostIsWrittenAndShownFirst() throws Exception {
        signIn("customer@dahab.test", "customer123");
        tapRow("المجتمع");
        waitUntil(() -> screen().contains("جرّبت عرض الوجبة المجانية"));
        tap("منشور جديد");
        // Posting with empty text sets an error on the text field.
        tap("نشر");
        assertEquals("اكتب نص المنشور.", String.valueOf(field("شارك تجربتك…").getError()));
        type("شارك تجربتك…", "قهوة الياسمين رائعة والنقاط وصلت فوراً.");
        tap("نشر");
        waitUntil(() -> "تم النشر.".equals(ShadowToast.getTextOfLatestToast()));
        waitUntil(() -> screen().contains("قهوة الياسمين رائعة"));
        // The new post is shown above the seeded one, although in the db it is appended after it,
        // at index 1.
        assertTrue(screen().indexOf("قهوة الياسمين رائعة") < screen().indexOf("جرّبت عرض الوجبة المجانية"));
        JSONArray posts = backend.db.getJSONArray("communityPosts");
        assertEquals(2, posts.length());
        assertEquals("u-customer", posts.getJSONObject(1).getString("uid"));
    }
}
