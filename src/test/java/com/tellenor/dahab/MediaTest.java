/*
 * Robolectric tests that drive MainActivity against the JSON held in backend.db. They cover
 * pictures attached to support messages and business media, the redeem dialog's QR scanner, and
 * the device location. Picture tests store a Base64 PNG under the db's "media" object, open the
 * screen by intent or taps, and then poll for ImageView drawables, the fallback text and the
 * full-screen dialog with its pinch zoom. Scanner tests register a shadow camera, open the
 * scanner, and hand luma frames straight to MainActivity.onScanFrame. The location test simulates
 * fixes on the shadow LocationManager and moves the main looper's clock forward. The picture tests
 * set the shared field path before calling picture(), which reads it.
 */
package com.tellenor.dahab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Pictures of support messages, the QR scanner of the redeem flow, and the device location. */
@RunWith(RobolectricTestRunner.class)
public class MediaTest extends AppTest {
    /**
     * Text that a picture which failed to load shows instead of the image.
     * failedPictureShowsFallbackAndRetries finds the TextView showing it and clicks that view's
     * parent to retry.
     */
    static final String FALLBACK = "تعذّر تحميل الصورة. اضغط لإعادة المحاولة.";

    /** A customer's ticket whose message carries the picture at path; the picture is served when stored. */
    void ticketWithPicture(String path, boolean stored) throws Exception {
        // The "image" field carries the stored path, for example "support/a1.png". The message
        // text is what openTicket waits for.
        JSONObject message = new JSONObject().put("from", "user").put("name", "عميل").put("text", "انظروا الصورة")
                .put("image", path).put("at", System.currentTimeMillis());
        // The id "t-pic" must match the extra that openTicket sends, or its waitUntil never sees
        // the message.
        backend.db.getJSONArray("supportTickets").put(new JSONObject().put("id", "t-pic").put("code", "S-77")
                .put("uid", "u-customer").put("category", "عام").put("subject", "صورة").put("status", "open")
                .put("createdAt", 1).put("updatedAt", System.currentTimeMillis()).put("rating", 0)
                .put("messages", new JSONArray().put(message)));
        // When stored is false, "media" has no entry for the path, so loading the picture fails.
        if (stored) {
            storePicture(path);
        }
    }

    /**
     * Needs backend.db to already hold a "media" object, because getJSONObject throws
     * JSONException when it is absent. Every test that stores a picture puts an empty one in
     * first.
     */
    void storePicture(String path) throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // Encodes a blank 40×30 bitmap as PNG. PNG is lossless, so the quality value of 100 has no
        // effect. The bytes are stored as Base64 under the path key.
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        backend.db.getJSONObject("media").put(path, Base64.getEncoder().encodeToString(png.toByteArray()));
    }

    /** Opens the ticket the way a tapped support notification does. */
    void openTicket() throws InterruptedException {
        // Goes through onNewIntent with the ticket id extra, as a tapped notification would, and
        // does not navigate by taps.
        activity.onNewIntent(new Intent(activity, MainActivity.class).putExtra("dahabSupportTicketId", "t-pic"));
        waitUntil(() -> screen().contains("انظروا الصورة"));
    }

    /**
     * File name without the "support/" prefix, set by each picture test before it calls picture().
     */
    String path;

    ImageView picture() {
        // The picture view is tagged with its full URL, so a1.png is looked up as backendUrl +
        // "/media/support/a1.png". The result is null until the ticket screen holds that view.
        return activity.root.findViewWithTag(MainActivity.backendUrl + "/media/support/" + path);
    }

    @Test
    public void pictureLoadsOnceAndOpensFullScreenWithZoom() throws Exception {
        path = "a1.png";
        // Starts from an empty media map so that only this test's picture can be served.
        backend.db.put("media", new JSONObject());
        ticketWithPicture("support/" + path, true);
        signIn("customer@dahab.test", "customer123");
        openTicket();
        waitUntil(() -> picture().getDrawable() != null);
        // A second load takes the cached picture: the server no longer has it.
        backend.db.put("media", new JSONObject());
        tap("إغلاق");
        openTicket();
        waitUntil(() -> picture().getDrawable() != null);
        // If the picture had been fetched again, the emptied media map would have made it fail and
        // show the fallback. The drawable appearing without the fallback shows the cached copy was
        // used.
        assertFalse(screen().contains(FALLBACK));

        ((View) picture().getParent()).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // views lists a dialog's views first, so index 0 is the full-size image rather than the
        // thumbnail behind it.
        ImageView full = views(ImageView.class).get(0);
        assertEquals("صورة مرفقة", full.getContentDescription());
        pinch(full);
        // Spreading the fingers must zoom in, and the scale must stay within the 4× upper bound.
        assertTrue(full.getScaleX() > 1f && full.getScaleX() <= 4f);
        tap("إغلاق");
        // The dialog's close label dismisses the dialog.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    /** Two fingers moving apart on the view. */
    static void pinch(ImageView view) {
        // Every event shares this down time, as events of one gesture must.
        long t = SystemClock.uptimeMillis();
        // Pointer ids 0 and 1 stay fixed across events so the view can track each finger.
        MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[2];
        for (int i = 0; i < 2; i++) {
            ids[i] = new MotionEvent.PointerProperties();
            ids[i].id = i;
        }
        // The first finger goes down alone as a single-pointer event before the second joins.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 500, 0));
        for (int step = 0; step <= 10; step++) {
            MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[2];
            for (int i = 0; i < 2; i++) {
                at[i] = new MotionEvent.PointerCoords();
                // Pointer 0 moves left from x=300 and pointer 1 moves right from x=400, 20 px each
                // per step. At step 10 they reach 100 and 600, so the gap grows from 100 px to 500
                // px.
                at[i].x = i == 0 ? 300 - step * 20 : 400 + step * 20;
                at[i].y = 500;
            }
            // Step 0 reports the second finger going down, with pointer index 1 packed into the
            // action's index bits. Later steps are moves.
            int action = step == 0 ? MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT) : MotionEvent.ACTION_MOVE;
            // Event time advances 20 ms per step with both pointers present. The remaining
            // arguments pass no meta state, unit precision and no flags.
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + step * 20, action, 2, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
        }
    }

    @Test
    public void failedPictureShowsFallbackAndRetries() throws Exception {
        path = "b1.png";
        backend.db.put("media", new JSONObject());
        // Not stored, so the first load fails and shows the fallback.
        ticketWithPicture("support/" + path, false);
        signIn("customer@dahab.test", "customer123");
        openTicket();
        waitUntil(() -> screen().contains(FALLBACK));
        // The picture is stored only after the failure, so only a retry can load it.
        storePicture("support/" + path);
        for (TextView text : views(TextView.class)) {
            // contentEquals compares the CharSequence contents, so a Spanned text still matches.
            // The click goes to the label's parent, the retry target.
            if (FALLBACK.contentEquals(text.getText())) {
                ((View) text.getParent()).performClick();
            }
        }
        waitUntil(() -> picture().getDrawable() != null);
        assertFalse(screen().contains(FALLBACK));
    }

    /** The shown pictures of type that have loaded, those of a dialog first. */
    <T extends ImageView> List<T> loaded(Class<T> type) {
        List<T> found = views(type);
        // Drops views whose drawable is still null, so the size counts only pictures that finished
        // loading.
        found.removeIf(view -> view.getDrawable() == null);
        return found;
    }

    @Test
    public void businessPicturesShowInOfferRowsMerchantRowsAndTheRecord() throws Exception {
        backend.db.put("media", new JSONObject());
        // Stores the picture under "merchant/m-1", the same key as the media entry's url
        // "/media/merchant/m-1" on the next line.
        storePicture("merchant/m-1");
        backend.db.getJSONArray("businesses").getJSONObject(0).getJSONArray("media")
                .put(new JSONObject().put("id", "m-1").put("kind", "photo").put("url", "/media/merchant/m-1"));
        signIn("customer@dahab.test", "customer123");
        tapRow("العروض");
        // The offers list shows the first business's one photo.
        waitUntil(() -> loaded(ImageView.class).size() == 1);
        loaded(ImageView.class).get(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("صورة مرفقة", views(ImageView.class).get(0).getContentDescription());
        tap("إغلاق");
        tap("رجوع");
        // The nearby stores list shows the same photo once a city is chosen. Opening the store's
        // record adds a second loaded AsyncImageView.
        tapRow("متاجر قريبة");
        choose("دمشق");
        waitUntil(() -> screen().contains("مطعم الذهب") && loaded(AsyncImageView.class).size() == 1);
        tapRow("مطعم الذهب");
        waitUntil(() -> loaded(AsyncImageView.class).size() == 2);
        loaded(AsyncImageView.class).get(0).performClick();
        // The full-size picture is downloaded first.
        waitUntil(() -> "صورة مرفقة".contentEquals(views(ImageView.class).get(0).getContentDescription()));
    }

    /** From the dashboard to the scanner of the first offer's redeem dialog. */
    TextureView openScanner() throws InterruptedException {
        signIn("customer@dahab.test", "customer123");
        tapRow("العروض");
        waitUntil(() -> screen().contains("وجبة مجانية"));
        tapRow("وجبة مجانية");
        tap("مسح الرمز");
        // The scan button must set scannerVisible before the preview is looked up.
        assertTrue(activity.scannerVisible);
        return views(TextureView.class).get(0);
    }

    @Test
    public void scannedCodeRedeemsTheOffer() throws Exception {
        // Registers camera "0" so that opening a camera can succeed. cameraErrorsShowTheirToasts
        // registers none and gets the no-camera toast.
        shadowOf((CameraManager) application().getSystemService(Context.CAMERA_SERVICE))
                .addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics());
        TextureView preview = openScanner();
        // Calls the preview's listener directly, as if its 1280×720 surface had just become ready,
        // which starts the camera session.
        preview.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 1280, 720);
        waitUntil(() -> activity.scannerSession != null);
        // A camera frame showing the business's code.
        BitMatrix qr = new QRCodeWriter().encode("MB1001", BarcodeFormat.QR_CODE, 300, 300);
        // Builds a 300×300 luma frame row by row at index y·300 + x. Dark modules become 0 and
        // light ones 255, so the frame holds the encoded code.
        byte[] luma = new byte[300 * 300];
        for (int y = 0; y < 300; y++) {
            for (int x = 0; x < 300; x++) {
                luma[y * 300 + x] = (byte) (qr.get(x, y) ? 0 : 255);
            }
        }
        // Two frames decoded back to back: only the first redeems.
        MainActivity.onScanFrame(activity, luma, 300, 300, 300);
        MainActivity.onScanFrame(activity, luma, 300, 300, 300);
        // The toast can arrive after a background call, so the test polls for it.
        waitUntil(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("تم استبدال العرض"));
        assertFalse(activity.scannerVisible);
        // A successful scan hides the scanner and releases its camera.
        assertNull(activity.scannerCamera);
        assertEquals(1000, activity.profile.optInt("points"));
        // The wait and the idle give the second frame's work time to finish, so the count of 1
        // shows it redeemed nothing more.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, backend.db.getJSONArray("redemptions").length());
    }

    @Test
    public void grantedCameraStartsTheWaitingPreview() throws Exception {
        shadowOf((CameraManager) application().getSystemService(Context.CAMERA_SERVICE))
                .addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics());
        TextureView preview = openScanner();
        // The surface already exists when the permission result arrives, so granting must start
        // the preview without a new availability callback.
        preview.setSurfaceTexture(new SurfaceTexture(0));
        // Delivers request code 7303 with CAMERA granted.
        activity.onRequestPermissionsResult(7303, new String[] {android.Manifest.permission.CAMERA}, new int[] {PackageManager.PERMISSION_GRANTED});
        waitUntil(() -> activity.scannerSession != null);
    }

    Application application() {
        return RuntimeEnvironment.getApplication();
    }

    @Test
    public void cameraErrorsShowTheirToasts() throws Exception {
        TextureView preview = openScanner();
        // No camera is registered in this test, so starting the preview raises the no-camera
        // toast.
        preview.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 1280, 720);
        assertEquals("لا توجد كاميرا على هذا الجهاز.", ShadowToast.getTextOfLatestToast());
        // The callback is built with a null second argument and told that configuration failed.
        // Idling posts its toast.
        new CameraSessionCallback(activity, null).onConfigureFailed(null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("تعذر تجهيز الكاميرا للمسح.", ShadowToast.getTextOfLatestToast());
        // A frame without a code goes nowhere; the typed code still works.
        MainActivity.onScanFrame(activity, new byte[100 * 100], 100, 100, 100);
        shadowOf(Looper.getMainLooper()).idle();
        // The undecodable frame leaves the scanner open.
        assertTrue(activity.scannerVisible);
    }

    @Test
    public void locationFixIsDeliveredOnceAndTimeoutFallsBack() throws Exception {
        launch();
        LocationManager manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        // GPS must be enabled for the manager to deliver the simulated fixes.
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(manager).simulateLocation(location(33.5, 36.3));
        // The last known fix is old, so a request waits for a new one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        List<Location> got = new ArrayList<>();
        // The callback appends each fix it receives, so the list's size counts deliveries.
        activity.obtainDeviceLocation(true, (fix, error) -> got.add(fix));
        Location fix = location(33.51, 36.29);
        shadowOf(manager).simulateLocation(fix);
        // Twenty seconds passes the 15 s wait, so the size of 1 shows the fix arrived exactly
        // once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        assertEquals(1, got.size());
        assertEquals(33.51, got.get(0).getLatitude(), 1e-9);

        // No fix within 15 s: the last known location answers, once.
        got.clear();
        // Five more minutes make the 33.51 fix stale as well, so the second request must wait
        // again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        activity.obtainDeviceLocation(true, (f, error) -> got.add(f));
        // Sixteen seconds passes the 15 s limit with no new fix, so the last known fix (33.51) is
        // delivered.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
        assertEquals(1, got.size());
        assertEquals(33.51, got.get(0).getLatitude(), 1e-9);
        // A fix arriving after the timeout must not reach the callback a second time.
        shadowOf(manager).simulateLocation(location(1, 1));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        assertEquals(1, got.size());
    }

    static Location location(double lat, double lng) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        // Both timestamps come from the current clocks, so a fix is fresh when made. It ages only
        // as idleFor advances the shadow clock.
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return l;
    }
}
