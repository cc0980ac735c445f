package com.tellenor.dahab;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import org.json.JSONObject;

/**
 * The app's only activity: it builds every screen in code and holds the session, the backend
 * calls and the steps that the dispatcher classes run.
 */
public class MainActivity extends Activity {
    // ---- 00-core ----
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
        root = new FrameLayout(this);
        root.setBackgroundColor(UiHelper.colorBackground);
        root.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        ScrollView scroll = new ScrollView(this);
        content = UiHelper.createVerticalLayout(this);
        int pad = UiHelper.dp(this, 20);
        content.setPadding(pad, pad, pad, pad);
        scroll.addView(content);
        root.addView(scroll);
        setContentView(root);
        SharedPreferences prefs = prefs();
        session.token = prefs.getString("token", "");
        try {
            profile = session.token.isEmpty() ? null : new JSONObject(prefs.getString("profile", "{}"));
        } catch (Exception e) {
            profile = null;
        }
        if (profile == null) {
            showSignIn(false);
        } else {
            showDashboard();
        }
    }

    public SharedPreferences prefs() {
        return getSharedPreferences("dahab", Context.MODE_PRIVATE);
    }

    // ---- Backend calls -------------------------------------------------------------------

    /** Starts a signed-in callable function call; callableResult waits for it. */
    public Object callFunction(String name, JSONObject data) throws Exception {
        return startCall(name, data, session.token);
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

    static String readAll(InputStream in) throws IOException {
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
                || m.contains("ConnectException") || m.contains("UNAVAILABLE")) {
            return "تعذّر الاتصال بالخادم. تحقّق من الإنترنت وحاول مرة أخرى.";
        }
        if (m.contains("UNAUTHENTICATED")) {
            return "انتهت الجلسة. سجّل الدخول من جديد.";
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
        content.addView(UiHelper.createTextView(this, "ذهب", 30, UiHelper.colorGold, true));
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
        TextView other = UiHelper.createButton(this, staff ? "دخول العملاء والتجار" : "دخول موظفي المتجر", null, 1);
        other.setOnClickListener(v -> showSignIn(!staff));
        content.addView(other, fieldParams());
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
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.topMargin = UiHelper.dp(this, 12);
        return params;
    }

    public static void onAuthButtonClick(MainActivity a, EditText email, EditText password, View v) {
        a.signIn(email, password, v, false);
    }

    public static void invokeMerchantPanelSubmit(MainActivity a, EditText email, EditText password, View v) {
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
                showDashboard();
            });
        });
    }

    // ---- Dashboard -----------------------------------------------------------------------

    /** Rebuilds the signed-in user's dashboard. */
    public void showDashboard() {
        content.removeAllViews();
        if (profile == null) {
            showSignIn(false);
            return;
        }
        LinearLayout header = UiHelper.createCardLayout(this);
        header.addView(UiHelper.createTextView(this, profile.optString("name"), 20, UiHelper.colorTextPrimary, true));
        header.addView(UiHelper.createTextView(this, roleLabel(profile.optString("role")), 14, UiHelper.colorGold, false));
        content.addView(header);
        header.setGravity(Gravity.START);
    }

    static String roleLabel(String role) {
        switch (role) {
            case "merchant": return "صاحب متجر";
            case "staff": return "موظف متجر";
            case "admin": return "مدير النظام";
            case "fieldRep": return "مندوب ميداني";
            default: return "عميل";
        }
    }

    // ---- 10-F1 ----


    // ---- 20-F2 ----


    // ---- 30-F3 ----


    // ---- 40-A ----
    // ---- A1 customer home ----

    /** The customer's dashboard: name and role on top, then the wallet and the customer's sections. */
    static void runDashboardPanel(MainActivity a) {
        a.content.removeAllViews();
        LinearLayout header = UiHelper.createCardLayout(a);
        header.addView(UiHelper.createTextView(a, a.profile.optString("name"), 20, UiHelper.colorTextPrimary, true));
        header.addView(UiHelper.createTextView(a, roleLabel(a.profile.optString("role")), 14, UiHelper.colorGold, false));
        a.content.addView(header);
    }

    // ---- 50-M ----
    // ---- M1 merchant panel -------------------------------------------------------------------

    /** The merchant owner's or staff member's dashboard: name and role on top, then the panel. */
    static void invokeShowMerchantPanel(MainActivity a) {
        a.content.removeAllViews();
        JSONObject p = a.profile == null ? new JSONObject() : a.profile;
        LinearLayout header = UiHelper.createCardLayout(a);
        header.addView(UiHelper.createTextView(a, p.optString("name"), 20, UiHelper.colorTextPrimary, true));
        header.addView(UiHelper.createTextView(a, roleLabel(p.optString("role")), 14, UiHelper.colorGold, false));
        a.content.addView(header);
    }

    // ---- 60-R ----
    // ---- R1 field rep ------------------------------------------------------------------------

    /** The field rep's own session (code and password sign-in); null when no rep is signed in. */
    public Session fieldRep;
    /** The signed-in rep's record (code, name, desk) as the sign-in answered it. */
    public JSONObject fieldRepProfile;

    /** The field rep dashboard: the rep's name and role on top, then the rep's tabs. */
    static void runFieldRepPanel(MainActivity a) {
        a.content.removeAllViews();
        JSONObject rep = a.fieldRepProfile == null ? new JSONObject() : a.fieldRepProfile;
        LinearLayout header = UiHelper.createCardLayout(a);
        header.addView(UiHelper.createTextView(a, rep.optString("name"), 20, UiHelper.colorTextPrimary, true));
        header.addView(UiHelper.createTextView(a, roleLabel("fieldRep"), 14, UiHelper.colorGold, false));
        a.content.addView(header);
    }

    // ---- 70-D ----
    // ---- D1 admin ----------------------------------------------------------------------------

    /** The admin dashboard: the admin's name and role on top, then the admin tabs. */
    static void runAdminPanel(MainActivity a) {
        a.content.removeAllViews();
        JSONObject me = a.profile == null ? new JSONObject() : a.profile;
        LinearLayout header = UiHelper.createCardLayout(a);
        header.addView(UiHelper.createTextView(a, me.optString("name"), 20, UiHelper.colorTextPrimary, true));
        header.addView(UiHelper.createTextView(a, roleLabel("admin"), 14, UiHelper.colorGold, false));
        a.content.addView(header);
    }

    // ---- 80-S ----


    // ---- 90-IP ----

}
