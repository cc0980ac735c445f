package com.tellenor.dahab;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import backend.Backend;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Starts the stand-in backend and the app, and drives the screen the way a user does. */
public abstract class AppTest {
    /**
     * Set per test by startBackend and launch; stopAppAndBackend reads activity to end its
     * background work.
     */
    public Backend backend;
    public ActivityController<MainActivity> controller;
    public MainActivity activity;

    @Before
    public void startBackend() throws Exception {
        // Started before every test, so each test gets its own backend and can edit its db freely.
        backend = Backend.start(0);
        // Static, and set before launch() builds the activity, so the new activity talks to this
        // test's backend.
        MainActivity.backendUrl = backend.url();
    }

    @After
    public void stopAppAndBackend() throws InterruptedException {
        // The app's background steps end before the next test, so none posts into its looper.
        if (activity != null) {
            // Interrupts running background calls and drops queued ones before the backend goes
            // away.
            activity.executor.shutdownNow();
            // Waits at most 10 s; the result is not checked, so the backend is stopped even if a
            // call is still running.
            activity.executor.awaitTermination(10, TimeUnit.SECONDS);
        }
        // Stopped only after the executor, so no running call finds the server already gone.
        backend.stop();
    }

    /** Starts the app and lets its splash run out. */
    public MainActivity launch() throws InterruptedException {
        // setup() takes the activity through create, start and resume, as a real launch does.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // The splash ends on a timer in the paused looper, so it is waited out with waitUntil
        // rather than checked once.
        waitUntil(() -> activity.splashGone);
        return activity;
    }

    /** Runs the main looper, its clock moving on, until the condition holds, while background calls finish. */
    public void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // Wall-clock deadline, because background calls run on real threads in real time.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            // Moves the looper's clock 50 ms and runs what falls due, such as the splash timer and
            // results posted from background threads.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                // The screen text in the message shows where the flow stopped.
                throw new AssertionError("timed out; screen shows: " + screen());
            }
            // Gives executor threads real time to finish; the looper clock alone does not move
            // them.
            Thread.sleep(20);
        }
    }

    /** What a user sees: the activity's window, under the dialog on top if one shows. */
    public List<View> windows() {
        List<View> roots = new ArrayList<>();
        roots.add(activity.getWindow().getDecorView());
        // Only the most recent dialog is included; an older one still showing beneath it is not.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            // Put first, so tap() and field() match a dialog's view before one with the same text
            // underneath.
            roots.add(0, dialog.getWindow().getDecorView());
        }
        return roots;
    }

    public String screen() {
        StringBuilder out = new StringBuilder();
        for (View root : windows()) {
            out.append(screenText(root));
        }
        return out.toString();
    }

    /** The text of every shown TextView under the view, hints of empty fields in brackets. */
    public static String screenText(View view) {
        StringBuilder out = new StringBuilder();
        collect(view, out);
        return out.toString();
    }

    /**
     * Depth-first, so text comes in layout order and indexOf comparisons in tests read as order on
     * screen.
     */
    private static void collect(View view, StringBuilder out) {
        // INVISIBLE and GONE both skip the whole subtree.
        if (view == null || view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // A field with text shows its text; only an empty EditText shows its hint, and hints
            // of plain TextViews are never shown.
            if (text.getText().length() > 0) {
                out.append(text.getText()).append('\n');
            } else if (view instanceof EditText && text.getHint() != null) {
                out.append('[').append(text.getHint()).append("]\n");
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }

    /** Every shown view of the type, the top window's first, in screen order. */
    public <T extends View> List<T> views(Class<T> type) {
        List<T> found = new ArrayList<>();
        for (View root : windows()) {
            find(root, type, found);
        }
        return found;
    }

    private static <T extends View> void find(View view, Class<T> type, List<T> found) {
        // Same visibility rule as collect: a hidden view hides everything under it.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (type.isInstance(view)) {
            found.add(type.cast(view));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                find(((ViewGroup) view).getChildAt(i), type, found);
            }
        }
    }

    /** The text of the QR code that the first picture shown holds. */
    public String qrShown() throws Exception {
        for (ImageView view : views(ImageView.class)) {
            // Only bitmap pictures are read, and only the first one found; vector or empty images
            // are passed over.
            if (view.getDrawable() instanceof BitmapDrawable) {
                Bitmap b = ((BitmapDrawable) view.getDrawable()).getBitmap();
                int[] pixels = new int[b.getWidth() * b.getHeight()];
                b.getPixels(pixels, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
                // QRCodeReader.decode throws if the picture holds no readable code, so a blank
                // image fails the test.
                return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                        new RGBLuminanceSource(b.getWidth(), b.getHeight(), pixels)))).getText();
            }
        }
        // No bitmap picture shown at all.
        return null;
    }

    /** The field whose hint is the given text. */
    public EditText field(String hint) {
        for (EditText field : views(EditText.class)) {
            // The whole hint must match, not part of it.
            if (hint.contentEquals(field.getHint())) {
                return field;
            }
        }
        throw new AssertionError("no field " + hint + " in " + screen());
    }

    public void type(String hint, String text) {
        field(hint).setText(text);
    }

    /** Taps the shown view whose text is the label. */
    public void tap(String label) {
        for (TextView view : views(TextView.class)) {
            // Fields are skipped so that typed text equal to a label is never tapped in place of
            // the button.
            if (label.contentEquals(view.getText()) && !(view instanceof EditText)) {
                view.performClick();
                // Runs what the click posted without moving the clock; a background result still
                // needs waitUntil.
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("nothing to tap: " + label + " in " + screen());
    }

    /** The owner's account loses its business: "اليوم" fails with the server's reason; linked again, "إعادة المحاولة" reloads. */
    public void todayFailsUntilTheBusinessIsLinkedAgain() throws Exception {
        // Index 1 of the seeded users is the owner; the test depends on that order.
        JSONObject owner = backend.db.getJSONArray("users").getJSONObject(1);
        // Any id that names no business makes the server refuse the day's list.
        owner.put("businessId", "gone");
        tap("اليوم");
        waitUntil(() -> screen().contains("تعذّر التحميل"));
        assertTrue(screen().contains("هذا الحساب غير مرتبط بمنشأة."));
        owner.put("businessId", "b-1");
        // Returns without waiting; the caller waits for the reloaded list.
        tap("إعادة المحاولة");
    }

    /** Picks an item of the list dialog on top. */
    public void choose(String item) {
        // Throws ClassCastException if the latest dialog is not an AlertDialog.
        ShadowAlertDialog dialog = shadowOf((AlertDialog) ShadowDialog.getLatestDialog());
        CharSequence[] items = dialog.getItems();
        // A dialog without a list has no items and ends in the AssertionError.
        for (int i = 0; items != null && i < items.length; i++) {
            if (item.contentEquals(items[i])) {
                dialog.clickOnItem(i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no item " + item);
    }

    /** Starts the app, accepts the terms and signs in through the form; returns on the dashboard. */
    public MainActivity signIn(String email, String password) throws InterruptedException {
        launch();
        // The terms show only while not yet accepted, so a second launch can skip them.
        if (screen().contains("أوافق")) {
            tap("أوافق");
        }
        type("البريد الإلكتروني", email);
        type("كلمة المرور", password);
        tap("دخول");
        // Waits for the loaded profile, not a screen text, because each role lands on a different
        // dashboard.
        waitUntil(() -> activity.profile != null);
        return activity;
    }

    /** Taps the first shown view labelled label that comes after the text anchor (e.g. a button of one card). */
    public void tapAfter(String anchor, String label) {
        boolean seen = false;
        for (TextView view : views(TextView.class)) {
            if (seen && label.contentEquals(view.getText()) && !(view instanceof EditText)) {
                view.performClick();
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
            // Set after the check, so the anchor view itself is never tapped even when label
            // equals anchor.
            seen |= anchor.contentEquals(view.getText());
        }
        throw new AssertionError("nothing to tap: " + label + " after " + anchor + " in " + screen());
    }

    /** Closes the activity and starts the app again from what it saved; returns after the splash. */
    public MainActivity restart() throws InterruptedException {
        // Runs the teardown a user leaving the app would cause, so the next launch starts only
        // from saved state.
        controller.pause().stop().destroy();
        return launch();
    }

    /** Taps the row (or card) that holds the shown text label: its nearest ancestor that takes clicks. */
    public void tapRow(String label) {
        for (TextView view : views(TextView.class)) {
            if (label.contentEquals(view.getText())) {
                View row = view;
                // Starts at the text view itself; if no ancestor takes clicks, the root gets the
                // click.
                while (!row.hasOnClickListeners() && row.getParent() instanceof View) {
                    row = (View) row.getParent();
                }
                row.performClick();
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no row " + label + " in " + screen());
    }

    /** Starts the app and submits the seeded staff member's merchant panel sign-in. */
    public void signInAsStaff() throws InterruptedException {
        launch();
        tap("طرق دخول أخرى");
        choose("موظف متجر");
        type("البريد الإلكتروني", "staff@dahab.test");
        type("كلمة المرور", "staff123");
        tap("دخول");
    }

    /** Awards points for an invoice and waits for the answer dialog; returns its text and closes it. */
    String award(String code, String amount) throws Exception {
        type("رمز دهب للزبون", code);
        type("قيمة الفاتورة (ل.س)", amount);
        tap("منح النقاط");
        // Waits for the answer dialog's OK label; its text is read before the tap closes it.
        waitUntil(() -> screen().contains("حسناً"));
        String shown = screen();
        tap("حسناً");
        return shown;
    }
}
