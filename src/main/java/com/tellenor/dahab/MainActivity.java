package com.tellenor.dahab;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Insets;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.location.Location;
import android.location.LocationManager;
import android.media.Image;
import android.media.ImageReader;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;
import android.window.OnBackInvokedDispatcher;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import app.appcheck.impl.AnimationEndAction;
import app.appcheck.impl.AppCheckImpl;
import app.appcheck.impl.AppCheckToken;
import app.appcheck.impl.TokenProvider;
import app.support.SdkCompat;
import app.support.SortComparator;
import app.support.TaskRunnable;
import app.support.TimedRunnable;
import com.google.android.gms.internal.measurement.I1_2;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.google.zxing.qrcode.QRCodeWriter;
import firebase.FirebaseApp;
import firestore.FirestoreRestClient;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.Collator;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import model.CategoryEntry;
import org.json.JSONArray;
import org.json.JSONObject;
import tasks.CompletionCallback;
import tasks.ReviewTask;
import ui.callbacks.ProfileIdentityJob;

/**
 * The app's only activity: it builds every screen in code and holds the session, the backend
 * calls and the steps that the dispatcher classes run.
 */
public class MainActivity extends Activity {
    // ==== Session, backend calls and sign-in ====
    /**
     * The one setting for every server the app reaches: the callable functions, the sign-in
     * service, the Firestore REST calls and the media files. A run points it at its own server.
     */
    public static String backendUrl = "https://app.example";

    /** The signed-in account; an empty token means signed out. */
    public static final class Session {
        public String token = "";
    }

    // A cached pool: a call started from a background step waits on another pool thread.
    public final ExecutorService executor = Executors.newCachedThreadPool();
    public final Session session = new Session();
    public JSONObject profile;
    public boolean demoMode;
    public boolean offlineMode;

    public FrameLayout root;
    public LinearLayout content;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FirebaseApp.initializeApp(this);
        root = new FrameLayout(this);
        root.setBackgroundColor(UiHelper.colorBackground);
        root.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        setContentView(root);
        new MainActivityRunner(this, 2).run();
        SharedPreferences prefs = prefs();
        session.token = prefs.getString("token", "");
        try {
            profile = session.token.isEmpty() ? null : new JSONObject(prefs.getString("profile", "{}"));
        } catch (Exception e) {
            profile = null;
        }
        if (profile == null) {
            new MainActivityRunner(this, 0).run();
        } else {
            new MainActivityTask(this, 9).run();
            openFromPush(this, getIntent());
        }
        startShell();
    }

    public SharedPreferences prefs() {
        return getSharedPreferences("dahab", Context.MODE_PRIVATE);
    }

    // ---- Backend calls -------------------------------------------------------------------

    /** Starts a signed-in callable function call; callableResult waits for it. */
    public Object callFunction(String name, JSONObject data) throws Exception {
        // A signed-in field rep calls with the rep's own session.
        return startCall(name, data, fieldRep != null && !fieldRep.token.isEmpty() ? fieldRep.token : session.token);
    }

    /** Starts a call that needs no signed-in user, such as the referral-code lookup. */
    public Object callFunctionPublic(String name, JSONObject data) throws Exception {
        return startCall(name, data, null);
    }

    private Future<JSONObject> startCall(String name, JSONObject data, String token) {
        final JSONObject body;
        try {
            body = new JSONObject().put("data", data == null ? new JSONObject() : data);
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
        return executor.submit(() -> postCallable(name, body, token));
    }

    private static JSONObject postCallable(String name, JSONObject body, String token) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(backendUrl + "/" + name).openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(30000);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        if (token != null && !token.isEmpty()) {
            connection.setRequestProperty("Authorization", "Bearer " + token);
        }
        String appCheck = appCheckToken();
        if (appCheck != null) {
            connection.setRequestProperty("X-Firebase-AppCheck", appCheck);
        }
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        int status = connection.getResponseCode();
        InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
        JSONObject answer = new JSONObject(in == null ? "{}" : readAll(in));
        connection.disconnect();
        JSONObject error = answer.optJSONObject("error");
        if (status >= 400 || error != null) {
            throw new AppException(error == null ? "HTTP " + status : error.optString("message", error.optString("status")));
        }
        JSONObject result = answer.optJSONObject("result");
        return result == null ? new JSONObject() : result;
    }

    /** The App Check token of the instance FirebaseApp made: TokenProvider serves the cached one, or
     * exchanges a new one, which it stores and schedules to refresh; null when none can be had. */
    static String appCheckToken() throws Exception {
        AppCheckImpl appCheck = FirebaseApp.instance == null ? null : FirebaseApp.instance.appCheck;
        if (appCheck == null) {
            return null;
        }
        CompletableFuture<Object> token = new CompletableFuture<>();
        appCheck.initTask.continueWithTask(appCheck.lightweightExecutor, new TokenProvider(appCheck))
                .addOnCompleteListener(done -> token.complete(done.result()));
        Object result = token.get(15, TimeUnit.SECONDS);
        return result instanceof AppCheckToken ? ((AppCheckToken) result).token : null;
    }

    public static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        for (int n; (n = in.read(chunk)) > 0; ) {
            buffer.write(chunk, 0, n);
        }
        in.close();
        return buffer.toString("UTF-8");
    }

    /** Waits for a call that callFunction started; throws with the server's message. */
    @SuppressWarnings("unchecked")
    public JSONObject callableResult(Object task) throws Exception {
        try {
            return ((Future<JSONObject>) task).get();
        } catch (ExecutionException e) {
            throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
        }
    }

    /** Turns an error message into the Arabic text the user sees. */
    public String friendlyError(String message) {
        String m = message == null ? "" : message;
        if (m.isEmpty()) {
            return "حدث خطأ غير متوقع. حاول مرة أخرى.";
        }
        if (m.contains("Failed to connect") || m.contains("timeout") || m.contains("Unable to resolve host")
                || m.contains("ConnectException") || m.contains("Connection refused") || m.contains("UNAVAILABLE")) {
            return "تعذّر الاتصال بالخادم. تحقّق من الإنترنت وحاول مرة أخرى.";
        }
        if (m.contains("UNAUTHENTICATED")) {
            return "انتهت الجلسة. سجّل الدخول من جديد.";
        }
        if (m.contains("USER_DISABLED")) {
            return "عطّلت الإدارة هذا الحساب. تواصل مع الدعم.";
        }
        return m;
    }

    public void toast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    public boolean isOnline() {
        ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    // ---- Sign-in -------------------------------------------------------------------------

    /** The sign-in form; staff sign in through the same form in the merchant panel mode. */
    public void showSignIn(boolean staff) {
        content.removeAllViews();
        content.addView(UiHelper.createTextView(this, "دهب", 30, UiHelper.colorGold, true));
        content.addView(UiHelper.createTextView(this,
                staff ? "دخول موظفي المتجر إلى لوحة التاجر" : "تسجيل الدخول", 18, UiHelper.colorTextPrimary, true));
        EditText email = input("البريد الإلكتروني", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        EditText password = input("كلمة المرور", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        TextView button = UiHelper.createButton(this, "دخول", null, 0);
        button.setOnClickListener(new LoginClickListener(this, email, password, staff ? 0 : 1));
        content.addView(button, fieldParams());
        TextView error = UiHelper.createTextView(this, "", 14, UiHelper.colorRed, false);
        error.setTag("authError");
        content.addView(error, fieldParams());
        if (staff) {
            TextView other = UiHelper.createButton(this, "دخول العملاء والتجار", null, 1);
            other.setOnClickListener(new RunnableClickListener(new MainActivityRunner(this, 0), 8));
            content.addView(other, fieldParams());
        }
    }

    private EditText input(String hint, int type) {
        EditText field = new EditText(this);
        field.setHint(hint);
        field.setInputType(type);
        field.setTextColor(UiHelper.colorTextPrimary);
        field.setHintTextColor(UiHelper.colorTextMuted);
        content.addView(field, fieldParams());
        return field;
    }

    private LinearLayout.LayoutParams fieldParams() {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        params.topMargin = UiHelper.dp(this, 12);
        return params;
    }

    public static void onAuthButtonClick(MainActivity a, EditText email, EditText password, View v) {
        a.signIn(email, password, v, false);
    }

    public static void onStaffSignInClick(MainActivity a, EditText email, EditText password, View v) {
        a.signIn(email, password, v, true);
    }

    private void signIn(EditText emailField, EditText passwordField, View button, boolean staff) {
        TextView error = content.findViewWithTag("authError");
        String email = emailField.getText().toString().trim();
        String password = passwordField.getText().toString();
        if (email.isEmpty() || password.isEmpty()) {
            error.setText("أدخل البريد الإلكتروني وكلمة المرور.");
            return;
        }
        button.setEnabled(false);
        error.setText("");
        executor.execute(() -> {
            String failure = null;
            JSONObject result = null;
            try {
                JSONObject data = new JSONObject().put("email", email).put("password", password).put("staff", staff);
                result = callableResult(callFunctionPublic("signIn", data));
            } catch (Exception e) {
                failure = friendlyError(e.getMessage());
            }
            final String shown = failure;
            final JSONObject signedIn = result;
            runOnUiThread(() -> {
                button.setEnabled(true);
                if (shown != null) {
                    error.setText(shown);
                    return;
                }
                session.token = signedIn.optString("token");
                profile = signedIn.optJSONObject("profile");
                prefs().edit().putString("token", session.token).putString("profile", String.valueOf(profile)).apply();
                new MainActivityTask(this, 9).run();
            });
        });
    }

    // ---- Dashboard -----------------------------------------------------------------------

    /** Rebuilds the signed-in user's dashboard: the role's own screen, then the shell's cards. */
    public void showDashboard() {
        backAction = null;
        if (fieldRep != null && !fieldRep.token.isEmpty()) {
            new MainActivityRunner(this, 14).run();
        } else if (profile == null) {
            // Signed out (e.g. the field rep's sign-out): the full sign-in panel with its other ways in.
            new MainActivityRunner(this, 0).run();
            return;
        } else {
            // The app bar names the signed-in account, or its role when it has no name.
            new StringPairTask2(this, profile.optString("name"), roleLabel(profile.optString("role")), 3).run();
            switch (profile.optString("role")) {
                case "merchant":
                case "staff":
                    new MainTask(this, 22).run();
                    break;
                case "admin":
                    new MainTask(this, 6).run();
                    break;
                default:
                    new MainActivityRunner(this, 1).run();
            }
        }
        new MainActivityTask(this, 10).run();
    }

    public static String roleLabel(String role) {
        switch (role) {
            case "merchant": return "صاحب متجر";
            case "staff": return "موظف متجر";
            case "admin": return "مدير النظام";
            case "fieldRep": return "مندوب ميداني";
            default: return "عميل";
        }
    }

    // ==== App shell ====

    /** Set once the first data is in, so the splash may end early (ProgressAnimator reads it). */
    public volatile boolean splashReady;
    /** Set when the splash overlay has been removed. */
    public boolean splashGone;

    public LinearLayout column;
    public ScrollView scroll;
    public TextView barSubtitle;
    public TextView menuButton;
    public LinearLayout networkOverlay;
    public TextView overlayMessage;
    public ObjectAnimator offlinePulse;
    public LinearLayout linksBar;
    /** What back does on the current screen; null on a first screen, where back leaves the app. */
    public Runnable backAction;
    /** The sheet (UiHelper.createDialog) over the screen: back closes it before anything else. */
    public Dialog sheet;
    /** A step that waits for a confirmation or for the network (MainActivityRunner 28 runs it). */
    public Runnable pendingTask;
    /** The store link while a newer version exists. */
    public String updateUrl;
    /** The chosen map app's key (see mapProviders). */
    public String mapProvider;

    /**
     * What the shell loads for the dashboard. Lists: tips, header ads, social links, map apps.
     * Objects: profile, tuning, app links, version, server status. A part that failed stays null.
     */
    public volatile JSONArray[] workspaceLists = new JSONArray[4];
    public volatile JSONObject[] workspaceObjects = new JSONObject[5];
    public volatile String workspaceError;

    /** The backend function behind each MainActivitySupplier kind (8 is the owner console's). */
    public static final String[] WORKSPACE_CALLS = {"didYouKnowTips", "myProfile", "headerAds", "socialLinks", "appTuning",
        "mobileAppUrls", "mapProviders", "appVersion", "", "appStatus"};
    public static final int[] WORKSPACE_LIST_KINDS = {0, 2, 3, 6};
    public static final int[] WORKSPACE_OBJECT_KINDS = {1, 4, 5, 7, 9};

    public static JSONObject jsonOf(String... keysAndValues) {
        JSONObject json = new JSONObject();
        try {
            for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
                json.put(keysAndValues[i], keysAndValues[i + 1]);
            }
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
        return json;
    }

    /**
     * Runs work on the executor, then uiThen on the UI thread, even when the work failed. uiThen redraws
     * the screen shown now (a dashboard or panel, without a back target): it runs only while that screen
     * is still the one shown, never over a screen opened meanwhile.
     */
    public void runAsync(Action work, Runnable uiThen) {
        View shown = backAction == null ? content.getChildAt(0) : null;
        executor.execute(() -> {
            try {
                work.run();
            } finally {
                runOnUiThread(() -> {
                    if (shown != null && content.getChildAt(0) == shown) {
                        uiThen.run();
                    }
                });
            }
        });
    }

    /** Calls a function in the background and reports "done" or the error on the screen. */
    public static void callInBackground(MainActivity a, String name, JSONObject data, String done) {
        a.executor.execute(new ActionTask(a, name, data.toString(), done, "", 0)::run);
    }

    /** The background step of callInBackground: calls function with dataJson; doneMessage is shown on success. */
    public static void callAndReport(MainActivity a, String function, String dataJson, String doneMessage, String unused) {
        try {
            a.callableResult(a.callFunction(function, new JSONObject(dataJson)));
            a.runOnUiThread(new StringPairTask(a, "ok", doneMessage, 3));
        } catch (Exception e) {
            a.runOnUiThread(new StringPairTask(a, "error", a.friendlyError(e.getMessage()), 3));
        }
    }

    public static void sendFeedback(MainActivity a, String topic, String note, String text) {
        if (text.isEmpty()) {
            showErrorSnackbar(a, "اكتب اقتراحك أولاً.");
            return;
        }
        callInBackground(a, "appFeedback", jsonOf("topic", topic, "note", note, "text", text), "وصلنا اقتراحك، شكراً لك ✓");
    }

    public long parseLongOrZero(String text) {
        return longOrZero(text);
    }

    // ---- Back, insets, network -------------------------------------------------------------

    @Override
    public void onBackPressed() {
        Runnable back = backAction;
        if (sheet != null && sheet.isShowing()) {
            sheet.cancel();
        } else if (ticketPageVisible()) {
            // A ticket page lies over the support screen: back closes it, as its "إغلاق" does.
            new MainActivityTask(this, 18).run();
        } else if (back != null) {
            backAction = null;
            back.run();
        } else {
            super.onBackPressed();
        }
    }

    /** Edge to edge: the root keeps clear of the system bars. */
    public static WindowInsets applyWindowInsets(View view, WindowInsets insets) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            Insets bars = insets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.ime());
            view.setPadding(bars.left, bars.top, bars.right, bars.bottom);
        } else {
            view.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
                    insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
        }
        return insets;
    }

    public void onNetworkLost() {
        if (networkOverlay == null) {
            new MainActivityRunner(this, 21).run();
        }
        networkOverlay.setVisibility(View.VISIBLE);
        if (offlinePulse != null && !offlinePulse.isStarted()) {
            offlinePulse.start();
        }
    }

    /** Back online: the overlay goes; what waited for the network runs, and the data is reloaded. */
    public void onNetworkBack() {
        if (networkOverlay == null || networkOverlay.getVisibility() != View.VISIBLE) {
            return;
        }
        new MainActivityTask(this, 1).run();
        new MainActivityRunner(this, 28).run();
        if (profile != null) {
            runAsync(new AdminRewardsLoadTask(this, 3), new MainActivityTask(this, 26));
        }
    }

    public static void retryNetworkProbe(MainActivity a) {
        if (!a.isOnline()) {
            setOverlayMessage(a, "لا يزال الاتصال مقطوعاً. حاول بعد قليل.");
            return;
        }
        setOverlayMessage(a, "جارٍ التحقق من الاتصال…");
        a.executor.execute(new MainActivityTask(a, 2));
    }

    public static void hideNetworkOverlay(MainActivity a) {
        if (a.networkOverlay != null) {
            a.networkOverlay.setVisibility(View.GONE);
        }
        new MainActivityTask(a, 5).run();
    }

    /** Background: the device has a network; asks the server whether it answers too. */
    public static void recheckServer(MainActivity a) {
        try {
            a.callableResult(a.callFunctionPublic("appStatus", new JSONObject()));
            a.runOnUiThread(new MainActivityTask(a, 27));
        } catch (Exception e) {
            a.runOnUiThread(new ActivityActionRunnable2(a, a.friendlyError(e.getMessage()), 1));
        }
    }

    /** Stops the pulsing of the offline bar's icon once the bar is hidden. */
    public static void stopOfflinePulse(MainActivity a) {
        if (a.offlinePulse != null) {
            a.offlinePulse.cancel();
        }
    }

    // ---- Startup ---------------------------------------------------------------------------

    public BroadcastReceiver refreshReceiver;
    public ConnectivityManager.NetworkCallback networkCallback;

    /** After the first screen: the callbacks, the splash, and the loads behind it. */
    void startShell() {
        registerShellCallbacks();
        showSplash();
        executor.execute(new MainActivityTask(this, 7));
        executor.execute(new AdminRewardsLoadTask(this, 9)::run);
    }

    /** Network changes, the back gesture, the system bars, and the pushes' refresh broadcast. */
    void registerShellCallbacks() {
        ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager != null) {
            networkCallback = new NetworkStateCallback(this);
            manager.registerDefaultNetworkCallback(networkCallback);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, new BackPressCallback(this));
        }
        root.setOnApplyWindowInsetsListener(new WindowInsetsListener());
        refreshReceiver = new ConnectivityReceiver(this);
        IntentFilter refresh = new IntentFilter("com.tellenor.dahab.REMOTE_UPDATE");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(refreshReceiver, refresh, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(refreshReceiver, refresh);
        }
    }

    // The field desk stops polling while the app is in the background and reloads on return.
    @Override
    protected void onPause() {
        super.onPause();
        if (fieldRepPanel != null) fieldRepPanel.onAppVisibilityChanged(false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (fieldRepPanel != null) fieldRepPanel.onAppVisibilityChanged(true);
    }

    @Override
    protected void onDestroy() {
        ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager != null && networkCallback != null) {
            manager.unregisterNetworkCallback(networkCallback);
        }
        if (refreshReceiver != null) {
            unregisterReceiver(refreshReceiver);
        }
        super.onDestroy();
    }

    /**
     * The splash over the first screen: ProgressAnimator fills the bar, then its end (TaskRunnable
     * 22) removes it and opens the terms gate or the name prompt.
     */
    void showSplash() {
        FrameLayout overlay = new FrameLayout(this);
        overlay.setBackgroundColor(UiHelper.colorBackground);
        overlay.setClickable(true);
        LinearLayout middle = UiHelper.createVerticalLayout(this);
        middle.setGravity(Gravity.CENTER_HORIZONTAL);
        middle.addView(UiHelper.createTextView(this, "دهب", 40, UiHelper.colorGold, true));
        int width = UiHelper.dp(this, 200);
        int height = UiHelper.dp(this, 8);
        FrameLayout track = new FrameLayout(this);
        track.setBackground(UiHelper.createRoundedDrawable(this, UiHelper.colorCard, 4));
        View bar = new View(this);
        bar.setBackground(UiHelper.createRoundedDrawable(this, UiHelper.colorGold, 4));
        track.addView(bar, new FrameLayout.LayoutParams(height, MATCH_PARENT));
        LinearLayout.LayoutParams trackParams = new LinearLayout.LayoutParams(width, height);
        trackParams.topMargin = UiHelper.dp(this, 24);
        middle.addView(track, trackParams);
        TextView label = UiHelper.createSmallText(this, "0%");
        middle.addView(label);
        overlay.addView(middle, new FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.CENTER));
        root.addView(overlay, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        overlay.post(new ProgressAnimator(this, System.currentTimeMillis(), new long[] {-1}, new float[1], bar, height, width,
                label, overlay, root));
    }

    /** Background, at start: the map app setting, then the version check. A signed-in start loads the
     * dashboard data once, in enterDashboard, whose end lets the splash go; a second load here would
     * redraw the dashboard over a screen a tapped push opened meanwhile. */
    public static void runStartupChecks(MainActivity a) {
        new MainActivityTask(a, 22).run();
        if (a.profile == null) {
            a.splashReady = true;
        }
        a.runOnUiThread(new MainTask(a, 0));
    }

    /** Background: the first load of the dashboard data; the splash may end after it. */
    public static void loadFirstWorkspace(MainActivity a) {
        a.loadWorkspace();
        a.splashReady = true;
    }

    /** Background: only the profile (points, name) again, as after the network came back. */
    public static void reloadProfile(MainActivity a) {
        Object fresh = loadProfile(a);
        if (fresh instanceof JSONObject) {
            a.runOnUiThread(new JsonTask(a, (JSONObject) fresh, 3));
        }
    }

    /** Background, blocking: every part of the dashboard data at once, each from its own call. */
    public void loadWorkspace() {
        workspaceError = null;
        List<Future<Object>> lists = new ArrayList<>();
        List<Future<Object>> objects = new ArrayList<>();
        for (int kind : WORKSPACE_LIST_KINDS) {
            lists.add(executor.submit((Callable<Object>) new MainActivitySupplier(this, kind)));
        }
        for (int kind : WORKSPACE_OBJECT_KINDS) {
            objects.add(executor.submit((Callable<Object>) new MainActivitySupplier(this, kind)));
        }
        JSONArray[] loadedLists = new JSONArray[lists.size()];
        JSONObject[] loadedObjects = new JSONObject[objects.size()];
        for (int i = 0; i < loadedLists.length; i++) {
            loadedLists[i] = (JSONArray) futureValue(lists.get(i));
        }
        for (int i = 0; i < loadedObjects.length; i++) {
            loadedObjects[i] = (JSONObject) futureValue(objects.get(i));
        }
        runOnUiThread(new TaskRunnable(this, loadedLists, loadedObjects, 13));
    }

    public static Object futureValue(Future<Object> future) {
        try {
            return future.get();
        } catch (Exception e) {
            return null;
        }
    }

    /** One workspace part: lists come as {"items": [...]}, everything else as the object. */
    public static Object loadPart(MainActivity a, int kind) {
        try {
            JSONObject result = a.callableResult(a.callFunction(WORKSPACE_CALLS[kind], new JSONObject()));
            return result.has("items") ? result.optJSONArray("items") : result;
        } catch (Exception e) {
            a.workspaceError = a.friendlyError(e.getMessage());
            return null;
        }
    }

    public static Object loadTips(MainActivity a) {
        return loadPart(a, 0);
    }

    public static Object loadProfile(MainActivity a) {
        return loadPart(a, 1);
    }

    public static Object loadHeaderAds(MainActivity a) {
        return loadPart(a, 2);
    }

    public static Object loadSocialLinks(MainActivity a) {
        return loadPart(a, 3);
    }

    public static Object loadAppTuning(MainActivity a) {
        return loadPart(a, 4);
    }

    public static Object loadMobileAppUrls(MainActivity a) {
        return loadPart(a, 5);
    }

    public static Object loadMapProviders(MainActivity a) {
        return loadPart(a, 6);
    }

    public static Object loadAppVersion(MainActivity a) {
        return loadPart(a, 7);
    }

    public static Object loadAppStatus(MainActivity a) {
        return loadPart(a, 9);
    }

    /** Keeps the loaded parts, a part that failed keeping what was loaded before; a fresh profile replaces the stored one. */
    public static void onWorkspaceLoaded(MainActivity a, JSONArray[] lists, JSONObject[] objects) {
        new ArrayClickTask(a, lists, 1).run();
        for (int i = 0; i < objects.length; i++) {
            if (objects[i] != null) {
                a.workspaceObjects[i] = objects[i];
            }
        }
        if (objects[0] != null && a.profile != null) {
            a.keepProfile(objects[0]);
        }
    }

    /** At sign-out: what one account loaded, cached or typed goes, so the next account starts clean. */
    public static void clearAccountState(MainActivity a) {
        a.prefs().edit().remove("merchantPanel").apply();
        a.workspaceLists[0] = null;
        a.workspaceLists[1] = null;
        a.workspaceObjects[0] = null;
        a.merchantPanelData = null;
        synchronized (a.merchantShift) {
            Arrays.fill(a.merchantShift, 0);
            a.merchantShiftAmount[0] = 0;
        }
        a.merchantRedeemOfferId = "";
        a.ownerTeam.clear();
        a.ownerTeamData = null;
        a.announcements = null;
        a.walletFlipped = false;
        a.offerQuery = "";
        a.offerFilter = "";
        a.lastRecord = null;
        a.appThreadDraft = "";
        a.adminTab = "accounts";
        a.adminQuery = "";
        a.adminRole = "";
        a.adminError = "";
        a.adminAccounts = null;
        a.adminRewards = null;
        a.adminDetail = null;
        a.adminLimit = 20;
        a.adminReps = null;
        a.ticketPageDraft = "";
        a.openTicketId = "";
        a.newTicketText = "";
        a.newTicketCategory = "";
        a.newTicketImage = null;
        a.supportChatHistory.clear();
    }

    void keepProfile(JSONObject fresh) {
        profile = fresh;
        prefs().edit().putString("profile", String.valueOf(fresh)).apply();
    }

    /** Signed in: the dashboard, and its data loaded behind it. */
    public static void enterDashboard(MainActivity a) {
        // Any account that signs in is offered again on the sign-in form.
        rememberAccount(a);
        a.showDashboard();
        new MainActivityTask(a, 13).run();
        // runAsync redraws only while this dashboard is still the screen shown.
        a.runAsync(new AdminRewardsLoadTask(a, 0), new MainActivityTask(a, 25));
    }

    /** Reloads all the dashboard data, then redraws it. */
    public static void refreshDashboard(MainActivity a) {
        a.runAsync(new AdminRewardsLoadTask(a, 6), new MainActivityTask(a, 26));
    }

    // ---- Pull to refresh -------------------------------------------------------------------

    /** The content scrolls inside the pull-to-refresh frame. */
    View wrapRefresh(ScrollView content) {
        SwipeRefreshLayout refresh = new SwipeRefreshLayout(this);
        refresh.addView(content);
        refresh.setOnRefreshListener(new SwipeRefreshRunnable(this, refresh, 0)::run);
        return refresh;
    }

    public static void postFinishRefresh(MainActivity a, SwipeRefreshLayout layout, String error) {
        a.runOnUiThread(new TaskRunnable(a, layout, error, 17));
    }

    public static void startSwipeRefresh(MainActivity a, SwipeRefreshLayout layout) {
        a.executor.execute(new SwipeRefreshRunnable(a, layout, 1));
    }

    /** Background: reloads, then the spinner stops with the error if a part failed. */
    public static void reloadForSwipeRefresh(MainActivity a, SwipeRefreshLayout layout) {
        if (a.profile != null) {
            a.loadWorkspace();
        } else {
            loadLinksAndMapApps(a);
        }
        postFinishRefresh(a, layout, a.workspaceError);
    }

    public static void finishRefresh(MainActivity a, SwipeRefreshLayout layout, String error) {
        layout.setRefreshing(false);
        if (error != null) {
            showErrorSnackbar(a, error);
        }
        if (a.profile != null && a.backAction == null) {
            a.showDashboard();
        }
    }

    // ---- Version check ---------------------------------------------------------------------

    public static long installedVersion(MainActivity a) {
        try {
            return a.getPackageManager().getPackageInfo(a.getPackageName(), 0).getLongVersionCode();
        } catch (Exception e) {
            return 0;
        }
    }

    public static void startVersionCheck(MainActivity a) {
        a.executor.execute(new MainActivityRunnable(a, String.valueOf(installedVersion(a)), 6)::run);
    }

    /** Background: the server's version numbers against the installed one (value). */
    public static void checkAppVersion(MainActivity a, String value) {
        Object version = loadAppVersion(a);
        if (version instanceof JSONObject) {
            JSONObject v = (JSONObject) version;
            a.workspaceObjects[3] = v;
            long[] values = {Long.parseLong(value), v.optLong("latestVersionCode"), v.optLong("minVersionCode")};
            a.runOnUiThread(new LongArrayTask(a, values, 0));
        }
    }

    /** values: installed, latest, minimum version. */
    public static void compareVersions(MainActivity a, long[] values) {
        new TaskRunnable(a, new boolean[] {values[1] > values[0], values[2] > values[0]}, values, 12).run();
    }

    /** flags: a newer version exists, the installed one is no longer supported. */
    public static void showUpdateDialog(MainActivity a, boolean[] flags, long[] values) {
        JSONObject version = a.workspaceObjects[3];
        String store = version == null ? "" : version.optString("storeUrl");
        // An unsupported version must update whatever the latest version says.
        a.updateUrl = (flags[0] || flags[1]) && !store.isEmpty() ? store : null;
        new MainActivityRunner(a, 24).run();
        String key = "update" + values[1];
        if (a.updateUrl == null || (!flags[1] && a.prefs().getBoolean("dismissed:" + key, false))) {
            return;
        }
        AlertDialog.Builder dialog = new AlertDialog.Builder(a)
                .setTitle(flags[1] ? "يلزم تحديث التطبيق" : "يتوفر إصدار جديد")
                .setMessage(flags[1] ? "هذا الإصدار لم يعد مدعوماً. حدّث التطبيق لمتابعة استخدامه."
                        : "حدّث التطبيق لتحصل على آخر الميزات والتحسينات.")
                .setCancelable(!flags[1])
                .setPositiveButton("تحديث", new MessageDialogClickListener(a, a.updateUrl, 0));
        if (!flags[1]) {
            dialog.setNegativeButton("لاحقاً", new MessageDialogClickListener(a, key, 2));
        } else {
            // A forced update keeps the app behind its notice: closed by "تحديث", it comes back.
            dialog.setOnDismissListener(new DismissListener2(2, new LongArrayTask(a, values, 0)));
        }
        dialog.show();
    }

    /** The numbers of the about dialog, when it could not be drawn. */
    public static void toastNumbers(MainActivity a, long[] values) {
        StringBuilder text = new StringBuilder();
        for (long value : values) {
            text.append(text.length() == 0 ? "" : " / ").append(UiHelper.formatNumber(value));
        }
        a.toast(text.toString());
    }

    // ---- The shell's parts of the dashboard ------------------------------------------------

    /** Background: the app's store and web links, the social links and the map apps, for everyone. */
    public static void loadLinksAndMapApps(MainActivity a) {
        Object links = loadSocialLinks(a);
        Object maps = loadMapProviders(a);
        Object urls = loadMobileAppUrls(a);
        if (links instanceof JSONArray) {
            a.workspaceLists[2] = (JSONArray) links;
        }
        if (maps instanceof JSONArray) {
            a.workspaceLists[3] = (JSONArray) maps;
        }
        if (urls instanceof JSONObject) {
            a.runOnUiThread(new JsonTask(a, (JSONObject) urls, 0));
        }
    }

    public static void keepAppUrls(MainActivity a, JSONObject result) {
        a.workspaceObjects[2] = result;
        new MainActivityTask(a, 19).run();
    }

    /** The server's notice for everyone, if it has one. */
    public static void showServerNotice(MainActivity a, JSONObject result) {
        if (result != null && !result.optString("notice").isEmpty()) {
            new StringTripleTask(a, result.optString("noticeTitle", "تنبيه"), result.optString("notice"), result.optString("noticeUrl"), 1).run();
        }
    }

    /** Fills the about text of a dialog or panel row (tag "versionInfo") from the version answer. */
    public static void fillVersionInfo(MainActivity a, JSONObject result) {
        TextView info = a.content.findViewWithTag("versionInfo");
        if (info != null) {
            info.setText("الإصدار المثبّت " + installedVersion(a) + " · أحدث إصدار " + result.optLong("latestVersionCode"));
        }
    }

    /** A fresh profile: kept while signed in. */
    public static void keepFreshProfile(MainActivity a, JSONObject result) {
        if (a.profile != null) {
            a.keepProfile(result);
        }
    }

    /** New tuning from the server: kept and applied. */
    public static void applyNewTuning(MainActivity a, JSONObject result) {
        a.workspaceObjects[1] = result;
        a.showDashboard();
    }

    /** The shell's own cards on every dashboard, as the tuning allows. */
    public static void addShellCards(MainActivity a) {
        JSONObject tuning = a.workspaceObjects[1] == null ? new JSONObject() : a.workspaceObjects[1];
        if (tuning.optBoolean("headerAds", true)) {
            new MainActivityTask(a, 24).run();
        }
        if (tuning.optBoolean("didYouKnow", true)) {
            new MainActivityTask(a, 23).run();
        }
        new JsonTask(a, a.workspaceObjects[4], 1).run();
        new MainActivityTask(a, 19).run();
        a.content.post(new MainActivityTask(a, 11));
    }

    /** Short screens fill the visible height, so their last card is not left floating. */
    public static void fitContentHeight(MainActivity a) {
        a.content.setMinimumHeight(a.scroll.getHeight());
    }

    public static View closeButton(MainActivity a, int clickIndex) {
        TextView close = UiHelper.createTextView(a, "✕", 16, UiHelper.colorTextMuted, true);
        close.setPadding(UiHelper.dp(a, 8), 0, UiHelper.dp(a, 8), 0);
        close.setOnClickListener(new MainActivityClickListener(a, clickIndex));
        return close;
    }

    public static LinearLayout card(MainActivity a, String title, String text, View.OnClickListener tap, int closeIndex) {
        LinearLayout card = UiHelper.createTintedCard(a, UiHelper.colorGold);
        card.addView(UiHelper.createRowHeader(a, "info", title, closeButton(a, closeIndex)));
        card.addView(UiHelper.createSmallText(a, text));
        card.setOnClickListener(tap);
        card.setLayoutParams(UiHelper.createMarginParams(a, 12, 0));
        return card;
    }

    /** The first header ad the user has not closed, under the dashboard's header. */
    public static void addHeaderAdCard(MainActivity a) {
        JSONArray ads = a.workspaceLists[1];
        for (int i = 0; ads != null && i < ads.length(); i++) {
            JSONObject ad = ads.optJSONObject(i);
            if (ad != null && !a.prefs().getBoolean("dismissed:ad:" + ad.optString("id"), false)) {
                LinearLayout card = card(a, ad.optString("title"), ad.optString("text"),
                        new AccountActionListener(a, ad.optString("url"), 12), 13);
                card.setTag("ad:" + ad.optString("id"));
                a.content.addView(card, Math.min(1, a.content.getChildCount()));
                return;
            }
        }
    }

    /** The tip of the day at the end of the dashboard; closing it brings the next one next time. */
    public static void addTipCard(MainActivity a) {
        JSONArray tips = a.workspaceLists[0];
        if (tips == null || tips.length() == 0) {
            return;
        }
        String tip = tips.optString(a.prefs().getInt("tipIndex", 0) % tips.length());
        a.content.addView(card(a, "هل تعلم؟", tip, new AccountActionListener(a, tip, 4), 9));
    }

    /** The links bar: the social links in their order, and sharing the app. */
    public static void addSocialLinks(MainActivity a) {
        JSONArray links = a.workspaceLists[2];
        a.linksBar.removeAllViews();
        List<JSONObject> sorted = new ArrayList<>();
        for (int i = 0; links != null && i < links.length(); i++) {
            sorted.add(links.optJSONObject(i));
        }
        sorted.sort(new SortComparator(-1));
        for (JSONObject link : sorted) {
            TextView button = UiHelper.createTextView(a, link.optString("name"), 13, UiHelper.colorGold, true);
            button.setPadding(UiHelper.dp(a, 10), UiHelper.dp(a, 8), UiHelper.dp(a, 10), UiHelper.dp(a, 8));
            button.setOnClickListener(new AccountActionListener(a, link.optString("url"), 8));
            a.linksBar.addView(button);
        }
        if (a.workspaceObjects[2] != null) {
            TextView share = UiHelper.createTextView(a, "مشاركة التطبيق", 13, UiHelper.colorTextSecondary, true);
            share.setPadding(UiHelper.dp(a, 10), UiHelper.dp(a, 8), UiHelper.dp(a, 10), UiHelper.dp(a, 8));
            share.setOnClickListener(new MainActivityClickListener(a, 12));
            a.linksBar.addView(share);
        }
        a.linksBar.setVisibility(a.linksBar.getChildCount() > 0 ? View.VISIBLE : View.GONE);
    }

    /** Lists the shell orders by their "order" number, then by name. */
    public static int compareByOrderThenName(JSONObject x, JSONObject y) {
        int byOrder = Integer.compare(x.optInt("order", Integer.MAX_VALUE), y.optInt("order", Integer.MAX_VALUE));
        return byOrder != 0 ? byOrder : x.optString("name").compareTo(y.optString("name"));
    }

    // ---- Map app setting -------------------------------------------------------------------

    public static void loadSavedMapProvider(MainActivity a) {
        a.mapProvider = a.prefs().getString("mapProvider", "google");
    }

    public static void loadMapProviderIfNeeded(MainActivity a) {
        if (a.mapProvider == null) {
            new MainActivityTask(a, 21).run();
        }
    }

    /** Shows the map app choice (the map apps the server offers) with the current one ticked. */
    public static void showMapProviderChoice(MainActivity a) {
        JSONArray providers = a.workspaceLists[3];
        if (providers == null || providers.length() == 0) {
            showErrorSnackbar(a, "تعذّر تحميل تطبيقات الخرائط. اسحب للتحديث وحاول مجدداً.");
            return;
        }
        new MainActivityTask(a, 22).run();
        String[] names = new String[providers.length()];
        int checked = -1;
        for (int i = 0; i < names.length; i++) {
            names[i] = providers.optJSONObject(i).optString("name");
            checked = providers.optJSONObject(i).optString("key").equals(a.mapProvider) ? i : checked;
        }
        new AlertDialog.Builder(a).setTitle("تطبيق الخرائط")
                .setSingleChoiceItems(names, checked, new DialogClickListener7(a, new JSONArray[] {providers}, 2))
                .setPositiveButton("تم", null)
                .show();
    }

    public static String mapProviderName(MainActivity a) {
        JSONArray providers = a.workspaceLists[3];
        for (int i = 0; providers != null && i < providers.length(); i++) {
            if (providers.optJSONObject(i).optString("key").equals(a.mapProvider)) {
                return providers.optJSONObject(i).optString("name");
            }
        }
        return a.mapProvider;
    }

    // ---- The menu --------------------------------------------------------------------------

    /** The app menu, from the app bar; back returns to the screen under it. */
    public static void openMenu(MainActivity a) {
        new MainActivityRunner(a, -1).run();
    }

    public static void showMenu(MainActivity a) {
        new MainActivityTask(a, 22).run();
        a.content.removeAllViews();
        a.backAction = new MainActivityTask(a, 25);
        a.content.addView(UiHelper.createHeader(a, "القائمة", null, "رجوع", a.backAction));
        LinearLayout list = UiHelper.createDividedList(a);
        if (a.profile != null) {
            list.addView(menuItem(a, "refresh", "refresh", "تحديث البيانات", null));
        }
        list.addView(menuItem(a, "map", "store", "تطبيق الخرائط", mapProviderName(a)));
        list.addView(menuItem(a, "feedback", "chat", "أرسل اقتراحاً", null));
        if (a.updateUrl != null) {
            // The "update available" row is a badge: it opens the update link in the store.
            View update = menuItem(a, "update", "star", "تحديث التطبيق", "يتوفر إصدار جديد");
            update.setOnClickListener(new AccountActionListener(a, a.updateUrl, 15));
            list.addView(update);
        }
        list.addView(menuItem(a, "about", "info", "حول التطبيق", null));
        if (a.profile != null) {
            list.addView(menuItem(a, "account", "lock", "إعدادات الحساب", null));
            list.addView(menuItem(a, "signOut", "user", "تسجيل الخروج", null));
        }
        a.content.addView(list);
        TextView about = UiHelper.createCaption(a, "");
        about.setTag("versionInfo");
        a.content.addView(about);
        if (a.workspaceObjects[3] != null) {
            new JsonTask(a, a.workspaceObjects[3], 2).run();
        }
        TextView close = UiHelper.createButton(a, "إغلاق القائمة", null, 1);
        close.setOnClickListener(new MainActivityClickListener(a, 11));
        a.content.addView(close, UiHelper.createMarginParams(a, 16, 0));
    }

    public static View menuItem(MainActivity a, String key, String icon, String title, String subtitle) {
        LinearLayout row = UiHelper.createListItem(a, icon, UiHelper.colorGold, title, subtitle, null, null, 0, null);
        row.setOnClickListener(new AccountActionListener(a, key, 2));
        return row;
    }

    /** A menu row. */
    public static void onMenuItemTap(MainActivity a, String key, View v) {
        switch (key) {
            case "refresh":
                new MainTask(a, 1).run();
                a.toast("جارٍ التحديث…");
                return;
            case "map":
                showMapProviderChoice(a);
                return;
            case "feedback":
                showFeedbackDialog(a);
                return;
            case "account":
                new MainTask(a, 20).run();
                return;
            case "signOut":
                new NavigationTask(new ActivityBridge(a), 2).run();
                return;
            default:
                a.executor.execute(new MainActivityRunnable(a, "", 4)::run);
        }
    }

    /** The suggestion form: a topic, a rating and the text. */
    public static void showFeedbackDialog(MainActivity a) {
        ArrayList<String> topics = new ArrayList<>(Arrays.asList("general", "bug", "idea"));
        String[] ratings = {"5", "4", "3", "2", "1"};
        LinearLayout form = UiHelper.createVerticalLayout(a);
        int pad = UiHelper.dp(a, 20);
        form.setPadding(pad, pad / 2, pad, 0);
        Spinner topic = new Spinner(a);
        topic.setAdapter(new ArrayAdapter<>(a, android.R.layout.simple_spinner_dropdown_item,
                new String[] {"عام", "مشكلة في التطبيق", "فكرة جديدة"}));
        Spinner rating = new Spinner(a);
        rating.setAdapter(new ArrayAdapter<>(a, android.R.layout.simple_spinner_dropdown_item, ratings));
        LinearLayout ratingRow = UiHelper.createHorizontalLayout(a);
        ratingRow.addView(UiHelper.createSmallText(a, "تقييمك للتطبيق"), new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f));
        ratingRow.addView(rating);
        Button next = new Button(a);
        next.setText("التالي");
        next.setOnClickListener(new ViewClickHandler(a, ratings, rating, 6));
        ratingRow.addView(next);
        EditText text = new EditText(a);
        text.setHint("اكتب اقتراحك");
        form.addView(topic);
        form.addView(ratingRow);
        form.addView(text);
        new AlertDialog.Builder(a).setTitle("أرسل اقتراحاً").setView(form)
                .setPositiveButton("إرسال", new DialogChoiceListener(a, topic, topics, rating, text))
                .setNegativeButton("إلغاء", null)
                .show();
    }

    /** Background, from "about": the version numbers, shown in a dialog. */
    public static void showAboutInfo(MainActivity a, String value) {
        Object version = loadAppVersion(a);
        JSONObject v = version instanceof JSONObject ? (JSONObject) version : new JSONObject();
        String text = "دهب – برنامج الولاء والمكافآت.\nالإصدار المثبّت: " + installedVersion(a) + "\nأحدث إصدار: "
                + v.optLong("latestVersionCode");
        a.runOnUiThread(new StringPairTask(a, "حول دهب", text, 2));
    }

    public static void runPendingTask(MainActivity a) {
        Runnable task = a.pendingTask;
        a.pendingTask = null;
        if (task != null) {
            task.run();
        }
    }

    // ---- Results handed back to the screen (StringPairTask, ActivityActionRunnable2 ...) ----

    /** Sets the text of the shown view tagged key. */
    public static void setTaggedText(MainActivity a, String key, String value) {
        View view = a.content.findViewWithTag(key);
        if (view instanceof TextView) {
            ((TextView) view).setText(value);
        }
    }

    /** Keeps a text setting. */
    public static void saveTextSetting(MainActivity a, String key, String value) {
        a.prefs().edit().putString(key, value).apply();
    }

    /** A message with its title. */
    public static void showMessageDialog(MainActivity a, String key, String value) {
        new AlertDialog.Builder(a).setTitle(key).setMessage(value).setPositiveButton("حسناً", null).show();
    }

    /** The end of a background action: "ok" with its message, or "error" with the error. */
    public static void showCallOutcome(MainActivity a, String key, String value) {
        if ("error".equals(key)) {
            showErrorSnackbar(a, value);
        } else {
            new ActivityActionRunnable2(a, value, 2).run();
        }
    }

    /** A text part of the workspace came back: kept in the server status. */
    public static void keepStatusText(MainActivity a, String key, String value) {
        JSONObject status = a.workspaceObjects[4] == null ? new JSONObject() : a.workspaceObjects[4];
        try {
            a.workspaceObjects[4] = status.put(key, value);
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** Adds a label and its value as a row of the screen. */
    public static void addInfoRow(MainActivity a, String key, String value) {
        a.content.addView(UiHelper.createListItem(a, "info", UiHelper.colorGold, key, value, null, null, 0, null));
    }

    /** The busy button tagged key is usable again and reads value. */
    public static void restoreTaggedButton(MainActivity a, String key, String value) {
        View button = a.content.findViewWithTag(key);
        if (button instanceof TextView) {
            button.setEnabled(true);
            ((TextView) button).setText(value);
        }
    }

    /** The placeholder tagged key goes; value, if any, is said. */
    public static void removeTaggedPlaceholder(MainActivity a, String key, String value) {
        View placeholder = a.content.findViewWithTag(key);
        if (placeholder != null) {
            ((ViewGroup) placeholder.getParent()).removeView(placeholder);
        }
        if (!value.isEmpty()) {
            a.toast(value);
        }
    }

    /** Opens the link value; key names it in the chooser. */
    public static void openInChooser(MainActivity a, String key, String value) {
        try {
            a.startActivity(Intent.createChooser(new Intent(Intent.ACTION_VIEW, Uri.parse(value)), key));
        } catch (Exception e) {
            showErrorSnackbar(a, "لا يوجد تطبيق يفتح هذا الرابط.");
        }
    }

    /** Copies value; key is its label on the clipboard. */
    public static void copyToClipboard(MainActivity a, String key, String value) {
        ClipboardManager clipboard = (ClipboardManager) a.getSystemService(CLIPBOARD_SERVICE);
        if (clipboard != null) {
            clipboard.setPrimaryClip(ClipData.newPlainText(key, value));
        }
        a.toast("نُسخ ✓");
    }

    /** The app bar's line under the title: text, or fallback when text is empty. */
    public static void setBarSubtitle(MainActivity a, String text, String fallback) {
        String line = text.isEmpty() ? fallback : text;
        a.barSubtitle.setText(line);
        a.barSubtitle.setVisibility(line.isEmpty() ? View.GONE : View.VISIBLE);
    }

    /** A notice card on top of the dashboard: title, text and an optional link; closing hides it. */
    public static void addNoticeCard(MainActivity a, String title, String text, String url) {
        if (a.prefs().getBoolean("dismissed:notice:" + text.hashCode(), false)) {
            return;
        }
        LinearLayout card = card(a, title, text, new AccountActionListener(a, url, 5), 9);
        card.setTag("notice:" + text.hashCode());
        a.content.addView(card, Math.min(1, a.content.getChildCount()));
    }

    public static void setOverlayMessage(MainActivity a, String text) {
        if (a.overlayMessage != null) {
            a.overlayMessage.setText(text);
        }
    }

    public static void showInfoSnackbar(MainActivity a, String text) {
        UiHelper.showSnackbar(a, text, false);
    }

    public static void showErrorSnackbar(MainActivity a, String text) {
        UiHelper.showSnackbar(a, text, true);
    }

    public static void showAlertMessage(MainActivity a, String text) {
        showMessageDialog(a, "تنبيه", text);
    }

    public static void showNameInBar(MainActivity a, String text) {
        setBarSubtitle(a, text, "");
    }

    public static void toastText(MainActivity a, String text) {
        a.toast(text);
    }

    /** Opens a link. */
    public static void openLinkUrl(MainActivity a, String text) {
        new StringPairTask(a, "فتح الرابط", text, 8).run();
    }

    /** Copies a text. */
    public static void copyText(MainActivity a, String text) {
        new StringPairTask(a, "دهب", text, -1).run();
    }

    /** Shares a text through the apps the user picks. */
    public static void shareText(MainActivity a, String text) {
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text);
        a.startActivity(Intent.createChooser(send, "مشاركة"));
    }

    /** A tip in full. */
    public static void showTip(MainActivity a, String text) {
        showMessageDialog(a, "هل تعلم؟", text);
    }

    /** The next tip comes next time. */
    public static void advanceTipIndex(MainActivity a, String text) {
        a.prefs().edit().putInt("tipIndex", a.prefs().getInt("tipIndex", 0) + 1).apply();
    }

    /** Writes to the app's team by mail. */
    public static void openMailTo(MainActivity a, String text) {
        try {
            a.startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + text)));
        } catch (Exception e) {
            copyText(a, text);
        }
    }

    /** A notice from the server. */
    public static void addPlainNoticeCard(MainActivity a, String text) {
        addNoticeCard(a, "تنبيه", text, "");
    }

    /** The chosen map app, kept. */
    public static void saveMapProvider(MainActivity a, String text) {
        a.mapProvider = text;
        a.prefs().edit().putString("mapProvider", text).apply();
    }

    // MainActivityRunnable: background steps that carry one string.

    /** Looks up an invite code and says whose it is. */
    public static void lookUpReferralCode(MainActivity a, String value) {
        try {
            JSONObject info = a.callableResult(a.callFunctionPublic("referralCodeInfo", jsonOf("code", value)));
            String name = info.optString("businessName", info.optString("name"));
            String answer = name.isEmpty() ? "لا يخصّ هذا الرمز أي حساب." : "الرمز " + value + " يخصّ " + name + ".";
            a.runOnUiThread(new ActivityActionRunnable2(a, answer, 7));
        } catch (Exception e) {
            a.runOnUiThread(new ActivityActionRunnable2(a, a.friendlyError(e.getMessage()), 5));
        }
    }

    /** Calls the function named value, reporting the end on the screen. */
    public static void callFunctionNamed(MainActivity a, String value) {
        callAndReport(a, value, "{}", "تم ✓", "");
    }

    /** Keeps the chosen map app and shows the choice again. */
    public static void chooseMapProvider(MainActivity a, String value) {
        saveMapProvider(a, value);
        a.runOnUiThread(new MainActivityTask(a, 20));
    }

    /** Sends a suggestion text. */
    public static void sendFeedbackText(MainActivity a, String value) {
        callAndReport(a, "appFeedback", jsonOf("topic", "general", "text", value).toString(), "وصلنا اقتراحك، شكراً لك ✓", "");
    }

    // AccountActionListener: taps on rows that carry a key.

    /** A tip card: the whole tip. */
    public static void onTipCardTap(MainActivity a, String key, View v) {
        new ActivityActionRunnable2(a, key, 21).run();
    }

    /** The notice card: its link, if it has one. */
    public static void onNoticeCardTap(MainActivity a, String key, View v) {
        if (!key.isEmpty()) {
            new ActivityActionRunnable2(a, key, 12).run();
        }
    }

    public static void onLinkTap(MainActivity a, String key, View v) {
        RewardsUtils.clickFeedback(v);
        new ActivityActionRunnable2(a, key, 12).run();
    }

    public static void onCopyTap(MainActivity a, String key, View v) {
        RewardsUtils.clickFeedback(v);
        copyText(a, key);
    }

    /** A header ad: its link. */
    public static void onHeaderAdTap(MainActivity a, String key, View v) {
        onLinkTap(a, key, v);
    }

    /** An invite code: whose it is (looked up in the background). */
    public static void onRefTap(MainActivity a, String ref, View v) {
        a.executor.execute(new MainActivityRunnable(a, ref, 1)::run);
    }

    /** A card folds to its first line and opens again. */
    public static void onFoldCardTap(MainActivity a, String key, View v) {
        ViewGroup card = (ViewGroup) v;
        for (int i = 1; i < card.getChildCount(); i++) {
            View part = card.getChildAt(i);
            part.setVisibility(part.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
        }
    }

    /** The update badge: the store. */
    public static void onUpdateBadgeTap(MainActivity a, String key, View v) {
        openLinkUrl(a, key);
    }

    /** A map app chip: that app becomes the setting. */
    public static void onMapChipTap(MainActivity a, String key, View v) {
        RewardsUtils.clickFeedback(v);
        a.executor.execute(new MainActivityRunnable(a, key, 3)::run);
    }

    // MainActivityClickListener: the shell's buttons.

    /** Closes the tip or notice card; it does not come back. */
    public static void onCloseCardClick(MainActivity a, View v) {
        View card = (View) v.getParent().getParent();
        Object tag = card.getTag();
        if (tag != null) {
            a.prefs().edit().putBoolean("dismissed:" + tag, true).apply();
        } else {
            new ActivityActionRunnable2(a, "", 22).run();
        }
        a.content.removeView(card);
    }

    public static void onMenuButtonClick(MainActivity a, View v) {
        RewardsUtils.clickFeedback(v);
        new MainTask(a, 14).run();
    }

    /** Leaves the menu, or a screen by its "رجوع": what the back key does there. */
    public static void onBackClick(MainActivity a, View v) {
        a.onBackPressed();
    }

    /** Shares the app's store link. */
    public static void onShareAppClick(MainActivity a, View v) {
        JSONObject urls = a.workspaceObjects[2];
        new ActivityActionRunnable2(a, "حمّل تطبيق دهب واجمع النقاط عند كل شراء: " + (urls == null ? "" : urls.optString("android")), 19).run();
    }

    /** Closes the header ad; it does not come back. */
    public static void onCloseAdClick(MainActivity a, View v) {
        onCloseCardClick(a, v);
    }

    /** The offline bar's retry. */
    public static void onOfflineRetryClick(MainActivity a, View v) {
        new MainActivityTask(a, 0).run();
    }

    /** The app bar's title: back to the top of the screen. */
    public static void onBarTitleClick(MainActivity a, View v) {
        a.scroll.post(new ViewActionRunnable(a, 0, 1));
    }

    public static void scrollToChild(MainActivity a, int index) {
        View child = a.content.getChildAt(index);
        a.scroll.smoothScrollTo(0, child == null ? 0 : child.getTop());
    }

    // InputButtonClickListener: a field and its button; the field's tag names the setting.

    /** Sends the field as a suggestion. */
    public static void onSendFeedbackClick(MainActivity a, EditText input, Button button, View v) {
        sendFeedback(a, "general", "", input.getText().toString().trim());
        input.setText("");
    }

    public static void onSaveInputClick(MainActivity a, EditText input, Button button, View v) {
        a.prefs().edit().putString(String.valueOf(input.getTag()), input.getText().toString().trim()).apply();
        button.setText("حُفظ ✓");
    }

    public static void onApplyInputClick(MainActivity a, EditText input, Button button, View v) {
        onSaveInputClick(a, input, button, v);
        a.showDashboard();
    }

    /** Looks up the typed invite code. */
    public static void onLookUpCodeClick(MainActivity a, EditText input, Button button, View v) {
        onRefTap(a, input.getText().toString().trim(), v);
    }

    /** Puts the saved value back into the field. */
    public static void onRestoreInputClick(MainActivity a, EditText input, Button button, View v) {
        input.setText(a.prefs().getString(String.valueOf(input.getTag()), ""));
    }

    /** A button that runs the backend function it names. */
    public static void onFunctionButtonClick(MainActivity a, String function, Button button, View v) {
        a.executor.execute(new MainActivityRunnable(a, function, 2)::run);
    }

    // Results with a holder: holder[0] collects what came back, under key.

    public static void onRecordsLoaded(MainActivity a, JSONObject[] holder, String key, JSONArray[] lists) {
        putRecord(holder, key, lists[0]);
    }

    public static void onRecordLoaded(MainActivity a, JSONObject[] holder, String key, String value) {
        putRecord(holder, key, value);
    }

    public static void putRecord(JSONObject[] holder, String key, Object value) {
        try {
            holder[0] = (holder[0] == null ? new JSONObject() : holder[0]).put(key, value);
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
    }

    // ArrayClickTask, ArrayRunnable, AnimationEndAction: lists and results handed back.

    /** New tips and ads: kept, and the dashboard shows them. */
    public static void showNewLists(MainActivity a, JSONArray[] lists) {
        keepWorkspaceLists(a, lists);
        a.showDashboard();
    }

    public static void keepWorkspaceLists(MainActivity a, JSONArray[] lists) {
        for (int i = 0; i < lists.length && i < a.workspaceLists.length; i++) {
            if (lists[i] != null) {
                a.workspaceLists[i] = lists[i];
            }
        }
    }

    public static void refreshArrayLists(MainActivity a, JSONArray[] lists) {
        showNewLists(a, lists);
    }

    /** Loaded objects in workspace order; a fresh profile redraws the dashboard. */
    public static void keepLoadedObjects(MainActivity a, JSONObject[] results) {
        for (int i = 0; i < results.length && i < a.workspaceObjects.length; i++) {
            if (results[i] != null) {
                a.workspaceObjects[i] = results[i];
            }
        }
        if (results.length > 0 && results[0] != null) {
            keepFreshProfile(a, results[0]);
            a.showDashboard();
        }
    }

    public static void handleError(MainActivity a, Exception error) {
        showErrorSnackbar(a, a.friendlyError(error.getMessage()));
    }

    /** A result for the screen's target: its message, if it has one. */
    public static void deliverResult(MainActivity a, ResultTarget target, JSONObject result) {
        if (!result.optString("message").isEmpty()) {
            showInfoSnackbar(a, result.optString("message"));
        }
    }

    /** Fills an open dialog with the loaded version: the about dialog. */
    public static void fillAboutDialog(MainActivity a, AlertDialog dialog, JSONObject[] data) {
        if (dialog.isShowing() && data[0] != null) {
            dialog.setMessage("الإصدار المثبّت: " + installedVersion(a) + "\nأحدث إصدار: " + data[0].optLong("latestVersionCode"));
        }
    }

    // ==== Dialog and view steps ====

    public int dp(int value) {
        return UiHelper.dp(this, value);
    }

    public static void showView(View v) {
        v.setVisibility(View.VISIBLE);
    }

    /** Two pages of one place: value 0 shows the first, any other value the second. */
    public static void updateLayoutPair(LinearLayout first, int value, LinearLayout second) {
        first.setVisibility(value == 0 ? View.VISIBLE : View.GONE);
        second.setVisibility(value == 0 ? View.GONE : View.VISIBLE);
    }

    /** Fills the container with the items: views as they are, anything else as a line of text. */
    public static void populateContainer(MainActivity a, LinearLayout container, ArrayList items) {
        container.removeAllViews();
        for (Object item : items) {
            container.addView(item instanceof View ? (View) item
                    : UiHelper.createTextView(a, String.valueOf(item), 14, UiHelper.colorTextSecondary, false));
        }
    }

    /** Marks the button busy while its request runs; the label's old message is cleared. */
    public static void markButtonSending(MainActivity a, Button button, TextView label) {
        button.setTag(button.getText());
        button.setEnabled(false);
        button.setText("جارٍ الإرسال…");
        label.setText("");
    }

    public static void restoreButtonLabel(MainActivity a, Button button, TextView label) {
        button.setEnabled(true);
        if (button.getTag() instanceof CharSequence) {
            button.setText((CharSequence) button.getTag());
        }
    }

    public static Object readInputText(EditText field) {
        return field.getText().toString().trim();
    }

    public static Object readInputValue(EditText field) {
        return longOrZero(field.getText().toString());
    }

    public static long longOrZero(String text) {
        try {
            return Long.parseLong(UiHelper.toWesternDigits(text).replaceAll("[^0-9-]", ""));
        } catch (Exception e) {
            return 0;
        }
    }

    // Text-input dialogs: the field's tag names what the text is for.

    /** Puts the text into the form field of the screen that carries the same tag. */
    public static void onTextDialogConfirm(MainActivity a, EditText input, DialogInterface d, int which) {
        View target = a.content.findViewWithTag(input.getTag());
        if (target instanceof TextView) {
            ((TextView) target).setText(input.getText().toString().trim());
        }
    }

    /** Keeps the text as the setting the tag names. */
    public static void onTextDialogSave(MainActivity a, EditText input, DialogInterface d, int which) {
        a.prefs().edit().putString(String.valueOf(input.getTag()), input.getText().toString().trim()).apply();
        a.toast("حُفظ ✓");
    }

    /** Sends the text as a suggestion to the app's team. */
    public static void onTextDialogSubmit(MainActivity a, EditText input, DialogInterface d, int which) {
        sendFeedback(a, "general", "", input.getText().toString().trim());
    }

    /** Saves the setting, then redraws the screen with it. */
    public static void onTextDialogApply(MainActivity a, EditText input, DialogInterface d, int which) {
        onTextDialogSave(a, input, d, which);
        a.showDashboard();
    }

    // Message dialogs: the text is a link, a value to copy, or the key of a notice.

    public static void onTextDialogConfirm(MainActivity a, String text, DialogInterface d, int which) {
        openLinkUrl(a, text);
    }

    public static void onTextDialogAction(MainActivity a, String text, DialogInterface d, int which) {
        new ActivityActionRunnable2(a, text, 17).run();
    }

    /** "Later": the notice with this key is not shown again. */
    public static void rememberNoticeDismissed(MainActivity a, String text, DialogInterface d, int which) {
        a.prefs().edit().putBoolean("dismissed:" + text, true).apply();
    }

    public static void onEditTextDialogClick(EditText field, DialogInterface d, int which) {
        field.setText("");
    }

    public static void onCheckBoxDialogClick(CheckBox box, DialogInterface d, int which) {
        box.setChecked(which == DialogInterface.BUTTON_POSITIVE);
    }

    /** A list dialog whose items are the actions to run. */
    public static void onListDialogChoice(ArrayList items, DialogInterface d, int which) {
        d.dismiss();
        if (which >= 0 && which < items.size() && items.get(which) instanceof Runnable) {
            ((Runnable) items.get(which)).run();
        }
    }

    /** A button of a custom dialog: runs the action kept in its tag, then closes the dialog. */
    public static void onDialogButtonClick(Dialog dialog, View v) {
        dialog.dismiss();
        if (v.getTag() instanceof Runnable) {
            ((Runnable) v.getTag()).run();
        }
    }

    /** The confirm button drawn inside a dialog's own view does what its positive button does. */
    public static void onDialogConfirmClick(MainActivity a, AlertDialog dialog, View v) {
        Button positive = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        if (positive != null) {
            positive.performClick();
        } else {
            dialog.dismiss();
        }
    }

    /** A confirm dialog runs the step waiting in pendingTask only when confirmed. */
    public static void onConfirmDialogChoice(MainActivity a, DialogInterface d, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            runPendingTask(a);
        } else {
            a.pendingTask = null;
        }
    }

    /** A choice over the first list: here the map apps, whose key becomes the setting. */
    public static void onMapAppChosen(MainActivity a, JSONArray[] lists, DialogInterface d, int which) {
        JSONObject choice = lists[0].optJSONObject(which);
        if (choice != null) {
            new ActivityActionRunnable2(a, choice.optString("key"), 26).run();
        }
    }

    /** The suggestion form: topic, rating and message. */
    public static void onFeedbackFormSend(MainActivity a, Spinner topicSpinner, ArrayList topics, Spinner ratingSpinner, EditText message,
            DialogInterface d, int which) {
        int topic = topicSpinner.getSelectedItemPosition();
        sendFeedback(a, topic >= 0 && topic < topics.size() ? String.valueOf(topics.get(topic)) : "general",
                String.valueOf(ratingSpinner.getSelectedItem()), message.getText().toString().trim());
        // A top rating goes on to rate the app in the store once the review request ends.
        if ("5".equals(String.valueOf(ratingSpinner.getSelectedItem())) && message.getText().toString().trim().length() > 0) {
            ReviewManagerFactory.create(a).requestReviewFlow()
                    .addOnCompleteListener(new AdminRewardsLoadTask(a, 4));
        }
    }

    /** A button beside a spinner steps to the next option. */
    public static void selectNextSpinnerOption(MainActivity a, String[] options, Spinner spinner, View v) {
        if (options.length > 0) {
            spinner.setSelection((spinner.getSelectedItemPosition() + 1) % options.length);
        }
    }

    /** Sends the field, keyed s4, to function s1 for the record whose s2 is s3. */
    public static void onInputDialogConfirm(MainActivity a, String s1, String s2, String s3, String s4, EditText field,
            DialogInterface d, int which) {
        callInBackground(a, s1, jsonOf(s2, s3, s4, field.getText().toString().trim()), "تم ✓");
    }

    /** Saves a name and a code through the function named by value. */
    public static void onTwoFieldDialogConfirm(MainActivity a, EditText name, EditText code, String value, DialogInterface d,
            int which) {
        callInBackground(a, value, jsonOf("name", name.getText().toString().trim(), "code", code.getText().toString().trim()), "حُفظ ✓");
    }

    /** Name, phone and message: a suggestion that can be answered. */
    public static void onThreeFieldDialogConfirm(MainActivity a, EditText name, EditText code, EditText third,
            DialogInterface d, int which) {
        sendFeedback(a, "contact", name.getText().toString().trim() + " " + code.getText().toString().trim(),
                third.getText().toString().trim());
    }

    public static long lastTapAt;

    /** Taps closer than 600 ms to the previous one are dropped, so a double tap runs once. */
    public static void onActionClick(Runnable action, View v) {
        long now = SystemClock.uptimeMillis();
        if (now - lastTapAt < 600) {
            return;
        }
        lastTapAt = now;
        RewardsUtils.clickFeedback(v);
        action.run();
    }

    /** A sheet closed: the screen it covered is the one back acts on again. */
    public static void handleSheetDismissed(MainActivity a, DialogInterface d) {
        if (a.sheet == d) {
            a.sheet = null;
        }
        fitContentHeight(a);
    }

    /**
     * Looks up the code typed into the dialog (or forgets the last result when reset), then runs
     * afterSearch on the UI thread. Runs on the executor.
     */
    public static void runDialogSearch(MainActivity a, AlertDialog dialog, JSONObject[] found, boolean reset, Runnable afterSearch) {
        found[0] = null;
        EditText field = dialog.findViewById(android.R.id.edit);
        String code = field == null ? "" : field.getText().toString().trim();
        if (!reset && !code.isEmpty()) {
            try {
                found[0] = a.callableResult(a.callFunctionPublic("referralCodeInfo", new JSONObject().put("code", code)));
            } catch (Exception e) {
                found[0] = new JSONObject();
            }
        }
        a.runOnUiThread(afterSearch);
    }

    // The shell's frame: a column of the app bar, the scrolling content, the links bar.

    public static void buildShellColumn(MainActivity a) {
        a.column = UiHelper.createVerticalLayout(a);
        a.root.addView(a.column, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        new MainActivityRunner(a, 20).run();
        a.scroll = new ScrollView(a);
        a.scroll.setFillViewport(true);
        a.content = UiHelper.createVerticalLayout(a);
        int pad = UiHelper.dp(a, 20);
        a.content.setPadding(pad, pad, pad, pad);
        a.scroll.addView(a.content);
        a.column.addView(a.wrapRefresh(a.scroll), new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f));
        new MainActivityRunner(a, 22).run();
    }

    /** The app bar: the name of the app, the line under it, and the menu. */
    public static void buildAppBar(MainActivity a) {
        LinearLayout bar = UiHelper.createHorizontalLayout(a);
        int pad = UiHelper.dp(a, 12);
        bar.setPadding(pad, pad / 2, pad, pad / 2);
        bar.setBackgroundColor(UiHelper.colorCard);
        LinearLayout titles = UiHelper.createVerticalLayout(a);
        TextView title = UiHelper.createTextView(a, "دهب", 20, UiHelper.colorGold, true);
        title.setOnClickListener(new MainActivityClickListener(a, 15));
        titles.addView(title);
        a.barSubtitle = UiHelper.createSmallText(a, "");
        a.barSubtitle.setVisibility(View.GONE);
        titles.addView(a.barSubtitle);
        bar.addView(titles, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f));
        a.menuButton = UiHelper.createTextView(a, "☰", 22, UiHelper.colorTextPrimary, true);
        a.menuButton.setPadding(pad, 0, pad, 0);
        a.menuButton.setOnClickListener(new MainActivityClickListener(a, 10));
        bar.addView(a.menuButton);
        a.column.addView(bar, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
    }

    /** The offline bar over everything, with its retry button; hidden until the network is lost. */
    public static void buildOfflineOverlay(MainActivity a) {
        LinearLayout bar = UiHelper.createCardLayout(a);
        bar.setGravity(Gravity.CENTER);
        bar.setClickable(true);
        bar.setBackgroundColor(UiHelper.withAlpha(UiHelper.colorBackground, 240));
        TextView icon = UiHelper.createTextView(a, "📡", 40, UiHelper.colorTextPrimary, false);
        icon.setGravity(Gravity.CENTER);
        bar.addView(icon);
        bar.addView(UiHelper.createTextView(a, "لا يوجد اتصال بالإنترنت", 18, UiHelper.colorTextPrimary, true));
        a.overlayMessage = UiHelper.createSmallText(a, "تحقّق من الشبكة، وسنتابع تلقائياً عند عودتها.");
        bar.addView(a.overlayMessage);
        TextView retry = UiHelper.createButton(a, "إعادة المحاولة", null, 0);
        retry.setOnClickListener(new MainActivityClickListener(a, 14));
        bar.addView(retry, UiHelper.createMarginParams(a, 16, 0));
        a.networkOverlay = bar;
        a.root.addView(bar, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        a.offlinePulse = ObjectAnimator.ofFloat(icon, "alpha", 1f, 0.3f);
        a.offlinePulse.setDuration(700);
        a.offlinePulse.setRepeatCount(ValueAnimator.INFINITE);
        a.offlinePulse.setRepeatMode(ValueAnimator.REVERSE);
        a.offlinePulse.start();
    }

    /** The links bar under the content; addSocialLinks fills it once the links are known. */
    public static void buildLinksBar(MainActivity a) {
        a.linksBar = UiHelper.createHorizontalLayout(a);
        a.linksBar.setGravity(Gravity.CENTER);
        a.linksBar.setVisibility(View.GONE);
        a.column.addView(a.linksBar, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
    }

    /** Marks the menu in gold while something waits there (a newer version). */
    public static void markMenuForUpdate(MainActivity a) {
        a.menuButton.setTextColor(a.updateUrl == null ? UiHelper.colorTextPrimary : UiHelper.colorGold);
        a.menuButton.setText(a.updateUrl == null ? "☰" : "☰•");
    }

    // ==== Accounts ====

    public static final int TERMS_VERSION = 1;
    public static final String[] GOVERNORATES = {"دمشق", "ريف دمشق", "حلب", "حمص", "حماة", "اللاذقية", "طرطوس", "إدلب",
            "دير الزور", "الرقة", "الحسكة", "درعا", "السويداء", "القنيطرة"};
    public static final String[] NAME_PARTS = {"الاسم الأول", "اسم الأب", "الكنية"};

    /** The account dialog on screen (password change, deletion, reset), so a later step can close it. */
    public OptionDialog accountDialog;

    /** Builds a JSONObject from key/value pairs; the keys are literals, so put never fails here. */
    public static JSONObject jsonOf(Object... pairs) {
        JSONObject out = new JSONObject();
        try {
            for (int i = 0; i < pairs.length; i += 2) {
                out.put((String) pairs[i], pairs[i + 1]);
            }
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
        return out;
    }

    /** One backend call on the executor, its answer handed to a UI-thread step; a failure is shown to the user. */
    void backendStep(String function, JSONObject data, Consumer<JSONObject> onAnswer) {
        executor.execute(() -> {
            try {
                JSONObject answer = callableResult(profile == null ? callFunctionPublic(function, data) : callFunction(function, data));
                runOnUiThread(() -> onAnswer.accept(answer));
            } catch (Exception e) {
                showAccountError(this, friendlyError(e.getMessage()));
            }
        });
    }

    /** Shows an error from any thread: in the open account dialog if there is one (its buttons usable again), and as a toast. */
    public static void showAccountError(MainActivity a, String message) {
        a.runOnUiThread(() -> {
            TextView error = a.accountDialog == null ? null : a.accountDialog.container.findViewWithTag("accountError");
            if (error != null) {
                error.setText(message);
                for (int i = 0; i < a.accountDialog.container.getChildCount(); i++) {
                    View child = a.accountDialog.container.getChildAt(i);
                    if (child instanceof Button) {
                        // A send button marked busy (ButtonTextRunnable 0) gets its label back.
                        new ButtonTextRunnable(a, (Button) child, error, 1).run();
                    } else {
                        child.setEnabled(true);
                    }
                }
            }
            a.toast(message);
        });
    }

    /** Keeps the signed-in profile, also for the next start of the app. */
    void saveProfile(JSONObject updated) {
        profile = updated;
        prefs().edit().putString("profile", String.valueOf(updated)).apply();
        runOnUiThread(new ActivityActionRunnable2(this, updated.optString("name"), 9));
    }

    public static EditText addField(MainActivity a, LinearLayout parent, String hint, int type) {
        EditText field = new EditText(a);
        field.setHint(hint);
        field.setInputType(type);
        field.setTextColor(UiHelper.colorTextPrimary);
        field.setHintTextColor(UiHelper.colorTextMuted);
        parent.addView(field, UiHelper.createMarginParams(a, 8, 0));
        return field;
    }

    public static TextView addButton(MainActivity a, LinearLayout parent, String label, int style, View.OnClickListener listener) {
        TextView button = UiHelper.createButton(a, label, null, style);
        button.setOnClickListener(listener);
        parent.addView(button, UiHelper.createMarginParams(a, 12, 0));
        return button;
    }

    /** A dialog of the account screens with an error line under its content. */
    public static OptionDialog openAccountDialog(MainActivity a, String icon, String title, String subtitle) {
        OptionDialog dialog = UiHelper.createDialog(a, icon, title, subtitle);
        TextView error = UiHelper.createTextView(a, "", 13, UiHelper.colorRed, false);
        error.setTag("accountError");
        dialog.container.addView(error);
        a.accountDialog = dialog;
        return dialog;
    }

    /** The three name-part fields, each checked while typing. */
    public static EditText[] addNameParts(MainActivity a, LinearLayout parent, String fullName) {
        String[] parts = fullName.trim().isEmpty() ? new String[0] : fullName.trim().split("\\s+", 3);
        EditText[] fields = new EditText[3];
        for (int i = 0; i < 3; i++) {
            fields[i] = addField(a, parent, NAME_PARTS[i], InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
            fields[i].setText(i < parts.length ? parts[i] : "");
            fields[i].setTag("namePart" + i);
            fields[i].addTextChangedListener(new NamePartWatcher(fields[i], NAME_PARTS[i], true));
        }
        return fields;
    }

    /** The joined name, or null after marking the first wrong part. */
    public static String readNameParts(EditText[] fields) {
        StringBuilder name = new StringBuilder();
        for (EditText field : fields) {
            String error = namePartError(field.getText().toString(), String.valueOf(field.getHint()), true);
            if (error != null) {
                field.setError(error);
                return null;
            }
            name.append(name.length() == 0 ? "" : " ").append(field.getText().toString().trim());
        }
        return name.toString();
    }

    /** null when the part is fine; letters only, one word except the family name. */
    public static String namePartError(String text, String partKind, boolean required) {
        String value = text.trim();
        if (value.isEmpty()) {
            return required ? "«" + partKind + "» مطلوب." : null;
        }
        String letters = NAME_PARTS[2].equals(partKind) ? "[\\p{IsArabic}\\p{IsLatin} ]+" : "[\\p{IsArabic}\\p{IsLatin}]+";
        if (!value.matches(letters)) {
            return "«" + partKind + "»: حروف فقط" + (NAME_PARTS[2].equals(partKind) ? "." : "، كلمة واحدة.");
        }
        return value.length() < 2 ? "«" + partKind + "» قصير جداً." : null;
    }

    // ---- Sign-in, registration, reset ----

    /** The sign-in form with registration, password reset, the other ways in and the saved accounts. */
    public static void runSignInPanel(MainActivity a) {
        a.showSignIn(false);
        // Signed out: the app bar names no account.
        new StringPairTask2(a, "", "", 3).run();
        addButton(a, a.content, "إنشاء حساب جديد", 1, v -> new MainActivityRunner(a, 3).run());
        a.content.addView(UiHelper.createTextButton(a, "نسيت كلمة المرور؟", () -> openResetPassword(a)));
        a.content.addView(UiHelper.createTextButton(a, "طرق دخول أخرى", () -> new AlertDialog.Builder(a)
                .setTitle("نوع الدخول").setItems(new String[] {"عميل أو صاحب منشأة", "موظف متجر", "مندوب ميداني"},
                        new DialogClickListener5(a, 3)).show()));
        LinearLayout saved = UiHelper.createVerticalLayout(a);
        saved.setTag("savedAccounts");
        a.content.addView(saved);
        new MainActivityTask(a, 12).run();
    }

    public static void showAuthForButton(MainActivity a, Button button) {
        button.setEnabled(true);
        runSignInPanel(a);
    }

    public static void onSignInKindChosen(MainActivity a, DialogInterface d, int which) {
        d.dismiss();
        if (which == 1) {
            a.showSignIn(true);
        } else if (which == 2) {
            new MainTask(a, 15).run();
        } else {
            new MainActivityRunner(a, 0).run();
        }
    }

    public static void openResetPassword(MainActivity a) {
        OptionDialog dialog = openAccountDialog(a, "lock", "إعادة تعيين كلمة المرور", "نرسل رابط إعادة التعيين إلى بريدك.");
        EditText email = addField(a, dialog.container, "البريد الإلكتروني", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        addButton(a, dialog.container, "إرسال", 0, new ButtonClick(a, email, 3));
        dialog.show();
    }

    public static void onResetPasswordSend(MainActivity a, EditText input, View v) {
        String email = input.getText().toString().trim();
        if (!email.contains("@")) {
            input.setError("أدخل بريداً إلكترونياً صحيحاً.");
            return;
        }
        v.setEnabled(false);
        a.executor.execute(new MainActivityRunnable(a, email, 0)::run);
    }

    /** Background step: asks the backend to send the reset link. */
    public static void submitResetPassword(MainActivity a, String email) {
        try {
            a.callableResult(a.callFunctionPublic("requestPasswordReset", jsonOf("email", email)));
            a.runOnUiThread(() -> {
                a.accountDialog.dialog.dismiss();
                a.toast("أرسلنا رابط إعادة التعيين إلى " + email);
            });
        } catch (Exception e) {
            showAccountError(a, a.friendlyError(e.getMessage()));
        }
    }

    /** Registration of a customer or, with the business box ticked, of a business owner. */
    public static void runRegistrationPanel(MainActivity a) {
        a.content.removeAllViews();
        a.content.addView(UiHelper.createHeader(a, "إنشاء حساب", "سجّل عميلاً أو صاحب منشأة", "رجوع", new MainActivityRunner(a, 0)));
        EditText[] names = addNameParts(a, a.content, "");
        EditText email = addField(a, a.content, "البريد الإلكتروني", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        EditText phone = addField(a, a.content, "رقم الهاتف", InputType.TYPE_CLASS_PHONE);
        EditText password = addField(a, a.content, "كلمة المرور", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        EditText governorate = addField(a, a.content, "المحافظة", InputType.TYPE_NULL);
        governorate.setFocusable(false);
        governorate.setOnClickListener(new ButtonClick(a, governorate, 0));
        CheckBox business = new CheckBox(a);
        business.setText("أنا صاحب منشأة");
        business.setTextColor(UiHelper.colorTextPrimary);
        a.content.addView(business);
        LinearLayout businessBlock = UiHelper.createVerticalLayout(a);
        EditText businessName = addField(a, businessBlock, "اسم المنشأة", InputType.TYPE_CLASS_TEXT);
        EditText category = addField(a, businessBlock, "فئة المنشأة", InputType.TYPE_NULL);
        category.setFocusable(false);
        String[] categories = new String[RewardsUtils.categories.length];
        for (int i = 0; i < categories.length; i++) {
            categories[i] = RewardsUtils.categories[i].label;
        }
        category.setOnClickListener(new ClickRouter(a, (Callable<Boolean>) businessName::requestFocus, categories, category, 5));
        businessBlock.setVisibility(View.GONE);
        a.content.addView(businessBlock);
        LinearLayout codeBlock = UiHelper.createVerticalLayout(a);
        EditText code = addField(a, codeBlock, "رمز الدعوة (اختياري)", InputType.TYPE_CLASS_TEXT);
        TextView hint = UiHelper.createSmallText(a, "");
        hint.setVisibility(View.GONE);
        hint.setOnClickListener(new RunnableClickListener(() -> code.setText(""), 7));
        codeBlock.addView(hint);
        code.addTextChangedListener(new DebouncedTextWatcher(a, new Runnable[1], new Handler(Looper.getMainLooper()), new CheckBox[] {business}, hint, code));
        codeBlock.setVisibility(View.GONE);
        String[] role = {"customer"};
        business.setOnCheckedChangeListener((box, checked) -> a.content.post(new MultiTaskRunnable(a, code, role, businessName, business, 6)));
        TextView inviteLink = UiHelper.createTextButton(a, "عندي رمز دعوة", () -> { });
        a.content.addView(inviteLink);
        inviteLink.setOnClickListener(new RunnableClickListener(new ViewTask(codeBlock, 0), 6));
        a.content.addView(codeBlock);
        TextView error = UiHelper.createTextView(a, "", 14, UiHelper.colorRed, false);
        addButton(a, a.content, "تسجيل", 0, v -> {
            String name = readNameParts(names);
            boolean merchant = "merchant".equals(role[0]);
            if (name == null) {
                return;
            }
            if (governorate.getText().length() == 0 || merchant && (businessName.getText().toString().trim().isEmpty() || category.getText().length() == 0)) {
                error.setText(merchant ? "اختر المحافظة وأدخل اسم المنشأة وفئتها." : "اختر المحافظة.");
                return;
            }
            String mail = email.getText().toString().trim();
            String secret = password.getText().toString();
            JSONObject data = jsonOf("role", role[0], "name", name, "email", mail, "password", secret,
                    "phone", phone.getText().toString().trim(), "governorate", governorate.getText().toString(),
                    "referralCode", code.getText().toString().trim(), "businessName", businessName.getText().toString().trim(),
                    "category", RewardsUtils.normalizeCategory(category.getText().toString()));
            v.setEnabled(false);
            a.executor.execute(() -> {
                try {
                    a.callableResult(a.callFunctionPublic("registerAccount", data));
                    a.runOnUiThread(new StringPairTask2(a, mail, secret, 1)::run);
                } catch (Exception e) {
                    String message = a.friendlyError(e.getMessage());
                    a.runOnUiThread(() -> {
                        v.setEnabled(true);
                        error.setText(message);
                    });
                }
            });
        });
        a.content.addView(error);
    }

    /** The business box changed: show the business fields and check the code again as a business's. */
    public static void onBusinessBoxToggled(MainActivity a, EditText code, String[] role, EditText businessName, CheckBox business) {
        role[0] = business.isChecked() ? "merchant" : "customer";
        ((View) businessName.getParent()).setVisibility(business.isChecked() ? View.VISIBLE : View.GONE);
        code.setText(code.getText());
    }

    public static void onInviteLinkClick(Runnable action, View v) {
        v.setVisibility(View.GONE);
        action.run();
    }

    public static void inviteCodeClick(Runnable action, View v) {
        RewardsUtils.clickFeedback(v);
        action.run();
    }

    public static void openGovernoratePicker(MainActivity a, EditText field, View v) {
        new AlertDialog.Builder(a).setTitle("المحافظة")
                .setItems(GOVERNORATES, (d, which) -> field.setText(GOVERNORATES[which])).show();
    }

    /** Picks one of the types into the field, then runs onPicked. */
    public static void openFieldChoicePicker(MainActivity a, Callable onPicked, String[] types, EditText field, View v) {
        AlertDialog dialog = new AlertDialog.Builder(a).setTitle(String.valueOf(field.getHint()))
                .setItems(types, new DialogClickListener7(field, types, 1)).create();
        dialog.setOnDismissListener(d -> {
            try {
                onPicked.call();
            } catch (Exception ignored) {
                // The follow-up only moves the focus on.
            }
        });
        dialog.show();
    }

    public static void pickBusinessCategoryChoice(EditText field, String[] categories, DialogInterface d, int which) {
        field.setText(categories[which]);
        field.setError(null);
        d.dismiss();
    }

    /** After registration: signs the new account in through the sign-in form. */
    public static void signInAfterRegistration(MainActivity a, String email, String password) {
        runSignInPanel(a);
        ArrayList<EditText> fields = new ArrayList<>();
        for (int i = 0; i < a.content.getChildCount(); i++) {
            if (a.content.getChildAt(i) instanceof EditText) {
                fields.add((EditText) a.content.getChildAt(i));
            }
        }
        fields.get(0).setText(email);
        fields.get(1).setText(password);
        a.toast("تم إنشاء الحساب.");
        a.signIn(fields.get(0), fields.get(1), fields.get(1), false);
    }

    // ---- Saved accounts ----

    /** Remembers the signed-in account on this device for the sign-in form. */
    public static void rememberAccount(MainActivity a) {
        JSONArray kept = savedAccountsWithout(a, a.profile.optString("email"));
        kept.put(jsonOf("email", a.profile.optString("email"), "name", a.profile.optString("name"),
                "role", a.profile.optString("role"), "lastUsed", System.currentTimeMillis()));
        a.prefs().edit().putString("savedAccounts", kept.toString()).apply();
    }

    /** The saved accounts without the one of this email. */
    public static JSONArray savedAccountsWithout(MainActivity a, String email) {
        JSONArray kept = new JSONArray();
        try {
            JSONArray saved = new JSONArray(a.prefs().getString("savedAccounts", "[]"));
            for (int i = 0; i < saved.length(); i++) {
                if (!saved.getJSONObject(i).optString("email").equalsIgnoreCase(email)) {
                    kept.put(saved.getJSONObject(i));
                }
            }
        } catch (Exception ignored) {
            // A damaged list starts again empty.
        }
        return kept;
    }

    public static void renderSavedAccounts(MainActivity a) {
        LinearLayout list = a.content.findViewWithTag("savedAccounts");
        if (list == null) {
            return;
        }
        list.removeAllViews();
        ArrayList<JSONObject> accounts = new ArrayList<>();
        try {
            JSONArray saved = new JSONArray(a.prefs().getString("savedAccounts", "[]"));
            for (int i = 0; i < saved.length(); i++) {
                accounts.add(saved.getJSONObject(i));
            }
        } catch (Exception ignored) {
            // Nothing saved to show.
        }
        accounts.sort(new SortComparator(11));
        if (!accounts.isEmpty()) {
            list.addView(UiHelper.createHeader(a, "حسابات محفوظة", null, "مسح", () -> {
                a.prefs().edit().remove("savedAccounts").apply();
                new MainActivityTask(a, 12).run();
            }));
        }
        for (JSONObject account : accounts) {
            list.addView(UiHelper.createListItem(a, "user", UiHelper.colorGold, account.optString("name"),
                    account.optString("email"), null, roleLabel(account.optString("role")), UiHelper.colorGold, () -> {
                        for (int i = 0; i < a.content.getChildCount(); i++) {
                            if (a.content.getChildAt(i) instanceof EditText) {
                                ((EditText) a.content.getChildAt(i)).setText(account.optString("email"));
                                a.content.getChildAt(i + 1).requestFocus();
                                return;
                            }
                        }
                    }));
        }
    }

    /** Most recently used first. */
    public static int compareSavedAccounts(JSONObject x, JSONObject y) {
        return Long.compare(y.optLong("lastUsed"), x.optLong("lastUsed"));
    }

    // ---- After the splash: terms gate and name prompt ----

    /** Shows the terms gate until this device accepted the current terms; true when shown. */
    public boolean maybeShowTermsGate() {
        if (prefs().getInt("termsAccepted", 0) >= TERMS_VERSION) {
            return false;
        }
        new AlertDialog.Builder(this).setTitle("الشروط والأحكام").setCancelable(false)
                .setMessage("باستخدامك دهب توافق على شروط الاستخدام وسياسة الخصوصية.")
                .setPositiveButton("أوافق", (d, which) -> acceptTerms(this))
                .setNeutralButton("قراءة الشروط", new DialogClickListener5(this, 1)).show();
        return true;
    }

    public static void acceptTerms(MainActivity a) {
        a.prefs().edit().putInt("termsAccepted", TERMS_VERSION).apply();
        if (a.profile != null) {
            a.backendStep("acceptTerms", jsonOf("version", TERMS_VERSION), a::saveProfile);
        }
    }

    public static void onReadTermsClick(MainActivity a, DialogInterface d, int which) {
        d.dismiss();
        runTermsPanel(a);
    }

    public static void runTermsPanel(MainActivity a) {
        a.content.removeAllViews();
        a.content.addView(UiHelper.createHeader(a, "الشروط والأحكام", "الإصدار " + TERMS_VERSION, null, null));
        LinearLayout card = UiHelper.createCardLayout(a);
        card.addView(UiHelper.createSmallText(a, "١. النقاط تُمنح من المنشآت المشاركة عند الشراء ولا تُستبدل نقداً.\n"
                + "٢. العروض والسحوبات تخضع لشروط كل منشأة ومدة صلاحيتها.\n"
                + "٣. نحفظ بيانات حسابك لتشغيل الخدمة فقط، ويمكنك حذف حسابك في أي وقت من إعدادات الحساب.\n"
                + "٤. يُمنع إساءة استخدام رموز الدعوة أو تحويل النقاط بغرض الاحتيال."));
        a.content.addView(card);
        boolean accepted = a.prefs().getInt("termsAccepted", 0) >= TERMS_VERSION;
        addButton(a, a.content, accepted ? "رجوع" : "أوافق على الشروط", 0, v -> {
            if (!accepted) {
                acceptTerms(a);
            }
            if (a.profile == null) {
                runSignInPanel(a);
            } else {
                a.showDashboard();
            }
        });
    }

    /** Asks a signed-in user whose name lacks its three parts to complete it. */
    public void maybePromptCompleteName() {
        if (profile == null || profile.optString("name").trim().split("\\s+").length >= 3) {
            return;
        }
        new AlertDialog.Builder(this).setTitle("أكمل اسمك")
                .setMessage("أدخل اسمك الثلاثي ليظهر صحيحاً لدى المنشآت.")
                .setPositiveButton("إكمال", (d, which) -> openAccountSettings(this))
                .setNegativeButton("لاحقاً", null).show();
    }

    // ---- Account settings ----

    public static void openAccountSettings(MainActivity a) {
        runAccountPanel(a);
    }

    /** Identity (name parts, birth date), password, terms, sign out and account deletion. */
    public static void runAccountPanel(MainActivity a) {
        a.content.removeAllViews();
        a.content.addView(UiHelper.createHeader(a, "إعدادات الحساب", a.profile.optString("email"), "رجوع", a::showDashboard));
        LinearLayout identity = UiHelper.createCardLayout(a);
        identity.addView(UiHelper.createRowHeader(a, "user", "الهوية", null));
        addNameParts(a, identity, a.profile.optString("name"));
        int[] ymd = new int[3];
        String birth = a.profile.optString("birthDate");
        EditText birthField = addField(a, identity, "تاريخ الميلاد", InputType.TYPE_NULL);
        birthField.setFocusable(false);
        birthField.setText(birth);
        if (birth.matches("\\d{4}-\\d{2}-\\d{2}")) {
            String[] parts = birth.split("-");
            for (int i = 0; i < 3; i++) {
                ymd[i] = Integer.parseInt(parts[i]);
            }
        }
        birthField.setOnClickListener(new EditTextClickListener(a, birthField, ymd, 0));
        addButton(a, identity, "حفظ", 0, new EditTextClickListener(a, birthField, ymd, 1));
        a.content.addView(identity);
        addButton(a, a.content, "تغيير كلمة المرور", 1, v -> new MainActivityTask(a, 4).run());
        addButton(a, a.content, "الشروط والأحكام", 1, v -> new MainActivityRunner(a, 26).run());
        addButton(a, a.content, "تسجيل الخروج", 1, v -> a.signOut());
        addButton(a, a.content, "حذف الحساب", 1, v -> {
            OptionDialog dialog = openAccountDialog(a, "warning", "حذف الحساب", "يُحذف حسابك ونقاطك نهائياً. أدخل كلمة المرور للتأكيد.");
            EditText password = addField(a, dialog.container, "كلمة المرور", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            Button confirm = new Button(a);
            confirm.setText("حذف نهائي");
            confirm.setOnClickListener(new InputButtonClickListener(a, password, confirm, 6));
            dialog.container.addView(confirm);
            dialog.show();
        });
    }

    /** Opens the birth-date pickers for the field, starting at the date held in ymd (y, m, d). */
    public static void openBirthDatePicker(MainActivity a, EditText field, int[] ymd, View v) {
        Calendar now = Calendar.getInstance();
        NumberPicker year = new NumberPicker(a);
        year.setMinValue(now.get(Calendar.YEAR) - 100);
        year.setMaxValue(now.get(Calendar.YEAR));
        year.setValue(ymd[0] == 0 ? 2000 : ymd[0]);
        NumberPicker month = new NumberPicker(a);
        month.setMinValue(1);
        month.setMaxValue(12);
        month.setValue(ymd[1] == 0 ? 1 : ymd[1]);
        NumberPicker day = new NumberPicker(a);
        day.setMinValue(1);
        day.setMaxValue(31);
        day.setValue(ymd[2] == 0 ? 1 : ymd[2]);
        TaskRunnable owner = new TaskRunnable(year, month, day, 19);
        owner.run();
        year.setOnValueChangedListener(new PickerValueListener(owner, 0));
        month.setOnValueChangedListener(new PickerValueListener(owner, 1));
        LinearLayout row = UiHelper.createHorizontalLayout(a);
        for (NumberPicker picker : new NumberPicker[] {day, month, year}) {
            row.addView(picker, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f));
        }
        new AlertDialog.Builder(a).setTitle("تاريخ الميلاد").setView(row)
                .setPositiveButton("تم", new DialogChoiceListener(ymd, year, month, day, field, 2))
                .setNegativeButton("إلغاء", null).show();
    }

    /** Keeps the day within the chosen month (and leap year). */
    public static void fitDayToMonth(NumberPicker yearPicker, NumberPicker monthPicker, NumberPicker dayPicker) {
        Calendar month = Calendar.getInstance();
        month.clear();
        month.set(yearPicker.getValue(), monthPicker.getValue() - 1, 1);
        dayPicker.setMaxValue(month.getActualMaximum(Calendar.DAY_OF_MONTH));
    }

    public static void onBirthDatePickerChanged(Runnable owner, NumberPicker picker, int oldVal, int newVal) {
        owner.run();
    }

    public static void onPickerValueChanged(Runnable owner, NumberPicker picker, int oldVal, int newVal) {
        onBirthDatePickerChanged(owner, picker, oldVal, newVal);
    }

    public static void onBirthDatePicked(int[] ymd, NumberPicker year, NumberPicker month, NumberPicker day, EditText field,
            DialogInterface d, int which) {
        ymd[0] = year.getValue();
        ymd[1] = month.getValue();
        ymd[2] = day.getValue();
        field.setText(String.format(Locale.ROOT, "%04d-%02d-%02d", ymd[0], ymd[1], ymd[2]));
    }

    /** Save of the identity card: the name parts beside the birth-date field, then the backend. */
    public static void saveIdentityCard(MainActivity a, EditText birthField, int[] ymd, View v) {
        LinearLayout card = (LinearLayout) birthField.getParent();
        EditText[] parts = new EditText[3];
        for (int i = 0; i < 3; i++) {
            parts[i] = card.findViewWithTag("namePart" + i);
        }
        String name = readNameParts(parts);
        if (name == null) {
            return;
        }
        String[] values = new String[3];
        for (int i = 0; i < 3; i++) {
            values[i] = parts[i].getText().toString().trim();
        }
        a.executor.execute(new ProfileIdentityJob(a, values, name, birthField.getText().toString(), 3)::run);
    }

    /** Background step: stores the name (from its parts) and the birth date. */
    public static void onSaveProfileIdentity(MainActivity a, String name, String birthDate, String[] nameParts) {
        try {
            JSONObject saved = a.callableResult(a.callFunction("updateProfile",
                    jsonOf("name", name, "birthDate", birthDate, "nameParts", new JSONArray(Arrays.asList(nameParts)))));
            a.runOnUiThread(() -> {
                a.saveProfile(saved);
                a.toast("تم حفظ بياناتك.");
            });
        } catch (Exception e) {
            showAccountError(a, a.friendlyError(e.getMessage()));
        }
    }

    public static void openChangePassword(MainActivity a) {
        OptionDialog dialog = openAccountDialog(a, "lock", "تغيير كلمة المرور", null);
        int type = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
        EditText current = addField(a, dialog.container, "كلمة المرور الحالية", type);
        EditText next = addField(a, dialog.container, "كلمة المرور الجديدة", type);
        addButton(a, dialog.container, "تغيير", 0, v -> {
            String currentValue = current.getText().toString();
            String nextValue = next.getText().toString();
            a.executor.execute(new StringPairTask2(a, currentValue, nextValue, 6)::run);
        });
        dialog.show();
    }

    /** Background step: the backend checks the current password before it changes it. */
    public static void onChangePasswordSubmit(MainActivity a, String currentPassword, String newPassword) {
        try {
            a.callableResult(a.callFunction("changePassword", jsonOf("currentPassword", currentPassword, "newPassword", newPassword)));
            a.runOnUiThread(new MainActivityTask(a, 8));
        } catch (Exception e) {
            showAccountError(a, a.friendlyError(e.getMessage()));
        }
    }

    public static void afterPasswordChanged(MainActivity a) {
        a.accountDialog.dialog.dismiss();
        a.toast("تم تغيير كلمة المرور.");
    }

    /** Deletion is confirmed with the password typed into the dialog. */
    public static void onDeleteAccountConfirmClick(MainActivity a, EditText passwordInput, Button confirm, View v) {
        String password = passwordInput.getText().toString();
        if (password.isEmpty()) {
            passwordInput.setError("أدخل كلمة المرور.");
            return;
        }
        new ButtonTextRunnable(a, confirm, a.accountDialog.container.findViewWithTag("accountError"), 0).run();
        a.executor.execute(new ActivityActionRunnable(a, new String[] {password}, 0));
    }

    /** Background step: deletes the account, then forgets it on this device. */
    public static void confirmAccountDelete(MainActivity a, String[] password) {
        try {
            a.callableResult(a.callFunction("deleteAccount", jsonOf("password", password[0])));
            a.runOnUiThread(() -> {
                a.accountDialog.dialog.dismiss();
                a.prefs().edit().putString("savedAccounts", savedAccountsWithout(a, a.profile.optString("email")).toString()).apply();
                a.signOut();
                a.toast("تم حذف الحساب.");
            });
        } catch (Exception e) {
            showAccountError(a, a.friendlyError(e.getMessage()));
        }
    }

    public static void showSuspendedAccountDialog(MainActivity a, String key, View v) {
        OptionDialog dialog = openAccountDialog(a, "warning", "الحساب موقوف", key.isEmpty() ? "أوقفت الإدارة هذا الحساب مؤقتاً." : key);
        dialog.container.addView(UiHelper.createSmallText(a, "تواصل مع الدعم لمراجعة الإيقاف."));
        addButton(a, dialog.container, "تسجيل الخروج", 1, x -> {
            dialog.dialog.dismiss();
            a.signOut();
        });
        dialog.show();
    }

    /** Clears the session, the profile and their saved copies, then shows the sign-in form. */
    public void signOut() {
        session.token = "";
        profile = null;
        prefs().edit().remove("token").remove("profile").apply();
        clearAccountState(this);
        new MainActivityRunner(this, 0).run();
    }

    // ==== Customer home and discovery ====
    // ---- Customer home ----

    public boolean walletFlipped;
    public JSONObject announcements;
    public LinearLayout announcementSheet;

    /** The customer's dashboard: name and role on top, then the wallet and the customer's sections. */
    public static void runDashboardPanel(MainActivity a) {
        a.content.removeAllViews();
        rememberAccount(a);
        LinearLayout header = UiHelper.createCardLayout(a);
        header.addView(UiHelper.createTextView(a, a.profile.optString("name"), 20, UiHelper.colorTextPrimary, true));
        header.addView(UiHelper.createTextView(a, roleLabel(a.profile.optString("role")), 14, UiHelper.colorGold, false));
        a.content.addView(header);
        if ("suspended".equals(a.profile.optString("status"))) {
            TextView banner = UiHelper.createBadge(UiHelper.colorRed, a, "الحساب موقوف — اضغط للتفاصيل");
            banner.setOnClickListener(new AccountActionListener(a, a.profile.optString("statusStatement"), 10));
            a.content.addView(banner, UiHelper.createMarginParams(a, 8, 0));
        }
        LinearLayout wallet = UiHelper.createTintedCard(a, UiHelper.colorGold);
        wallet.setTag("wallet");
        wallet.setOnClickListener(v -> new MainTask(a, 19).run());
        a.content.addView(wallet, UiHelper.createMarginParams(a, 12, 0));
        renderWallet(a);
        LinearLayout menu = UiHelper.createDividedList(a);
        Object[] items = {
            "receipt", "سجل النقاط", new MainActivityRunner(a, 5),
            "gift", "العروض", (Runnable) () -> new MainActivityClickListener(a, 7).onClick(menu),
            "star", "المكافآت", new MainTask(a, 4),
            "calendar", "السحوبات", new MainActivityRunner(a, 15),
            "store", "متاجر قريبة", new MainTask(a, 5),
            "bars", "تصفّح حسب الفئة", (Runnable) () -> openCategoryBrowser(a),
            "users", "المجتمع", new MainActivityRunner(a, 17),
            "info", "الإشعارات والإعلانات", (Runnable) new AdminRewardsLoadTask(a, 7)::run,
            "wallet", "تحويل نقاط", new MainActivityTask(a, 17),
            "user", "ملفي ورمز الدعوة", new MainActivityRunner(a, 6),
            "lock", "إعدادات الحساب", new MainActivityRunner(a, 7),
            "chat", "الدعم", new MainTask(a, 27),
        };
        for (int i = 0; i < items.length; i += 3) {
            menu.addView(UiHelper.createListItem(a, (String) items[i], UiHelper.colorGold, (String) items[i + 1], null, null, null, 0,
                    (Runnable) items[i + 2]));
        }
        a.content.addView(menu, UiHelper.createMarginParams(a, 12, 0));
        a.backendStep("myProfile", null, fresh -> {
            a.saveProfile(fresh);
            renderWallet(a);
        });
    }

    /** The wallet card's face: the balance, or (flipped) the code to show at the counter. */
    public static void renderWallet(MainActivity a) {
        LinearLayout wallet = a.content.findViewWithTag("wallet");
        if (wallet == null || a.profile == null) {
            return;
        }
        wallet.removeAllViews();
        String code = a.profile.optString("code");
        if (!a.walletFlipped) {
            wallet.addView(UiHelper.createCaption(a, "رصيد النقاط"));
            wallet.addView(UiHelper.createTextView(a, UiHelper.formatNumber(a.profile.optLong("points")), 30, UiHelper.colorGold, true));
            wallet.addView(UiHelper.createCaption(a, "اضغط لقلب البطاقة"));
        } else {
            wallet.addView(UiHelper.createCaption(a, "رمزك لدى المنشآت"));
            wallet.addView(UiHelper.createTextView(a, code, 26, UiHelper.colorTextPrimary, true));
            TextView qr = UiHelper.createTextButton(a, "عرض بطاقة QR", null);
            qr.setOnClickListener(new AccountActionListener(a, code, 17));
            wallet.addView(qr);
        }
    }

    public static void onFlipWalletCard(MainActivity a) {
        a.walletFlipped = !a.walletFlipped;
        renderWallet(a);
    }

    public static void onQrCardClick(MainActivity a, String code, View v) {
        OptionDialog card = UiHelper.createDialog(a, "wallet", "بطاقتي", "أظهر هذا الرمز للمنشأة عند الشراء أو الاستبدال.");
        byte[] png = qrPng(code);
        ImageView qr = new ImageView(a);
        qr.setImageBitmap(BitmapFactory.decodeByteArray(png, 0, png.length));
        card.container.addView(qr, new LinearLayout.LayoutParams(MATCH_PARENT, UiHelper.dp(a, 220)));
        TextView big = UiHelper.createTextView(a, code, 40, UiHelper.colorGold, true);
        big.setGravity(Gravity.CENTER);
        card.container.addView(big);
        card.container.addView(UiHelper.createCaption(a, a.profile.optString("name")));
        card.show();
    }

    /** Clears the content and puts a screen title with a way back to the dashboard. */
    public static void customerScreen(MainActivity a, String title, String subtitle) {
        a.content.removeAllViews();
        a.content.addView(UiHelper.createHeader(a, title, subtitle, "رجوع", new MainActivityRunner(a, 1)));
    }

    public static LinearLayout addList(MainActivity a, String tag) {
        LinearLayout list = UiHelper.createVerticalLayout(a);
        list.setTag(tag);
        a.content.addView(list);
        return list;
    }

    /** Keeps a balance that the backend answered with. */
    public static void keepPoints(MainActivity a, JSONObject answer) {
        try {
            a.saveProfile(a.profile.put("points", answer.optInt("points")));
        } catch (Exception ignored) {
            // "points" is a literal key.
        }
    }

    public static JSONObject[] toArray(JSONArray items) {
        JSONObject[] out = new JSONObject[items == null ? 0 : items.length()];
        for (int i = 0; i < out.length; i++) {
            out[i] = items.optJSONObject(i);
        }
        return out;
    }

    public static void runPointsPanel(MainActivity a) {
        customerScreen(a, "سجل النقاط", "الرصيد: " + UiHelper.formatNumber(a.profile.optLong("points")));
        LinearLayout list = addList(a, "pointsHistory");
        a.backendStep("pointsHistory", null, answer -> {
            for (JSONObject item : toArray(answer.optJSONArray("items"))) {
                int points = item.optInt("points");
                list.addView(UiHelper.createListItem(a, "receipt", points < 0 ? UiHelper.colorRed : UiHelper.colorGreen,
                        item.optString("title"), UiHelper.formatDateTime(item.optLong("atMillis")),
                        (points > 0 ? "+" : "") + points, null, 0, null));
            }
            if (list.getChildCount() == 0) {
                list.addView(UiHelper.createEmptyState(a, "receipt", "لا حركات بعد", "تظهر هنا النقاط التي تكسبها أو تستبدلها.", null, null));
            }
        });
    }

    public static void runProfilePanel(MainActivity a) {
        customerScreen(a, "ملفي", a.profile.optString("email"));
        LinearLayout card = UiHelper.createCardLayout(a);
        String code = a.profile.optString("code");
        card.addView(UiHelper.createTextView(a, a.profile.optString("name"), 18, UiHelper.colorTextPrimary, true));
        card.addView(UiHelper.createSmallText(a, a.profile.optString("phone")));
        TextView invite = UiHelper.createSmallText(a, "رمز الدعوة: " + code);
        // A tap on the code copies it.
        invite.setOnClickListener(new AccountActionListener(a, code, 11));
        card.addView(invite);
        a.content.addView(card);
        addButton(a, a.content, "بطاقة QR", 1, new AccountActionListener(a, code, 17));
        addButton(a, a.content, "مشاركة رابط الدعوة", 0, new AccountActionListener(a, code));
        addButton(a, a.content, "إعدادات الحساب", 1, v -> new MainTask(a, 20).run());
    }

    public static void openTransferDialog(MainActivity a) {
        OptionDialog dialog = openAccountDialog(a, "wallet", "تحويل نقاط", "الرصيد: " + UiHelper.formatNumber(a.profile.optLong("points")));
        EditText code = addField(a, dialog.container, "رمز العميل المستلم", InputType.TYPE_CLASS_TEXT);
        EditText points = addField(a, dialog.container, "عدد النقاط", InputType.TYPE_CLASS_NUMBER);
        addButton(a, dialog.container, "تحويل", 0, v -> {
            int amount = (int) longOrZero(points.getText().toString());
            if (code.getText().toString().trim().isEmpty() || amount <= 0) {
                points.setError("أدخل الرمز وعدد النقاط.");
                return;
            }
            a.backendStep("transferPoints", jsonOf("toCode", code.getText().toString().trim(), "points", amount), answer -> {
                keepPoints(a, answer);
                dialog.dialog.dismiss();
                a.toast("تم تحويل " + amount + " نقطة.");
                a.showDashboard();
            });
        });
        dialog.show();
    }

    public static void invokeShowAnnouncementsSheet(MainActivity a) {
        runAnnouncementsSheet(a, "");
    }

    /** The notifications and announcements sheet; text is an announcement to mark (from a push), or empty. */
    public static void runAnnouncementsSheet(MainActivity a, String text) {
        OptionDialog sheet = UiHelper.createDialog(a, "info", "الإشعارات والإعلانات", null);
        LinearLayout container = sheet.container;
        container.setTag(text);
        a.announcementSheet = container;
        sheet.dialog.setOnDismissListener(new DismissListener(a, 1, container));
        TextView loading = UiHelper.createSmallText(a, "جارٍ التحميل…");
        container.addView(loading);
        sheet.show();
        a.backendStep("notifications", null, answer -> {
            a.announcements = answer;
            new TaskRunnable(a, container, loading, 15).run();
        });
    }

    public static void renderAnnouncementsSheet(MainActivity a, LinearLayout sheet, View anchor) {
        sheet.removeAllViews();
        ArrayList<JSONObject> notes = new ArrayList<>(Arrays.asList(toArray(a.announcements.optJSONArray("notifications"))));
        notes.sort(new DistanceComparator(3, a));
        sheet.addView(UiHelper.createHeader(a, "إشعاراتي", null, notes.isEmpty() ? null : "مسح الكل",
                () -> a.executor.execute(new ActivityActionRunnable(a, new String[1], 1))));
        for (JSONObject note : notes) {
            sheet.addView(UiHelper.createListItem(a, "info", UiHelper.colorBlue, note.optString("title"), note.optString("body"),
                    null, null, 0, null));
        }
        if (notes.isEmpty()) {
            sheet.addView(UiHelper.createCaption(a, "لا إشعارات."));
        }
        sheet.addView(UiHelper.createHeader(a, "إعلانات دهب", null, null, null));
        for (JSONObject item : toArray(a.announcements.optJSONArray("announcements"))) {
            boolean marked = item.optString("id").equals(sheet.getTag());
            sheet.addView(UiHelper.createListItem(a, "star", UiHelper.colorGold, item.optString("title"), item.optString("body"),
                    null, marked ? "جديد" : null, UiHelper.colorGold, null));
        }
    }

    /** Background step: clears the user's notifications, then redraws the open sheet. */
    public static void clearAllNotifications(MainActivity a, String[] clearedCount) {
        try {
            clearedCount[0] = a.callableResult(a.callFunction("clearNotifications", null)).optString("cleared");
            a.runOnUiThread(() -> {
                try {
                    a.announcements.put("notifications", new JSONArray());
                } catch (Exception ignored) {
                    // A literal key.
                }
                if (a.announcementSheet != null) {
                    new TaskRunnable(a, a.announcementSheet, (View) null, 15).run();
                }
                a.toast("تم مسح " + clearedCount[0] + " إشعار.");
            });
        } catch (Exception e) {
            showAccountError(a, a.friendlyError(e.getMessage()));
        }
    }

    /** Newest first. */
    public static int compareNotifications(MainActivity a, JSONObject x, JSONObject y) {
        return Long.compare(y.optLong("atMillis"), x.optLong("atMillis"));
    }

    public static void onAnnouncementsSheetDismissed(MainActivity a, LinearLayout container, DialogInterface d) {
        container.removeAllViews();
        if (a.announcementSheet == container) {
            a.announcementSheet = null;
        }
    }

    // ---- Offers ----

    public String offerQuery = "";
    public String offerFilter = "";
    public JSONObject lastRecord;

    public static void onOffersClick(MainActivity a, View v) {
        a.offerQuery = "";
        customerScreen(a, "العروض", "استبدل نقاطك لدى المنشآت");
        LinearLayout search = UiHelper.createHorizontalLayout(a);
        EditText query = new EditText(a);
        query.setHint("ابحث عن عرض أو منشأة");
        query.setTag("offersQuery");
        query.setTextColor(UiHelper.colorTextPrimary);
        query.setHintTextColor(UiHelper.colorTextMuted);
        search.addView(query, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f));
        TextView go = UiHelper.createButton(a, "بحث", null, 1);
        go.setOnClickListener(new MainActivityClickListener(a, 8));
        search.addView(go);
        a.content.addView(search);
        LinearLayout bar = UiHelper.createHorizontalLayout(a);
        bar.setTag("offerFilters");
        a.content.addView(UiHelper.createHorizontalScroll(a, bar), UiHelper.createMarginParams(a, 8, 8));
        addList(a, "offersList");
        selectOfferFilter(a, a.offerFilter);
    }

    public static void onOffersSearchClick(MainActivity a, View v) {
        new ButtonClick(a, a.content.findViewWithTag("offersQuery"), 4).onClick(v);
    }

    public static void submitOfferSearch(MainActivity a, EditText query, View v) {
        a.offerQuery = query.getText().toString().trim();
        loadOffers(a);
    }

    /** Marks the chosen category in the filter bar and loads its offers. */
    public static void selectOfferFilter(MainActivity a, String filter) {
        a.offerFilter = filter;
        LinearLayout bar = a.content.findViewWithTag("offerFilters");
        bar.removeAllViews();
        bar.addView(UiHelper.createChip(a, "الكل", filter.isEmpty(), new ActivityActionRunnable2(a, "", 8)));
        for (CategoryEntry category : RewardsUtils.categories) {
            bar.addView(UiHelper.createChip(a, category.label, category.key.equals(filter), new ActivityActionRunnable2(a, category.key, 8)));
        }
        loadOffers(a);
    }

    public static void loadOffers(MainActivity a) {
        a.backendStep("offers", jsonOf("query", a.offerQuery, "category", a.offerFilter),
                answer -> new ArrayRunnable(a, new JSONArray[] {answer.optJSONArray("offers")}, 0).run());
    }

    public static void renderOffersList(MainActivity a, JSONArray[] lists) {
        LinearLayout list = a.content.findViewWithTag("offersList");
        if (list == null) {
            return;
        }
        list.removeAllViews();
        for (JSONObject offer : toArray(lists[0])) {
            LinearLayout row = UiHelper.createListItem(a, "gift", UiHelper.colorGold, offer.optString("title"), offer.optString("businessName"),
                    UiHelper.formatNumber(offer.optLong("points")) + " نقطة", null, 0, () -> openRedeemDialog(a, offer));
            list.addView(row);
            if (!offer.optString("image").isEmpty()) {
                // The offer's picture covers the row's icon once downloaded; it waits under its url (TaskRunnable 10).
                String url = backendUrl + offer.optString("image");
                ImageView picture = new ImageView(a);
                picture.setScaleType(ImageView.ScaleType.CENTER_CROP);
                picture.setTag(url);
                ((FrameLayout) row.getChildAt(0)).addView(picture, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
                ImageLoader.executor.execute(() -> loadListPicture(a, url));
            }
        }
        if (list.getChildCount() == 0) {
            list.addView(UiHelper.createEmptyState(a, "gift", "لا عروض", "جرّب بحثاً أو فئة أخرى.", null, null));
        }
    }

    /** Redeeming needs the code scanned (or typed) at the offer's business. */
    public static void openRedeemDialog(MainActivity a, JSONObject offer) {
        OptionDialog dialog = openAccountDialog(a, "gift", offer.optString("title"),
                offer.optString("businessName") + " — " + offer.optInt("points") + " نقطة");
        EditText code = addField(a, dialog.container, "رمز المنشأة الممسوح", InputType.TYPE_CLASS_TEXT);
        addButton(a, dialog.container, "استبدال", 0, v -> {
            String scanned = code.getText().toString().trim();
            if (scanned.isEmpty()) {
                code.setError("امسح رمز المنشأة أو اكتبه.");
                return;
            }
            a.executor.execute(new StringPairTask2(a, offer.optString("id"), scanned, 5)::run);
        });
        addButton(a, dialog.container, "مسح الرمز", 1, v -> openScanner(a, offer.optString("id")));
        dialog.show();
    }

    /** Background step: the backend checks the code and the balance, charges the points and records the redemption. */
    public static void redeemOfferWithCode(MainActivity a, String offerId, String code) {
        try {
            JSONObject answer = a.callableResult(a.callFunction("redeemOffer", jsonOf("offerId", offerId, "code", code)));
            a.runOnUiThread(() -> {
                keepPoints(a, answer);
                a.accountDialog.dialog.dismiss();
                a.toast("تم استبدال العرض ✓ رصيدك الآن " + answer.optInt("points") + " نقطة.");
            });
        } catch (Exception e) {
            showAccountError(a, a.friendlyError(e.getMessage()));
        }
    }

    // ---- Rewards and draws ----

    public static void openRewardsPanel(MainActivity a) {
        customerScreen(a, "المكافآت", null);
        loadRewards(a, "reward");
    }

    public static void runDrawsPanel(MainActivity a) {
        customerScreen(a, "السحوبات", null);
        loadRewards(a, "draw");
    }

    public static void loadRewards(MainActivity a, String kind) {
        a.backendStep("rewards", jsonOf("kind", kind), answer -> new NetworkTask(a, "draw".equals(kind) ? "السحوبات المفتوحة" : "المكافآت الجارية",
                "رصيدك " + UiHelper.formatNumber(a.profile.optLong("points")) + " نقطة", "draw".equals(kind), true,
                toArray(answer.optJSONArray("rewards"))).run());
    }

    /** A summary card (title, balance, count), then the list. */
    public static void showRewardSummary(MainActivity a, String title, String balanceLine, boolean isDraw, boolean showBalance, JSONObject[] rewards) {
        a.content.addView(UiHelper.createStatCard(a, title, String.valueOf(rewards.length), showBalance ? balanceLine : null, UiHelper.colorGold));
        showRewardList(a, rewards, isDraw ? "draw" : "reward");
    }

    public static void showRewardList(MainActivity a, JSONObject[] rewards, String kind) {
        LinearLayout list = addList(a, "rewardsList");
        for (JSONObject reward : rewards) {
            LinearLayout card = UiHelper.createCardLayout(a);
            card.addView(UiHelper.createRowHeader(a, "draw".equals(kind) ? "calendar" : "star", reward.optString("title"), null));
            card.addView(UiHelper.createSmallText(a, reward.optString("description")));
            String id = reward.optString("id");
            TextView people = addButton(a, card, "المشاركون (" + reward.optInt("participantCount") + ")", 1, null);
            Runnable show = () -> a.backendStep("participants", jsonOf("id", id), answer -> new ObjectTask(a,
                    toArray(answer.optJSONArray("participants")), reward.optString("title"), "draw".equals(kind) ? 1 : 0).run());
            people.setOnClickListener(new ClickActionListener(new int[] {reward.optInt("participantCount")}, 6, new Runnable[] {show}));
            if ("draw".equals(kind)) {
                addButton(a, card, reward.optBoolean("joined") ? "أنت مشارك ✓" : "شارك بـ" + reward.optInt("entryPoints") + " نقطة", 0,
                        new ClickRouter((Object) a, id, "join", kind, 1)).setEnabled(!reward.optBoolean("joined"));
            }
            list.addView(card, UiHelper.createMarginParams(a, 10, 0));
        }
        if (rewards.length == 0) {
            list.addView(UiHelper.createEmptyState(a, "star", "لا شيء حالياً", "تابعنا، تضاف مكافآت وسحوبات جديدة باستمرار.", null, null));
        }
    }

    /** Joins the draw (rewardId); other kinds show its participants. */
    public static void onParticipantActionClick(MainActivity a, String rewardId, String action, String title, View v) {
        v.setEnabled(false);
        a.backendStep("join".equals(action) ? "joinDraw" : "participants", jsonOf("id", rewardId), answer -> {
            if ("join".equals(action)) {
                keepPoints(a, answer);
                a.toast("تمت مشاركتك في السحب.");
                runDrawsPanel(a);
            } else {
                showAllRewardParticipants(a, toArray(answer.optJSONArray("participants")), title);
            }
        });
    }

    public static void showParticipantsIfAny(int[] participantCount, Runnable[] show, View v) {
        if (participantCount[0] == 0) {
            Toast.makeText(v.getContext(), "لا مشاركين بعد.", Toast.LENGTH_SHORT).show();
            return;
        }
        show[0].run();
    }

    /** The leaders of a reward; "all" opens the whole list. */
    public static void showRewardLeaders(MainActivity a, JSONObject[] participants, String title) {
        JSONObject[] ranked = participants.clone();
        Arrays.sort(ranked, (x, y) -> Integer.compare(y.optInt("points"), x.optInt("points")));
        OptionDialog dialog = participantsDialog(a, Arrays.copyOf(ranked, Math.min(5, ranked.length)), ranked.length, title, true);
        if (ranked.length > 5) {
            dialog.addButton("عرض الكل (" + ranked.length + ")", 1, new RewardParticipantsCallback(a, ranked, title, 0), true);
        }
        dialog.show();
    }

    public static void showAllRewardParticipants(MainActivity a, JSONObject[] participants, String title) {
        participantsDialog(a, participants, participants.length, title, true).show();
    }

    /** A draw's participants in the order they joined, without balances. */
    public static void runDrawParticipants(MainActivity a, JSONObject[] participants, String title) {
        participantsDialog(a, participants, participants.length, title, false).show();
    }

    /** The listed participants of a reward that has count of them in all. */
    public static OptionDialog participantsDialog(MainActivity a, JSONObject[] participants, int count, String title, boolean withPoints) {
        OptionDialog dialog = UiHelper.createDialog(a, "users", title, count + " مشارك");
        for (int i = 0; i < participants.length; i++) {
            dialog.container.addView(UiHelper.createListItem(a, "user", UiHelper.colorGold, (i + 1) + ". " + participants[i].optString("name"),
                    null, withPoints ? UiHelper.formatNumber(participants[i].optLong("points")) : null, null, 0, null));
        }
        return dialog;
    }

    // ---- Nearby merchants and records ----

    public static final double[][] AREA_CENTERS = {{33.5138, 36.2765}, {33.5700, 36.4000}, {36.2021, 37.1343}, {34.7324, 36.7137},
        {35.1318, 36.7578}, {35.5317, 35.7901}, {34.8890, 35.8866}, {35.9306, 36.6339}, {35.3359, 40.1408},
        {35.9594, 39.0070}, {36.5024, 40.7477}, {32.6189, 36.1021}, {32.7090, 36.5660}, {33.1260, 35.8240}};

    public double nearbyLat = Double.NaN;
    public double nearbyLng = Double.NaN;

    public static void openNearbyAreaPicker(MainActivity a) {
        String[] areas = new String[GOVERNORATES.length + 1];
        areas[0] = "موقعي الحالي";
        System.arraycopy(GOVERNORATES, 0, areas, 1, GOVERNORATES.length);
        // The device's place is asked for (with the permission) while an area is chosen.
        a.obtainDeviceLocation(true, new AdminRewardsLoadTask(a, 11));
        new AlertDialog.Builder(a).setTitle("متاجر قريبة من…").setItems(areas, new DialogClickListener5(a, 0)).show();
    }

    /** 0 is the device's place (unknown until a fix came), others a governorate's centre. */
    public static void onNearbyAreaChosen(MainActivity a, DialogInterface d, int which) {
        d.dismiss();
        double[] at = AREA_CENTERS[Math.max(0, which - 1)];
        a.nearbyLat = at[0];
        a.nearbyLng = at[1];
        if (which == 0) {
            a.nearbyLat = a.deviceLocation != null ? a.deviceLocation.getLatitude() : Double.NaN;
            a.nearbyLng = a.deviceLocation != null ? a.deviceLocation.getLongitude() : Double.NaN;
        }
        showNearby(a, which == 0 ? "قربك" : GOVERNORATES[which - 1]);
    }

    public static void onOtherAreaClick(MainActivity a, DialogInterface d, int which) {
        d.dismiss();
        openNearbyAreaPicker(a);
    }

    /** Merchants around (nearbyLat, nearbyLng), nearest first, with a name search. */
    public static void showNearby(MainActivity a, String area) {
        a.content.removeAllViews();
        a.content.addView(UiHelper.createHeader(a, "متاجر قريبة", area, "تغيير المنطقة", () -> openNearbyAreaPicker(a)));
        // Its header's action changes the area, so back is set here: to the dashboard the screen was opened from.
        a.backAction = new MainActivityRunner(a, 1);
        LinearLayout search = UiHelper.createHorizontalLayout(a);
        EditText query = new EditText(a);
        query.setHint("اسم المتجر");
        query.setTextColor(UiHelper.colorTextPrimary);
        search.addView(query, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f));
        Button go = new Button(a);
        go.setText("بحث");
        go.setOnClickListener(new InputButtonClickListener(a, query, go, 4));
        search.addView(go);
        a.content.addView(search);
        addList(a, "merchantsList");
        if (Double.isNaN(a.nearbyLat)) {
            // Near me without a fix: the button asks the device again; a search waits for the place.
            double[] coords = new double[2];
            boolean[] hasFix = new boolean[1];
            Listener nearMe = new Listener(a, query, go, coords, 17);
            go.setOnClickListener(new ViewClickHandler(coords, hasFix, nearMe, 3));
            Button locate = new Button(a);
            locate.setText("جارٍ تحديد موقعك…");
            locate.setOnClickListener(v -> {
                locate.setEnabled(false);
                a.obtainDeviceLocation(true, new ActionTask(a, locate, nearMe, coords, hasFix, 1));
            });
            a.content.addView(locate, a.content.getChildCount() - 1);
            locate.performClick();
            return;
        }
        searchNearbyMerchants(a, query, go, go);
    }

    /** The device's place came (or a search with it): the merchants around it. */
    public static void onNearbyFix(MainActivity a, EditText query, Button go, double[] coords) {
        if (!query.isAttachedToWindow()) {
            return; // The fix came after the user left the screen.
        }
        a.nearbyLat = coords[0];
        a.nearbyLng = coords[1];
        searchNearbyMerchants(a, query, go, go);
    }

    public static void searchNearbyMerchants(MainActivity a, EditText input, Button button, View v) {
        button.setEnabled(false);
        a.backendStep("merchants", jsonOf("lat", a.nearbyLat, "lng", a.nearbyLng, "query", input.getText().toString().trim()), answer -> {
            button.setEnabled(true);
            LinearLayout list = a.content.findViewWithTag("merchantsList");
            ArrayList<JSONObject> merchants = new ArrayList<>(Arrays.asList(toArray(answer.optJSONArray("merchants"))));
            merchants.sort(new DistanceComparator(0, a));
            list.removeAllViews();
            for (JSONObject record : merchants) {
                list.addView(merchantRow(a, record, String.format(Locale.ROOT, "%.1f كم", record.optDouble("distanceKm"))));
            }
            if (merchants.isEmpty()) {
                new AlertDialog.Builder(a).setMessage("لا متاجر بهذا الاسم هنا.")
                        .setPositiveButton("منطقة أخرى", new DialogClickListener5(a, 4)).setNegativeButton("إغلاق", null).show();
            }
        });
    }

    /** A merchant row: a tap opens its record; the trailing pin shows it on the map. */
    public static View merchantRow(MainActivity a, JSONObject record, String value) {
        LinearLayout row = UiHelper.createListItem(a, "store", UiHelper.colorGold, record.optString("name"),
                record.optString("address"), value, null, 0, null);
        row.setOnClickListener(new ActionClickListener(a, record, 0));
        JSONArray media = record.optJSONArray("media");
        if (media != null && media.length() > 0) {
            // The business's first picture in place of its icon.
            ((FrameLayout) row.getChildAt(0)).addView(ImageLoader.createImageView(a, backendUrl + media.optJSONObject(0).optString("url"), 0f, 12, 160, false),
                    new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        }
        TextView pin = UiHelper.createTextButton(a, "الخريطة", () -> { });
        pin.setOnClickListener(new ActionClickListener(a, record, 2));
        row.addView(pin);
        return row;
    }

    public static int compareByDistance(MainActivity a, JSONObject x, JSONObject y) {
        return Double.compare(x.optDouble("distanceKm", Double.MAX_VALUE), y.optDouble("distanceKm", Double.MAX_VALUE));
    }

    /** By name, in Arabic order. */
    public static int compareByName(MainActivity a, JSONObject x, JSONObject y) {
        return Collator.getInstance(UiHelper.arabicLocale).compare(x.optString("name"), y.optString("name"));
    }

    public static int forwardRenderNearbyMerchants(String sortKey, JSONObject x, JSONObject y) {
        return x.optString(sortKey).compareTo(y.optString(sortKey));
    }

    public static int invokeRenderMerchants(JSONObject x, JSONObject y) {
        return compareByName(null, x, y);
    }

    public static void openMerchantDetails(MainActivity a, JSONObject record, View v) {
        new ActivityActionRunnable2(a, record.optString("id"), 6).run();
    }

    public static void showBusinessDetailsFor(MainActivity a, String businessKey) {
        a.backendStep("businessDetails", jsonOf("businessId", businessKey), details -> new ActionClickListener(a, details, 1).onClick(null));
    }

    /** The merchant's record: category, address, offers, and map and call actions. */
    public static void openMerchantRecord(MainActivity a, JSONObject record, View v) {
        a.lastRecord = record;
        String category = record.optString("category");
        for (CategoryEntry entry : RewardsUtils.categories) {
            category = entry.key.equals(category) ? entry.label : category;
        }
        OptionDialog dialog = UiHelper.createDialog(a, "store", record.optString("name"), category + " — " + record.optString("address"));
        for (JSONObject offer : toArray(record.optJSONArray("offers"))) {
            dialog.container.addView(UiHelper.createListItem(a, "gift", UiHelper.colorGold, offer.optString("title"), null,
                    offer.optInt("points") + " نقطة", null, 0, null));
        }
        for (JSONObject picture : toArray(record.optJSONArray("media"))) {
            dialog.container.addView(ImageLoader.createImageView(a, backendUrl + picture.optString("url"), 0.5f, 12, 800, true),
                    UiHelper.createMarginParams(a, 8, 0));
        }
        dialog.addButton("على الخريطة", 1, null, false);
        dialog.container.getChildAt(dialog.container.getChildCount() - 1).setOnClickListener(new ClickRouter(a, record, "map", "", 0));
        dialog.addButton("اتصال", 1, null, false);
        dialog.container.getChildAt(dialog.container.getChildCount() - 1).setOnClickListener(new ClickRouter(a, record, "call", record.optString("phone"), 0));
        dialog.show();
    }

    public static void onMerchantRecordButtonClick(MainActivity a, JSONObject record, String action, String extra, View v) {
        if ("map".equals(action)) {
            openMerchantInMapApp(a, record, v);
        } else if ("call".equals(action)) {
            new ActionClickListener(a, record, 3).onClick(v);
        } else {
            new ActionClickListener(a, record, 1).onClick(v);
        }
    }

    /** Calls the merchant. */
    public static void callMerchant(MainActivity a, JSONObject record, View v) {
        new AccountActionListener(a, record.optString("phone"), 1).onClick(v);
    }

    /** Shows the merchant's place in the map app chosen in the menu: its own link, the plain geo: link for the default (Google). */
    public static void openMerchantInMapApp(MainActivity a, JSONObject record, View v) {
        String at = record.optDouble("lat") + "," + record.optDouble("lng");
        new MainActivityTask(a, 22).run();
        String link;
        switch (a.mapProvider) {
            case "osm":
                link = "https://www.openstreetmap.org/?mlat=" + record.optDouble("lat") + "&mlon=" + record.optDouble("lng") + "#map=17/"
                        + record.optDouble("lat") + "/" + record.optDouble("lng");
                break;
            case "waze":
                link = "https://waze.com/ul?ll=" + at + "&navigate=yes";
                break;
            default:
                link = "geo:" + at + "?q=" + at + "(" + Uri.encode(record.optString("name")) + ")";
        }
        try {
            a.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        } catch (Exception e) {
            a.toast("لا يوجد تطبيق خرائط على الجهاز.");
        }
    }

    /** Opens again the last merchant record shown. */
    public static void showRecord(MainActivity a, Record record) {
        if (a.lastRecord != null) {
            openMerchantRecord(a, a.lastRecord, null);
        }
    }

    // ---- Category banners ----

    public static void openCategoryBrowser(MainActivity a) {
        OptionDialog dialog = UiHelper.createDialog(a, "bars", "تصفّح حسب الفئة", null);
        String[] keys = new String[RewardsUtils.categories.length];
        for (int i = 0; i < keys.length; i++) {
            keys[i] = RewardsUtils.categories[i].key;
        }
        Runnable[] actions = new Runnable[1];
        LinearLayout list = dialog.container;
        actions[0] = new BackgroundTaskRunnable(a, keys, null, actions, dialog, list, "");
        EditText query = addField(a, dialog.header, "ابحث عن فئة", InputType.TYPE_CLASS_TEXT);
        query.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence text, int start, int count, int after) { }

            public void onTextChanged(CharSequence text, int start, int before, int count) { }

            /** The rows again for the typed text, the category chosen last still marked. */
            public void afterTextChanged(Editable text) {
                actions[0] = new BackgroundTaskRunnable(a, keys, (LabeledName) ((BackgroundTaskRunnable) actions[0]).secondArg, actions, dialog, list,
                        text.toString().trim());
                actions[0].run();
            }
        });
        actions[0].run();
        dialog.show();
    }

    /** The category rows of the banner dialog (those matching query), item marked as chosen. */
    public static void renderCategoryRows(MainActivity a, String[] keys, LabeledName item, Runnable[] actions, OptionDialog dialog,
            LinearLayout list, String query) {
        list.removeAllViews();
        LabeledName[] names = new LabeledName[keys.length];
        for (int i = 0; i < keys.length; i++) {
            names[i] = new LabeledName(keys[i], RewardsUtils.categories[i].label, "");
        }
        for (LabeledName name : names) {
            if (name.middle.contains(query)) {
                boolean chosen = item != null && item.first.equals(name.first);
                list.addView(UiHelper.createListItem(a, "store", chosen ? UiHelper.colorGreen : UiHelper.colorGold, name.middle, null, null, null, 0,
                        new MultiTaskRunnable2(a, list, keys, actions, dialog, list, name.first, names)));
            }
        }
    }

    /** The businesses of one category inside the dialog, with a way back to the categories. */
    public static void showCategoryBusinesses(MainActivity a, LinearLayout holder, String[] keys, Runnable[] actions, OptionDialog dialog,
            LinearLayout list, String category, LabeledName[] names) {
        list.removeAllViews();
        // The way back marks this category as chosen and keeps the typed query.
        for (LabeledName name : names) {
            if (name.first.equals(category)) {
                actions[0] = new BackgroundTaskRunnable(a, keys, name, actions, dialog, list, (String) ((BackgroundTaskRunnable) actions[0]).sixthArg);
            }
        }
        list.addView(UiHelper.createTextButton(a, "→ كل الفئات", actions[0]));
        a.backendStep("merchants", jsonOf("category", category), answer -> {
            ArrayList<JSONObject> merchants = new ArrayList<>(Arrays.asList(toArray(answer.optJSONArray("merchants"))));
            merchants.sort(new DistanceComparator(1, a));
            for (JSONObject record : merchants) {
                list.addView(merchantRow(a, record, null));
            }
            if (merchants.isEmpty()) {
                list.addView(UiHelper.createCaption(a, "لا منشآت في هذه الفئة بعد."));
            }
        });
    }

    // ---- Community ----

    public static void onCommunityClick(MainActivity a, View v) {
        runCommunityPanel(a);
    }

    public static void runCommunityPanel(MainActivity a) {
        customerScreen(a, "المجتمع", "تجارب العملاء مع المنشآت");
        addButton(a, a.content, "منشور جديد", 1, new MainActivityClickListener(a, 5));
        addList(a, "communityCompose");
        LinearLayout list = addList(a, "communityPosts");
        a.backendStep("communityPosts", null, answer -> {
            for (JSONObject post : toArray(answer.optJSONArray("posts"))) {
                LinearLayout card = UiHelper.createCardLayout(a);
                card.addView(UiHelper.createTextView(a, post.optString("authorName"), 14, UiHelper.colorGold, true));
                card.addView(UiHelper.createSmallText(a, post.optString("text")));
                card.addView(UiHelper.createCaption(a, UiHelper.formatDateTime(post.optLong("atMillis"))));
                list.addView(card, UiHelper.createMarginParams(a, 8, 0));
            }
        });
    }

    public static void openCommunityCompose(MainActivity a, View v) {
        LinearLayout compose = a.content.findViewWithTag("communityCompose");
        compose.removeAllViews();
        EditText text = addField(a, compose, "شارك تجربتك…", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        text.setTag("communityText");
        addButton(a, compose, "نشر", 0, new MainActivityClickListener(a, 16));
    }

    public static void onCommunitySubmit(MainActivity a, View v) {
        EditText text = a.content.findViewWithTag("communityText");
        if (text.getText().toString().trim().isEmpty()) {
            text.setError("اكتب نص المنشور.");
            return;
        }
        v.setEnabled(false);
        a.backendStep("createCommunityPost", jsonOf("text", text.getText().toString().trim()), post -> {
            a.toast("تم النشر.");
            new MainActivityClickListener(a, 4).onClick(v);
        });
    }

    // ==== Merchant panel, owner console and business lifecycle ====
    // ---- Merchant panel ----------------------------------------------------------------------

    /** The last merchantPanel answer (business, balance, today's counters, staff permissions). */
    public JSONObject merchantPanelData;
    public LinearLayout merchantPanelBox;
    /** The cashier's shift counters: {operations, points} and {invoice total}; reset from the panel. */
    public final int[] merchantShift = new int[2];
    public final int[] merchantShiftAmount = new int[1];
    public String merchantRedeemOfferId = "";
    public static final int REQUEST_MERCHANT_MEDIA = 7302;

    public static boolean merchantIsOwner(MainActivity a) {
        return a.profile != null && "merchant".equals(a.profile.optString("role"));
    }

    /** Runs a callable function on the executor, then hands its answer to the UI thread; errors show as a snackbar. */
    public static void merchantCall(MainActivity a, String name, JSONObject data, Consumer<JSONObject> done) {
        a.executor.execute(() -> {
            try {
                JSONObject result = a.callableResult(a.callFunction(name, data == null ? new JSONObject() : data));
                a.runOnUiThread(() -> done.accept(result));
            } catch (Exception e) {
                a.runOnUiThread(() -> UiHelper.showSnackbar(a, a.friendlyError(e.getMessage()), true));
            }
        });
    }

    public static JSONObject merchantJson(Object... pairs) {
        JSONObject json = new JSONObject();
        try {
            for (int i = 0; i < pairs.length; i += 2) json.put((String) pairs[i], pairs[i + 1]);
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
        return json;
    }

    public static EditText merchantField(MainActivity a, LinearLayout parent, String hint, int type) {
        EditText field = new EditText(a);
        field.setHint(hint);
        field.setInputType(type);
        field.setTextColor(UiHelper.colorTextPrimary);
        field.setHintTextColor(UiHelper.colorTextMuted);
        parent.addView(field, UiHelper.createMarginParams(a, 6, 0));
        return field;
    }

    public static Button merchantButton(MainActivity a, LinearLayout parent, String label, View.OnClickListener listener) {
        Button button = new Button(a);
        button.setText(label);
        button.setOnClickListener(listener);
        parent.addView(button, UiHelper.createMarginParams(a, 8, 0));
        return button;
    }

    public static AlertDialog merchantDialog(MainActivity a, String title, View body, String positive, DialogInterface.OnClickListener onPositive) {
        return new AlertDialog.Builder(a).setTitle(title).setView(body).setPositiveButton(positive, onPositive)
                .setNegativeButton("إلغاء", null).show();
    }

    /** Clears the content for a merchant screen with a way back to the panel. */
    public static LinearLayout merchantScreen(MainActivity a, String title, String subtitle) {
        a.content.removeAllViews();
        a.content.addView(UiHelper.createHeader(a, title, subtitle, "رجوع", new MainTask(a, 22)));
        return a.content;
    }

    /** The merchant owner's or staff member's dashboard: name and role on top, then the panel. */
    public static void showMerchantPanel(MainActivity a) {
        a.content.removeAllViews();
        JSONObject p = a.profile == null ? new JSONObject() : a.profile;
        LinearLayout header = UiHelper.createCardLayout(a);
        header.addView(UiHelper.createTextView(a, p.optString("name"), 20, UiHelper.colorTextPrimary, true));
        header.addView(UiHelper.createTextView(a, roleLabel(p.optString("role")), 14, UiHelper.colorGold, false));
        a.content.addView(header);
        JSONObject reg = p.optJSONObject("businessRegistration");
        if (p.optString("businessId").isEmpty()) {
            // A registration that is not approved yet has no panel: its status, thread and cancellation instead.
            String status = reg == null ? "" : reg.optString("status");
            header.addView(UiHelper.createSmallText(a, reg == null ? "لا توجد منشأة مرتبطة بهذا الحساب."
                    : "طلب «" + reg.optString("businessName") + "»: " + ("cancelled".equals(status) ? "أُلغي" : "قيد المراجعة")));
            if (reg != null) {
                a.content.addView(UiHelper.createTextButton(a, "محادثة طلب المنشأة", new MainTask(a, 12)));
                if (!"cancelled".equals(status)) {
                    a.content.addView(UiHelper.createTextButton(a, "إلغاء طلب التسجيل", new MainTask(a, 7)));
                }
            }
            a.content.addView(UiHelper.createButton(a, "المطالبة بمتجر مدرج", null, 1));
            a.content.getChildAt(a.content.getChildCount() - 1).setOnClickListener(new MainActivityClickListener(a, 3));
            return;
        }
        if (merchantIsOwner(a)) new MainTask(a, 2).run();
        a.merchantPanelBox = UiHelper.createVerticalLayout(a);
        a.content.addView(a.merchantPanelBox);
        if (merchantIsOwner(a)) {
            // The owner's linked field rep: its card fills this box once myFieldRep answers.
            LinearLayout rep = UiHelper.createVerticalLayout(a);
            a.content.addView(rep);
            a.executor.execute(new TaskRunnable(fieldRepPanel(a), a, rep, 6));
        }
        new MainActivityRunner(a, 23).run();
        new AdminRewardsLoadTask(a, 10).run();
        LinearLayout actions = UiHelper.createCardLayout(a);
        actions.addView(UiHelper.createRowHeader(a, "grid", "أدوات المنشأة", null));
        String[][] items = merchantIsOwner(a)
                ? new String[][] {{"log", "سجل العمليات"}, {"stats", "أداء المنشأة"}, {"loyal", "زبائني الدائمون"}, {"redeem", "استبدال نقاط"},
                    {"range", "تقرير فترة"}, {"history", "سجل زبون"}, {"topup", "شحن الرصيد"}, {"team", "الفريق والفروع"},
                    {"console", "إعدادات المنشأة"}, {"referral", "دعوة منشأة"}, {"thread", "محادثة فريق دهب"}}
                : new String[][] {{"log", "سجل العمليات"}, {"stats", "أداء المنشأة"}, {"redeem", "استبدال نقاط"}, {"history", "سجل زبون"},
                    {"range", "تقرير فترة"}};
        for (String[] item : items) {
            View.OnClickListener open = item[0].equals("redeem") ? new MainActivityClickListener(a, 6) : new AccountActionListener(a, item[0], 9);
            actions.addView(UiHelper.createListItem(a, "chevron", UiHelper.colorGold, item[1], null, null, null, 0, () -> open.onClick(actions)));
            actions.getChildAt(actions.getChildCount() - 1).setTag("tool-" + item[0]);
        }
        a.content.addView(actions, UiHelper.createMarginParams(a, 12, 0));
        new MainTask(a, 11).run();
        new MainTask(a, 25).run();
    }

    public static void openMerchantPanelAction(MainActivity a) {
        showMerchantPanel(a);
    }

    /** Loads the panel figures; staff outside their hours get the closed panel. */
    public static void loadMerchantPanel(MainActivity a) {
        if (!a.isOnline()) {
            new MainActivityTask(a, 6).run();
            return;
        }
        a.executor.execute(() -> {
            try {
                JSONObject data = a.callableResult(a.callFunction("merchantPanel", new JSONObject()));
                // A staff member's panel is open only while its access rule allows it.
                JSONObject m = data.optJSONObject("member");
                if (m != null && !branchRuleOf(m).isAllowedAt(System.currentTimeMillis())) {
                    throw new Exception("حسابكم موقوف أو خارج ساعات العمل المسموحة.");
                }
                a.prefs().edit().putString("merchantPanel", data.toString()).apply();
                a.runOnUiThread(() -> {
                    a.merchantPanelData = data;
                    new MainTask(a, 11).run();
                    // The redeem card's offer chips are drawn from these figures too, so new offers show.
                    new ActivityActionRunnable2(a, a.merchantRedeemOfferId, 14).run();
                });
            } catch (Exception e) {
                a.runOnUiThread(() -> {
                    if (a.merchantPanelBox == null) return;
                    a.merchantPanelBox.removeAllViews();
                    a.merchantPanelBox.addView(UiHelper.createEmptyState(a, "lock", "لوحة التاجر مغلقة",
                            a.friendlyError(e.getMessage()), "إعادة المحاولة", null));
                    a.merchantPanelBox.getChildAt(0).setOnClickListener(new MainActivityClickListener(a, 0));
                    setMerchantToolsShown(a, false);
                });
            }
        });
    }

    public static void reloadMerchantPanelIfShown(MainActivity a) {
        if (a.merchantPanelBox != null && a.merchantPanelBox.isAttachedToWindow()) loadMerchantPanel(a);
    }

    public static void onMerchantPanelRetryClick(MainActivity a, View v) {
        UiHelper.showSnackbar(a, "جارٍ التحقق من جديد…", false);
        new MainTask(a, 25).run();
    }

    /** Fills the status card at the panel's top from the last loaded figures. */
    public static void updateMerchantPanel(MainActivity a) {
        if (a.merchantPanelBox == null || a.merchantPanelData == null) return;
        JSONObject d = a.merchantPanelData;
        JSONObject biz = d.optJSONObject("business");
        JSONObject today = d.optJSONObject("today");
        LinearLayout box = a.merchantPanelBox;
        box.removeAllViews();
        LinearLayout card = UiHelper.createCardLayout(a);
        card.addView(UiHelper.createRowHeader(a, "store", biz == null ? "" : biz.optString("name"), null));
        long balance = d.optLong("balance", -1);
        LinearLayout grid = UiHelper.createGrid(a,
                UiHelper.createStatCard(a, "رصيد التوزيع", balance < 0 ? "••••" : UiHelper.formatNumber(balance), null,
                        balance == 0 ? UiHelper.colorRed : 0),
                UiHelper.createStatCard(a, "عمليات اليوم", UiHelper.formatNumber(today == null ? 0 : today.optLong("purchases")),
                        UiHelper.formatNumber(today == null ? 0 : today.optLong("points")) + " نقطة", 0));
        card.addView(grid);
        if (biz != null && biz.optLong("doublePointsUntil") > System.currentTimeMillis()) {
            card.addView(UiHelper.createBadge(UiHelper.colorGreen, a, "نقاط مضاعفة حتى " + UiHelper.formatDate(biz.optLong("doublePointsUntil"))));
        }
        Button shift = new Button(a);
        merchantShiftLabel(a, shift);
        shift.setOnClickListener(new ClickRouter(a, a.merchantShift, a.merchantShiftAmount, shift, 2));
        card.addView(shift);
        card.setOnLongClickListener(v -> {
            new MainTask(a, 26).run();
            return true;
        });
        box.addView(card);
        setMerchantToolsShown(a, true);
        // Staff without "عرض السجل" do not get the transaction log.
        JSONObject perms = d.optJSONObject("permissions");
        View log = a.content.findViewWithTag("tool-log");
        if (log != null) log.setVisibility(d.optBoolean("isOwner") || perms == null || perms.optBoolean("canViewHistory") ? View.VISIBLE : View.GONE);
    }

    /** A closed panel offers no tool that acts: the award form, the redeem card and row, and the log row of a member. */
    public static void setMerchantToolsShown(MainActivity a, boolean open) {
        for (String tag : new String[] {"awardCard", "redeemCard", "tool-redeem", "tool-log"}) {
            View tool = a.content.findViewWithTag(tag);
            if (tool != null) tool.setVisibility(open || (tag.equals("tool-log") && merchantIsOwner(a)) ? View.VISIBLE : View.GONE);
        }
    }

    public static void merchantShiftLabel(MainActivity a, Button button) {
        button.setText("ورديتي: " + UiHelper.formatNumber(a.merchantShift[0]) + " عملية · " + UiHelper.formatNumber(a.merchantShift[1])
                + " نقطة · " + UiHelper.formatNumber(a.merchantShiftAmount[0]) + " ل.س — تصفير");
    }

    /** The shift counters button: a tap starts a new shift. */
    public static void resetMerchantShift(MainActivity a, int[] shiftCounts, int[] shiftAmount, Button button, View v) {
        Arrays.fill(shiftCounts, 0);
        Arrays.fill(shiftAmount, 0);
        merchantShiftLabel(a, button);
    }

    public static void showMerchantBusinessInfo(MainActivity a) {
        JSONObject biz = a.merchantPanelData == null ? null : a.merchantPanelData.optJSONObject("business");
        if (biz == null) return;
        String text = "رمز الدعوة: " + biz.optString("inviteCode") + "\nحد نقاط الفاتورة: "
                + (biz.optInt("offerLimit") > 0 ? UiHelper.formatNumber(biz.optInt("offerLimit")) : "بلا حد")
                + "\nالصور: " + UiHelper.formatNumber(biz.optJSONArray("media") == null ? 0 : biz.optJSONArray("media").length());
        new AlertDialog.Builder(a).setTitle(biz.optString("name")).setMessage(text).setPositiveButton("حسناً", null).show();
    }

    /** Offline: the last loaded figures, marked as such. */
    public static void showMerchantPanelOffline(MainActivity a) {
        if (a.merchantPanelBox == null) return;
        try {
            a.merchantPanelData = new JSONObject(a.prefs().getString("merchantPanel", "{}"));
        } catch (Exception e) {
            a.merchantPanelData = null;
        }
        new MainTask(a, 11).run();
        a.merchantPanelBox.addView(UiHelper.createSmallText(a, "دون اتصال — تُعرض آخر أرقام محمّلة."), 0);
    }

    /** The award form: customer code and invoice amount. */
    public static void addMerchantAwardCard(MainActivity a) {
        LinearLayout card = UiHelper.createCardLayout(a);
        card.setTag("awardCard");
        card.addView(UiHelper.createRowHeader(a, "purchase", "منح نقاط لفاتورة", null));
        EditText code = merchantField(a, card, "رمز دهب للزبون", InputType.TYPE_CLASS_TEXT);
        EditText amount = merchantField(a, card, "قيمة الفاتورة (ل.س)", InputType.TYPE_CLASS_NUMBER);
        LinearLayout quick = UiHelper.createHorizontalLayout(a);
        for (int value : new int[] {10000, 25000, 50000}) {
            quick.addView(UiHelper.createChip(a, UiHelper.formatNumber(value), false, new ViewActionRunnable(amount, value, 0)));
        }
        card.addView(quick);
        Button award = merchantButton(a, card, "منح النقاط", null);
        award.setOnClickListener(v -> {
            String customer = code.getText().toString().trim();
            double value;
            try {
                value = Double.parseDouble(UiHelper.toWesternDigits(amount.getText().toString().trim()));
            } catch (NumberFormatException e) {
                value = 0;
            }
            if (customer.isEmpty() || value <= 0) {
                UiHelper.showSnackbar(a, "أدخلوا رمز الزبون وقيمة الفاتورة.", true);
                return;
            }
            new ButtonActionRunnable(award, 3).run();
            a.executor.execute(new SendMessageRunnable(a, award, customer, amount, value,
                    merchantJson("customerCode", customer, "amount", value)));
        });
        Button lookup = merchantButton(a, card, "سجل هذا الزبون", null);
        lookup.setOnClickListener(new ButtonClick(a, code, 2));
        a.content.addView(card, UiHelper.createMarginParams(a, 12, 0));
    }

    public static void setQuickAmount(EditText input, int value) {
        input.setText(String.valueOf(value));
        input.setSelection(input.getText().length());
    }

    /** Background step of the award: records the purchase, then reports on the UI thread. */
    public static void awardInvoicePoints(MainActivity a, Button button, String customerCode, EditText amountField, double amount, JSONObject payload) {
        String title;
        String message;
        try {
            JSONObject r = a.callableResult(a.callFunction("merchantAwardPoints", payload));
            boolean held = "held".equals(r.optString("state"));
            // A held invoice gives its points only after the review, so the shift does not count it yet.
            if (!held) synchronized (a.merchantShift) {
                a.merchantShift[0]++;
                a.merchantShift[1] += r.optInt("points");
                a.merchantShiftAmount[0] += (int) amount;
            }
            title = held ? "الفاتورة قيد المراجعة" : "مُنحت النقاط ✓";
            message = r.optString("customerName") + ": " + UiHelper.formatNumber(r.optLong("points")) + " نقطة"
                    + (r.optLong("bonus") > 0 ? " + " + UiHelper.formatNumber(r.optLong("bonus")) + " نقاط مضاعفة" : "")
                    + (held ? "، تُمنح بعد مراجعة الفاتورة." : "");
            a.runOnUiThread(() -> amountField.setText(""));
        } catch (Exception e) {
            title = "تعذّر منح النقاط";
            message = a.friendlyError(e.getMessage());
        }
        a.runOnUiThread(new ButtonActionRunnable(button, 1));
        a.runOnUiThread(new StringPairTask2(a, title, message, 0)::run);
    }

    public static void showResultAndReloadPanel(MainActivity a, String title, String message) {
        new AlertDialog.Builder(a).setTitle(title).setMessage(message).setPositiveButton("حسناً", null).show();
        new MainTask(a, 25).run();
    }

    public static void resetAwardButton(Button button) {
        button.setEnabled(true);
        button.setText("منح النقاط");
    }

    /** Busy state of a button while its call runs. */
    public static void showButtonBusy(Button button) {
        button.setEnabled(false);
        button.setText("جارٍ التنفيذ…");
    }

    /** Copies the text the button carries (an account number) to the clipboard. */
    public static void copyButtonTagToClipboard(Button button) {
        ClipboardManager clipboard = (ClipboardManager) button.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("dahab", String.valueOf(button.getTag())));
        button.setText("نُسخ ✓");
    }

    /** Customer lookup: name, balance and history at this business, by date and by points. */
    public static void onCustomerLookupClick(MainActivity a, EditText input, View v) {
        String code = input.getText().toString().trim();
        if (code.isEmpty()) {
            UiHelper.showSnackbar(a, "أدخلوا رمز الزبون.", true);
            return;
        }
        merchantCall(a, "merchantCustomer", merchantJson("customerCode", code), r -> {
            LinearLayout box = merchantScreen(a, r.optString("customerName"), "رمز " + r.optString("customerCode")
                    + (r.has("points") ? " · الرصيد " + UiHelper.formatNumber(r.optLong("points")) + " نقطة" : ""));
            JSONArray history = r.optJSONArray("history");
            if (history == null) {
                box.addView(UiHelper.createSmallText(a, "لا يملك هذا الحساب صلاحية عرض السجل."));
                return;
            }
            ArrayList<JSONObject> rows = new ArrayList<>();
            for (int i = 0; i < history.length(); i++) rows.add(history.optJSONObject(i));
            Collections.sort(rows, new DistanceComparator(2, a));
            box.addView(UiHelper.createHeader(a, "سجل العمليات", null, null, null));
            for (JSONObject t : rows) box.addView(merchantTxRow(a, t));
            rows.sort(new SortComparator(10));
            box.addView(UiHelper.createHeader(a, "الأعلى نقاطاً", null, null, null));
            for (int i = 0; i < Math.min(3, rows.size()); i++) box.addView(merchantTxRow(a, rows.get(i)));
        });
    }

    public static View merchantTxRow(MainActivity a, JSONObject t) {
        String state = TransactionLog.stateLabelOf(t.optString("state"));
        return UiHelper.createListItem(a, "receipt", UiHelper.colorGold, TransactionLog.kindLabelOf(t) + " · " + UiHelper.formatNumber(t.optLong("points")) + " نقطة",
                UiHelper.formatDateTime(t.optLong("createdAtMillis")), t.optDouble("amount") > 0 ? UiHelper.formatNumber((long) t.optDouble("amount")) + " ل.س" : null,
                state.isEmpty() ? null : state, UiHelper.colorOrange, null);
    }

    /** Newest first. */
    public static int compareNewestFirst(MainActivity a, JSONObject x, JSONObject y) {
        return Long.compare(y.optLong("createdAtMillis"), x.optLong("createdAtMillis"));
    }

    /** Most points first, then newest. */
    public static int compareMostPointsFirst(JSONObject x, JSONObject y) {
        int c = Long.compare(y.optLong("points"), x.optLong("points"));
        return c != 0 ? c : Long.compare(y.optLong("createdAtMillis"), x.optLong("createdAtMillis"));
    }

    public static void onRedeemPanelClick(MainActivity a, View v) {
        merchantScreen(a, "استبدال نقاط", "اختاروا العرض ثم أدخلوا رمز الزبون.");
        new AdminRewardsLoadTask(a, 10).run();
    }

    /** The redeem card: offer chips, customer code and a button that must be armed (tapped twice). */
    public static void addMerchantRedeemCard(MainActivity a) {
        LinearLayout card = UiHelper.createCardLayout(a);
        card.setTag("redeemCard");
        card.addView(UiHelper.createRowHeader(a, "gift", "استبدال عرض", null));
        LinearLayout chips = UiHelper.createHorizontalLayout(a);
        chips.setTag("redeemOffers");
        card.addView(UiHelper.createHorizontalScroll(a, chips));
        EditText code = merchantField(a, card, "رمز دهب للزبون", InputType.TYPE_CLASS_TEXT);
        Button redeem = merchantButton(a, card, "استبدال", null);
        redeem.setOnClickListener(new InputButtonClickListener(a, code, redeem, 7));
        a.content.addView(card, UiHelper.createMarginParams(a, 12, 0));
        new ActivityActionRunnable2(a, a.merchantRedeemOfferId, 14).run();
    }

    /** Marks the chosen offer and redraws the offer chips. */
    public static void selectRedeemOffer(MainActivity a, String key) {
        a.merchantRedeemOfferId = key;
        LinearLayout chips = a.content.findViewWithTag("redeemOffers");
        JSONObject biz = a.merchantPanelData == null ? null : a.merchantPanelData.optJSONObject("business");
        JSONArray offers = biz == null ? null : biz.optJSONArray("offers");
        if (chips == null) return;
        chips.removeAllViews();
        for (int i = 0; offers != null && i < offers.length(); i++) {
            JSONObject o = offers.optJSONObject(i);
            chips.addView(UiHelper.createChip(a, o.optString("title") + " · " + UiHelper.formatNumber(o.optLong("points")),
                    o.optString("id").equals(key), new ActivityActionRunnable2(a, o.optString("id"), 14)));
        }
    }

    public static void onRedeemButtonClick(MainActivity a, EditText input, Button button, View v) {
        if (a.merchantRedeemOfferId.isEmpty() || input.getText().toString().trim().isEmpty()) {
            UiHelper.showSnackbar(a, "اختاروا العرض وأدخلوا رمز الزبون.", true);
            return;
        }
        if (button.getTag() == null) {
            // The first tap arms the button; it disarms itself if the second tap does not follow soon.
            button.setTag("armed");
            button.setText("اضغطوا مجدداً لتأكيد الاستبدال");
            button.postDelayed(new ButtonActionRunnable(button, 5), 5000);
            return;
        }
        resetRedeemArmButton(button);
        merchantCall(a, "merchantRedeem", merchantJson("customerCode", input.getText().toString().trim(), "offerId", a.merchantRedeemOfferId), r -> {
            input.setText("");
            showResultAndReloadPanel(a, "تمّ الاستبدال ✓", "رصيد الزبون الآن " + UiHelper.formatNumber(r.optLong("customerPoints")) + " نقطة");
        });
    }

    public static void resetRedeemArmButton(Button button) {
        button.setTag(null);
        button.setText("استبدال");
    }

    /** Top-up: a Sham Cash coupon, or the Sham Cash card to pay to. */
    public static void showMerchantTopup(MainActivity a) {
        LinearLayout box = merchantScreen(a, "شحن رصيد التوزيع", "بكوبون شام كاش أو بالدفع إلى حساب دهب في شام كاش.");
        EditText coupon = merchantField(a, box, "رمز الكوبون", InputType.TYPE_CLASS_TEXT);
        Button redeem = merchantButton(a, box, "شحن بالكوبون", null);
        redeem.setTag(coupon);
        redeem.setOnClickListener(v -> new ButtonActionRunnable(redeem, 2).run());
        Button card = merchantButton(a, box, "بطاقة شام كاش", null);
        card.setOnClickListener(v -> new ButtonActionRunnable(card, 4).run());
    }

    public static void onRedeemShamCashCoupon(Button button) {
        MainActivity a = (MainActivity) button.getContext();
        String code = ((EditText) button.getTag()).getText().toString().trim();
        if (code.isEmpty()) {
            UiHelper.showSnackbar(a, "أدخلوا رمز الكوبون.", true);
            return;
        }
        showButtonBusy(button);
        a.executor.execute(() -> {
            String message;
            try {
                JSONObject r = a.callableResult(a.callFunction("merchantRedeemCoupon", merchantJson("code", code)));
                message = "أُضيف " + UiHelper.formatNumber(r.optJSONObject("transaction").optLong("points")) + " نقطة. الرصيد الآن "
                        + UiHelper.formatNumber(r.optLong("balance")) + ".";
            } catch (Exception e) {
                message = a.friendlyError(e.getMessage());
            }
            String m = message;
            a.runOnUiThread(() -> {
                button.setEnabled(true);
                button.setText("شحن بالكوبون");
                UiHelper.showSnackbar(a, m, !m.startsWith("أُضيف"));
            });
        });
    }

    public static void openShamCashCard(Button button) {
        MainActivity a = (MainActivity) button.getContext();
        merchantCall(a, "merchantShamCashCard", null,
                r -> new ProfileIdentityJob(a, r.optString("account"), r.optString("name"), qrPng(r.optString("account")), 5).run());
    }

    /** The card to pay to; it closes itself after two minutes and the balance is read again. */
    public static void showShamCashCard(MainActivity a, String account, String name, byte[] qrPng) {
        LinearLayout body = UiHelper.createCardLayout(a);
        if (qrPng != null) {
            ImageView qr = new ImageView(a);
            qr.setImageBitmap(BitmapFactory.decodeByteArray(qrPng, 0, qrPng.length));
            body.addView(qr);
        }
        body.addView(UiHelper.createTextView(a, name, 16, UiHelper.colorTextPrimary, true));
        body.addView(UiHelper.createTextView(a, account, 22, UiHelper.colorGold, true));
        body.addView(UiHelper.createSmallText(a, "حوّلوا المبلغ إلى هذا الحساب واذكروا رمز منشأتكم؛ يُضاف الرصيد بعد التحقق."));
        Button copy = merchantButton(a, body, "نسخ رقم الحساب", null);
        copy.setTag(account);
        copy.setOnClickListener(v -> new ButtonActionRunnable(copy, 0).run());
        Dialog dialog = new AlertDialog.Builder(a).setTitle("بطاقة شام كاش").setView(body).setPositiveButton("تم", null).show();
        long shownAt = System.currentTimeMillis();
        copy.postDelayed(new TimedRunnable(a, dialog, shownAt), 120000);
    }

    public static void closeShamCashCard(MainActivity a, Dialog dialog, long shownAt) {
        if (dialog.isShowing()) dialog.dismiss();
        new AdminRewardsLoadTask(a, 5).run();
    }

    /** Panel tools by key; the unread banner and the quick-action list come here too. */
    public static void onMerchantQuickAction(MainActivity a, String action, View v) {
        new ActivityActionRunnable2(a, action, 13).run();
    }

    public static void openMerchantTool(MainActivity a, String key) {
        switch (key) {
            case "history": {
                LinearLayout box = merchantScreen(a, "سجل زبون", null);
                EditText code = merchantField(a, box, "رمز دهب للزبون", InputType.TYPE_CLASS_TEXT);
                Button show = merchantButton(a, box, "عرض", null);
                show.setOnClickListener(new ButtonClick(a, code, 2));
                return;
            }
            case "range": {
                long today = Math.floorDiv(System.currentTimeMillis() + 10800000L, 86400000L) * 86400000L - 10800000L;
                EditText code = new EditText(a);
                EditText min = new EditText(a);
                EditText max = new EditText(a);
                Button from = new Button(a);
                Button to = new Button(a);
                new MultiTaskRunnable2(a, code, min, max, new long[] {today - 6 * 86400000L, today}, from, new int[1], to).run();
                return;
            }
            case "log": new TransactionLog(new I1_2(a.profile.optString("businessId"), 0, a), "").showDialog(); return;
            case "stats": merchantScreen(a, "أداء المنشأة", null).addView(new DashboardStats(new ActivityBridge(a)).createView()); return;
            case "loyal": {
                MerchantLoyalty loyalty = new MerchantLoyalty(new ActivityBridge(a));
                loyalty.container = UiHelper.createVerticalLayout(a);
                merchantScreen(a, "زبائني الدائمون", null).addView(loyalty.container);
                loyalty.reload();
                return;
            }
            case "topup": showMerchantTopup(a); return;
            case "team": new MainActivityClickListener(a, 2).onClick(null); return;
            case "console": openOwnerConsolePage(a); return;
            case "thread": showApplicationThread(a); return;
            case "referral": {
                LinearLayout box = merchantScreen(a, "دعوة منشأة", null);
                LinearLayout section = UiHelper.createVerticalLayout(a);
                box.addView(section);
                new ActivityActionRunnable3(a, section, 0).run();
                return;
            }
            default:
                UiHelper.showSnackbar(a, "هذه الأداة غير متاحة بعد.", false);
        }
    }

    /** Picks from a list dialog whose items are the actions to run. */
    public static void runChosenListItem(ArrayList items, DialogInterface d, int which) {
        d.dismiss();
        if (which >= 0 && which < items.size() && items.get(which) instanceof Runnable) ((Runnable) items.get(which)).run();
    }

    // The period report: customer code and invoice bounds, a from/to range and a category.
    public static final String[] MERCHANT_RANGE_KINDS = {"all", "purchase", "redemption"};
    public static final String[] MERCHANT_RANGE_LABELS = {"كل العمليات", "المشتريات", "الاستبدالات"};

    public static void showMerchantRangeReport(MainActivity a, EditText codeField, EditText minField, EditText maxField, long[] range, Button fromButton, int[] kindIndex, Button toButton) {
        LinearLayout body = UiHelper.createVerticalLayout(a);
        codeField.setHint("رمز زبون (اختياري)");
        minField.setHint("أدنى قيمة فاتورة");
        maxField.setHint("أعلى قيمة فاتورة");
        minField.setInputType(InputType.TYPE_CLASS_NUMBER);
        maxField.setInputType(InputType.TYPE_CLASS_NUMBER);
        for (View view : new View[] {codeField, minField, maxField, fromButton, toButton}) body.addView(view);
        fromButton.setTag(0);
        toButton.setTag(1);
        merchantRangeLabel(range, fromButton);
        merchantRangeLabel(range, toButton);
        Button kind = merchantButton(a, body, MERCHANT_RANGE_LABELS[kindIndex[0]], null);
        Button submit = merchantButton(a, body, "عرض التقرير", null);
        LinearLayout box = merchantScreen(a, "تقرير فترة", "اختاروا الفترة والفئة.");
        box.addView(body);
        kind.setOnClickListener(v -> {
            kindIndex[0] = (kindIndex[0] + 1) % MERCHANT_RANGE_KINDS.length;
            kind.setText(MERCHANT_RANGE_LABELS[kindIndex[0]]);
        });
        for (Button b : new Button[] {fromButton, toButton, submit}) {
            b.setOnClickListener(new ActionClickListener3(a, codeField, minField, maxField, range, kindIndex, fromButton, toButton, submit, 1));
        }
    }

    public static void merchantRangeLabel(long[] range, Button button) {
        SimpleDateFormat format = new SimpleDateFormat("d/M/yyyy", Locale.US);
        format.setTimeZone(TransactionLogZone.GMT3);
        int index = (Integer) button.getTag();
        button.setText((index == 0 ? "من: " : "إلى: ") + format.format(new Date(range[index])));
    }

    /** Keeps the Damascus day zone in one place for the merchant screens. */
    public static final class TransactionLogZone {
        static final TimeZone GMT3 = TimeZone.getTimeZone("GMT+03:00");
    }

    public static void onRangeButtonClick(MainActivity a, EditText codeField, EditText minField, EditText maxField, long[] range, int[] kindIndex, Button fromButton, Button toButton, Button submitButton, View v) {
        if (v == fromButton || v == toButton) {
            new ViewClickHandler(a, range, v, 2).onClick(v);
            return;
        }
        long min = merchantNumber(minField), max = merchantNumber(maxField);
        long[] values = {Math.min(range[0], range[1]), Math.max(range[0], range[1]) + 86400000L, min, max <= 0 ? Long.MAX_VALUE : max};
        submitButton.setEnabled(false);
        TimeRangeTask report = new TimeRangeTask(a, codeField.getText().toString().trim(), MERCHANT_RANGE_KINDS[kindIndex[0]], values, 0);
        a.executor.execute(() -> {
            report.run();
            a.runOnUiThread(() -> submitButton.setEnabled(true));
        });
    }

    public static long merchantNumber(EditText field) {
        try {
            return Long.parseLong(UiHelper.toWesternDigits(field.getText().toString().trim()));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public static void pickRangeDate(MainActivity a, long[] range, Button button, View v) {
        Calendar c = Calendar.getInstance(TransactionLogZone.GMT3);
        c.setTimeInMillis(range[(Integer) button.getTag()]);
        new DatePickerDialog(a, new DatePickerListener(range, button, 0),
                c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)).show();
    }

    /** Stores the picked day (its midnight in Damascus) in the slot the button stands for. */
    public static void onRangeDatePicked(long[] range, Button button, DatePicker picker, int year, int month, int day) {
        Calendar c = Calendar.getInstance(TransactionLogZone.GMT3);
        c.clear();
        c.set(year, month, day);
        range[(Integer) button.getTag()] = c.getTimeInMillis();
        merchantRangeLabel(range, button);
    }

    /** Background step of the period report: totals of the matching operations. */
    public static void loadMerchantRangeReport(MainActivity a, String customerCode, String kind, long[] bounds) {
        try {
            JSONObject r = a.callableResult(a.callFunction("merchantTransactions", merchantJson("fromMillis", bounds[0],
                    "toMillis", bounds[1], "limit", 1000, "kind", kind, "includeTopups", false)));
            JSONArray rows = r.optJSONArray("transactions");
            long[] totals = new long[3];
            for (int i = 0; rows != null && i < rows.length(); i++) {
                JSONObject t = rows.getJSONObject(i);
                double amount = t.optDouble("amount", 0);
                if (!"confirmed".equals(t.optString("state")) || (!customerCode.isEmpty() && !t.optString("customerCode").equalsIgnoreCase(customerCode))
                        || (amount > 0 && (amount < bounds[2] || amount > bounds[3]))) continue;
                totals[0]++;
                totals[1] += (long) amount;
                totals[2] += t.optLong("points");
            }
            SimpleDateFormat format = new SimpleDateFormat("d/M/yyyy", Locale.US);
            format.setTimeZone(TransactionLogZone.GMT3);
            String fromText = format.format(new Date(bounds[0]));
            String toText = format.format(new Date(bounds[1] - 86400000L));
            a.runOnUiThread(new TimeRangeTask(a, fromText, toText, totals, 1)::run);
        } catch (Exception e) {
            a.runOnUiThread(() -> UiHelper.showSnackbar(a, a.friendlyError(e.getMessage()), true));
        }
    }

    public static void showRangeReportTotals(MainActivity a, String from, String to, long[] totals) {
        new AlertDialog.Builder(a).setTitle("من " + from + " إلى " + to)
                .setMessage(UiHelper.formatNumber(totals[0]) + " عملية\nقيمة الفواتير " + UiHelper.formatNumber(totals[1])
                        + " ل.س\nالنقاط " + UiHelper.formatNumber(totals[2]))
                .setPositiveButton("حسناً", null).show();
    }

    // ---- Owner console -------------------------------------------------------------------------

    /** The owner's team (staff and branch accounts) as last loaded. */
    public final ArrayList<BranchRule> ownerTeam = new ArrayList<>();
    public JSONObject ownerTeamData;

    /** The owner's tabs above the panel. */
    public static void addOwnerTabs(MainActivity a) {
        LinearLayout tabs = UiHelper.createHorizontalLayout(a);
        tabs.addView(UiHelper.createChip(a, "اللوحة", true, new MainTask(a, 23)));
        tabs.addView(UiHelper.createChip(a, "الفريق", false, new MainActivityRunner(a, 11)));
        tabs.addView(UiHelper.createChip(a, "المنشأة", false, new MainTask(a, 13)));
        a.content.addView(tabs, UiHelper.createMarginParams(a, 10, 0));
    }

    public static void onOwnerTeamClick(MainActivity a) {
        new MainActivityRunner(a, 4).run();
    }

    public static void onStaffPanelClick(MainActivity a, View v) {
        runTeamPanel(a);
    }

    /** Background load of the team for the console. */
    public static Object loadOwnerTeam(MainActivity a) {
        try {
            return a.ownerTeamData = a.callableResult(a.callFunction("ownerTeam", new JSONObject()));
        } catch (Exception e) {
            return a.friendlyError(e.getMessage());
        }
    }

    /** Turns the loaded team into rules: permissions, access hours and state of each account. */
    public static void loadBranchRules(MainActivity a, ArrayList rules) {
        rules.clear();
        JSONArray members = a.ownerTeamData == null ? null : a.ownerTeamData.optJSONArray("members");
        for (int i = 0; members != null && i < members.length(); i++) {
            rules.add(branchRuleOf(members.optJSONObject(i)));
        }
        Collections.sort(rules, new RecordComparator(0));
    }

    /** One team member's rule as the server sends it: permissions, access hours and state. */
    public static BranchRule branchRuleOf(JSONObject m) {
        BranchRule rule = new BranchRule();
        rule.id = m.optString("id");
        rule.label = m.optString("label");
        rule.kind = m.optString("kind", "staff");
        rule.email = m.optString("email");
        rule.active = m.optBoolean("active", true);
        JSONObject p = m.optJSONObject("permissions");
        if (p != null) {
            rule.permissions.canAwardPoints = p.optBoolean("canAwardPoints");
            rule.permissions.canRedeemOffers = p.optBoolean("canRedeemOffers");
            rule.permissions.canViewBalance = p.optBoolean("canViewBalance");
            rule.permissions.canViewHistory = p.optBoolean("canViewHistory");
            rule.permissions.maxInvoiceAmount = p.optLong("maxInvoiceAmount");
            rule.permissions.dailyPointsCap = p.optLong("dailyPointsCap");
        }
        JSONObject s = m.optJSONObject("schedule");
        if (s != null) {
            rule.schedule.enabled = s.optBoolean("isEnabled");
            rule.schedule.startMinutes = s.optInt("startMinutes");
            rule.schedule.endMinutes = s.optInt("endMinutes");
            rule.schedule.weekdays.clear();
            JSONArray days = s.optJSONArray("weekdays");
            for (int d = 0; days != null && d < days.length(); d++) rule.schedule.weekdays.add(days.optInt(d));
        }
        return rule;
    }

    /** The team list: one row per account, and adding a member. */
    public static void runTeamPanel(MainActivity a) {
        LinearLayout box = merchantScreen(a, "الفريق والفروع", "صلاحيات كل حساب وحدوده وساعات عمله.");
        LinearLayout list = UiHelper.createVerticalLayout(a);
        box.addView(list);
        list.addView(UiHelper.createShimmer(a, 60, 14));
        box.addView(UiHelper.createButton(a, "إضافة عضو", null, 0), UiHelper.createMarginParams(a, 12, 0));
        box.getChildAt(box.getChildCount() - 1).setOnClickListener(v -> new ViewTask(v, 1).run());
        box.addView(UiHelper.createTextButton(a, "الفروع", new MainTask(a, 21)));
        a.executor.execute(() -> {
            Object result = new MainActivitySupplier(a, 8).call();
            a.runOnUiThread(() -> {
                list.removeAllViews();
                if (result instanceof String) {
                    list.addView(UiHelper.createEmptyState(a, "warning", "تعذّر التحميل", (String) result, "إعادة المحاولة", new MainActivityRunner(a, 4)));
                    return;
                }
                new BranchesLoadTask(a, a.ownerTeam).run();
                for (BranchRule rule : a.ownerTeam) {
                    LinearLayout row = UiHelper.createListItem(a, "branch".equals(rule.kind) ? "store" : "users", UiHelper.colorGold, rule.label,
                            rule.email, null, rule.active ? null : "موقوف", UiHelper.colorPink, null);
                    row.setOnClickListener(new ClickActionListener(a, 5, rule));
                    row.setOnLongClickListener(v -> {
                        new RecordTask(a, rule, 1).run();
                        return true;
                    });
                    list.addView(row);
                }
                if (a.ownerTeam.isEmpty()) list.addView(UiHelper.createSmallText(a, "لا يوجد أعضاء بعد."));
            });
        });
    }

    public static void showBranchesDialog(MainActivity a) {
        // Branches ranked by their sales totals (the team answer's "total"), largest first.
        ArrayList<SettingsHolder> branches = new ArrayList<>();
        JSONArray members = a.ownerTeamData == null ? null : a.ownerTeamData.optJSONArray("members");
        for (BranchRule rule : a.ownerTeam) {
            if (!"branch".equals(rule.kind)) continue;
            SettingsHolder branch = new SettingsHolder();
            branch.settings = rule;
            branch.stats = new Stats();
            for (int i = 0; members != null && i < members.length(); i++) {
                if (rule.id.equals(members.optJSONObject(i).optString("id"))) branch.stats.total = members.optJSONObject(i).optLong("total");
            }
            branches.add(branch);
        }
        Collections.sort(branches, new RecordComparator(2));
        ArrayList<String> names = new ArrayList<>();
        for (SettingsHolder b : branches) {
            names.add(b.settings.label + " · " + UiHelper.formatNumber(b.stats.total) + " ل.س" + (b.settings.active ? "" : " (موقوف)"));
        }
        new AlertDialog.Builder(a).setTitle("الفروع").setItems(names.toArray(new String[0]), null)
                .setMessage(names.isEmpty() ? "لا توجد فروع بعد." : null).setPositiveButton("حسناً", null).show();
    }

    public static void showOwnerMemberMenu(MainActivity a, BranchRule member, View v) {
        new AlertDialog.Builder(a).setTitle(member.label)
                .setItems(new String[] {"تعديل الصلاحيات والساعات", "التفاصيل", member.active ? "إيقاف الحساب" : "تفعيل الحساب", "حذف"},
                        new DialogClickListener7(a, member, 0)).show();
    }

    public static void onOwnerMemberChoice(MainActivity a, BranchRule member, DialogInterface d, int which) {
        switch (which) {
            case 0: new RecordTask(a, member, 0).run(); return;
            case 1: new ActivityTaskRunner(a, new String[] {member.id}, 1).run(); return;
            case 2:
                member.active = !member.active;
                a.executor.execute(new MultiTaskRunnable(a, member, member.permissions, member.schedule, new boolean[] {member.active}, 4));
                return;
            default:
                new AlertDialog.Builder(a).setMessage("حذف «" + member.label + "» من الفريق؟").setNegativeButton("إلغاء", null)
                        .setPositiveButton("حذف", (x, y) -> merchantCall(a, "ownerRemoveMember", merchantJson("id", member.id), r -> new MainActivityRunner(a, 4).run())).show();
        }
    }

    public static void showOwnerMemberDetailsById(MainActivity a, String[] args) {
        for (BranchRule rule : a.ownerTeam) if (rule.id.equals(args[0])) showOwnerMemberDetails(a, rule);
    }

    public static String merchantTime(int minutes) {
        return String.format(Locale.US, "%02d:%02d", minutes / 60, minutes % 60);
    }

    public static void showOwnerMemberDetails(MainActivity a, BranchRule rule) {
        Permissions p = rule.permissions;
        SendSchedule s = rule.schedule;
        String text = ("branch".equals(rule.kind) ? "فرع" : "موظف") + " · " + rule.email
                + "\nمنح النقاط: " + (p.canAwardPoints ? "نعم" : "لا") + " · الاستبدال: " + (p.canRedeemOffers ? "نعم" : "لا")
                + "\nحد الفاتورة: " + UiHelper.formatNumber(p.maxInvoiceAmount) + " ل.س · سقف النقاط اليومي: " + UiHelper.formatNumber(p.dailyPointsCap)
                + "\nساعات العمل: " + (s.enabled ? merchantTime(s.startMinutes) + "–" + merchantTime(s.endMinutes) + " · " + s.weekdays.size() + " أيام" : "مفتوحة");
        new AlertDialog.Builder(a).setTitle(rule.label).setMessage(text).setPositiveButton("حسناً", null).show();
    }

    public static final String[] MERCHANT_WEEKDAYS = {"أحد", "اثنين", "ثلاثاء", "أربعاء", "خميس", "جمعة", "سبت"};

    /** Edits a copy of the member's permissions, limits and access hours; saving applies them. */
    public static void showOwnerMemberEditor(MainActivity a, BranchRule rule) {
        Permissions perms = new Permissions();
        perms.canAwardPoints = rule.permissions.canAwardPoints;
        perms.canRedeemOffers = rule.permissions.canRedeemOffers;
        perms.canViewBalance = rule.permissions.canViewBalance;
        perms.canViewHistory = rule.permissions.canViewHistory;
        perms.maxInvoiceAmount = rule.permissions.maxInvoiceAmount;
        perms.dailyPointsCap = rule.permissions.dailyPointsCap;
        SendSchedule schedule = new SendSchedule();
        schedule.enabled = rule.schedule.enabled;
        schedule.weekdays = new HashSet<>(rule.schedule.weekdays);
        schedule.startMinutes = rule.schedule.startMinutes;
        schedule.endMinutes = rule.schedule.endMinutes;
        boolean[] active = {rule.active};
        LinearLayout body = UiHelper.createVerticalLayout(a);
        int pad = UiHelper.dp(a, 16);
        body.setPadding(pad, pad, pad, pad);
        EditText label = merchantField(a, body, "الاسم", InputType.TYPE_CLASS_TEXT);
        EditText invoice = merchantField(a, body, "حد الفاتورة (ل.س، ٠ بلا حد)", InputType.TYPE_CLASS_NUMBER);
        EditText cap = merchantField(a, body, "سقف النقاط اليومي (٠ بلا حد)", InputType.TYPE_CLASS_NUMBER);
        String[] permLabels = {"منح النقاط", "استبدال العروض", "عرض الرصيد", "عرض السجل"};
        boolean[] permValues = {perms.canAwardPoints, perms.canRedeemOffers, perms.canViewBalance, perms.canViewHistory};
        for (int i = 0; i < permLabels.length; i++) {
            CheckBox box = new CheckBox(a);
            box.setText(permLabels[i]);
            box.setChecked(permValues[i]);
            int mode = i;
            box.setOnCheckedChangeListener((b, checked) -> new BooleanSetterCallback(perms, mode).onResult(checked));
            body.addView(box);
        }
        CheckBox hours = new CheckBox(a);
        hours.setText("تقييد ساعات العمل");
        hours.setChecked(schedule.enabled);
        hours.setOnCheckedChangeListener((b, checked) -> schedule.enabled = checked);
        body.addView(hours);
        LinearLayout days = UiHelper.createHorizontalLayout(a);
        for (int d = 1; d <= 7; d++) {
            Button day = new Button(a);
            day.setText(MERCHANT_WEEKDAYS[d - 1]);
            day.setAlpha(schedule.weekdays.contains(d) ? 1f : 0.4f);
            day.setOnClickListener(new ButtonClickListener(d, day, a, schedule));
            days.addView(day);
        }
        body.addView(UiHelper.createHorizontalScroll(a, days));
        for (int preset = 0; preset < 2; preset++) {
            Button quick = merchantButton(a, body, preset == 0 ? "طوال الأسبوع" : "أيام الدوام ٩–٥", null);
            quick.setTag(schedule);
            quick.setOnClickListener(new ButtonActionListener(preset, quick, a, new AccessEditorState()));
        }
        Button start = merchantButton(a, body, "من " + merchantTime(schedule.startMinutes), null);
        Button end = merchantButton(a, body, "إلى " + merchantTime(schedule.endMinutes), null);
        start.setOnClickListener(v -> new TimePickerDialog(a, new TimeSetListener(schedule, start, 0), schedule.startMinutes / 60, schedule.startMinutes % 60, true).show());
        end.setOnClickListener(v -> new TimePickerDialog(a, new TimeSetListener(schedule, end, 1), schedule.endMinutes / 60, schedule.endMinutes % 60, true).show());
        EditText note = new EditText(a);
        EditText code = new EditText(a);
        EditText email = new EditText(a);
        ScrollView scroll = new ScrollView(a);
        scroll.addView(body);
        AlertDialog dialog = new AlertDialog.Builder(a).setView(scroll).setPositiveButton("حفظ", null).setNegativeButton("إلغاء", null).create();
        dialog.setOnShowListener(new DialogShowListener(dialog, label, invoice, cap, note, code, email, a, schedule, perms, rule.label, rule.active));
        a.ownerDialogRule = rule;
        a.ownerDialogActive = active;
        dialog.show();
    }

    // The rule and active flag of the member dialog that is open, for its save button.
    public BranchRule ownerDialogRule;
    public boolean[] ownerDialogActive;

    /** Once the member dialog shows: its fields filled, and a save button that validates before closing. */
    public static void onOwnerMemberDialogShow(MainActivity a, AlertDialog dialog, EditText labelField, EditText invoiceField, EditText capField, boolean active, String label,
            EditText noteField, EditText codeField, EditText emailField, Permissions perms, SendSchedule schedule, DialogInterface shown) {
        dialog.setTitle(active ? label : label + " (موقوف)");
        labelField.setText(label);
        invoiceField.setText(String.valueOf(perms.maxInvoiceAmount));
        capField.setText(String.valueOf(perms.dailyPointsCap));
        BranchRule rule = a.ownerDialogRule;
        noteField.setText(rule.note);
        codeField.setText(rule.code);
        emailField.setText(rule.email);
        // The caps are read into the permissions as they are typed.
        invoiceField.addTextChangedListener(new LongFieldWatcher(a, perms, 1));
        capField.addTextChangedListener(new LongFieldWatcher(a, perms, 0));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            if (labelField.getText().toString().trim().length() < 2) {
                labelField.setError("اكتبوا اسماً من حرفين على الأقل");
                return;
            }
            // The member is renamed from the field (the save button, closing with the dialog, carries the name).
            new ClickRouter(a, labelField, rule, v, 4).onClick(v);
            new DialogChoiceListener(a, rule, perms, schedule, a.ownerDialogActive, 1).onClick(dialog, AlertDialog.BUTTON_POSITIVE);
        });
    }

    public static void onOwnerMemberSaveClick(MainActivity a, BranchRule rule, Permissions perms, SendSchedule schedule, boolean[] active,
            DialogInterface d, int which) {
        if (which != AlertDialog.BUTTON_POSITIVE) return;
        d.dismiss();
        a.executor.execute(new MultiTaskRunnable(a, rule, perms, schedule, active, 4));
    }

    /** Background: saves the member's limits, permissions and hours, then applies them on the UI thread. */
    public static void saveOwnerMember(MainActivity a, BranchRule rule, Permissions perms, SendSchedule schedule, boolean[] active) {
        try {
            a.callableResult(a.callFunction("ownerSaveMember", merchantJson("id", rule.id, "label", rule.label, "active", active[0],
                    "permissions", perms.toJson(), "schedule", schedule.toJson())));
            a.runOnUiThread(new ActionTask(a, rule, perms, schedule, active, 2)::run);
        } catch (Exception e) {
            a.runOnUiThread(() -> UiHelper.showSnackbar(a, a.friendlyError(e.getMessage()), true));
        }
    }

    public static void applySavedOwnerMember(MainActivity a, BranchRule rule, Permissions perms, SendSchedule schedule, boolean[] active) {
        rule.permissions = perms;
        rule.schedule = schedule;
        rule.active = active[0];
        UiHelper.showSnackbar(a, "حُفظت التغييرات ✓", false);
        new MainActivityRunner(a, 4).run();
    }

    public static void setCanAwardPoints(Permissions perms, boolean value) {
        perms.canAwardPoints = value;
    }

    public static void setCanRedeemOffers(Permissions perms, boolean value) {
        perms.canRedeemOffers = value;
    }

    public static void setCanViewBalance(Permissions perms, boolean value) {
        perms.canViewBalance = value;
    }

    public static void setCanViewHistory(Permissions perms, boolean value) {
        perms.canViewHistory = value;
    }

    /** Toggles one weekday of the access hours. */
    public static void toggleAccessWeekday(MainActivity a, SendSchedule schedule, int weekdayIndex, Button button, View v) {
        if (!schedule.weekdays.remove(weekdayIndex)) schedule.weekdays.add(weekdayIndex);
        button.setAlpha(schedule.weekdays.contains(weekdayIndex) ? 1f : 0.4f);
    }

    public static void onAccessStartTimeSet(SendSchedule schedule, Button button, TimePicker picker, int hour, int minute) {
        schedule.startMinutes = hour * 60 + minute;
        button.setText("من " + merchantTime(schedule.startMinutes));
    }

    public static void onAccessEndTimeSet(SendSchedule schedule, Button button, TimePicker picker, int hour, int minute) {
        schedule.endMinutes = hour * 60 + minute;
        button.setText("إلى " + merchantTime(schedule.endMinutes));
    }

    public static void addOwnerMemberClicked(View v) {
        MainActivity a = (MainActivity) v.getContext();
        new SessionCore(2, a, null, merchantIsOwner(a)).run();
    }

    /** New member: name, sign-in email and password, staff or branch. */
    public static void showOwnerAddMemberDialog(MainActivity a, boolean enabled, AlertDialog accessDialog) {
        if (accessDialog != null) accessDialog.dismiss();
        if (!enabled) {
            UiHelper.showSnackbar(a, "إضافة الأعضاء غير متاحة لهذا الحساب.", true);
            return;
        }
        LinearLayout body = UiHelper.createVerticalLayout(a);
        int pad = UiHelper.dp(a, 16);
        body.setPadding(pad, pad, pad, pad);
        EditText name = merchantField(a, body, "الاسم", InputType.TYPE_CLASS_TEXT);
        EditText email = merchantField(a, body, "البريد الإلكتروني للدخول", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        EditText password = merchantField(a, body, "كلمة المرور", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        int[] role = {0};
        LinearLayout roles = UiHelper.createHorizontalLayout(a);
        Runnable[] draw = new Runnable[1];
        draw[0] = () -> {
            roles.removeAllViews();
            roles.addView(UiHelper.createChip(a, "موظف", role[0] == 0, () -> { role[0] = 0; draw[0].run(); }));
            roles.addView(UiHelper.createChip(a, "فرع", role[0] == 1, () -> { role[0] = 1; draw[0].run(); }));
        };
        draw[0].run();
        body.addView(roles);
        AlertDialog dialog = new AlertDialog.Builder(a).setTitle("إضافة عضو").setView(body).setPositiveButton("إضافة", null)
                .setNegativeButton("إلغاء", null).show();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new DialogClickListener2(a, name, name, email, password, role, dialog, 1));
    }

    public static void onOwnerAddMemberClick(MainActivity a, EditText input, EditText name, EditText email, EditText password, int[] role,
            AlertDialog dialog, View v) {
        JSONObject data = merchantJson("name", name.getText().toString().trim(), "email", email.getText().toString().trim(),
                "password", password.getText().toString(), "kind", role[0] == 1 ? "branch" : "staff");
        v.setEnabled(false);
        a.executor.execute(() -> {
            try {
                // A new member starts with the default permissions and caps.
                data.put("permissions", Permissions.createDefault().toJson());
                a.callableResult(a.callFunction("ownerAddMember", data));
                a.runOnUiThread(() -> {
                    dialog.dismiss();
                    UiHelper.showSnackbar(a, "أُضيف العضو ✓", false);
                    new MainActivityRunner(a, 4).run();
                });
            } catch (Exception e) {
                a.runOnUiThread(() -> {
                    v.setEnabled(true);
                    input.setError(a.friendlyError(e.getMessage()));
                });
            }
        });
    }

    /** Renames the member from the dialog's input. */
    public static void renameOwnerMemberFromField(MainActivity a, EditText input, BranchRule rule, Button button, View v) {
        String label = input.getText().toString().trim();
        if (label.length() < 2) return;
        rule.label = label;
        button.setText(label);
    }

    /** Access presets: every day all day, or the working week 09:00–17:00; the button carries the schedule. */
    public static void applyAllWeekAccess(MainActivity a, AccessEditorState state, Button button, View v) {
        SendSchedule s = (SendSchedule) button.getTag();
        s.weekdays.clear();
        Collections.addAll(s.weekdays, 1, 2, 3, 4, 5, 6, 7);
        s.startMinutes = 0;
        s.endMinutes = 0;
        button.setText("طوال الأسبوع ✓");
    }

    public static void applyWorkWeekAccess(MainActivity a, AccessEditorState state, Button button, View v) {
        SendSchedule s = (SendSchedule) button.getTag();
        s.weekdays.clear();
        Collections.addAll(s.weekdays, 1, 2, 3, 4, 5);
        s.startMinutes = 9 * 60;
        s.endMinutes = 17 * 60;
        button.setText("أيام الدوام ✓");
    }

    /** The owner console: plans (offers), double points, offer limit, media, referral, store. */
    public static void openOwnerConsolePage(MainActivity a) {
        LinearLayout box = merchantScreen(a, "إعدادات المنشأة", null);
        JSONObject biz = a.merchantPanelData == null ? new JSONObject() : a.merchantPanelData.optJSONObject("business");
        box.addView(UiHelper.createHeader(a, "العروض", "عروض الاستبدال لدى منشأتكم.", "إضافة", () -> showMerchantOfferForm(a)));
        JSONArray offers = biz.optJSONArray("offers");
        for (int i = 0; offers != null && i < offers.length(); i++) {
            JSONObject o = offers.optJSONObject(i);
            // The kind (a campaign's; plain offers are "offer") and the valid-until date are shown as saved.
            String kind = "offer".equals(o.optString("kind")) ? "" : o.optString("kind");
            String until = o.optString("until").isEmpty() ? "" : "صالح حتى " + o.optString("until");
            LinearLayout row = UiHelper.createListItem(a, "gift", UiHelper.colorGold, o.optString("title"),
                    kind.isEmpty() || until.isEmpty() ? kind + until : kind + " · " + until,
                    UiHelper.formatNumber(o.optLong("points")) + " نقطة", null, 0, null);
            row.setOnClickListener(v -> new ActivityTaskRunner(a, new String[] {o.optString("id"), o.optString("title")}, 0).run());
            box.addView(row);
        }
        Button doubleButton = merchantButton(a, box, "نقاط مضاعفة", null);
        doubleButton.setOnClickListener(v -> new MultiTaskRunnable(a, null, "نقاط مضاعفة لزبائنكم",
                new String[] {"إيقاف", "يوم واحد", "٣ أيام", "أسبوع"}, "").run());
        Button limit = merchantButton(a, box, "حد نقاط الفاتورة: " + (biz.optInt("offerLimit") > 0 ? biz.optInt("offerLimit") : "بلا حد"), null);
        int[] limits = {0, 100, 250, 500, 1000};
        String[] limitLabels = {"بلا حد", "١٠٠", "٢٥٠", "٥٠٠", "١٠٠٠"};
        limit.setOnClickListener(v -> new AlertDialog.Builder(a).setTitle("حد نقاط الفاتورة")
                .setItems(limitLabels, new OfferLimitListener(a, limits, biz.optString("id"))).show());
        box.addView(UiHelper.createTextButton(a, "حملة عرض جديدة", () -> showMerchantCampaignForm(a)));
        box.addView(UiHelper.createHeader(a, "صور المنشأة", null, "إضافة صورة", new MainTask(a, 8)));
        LinearLayout media = UiHelper.createVerticalLayout(a);
        media.setTag("merchantMedia");
        box.addView(media);
        renderMerchantMediaList(a, "");
        box.addView(UiHelper.createHeader(a, "دعوة منشأة", null, null, null));
        LinearLayout referral = UiHelper.createVerticalLayout(a);
        box.addView(referral);
        new ActivityActionRunnable3(a, referral, 1).run();
    }

    public static void confirmOfferDelete(MainActivity a, String[] args) {
        new AlertDialog.Builder(a).setMessage("حذف العرض «" + args[1] + "»؟").setNegativeButton("إلغاء", null)
                .setPositiveButton("حذف", (d, w) -> merchantCall(a, "merchantDeleteOffer", merchantJson("id", args[0]),
                        r -> merchantOffersReload(a, "حُذف العرض."))).show();
    }

    /** A new offer: name, points, note, valid-until date and kind. */
    public static void showMerchantOfferForm(MainActivity a) {
        LinearLayout body = UiHelper.createVerticalLayout(a);
        int pad = UiHelper.dp(a, 16);
        body.setPadding(pad, pad, pad, pad);
        EditText name = merchantField(a, body, "اسم العرض", InputType.TYPE_CLASS_TEXT);
        EditText amount = merchantField(a, body, "النقاط المطلوبة", InputType.TYPE_CLASS_NUMBER);
        EditText note = merchantField(a, body, "ملاحظة للزبون", InputType.TYPE_CLASS_TEXT);
        EditText date = merchantField(a, body, "صالح حتى (yyyy-MM-dd، اختياري)", InputType.TYPE_CLASS_TEXT);
        AlertDialog dialog = new AlertDialog.Builder(a).setTitle("عرض جديد").setView(body).setPositiveButton("حفظ", null)
                .setNegativeButton("إلغاء", null).show();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new SubmitClickListener(dialog, name, note, note, amount, note, date, a,
                new AccessEditorState(), new MemberGroup(), "offer", false));
    }

    public static void submitMerchantOfferForm(MainActivity a, EditText name, EditText phone, EditText address, boolean repeatIfDue, String type,
            EditText amount, EditText note, EditText date, MemberGroup formatter, AccessEditorState saver, AlertDialog dialog, View v) {
        String title = name.getText().toString().trim();
        long points = merchantNumber(amount);
        if (title.length() < 2 || points <= 0) {
            name.setError("اكتبوا اسم العرض وعدد نقاطه");
            return;
        }
        merchantCall(a, "merchantSaveOffer", merchantJson("title", title, "points", points, "note", note.getText().toString().trim(),
                "until", date.getText().toString().trim(), "kind", type, "repeat", repeatIfDue), r -> {
            dialog.dismiss();
            merchantOffersReload(a, "حُفظ العرض ✓");
        });
    }

    // ---- Business lifecycle --------------------------------------------------------------------

    /** The unsent reply of the business application thread, kept while the screen is rebuilt. */
    public String appThreadDraft = "";
    public LinearLayout appThreadBox;

    public static void confirmCancelBusinessRegistration(MainActivity a) {
        new AlertDialog.Builder(a).setTitle("إلغاء طلب التسجيل").setMessage("يُلغى طلب تسجيل منشأتكم نهائياً. هل تريدون المتابعة؟")
                .setNegativeButton("تراجع", null).setPositiveButton("إلغاء الطلب", (d, w) -> new AdminRewardsLoadTask(a, 1).run()).show();
    }

    public static void forwardConfirmCancelBusinessRegistration(MainActivity a) {
        confirmCancelBusinessRegistration(a);
    }

    public static void onCancelBusinessRegistrationConfirmed(MainActivity a) {
        new MainTask(a, 28).run();
    }

    /** Cancels the registration and shows the account as it now is. */
    public static void cancelBusinessRegistrationAction(MainActivity a) {
        merchantCall(a, "cancelBusinessRegistration", null, r -> {
            a.profile = r.optJSONObject("profile");
            a.prefs().edit().putString("profile", String.valueOf(a.profile)).apply();
            UiHelper.showSnackbar(a, "أُلغي طلب التسجيل.", false);
            a.showDashboard();
        });
    }

    /** The thread with the Dahab team about the business application: messages and a reply box. */
    public static void showApplicationThread(MainActivity a) {
        LinearLayout box = merchantScreen(a, "محادثة طلب المنشأة", "رسائل فريق دهب حول طلبكم وردودكم عليها.");
        a.appThreadBox = UiHelper.createVerticalLayout(a);
        box.addView(a.appThreadBox);
        EditText input = merchantField(a, box, "اكتبوا ردكم…", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        input.setText(a.appThreadDraft);
        input.setTag("appThreadInput");
        input.addTextChangedListener(new DraftTextWatcher(a, 1));
        Button send = merchantButton(a, box, "إرسال", null);
        send.setOnClickListener(new ButtonClick(a, input, 1));
        loadApplicationThread(a);
    }

    public static void loadApplicationThread(MainActivity a) {
        a.executor.execute(() -> {
            try {
                JSONObject r = a.callableResult(a.callFunction("businessApplicationThread", new JSONObject()));
                a.runOnUiThread(new NetworkTask(a, r.optBoolean("canReply"), r.optString("status"), r.optString("businessName"),
                        r.optJSONArray("messages"), false));
            } catch (Exception e) {
                a.runOnUiThread(() -> renderApplicationThread(a, false, "", a.friendlyError(e.getMessage()), new JSONArray(), true));
            }
        });
    }

    /** Draws the thread; failed marks a failed load whose message is in nameOrError. */
    public static void renderApplicationThread(MainActivity a, boolean canReply, String status, String nameOrError, JSONArray messages, boolean failed) {
        LinearLayout box = a.appThreadBox;
        if (box == null) return;
        box.removeAllViews();
        if (failed) {
            box.addView(UiHelper.createEmptyState(a, "warning", "تعذّر التحميل", nameOrError, "إعادة المحاولة", new MainTask(a, 10)));
            return;
        }
        box.addView(UiHelper.createSmallText(a, "«" + nameOrError + "» · " + ("approved".equals(status) ? "مقبول" : "cancelled".equals(status) ? "ملغى" : "قيد المراجعة")));
        for (int i = 0; messages != null && i < messages.length(); i++) {
            JSONObject m = messages.optJSONObject(i);
            boolean mine = "merchant".equals(m.optString("from"));
            LinearLayout bubble = UiHelper.createTintedCard(a, mine ? UiHelper.colorGold : UiHelper.colorBlue);
            bubble.addView(UiHelper.createCaption(a, mine ? "أنتم" : "فريق دهب"));
            bubble.addView(UiHelper.createTextView(a, m.optString("text"), 15, UiHelper.colorTextPrimary, false));
            bubble.addView(UiHelper.createCaption(a, UiHelper.formatDateTime(m.optLong("atMillis"))));
            box.addView(bubble, UiHelper.createMarginParams(a, 6, 0));
        }
        View input = a.content.findViewWithTag("appThreadInput");
        if (input != null) input.setEnabled(canReply);
    }

    public static void onApplicationReplyClick(MainActivity a, EditText input, View v) {
        String text = input.getText().toString().trim();
        if (text.isEmpty()) {
            input.setError("اكتبوا نص الرد");
            return;
        }
        v.setEnabled(false);
        a.executor.execute(() -> {
            new StringPairTask2(a, text, "", 2).run();
            a.runOnUiThread(() -> v.setEnabled(true));
        });
    }

    /** Background: sends the reply, then clears the draft and reloads the thread. */
    public static void sendApplicationReply(MainActivity a, String text, String unused) {
        try {
            a.callableResult(a.callFunction("businessApplicationReply", merchantJson("text", text)));
            a.runOnUiThread(() -> {
                a.appThreadDraft = "";
                EditText input = a.content.findViewWithTag("appThreadInput");
                if (input != null) input.setText("");
                loadApplicationThread(a);
            });
        } catch (Exception e) {
            a.runOnUiThread(() -> UiHelper.showSnackbar(a, a.friendlyError(e.getMessage()), true));
        }
    }

    public static void onMerchantUnreadBannerTap(MainActivity a, String key, View v) {
        openMerchantTool(a, key);
    }

    public static void openStoreRatingPage(MainActivity a) {
        try {
            a.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + a.getPackageName())));
        } catch (Exception e) {
            UiHelper.showSnackbar(a, "متجر التطبيقات غير متاح على هذا الجهاز.", true);
        }
    }

    /** Media: the picker; its result comes back through uploadMerchantMedia with the picked Uri. */
    public static void openMerchantMediaPicker(MainActivity a) {
        new ActivityActionRunnable2(a, "pick", 4).run();
    }

    public static void onMediaActionSelected(MainActivity a, String action) {
        if ("removeAll".equals(action)) {
            removeAllMerchantMedia(a);
            return;
        }
        try {
            a.startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), REQUEST_MERCHANT_MEDIA);
        } catch (Exception e) {
            UiHelper.showSnackbar(a, "لا يوجد تطبيق لاختيار الصور.", true);
        }
    }

    /** Background step (ActivityActionRunnable2 3): the picked image, scaled and encoded, is uploaded. */
    public static void uploadMerchantMedia(MainActivity a, String uri) {
        try {
            String image = ImageLoader.encodeImageToBase64(a, Uri.parse(uri), 1280, 85);
            merchantCall(a, "merchantMediaUpload", merchantJson("image", image), r -> merchantMediaReload(a, "أُضيفت الصورة ✓"));
        } catch (Exception e) {
            a.runOnUiThread(() -> UiHelper.showSnackbar(a, "تعذّر قراءة الصورة المختارة.", true));
        }
    }

    public static void removeAllMerchantMedia(MainActivity a) {
        merchantCall(a, "merchantMediaRemove", merchantJson("all", true), r -> merchantMediaReload(a, "حُذفت كل الصور."));
    }

    /** A saved offer: the console's offer list is drawn from the panel figures, so they are loaded again before the console is redrawn. */
    public static void merchantOffersReload(MainActivity a, String done) {
        merchantCall(a, "merchantPanel", null, d -> {
            a.merchantPanelData = d;
            new MainTask(a, 13).run();
            UiHelper.showSnackbar(a, done, false);
        });
    }

    /** The media list is drawn from the panel figures, so they are loaded again before it is redrawn. */
    public static void merchantMediaReload(MainActivity a, String text) {
        merchantCall(a, "merchantPanel", null, d -> {
            a.merchantPanelData = d;
            new ActivityActionRunnable2(a, text, 23).run();
        });
    }

    /** Lists the business's pictures (from the last panel load) under a status line. */
    public static void renderMerchantMediaList(MainActivity a, String text) {
        LinearLayout box = a.content.findViewWithTag("merchantMedia");
        if (box == null) return;
        box.removeAllViews();
        if (!text.isEmpty()) box.addView(UiHelper.createSmallText(a, text));
        JSONObject biz = a.merchantPanelData == null ? null : a.merchantPanelData.optJSONObject("business");
        JSONArray media = biz == null ? null : biz.optJSONArray("media");
        for (int i = 0; media != null && i < media.length(); i++) {
            JSONObject m = media.optJSONObject(i);
            LinearLayout row = UiHelper.createListItem(a, "image", UiHelper.colorGold, "صورة " + (i + 1),
                    UiHelper.formatNumber(m.optLong("bytes") / 1024) + " ك.ب", null, null, 0, null);
            row.setOnClickListener(v -> merchantCall(a, "merchantMediaRemove", merchantJson("id", m.optString("id")),
                    r -> merchantMediaReload(a, "حُذفت الصورة.")));
            box.addView(row);
        }
        if (media != null && media.length() > 0) box.addView(UiHelper.createTextButton(a, "حذف كل الصور", new MainTask(a, 16)));
    }

    // ---- Merchant invites merchant ----

    /** Loads the invite figures, then builds the card. */
    public static void loadMerchantReferralCard(MainActivity a, LinearLayout layout) {
        a.executor.execute(() -> {
            try {
                JSONObject data = a.callableResult(a.callFunction("merchantReferral", new JSONObject()));
                a.runOnUiThread(new LayoutUpdateTask(a, layout, data, 0));
            } catch (Exception e) {
                a.runOnUiThread(new ActivityActionRunnable3(a, layout, 3));
            }
        });
    }

    public static void buildMerchantToMerchantCard(MainActivity a, LinearLayout layout, JSONObject data) {
        layout.removeAllViews();
        LinearLayout card = UiHelper.createCardLayout(a);
        card.addView(UiHelper.createRowHeader(a, "gift", "ادعوا منشأة إلى دهب", null));
        TextView figures = UiHelper.createSmallText(a, "");
        figures.setTag("merchantReferralFigures");
        card.addView(figures);
        card.addView(UiHelper.createTextView(a, data.optString("inviteCode"), 22, UiHelper.colorGold, true));
        card.addView(UiHelper.createTextButton(a, "مشاركة الرمز", new TaskRunnable(a, data.optString("inviteCode"), data, 16)));
        card.addView(UiHelper.createTextButton(a, "تحديث", new ActivityActionRunnable3(a, layout, 2)));
        layout.addView(card);
        new ActivityActionRunnable2(a, data.toString(), 11).run();
    }

    /** The card from the code already loaded with the panel, without another call. */
    public static void showMerchantReferralFromPanel(MainActivity a, LinearLayout layout) {
        JSONObject biz = a.merchantPanelData == null ? null : a.merchantPanelData.optJSONObject("business");
        if (biz == null) {
            new ActivityActionRunnable3(a, layout, 0).run();
            return;
        }
        new LayoutUpdateTask(a, layout, biz, 1).run();
    }

    public static void buildMerchantInviteCodeCard(MainActivity a, LinearLayout section, JSONObject business) {
        section.removeAllViews();
        LinearLayout card = UiHelper.createCardLayout(a);
        card.addView(UiHelper.createRowHeader(a, "gift", "رمز دعوة منشأتكم", null));
        card.addView(UiHelper.createTextView(a, business.optString("inviteCode"), 22, UiHelper.colorGold, true));
        card.addView(UiHelper.createTextButton(a, "مشاركة الرمز", new TaskRunnable(a, business.optString("inviteCode"), business, 16)));
        card.addView(UiHelper.createTextButton(a, "عدد المنشآت المدعوة", new ActivityActionRunnable3(a, section, 2)));
        section.addView(card);
    }

    public static void refreshMerchantReferral(MainActivity a, LinearLayout layout) {
        layout.removeAllViews();
        layout.addView(UiHelper.createShimmer(a, 120, 16));
        loadMerchantReferralCard(a, layout);
    }

    /** The card when the figures could not be loaded: a retry. */
    public static void showMerchantReferralError(MainActivity a, LinearLayout layout) {
        layout.removeAllViews();
        layout.addView(UiHelper.createEmptyState(a, "gift", "دعوة منشأة", "تعذّر تحميل رمز الدعوة.", "إعادة المحاولة",
                new ActivityActionRunnable3(a, layout, 2)));
    }

    /** Fills the referral card's figures from the loaded answer (its JSON text). */
    public static void fillMerchantReferralFigures(MainActivity a, String text) {
        TextView figures = a.content.findViewWithTag("merchantReferralFigures");
        if (figures == null) return;
        try {
            JSONObject data = new JSONObject(text);
            figures.setText("تكسبون " + UiHelper.formatNumber(data.optLong("rewardPoints"))
                    + " نقطة على رصيد التوزيع لكل منشأة تنضمّ برمزكم. انضمّ حتى الآن: " + UiHelper.formatNumber(data.optLong("invitedMerchants")));
        } catch (Exception e) {
            figures.setText("");
        }
    }

    /** The invite button of the performance dashboard (SessionTask 6): shares the business's code. */
    public static void shareMerchantInviteCode(MainActivity a) {
        JSONObject biz = a.merchantPanelData == null ? null : a.merchantPanelData.optJSONObject("business");
        if (biz == null || biz.optString("inviteCode").isEmpty()) {
            UiHelper.showSnackbar(a, "رمز الدعوة غير متاح بعد.", true);
            return;
        }
        new TaskRunnable(a, biz.optString("inviteCode"), biz, 16).run();
    }

    /** The review flow's request (AdminRewardsLoadTask 4) is done: open the store page to rate the app. */
    public static void onReviewRequestDone(MainActivity a, ReviewTask task) {
        if (task.exception() == null) {
            a.runOnUiThread(new MainTask(a, 17));
        }
    }

    /** A selection button (ViewClickListener 0): toggles the choice, shows its amount and runs the follow-up. */
    public static void updateMerchantSelection(MainActivity a, Button button, TextView label, Listener then,
            double[] amounts, boolean[] selected, View v) {
        selected[0] = !selected[0];
        button.setSelected(selected[0]);
        label.setText(selected[0] ? UiHelper.formatNumber(Math.round(amounts[0])) : "");
        if (then != null) {
            then.run();
        }
    }

    public static void sendInviteCodeShareIntent(MainActivity a, String code, JSONObject data) {
        String name = data.optString("name", "");
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT,
                "انضمّوا إلى دهب" + (name.isEmpty() ? "" : " بدعوة من «" + name + "»") + " وسجّلوا منشأتكم برمز الدعوة " + code);
        a.startActivity(Intent.createChooser(send, "مشاركة رمز الدعوة"));
    }

    // ---- Double points, offer limit, campaigns ----

    public static final int[] MERCHANT_DOUBLE_DAYS = {0, 1, 3, 7};

    /** Picks how long purchases earn double points (the first option stops it); dialog is a progress dialog to close. */
    public static void showDoublePointsDialog(MainActivity a, AlertDialog dialog, String title, String[] options, String message) {
        if (dialog != null) dialog.dismiss();
        new AlertDialog.Builder(a).setTitle(title).setMessage(message == null || message.isEmpty() ? null : message)
                .setItems(options, (d, which) -> merchantCall(a, "merchantSetDoublePoints",
                        merchantJson("days", MERCHANT_DOUBLE_DAYS[Math.min(which, MERCHANT_DOUBLE_DAYS.length - 1)]), r -> {
                            UiHelper.showSnackbar(a, r.optLong("doublePointsUntil") > 0 ? "فُعّلت النقاط المضاعفة حتى "
                                    + UiHelper.formatDate(r.optLong("doublePointsUntil")) : "أُوقفت النقاط المضاعفة.", false);
                            new MainTask(a, 25).run();
                        })).show();
    }

    public static void onOfferLimitChosen(MainActivity a, int[] allowedLimits, String businessId, DialogInterface d, int which) {
        d.dismiss();
        merchantCall(a, "merchantSetOfferLimit", merchantJson("limit", allowedLimits[which]), r -> {
            UiHelper.showSnackbar(a, r.optInt("offerLimit") > 0 ? "حد نقاط الفاتورة الآن " + UiHelper.formatNumber(r.optInt("offerLimit"))
                    : "أُلغي حد نقاط الفاتورة.", false);
            new MainTask(a, 25).run();
        });
    }

    public static void chooseOption(int[] values, int[] chosen, Button button, DialogInterface d, int which) {
        chosen[0] = values[which];
        button.setText(UiHelper.formatNumber(values[which]));
        d.dismiss();
    }

    /** Fills the spinner with the campaigns and lets the owner pick one in a dialog. */
    public static void showCampaignKindPicker(MainActivity a, JSONObject[] campaigns, String[] labels, Spinner spinner) {
        spinner.setAdapter(new ArrayAdapter<>(a, android.R.layout.simple_spinner_dropdown_item, labels));
        new AlertDialog.Builder(a).setTitle("اختاروا الحملة").setItems(labels, (d, which) -> spinner.setSelection(which)).show();
    }

    /** Background: saves an offer with its points budget; the saved offer lands in savedOffer[0]. */
    public static void saveCampaignOffer(MainActivity a, JSONObject[] savedOffer, String title, String kind, String points) {
        try {
            savedOffer[0] = a.callableResult(a.callFunction("merchantSaveOffer", merchantJson("title", title, "kind", kind,
                    "points", Long.parseLong(UiHelper.toWesternDigits(points)))));
            merchantOffersReload(a, "حُفظ العرض ✓");
        } catch (Exception e) {
            a.runOnUiThread(() -> UiHelper.showSnackbar(a, a.friendlyError(e.getMessage()), true));
        }
    }

    public static void showMerchantCampaignForm(MainActivity a) {
        LinearLayout body = UiHelper.createVerticalLayout(a);
        int pad = UiHelper.dp(a, 16);
        body.setPadding(pad, pad, pad, pad);
        EditText name = merchantField(a, body, "اسم الحملة", InputType.TYPE_CLASS_TEXT);
        EditText amount = merchantField(a, body, "النقاط المطلوبة", InputType.TYPE_CLASS_NUMBER);
        EditText note = merchantField(a, body, "وصف للزبائن", InputType.TYPE_CLASS_TEXT);
        String[] options = {"خصم", "هدية", "خدمة مجانية"};
        int[] selection = {0};
        Spinner kind = new Spinner(a);
        kind.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> p, View v, int position, long id) { selection[0] = position; }
            public void onNothingSelected(AdapterView<?> p) {}
        });
        body.addView(kind);
        EditText status = merchantField(a, body, "", InputType.TYPE_NULL);
        status.setKeyListener(null);
        AlertDialog dialog = new AlertDialog.Builder(a).setTitle("حملة عرض").setView(body).setPositiveButton("حفظ", null)
                .setNegativeButton("إلغاء", null).show();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new ActionClickListener3(a, name, amount, note, note, selection,
                status, options, dialog, 0));
        // The kinds fill the spinner, and the owner picks one in the campaign picker over the form.
        new ProfileIdentityJob(a, null, options, kind, 2).run();
    }

    /** The campaign form: name, points, note, and the kind picked from options. */
    public static void onCampaignFormSubmit(MainActivity a, EditText name, EditText amount, EditText note, EditText extra, int[] selection,
            EditText status, String[] options, AlertDialog dialog, View v) {
        String title = name.getText().toString().trim();
        String points = amount.getText().toString().trim();
        if (title.length() < 2 || merchantNumber(amount) <= 0) {
            status.setText("اكتبوا اسم العرض وعدد نقاطه.");
            return;
        }
        dialog.dismiss();
        a.executor.execute(new ActionTask(a, new JSONObject[1], title, options[selection[0]], points)::run);
    }

    /** A shopper claims a listed store as theirs: name and phone for the team to verify. */
    public static void onStoreClaimClick(MainActivity a, View v) {
        LinearLayout body = UiHelper.createVerticalLayout(a);
        int pad = UiHelper.dp(a, 16);
        body.setPadding(pad, pad, pad, pad);
        EditText store = merchantField(a, body, "اسم المتجر", InputType.TYPE_CLASS_TEXT);
        EditText phone = merchantField(a, body, "رقم هاتف للتواصل", InputType.TYPE_CLASS_PHONE);
        merchantDialog(a, "المطالبة بمتجر", body, "إرسال", (d, w) -> merchantCall(a, "storeClaim",
                merchantJson("businessName", store.getText().toString().trim(), "phone", phone.getText().toString().trim()),
                r -> UiHelper.showSnackbar(a, "وصل طلبكم، وسيتواصل معكم فريق دهب للتحقق.", false)));
    }

    // ==== Field reps and the field desk ====

    /** The field rep's own session (code and password sign-in); null when no rep is signed in. */
    public Session fieldRep;
    /** The signed-in rep's record (uid, code, name, desk) as the sign-in answered it. */
    public JSONObject fieldRepProfile;
    /** The rep dashboard's state; the business owner's linked-rep card uses it too. */
    public FieldRepController fieldRepPanel;
    // The data object each rep tab last drew: drawing it again means it is shown already, so it reloads.
    final Object[] fieldRepShown = new Object[3];
    // The home tab's last load error, shown with its retry while no workspace is loaded.
    public String fieldRepHomeError = "";

    public static FieldRepController fieldRepPanel(MainActivity a) {
        if (a.fieldRepPanel == null) a.fieldRepPanel = new FieldRepController(new ActivityBridge(a));
        return a.fieldRepPanel;
    }

    public static EditText dialogField(MainActivity a, LinearLayout box, String hint, int type) {
        EditText field = new EditText(a);
        field.setHint(hint);
        field.setInputType(type);
        box.addView(field);
        return field;
    }

    /** The rep sign-in: rep code and password. */
    public static void showFieldRepLogin(MainActivity a) {
        LinearLayout box = UiHelper.createVerticalLayout(a);
        int pad = UiHelper.dp(a, 20);
        box.setPadding(pad, pad / 2, pad, 0);
        EditText code = dialogField(a, box, "رمز المندوب", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        EditText password = dialogField(a, box, "كلمة المرور", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        new AlertDialog.Builder(a).setTitle("دخول المندوبين").setView(box)
                .setPositiveButton("دخول", new DialogClickListener(a, code, password, 1))
                .setNegativeButton("إلغاء", null).show();
    }

    public static void submitFieldRepSignIn(MainActivity a, EditText codeInput, EditText passwordInput, DialogInterface d, int which) {
        String code = codeInput.getText().toString().trim();
        String password = passwordInput.getText().toString();
        if (code.isEmpty() || password.isEmpty()) {
            UiHelper.showSnackbar(a, "أدخل رمز المندوب وكلمة المرور.", true);
            return;
        }
        a.executor.execute(() -> {
            String error = null;
            JSONObject result = null;
            try {
                result = a.callableResult(a.callFunctionPublic("fieldRepSignIn",
                        new JSONObject().put("code", code).put("password", password)));
            } catch (Exception e) {
                error = a.friendlyError(e.getMessage());
            }
            a.runOnUiThread(new StringTripleTask(a, error, result == null ? null : result.optString("token"),
                    result == null ? null : String.valueOf(result.optJSONObject("rep")), 0));
        });
    }

    /** UI step after a rep sign-in (token and repJson given) or a password change (both null). */
    public static void onFieldRepAuthResult(MainActivity a, String error, String token, String repJson) {
        if (error != null) {
            UiHelper.showSnackbar(a, error, true);
            return;
        }
        if (token == null) {
            UiHelper.showSnackbar(a, "غُيّرت كلمة المرور ✓", false);
            return;
        }
        a.fieldRep = new Session();
        a.fieldRep.token = token;
        try {
            a.fieldRepProfile = new JSONObject(repJson);
        } catch (Exception e) {
            a.fieldRepProfile = new JSONObject();
        }
        fieldRepPanel(a).reset();
        Arrays.fill(a.fieldRepShown, null);
        a.prefs().edit().putString("repToken", token).putString("repProfile", repJson).apply();
        a.showDashboard();
        // A rep given a first password by the admin sets their own before working.
        if (a.fieldRepProfile.optBoolean("mustChangePassword")) a.showFieldRepPasswordDialog();
    }

    public void showFieldRepPasswordDialog() {
        LinearLayout box = UiHelper.createVerticalLayout(this);
        int pad = UiHelper.dp(this, 20);
        box.setPadding(pad, pad / 2, pad, 0);
        int type = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
        EditText first = dialogField(this, box, "كلمة المرور الجديدة", type);
        EditText second = dialogField(this, box, "تأكيد كلمة المرور", type);
        new AlertDialog.Builder(this).setTitle("كلمة مرور المندوب").setView(box)
                .setPositiveButton("حفظ", new DialogClickListener(this, first, second, 0))
                .setNegativeButton("إلغاء", null).show();
    }

    public static void submitFieldRepPasswordChange(MainActivity a, EditText passwordInput, EditText confirmInput, DialogInterface d, int which) {
        String password = passwordInput.getText().toString();
        if (password.length() < 8 || !password.equals(confirmInput.getText().toString())) {
            UiHelper.showSnackbar(a, password.length() < 8 ? "كلمة المرور 8 أحرف على الأقل." : "كلمتا المرور غير متطابقتين.", true);
            return;
        }
        a.executor.execute(() -> {
            String error = null;
            try {
                a.callableResult(a.callFunction("fieldRepChangePassword", new JSONObject().put("password", password)));
            } catch (Exception e) {
                error = a.friendlyError(e.getMessage());
            }
            a.runOnUiThread(new StringTripleTask(a, error, null, null, 0));
        });
    }

    /** Background end of the rep session: its saved sign-in is forgotten. */
    public static void leaveFieldRepSession(MainActivity a) {
        a.prefs().edit().remove("repToken").remove("repProfile").commit();
        a.runOnUiThread(() -> {
            a.fieldRep = null;
            a.fieldRepProfile = null;
            if (a.fieldRepPanel != null) a.fieldRepPanel.reset();
        });
    }

    public static void fieldRepTabSelect(FieldRepController ctrl, String key, MainActivity a) {
        ctrl.internalCurrentTab = key;
        a.showDashboard();
    }

    /** The field rep dashboard: the rep's name and role on top, then the tabs. */
    public static void runFieldRepPanel(MainActivity a) {
        FieldRepController ctrl = fieldRepPanel(a);
        ActivityBridge bridge = (ActivityBridge) ctrl.host;
        a.content.removeAllViews();
        JSONObject rep = a.fieldRepProfile == null ? new JSONObject() : a.fieldRepProfile;
        LinearLayout header = UiHelper.createCardLayout(a);
        header.addView(UiHelper.createTextView(a, rep.optString("name"), 20, UiHelper.colorTextPrimary, true));
        TextView code = UiHelper.createTextView(a, roleLabel("fieldRep") + " · " + rep.optString("code"), 14, UiHelper.colorGold, false);
        // A tap copies the rep's code, to give it to a business.
        code.setOnClickListener(new ViewClickHandler(ctrl, a, rep.optString("code"), 0));
        header.addView(code);
        LinearLayout actions = UiHelper.createHorizontalLayout(a);
        actions.addView(UiHelper.createTextButton(a, "كلمة المرور", new NavigationTask(bridge, 1)));
        actions.addView(UiHelper.createTextButton(a, "خروج المندوب", new NavigationTask(bridge, 0)));
        header.addView(actions);
        a.content.addView(header);

        String[][] tabs = {{"home", "منشآتي"}, {"visits", "الزيارات"}, {"chats", "المحادثات"}};
        LinearLayout tabRow = UiHelper.createHorizontalLayout(a);
        for (String[] tab : tabs) {
            tabRow.addView(UiHelper.createChip(a, tab[1], tab[0].equals(ctrl.internalCurrentTab), new VisitUpdateTask(a, ctrl, tab[0])));
        }
        a.content.addView(UiHelper.createHorizontalScroll(a, tabRow));
        LinearLayout tools = UiHelper.createHorizontalLayout(a);
        TextView newVisit = UiHelper.createButton(a, "زيارة جديدة", "plus", 0);
        newVisit.setOnClickListener(new DemoClickListener(ctrl, 1));
        tools.addView(newVisit);
        if (rep.optBoolean("desk")) {
            tools.addView(UiHelper.createTextButton(a, "مكتب الميدان", new FieldRepActionListener(ctrl, 2)));
            tools.addView(UiHelper.createTextButton(a, "مكتبتي", new FieldRepActionListener(ctrl, 3)));
        }
        a.content.addView(tools, UiHelper.createMarginParams(a, 8, 8));
        LinearLayout box = UiHelper.createVerticalLayout(a);
        a.content.addView(box);

        if ("visits".equals(ctrl.internalCurrentTab)) {
            if (fieldRepTabData(a, 1, ctrl.visitsData, ctrl.visitsLoading, ctrl.visitsError, box, new FieldRepActionListener(ctrl, 6))) {
                ctrl.visitsLoading = true;
            }
            if (ctrl.visitsData != null) ctrl.buildVisitList(box, ctrl.visitsData, true);
        } else if ("chats".equals(ctrl.internalCurrentTab)) {
            if (fieldRepTabData(a, 2, ctrl.chatsData, ctrl.chatsLoading, ctrl.chatsError, box, new FieldRepActionListener(ctrl, 8))) {
                ctrl.chatsLoading = true;
            }
            fieldRepChatList(a, ctrl, box);
        } else {
            if (fieldRepTabData(a, 0, ctrl.internalDashboardData, ctrl.internalRefreshing, a.fieldRepHomeError, box, () -> {
                JSONObject data = null;
                String error = "";
                try {
                    data = a.callableResult(a.callFunction("fieldRepWorkspace", new JSONObject()));
                } catch (Exception e) {
                    error = a.friendlyError(e.getMessage());
                }
                JSONObject loaded = data;
                String shown = error;
                a.runOnUiThread(() -> {
                    ctrl.internalRefreshing = false;
                    ctrl.internalDashboardData = loaded;
                    a.fieldRepHomeError = shown;
                    a.showDashboard();
                });
            })) {
                ctrl.internalRefreshing = true;
            }
            // The rep's visits of one outcome, or the follow-ups due today, each in a dialog.
            LinearLayout schedules = UiHelper.createHorizontalLayout(a);
            String[][] lists = {{"due", "مواعيد اليوم"}, {"later", "الزيارات اللاحقة"}, {"agreed", "زيارات وافقت"}, {"refused", "زيارات لم توافق"}};
            for (String[] list : lists) schedules.addView(UiHelper.createTextButton(a, list[1], () -> showScheduleDialog(a, list[0], list[1])));
            box.addView(UiHelper.createHorizontalScroll(a, schedules));
            if (ctrl.internalDashboardData != null) ctrl.buildBusinessList(box, ctrl.internalDashboardData);
            TextView demo = UiHelper.createButton(a, "عرض دهب للمنشآت", "play", 1);
            demo.setOnClickListener(new DemoClickListener(ctrl, 0));
            a.content.addView(demo, UiHelper.createMarginParams(a, 12, 0));
        }
    }

    /**
     * Loads a rep tab's data when it is missing or was shown already (so each visit to the tab
     * shows fresh data), and shows the shimmer or the load error; true when a load was started.
     */
    public static boolean fieldRepTabData(MainActivity a, int slot, Object data, boolean loading, String error,
            LinearLayout box, Runnable load) {
        if (loading) {
            if (data == null) box.addView(UiHelper.createShimmer(a, 64, 18));
            return false;
        }
        if (data == null && error != null && !error.isEmpty()) {
            box.addView(UiHelper.createEmptyState(a, "warning", "تعذّر التحميل", error, "إعادة المحاولة",
                    () -> a.executor.execute(load)));
            return false;
        }
        if (data != null && data != a.fieldRepShown[slot]) {
            a.fieldRepShown[slot] = data;
            return false;
        }
        if (data == null) box.addView(UiHelper.createShimmer(a, 64, 18));
        a.executor.execute(load);
        return true;
    }

    /** The rep's chats with their businesses; a row opens the chat. */
    public static void fieldRepChatList(MainActivity a, FieldRepController ctrl, LinearLayout box) {
        JSONArray chats = ctrl.chatsData;
        if (chats == null) return;
        if (chats.length() == 0) {
            box.addView(UiHelper.createEmptyState(a, "chat", "لا محادثات بعد.", null, null, null));
            return;
        }
        LinearLayout list = UiHelper.createDividedList(a);
        for (int i = 0; i < chats.length(); i++) {
            JSONObject chat = chats.optJSONObject(i);
            long unread = chat.optLong("unread");
            list.addView(UiHelper.createListItem(a, "chat", UiHelper.colorGold, chat.optString("name"), chat.optString("last"),
                    null, unread > 0 ? UiHelper.formatNumber(unread) + " جديدة" : null, UiHelper.colorGold,
                    new TaskRunnable(ctrl, (Object) chat.optString("businessKey"), (Object) chat.optString("name"), 2)));
        }
        box.addView(list);
    }

    /** The field desk's store: the rep's chat and library over Firestore REST with the rep's token. */
    public FieldMediaRepository fieldDeskStore(String repCode) {
        String token = fieldRep == null ? "" : fieldRep.token;
        String uid = fieldRepProfile == null ? "" : fieldRepProfile.optString("uid");
        return new FieldMediaRepository(uid, repCode, new FirestoreRestClient("dahab", token));
    }

    /** A visit's new outcome chosen in a small dialog: the spinner's outcome, the date field for "later". */
    public static void submitVisitDialog(MainActivity a, String[] errors, Spinner spinner, EditText dayInput, String visitId, AlertDialog dialog) {
        String outcome = FieldRepController.visitOutcomeLabels[Math.max(0, spinner.getSelectedItemPosition())][0];
        String day = dayInput.getText().toString().trim();
        if ("later".equals(outcome) && !day.matches("\\d{4}-\\d{2}-\\d{2}")) {
            errors[0] = "يُرجى تحديد موعد الزيارة اللاحقة.";
            UiHelper.showSnackbar(a, errors[0], true);
            return;
        }
        errors[0] = null;
        dialog.dismiss();
        fieldRepPanel(a).updateVisitOutcome(visitId, outcome, "later".equals(outcome) ? day : "");
    }

    /** A visit's outcome changed in a small dialog: the outcome, and the day of the next visit for "later". */
    public static void showVisitDialog(MainActivity a, String id, String day) {
        LinearLayout box = UiHelper.createVerticalLayout(a);
        int pad = UiHelper.dp(a, 20);
        box.setPadding(pad, pad / 2, pad, 0);
        String[] labels = new String[FieldRepController.visitOutcomeLabels.length];
        for (int i = 0; i < labels.length; i++) labels[i] = FieldRepController.visitOutcomeLabels[i][1];
        Spinner outcome = new Spinner(a);
        outcome.setAdapter(new ArrayAdapter<>(a, android.R.layout.simple_spinner_dropdown_item, labels));
        box.addView(outcome);
        EditText next = dialogField(a, box, "موعد الزيارة اللاحقة (YYYY-MM-DD)", InputType.TYPE_CLASS_DATETIME);
        next.setText(day);
        AlertDialog dialog = new AlertDialog.Builder(a).setTitle("نتيجة الزيارة").setView(box)
                .setPositiveButton("حفظ", null).setNegativeButton("إلغاء", null).show();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(
                new RunnableClickListener(new DialogActionTask(a, new String[1], outcome, next, id, dialog), 0));
    }

    /** The rep's visits of one outcome ("due": the follow-ups due today) in a dialog; a visit opens its outcome dialog. */
    public static void showScheduleDialog(MainActivity a, String filter, String title) {
        OptionDialog dialog = UiHelper.createDialog(a, "calendar", title, null);
        LinearLayout list = UiHelper.createVerticalLayout(a);
        list.addView(UiHelper.createShimmer(a, 64, 18));
        dialog.header.addView(list);
        Runnable[] retry = new Runnable[1];
        retry[0] = new DialogActionTask(a, new String[1], retry, dialog, list, filter);
        retry[0].run();
        dialog.addButton("كل الزيارات", 0, new FieldRepActionListener(fieldRepPanel(a), 4), true);
        dialog.addButton("إغلاق", 1, null, true);
        dialog.show();
    }

    /** Fills the container with the rep's visits of one outcome ("due": the follow-ups due today). */
    public static void loadScheduleList(MainActivity a, String[] errorRef, Runnable[] retryRef, OptionDialog banner,
            LinearLayout list, String filter) {
        a.executor.execute(() -> {
            JSONObject data = null;
            try {
                data = a.callableResult(a.callFunction("fieldRepVisits", new JSONObject()));
                errorRef[0] = null;
            } catch (Exception e) {
                errorRef[0] = a.friendlyError(e.getMessage());
            }
            JSONArray visits = data == null ? new JSONArray() : data.optJSONArray("visits");
            a.runOnUiThread(() -> {
                list.removeAllViews();
                if (errorRef[0] != null) {
                    list.addView(UiHelper.createEmptyState(a, "warning", "تعذّر التحميل", errorRef[0], "إعادة المحاولة", retryRef[0]));
                    return;
                }
                String today = FieldRepController.todayKey();
                for (int i = 0; visits != null && i < visits.length(); i++) {
                    JSONObject visit = visits.optJSONObject(i);
                    boolean due = FieldRepController.isVisitDue(today, visit);
                    if ("due".equals(filter) ? due : filter.equals(visit.optString("outcome"))) {
                        String id = visit.optString("id"), day = visit.optString("nextVisitDay");
                        TextView line = UiHelper.createSmallText(a, visit.optString("name") + (day.isEmpty() ? "" : " · " + day));
                        line.setOnClickListener(v -> showVisitDialog(a, id, day));
                        list.addView(line);
                    }
                }
            });
        });
    }

    // ==== Admin ====

    public String adminTab = "accounts", adminQuery = "", adminRole = "", adminError = "";
    public JSONArray adminAccounts, adminRewards;
    /** The open account: {account, transactions}; null shows the list. */
    public JSONObject adminDetail;
    public int adminLimit = 20;
    public FieldRepContext adminReps;

    public static FieldRepContext adminReps(MainActivity a) {
        if (a.adminReps == null) a.adminReps = new FieldRepContext(new ActivityBridge(a));
        return a.adminReps;
    }

    /** Runs an admin call off the UI thread, then the UI step with its answer or shows its error. */
    public static void adminCall(MainActivity a, String name, JSONObject data, Consumer<JSONObject> then) {
        a.executor.execute(() -> {
            JSONObject result = null;
            String error = null;
            try {
                result = a.callableResult(a.callFunction(name, data));
            } catch (Exception e) {
                error = a.friendlyError(e.getMessage());
            }
            JSONObject answer = result;
            String shown = error;
            a.runOnUiThread(() -> {
                if (shown != null) UiHelper.showSnackbar(a, shown, true);
                else then.accept(answer);
            });
        });
    }

    public static JSONObject json(Object... pairs) {
        JSONObject o = new JSONObject();
        try {
            for (int i = 0; i < pairs.length; i += 2) o.put((String) pairs[i], pairs[i + 1]);
        } catch (Exception ignored) {
            // Keys are literals, so put cannot fail here.
        }
        return o;
    }

    /** The admin dashboard: the admin's name and role on top, then the admin tabs. */
    public static void runAdminPanel(MainActivity a) {
        a.content.removeAllViews();
        // The tabs are the admin's dashboard, where back leaves the app; an open account or field rep sets its own back below.
        a.backAction = null;
        JSONObject me = a.profile == null ? new JSONObject() : a.profile;
        LinearLayout header = UiHelper.createCardLayout(a);
        header.addView(UiHelper.createTextView(a, me.optString("name"), 20, UiHelper.colorTextPrimary, true));
        header.addView(UiHelper.createTextView(a, roleLabel("admin"), 14, UiHelper.colorGold, false));
        header.addView(UiHelper.createTextButton(a, "تحديث", new MainActivityRunner(a, 9)));
        a.content.addView(header);
        String[][] tabs = {{"accounts", "الحسابات"}, {"fieldReps", "المندوبون"}, {"rewards", "الجوائز"}, {"campaigns", "الإشعارات"}};
        LinearLayout tabRow = UiHelper.createHorizontalLayout(a);
        for (String[] tab : tabs) {
            AccountActionListener open = new AccountActionListener(a, tab[0], 7);
            tabRow.addView(UiHelper.createChip(a, tab[1], tab[0].equals(a.adminTab), () -> open.onClick(tabRow)));
        }
        a.content.addView(UiHelper.createHorizontalScroll(a, tabRow));
        LinearLayout box = UiHelper.createVerticalLayout(a);
        a.content.addView(box);
        switch (a.adminTab) {
            case "fieldReps": adminFieldRepsTab(a, box); break;
            case "rewards": adminRewardsTab(a, box); break;
            case "campaigns":
                TextView queue = UiHelper.createButton(a, "حملة إشعارات جديدة", "bell", 0);
                queue.setOnClickListener(v -> showCampaignDialog(a));
                box.addView(queue);
                break;
            default:
                if (a.adminDetail != null) adminAccountDetail(a, box);
                else adminAccountsTab(a, box);
        }
    }

    public static void selectAdminTab(MainActivity a, String section, View v) {
        // The query is the accounts search or the rewards status filter: it does not follow to another tab.
        if (!section.equals(a.adminTab) && !a.adminQuery.isEmpty()) {
            a.adminQuery = "";
            a.adminAccounts = null;
        }
        a.adminTab = section;
        a.adminDetail = null;
        runAdminPanel(a);
    }

    public static void invokeShowAdminPanel(MainActivity a, String section, View v) {
        new AccountActionListener(a, section, 6).onClick(v);
    }

    public static void showAdminPanelTab(MainActivity a, String tab, View v) {
        if ("accounts".equals(tab)) new MainActivityRunner(a, 27).run();
        else new AccountActionListener(a, tab, 3).onClick(v);
    }

    public static void showAdminPanelAction(MainActivity a) {
        runAdminPanel(a);
    }

    public static void onAdminPanelClick(MainActivity a, View v) {
        runAdminPanel(a);
    }

    public static void redrawAdminPanelAfterSync(MainActivity a) {
        // The reps list is loaded again with the panel drawn after a sync; dropped here, where the
        // panel is drawn, a sync that ends under another screen leaves the shown list usable.
        adminReps(a).records = null;
        runAdminPanel(a);
    }

    public static void openAdminAccountsTab(MainActivity a) {
        selectAdminTab(a, "accounts", null);
    }

    public static void showMerchantAccountsOnly(MainActivity a) {
        a.adminRole = "merchant";
        runAdminReload(a);
    }

    /** Drops the open tab's data so that drawing it loads it again. */
    public static void runAdminReload(MainActivity a) {
        if ("fieldReps".equals(a.adminTab)) adminReps(a).records = null;
        else if ("rewards".equals(a.adminTab)) a.adminRewards = null;
        else a.adminAccounts = null;
        a.adminError = "";
        new MainActivityRunner(a, 8).run();
    }

    /** Drops every admin list and the open account, then draws the panel afresh. */
    public static void runAdminRefresh(MainActivity a) {
        a.adminDetail = null;
        a.adminAccounts = null;
        a.adminRewards = null;
        adminReps(a).records = null;
        runAdminReload(a);
    }

    public static void reloadAdminAccountOrTab(MainActivity a) {
        if (a.adminDetail != null) openAdminAccountDetail(a, a.adminDetail.optJSONObject("account").optString("uid"), null);
        else runAdminReload(a);
    }

    public static void closeAdminAccountDetail(MainActivity a) {
        a.adminDetail = null;
        new MainActivityRunner(a, 8).run();
    }

    public static void warnAdminActionIsLogged(MainActivity a) {
        UiHelper.showSnackbar(a, "تغيير حالة حساب أو عكس عملية يُسجَّل باسمك في السجل الرسمي.", true);
    }

    /** Loads every admin list in the background, then draws the panel. */
    public static void loadAdminListsAndRedraw(MainActivity a) {
        a.runAsync(new AdminRewardsLoadTask(a, 2), new MainActivityRunner(a, 13));
    }

    /** Blocking load of the admin's accounts and rewards (runs off the UI thread). */
    public static void loadAdminAccountsAndRewards(MainActivity a) {
        try {
            String query = a.adminQuery;
            JSONArray accounts = a.callableResult(a.callFunction("adminAccounts", json("query", query))).optJSONArray("accounts");
            // An answer to an older query does not replace the answer to the query in the field.
            if (query.equals(a.adminQuery)) a.adminAccounts = accounts;
            a.adminRewards = a.callableResult(a.callFunction("adminRewards", new JSONObject())).optJSONArray("rewards");
            a.adminError = "";
        } catch (Exception e) {
            a.adminError = a.friendlyError(e.getMessage());
        }
    }

    public static void adminAccountsTab(MainActivity a, LinearLayout box) {
        EditText search = new EditText(a);
        search.setHint("بحث بالاسم أو البريد أو الرمز");
        search.setText(a.adminQuery);
        box.addView(search);
        box.addView(UiHelper.createTextButton(a, "بحث", () -> {
            a.adminQuery = search.getText().toString().trim();
            runAdminReload(a);
        }));
        LinearLayout roles = UiHelper.createHorizontalLayout(a);
        roles.addView(UiHelper.createChip(a, "كل الحسابات", a.adminRole.isEmpty(), () -> {
            a.adminRole = "";
            runAdminReload(a);
        }));
        roles.addView(UiHelper.createChip(a, "أصحاب المتاجر فقط", !a.adminRole.isEmpty(), new MainActivityRunner(a, 18)));
        box.addView(roles);
        if (a.adminAccounts == null) {
            if (!a.adminError.isEmpty()) {
                box.addView(UiHelper.createEmptyState(a, "warning", "تعذّر التحميل", a.adminError, "إعادة المحاولة", new MainActivityRunner(a, 10)));
                return;
            }
            box.addView(UiHelper.createShimmer(a, 64, 18));
            new MainActivityRunner(a, 25).run();
            return;
        }
        LinearLayout list = UiHelper.createDividedList(a);
        int shown = 0;
        for (int i = 0; i < a.adminAccounts.length(); i++) {
            JSONObject account = a.adminAccounts.optJSONObject(i);
            if (!a.adminRole.isEmpty() && !a.adminRole.equals(account.optString("role"))) continue;
            if (shown++ == a.adminLimit) break;
            LinearLayout row = UiHelper.createListItem(a, "user", UiHelper.colorGold, account.optString("name"),
                    roleLabel(account.optString("role")) + " · " + account.optString("email"), null,
                    "active".equals(account.optString("status")) ? null : adminStatusLabel(account.optString("status")), UiHelper.colorRed, null);
            row.setOnClickListener(new AccountActionListener(a, account.optString("uid"), 19));
            list.addView(row);
        }
        box.addView(list);
        if (shown > a.adminLimit) {
            TextView more = UiHelper.createTextButton(a, "المزيد", null);
            more.setOnClickListener(new AccountActionListener(a, "accounts", 21));
            box.addView(more);
        }
    }

    public static void onAdminMoreLinkTap(MainActivity a, String key, View v) {
        a.adminLimit += 20;
        runAdminPanel(a);
    }

    public static void invokeAccountDetailClick(MainActivity a, String userId, View v) {
        new AccountActionListener(a, userId, 20).onClick(v);
    }

    public static void openAdminAccountDetail(MainActivity a, String userId, View v) {
        adminCall(a, "adminAccountDetail", json("uid", userId), detail -> {
            a.adminDetail = detail;
            a.adminTab = "accounts";
            runAdminPanel(a);
        });
    }

    /** One account: its record, status, actions and transactions. */
    public static void adminAccountDetail(MainActivity a, LinearLayout box) {
        JSONObject account = a.adminDetail.optJSONObject("account");
        String uid = account.optString("uid");
        box.addView(UiHelper.createTextButton(a, "رجوع", a.backAction = new MainActivityRunner(a, 16)));
        LinearLayout card = UiHelper.createCardLayout(a);
        card.addView(UiHelper.createTextView(a, account.optString("name"), 18, UiHelper.colorTextPrimary, true));
        card.addView(UiHelper.createSmallText(a, roleLabel(account.optString("role")) + " · " + account.optString("email")
                + " · " + account.optString("phone")));
        card.addView(UiHelper.createSmallText(a, "الحالة: " + adminStatusLabel(account.optString("status")) + " · النقاط: "
                + UiHelper.formatNumber(account.optLong("points"))));
        LinearLayout actions = UiHelper.createHorizontalLayout(a);
        actions.addView(UiHelper.createTextButton(a, "تغيير الحالة", new AdminActionTask(a, uid, account.optString("status"), account.optString("name"), 0)::run));
        actions.addView(UiHelper.createTextButton(a, "إعادة تعيين كلمة المرور", new AdminActionTask(a, uid, account.optString("name"), "", 1)::run));
        TextView record = UiHelper.createTextButton(a, "السجل الرسمي", null);
        record.setOnClickListener(new ClickRouter(new ActivityBridge(a), "merchant".equals(account.optString("role")) ? "business" : "user",
                "merchant".equals(account.optString("role")) ? account.optString("businessId") : uid, account.optString("name"), 6));
        actions.addView(record);
        // The shortcut prints today's record without the period dialog.
        actions.addView(UiHelper.createTextButton(a, "سجل اليوم", new MultiTaskRunnable(a,
                "merchant".equals(account.optString("role")) ? "business" : "user",
                "merchant".equals(account.optString("role")) ? account.optString("businessId") : uid, "day", FieldRepController.todayKey(), 3)));
        card.addView(UiHelper.createHorizontalScroll(a, actions));
        box.addView(card);
        JSONArray found = a.adminDetail.optJSONArray("transactions");
        ArrayList<Object> transactions = new ArrayList<>();
        for (int i = 0; found != null && i < found.length(); i++) transactions.add(found.optJSONObject(i));
        transactions.sort(new RecordComparator(1));
        for (int i = 0; i < transactions.size(); i++) {
            JSONObject tx = (JSONObject) transactions.get(i);
            String state = tx.optString("state", "confirmed");
            LinearLayout row = UiHelper.createCardLayout(a);
            // Kinds and states in the transaction log's Arabic words.
            row.addView(UiHelper.createTextView(a, TransactionLog.kindLabelOf(tx) + " · " + UiHelper.formatNumber(tx.optLong("points")) + " نقطة · "
                    + tx.optString("customerName"), 15, UiHelper.colorTextPrimary, true));
            String stateLabel = TransactionLog.stateLabelOf(state);
            if (!stateLabel.isEmpty()) row.addView(UiHelper.createSmallText(a, "الحالة: " + stateLabel));
            if (!"reversed".equals(state) && !"rejected".equals(state)) {
                row.addView(UiHelper.createTextButton(a, "عكس العملية", new AdminActionTask(a, tx.optString("id"), uid, "", 2)::run));
            }
            // A held invoice waits for the admin's review; approving it gives the customer the points.
            if ("held".equals(state)) {
                row.addView(UiHelper.createTextButton(a, "اعتماد الفاتورة", new AdminActionTask(a, "adminApproveTransaction", tx.optString("id"), "", 3)::run));
            }
            box.addView(row);
        }
    }

    /** The status change of an account: the action, a reference and the statement the admin writes. */
    public static void showAccountStatusDialog(MainActivity a, String uid, String status, String name) {
        new MainActivityRunner(a, 19).run();
        LinearLayout box = UiHelper.createVerticalLayout(a);
        Button action = new Button(a);
        TextView actionKey = UiHelper.createSmallText(a, "active".equals(status) ? "suspend" : "activate");
        action.setText(adminActionLabel(actionKey.getText().toString()));
        action.setOnClickListener(new ViewClickHandler(a, action, actionKey, 5));
        box.addView(action);
        EditText reference = new EditText(a);
        reference.setHint("رقم المرجع (اختياري)");
        box.addView(reference);
        EditText statement = new EditText(a);
        statement.setHint("سبب الإجراء");
        box.addView(statement);
        JSONObject account = a.adminDetail == null ? json("uid", uid) : a.adminDetail.optJSONObject("account");
        new AlertDialog.Builder(a).setTitle("حالة حساب " + name).setView(box)
                .setPositiveButton("تنفيذ", (d, w) -> new DialogActionTask(a, actionKey.getText().toString(),
                        reference.getText().toString().trim(), account, statement.getText().toString().trim(),
                        new AccountStatusConfirm()).run())
                .setNegativeButton("إلغاء", null).show();
    }

    public static String adminActionLabel(String action) {
        return "suspend".equals(action) ? "إيقاف مؤقت" : "disable".equals(action) ? "تعطيل" : "تفعيل";
    }

    public static String adminStatusLabel(String status) {
        return "suspended".equals(status) ? "موقوف مؤقتاً" : "disabled".equals(status) ? "معطّل" : "نشط";
    }

    /** Steps the chosen status action: suspend, disable, activate. */
    public static void onStatusButtonClick(MainActivity a, Button button, TextView actionKey, View v) {
        String next = "suspend".equals(actionKey.getText().toString()) ? "disable" : "disable".equals(actionKey.getText().toString()) ? "activate" : "suspend";
        actionKey.setText(next);
        button.setText(adminActionLabel(next));
    }

    public static void submitAccountStatusChange(MainActivity a, String action, String ref, JSONObject account, String statement,
            AccountStatusConfirm confirm) {
        String uid = account.optString("uid");
        adminCall(a, "adminSetAccountStatus", json("uid", uid, "action", action, "reference", ref, "statement", statement), r -> {
            UiHelper.showSnackbar(a, "غُيّرت حالة الحساب ✓", false);
            a.adminAccounts = null;
            new MainActivityRunner(a, 12).run();
        });
    }

    public static void runResetPasswordDialog(MainActivity a, String uid, String name, String unused) {
        new AlertDialog.Builder(a).setTitle("إعادة تعيين كلمة المرور").setMessage("تُنشأ كلمة مرور جديدة لحساب " + name + ".")
                .setPositiveButton("متابعة", (d, w) -> adminCall(a, "adminResetPassword", json("uid", uid), r ->
                        new AlertDialog.Builder(a).setTitle("كلمة المرور الجديدة").setMessage(r.optString("password"))
                                .setPositiveButton("تم", null).show()))
                .setNegativeButton("إلغاء", null).show();
    }

    public static void reverseTransactionFromAdminPanel(MainActivity a, String txId, String uid, String unused) {
        new MainActivityRunner(a, 19).run();
        EditText reason = new EditText(a);
        reason.setHint("سبب العكس");
        new AlertDialog.Builder(a).setTitle("عكس العملية").setView(reason)
                .setPositiveButton("عكس", (d, w) -> adminCall(a, "adminReverseTransaction",
                        json("id", txId, "reason", reason.getText().toString().trim()), r -> {
                            UiHelper.showSnackbar(a, "عُكست العملية ✓", false);
                            new MainActivityRunner(a, 12).run();
                        }))
                .setNegativeButton("إلغاء", null).show();
    }

    /** A generic admin call: the function, the record it is about and the admin's note. */
    public static void submitAdminAction(MainActivity a, String function, String id, String note) {
        adminCall(a, function, json("id", id, "uid", id, "note", note), r -> {
            UiHelper.showSnackbar(a, "تم ✓", false);
            new MainActivityRunner(a, 12).run();
        });
    }

    /** Prints the official record of one subject for a period ending on the day, as the record dialog does. */
    public static void openOfficialRecord(MainActivity a, String subject, String key, String period, String day) {
        int index = Arrays.asList(RewardsUtils.periodKeys).indexOf(period);
        new DialogChoiceListener(new ActivityBridge(a), subject, key, new int[] {Math.max(0, index)}, new String[] {day}, 3)
                .onClick(null, AlertDialog.BUTTON_POSITIVE);
    }

    public static void adminRewardsTab(MainActivity a, LinearLayout box) {
        if (a.adminRewards == null) {
            box.addView(UiHelper.createShimmer(a, 64, 18));
            adminCall(a, "adminRewards", new JSONObject(), r -> {
                a.adminRewards = r.optJSONArray("rewards") == null ? new JSONArray() : r.optJSONArray("rewards");
                runAdminPanel(a);
            });
            return;
        }
        LinearLayout statuses = UiHelper.createHorizontalLayout(a);
        String[][] filters = {{"", "الكل"}, {"active", "المفعّلة"}, {"paused", "الموقوفة"}};
        for (String[] filter : filters) {
            statuses.addView(UiHelper.createChip(a, filter[1], filter[0].equals(a.adminQuery), new ActivityActionRunnable2(a, filter[0], 27)));
        }
        box.addView(statuses);
        if (a.adminRewards.length() == 0) box.addView(UiHelper.createEmptyState(a, "gift", "لا جوائز بعد.", null, null, null));
        for (int i = 0; i < a.adminRewards.length(); i++) {
            JSONObject reward = a.adminRewards.optJSONObject(i);
            String status = reward.optString("status", "active");
            if (!a.adminQuery.isEmpty() && "rewards".equals(a.adminTab) && !status.equals(a.adminQuery)) continue;
            LinearLayout card = UiHelper.createCardLayout(a);
            card.addView(UiHelper.createTextView(a, reward.optString("title", reward.optString("name")), 16, UiHelper.colorTextPrimary, true));
            card.addView(UiHelper.createSmallText(a, "الحالة: " + status));
            String next = "active".equals(status) ? "paused" : "active";
            card.addView(UiHelper.createTextButton(a, "active".equals(status) ? "إيقاف" : "تفعيل",
                    new StringPairTask2(a, reward.optString("id"), next, 4)::run));
            box.addView(card);
        }
    }

    public static void setAdminRewardStatus(MainActivity a, String rewardId, String status) {
        adminCall(a, "adminSetRewardStatus", json("id", rewardId, "status", status), r -> {
            a.adminRewards = null;
            runAdminPanel(a);
        });
    }

    /** Opens the rewards tab, showing only the rewards of the given status (empty for all). */
    public static void filterAdminRewards(MainActivity a, String key) {
        a.adminTab = "rewards";
        a.adminQuery = key == null ? "" : key;
        a.adminRewards = null;
        runAdminPanel(a);
    }

    public static void adminFieldRepsTab(MainActivity a, LinearLayout box) {
        FieldRepContext ctx = adminReps(a);
        if (!ctx.targetId.isEmpty()) {
            box.addView(UiHelper.createTextButton(a, "رجوع", a.backAction = () -> {
                ctx.targetId = "";
                ctx.pending = null;
                new StateRunnable(ctx, 0).run();
            }));
            if (ctx.selected == null) {
                box.addView(ctx.status.isEmpty() ? UiHelper.createShimmer(a, 64, 18)
                        : UiHelper.createEmptyState(a, "warning", "تعذّر التحميل", ctx.status, null, null));
                return;
            }
            JSONObject rep = ctx.selected.optJSONObject("rep");
            LinearLayout card = UiHelper.createCardLayout(a);
            card.addView(UiHelper.createTextView(a, rep.optString("name") + " (" + rep.optString("code") + ")", 18, UiHelper.colorTextPrimary, true));
            TextView delete = UiHelper.createButton(a, "حذف المندوب", "trash", 1);
            delete.setOnClickListener(new ClickActionListener(ctx, 4, rep.optString("name")));
            card.addView(delete);
            box.addView(card);
            ctx.loader.buildBusinessList(box, ctx.selected);
            adminAssignForm(a, ctx, box);
            if (ctx.pending != null) ctx.loader.buildVisitList(box, ctx.pending, false);
            return;
        }
        EditText search = new EditText(a);
        search.setHint("ابحث باسم المندوب أو رمزه");
        search.setText(ctx.searchText);
        box.addView(search);
        LinearLayout row = UiHelper.createHorizontalLayout(a);
        row.addView(UiHelper.createTextButton(a, "بحث", () -> {
            ctx.searchText = search.getText().toString();
            new StateRunnable(ctx, 3).run();
        }));
        row.addView(UiHelper.createTextButton(a, "مسح", new StateRunnable(ctx, 2)));
        box.addView(row);
        if (ctx.records == null) {
            if (!ctx.status.isEmpty() && !ctx.busy) {
                box.addView(UiHelper.createEmptyState(a, "warning", "تعذّر التحميل", ctx.status, null, null));
            } else {
                box.addView(UiHelper.createShimmer(a, 64, 18));
            }
            if (!ctx.busy) {
                ctx.busy = true;
                a.executor.execute(new StateRunnable(ctx, 4));
            }
            return;
        }
        if (ctx.searchError != null) box.addView(UiHelper.createSmallText(a, ctx.searchError));
        JSONArray reps = ctx.searchResults != null ? ctx.searchResults : ctx.records;
        if (reps.length() == 0) box.addView(UiHelper.createEmptyState(a, "user", "لا مندوبين هنا.", null, null, null));
        for (int i = 0; i < reps.length(); i++) {
            JSONObject rep = reps.optJSONObject(i);
            LinearLayout card = UiHelper.createCardLayout(a);
            TextView name = UiHelper.createTextView(a, rep.optString("name") + " (" + rep.optString("code") + ")", 16, UiHelper.colorTextPrimary, true);
            name.setOnClickListener(new ActionClickListener2(ctx, rep.optString("code"), "rep", 0));
            card.addView(name);
            card.addView(UiHelper.createSmallText(a, "المنشآت: " + UiHelper.formatNumber(rep.optLong("businesses"))
                    + (rep.optBoolean("desk") ? " · مكتب الميدان" : "")));
            TextView delete = UiHelper.createTextButton(a, "حذف", null);
            delete.setOnClickListener(new ActionClickListener2(ctx, rep.optString("code"), rep.optString("name"), 1));
            card.addView(delete);
            box.addView(card);
        }
    }

    public static void showCampaignDialog(MainActivity a) {
        String[] labels = {"الجميع", "العملاء", "أصحاب المتاجر", "موظفو المتاجر"};
        String[] options = {"all", "customer", "merchant", "staff"};
        LinearLayout box = UiHelper.createVerticalLayout(a);
        EditText title = new EditText(a);
        title.setHint("عنوان الإشعار");
        box.addView(title);
        Spinner target = new Spinner(a);
        target.setAdapter(new ArrayAdapter<>(a, android.R.layout.simple_spinner_dropdown_item, labels));
        box.addView(target);
        EditText message = new EditText(a);
        message.setHint("نص الإشعار");
        box.addView(message);
        AlertDialog dialog = new AlertDialog.Builder(a).setTitle("حملة إشعارات").setView(box)
                .setPositiveButton("إضافة إلى الطابور", null).setNegativeButton("إلغاء", null).show();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(
                new DialogClickListener2(a, title, labels, target, options, message, dialog, 2));
    }

    public static void submitCampaign(MainActivity a, EditText titleInput, String[] targetLabels, Spinner targetSpinner,
            String[] targetOptions, EditText message, AlertDialog dialog, View v) {
        String text = message.getText().toString().trim();
        if (text.length() < 5) {
            message.setError("اكتب نص الإشعار.");
            return;
        }
        int index = Math.max(0, targetSpinner.getSelectedItemPosition());
        adminCall(a, "adminQueueCampaign", json("title", titleInput.getText().toString().trim(), "target", targetOptions[index], "message", text), r -> {
            dialog.dismiss();
            UiHelper.showSnackbar(a, "أُضيفت الحملة إلى الطابور ✓ (" + targetLabels[index] + ": "
                    + UiHelper.formatNumber(r.optLong("recipients")) + ")", false);
        });
    }

    /** The opened rep's businesses: one is picked (the loader's selected business), then handed to a rep by code. */
    public static void adminAssignForm(MainActivity a, FieldRepContext ctx, LinearLayout box) {
        JSONArray businesses = ctx.selected.optJSONArray("businesses");
        if (businesses == null || businesses.length() == 0) return;
        box.addView(UiHelper.createSmallText(a, "إسناد منشأة إلى مندوب آخر"));
        LinearLayout chips = UiHelper.createHorizontalLayout(a);
        JSONObject selected = ctx.loader.internalSelectedBusiness, picked = null;
        for (int i = 0; i < businesses.length(); i++) {
            JSONObject business = businesses.optJSONObject(i);
            boolean on = selected != null && selected.optString("key").equals(business.optString("key"));
            if (on) picked = business;
            chips.addView(UiHelper.createChip(a, business.optString("name"), on, () -> {
                        ctx.loader.internalSelectedBusiness = business;
                        a.showDashboard();
                    }));
        }
        box.addView(UiHelper.createHorizontalScroll(a, chips));
        if (picked == null) return;
        LinearLayout form = UiHelper.createCardLayout(a);
        EditText assignee = dialogField(a, form, "رمز المندوب الجديد", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        EditText note = dialogField(a, form, "ملاحظة للمندوب (اختياري)", InputType.TYPE_CLASS_TEXT);
        TextView error = UiHelper.createTextView(a, "", 14, UiHelper.colorRed, true);
        form.addView(error);
        LinearLayout buttons = UiHelper.createHorizontalLayout(a);
        TextView save = UiHelper.createButton(a, "إسناد", "check", 0);
        save.setOnClickListener(new RunnableClickListener(new DialogActionTask(a, assignee, new String[] {picked.optString("key")}, note, error, save), 0));
        buttons.addView(save);
        buttons.addView(UiHelper.createTextButton(a, "إلغاء", new FieldRepActionListener(ctx.loader, 10)));
        form.addView(buttons);
        box.addView(form);
    }

    /** Hands a business to a rep with a note: the rep code typed, the business key in businessKeyRef[0]. */
    public static void submitBusinessAssignment(MainActivity a, EditText assignee, String[] businessKeyRef, EditText note, TextView error, TextView save) {
        String code = assignee.getText().toString().trim().toUpperCase(Locale.ROOT);
        if (code.isEmpty()) {
            error.setText("اكتب رمز المندوب.");
            return;
        }
        save.setEnabled(false);
        String text = note.getText().toString().trim();
        a.executor.execute(() -> {
            String failure = null;
            try {
                a.callableResult(a.callFunction("adminAssignFieldRep", json("code", code, "businessKey", businessKeyRef[0], "note", text)));
            } catch (Exception e) {
                failure = a.friendlyError(e.getMessage());
            }
            String shown = failure;
            a.runOnUiThread(() -> {
                // A refusal leaves the form usable, its reason shown under the fields.
                save.setEnabled(true);
                error.setText(shown == null ? "" : shown);
                if (shown != null) return;
                UiHelper.showSnackbar(a, "أُسندت المنشأة إلى المندوب ✓", false);
                FieldRepContext ctx = adminReps(a);
                ctx.records = null;
                ctx.loader.internalSelectedBusiness = null;
                ctx.reload(ctx.targetId, ctx.targetType);
            });
        });
    }

    // ==== Support ====
    // ---- Support: ticket list, new ticket, ticket page, support chat ------------------------

    public static final int REQUEST_SUPPORT_IMAGE = 7301;
    public static final String[] SUPPORT_CATEGORIES = {"النقاط والمكافآت", "الحساب", "المنشآت والعروض", "أخرى"};

    /** The support chat dialog is showing: a live refresh must not rebuild the screen under it. */
    public boolean supportChatOpen;
    /** Unsent reply on the ticket page; it belongs to openTicketId and survives leaving the page. */
    public String ticketPageDraft = "";
    public String openTicketId = "";
    /** The ticket page now showing (an overlay on root), or null. */
    public FrameLayout ticketPage;
    /** Identifies the thread load the page waits for, so a late answer for a closed page is dropped. */
    public Conversation ticketConversation;
    public Uri newTicketImage;
    public LinearLayout newTicketImageBox;
    public String newTicketText = "";
    public String newTicketCategory = "";
    public LinearLayout supportChatThread;
    public final ArrayList<SupportMessage> supportChatHistory = new ArrayList<>();

    public boolean ticketPageVisible() {
        return ticketPage != null && ticketPage.getParent() != null;
    }

    public boolean ticketListVisible() {
        return content.findViewWithTag("supportList") != null;
    }

    public void loadMySupportTickets() {
        loadSupportTickets(this);
    }

    /** The user's tickets, with the ways to a new ticket and to the support chat. */
    public static void openSupportTickets(MainActivity a) {
        a.content.removeAllViews();
        a.content.addView(UiHelper.createHeader(a, "الدعم الفني", "تذاكرك وردود فريق الدعم", "رجوع", a::showDashboard));
        LinearLayout actions = UiHelper.createHorizontalLayout(a);
        TextView create = UiHelper.createButton(a, "تذكرة جديدة", null, 0);
        create.setOnClickListener(new RunnableClickListener(new MainTask(a, 18), 8));
        actions.addView(create, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f));
        TextView chat = UiHelper.createButton(a, "محادثة الدعم", null, 1);
        chat.setOnClickListener(new RunnableClickListener(new MainTask(a, 24), 8));
        LinearLayout.LayoutParams chatParams = new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f);
        chatParams.setMarginStart(UiHelper.dp(a, 8));
        actions.addView(chat, chatParams);
        a.content.addView(actions);
        a.content.addView(UiHelper.createHeader(a, "تذاكري", null, "تحديث", new MainTask(a, 3)));
        LinearLayout list = UiHelper.createVerticalLayout(a);
        list.setTag("supportList");
        a.content.addView(list);
        loadSupportTickets(a);
    }

    public static void refreshSupportList(MainActivity a) {
        if (a.ticketListVisible()) {
            loadSupportTickets(a);
        }
    }

    public static void reloadSupportTickets(MainActivity a) {
        refreshSupportList(a);
    }

    /** Loads the list on the executor; the answer is drawn by renderSupportTickets. */
    public static void loadSupportTickets(MainActivity a) {
        LinearLayout list = a.content.findViewWithTag("supportList");
        if (list == null) {
            return;
        }
        list.removeAllViews();
        list.addView(UiHelper.createShimmer(a, 64, 12));
        a.executor.execute(() -> {
            JSONArray tickets = null;
            String error = null;
            try {
                tickets = a.callableResult(a.callFunction("mySupportTickets", new JSONObject())).optJSONArray("tickets");
            } catch (Exception e) {
                error = a.friendlyError(e.getMessage());
            }
            a.runOnUiThread(new ActivityJsonTask(a, tickets, error));
        });
    }

    /** Draws the loaded tickets; error is null when the load worked. */
    public static void renderSupportTickets(MainActivity a, String error, JSONArray tickets) {
        LinearLayout list = a.content.findViewWithTag("supportList");
        if (list == null) {
            return;
        }
        list.removeAllViews();
        if (error != null) {
            list.addView(UiHelper.createEmptyState(a, "warning", "تعذّر تحميل التذاكر", error, "إعادة المحاولة", new MainActivityTask(a, 3)));
            return;
        }
        if (tickets == null || tickets.length() == 0) {
            list.addView(UiHelper.createEmptyState(a, "support", "لا توجد تذاكر", "افتح تذكرة جديدة وسيرد عليك فريق الدعم.", null, null));
            return;
        }
        LinearLayout card = UiHelper.createDividedList(a);
        for (int i = 0; i < tickets.length(); i++) {
            JSONObject ticket = tickets.optJSONObject(i);
            String status = ticket.optString("status");
            String id = ticket.optString("id");
            card.addView(UiHelper.createListItem(a, "support", ticketStatusColor(status), ticket.optString("subject"),
                    "#" + ticket.optString("code") + " · " + UiHelper.formatDateTime(ticket.optLong("updatedAt")),
                    null, ticketStatusLabel(status), ticketStatusColor(status), new ActivityActionRunnable2(a, id, 20)));
        }
        list.addView(card);
    }

    public static String ticketStatusLabel(String status) {
        return "answered".equals(status) ? "تم الرد" : "closed".equals(status) ? "مغلقة" : "مفتوحة";
    }

    public static int ticketStatusColor(String status) {
        return "answered".equals(status) ? UiHelper.colorGreen : "closed".equals(status) ? UiHelper.colorTextMuted : UiHelper.colorOrange;
    }

    // ---- New ticket ----------------------------------------------------------------------

    /** The new-ticket form: a category, the description and an optional picture. */
    public static void showNewTicketDialog(MainActivity a) {
        LinearLayout box = UiHelper.createVerticalLayout(a);
        int pad = UiHelper.dp(a, 18);
        box.setPadding(pad, pad, pad, pad);
        box.setBackgroundColor(UiHelper.colorCard);
        box.addView(UiHelper.createTextView(a, "تذكرة دعم جديدة", 18, UiHelper.colorTextPrimary, true));
        Spinner category = new Spinner(a);
        category.setAdapter(new ArrayAdapter<>(a, android.R.layout.simple_spinner_dropdown_item, SUPPORT_CATEGORIES));
        box.addView(category, UiHelper.createMarginParams(a, 12, 0));
        EditText message = new EditText(a);
        message.setHint("اشرح المشكلة بالتفصيل");
        message.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        message.setMinLines(3);
        message.setTextColor(UiHelper.colorTextPrimary);
        message.setHintTextColor(UiHelper.colorTextMuted);
        box.addView(message, UiHelper.createMarginParams(a, 8, 0));
        a.newTicketImage = null;
        a.newTicketImageBox = UiHelper.createVerticalLayout(a);
        box.addView(a.newTicketImageBox, UiHelper.createMarginParams(a, 8, 0));
        TextView status = UiHelper.createSmallText(a, "");
        box.addView(status, UiHelper.createMarginParams(a, 8, 0));
        Button send = supportButton(a, "إرسال التذكرة");
        send.setTag("ticketSubmit");
        box.addView(send, UiHelper.createMarginParams(a, 8, 0));
        AlertDialog dialog = new AlertDialog.Builder(a).setView(box).create();
        send.setOnClickListener(new ViewClickListener(a, message, category, SUPPORT_CATEGORIES, dialog, status));
        new MainActivityTask(a, 16).run();
        dialog.show();
    }

    /** The picture slot of the new-ticket form: a button to pick one, or the picked picture. */
    public static void renderNewTicketImageBox(MainActivity a) {
        LinearLayout box = a.newTicketImageBox;
        if (box == null) {
            return;
        }
        box.removeAllViews();
        if (a.newTicketImage == null) {
            TextView pick = UiHelper.createButton(a, "إرفاق صورة (اختياري)", "image", 1);
            pick.setOnClickListener(new RunnableClickListener(new MainActivityTask(a, 14), 8));
            box.addView(pick);
            return;
        }
        ImageView preview = new ImageView(a);
        preview.setScaleType(ImageView.ScaleType.CENTER_CROP);
        preview.setContentDescription("الصورة المرفقة");
        preview.setImageURI(a.newTicketImage);
        box.addView(preview, new LinearLayout.LayoutParams(MATCH_PARENT, UiHelper.dp(a, 140)));
        box.addView(UiHelper.createTextButton(a, "إزالة الصورة", () -> {
            a.newTicketImage = null;
            new MainActivityTask(a, 16).run();
        }));
    }

    public static void pickNewTicketImage(MainActivity a) {
        try {
            a.startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), REQUEST_SUPPORT_IMAGE);
        } catch (ActivityNotFoundException e) {
            a.toast("لا يوجد تطبيق لاختيار الصور.");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_SUPPORT_IMAGE && resultCode == RESULT_OK && data != null && data.getData() != null) {
            new AnimationEndAction(this, 16, data.getData()).run();
        } else if (requestCode == REQUEST_MERCHANT_MEDIA && resultCode == RESULT_OK && data != null && data.getData() != null) {
            executor.execute(new ActivityActionRunnable2(this, data.getData().toString(), 3));
        }
    }

    public static void submitSupportDialog(MainActivity a, EditText message, Spinner category, String[] categories,
            AlertDialog dialog, TextView status, View v) {
        String text = message.getText().toString().trim();
        if (text.length() < 3) {
            status.setText("اكتب وصف المشكلة.");
            return;
        }
        a.newTicketText = text;
        a.newTicketCategory = categories[Math.max(0, category.getSelectedItemPosition())];
        v.setEnabled(false);
        status.setText("جارٍ الإرسال…");
        a.executor.execute(new TaskRunnable(a, dialog, status, 21));
    }

    /** Background step: opens the ticket, uploads its picture, then shows the new ticket's page. */
    public static void submitSupportTicket(MainActivity a, AlertDialog dialog, TextView status) {
        String error = null;
        String ticketId = "";
        try {
            JSONObject data = new JSONObject().put("category", a.newTicketCategory).put("message", a.newTicketText);
            JSONObject created = a.callableResult(a.callFunction("createSupportTicket", data));
            ticketId = created.optString("ticketId");
            if (a.newTicketImage != null) {
                new ProfileIdentityJob(a, a.newTicketImage, ticketId, created.optString("code"), 4).run();
            }
        } catch (Exception e) {
            error = a.friendlyError(e.getMessage());
        }
        String shown = error;
        String id = ticketId;
        a.runOnUiThread(() -> {
            if (shown != null) {
                status.setText(shown);
                status.getRootView().findViewWithTag("ticketSubmit").setEnabled(true);
                return;
            }
            dialog.dismiss();
            a.newTicketImage = null;
            a.newTicketImageBox = null;
            new MainActivityTask(a, 15).run();
            new ActivityActionRunnable2(a, id, 20).run();
        });
    }

    /** Background step: sends the picture, scaled down, as part of the ticket; named after the ticket code. */
    public static void uploadSupportImageWithMeta(MainActivity a, Uri image, String ticketId, String code) {
        try {
            JSONObject data = new JSONObject().put("ticketId", ticketId).put("caption", "").put("name", code + ".jpg")
                    .put("imageBase64", ImageLoader.encodeImageToBase64(a, image, 1280, 85));
            a.callableResult(a.callFunction("supportTicketImage", data));
        } catch (Exception e) {
            String shown = "تعذّر رفع الصورة: " + a.friendlyError(e.getMessage());
            a.runOnUiThread(() -> a.toast(shown));
        }
    }

    // ---- Ticket page ---------------------------------------------------------------------

    /** Opens the page of one ticket over the current screen and loads its thread. */
    public static void openTicketPage(MainActivity a, String ticketId) {
        if (!ticketId.equals(a.openTicketId)) {
            a.ticketPageDraft = "";
        }
        a.openTicketId = ticketId;
        if (a.ticketPage != null) {
            a.root.removeView(a.ticketPage);
        }
        FrameLayout page = new FrameLayout(a);
        page.setBackgroundColor(UiHelper.colorBackground);
        page.setClickable(true);
        LinearLayout column = UiHelper.createVerticalLayout(a);
        int pad = UiHelper.dp(a, 16);
        column.setPadding(pad, pad, pad, pad);
        column.addView(UiHelper.createHeader(a, "تذكرة الدعم", null, "إغلاق", new MainActivityTask(a, 18)));
        ScrollView scroll = new ScrollView(a);
        scroll.setTag("ticketScroll");
        LinearLayout thread = UiHelper.createVerticalLayout(a);
        thread.addView(UiHelper.createShimmer(a, 80, 12));
        scroll.addView(thread);
        column.addView(scroll, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f));
        LinearLayout replyRow = UiHelper.createHorizontalLayout(a);
        EditText input = new EditText(a);
        input.setTag("ticketInput");
        input.setHint("اكتب ردّك…");
        input.setTextColor(UiHelper.colorTextPrimary);
        input.setHintTextColor(UiHelper.colorTextMuted);
        input.setText(a.ticketPageDraft);
        input.addTextChangedListener(new DraftTextWatcher(a, 0));
        replyRow.addView(input, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f));
        Button send = supportButton(a, "إرسال");
        send.setTag("ticketSend");
        send.setOnClickListener(new InputButtonClickListener(a, input, send, 2));
        replyRow.addView(send);
        column.addView(replyRow);
        page.addView(column, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        a.ticketPage = page;
        a.root.addView(page, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        page.setAlpha(0f);
        page.animate().alpha(1f).setDuration(180).withEndAction(new AnimationEndAction(a, 21, scroll));
        a.ticketConversation = new Conversation();
        a.loadTicketThread();
    }

    /** Reloads the open ticket's thread on the executor; renderTicketThread draws the answer. */
    public void loadTicketThread() {
        if (!ticketPageVisible()) {
            return;
        }
        String id = openTicketId;
        Conversation conversation = ticketConversation;
        LinearLayout thread = (LinearLayout) ((ScrollView) ticketPage.findViewWithTag("ticketScroll")).getChildAt(0);
        executor.execute(() -> {
            String error = null;
            String answer = null;
            try {
                answer = callableResult(callFunction("supportTicketThread", new JSONObject().put("ticketId", id))).toString();
            } catch (Exception e) {
                error = friendlyError(e.getMessage());
            }
            runOnUiThread(new MultiTaskRunnable(this, error, answer, conversation, thread));
        });
    }

    /** Draws a loaded thread (answer is the JSON text) with the rating row once support has replied. */
    public static void renderTicketThread(MainActivity a, String error, String answer, Conversation conversation, LinearLayout thread) {
        if (conversation != a.ticketConversation || !a.ticketPageVisible()) {
            return;
        }
        thread.removeAllViews();
        if (error != null) {
            thread.addView(UiHelper.createEmptyState(a, "warning", "تعذّر تحميل التذكرة", error, "إعادة المحاولة", a::loadTicketThread));
            return;
        }
        JSONObject ticket;
        try {
            ticket = new JSONObject(answer).getJSONObject("ticket");
        } catch (Exception e) {
            return;
        }
        String status = ticket.optString("status");
        LinearLayout head = UiHelper.createCardLayout(a);
        head.addView(UiHelper.createRowHeader(a, "support", ticket.optString("subject"),
                UiHelper.createBadge(ticketStatusColor(status), a, ticketStatusLabel(status))));
        head.addView(UiHelper.createCaption(a, "#" + ticket.optString("code") + " · " + ticket.optString("category")));
        thread.addView(head);
        JSONArray messages = ticket.optJSONArray("messages");
        for (int i = 0; messages != null && i < messages.length(); i++) {
            thread.addView(supportBubble(a, messages.optJSONObject(i)));
        }
        int rating = ticket.optInt("rating");
        if (rating > 0) {
            thread.addView(UiHelper.createSmallText(a, "تقييمك: " + "★★★★★".substring(0, rating) + "☆☆☆☆☆".substring(rating)));
        } else if ("answered".equals(status)) {
            LinearLayout stars = UiHelper.createHorizontalLayout(a);
            stars.addView(UiHelper.createSmallText(a, "قيّم ردّ الدعم: "));
            for (int i = 1; i <= 5; i++) {
                TextView star = UiHelper.createTextView(a, "☆", 26, UiHelper.colorGold, true);
                star.setContentDescription("تقييم " + i);
                String value = String.valueOf(i);
                star.setOnClickListener(new ClickRouter(a, conversation, value, thread, 3));
                stars.addView(star);
            }
            thread.addView(stars, UiHelper.createMarginParams(a, 10, 0));
        }
        ScrollView scroll = (ScrollView) thread.getParent();
        scroll.post(new ScrollToEnd(scroll, 2));
    }

    /** One message of a thread: the user's on the start side, support's on the end side. */
    public static View supportBubble(MainActivity a, JSONObject message) {
        boolean mine = "user".equals(message.optString("from"));
        LinearLayout bubble = UiHelper.createTintedCard(a, mine ? UiHelper.colorGold : UiHelper.colorBlue);
        bubble.addView(UiHelper.createCaption(a, message.optString("name") + " · " + UiHelper.formatDateTime(message.optLong("at"))));
        if (!message.optString("text").isEmpty()) {
            bubble.addView(UiHelper.createTextView(a, message.optString("text"), 15, UiHelper.colorTextPrimary, false));
        }
        if (!message.optString("image").isEmpty()) {
            bubble.addView(supportImage(a, backendUrl + "/media/" + message.optString("image")));
        }
        LinearLayout.LayoutParams params = UiHelper.createMarginParams(a, 6, 6);
        params.width = WRAP_CONTENT;
        params.gravity = mine ? Gravity.START : Gravity.END;
        bubble.setLayoutParams(params);
        return bubble;
    }

    /** Rates the open ticket with 1..5 stars, then reloads its thread. */
    public static void submitTicketRating(MainActivity a, Conversation conversation, String value, LinearLayout thread, View v) {
        if (conversation != a.ticketConversation) {
            return;
        }
        v.setEnabled(false);
        String id = a.openTicketId;
        a.executor.execute(() -> {
            String error = null;
            try {
                JSONObject data = new JSONObject().put("ticketId", id).put("rating", Integer.parseInt(value));
                a.callableResult(a.callFunction("rateSupportTicket", data));
            } catch (Exception e) {
                error = a.friendlyError(e.getMessage());
            }
            String shown = error;
            a.runOnUiThread(() -> {
                a.toast(shown != null ? shown : "شكراً لتقييمك.");
                a.loadTicketThread();
            });
        });
    }

    /** Sends the reply typed on the ticket page. */
    public static void onSendInputClick(MainActivity a, EditText input, Button button, View v) {
        String text = input.getText().toString().trim();
        if (text.isEmpty()) {
            a.toast("اكتب رسالتك أولاً.");
            return;
        }
        button.setEnabled(false);
        a.executor.execute(new ActivityJsonTask(a, text, new JSONArray()));
    }

    /** Background step of a ticket reply; attachments are the reply's pictures (none from the page yet). */
    public static void postTicketReply(MainActivity a, String text, JSONArray attachments) {
        String id = a.openTicketId;
        String error = null;
        try {
            a.callableResult(a.callFunction("supportTicketReply", new JSONObject().put("ticketId", id).put("text", text)
                    .put("attachments", attachments)));
        } catch (Exception e) {
            error = a.friendlyError(e.getMessage());
        }
        String shown = error;
        a.runOnUiThread(() -> {
            if (shown != null) {
                a.toast(shown);
                if (a.ticketPageVisible()) {
                    a.ticketPage.findViewWithTag("ticketSend").setEnabled(true);
                }
                return;
            }
            a.ticketPageDraft = "";
            if (a.ticketPageVisible() && id.equals(a.openTicketId)) {
                openTicketPage(a, id);
            }
        });
    }

    /** Leaves the ticket page; the unsent reply stays as the draft of that ticket. */
    public static void closeTicketPage(MainActivity a) {
        if (a.ticketPage == null) {
            return;
        }
        a.root.removeView(a.ticketPage);
        a.ticketPage = null;
        a.ticketConversation = null;
        new MainActivityTask(a, 15).run();
    }

    public static void scrollTicketToEnd(MainActivity a, ScrollView scroll) {
        if (a.ticketPageVisible()) {
            scroll.post(new ScrollToEnd(scroll, 2));
        }
    }

    public static void invokeSupportScrollToEnd(ScrollView scroll) {
        scroll.fullScroll(View.FOCUS_DOWN);
    }

    public static void scrollTicketPageToEnd(ScrollView scroll) {
        invokeSupportScrollToEnd(scroll);
    }

    public static Button supportButton(MainActivity a, String label) {
        Button button = new Button(a);
        button.setText(label);
        button.setAllCaps(false);
        button.setTextColor(UiHelper.colorOnGold);
        button.setBackground(UiHelper.createRoundedDrawable(a, UiHelper.colorGold, 12));
        return button;
    }

    // ---- Support chat --------------------------------------------------------------------

    /** The support chat: answers to common questions, chosen from topic bubbles. */
    public static void runSupportChat(MainActivity a) {
        Dialog dialog = new Dialog(a, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        LinearLayout column = UiHelper.createVerticalLayout(a);
        column.setBackgroundColor(UiHelper.colorBackground);
        int pad = UiHelper.dp(a, 16);
        column.setPadding(pad, pad, pad, pad);
        column.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        column.addView(UiHelper.createHeader(a, "محادثة الدعم", "إجابات سريعة، أو افتح تذكرة", "إغلاق", dialog::dismiss));
        ScrollView scroll = new ScrollView(a);
        LinearLayout thread = UiHelper.createVerticalLayout(a);
        scroll.addView(thread);
        column.addView(scroll, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f));
        TextView ticket = UiHelper.createButton(a, "فتح تذكرة دعم", null, 1);
        ticket.setOnClickListener(v -> {
            dialog.dismiss();
            new MainTask(a, 18).run();
        });
        column.addView(ticket);
        dialog.setContentView(column);
        dialog.setOnDismissListener(d -> {
            a.supportChatOpen = false;
            a.supportChatThread = null;
        });
        a.supportChatOpen = true;
        a.supportChatThread = thread;
        a.supportChatHistory.clear();
        dialog.show();
        askSupportChat(a, "");
    }

    /** Asks the chat about one topic (an empty key gets the greeting and the topic list). */
    public static void askSupportChat(MainActivity a, String key) {
        LinearLayout thread = a.supportChatThread;
        if (thread == null) {
            return;
        }
        String question = null;
        for (SupportMessage topic : a.supportChatHistory.isEmpty() ? new ArrayList<SupportMessage>()
                : supportTopics(a.supportChatHistory.get(a.supportChatHistory.size() - 1))) {
            if (topic.reference.equals(key)) {
                question = topic.title;
            }
        }
        String asked = question;
        ArrayList<SupportMessage> history = a.supportChatHistory;
        a.executor.execute(() -> {
            SupportMessage reply;
            ArrayList<SupportMessage> topics = new ArrayList<>();
            try {
                JSONObject answer = a.callableResult(a.callFunction("supportChat", new JSONObject().put("topic", key)));
                JSONObject body = answer.optJSONObject("reply");
                ArrayList<String> lines = new ArrayList<>();
                JSONArray items = body.optJSONArray("lines");
                for (int i = 0; items != null && i < items.length(); i++) {
                    lines.add(items.optString(i));
                }
                reply = new SupportMessage(body.optString("title"), lines);
                JSONArray list = answer.optJSONArray("topics");
                for (int i = 0; list != null && i < list.length(); i++) {
                    SupportMessage topic = new SupportMessage(0, list.optJSONObject(i).optString("title"));
                    topic.reference = list.optJSONObject(i).optString("key");
                    topics.add(topic);
                }
            } catch (Exception e) {
                reply = new SupportMessage(2, a.friendlyError(e.getMessage()));
            }
            reply.replies.addAll(topics);
            a.runOnUiThread(new DialogActionTask(a, reply, asked, history, topics, thread));
        });
    }

    public static ArrayList<SupportMessage> supportTopics(SupportMessage reply) {
        ArrayList<SupportMessage> topics = new ArrayList<>();
        for (Object topic : reply.replies) {
            topics.add((SupportMessage) topic);
        }
        return topics;
    }

    /** Adds the question (filter) and the chat's answer to the thread, then the topic bubbles. */
    public static void renderSupportMessage(MainActivity a, SupportMessage reply, String question, ArrayList history,
            ArrayList topics, LinearLayout thread) {
        if (thread != a.supportChatThread) {
            return;
        }
        history.add(reply);
        View old = thread.findViewWithTag("supportBubbles");
        if (old != null) {
            thread.removeView(old);
        }
        if (question != null) {
            thread.addView(supportBubble(a, chatLine("user", a.profile == null ? "" : a.profile.optString("name"), question)));
        }
        StringBuilder text = new StringBuilder(reply.title);
        for (Object line : reply.items) {
            text.append('\n').append(line);
        }
        thread.addView(supportBubble(a, chatLine("support", "مساعد الدعم", text.toString())));
        LinearLayout bubbles = UiHelper.createVerticalLayout(a);
        bubbles.setTag("supportBubbles");
        for (Object item : topics) {
            SupportMessage topic = (SupportMessage) item;
            bubbles.addView(UiHelper.createChip(a, topic.title, false, new ActivityActionRunnable2(a, topic.reference, 15)));
        }
        thread.addView(bubbles);
        ScrollView scroll = (ScrollView) thread.getParent();
        scroll.post(new ScrollToEnd(scroll, 1));
    }

    public static JSONObject chatLine(String from, String name, String text) {
        try {
            return new JSONObject().put("from", from).put("name", name).put("text", text).put("at", System.currentTimeMillis());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // ==== Media, device and push ====
    // ---- Pictures, QR scanner, device location ----------------------------------------------

    /** A picture of a message: shown in place with a fallback text and a retry when it fails; a tap opens it full screen. */
    public static View supportImage(MainActivity a, String url) {
        FrameLayout frame = new FrameLayout(a);
        frame.setBackground(UiHelper.createRoundedDrawable(a, UiHelper.colorSurface, 12));
        ImageView image = new ImageView(a);
        image.setTag(url);
        image.setContentDescription("صورة مرفقة");
        frame.addView(image, new FrameLayout.LayoutParams(MATCH_PARENT, UiHelper.dp(a, 160)));
        ProgressBar bar = new ProgressBar(a);
        frame.addView(bar, new FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.CENTER));
        TextView fallback = UiHelper.createSmallText(a, "تعذّر تحميل الصورة. اضغط لإعادة المحاولة.");
        fallback.setVisibility(View.GONE);
        frame.addView(fallback, new FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.CENTER));
        Runnable[] done = new Runnable[1];
        done[0] = new BackgroundTaskRunnable(url, image, bar, fallback, a, frame, done);
        ImageLoader.executor.execute(new BackgroundTask(url, url, 1600, a, done[0]));
        return frame;
    }

    /** A downloaded picture for the views that wait for url; a tap opens it full screen. */
    public static void onBitmapLoaded(MainActivity a, String url, Bitmap bitmap) {
        View view = a.root.findViewWithTag(url);
        if (view instanceof ImageView && bitmap != null) {
            ((ImageView) view).setImageBitmap(bitmap);
            view.setOnClickListener(new ClickActionListener(a, 7, bitmap));
            // Filled: the next download of the same url (another offer of that business) fills the next view waiting for it.
            view.setTag(null);
        }
    }

    /** Background step: a list picture is downloaded, then handed to the view waiting for its url. */
    public static void loadListPicture(MainActivity a, String url) {
        try {
            a.runOnUiThread(new TaskRunnable(a, ImageLoader.downloadBitmap(200, url), url, 10));
        } catch (IOException e) {
            // A picture that cannot be had leaves the row's icon.
        }
    }

    /** Shows a picture that is already in memory in the full-screen viewer. */
    public static void onBitmapClick(MainActivity a, Bitmap bitmap, View v) {
        String key = "bitmap:" + System.identityHashCode(bitmap);
        ImageLoader.bitmapCache.put(key, bitmap);
        ImageLoader.showFullscreenImage(a, key);
    }

    /** The QR code of text as a PNG picture, drawn by zxing's QR writer, for the cards that show a code to scan. */
    public static byte[] qrPng(String text) {
        try {
            BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 400, 400);
            int[] pixels = new int[400 * 400];
            for (int i = 0; i < pixels.length; i++) {
                pixels[i] = matrix.get(i % 400, i / 400) ? Color.BLACK : Color.WHITE;
            }
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            Bitmap.createBitmap(pixels, 400, 400, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
            return png.toByteArray();
        } catch (WriterException e) {
            return null;
        }
    }

    /** A picture picked for the new-ticket form. */
    public static void setNewTicketImage(MainActivity a, Uri uri) {
        a.newTicketImage = uri;
        new MainActivityTask(a, 16).run();
    }

    /** The QR scanner is showing: a live refresh must not rebuild the screen under it. */
    public boolean scannerVisible;
    public CameraDevice scannerCamera;
    public ImageReader scannerImageReader;
    public CameraCaptureSession scannerSession;
    public Handler scannerHandler;
    public HandlerThread scannerThread;

    public String scanOfferId = "";
    public Dialog scannerDialog;
    public TextureView scannerPreview;

    /** The QR scanner for redeeming offerId: the camera preview, and the code typed by hand as a fallback. */
    public static void openScanner(MainActivity a, String offerId) {
        a.scanOfferId = offerId;
        Dialog dialog = new Dialog(a, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        LinearLayout column = UiHelper.createVerticalLayout(a);
        column.setBackgroundColor(UiHelper.colorBackground);
        column.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        int pad = UiHelper.dp(a, 16);
        column.setPadding(pad, pad, pad, pad);
        column.addView(UiHelper.createHeader(a, "امسح رمز المنشأة", "وجّه الكاميرا إلى رمز QR لدى المنشأة", "إغلاق", dialog::dismiss));
        TextureView preview = new TextureView(a);
        preview.setSurfaceTextureListener(new ScannerSurfaceListener(a));
        a.scannerPreview = preview;
        column.addView(preview, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f));
        EditText code = new EditText(a);
        code.setHint("أو اكتب الرمز");
        code.setTextColor(UiHelper.colorTextPrimary);
        column.addView(code);
        TextView use = UiHelper.createButton(a, "متابعة", null, 0);
        use.setOnClickListener(v -> {
            String text = code.getText().toString().trim();
            if (!text.isEmpty()) {
                new ActivityActionRunnable2(a, text, 16).run();
            }
        });
        column.addView(use);
        dialog.setContentView(column);
        dialog.setOnDismissListener(d -> {
            a.scannerVisible = false;
            a.scannerDialog = null;
            a.stopScanner();
        });
        a.scannerVisible = true;
        a.scannerDialog = dialog;
        dialog.show();
    }

    /** A code read by the scanner (or typed in it): the scanner closes and the redeem goes ahead. */
    public static void onScannedCode(MainActivity a, String text) {
        if (a.scannerDialog != null) {
            a.scannerDialog.dismiss();
        }
        a.executor.execute(new StringPairTask2(a, a.scanOfferId, text, 5)::run);
    }

    /** A camera frame (its luminance plane): a QR code read in it goes on like a typed code, once. */
    public static void onScanFrame(MainActivity a, byte[] luma, int rowStride, int width, int height) {
        try {
            String text = new QRCodeReader().decode(new BinaryBitmap(
                    new HybridBinarizer(new PlanarYUVLuminanceSource(
                            luma, rowStride, height, 0, 0, width, height, false)))).getText();
            a.runOnUiThread(() -> {
                if (a.scannerVisible) {
                    // The first code read ends the scan here, before the dialog's dismiss runs, so later frames do nothing.
                    a.scannerVisible = false;
                    new ActivityActionRunnable2(a, text, 16).run();
                }
            });
        } catch (ReaderException e) {
            // No code in this frame: the next one is tried.
        }
    }

    /** Opens the back camera for the preview; frames go to scannerImageReader on the camera thread. */
    public void startCamera(SurfaceTexture preview) {
        CameraManager manager = (CameraManager) getSystemService(CAMERA_SERVICE);
        try {
            String[] ids = manager.getCameraIdList();
            if (ids.length == 0) {
                toast("لا توجد كاميرا على هذا الجهاز.");
                return;
            }
            scannerThread = new HandlerThread("scanner");
            scannerThread.start();
            scannerHandler = new Handler(scannerThread.getLooper());
            scannerImageReader = ImageReader.newInstance(1280, 720, ImageFormat.YUV_420_888, 2);
            scannerImageReader.setOnImageAvailableListener(reader -> {
                Image frame = reader.acquireLatestImage();
                if (frame != null) {
                    Image.Plane luma = frame.getPlanes()[0];
                    byte[] bytes = new byte[luma.getBuffer().remaining()];
                    luma.getBuffer().get(bytes);
                    int width = frame.getWidth();
                    int height = frame.getHeight();
                    frame.close();
                    onScanFrame(this, bytes, luma.getRowStride(), width, height);
                }
            }, scannerHandler);
            preview.setDefaultBufferSize(1280, 720);
            manager.openCamera(ids[0], new ScannerCameraCallback(this, new Surface(preview)), scannerHandler);
        } catch (SecurityException e) {
            requestPermissions(new String[] {Manifest.permission.CAMERA}, 7303);
            toast("اسمح باستخدام الكاميرا لمسح الرمز.");
        } catch (CameraAccessException e) {
            toast("تعذر فتح الكاميرا.");
        }
    }

    /** The camera allowed while the scanner shows: its preview starts on the surface that asked for it. */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 7303 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED && scannerVisible
                && scannerPreview.isAvailable()) {
            stopScanner();
            startCamera(scannerPreview.getSurfaceTexture());
        }
    }

    /** Called by ScannerCameraCallback once the camera is open: preview and frame reader in one session. */
    public void createScannerSession(Surface preview, Surface reader) {
        try {
            CaptureRequest.Builder request = scannerCamera.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            request.addTarget(preview);
            request.addTarget(reader);
            scannerCamera.createCaptureSession(Arrays.asList(preview, reader), new CameraSessionCallback(this, request), scannerHandler);
        } catch (CameraAccessException | IllegalStateException e) {
            runOnUiThread(new CameraErrorToast(new CameraSessionCallback(this, null), 0));
        }
    }

    /** Closes the session, the camera and the frame reader, and ends the camera thread. */
    public void stopScanner() {
        if (scannerSession != null) {
            scannerSession.close();
            scannerSession = null;
        }
        if (scannerCamera != null) {
            scannerCamera.close();
            scannerCamera = null;
        }
        if (scannerImageReader != null) {
            scannerImageReader.close();
            scannerImageReader = null;
        }
        if (scannerThread != null) {
            scannerThread.quitSafely();
            scannerThread = null;
            scannerHandler = null;
        }
    }

    /** The last fix that a location request delivered, for the screens that sort by distance. */
    public Location deviceLocation;

    /** A location request for the app's own use ended: keep the fix, or say why there is none. */
    public static void onLocationResult(MainActivity a, Location location, String error) {
        if (location != null) {
            a.deviceLocation = location;
        } else {
            a.toast(error != null ? error : "تعذّر تحديد موقعك.");
        }
    }

    /** The timeout of a location request: unless a fix came first, the last known location answers. */
    public static void onLocationTimeout(boolean[] fired, Location lastKnown, LocationCallback callback) {
        if (fired[0]) {
            return;
        }
        fired[0] = true;
        callback.onLocation(lastKnown, lastKnown == null ? "تعذّر تحديد موقعك. تأكّد من تشغيل خدمة الموقع." : null);
    }

    /** One location fix for callback; after 15 s without one the last known location answers. */
    public void obtainDeviceLocation(boolean precise, LocationCallback callback) {
        LocationManager manager = (LocationManager) getSystemService(LOCATION_SERVICE);
        boolean[] fired = new boolean[1];
        try {
            String provider = precise && manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                    ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
            Location lastKnown = manager.getLastKnownLocation(provider);
            Handler handler = new Handler(getMainLooper());
            TaskRunnable timeout = new TaskRunnable(fired, lastKnown, callback, 18);
            handler.postDelayed(timeout, 15000);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                SdkCompat.requestCurrentLocation(manager, provider, getMainExecutor(),
                        new LocationResultCallback(fired, handler, timeout, callback, lastKnown));
            } else {
                manager.requestSingleUpdate(provider, new SingleLocationListener(fired, handler, timeout, callback), getMainLooper());
            }
        } catch (SecurityException e) {
            requestPermissions(new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, 7304);
            callback.onLocation(null, "اسمح للتطبيق باستخدام موقعك ثم حاول مجدداً.");
        }
    }

    /** A current-location answer (API 30+): without a fix the timeout answers at once with the last known. */
    public static void onCurrentLocation(boolean[] completed, Handler handler, TaskRunnable timeout, LocationCallback callback,
            Location lastKnown, Location fix) {
        if (completed[0]) {
            return;
        }
        handler.removeCallbacks(timeout);
        if (fix == null) {
            timeout.run();
            return;
        }
        completed[0] = true;
        callback.onLocation(fix, null);
    }

    /** The "use these coordinates" tap of a form: only a captured location goes on to the listener. */
    public static void onCoordinatesClick(double[] coords, boolean[] hasCoords, Listener listener, View v) {
        if (hasCoords[0]) {
            listener.run();
        } else {
            UiHelper.showSnackbar((Activity) v.getContext(), "حدّد الموقع أولاً.", true);
        }
    }

    /** A location for a form: the coordinates go into coords, the button shows the result. */
    public static void handleLocationResult(MainActivity a, Button button, Runnable onDone, double[] coords, boolean[] hasFix,
            Location location, String error) {
        button.setEnabled(true);
        if (location == null) {
            button.setText("تحديد الموقع");
            a.toast(error != null ? error : "تعذّر تحديد موقعك.");
            return;
        }
        coords[0] = location.getLatitude();
        coords[1] = location.getLongitude();
        hasFix[0] = true;
        button.setText("تم تحديد الموقع ✓");
        if (onDone != null) {
            onDone.run();
        }
    }

    // ---- Push: token, live refresh, notification reach --------------------------------------

    /** Background step: stores the messaging token on the signed-in user, unless this account has it already. */
    public static void uploadFcmTokenFor(MainActivity a, String token) {
        // The uploaded mark is kept per account, so a second account on this device gets the token too.
        String uploaded = "fcmTokenUploaded:" + (a.profile == null ? "" : a.profile.optString("uid"));
        SharedPreferences prefs = a.getSharedPreferences("dahab-native", MODE_PRIVATE);
        if (token == null || token.isEmpty() || a.session.token.isEmpty() || token.equals(prefs.getString(uploaded, ""))) {
            return;
        }
        try {
            a.callableResult(a.callFunction("registerFcmToken", new JSONObject().put("token", token)));
            prefs.edit().putString(uploaded, token).apply();
        } catch (Exception e) {
            // The next start tries again, since this account's mark still differs.
        }
    }

    /** A token task finished: keep its token like DahabMessagingService.onNewToken does, and upload it. */
    public static void keepAndUploadFcmToken(MainActivity a, ReviewTask task) {
        if (task.exception() != null || !(task.result() instanceof String)) {
            return;
        }
        String token = (String) task.result();
        a.getSharedPreferences("dahab-native", MODE_PRIVATE).edit().putString("fcmToken", token).apply();
        a.executor.execute(new ActivityActionRunnable2(a, token, 28));
    }

    /** At start and after sign-in: ask Firebase Messaging for the token, whose listener keeps and uploads it,
     * and ask for notifications (the refresh broadcast's receiver is registered by the shell at start). */
    public static void requestPushTokenAndNotifications(MainActivity a) {
        CompletionCallback tokenRequest = new CompletionCallback();
        tokenRequest.task.addOnCompleteListener(new AdminRewardsLoadTask(a, -1));
        a.executor.execute(new AnimationEndAction(new FirebaseMessaging(a), 25, tokenRequest));
        new MainTask(a, -1).run();
    }

    /** Asks once to allow notifications when the app may not post them. */
    public static void showNotificationReachPrompt(MainActivity a) {
        NotificationManager manager = (NotificationManager) a.getSystemService(NOTIFICATION_SERVICE);
        boolean allowed = manager == null || manager.areNotificationsEnabled();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            allowed = allowed && a.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;
        }
        if (allowed || a.prefs().getBoolean("notificationPromptShown", false)) {
            return;
        }
        a.prefs().edit().putBoolean("notificationPromptShown", true).apply();
        DialogClickListener5 choice = new DialogClickListener5(a, 2);
        new AlertDialog.Builder(a).setTitle("فعّل الإشعارات")
                .setMessage("لتصلك ردود الدعم والعروض ونقاطك الجديدة فور حدوثها.")
                .setPositiveButton("تفعيل", choice).setNegativeButton("ليس الآن", choice).show();
    }

    public static void onNotificationReachPromptChoice(MainActivity a, DialogInterface d, int which) {
        d.dismiss();
        if (which != DialogInterface.BUTTON_POSITIVE) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            a.requestPermissions(new String[] {Manifest.permission.POST_NOTIFICATIONS}, 7302);
        } else {
            a.startActivity(new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS).putExtra(Settings.EXTRA_APP_PACKAGE, a.getPackageName()));
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        openFromPush(this, intent);
    }

    /** Opens what a tapped notification points at (DahabMessagingService sets the extras). */
    public static void openFromPush(MainActivity a, Intent intent) {
        if (intent == null || a.profile == null) {
            return;
        }
        String ticketId = intent.getStringExtra("dahabSupportTicketId");
        if (ticketId != null && !ticketId.isEmpty()) {
            intent.removeExtra("dahabSupportTicketId");
            new MainTask(a, 27).run();
            new ActivityActionRunnable2(a, ticketId, 20).run();
        } else if ("field_rep_chat".equals(intent.getStringExtra("kind"))) {
            intent.removeExtra("kind");
            new MainActivityTask(a, 25).run();
        } else if ("announcement".equals(intent.getStringExtra("kind"))) {
            intent.removeExtra("kind");
            new ActivityActionRunnable2(a, intent.getStringExtra("announcementId"), 18).run();
        } else if (intent.getBooleanExtra("dahabOpenApplicationThread", false)) {
            intent.removeExtra("dahabOpenApplicationThread");
            new MainTask(a, 12).run();
        }
    }
}
