/*
 * Builds the field-rep part of the app's UI from JSON that is already loaded: a card for the
 * linked rep, a tree-ordered list of businesses with an activity filter, and a visit list with
 * outcome filters that puts due visits first. It also opens full-screen dialogs for a rep chat,
 * the field desk or library, a new-visit form and a follow-up date picker. The public fields hold
 * the screen state that the list builders read, such as the selected filters and the loaded
 * dashboard, and reset() puts most of them back to their defaults. Clicks are wired to listener
 * objects built with this controller, or with a dialog, plus a numeric action code. Visit updates
 * and chat transfers are posted to the activity's executor, so they do not run on the calling
 * thread.
 */
package com.tellenor.dahab;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import static com.tellenor.dahab.Ui.*;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

import app.appcheck.impl.AnimationEndAction;
import callbacks.LocationTask;
import model.CategoryEntry;
import tasks.SessionTask;
import app.support.SortComparator;
import strings.StringUtil;

/**
 * All state lives in mutable public fields with no locking. The builders create views and dialogs
 * directly, so call them from the thread that owns the activity's views.
 */
public final class FieldRepController {
    /** تسميات حالة نشاط المنشأة. */
    public static final String[][] businessStatusLabels = {
            {"active", "نشطة"},
            {"slow", "بطيئة"},
            {"stopped", "متوقفة"},
            {"pending", "قيد المراجعة"},
            {"other", "غير مفعّلة"}
    };
    /** حالة الزيارة الميدانية مقروءة. */
    public static final String[][] visitOutcomeLabels = {
            {"agreed", "وافقت"},
            {"refused", "لم توافق"},
            {"later", "زيارة لاحقة"}
    };

    /**
     * Every day key in this class is formatted in this zone, so "today" and stored visit days are
     * compared on the same calendar whatever the device's default zone is.
     */
    public static final TimeZone damascusZone = TimeZone.getTimeZone("Asia/Damascus");

    /**
     * Adds 3 × 86,400,000 ms (259,200,000 ms) to the current instant and formats the result as a
     * yyyy-MM-dd day in the Damascus zone. For example, 23:00 on day D gives the key for D+3.
     * Locale.US keeps the digits ASCII, so the key compares correctly as a string against other
     * keys.
     */
    public static String threeDaysAheadKey() {
        // A new formatter is made on every call because SimpleDateFormat is not thread-safe, so a
        // shared instance could corrupt output when called from different threads.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        dateFormat.setTimeZone(damascusZone);
        return dateFormat.format(new Date(System.currentTimeMillis() + 3 * 86400000L));
    }

    /**
     * This is the same object passed to the constructor, cast to ActivityBridge. Every Activity,
     * executor and toast used in this class is reached through host.activity.
     */
    public final ActivityBridge host;
    /** حوار مكتب الميدان المفتوح حالياً، إن وُجد. */
    public DocumentRequestDialog deskDialog;

    /** ── حالة شاشة المندوب ── */
    public JSONObject internalDashboardData;
    public String internalQueryText = "";
    /**
     * Starts at "home", and reset() restores that value.
     */
    public String internalCurrentTab = "home";
    /** تصفية نشاط المنشآت: all / active / slow / stopped / pending. */
    public String internalBusinessActivityFilter = "all";
    public JSONArray chatsData;
    public String internalSelectedRepName = "";
    public JSONObject internalSelectedBusiness;
    /** بيانات المندوب المربوط: hasRep / repName / unread. */
    public JSONObject repInfo;
    /** Chats tab (fieldRepChats) and visits tab (fieldRepVisits) load state. */
    public boolean chatsLoading, visitsLoading;
    /**
     * reset() leaves these error strings alone. It also leaves the loading flags, repInfo,
     * visitsData, dialogVisible, internalRefreshing and lastRefreshMillis unchanged, so a caller
     * that needs those cleared must do it separately.
     */
    public String chatsError = "", visitsError = "";
    public JSONObject visitsData;

    /**
     * The cast runs at construction. Passing a Host that is not an ActivityBridge throws
     * ClassCastException here rather than later.
     */
    public FieldRepController(Host host) {
        this.host = (ActivityBridge) host;
    }

    /** هل هذا المندوب هو "مكتب" مبيعات الميدان؟ */
    public static boolean isDeskRep(JSONObject rep) {
        // Only a real JSON boolean true counts. A string "true", the number 1, a missing key or a
        // null rep all return false.
        return rep != null && Boolean.TRUE.equals(rep.opt("desk"));
    }
    public boolean dialogVisible = false;
    public boolean internalRefreshing = false;
    /**
     * reset() clears this note text along with the query.
     */
    public String internalNoteText = "";
    /** تصفية الزيارات: all / plan / agreed / refused. */
    public String internalVisitOutcomeFilter = "all";
    public long lastRefreshMillis = 0L;
    /** زيارة «لاحقة» حلّ موعدها: nextVisitDay موجود ولا يتجاوز تاريخ اليوم. */
    public static boolean isVisitDue(String todayKey, JSONObject visit) {
        // A missing nextVisitDay reads as empty, and an empty value makes the visit not due. The
        // visit must be non-null, or this line throws.
        String nextVisitDay = visit.optString("nextVisitDay", "");
        // Day keys are zero-padded yyyy-MM-dd strings with the largest unit first, so string order
        // equals date order. A day equal to todayKey is due, and so is any earlier day. The
        // outcome must be exactly "later"; a visit with no outcome is never due.
        return "later".equals(visit.optString("outcome", ""))
                && !nextVisitDay.isEmpty()
                && nextVisitDay.compareTo(todayKey) <= 0;
    }

    /** يضيف المنشأة ثم كل فروعها؛ المجموعة visited تمنع التكرار والدورات. */
    public static void addWithChildren(JSONObject business, ArrayList allBusinesses,
            ArrayList ordered, HashSet visited) {
        // A business without a key reads as "". If the key is empty, every candidate that has no
        // parent also matches the parent test below and is pulled in as its child.
        String businessKey = business.optString("key", "");
        // HashSet.add returns false when the key was already seen. That stops a second copy of a
        // duplicate key and ends recursion when a parent chain loops back on itself, for example
        // A→B→A.
        if (!visited.add(businessKey)) {
            return;
        }
        // The node is added before its children, so output is pre-order: each parent comes before
        // its whole subtree. Siblings keep their order in allBusinesses.
        ordered.add(business);
        // The whole list is scanned for each added node, so the cost grows with the square of the
        // business count. Recursion depth equals the longest parent chain.
        int size = allBusinesses.size();
        for (int index = 0; index < size; index++) {
            JSONObject candidate = (JSONObject) allBusinesses.get(index);
            if (businessKey.equals(candidate.optString("parent", ""))) {
                addWithChildren(candidate, allBusinesses, ordered, visited);
            }
        }
    }

    /** يجمع الأجزاء غير الفارغة بالفاصل الأوسط (" · "). */
    public static String joinNonBlank(String... parts) {
        // Parts are trimmed, and null or blank parts are skipped, so no separator is doubled. For
        // example, (" a ", null, "", "b") gives "a · b", and all-blank input gives "".
        StringBuilder builder = new StringBuilder();
        for (String part : parts) {
            if (part == null || part.trim().isEmpty()) {
                continue;
            }
            if (builder.length() > 0) {
                builder.append(" · ");
            }
            builder.append(part.trim());
        }
        return builder.toString();
    }

    /**
     * Counts whole elapsed 24-hour blocks, not calendar days. Integer division truncates, so 23
     * hours ago is today, 36 or 47 hours is yesterday, and 48 hours gives the "2 days ago" form. A
     * future timestamp gives a negative count and reads as today.
     */
    public static String relativeDaysAgo(long epochMillis) {
        // Zero or a negative value is treated as no recorded time, which is what optLong returns
        // for a missing field.
        if (epochMillis <= 0) {
            return "لا يوجد";
        }
        long daysAgo = (System.currentTimeMillis() - epochMillis) / 86400000L;
        if (daysAgo < 1) {
            return "اليوم";
        }
        if (daysAgo == 1) {
            return "أمس";
        }
        return "قبل " + formatNumber(daysAgo) + " يوم";
    }

    /**
     * Uses the same ASCII yyyy-MM-dd form and Damascus zone as threeDaysAheadKey. That keeps it
     * comparable with stored nextVisitDay strings in isVisitDue.
     */
    public static String todayKey() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        format.setTimeZone(damascusZone);
        return format.format(new Date());
    }

    /** يحرّر ويصفّر لوحة المندوب الحالية. */
    public final void disposeDeskDialog() {
        DocumentRequestDialog current = deskDialog;
        if (current != null) {
            current.dismiss();
        }
        deskDialog = null;
    }

    /**
     * The desk dialog is dismissed before the fields are cleared, so no open desk outlives the
     * state it was built from.
     */
    public final void reset() {
        disposeDeskDialog();
        internalDashboardData = null;
        internalQueryText = "";
        internalCurrentTab = "home";
        internalBusinessActivityFilter = "all";
        chatsData = null;
        internalSelectedRepName = "";
        internalSelectedBusiness = null;
        internalNoteText = "";
        internalVisitOutcomeFilter = "all";
    }

    /**
     * Cancels any queued refreshTask on both transitions, so a poll scheduled before the change
     * never fires. When the app becomes visible again, a chat-mode desk that is showing and not
     * already loading calls refresh() at once. Library mode is not restarted here.
     */
    public final void onAppVisibilityChanged(boolean visible) {
        DocumentRequestDialog current = deskDialog;
        if (current != null) {
            current.refreshEnabled = visible;
            current.mainHandler.removeCallbacks(current.refreshTask);
            // عند العودة إلى الواجهة تُحمَّل رسائل المكتب فوراً إن لم يكن تحميل جارياً.
            if (visible && current.isShowing() && !current.libraryMode && !current.loading) {
                current.refresh();
            }
        }
    }

    // ══════════════════════════════════════════════════════════════
    // عرض شاشة المندوب
    // ══════════════════════════════════════════════════════════════

    /** يبني بطاقة المندوب المربوط: اسمه وعدد الرسائل الجديدة وزر فتح المحادثة. */
    public final void buildRepSection(LinearLayout root) {
        // Clears root first, so repeated calls replace the card instead of stacking it. When there
        // is no linked rep, root is left empty.
        MainActivity activity = host.activity;
        root.removeAllViews();
        if (repInfo == null || !repInfo.optBoolean("hasRep")) {
            return;
        }
        String repName = repInfo.optString("repName", "مندوب نور");
        // optLong gives 0 for a missing count, and the "new" badge is added only for a count above
        // zero.
        long unverifiedCount = repInfo.optLong("unread");

        LinearLayout card = createTintedCard(activity, colorGold);
        LinearLayout nameRow = createHorizontalLayout(activity);
        nameRow.addView(createTextView(activity, StringUtil.concat("مندوبكم من نور: ", repName), 17,
                colorTextPrimary, true),
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        if (unverifiedCount > 0) {
            nameRow.addView(createBadge(colorGold, activity, formatNumber(unverifiedCount).concat(" جديدة")));
        }
        card.addView(nameRow);
        TextView caption = createCaption(activity,
                "اسألوا مندوبكم مباشرة عن أي شيء في نور. وإن أردتم الإدارة فاستعملوا «مراسلة فريق نور» أدناه، أو حوّلوا المحادثة إليها.");
        caption.setPadding(0, dp(activity, 4), 0, dp(activity, 10));
        card.addView(caption);
        View chatButton = createButton(activity, "فتح المحادثة", "chat", 0);
        // The listener gets both this controller and root, so the rep card's container travels
        // with the click.
        chatButton.setOnClickListener(new ClickActionListener(this, root));
        card.addView(chatButton);
        root.addView(card);
    }

    /** يفتح محادثة المندوب المربوط. */
    public final void openRepChat(LinearLayout root) {
        // A missing repInfo or name falls back to the title without a name, instead of a title
        // ending in a colon.
        String repName = repInfo == null ? "" : repInfo.optString("repName", "");
        // A null businessKey means the chat body carries no businessKey. The AnimationEndAction is
        // the onClose runnable that the chat dialog hands to its dismiss listener.
        showChatDialog(null,
                repName.isEmpty() ? "مندوبكم من نور" : "مندوبكم من نور: ".concat(repName),
                new AnimationEndAction(this, 15, root));
    }

    /**
     * يفتح مكتب الميدان (محادثة) أو «مكتبتي» (الملفات ودليل المندوب) في حوار ملء الشاشة.
     */
    public final void showDeskDialog(final boolean libraryMode) {
        // The desk opens only when the loaded dashboard has a "rep" object marked desk:true. In
        // every other case the call does nothing, with no message.
        JSONObject desk = internalDashboardData == null ? null : internalDashboardData.optJSONObject("rep");
        if (!isDeskRep(desk)) {
            return;
        }
        // Any earlier desk dialog is dismissed before the new one is stored. This keeps deskDialog
        // pointing at the one that is actually open.
        disposeDeskDialog();
        // The message store is chosen by the desk's "code". A missing code reads as "" through
        // optString.
        DocumentRequestDialog screen = new DocumentRequestDialog(
                host, host.activity.fieldDeskStore(desk.optString("code")), desk.optString("name"),
                new FieldRepActionListener(this, 9));
        deskDialog = screen;
        Activity activity = screen.activity;
        // A Dialog cannot be shown on a finishing or destroyed activity. Here the screen's
        // dismissAction runs instead, and none of the views below are built.
        if (activity.isFinishing() || activity.isDestroyed()) {
            screen.dismissAction.run();
            return;
        }
        // onAppVisibilityChanged reads this flag, so library screens are never auto-refreshed when
        // the app returns to the foreground.
        screen.libraryMode = libraryMode;
        screen.dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar);
        FrameLayout scrim = new FrameLayout(activity);
        scrim.setFitsSystemWindows(true);
        scrim.setBackgroundColor(Color.BLACK);
        LinearLayout panel = createVerticalLayout(activity);
        // The panel takes focus in touch mode, and it is asked for focus just before show(). With
        // SOFT_INPUT_STATE_ALWAYS_HIDDEN, the message field does not grab focus, so the keyboard
        // stays closed when the dialog opens.
        panel.setFocusableInTouchMode(true);
        scrim.addView(panel, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

        LinearLayout bar = createHorizontalLayout(activity);
        bar.setPadding(dp(activity, 12), dp(activity, 10), dp(activity, 12), dp(activity, 8));
        bar.addView(createTextButton(activity, "رجوع", new ChatTask(screen, 7)));
        TextView titleView = createTextView(activity, libraryMode ? "مكتبتي" : "مكتب الميدان", 18,
                colorTextPrimary, true);
        titleView.setPadding(dp(activity, 8), 0, dp(activity, 8), 0);
        bar.addView(titleView, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        // Only the library has a manual refresh button. The chat view is refreshed by refresh()
        // and by visibility changes instead.
        if (libraryMode) {
            bar.addView(createTextButton(activity, "تحديث", new ChatTask(screen, 8)));
        }
        panel.addView(bar);

        screen.scrollView = new ScrollView(activity);
        screen.scrollView.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        screen.contentRow = createVerticalLayout(activity);
        screen.contentRow.setPadding(dp(activity, 16), dp(activity, 4), dp(activity, 16), dp(activity, 12));
        screen.scrollView.addView(screen.contentRow);
        // A height of 0 with weight 1 lets the scroll area take all space left between the top bar
        // and the composer below it.
        panel.addView(screen.scrollView, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));

        if (libraryMode) {
            screen.contentRow.addView(createHeader(activity, "الملفات المرسلة إليكم", null, null, null));
            // The sent-files container is added empty. The guide rows below are built at once from
            // the static guideFiles list.
            screen.listContainer = createVerticalLayout(activity);
            screen.contentRow.addView(screen.listContainer);
            screen.contentRow.addView(createHeader(activity, "من دليل المندوب", null, null, null));
            ViewGroup guideGroup = createDividedList(activity);
            for (FieldMediaFile item : DocumentRequestDialog.guideFiles) {
                guideGroup.addView(screen.createFileRow(item));
            }
            screen.contentRow.addView(guideGroup);
        } else {
            // شريط المواضيع + حقل الرسالة أسفل الحوار.
            screen.composerPanel = createVerticalLayout(activity);
            screen.composerPanel.setPadding(dp(activity, 12), dp(activity, 8), dp(activity, 12), dp(activity, 12));
            screen.composerPanel.setBackgroundColor(colorBackground);
            screen.composerPanel.setVisibility(View.GONE);
            HorizontalScrollView topicScroll = new HorizontalScrollView(activity);
            topicScroll.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
            topicScroll.setHorizontalScrollBarEnabled(false);
            screen.chipRow = createHorizontalLayout(activity);
            topicScroll.addView(screen.chipRow);
            String[][] topics = DocumentRequestDialog.requestTypes;
            // Only the first six topics get chips, so DocumentRequestDialog.requestTypes must hold at
            // least six entries. Each entry is read as key at index 0 and label at index 1.
            for (int index = 0; index < 6; index++) {
                String[] topic = topics[index];
                TextView topicChip = createTextView(activity, topic[1], 12, colorTextPrimary, true);
                topicChip.setGravity(Gravity.CENTER);
                topicChip.setMinimumHeight(dp(activity, 44));
                int horizontalPadding = dp(activity, 12);
                topicChip.setPadding(horizontalPadding, 0, horizontalPadding, 0);
                LinearLayout.LayoutParams chipParams = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
                chipParams.setMarginEnd(dp(activity, 6));
                screen.chipRow.addView(topicChip, chipParams);
                // Each chip's listener keeps its own topic pair, so a tap knows which key and
                // label it stands for.
                topicChip.setOnClickListener(new ClickActionListener(screen, 1, topic));
            }
            screen.composerPanel.addView(topicScroll, createMarginParams(activity, 0, 8));
            // Called after every chip has been added, so that updateChips sees the full row.
            screen.updateChips();
            screen.statusText = createSmallText(activity, "");
            // A polite live region makes screen readers announce status text changes without
            // interrupting current speech.
            screen.statusText.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
            screen.statusText.setVisibility(View.GONE);
            screen.composerPanel.addView(screen.statusText, createMarginParams(activity, 0, 6));
            LinearLayout inputRow = createHorizontalLayout(activity);
            inputRow.setGravity(Gravity.BOTTOM);
            screen.inputField = new EditText(activity);
            screen.inputField.setHint("اكتبوا رسالة…");
            screen.inputField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
            screen.inputField.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            screen.inputField.setTextColor(colorTextPrimary);
            screen.inputField.setHintTextColor(colorTextMuted);
            screen.inputField.setTextSize(15);
            screen.inputField.setMaxLines(5);
            // LengthFilter caps both typed and pasted text at 2000 characters.
            screen.inputField.setFilters(new InputFilter[]{new InputFilter.LengthFilter(2000)});
            screen.inputField.setBackground(createStrokedDrawable(activity, colorCard, colorGoldBorder, 14));
            int inputPadding = dp(activity, 10);
            screen.inputField.setPadding(inputPadding, inputPadding, inputPadding, inputPadding);
            screen.inputField.setMinHeight(dp(activity, 52));
            LinearLayout.LayoutParams inputParams = new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1);
            inputParams.setMarginEnd(dp(activity, 8));
            inputRow.addView(screen.inputField, inputParams);
            screen.sendButton = createButton(activity, "إرسال", null, 0);
            screen.sendButton.setOnClickListener(new ButtonListener(0, screen));
            inputRow.addView(screen.sendButton, new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT));
            screen.composerPanel.addView(inputRow);
            panel.addView(screen.composerPanel);
        }
        screen.dialog.setContentView(scrim);
        // Dismissing the dialog, whether by back, the back button or dismiss(), goes through this
        // listener with the screen.
        screen.dialog.setOnDismissListener(new DismissListener2(0, screen));
        Window window = screen.dialog.getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.BLACK));
        window.getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        // ADJUST_RESIZE shrinks the window when the keyboard opens, so the composer at the bottom
        // stays above it.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
                | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        panel.requestFocus();
        screen.dialog.show();
        // The window is forced to full-screen size right after it is shown.
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // Library mode loads its list and returns without a placeholder. Chat mode adds a shimmer
        // row to the content and then calls refresh().
        if (libraryMode) {
            screen.load(true);
            return;
        }
        screen.contentRow.addView(createShimmer(activity, 64, 18));
        screen.refresh();
    }

    /** يفتح رابطاً خارجياً في متصفح الجهاز. */
    public final void openLink(String url) {
        // Any exception is caught, including the one thrown when no app can handle ACTION_VIEW.
        // The user then gets a toast instead of a crash.
        try {
            MainActivity activity = host.activity;
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Exception unavailable) {
            host.activity.toast("تعذّر فتح الرابط: لا يوجد متصفّح على هذا الهاتف.");
        }
    }

    /**
     * يفتح محادثة في ملء الشاشة؛ إن وُجد businessKey أُرسل مع الرسائل لربطها بالمنشأة.
     */
    public final void showChatDialog(final String businessKey, String title, final Runnable onClose) {
        final MainActivity activity = host.activity;
        // Only isFinishing is checked here. showDeskDialog also checks isDestroyed.
        if (activity.isFinishing()) {
            return;
        }
        // Null and empty keys are both treated as "no business", so body stays without a
        // businessKey.
        final boolean hasBusinessKey = businessKey != null && !businessKey.isEmpty();

        final Dialog dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar);
        FrameLayout scrim = new FrameLayout(activity);
        scrim.setBackgroundColor(Color.BLACK);
        scrim.setFitsSystemWindows(true);
        scrim.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);

        LinearLayout panel = createVerticalLayout(activity);
        scrim.addView(panel, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

        // ── الشريط العلوي: رجوع + العنوان ──
        LinearLayout bar = createHorizontalLayout(activity);
        bar.setPadding(dp(activity, 12), dp(activity, 10), dp(activity, 12), dp(activity, 8));
        bar.addView(createTextButton(activity, "رجوع", new SessionTask(2, dialog)));
        // A null or empty title shows an ellipsis, so the bar is never blank.
        TextView titleView = createTextView(activity, title != null && !title.isEmpty() ? title : "…",
                18, colorTextPrimary, true);
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1);
        titleParams.setMargins(dp(activity, 8), 0, dp(activity, 8), 0);
        bar.addView(titleView, titleParams);
        panel.addView(bar);

        // ── منطقة الرسائل ──
        final ScrollView scroll = new ScrollView(activity);
        scroll.setOverScrollMode(View.OVER_SCROLL_NEVER);
        final LinearLayout thread = createVerticalLayout(activity);
        thread.setPadding(dp(activity, 16), dp(activity, 4), dp(activity, 16), dp(activity, 12));
        scroll.addView(thread);
        panel.addView(scroll, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));

        // ── حقل الإرسال + الأزرار ──
        LinearLayout composer = createVerticalLayout(activity);
        composer.setPadding(dp(activity, 16), dp(activity, 8), dp(activity, 16), dp(activity, 12));
        composer.setBackgroundColor(colorBackground);
        final EditText input = new EditText(activity);
        input.setHint("اكتبوا رسالة…");
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE
                | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        input.setMinLines(1);
        input.setMaxLines(4);
        input.setTextColor(colorTextPrimary);
        input.setHintTextColor(colorTextMuted);
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(2000)});
        input.setBackground(createStrokedDrawable(activity, colorCard, colorGoldBorder, 14));
        input.setPadding(dp(activity, 12), dp(activity, 10), dp(activity, 12), dp(activity, 10));
        composer.addView(input, createMarginParams(activity, 0, 8));

        LinearLayout actionsRow = createHorizontalLayout(activity);
        final TextView sendButton = createButton(activity, "إرسال",
                null, 0);
        String targetHint = "تحويل إلى إدارة نور";
        final TextView adminButton = createButton(activity, targetHint,
                null, 1);
        LinearLayout.LayoutParams sendParams = new LinearLayout.LayoutParams(
                0, dp(activity, 46), 1);
        sendParams.setMarginEnd(dp(activity, 8));
        actionsRow.addView(sendButton, sendParams);
        actionsRow.addView(adminButton, new LinearLayout.LayoutParams(0, dp(activity, 46), 1));
        composer.addView(actionsRow);
        panel.addView(composer);

        // This single body object is shared by the loader, the send listener and the transfer
        // listener, so all three carry the same businessKey. JSONObject.put declares a checked
        // exception, which is swallowed here.
        final JSONObject body = new JSONObject();
        if (hasBusinessKey) {
            try {
                body.put("businessKey", businessKey);
            } catch (Exception ignored) {
            }
        }
        // A one-element array gives the listeners a shared, changeable flag even though the
        // variable itself is final. sendChatToAdmin sets it to true for the transfer path.
        final boolean[] sending = {false};
        // The holder is created before the loader, so the loader and both listeners can share one
        // reference to it. It is filled right after.
        Runnable[] reloader = new Runnable[1];
        reloader[0] = new ChatThreadLoader(this, body, activity,
                dialog, thread, reloader, hasBusinessKey, titleView, scroll, 0);

        sendButton.setOnClickListener(new DialogClickListener2(this, input, sending,
                sendButton, body, activity, reloader));
        adminButton.setOnClickListener(new TransferClickListener(this,
                sending, hasBusinessKey, activity, body, adminButton, reloader));

        dialog.setContentView(scrim);
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.BLACK));
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            window.getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
        // onClose runs through this listener when the chat is dismissed in any way, whether by
        // back, the back button or dismiss().
        dialog.setOnDismissListener(new DismissListener2(2, onClose));
        dialog.show();
        // The shimmer is added after show(), and the first load starts right away on the calling
        // thread.
        thread.addView(createShimmer(activity, 64, 18));
        reloader[0].run();
    }

    /**
     * يفتح نموذج تسجيل زيارة ميدانية جديدة: المنشأة، النوع، المنطقة، التواصل، النتيجة،
     * موعد الزيارة اللاحقة، ملاحظة، وخيار حفظ الموقع الحالي.
     */
    public final void showNewVisitDialog() {
        final MainActivity activity = host.activity;
        if (activity.isFinishing()) {
            return;
        }
        // The form is built once per call. Its selections live in one-element arrays that the
        // render runnables and the save listener share.
        final Dialog dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar);
        FrameLayout scrim = new FrameLayout(activity);
        scrim.setBackgroundColor(Color.BLACK);
        scrim.setFitsSystemWindows(true);
        scrim.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);

        LinearLayout panel = createVerticalLayout(activity);
        scrim.addView(panel, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

        LinearLayout bar = createHorizontalLayout(activity);
        bar.setPadding(dp(activity, 12), dp(activity, 10), dp(activity, 12), dp(activity, 8));
        bar.addView(createTextButton(activity, "إلغاء", new SessionTask(2, dialog)));
        TextView title = createTextView(activity, "زيارة جديدة", 18, colorTextPrimary, true);
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1);
        titleParams.setMargins(dp(activity, 8), 0, dp(activity, 8), 0);
        bar.addView(title, titleParams);
        panel.addView(bar);

        ScrollView scroll = new ScrollView(activity);
        scroll.setOverScrollMode(View.OVER_SCROLL_NEVER);
        LinearLayout form = createVerticalLayout(activity);
        form.setPadding(dp(activity, 16), dp(activity, 4), dp(activity, 16), dp(activity, 24));
        scroll.addView(form);
        panel.addView(scroll, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));

        form.addView(createSmallText(activity, "اسم المنشأة"));
        // 80 characters is the most a business name can hold; createInputField applies the cap.
        final EditText nameInput = createInputField(
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS, 80,
                "اسم المنشأة");
        form.addView(nameInput);

        // تنبيه المنشآت المشابهة تحت حقل الاسم (مخفي حتى يجد الفحص تطابقاً).
        final TextView duplicateBanner = createSmallText(activity, "");
        duplicateBanner.setTextColor(colorOrange);
        duplicateBanner.setVisibility(View.GONE);
        duplicateBanner.setPadding(dp(activity, 12), dp(activity, 10), dp(activity, 12), dp(activity, 10));
        duplicateBanner.setBackground(
                createStrokedDrawable(activity, withAlpha(colorOrange, 22), withAlpha(colorOrange, 90), 14));
        form.addView(duplicateBanner, createMarginParams(activity, 0, 8));

        form.addView(createSmallText(activity, "النوع"));
        // Starts empty, so no type is preselected until the type renderer or a tap fills it.
        final String[] selectedType = {""};
        final LinearLayout typeRow = createHorizontalLayout(activity);
        Runnable[] typeRunner = new Runnable[1];
        Runnable renderTypes = new Listener(typeRow, activity, selectedType, typeRunner, 2);
        // The holder is filled before the first run(), so any read of typeRunner[0] during that
        // first render sees the runnable, not null.
        typeRunner[0] = renderTypes;
        renderTypes.run();
        form.addView(createHorizontalScroll(activity, typeRow));

        form.addView(createSmallText(activity, "المنطقة"));
        final EditText areaInput = createInputField(InputType.TYPE_CLASS_TEXT, 60, "المنطقة");
        form.addView(areaInput);

        form.addView(createSmallText(activity, "الاسم الأول لصاحبها أو المسؤول (اختياري)"));
        final EditText contactInput = createInputField(
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS, 40,
                "الاسم الأول");
        form.addView(contactInput);

        form.addView(createSmallText(activity, "رقم التواصل (اختياري)"));
        // A 20-character phone field. LTR text direction keeps digits and a leading + in order
        // inside the RTL form.
        final EditText phoneInput = createInputField(InputType.TYPE_CLASS_PHONE, 20, "09XXXXXXXX");
        phoneInput.setTextDirection(View.TEXT_DIRECTION_LTR);
        form.addView(phoneInput);

        form.addView(createSmallText(activity, "نتيجة الزيارة"));
        final String[] visitOutcome = {""};
        final String[] selectedDay = {""};
        final LinearLayout dayRow = createHorizontalLayout(activity);
        final TextView pickDayButton = createButton(activity, "اختيار موعد الزيارة اللاحقة",
                "calendar", 1);
        // The day button starts hidden. The outcome renderer receives it, along with the outcome
        // holder.
        pickDayButton.setVisibility(View.GONE);
        Runnable[] outcomeRunner = new Runnable[1];
        Runnable renderOutcomes = new MultiTaskRunnable(dayRow, activity, visitOutcome,
                outcomeRunner, pickDayButton, 0);
        // As with the type row, the holder is set before the first render runs.
        outcomeRunner[0] = renderOutcomes;
        renderOutcomes.run();
        form.addView(createHorizontalScroll(activity, dayRow));

        // The picked day is written into selectedDay, the same holder the save listener reads.
        pickDayButton.setOnClickListener(new ViewClickHandler(this, selectedDay,
                pickDayButton, 1));
        form.addView(pickDayButton);

        form.addView(createSmallText(activity, "ملاحظة (اختياري)"));
        final EditText noteInput = createInputField(
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE
                        | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES, 500, "ملاحظة");
        noteInput.setMinLines(2);
        noteInput.setGravity(Gravity.TOP | Gravity.START);
        form.addView(noteInput);

        final CheckBox shareLocationCheck = new CheckBox(activity);
        shareLocationCheck.setText("حفظ موقعي الحالي مع الزيارة");
        shareLocationCheck.setTextColor(colorTextPrimary);
        shareLocationCheck.setButtonTintList(ColorStateList.valueOf(colorGold));
        shareLocationCheck.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        form.addView(shareLocationCheck, createMarginParams(activity, 4, 8));

        final TextView saveButton = createButton(activity, "حفظ الزيارة",
                "check", 0);
        form.addView(saveButton);

        // فحص التكرار يُعاد جدولته مع كل تغيير في الاسم أو المنطقة.
        final Handler duplicateHandler = new Handler(Looper.getMainLooper());
        // A one-element counter shared with the check runnable.
        final int[] duplicateRequestSerial = {0};
        final BackgroundTaskRunnable runDuplicateCheck = new BackgroundTaskRunnable(this,
                nameInput, areaInput, duplicateRequestSerial, duplicateBanner, activity, dialog, 0);
        // One watcher instance serves both fields, so an edit to either the name or the area
        // reschedules the same check.
        DebouncedTextWatcher2 scheduleDuplicateCheck = new DebouncedTextWatcher2(duplicateHandler, 0, runDuplicateCheck);
        nameInput.addTextChangedListener(scheduleDuplicateCheck);
        areaInput.addTextChangedListener(scheduleDuplicateCheck);

        final boolean[] sending = {false};
        // The save listener gets every input, the three selection holders, the sending flag, and
        // the duplicate handler and runnable, so it can coordinate with the pending check.
        saveButton.setOnClickListener(new SaveVisitClickListener(this,
                sending, nameInput, activity, visitOutcome, selectedDay, selectedType, areaInput, contactInput, phoneInput, noteInput, saveButton,
                duplicateHandler, runDuplicateCheck, dialog, shareLocationCheck));

        dialog.setContentView(scrim);
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.BLACK));
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            window.getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
        // The dismiss listener receives the same handler and check runnable as the text watcher.
        dialog.setOnDismissListener(
                new DismissListener(duplicateHandler, 0, runDuplicateCheck));
        dialog.show();
    }

    /**
     * يفتح منتقي تاريخ الزيارة اللاحقة بتوقيت دمشق، ويمنع الأيام الماضية.
     */
    public final void showDatePicker(String initialDay, final LocationTask callback) {
        MainActivity activity = host.activity;
        // Starts at the current moment in the Damascus zone, which is kept when initialDay cannot
        // be parsed.
        Calendar calendar = Calendar.getInstance(damascusZone);
        try {
            // Expects yyyy-MM-dd, and subtracts 1 from the month because Calendar months start at
            // 0. For example, a middle part of "03" sets month index 2. Null, empty, short or
            // non-numeric input throws, and the catch leaves the current date. Calendar is lenient
            // by default, so a month of "13" rolls into January of the next year.
            String[] parts = initialDay.split("-");
            calendar.set(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]) - 1, Integer.parseInt(parts[2]));
        } catch (Exception ignored) {
        }
        DatePickerDialog picker = new DatePickerDialog(activity,
                new ScheduledDateListener(callback),
                calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        // The lowest selectable date is one minute before now. Past days are blocked while today
        // stays selectable.
        picker.getDatePicker().setMinDate(System.currentTimeMillis() - 60000L);
        picker.setTitle("موعد الزيارة اللاحقة");
        picker.show();
    }

    public final void buildBusinessList(LinearLayout root, JSONObject actor) {
        MainActivity activity = host.activity;
        // A null actor or a missing "businesses" array gives an empty list. Only the filter chips
        // and the empty-state view are then shown.
        JSONArray rawBusinesses = actor == null ? null : actor.optJSONArray("businesses");
        ArrayList allBusinesses = new ArrayList();
        HashMap byKey = new HashMap();
        if (rawBusinesses != null) {
            for (int index = 0; index < rawBusinesses.length(); index++) {
                JSONObject business = rawBusinesses.optJSONObject(index);
                if (business != null) {
                    allBusinesses.add(business);
                    // When keys repeat, HashMap.put keeps the last business for parent lookups.
                    // addWithChildren keeps the first one in the ordered list.
                    byKey.put(business.optString("key", ""), business);
                }
            }
        }
        // ترتيب شجري: المنشآت ذات depth == 1 ثم فروعها، ثم ما تبقّى دون جذر معروف.
        ArrayList ordered = new ArrayList();
        HashSet visited = new HashSet();
        // First pass: each business at depth 1 starts a subtree. For example, with A at depth 1, B
        // child of A, and C whose parent is unknown, this gives A, B.
        for (int index = 0, size = allBusinesses.size(); index < size; index++) {
            JSONObject business = (JSONObject) allBusinesses.get(index);
            if (business.optLong("depth") == 1) {
                addWithChildren(business, allBusinesses, ordered, visited);
            }
        }
        // Second pass: anything not yet reached starts its own subtree. In the example, C is
        // appended after A and B. Orphans and rootless chains still appear exactly once.
        for (int index = 0, size = allBusinesses.size(); index < size; index++) {
            JSONObject business = (JSONObject) allBusinesses.get(index);
            if (!visited.contains(business.optString("key", ""))) {
                addWithChildren(business, allBusinesses, ordered, visited);
            }
        }

        String[][] activityOptions = {
                {"all", "الكل"},
                {"active", "نشطة"},
                {"slow", "بطيئة"},
                {"stopped", "متوقفة"},
                {"pending", "قيد المراجعة"}
        };
        LinearLayout activityRow = createHorizontalLayout(activity);
        for (int optionIndex = 0; optionIndex < activityOptions.length; optionIndex++) {
            String[] option = activityOptions[optionIndex];
            final String optionKey = option[0];
            // A chip is drawn as selected when its key equals the current activity filter. Its
            // runnable gets the key and action code 3.
            activityRow.addView(createChip(activity, option[1],
                    optionKey.equals(internalBusinessActivityFilter),
                    new StringActionRunnable(this, optionKey, 3)));
        }
        root.addView(createHorizontalScroll(activity, activityRow));

        int visible = 0;
        for (int index = 0, size = ordered.size(); index < size; index++) {
            JSONObject business = (JSONObject) ordered.get(index);
            // Filtering happens after ordering, so a child can appear without its parent when the
            // parent's activity differs. It keeps its depth indentation either way.
            if (!"all".equals(internalBusinessActivityFilter)
                    && !internalBusinessActivityFilter.equals(business.optString("activity", ""))) {
                continue;
            }
            // A missing activity shows the "other" label and color. The filter above compares
            // against "", though, so such a business appears only under "all".
            String businessActivity = business.optString("activity", "other");
            LinearLayout card = createCardLayout(activity);
            // إزاحة البطاقة بحسب عمقها في الشجرة (حتى خمسة مستويات).
            int markerDepth = (int) Math.min(5, Math.max(0, business.optLong("depth") - 1));
            ViewGroup.MarginLayoutParams cardParams2 = createMarginParams(activity, 4, 6);
            cardParams2.setMarginStart(dp(activity, markerDepth * 14));
            card.setLayoutParams(cardParams2);

            LinearLayout titleRow = createHorizontalLayout(activity);
            titleRow.addView(createTextView(activity, business.optString("name", "منشأة"), 17,
                    colorTextPrimary, true), new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
            String activityLabel = "غير مفعّلة";
            // The fallback label equals the "other" entry's label, so unknown activity values read
            // the same as "other".
            for (int labelIndex = 0; labelIndex < businessStatusLabels.length; labelIndex++) {
                if (businessStatusLabels[labelIndex][0].equals(businessActivity)) {
                    activityLabel = businessStatusLabels[labelIndex][1];
                    break;
                }
            }
            int activityColor = "active".equals(businessActivity) ? colorGreen
                    : "slow".equals(businessActivity) ? colorGold
                    : "stopped".equals(businessActivity) ? colorRed
                    : "pending".equals(businessActivity) ? colorBlue : colorSubtle;
            titleRow.addView(createBadge(activityColor, activity, activityLabel));
            card.addView(titleRow);

            // النوع مقروءاً + المدينة والعنوان.
            String rawType = business.optString("type", "");
            // The raw type is normalized and matched against the known categories. If none
            // matches, the trimmed raw text is shown as it is.
            String typeCode = RewardsUtils.normalizeCategory(rawType);
            CategoryEntry typeEntry = null;
            for (CategoryEntry catEntry : RewardsUtils.categories) {
                if (((String) catEntry.key).equals(typeCode)) {
                    typeEntry = catEntry;
                    break;
                }
            }
            String typeLabel = typeEntry != null ? (String) typeEntry.label : rawType == null ? "" : rawType.trim();
            String detailsLine = joinNonBlank(typeLabel,
                    business.optString("city", ""), business.optString("address", ""));
            if (!detailsLine.isEmpty()) {
                card.addView(createSmallText(activity, detailsLine));
            }

            // Parent lookup uses the key map. A missing parent key yields no "invited by" line
            // unless some business was stored under an empty key.
            JSONObject parentBusiness = (JSONObject) byKey.get(business.optString("parent", ""));
            if (parentBusiness != null) {
                card.addView(createSmallText(activity, "دعتها: " + parentBusiness.optString("name", "")));
            }
            ArrayList activityLines = new ArrayList();
            // Missing counters read as 0 through optLong, so these lines always appear.
            activityLines.add("شراء: " + formatNumber(business.optLong("purchases7")) + " هذا الأسبوع، "
                    + formatNumber(business.optLong("purchases30")) + " في 30 يوماً");
            activityLines.add("آخر عملية: " + relativeDaysAgo(business.optLong("lastPurchaseAtMillis")));
            activityLines.add("زبائن جلبتهم: " + formatNumber(business.optLong("customersInvited"))
                    + " (اشترى " + formatNumber(business.optLong("customersBought")) + ")");
            // The invited-businesses line appears only when the count is above zero.
            if (business.optLong("businessesInvited") > 0) {
                activityLines.add("منشآت دعتها: ".concat(formatNumber(business.optLong("businessesInvited"))));
            }
            for (int lineIndex = 0, lineCount = activityLines.size(); lineIndex < lineCount; lineIndex++) {
                TextView activityLine = createCaption(activity,
                        "• " + (String) activityLines.get(lineIndex));
                activityLine.setPadding(0, dp(activity, 2), 0, 0);
                card.addView(activityLine);
            }

            // طلبات الدعم المفتوحة مع عنوان آخرها.
            if (business.optLong("openTickets") > 0) {
                String latestTicket = business.optString("latestTicket", "").trim();
                TextView ticketLine = createTextView(activity,
                        "طلبات دعم مفتوحة: " + formatNumber(business.optLong("openTickets"))
                                + (latestTicket.isEmpty() ? "" : " · ".concat(latestTicket)),
                        14, colorOrange, true);
                ticketLine.setPadding(0, dp(activity, 6), 0, 0);
                card.addView(ticketLine);
            }

            // منشأة معتمدة بلا موقع على الخريطة.
            if (!business.optBoolean("hasLocation") && "approved".equals(business.optString("status", ""))) {
                TextView locationNotice = createSmallText(activity,
                        "لم تحدّد موقعها على الخريطة: ساعدها من «معلومات المنشأة».");
                locationNotice.setTextColor(colorGold);
                locationNotice.setPadding(0, dp(activity, 6), 0, 0);
                card.addView(locationNotice);
            }

            // صاحبها: الاسم الأول + زر اتصال إن وُجد رقم.
            String ownerFirstName = business.optString("ownerFirstName", "").trim();
            String ownerPhoneNumber = business.optString("ownerPhone", "").trim();
            if (!ownerFirstName.isEmpty() || !ownerPhoneNumber.isEmpty()) {
                LinearLayout ownerRow = createHorizontalLayout(activity);
                ownerRow.setPadding(0, dp(activity, 8), 0, 0);
                if (!ownerFirstName.isEmpty()) {
                    ownerRow.addView(createTextView(activity, "صاحبها: ".concat(ownerFirstName), 14,
                            colorTextSecondary, true), new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
                } else {
                    // An empty weighted spacer takes the name's place, so the call button still
                    // sits at the row's end.
                    ownerRow.addView(new View(activity), new LinearLayout.LayoutParams(0, 1, 1));
                }
                if (!ownerPhoneNumber.isEmpty()) {
                    TextView callOwner = createButton(activity, "اتصال", "phone", 0);
                    // The call listener gets the trimmed phone number. The button appears only
                    // when that number is non-empty.
                    callOwner.setOnClickListener(new AccountActionListener(activity, ownerPhoneNumber, 1));
                    callOwner.setPadding(dp(activity, 18), 0, dp(activity, 18), 0);
                    ownerRow.addView(callOwner, new LinearLayout.LayoutParams(WRAP_CONTENT, dp(activity, 42)));
                }
                card.addView(ownerRow);
            }
            // The field guide's page for this business, opened by its code.
            TextView guide = createTextButton(activity, "دليل الميدان", null);
            // A missing key reads as "" through optString, and that empty key is what the listener
            // receives.
            guide.setOnClickListener(new ClickActionListener(this, 3, business.optString("key")));
            card.addView(guide);
            root.addView(card);
            visible++;
        }
        // Counts only cards that passed the filter, so an active filter with no matches also shows
        // the empty state.
        if (visible == 0) {
            root.addView(createEmptyState(activity, "store", "لا توجد منشآت هنا بعد.", null, null, null));
        }
    }

    /**
     * لوحة الزيارات الميدانية: بطاقات الأرقام، شريط التصفية، ثم قائمة الزيارات.
     * في وضع المكتب (desk) تُضاف أزرار الاتصال وتغيير النتيجة والموعد.
     */
    public final void buildVisitList(LinearLayout root, JSONObject data, boolean desk) {
        final MainActivity activity = host.activity;
        // A null data object or a missing "counts" becomes an empty object, so every stat below
        // reads 0.
        JSONObject counts = data == null ? null : data.optJSONObject("counts");
        if (counts == null) {
            counts = new JSONObject();
        }
        long dueCount = counts.optLong("dueToday");
        root.addView(createGrid(activity,
                createStatCard(activity, "وافقت", formatNumber(counts.optLong("agreed")), null,
                        colorGreen),
                createStatCard(activity, "لم توافق", formatNumber(counts.optLong("refused")), null,
                        colorRed),
                createStatCard(activity, "زيارة لاحقة", formatNumber(counts.optLong("later")), null,
                        colorGold),
                createStatCard(activity, "حان موعدها اليوم", formatNumber(dueCount),
                        dueCount > 0 ? "تظهر أولاً في القائمة" : null, dueCount > 0 ? colorOrange : 0)));

        // Chip counts come from the server's counts object, not from the visits list. "plan" shows
        // the "later" count.
        String[][] filters = {
                {"all", "الكل (" + formatNumber(counts.optLong("total")) + ")"},
                {"plan", "خطة الزيارات (" + formatNumber(counts.optLong("later")) + ")"},
                {"agreed", "وافقت (" + formatNumber(counts.optLong("agreed")) + ")"},
                {"refused", "لم توافق (" + formatNumber(counts.optLong("refused")) + ")"}
        };
        LinearLayout chipRow = createHorizontalLayout(activity);
        for (int index = 0; index < filters.length; index++) {
            final String key = filters[index][0];
            chipRow.addView(createChip(activity, filters[index][1],
                    key.equals(internalVisitOutcomeFilter),
                    new StringActionRunnable(this, key, 0)));
        }
        root.addView(createHorizontalScroll(activity, chipRow));

        // Computed once, so every visit in one build is compared against the same day, even if
        // midnight passes during the loop.
        String todayKey = todayKey();
        JSONArray arrays = data == null ? null : data.optJSONArray("visits");
        ArrayList allVisits = new ArrayList();
        if (arrays != null) {
            for (int index = 0; index < arrays.length(); index++) {
                JSONObject visit = arrays.optJSONObject(index);
                if (visit != null) {
                    allVisits.add(visit);
                }
            }
        }
        // «خطة الزيارات»: اللاحقة فقط؛ «وافقت»/«لم توافق»: النتيجة المطابقة؛
        // «الكل»: ما حان موعده أولاً ثم البقية.
        ArrayList outcomeSorted = new ArrayList();
        // Each filter selects and sorts its own subset. An unrecognized filter value falls through
        // to the "all" branch.
        if ("plan".equals(internalVisitOutcomeFilter)) {
            for (int index = 0, size = allVisits.size(); index < size; index++) {
                JSONObject visit = (JSONObject) allVisits.get(index);
                if ("later".equals(visit.optString("outcome", ""))) {
                    outcomeSorted.add(visit);
                }
            }
            Collections.sort(outcomeSorted, new SortComparator(5));
        } else if ("agreed".equals(internalVisitOutcomeFilter)
                || "refused".equals(internalVisitOutcomeFilter)) {
            for (int index = 0, size = allVisits.size(); index < size; index++) {
                JSONObject visit = (JSONObject) allVisits.get(index);
                if (internalVisitOutcomeFilter.equals(
                        visit.optString("outcome", ""))) {
                    outcomeSorted.add(visit);
                }
            }
            Collections.sort(outcomeSorted, new SortComparator(6));
        } else {
            ArrayList due = new ArrayList();
            ArrayList regular = new ArrayList();
            for (int index = 0, size = allVisits.size(); index < size; index++) {
                JSONObject visit = (JSONObject) allVisits.get(index);
                (isVisitDue(todayKey, visit) ? due : regular).add(visit);
            }
            Collections.sort(due, new SortComparator(7));
            Collections.sort(regular, new SortComparator(8));
            outcomeSorted.addAll(due);
            outcomeSorted.addAll(regular);
        }

        // An empty result, whether from no data or a filter with no matches, shows the empty state
        // and skips the card loop.
        if (outcomeSorted.isEmpty()) {
            root.addView(createEmptyState(activity, "calendar", "لا زيارات هنا بعد.", null, null, null));
            return;
        }
        for (int index = 0, outcomeSize = outcomeSorted.size(); index < outcomeSize; index++) {
            JSONObject visit = (JSONObject) outcomeSorted.get(index);
            // A missing outcome shows the "later" label and color. Such a visit is still not due,
            // and the "plan" filter does not list it, because both need an explicit "later".
            String outcome = visit.optString("outcome", "later");
            boolean due = isVisitDue(todayKey, visit);
            // Due visits get an orange tinted card, matching the "(due)" tag added to their date
            // line.
            LinearLayout card = due ? createTintedCard(activity, colorOrange) : createCardLayout(activity);
            LinearLayout titleRow = createHorizontalLayout(activity);
            titleRow.addView(createTextView(activity, visit.optString("name", "منشأة"), 17,
                    colorTextPrimary, true), new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
            String outcomeLabel = "زيارة لاحقة";
            for (int labelIndex = 0; labelIndex < visitOutcomeLabels.length; labelIndex++) {
                if (visitOutcomeLabels[labelIndex][0].equals(outcome)) {
                    outcomeLabel = visitOutcomeLabels[labelIndex][1];
                    break;
                }
            }
            int outcomeColor = "agreed".equals(outcome) ? colorGreen
                    : "refused".equals(outcome) ? colorRed : colorGold;
            titleRow.addView(createBadge(outcomeColor, activity, outcomeLabel));
            card.addView(titleRow);

            String rawType = visit.optString("type", "");
            String typeCode = RewardsUtils.normalizeCategory(rawType);
            CategoryEntry typeEntry = null;
            for (CategoryEntry catEntry : RewardsUtils.categories) {
                if (((String) catEntry.key).equals(typeCode)) {
                    typeEntry = catEntry;
                    break;
                }
            }
            String typeLabel = typeEntry != null ? (String) typeEntry.label : rawType == null ? "" : rawType.trim();
            // In desk mode the rep's name is left out of the details line. An empty part is
            // dropped by joinNonBlank.
            String detailsLine = joinNonBlank(typeLabel,
                    visit.optString("area", ""), visit.optString("contactName", ""),
                    desk ? "" : visit.optString("repName", ""));
            if (!detailsLine.isEmpty()) {
                card.addView(createSmallText(activity, detailsLine));
            }
            String note = visit.optString("note", "").trim();
            if (!note.isEmpty()) {
                TextView noteLine = createCaption(activity, note);
                noteLine.setTextColor(colorTextPrimary);
                noteLine.setPadding(0, dp(activity, 4), 0, 0);
                card.addView(noteLine);
            }
            // زمن الزيارة + تاريخ الموعد (إن حُدّد) + وسم "حان" إذا وصل اليوم أو انقضى.
            String visitWhen = "زيارة " + relativeDaysAgo(visit.optLong("atMillis"));
            String plannedDay = visit.optString("nextVisitDay", "");
            if (!plannedDay.isEmpty()) {
                TextView whenLine = createSmallText(activity,
                        visitWhen + " · الموعد: " + plannedDay + (due ? " (حان)" : ""));
                if (due) {
                    whenLine.setTextColor(colorOrange);
                }
                whenLine.setPadding(0, dp(activity, 4), 0, 0);
                card.addView(whenLine);
            } else {
                TextView whenLine = createSmallText(activity, visitWhen);
                whenLine.setPadding(0, dp(activity, 4), 0, 0);
                card.addView(whenLine);
            }

            // Desk cards get one action row. Call appears only with a phone, each outcome button
            // is hidden when the visit already has that outcome, and "new appointment" is always
            // shown.
            if (desk) {
                final String visitId = visit.optString("id", "");
                final String visitPhone = visit.optString("phone", "").trim();
                LinearLayout actionRow = createHorizontalLayout(activity);
                actionRow.setPadding(0, dp(activity, 8), 0, 0);
                if (!visitPhone.isEmpty()) {
                    actionRow.addView(createActionButton("اتصال", 1,
                            new ActivityActionRunnable2(activity, visitPhone, 0)));
                }
                if (!"agreed".equals(outcome)) {
                    actionRow.addView(createActionButton("وافقت", 0,
                            new StringActionRunnable(this, visitId, 1)));
                }
                if (!"refused".equals(outcome)) {
                    actionRow.addView(createActionButton("لم توافق", 1,
                            new StringActionRunnable(this, visitId, 2)));
                }
                actionRow.addView(createActionButton("موعد جديد", 1,
                        new StringActionRunnable(this, visitId, 4)));
                // A horizontal scroll holds up to four buttons on narrow screens without wrapping
                // or clipping them.
                HorizontalScrollView actionsScroll = new HorizontalScrollView(card.getContext());
                actionsScroll.setHorizontalScrollBarEnabled(false);
                actionsScroll.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
                actionsScroll.setOverScrollMode(View.OVER_SCROLL_NEVER);
                actionsScroll.addView(actionRow);
                card.addView(actionsScroll);
            }
            root.addView(card);
        }
    }

    /** حقل إدخال بنمط النماذج: إطار مستدير وحدّ أقصى للطول. */
    public final EditText createInputField(int inputType, int maxLength, String hint) {
        MainActivity activity = host.activity;
        EditText input = new EditText(activity);
        input.setHint(hint);
        input.setInputType(inputType);
        input.setTextColor(colorTextPrimary);
        input.setHintTextColor(colorTextMuted);
        input.setTextSize(15);
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
        input.setBackground(createStrokedDrawable(activity, colorCard, colorGoldBorder, 14));
        input.setPadding(dp(activity, 12), dp(activity, 12), dp(activity, 12), dp(activity, 12));
        input.setLayoutParams(createMarginParams(activity, 2, 8));
        return input;
    }

    /** زر صغير لشريط أوامر بطاقة الزيارة. */
    public final TextView createActionButton(String label, int style, Runnable action) {
        MainActivity activity = host.activity;
        TextView button = createButton(activity, label, null, style);
        button.setMinHeight(dp(activity, 40));
        button.setTextSize(14);
        button.setPadding(dp(activity, 14), 0, dp(activity, 14), 0);
        button.setOnClickListener(new RunnableClickListener(action, 4));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(WRAP_CONTENT, dp(activity, 40));
        params.setMarginEnd(dp(activity, 6));
        button.setLayoutParams(params);
        return button;
    }

    /** يعطّل الزر ويرسل الطلب في الخلفية. */
    public final void sendChatToAdmin(String note, JSONObject body, boolean[] sending, TextView button,
            Runnable onDone) {
        MainActivity activity = host.activity;
        sending[0] = true;
        button.setEnabled(false);
        activity.executor.execute(new BackgroundTaskRunnable(this, body, note, activity, sending,
                button, onDone));
    }

    public final void updateVisitOutcome(String visitId, String outcome, String nextVisitDay) {
        MainActivity activity = host.activity;
        // An empty visit id sends nothing. A null one is not handled here and would throw.
        if (visitId.isEmpty()) {
            return;
        }
        // Returns at once. The update runs on the activity's executor, and this method does not
        // change the UI.
        activity.executor.execute(new MultiTaskRunnable(this, visitId, outcome, nextVisitDay, activity));
    }

}
