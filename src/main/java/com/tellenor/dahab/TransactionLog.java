/*
 * Builds and fills a full-screen right-to-left dialog listing a merchant's purchases, redemptions,
 * top-ups and other point entries for a chosen time window, with a summary card per kind.
 * showDialog creates the view tree, then calls renderRangeBar and reload. reload turns the
 * selected range into a GMT+3 millisecond window and hands it to a background task on the host's
 * executor. renderContent rebuilds the whole list from shared fields (data, loading, error,
 * selectedFilter, pendingFilter, loadFailed, extraTransactions) on every call. When the server's
 * count for a category exceeds the rows held locally, loadCurrentFilter starts a second background
 * fetch for that category. The static helpers supply labels, colours, icons and number formatting
 * for the rendering code.
 */
package com.tellenor.dahab;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.gms.internal.measurement.I1_2;

import app.appcheck.impl.AnimationEndAction;
import callbacks.LocationTask;
import tasks.LoadTask;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/** سجل عمليات التاجر: المشتريات والاستبدالات والشحن، مع ملخّص للفترة المختارة. */
public final class TransactionLog {
    /**
     * Its second field is cast to MainActivity wherever this class needs an activity, executor or
     * connectivity flags.
     */
    public final I1_2 parent;
    public final String subtitle;
    /**
     * Set just before show(); showDialog checks isShowing() on it so a second call does not stack
     * another dialog.
     */
    public Dialog dialog;
    public LinearLayout rangeBar;
    /**
     * Stays null until showDialog runs, and reload, renderContent and loadCurrentFilter return
     * early while it is null.
     */
    public LinearLayout listContainer;
    /**
     * The loaded payload; rendering reads its "summary", "counts" and "transactions" members, and
     * while it is null only placeholders or an error state are drawn.
     */
    public JSONObject data;
    public boolean loading = false;
    public String error = null;
    /**
     * Holds one of rangeKeys; showDialog does not reset it, so the last chosen range carries over
     * when the same instance is reopened.
     */
    public String selectedRange = "7d";
    public String selectedFilter = "all";
    /**
     * Parallel to rangeLabels: renderRangeBar reads the label at the same index as each key, so
     * both arrays must keep the same length and order.
     */
    public static final String[] rangeKeys = {"today", "7d", "30d", "custom"};
    public static final String[] rangeLabels = {"اليوم", "٧ أيام", "٣٠ يوماً", "مخصّص"};
    /**
     * Parallel to filterLabels by index; this order is also the left-to-right order of the
     * segmented control before hidden entries are skipped.
     */
    public static final String[] filterKeys = {"all", "purchase", "redemption", "topup", "other"};
    public static final String[] filterLabels = {"الكل", "المشتريات", "الاستبدالات", "الشحن", "أخرى"};
    /**
     * Epoch milliseconds for the custom range ends; 0 means unset, and reload uses the custom
     * window only when both are above 0, otherwise it falls back to the 7-day window.
     */
    public long customFrom = 0;
    public long customTo = 0;
    // عمليات كل فئة المحمّلة على حدة.
    public final HashMap extraTransactions = new HashMap();
    /**
     * The category whose remaining rows are being fetched; reload resets it to null, and
     * renderContent shows placeholders or a progress row while it matches selectedFilter.
     */
    public String pendingFilter = null;
    /**
     * Set when fetching the rest of a category cannot start or fails; renderContent then offers a
     * retry instead of the plain "showing N of M" hint.
     */
    public boolean loadFailed = false;
    /**
     * Incremented by each reload and passed to its load task; loadCurrentFilter passes the current
     * value without incrementing it.
     */
    public int requestId = 0;
    /**
     * Caps how many rows renderContent builds; the rest are behind the "show more" button, and
     * showDialog resets it to 100.
     */
    public int pageSize = 100;
    // المنطقة الزمنية الثابتة للتواريخ المعروضة والمحسوبة.
    public static final TimeZone gmtPlus3 = TimeZone.getTimeZone("GMT+03:00");

    /**
     * An empty subtitle makes showDialog fall back to a fixed description line under the title.
     */
    public TransactionLog(I1_2 parent, String subtitle) {
        this.parent = parent;
        this.subtitle = subtitle;
    }

    public final void showDialog() {
        MainActivity activity = (MainActivity) parent.second;
        // Does nothing if the activity is finishing or this dialog is already on screen.
        if (activity.isFinishing() || (dialog != null && dialog.isShowing())) return;
        // Each opening starts on the "all" filter and the first page, while the range and custom
        // dates are kept.
        selectedFilter = "all";
        pageSize = 100;
        final Dialog d = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar);
        FrameLayout root = new FrameLayout(activity);
        root.setBackgroundColor(Color.BLACK);
        root.setFitsSystemWindows(true);
        // The layout is forced right-to-left here and again on the window's decor view, whatever
        // the device locale.
        root.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        LinearLayout layout = UiHelper.createVerticalLayout(activity);
        root.addView(layout, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

        LinearLayout header = UiHelper.createHorizontalLayout(activity);
        header.setPadding(UiHelper.dp(activity, 12), UiHelper.dp(activity, 10),
                UiHelper.dp(activity, 12), UiHelper.dp(activity, 8));
        FrameLayout back = iconButton(activity, "chevron", "رجوع");
        // The chevron icon is turned 180 degrees to serve as the back arrow in this right-to-left
        // header.
        back.setRotation(180f);
        back.setOnClickListener(new DialogDismissClickListener(d, 1));
        header.addView(back, new LinearLayout.LayoutParams(UiHelper.dp(activity, 44), UiHelper.dp(activity, 44)));
        LinearLayout titleTexts = UiHelper.createVerticalLayout(activity);
        titleTexts.addView(UiHelper.createTextView(activity, "سجل العمليات", 19,
                UiHelper.colorTextPrimary, true));
        TextView sub = UiHelper.createSmallText(activity, subtitle.isEmpty()
                ? "من اشترى من منشأتكم، ومن استبدل نقاطه لديكم" : subtitle);
        sub.setPadding(0, UiHelper.dp(activity, 2), 0, 0);
        titleTexts.addView(sub);
        // Zero width with weight 1 lets the title block take all space between the two 44dp
        // buttons and wrap rather than push them off screen.
        LinearLayout.LayoutParams titleLp = new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f);
        titleLp.setMargins(UiHelper.dp(activity, 10), 0, UiHelper.dp(activity, 10), 0);
        header.addView(titleTexts, titleLp);
        FrameLayout refresh = iconButton(activity, "refresh", "تحديث");
        refresh.setOnClickListener(new CounterClickListener(this, 1));
        header.addView(refresh, new LinearLayout.LayoutParams(UiHelper.dp(activity, 44), UiHelper.dp(activity, 44)));
        layout.addView(header);

        ScrollView scroll = new ScrollView(activity);
        scroll.setOverScrollMode(View.OVER_SCROLL_NEVER);
        scroll.setFillViewport(true);
        LinearLayout body = UiHelper.createVerticalLayout(activity);
        body.setPadding(UiHelper.dp(activity, 16), UiHelper.dp(activity, 2), UiHelper.dp(activity, 16), UiHelper.dp(activity, 28));
        // rangeBar and listContainer are kept in fields so later calls can replace their children
        // without rebuilding the dialog.
        rangeBar = UiHelper.createVerticalLayout(activity);
        body.addView(rangeBar);
        listContainer = UiHelper.createVerticalLayout(activity);
        body.addView(listContainer, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        scroll.addView(body);
        // Zero height with weight 1 makes the scroll area fill everything below the header.
        layout.addView(scroll, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));

        d.setContentView(root);
        Window window = d.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.BLACK));
            window.setLayout(MATCH_PARENT, MATCH_PARENT);
            window.getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        }
        d.setOnDismissListener(new DismissListener2(4, this));
        dialog = d;
        d.show();
        // The order matters: listContainer must already be assigned, because reload returns
        // immediately while it is null.
        renderRangeBar();
        reload();
    }

    public final void renderRangeBar() {
        // Safe to call before the dialog exists; it then does nothing.
        if (rangeBar == null) return;
        MainActivity activity = (MainActivity) parent.second;
        // The bar is rebuilt from scratch on every call, so chip selection state comes only from
        // selectedRange.
        rangeBar.removeAllViews();
        LinearLayout row = UiHelper.createHorizontalLayout(activity);
        for (int i = 0; i < rangeKeys.length; i++) {
            final String key = rangeKeys[i];
            row.addView(UiHelper.createChip(activity, rangeLabels[i], key.equals(selectedRange),
                    new AnimationEndAction(this, 22, key)));
        }
        rangeBar.addView(UiHelper.createHorizontalScroll(activity, row));
        // The two date buttons appear only for the custom range.
        if ("custom".equals(selectedRange)) {
            LinearLayout pickers = UiHelper.createHorizontalLayout(activity);
            pickers.setBaselineAligned(false);
            // Dates are shown as day/month/year with Western digits in GMT+3, matching how reload
            // computes day boundaries.
            DateFormat dateFormat = new SimpleDateFormat("d/M/yyyy", Locale.US);
            dateFormat.setTimeZone(gmtPlus3);
            // The U+2066 and U+2069 marks isolate the date as left-to-right text so its digits and
            // slashes keep their order inside the right-to-left label.
            TextView fromButton = UiHelper.createButton(activity,
                    "من: \u2066" + dateFormat.format(new Date(customFrom)) + "\u2069", "calendar", 1);
            TextView toButton = UiHelper.createButton(activity,
                    "إلى: \u2066" + dateFormat.format(new Date(customTo)) + "\u2069", "calendar", 1);
            fromButton.setTextSize(14f);
            toButton.setTextSize(14f);
            fromButton.setOnClickListener(new CounterClickListener(this, 2));
            toButton.setOnClickListener(new CounterClickListener(this, 3));
            pickers.addView(fromButton, UiHelper.createCellParams(activity, 3));
            pickers.addView(toButton, UiHelper.createCellParams(activity, 3));
            // The negative 3dp side margins pull the two picker cells outward by that amount on
            // each side.
            ViewGroup.MarginLayoutParams pickersLp = UiHelper.createMarginParams(activity, 2, 2);
            pickersLp.setMargins(-UiHelper.dp(activity, 3), UiHelper.dp(activity, 2),
                    -UiHelper.dp(activity, 3), UiHelper.dp(activity, 2));
            rangeBar.addView(pickers, pickersLp);
        }
    }

    /**
     * The from flag selects which stored end the picker starts at and which one the date listener
     * receives.
     */
    public final void pickDate(final boolean from) {
        MainActivity activity = (MainActivity) parent.second;
        // التواريخ بتوقيت GMT+3 الثابت، مستقلة عن منطقة الجهاز.
        Calendar c = Calendar.getInstance(gmtPlus3);
        // An unset value of 0 opens the picker at the epoch day in GMT+3.
        c.setTimeInMillis(from ? customFrom : customTo);
        // The max date adds 75,599,999 ms (86,400,000 − 10,800,000 − 1) to the GMT+3 day boundary,
        // which lands on the last millisecond of today in GMT+3, so no future day can be picked.
        DatePickerDialog picker = new DatePickerDialog(activity, new TimestampDateListener(this, from),
                c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        // آخر لحظة من اليوم الحالي بتوقيت GMT+3.
        picker.getDatePicker()
                .setMaxDate(Math.floorDiv(System.currentTimeMillis() + 10800000L, 86400000L) * 86400000L + 75599999L);
        picker.show();
    }

    public final void reload() {
        if (listContainer == null) return;
        final MainActivity host = (MainActivity) parent.second;
        // Every reload takes a fresh id, which is handed to the load task along with the window.
        final int id = ++requestId;
        // Clearing pendingFilter and loadFailed drops any per-category fetch state from the
        // previous window.
        pendingFilter = null;
        loadFailed = false;
        // Offline, either by the host's offline flag outside demo mode or by no connectivity,
        // everything loaded is cleared and only an offline state with a retry action is shown.
        if ((!host.demoMode && host.offlineMode) || !host.isOnline()) {
            loading = false;
            data = null;
            extraTransactions.clear();
            error = null;
            listContainer.removeAllViews();
            listContainer.addView(UiHelper.createEmptyState(host, "wifiOff",
                    "أنتم غير متصلين بالإنترنت",
                    "يُعرض سجل العمليات عند عودة الاتصال.", "إعادة المحاولة", new PanelRunnable(this, 1)));
            return;
        }
        // The loading state is drawn before the task is queued, so the placeholders or the
        // "updating" row appear at once.
        loading = true;
        error = null;
        renderContent();
        long now = System.currentTimeMillis();
        // بداية اليوم الحالي بتوقيت GMT+3.
        long todayStart = Math.floorDiv(now + 10800000L, 86400000L) * 86400000L - 10800000L;
        // Windows: today runs from todayStart; 30d starts 29 days earlier and the default 7d
        // starts 6 days earlier, so each spans that many GMT+3 calendar days including today;
        // these three windows end one minute after now.
        long[] range;
        if ("today".equals(selectedRange)) range = new long[]{todayStart, now + 60000L};
        else if ("30d".equals(selectedRange)) range = new long[]{todayStart - 29L * 86400000L, now + 60000L};
        else if ("custom".equals(selectedRange) && customFrom > 0 && customTo > 0) {
            // The ends are ordered with min and max so reversed picks still work, and one day is
            // added to the later one, so a value at a day's start covers that whole day.
            range = new long[]{Math.min(customFrom, customTo), Math.max(customFrom, customTo) + 86400000L};
        } else range = new long[]{todayStart - 6L * 86400000L, now + 60000L};
        host.executor.execute(new LoadTask(this, range, host, id, 4));
    }

    public final void renderContent() {
        ViewGroup list = listContainer;
        // Nothing is drawn before showDialog has created the container.
        if (list == null) return;
        MainActivity activity = (MainActivity) parent.second;
        list.removeAllViews();
        // First load with nothing to show: seven shimmer placeholders (three header-sized, four
        // row-sized) and nothing else.
        if (loading && data == null) {
            list.addView(UiHelper.createShimmer(activity, 168, 18));
            list.addView(UiHelper.createShimmer(activity, 146, 18));
            list.addView(UiHelper.createShimmer(activity, 48, 14));
            for (int i = 0; i < 4; i++) list.addView(UiHelper.createShimmer(activity, 84, 16));
            return;
        }
        // An error with no earlier data replaces the whole list with an error state and a retry
        // action.
        if (error != null && data == null) {
            list.addView(UiHelper.createEmptyState(activity, "warning", "تعذّر التحميل", error,
                    "إعادة المحاولة", new PanelRunnable(this, 1)));
            return;
        }
        if (data == null) return;
        // An error after a successful load keeps the old data on screen and adds a retry row above
        // it.
        if (error != null) {
            list.addView(statusRow(activity, error, "إعادة المحاولة", new PanelRunnable(this, 1)));
        }
        if (loading) list.addView(statusRow(activity, "جارٍ تحديث سجل العمليات…", null, null));

        JSONObject summary = data.optJSONObject("summary");
        // A missing summary becomes an empty object, so every figure below reads as 0.
        if (summary == null) summary = new JSONObject();
        List summaryParts = new ArrayList();
        // Held and cancelled counts go into the purchase card's note, joined by " · ", and only
        // when above 0; with neither, the note is empty and summaryCard omits it.
        if (optRoundedLong("held", summary) > 0L) summaryParts.add(UiHelper.formatNumber(optRoundedLong("held", summary)) + " قيد المراجعة");
        if (optRoundedLong("cancelled", summary) > 0L) summaryParts.add(UiHelper.formatNumber(optRoundedLong("cancelled", summary)) + " مُلغاة أو مرفوضة غير محتسبة");
        // Amounts are rounded to whole numbers by optRoundedLong; sales and top-up amounts stay
        // doubles until formatCurrency rounds them.
        list.addView(summaryCard(activity, "purchase", "المشتريات", UiHelper.formatNumber(optRoundedLong("awards", summary)) + " عملية",
                new String[][]{
                        {"الزبائن", UiHelper.formatNumber(optRoundedLong("buyers", summary))},
                        {"قيمة الفواتير", formatCurrency(summary.optDouble("sales", 0))},
                        {"نقاط مُنحت للزبائن", formatPoints(optRoundedLong("pointsGiven", summary))},
                        {"خُصم من رصيدكم", formatPoints(optRoundedLong("pointsCharged", summary))}},
                String.join(" · ", summaryParts)));
        list.addView(summaryCard(activity, "redemption", "الاستبدالات", UiHelper.formatNumber(optRoundedLong("redemptions", summary)) + " عملية",
                new String[][]{
                        {"الزبائن", UiHelper.formatNumber(optRoundedLong("redeemers", summary))},
                        {"نقاط استبدلها الزبائن", formatPoints(optRoundedLong("redeemedPoints", summary))},
                        {"أُضيف إلى رصيدكم", formatPoints(optRoundedLong("pointsReturned", summary))}},
                (optRoundedLong("redemptionsCancelled", summary) > 0L
                    ? UiHelper.formatNumber(optRoundedLong("redemptionsCancelled", summary)) + " مُلغاة غير محتسبة" : "")));
        // The top-up card exists only when at least one top-up was counted.
        if (optRoundedLong("topups", summary) > 0L)
            list.addView(summaryCard(activity, "topup", "الشحن",
                    UiHelper.formatNumber(optRoundedLong("topups", summary)) + " عملية",
                    new String[][]{
                            {"نقاط أُضيفت إلى رصيدكم", formatPoints(optRoundedLong("topupPoints", summary))},
                            {"المبلغ المدفوع", formatCurrency(summary.optDouble("topupAmount", 0))}},
                    ""));

        ArrayList validFilters = new ArrayList();
        ArrayList filterOptions = new ArrayList();
        // "all", "purchase" and "redemption" are always offered; validFilters and filterOptions
        // stay index-aligned because both get their entry in the same loop pass.
        for (int i = 0; i < filterKeys.length; i++) {
            // «أخرى» و«الشحن» تظهران فقط عند وجود عمليات فيهما.
            if (("other".equals(filterKeys[i]) || "topup".equals(filterKeys[i]))
                    && countOf(filterKeys[i]) <= 0) continue;
            validFilters.add(filterKeys[i]);
            filterOptions.add(filterLabels[i] + "\n" + UiHelper.formatNumber(countOf(filterKeys[i])));
        }
        // If the current filter has just been hidden (for example top-ups dropped to 0 after a
        // range change), the selection falls back to "all".
        if (!validFilters.contains(selectedFilter)) selectedFilter = "all";
        ViewGroup filters = UiHelper.createSegmentedControl(activity, (String[]) filterOptions.toArray(new String[0]),
                Math.max(0, validFilters.indexOf(selectedFilter)), new LocationTask(this, 15, validFilters));
        // Each option label holds the name and count on two lines, so the options are centred and
        // given extra line spacing.
        for (int i = 0; i < filters.getChildCount(); i++) {
            View child = filters.getChildAt(i);
            if (child instanceof TextView) {
                TextView option = (TextView) child;
                option.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                option.setPadding(0, UiHelper.dp(activity, 5), 0, UiHelper.dp(activity, 5));
                option.setLineSpacing(UiHelper.dp(activity, 1), 1f);
            }
        }
        list.addView(filters, UiHelper.createMarginParams(activity, 12, 8));
        // ألوان على دلالات ثابتة: الشراء ذهبي، الاستبدال أخضر، الشحن أزرق.
        LinearLayout kindLegend = UiHelper.createHorizontalLayout(activity);
        kindLegend.setLayoutParams(UiHelper.createMarginParams(activity, 4, 4));
        kindLegend.addView(UiHelper.createBadge(colorForKind("purchase"), activity, "شراء"));
        kindLegend.addView(UiHelper.createBadge(colorForKind("redemption"), activity, "استبدال"));
        kindLegend.addView(UiHelper.createBadge(colorForKind("topup"), activity, "شحن رصيد"));
        list.addView(kindLegend);

        String category = selectedFilter;
        List shown = new ArrayList();
        if (data != null) {
            // Source of rows: "all" uses the main list as is; a category with a fetched array in
            // extraTransactions uses that array unfiltered; any other category filters the main
            // list by categoryOf.
            JSONArray cached = "all".equals(category) ? null : ((JSONArray) extraTransactions.get(category));
            boolean categoryOnly = cached == null && !"all".equals(category);
            JSONArray items = cached != null ? cached : data.optJSONArray("transactions");
            for (int i = 0; items != null && i < items.length(); i++) {
                JSONObject item = items.optJSONObject(i);
                if (item != null && (!categoryOnly || category.equals(categoryOf(item)))) shown.add(item);
            }
        }
        // Taking the larger of the server count and the rows in hand keeps the "N of M" hint from
        // reporting fewer total rows than are shown.
        int countForFilter = Math.max(countOf(selectedFilter), shown.size());
        if (shown.isEmpty()) {
            // With no rows, a pending fetch for this category shows two placeholders; otherwise an
            // empty state with a message specific to the filter.
            if (selectedFilter.equals(pendingFilter)) {
                // هياكل مؤقتة أثناء جلب عمليات هذه الفئة.
                list.addView(UiHelper.createShimmer(activity, 84, 16));
                list.addView(UiHelper.createShimmer(activity, 84, 16));
            } else {
                String emptyMsg = "purchase".equals(selectedFilter) ? "لا توجد عمليات شراء في هذه الفترة."
                        : "redemption".equals(selectedFilter) ? "لا توجد عمليات استبدال في هذه الفترة."
                        : "topup".equals(selectedFilter) ? "لا توجد عمليات شحن في هذه الفترة." : "لا توجد عمليات في هذه الفترة.";
                list.addView(UiHelper.createEmptyState(activity, "receipt", emptyMsg, "يمكنكم اختيار فترة أخرى من الأعلى.", null, null));
            }
        } else {
            ViewGroup rows = UiHelper.createDividedList(activity);
            // Only the first pageSize rows are built; for example 250 rows with pageSize 100 build
            // 100 rows and a "show more (150)" button.
            int amount = Math.min(shown.size(), pageSize);
            for (int i = 0; i < amount; i++) {
                JSONObject entry = (JSONObject) shown.get(i);
                String kind = categoryOf(entry);
                // detail defaults to the derived category, so entries without it are handled by
                // kind alone.
                String detail = entry.optString("detail", kind);
                String state = entry.optString("state", "confirmed");
                // Rejected and reversed entries are drawn faded and without their kind colour on
                // the value.
                boolean inactive = "rejected".equals(state) || "reversed".equals(state);
                long points = optRoundedLong("points", entry);
                long effect = optRoundedLong("merchantDelta", entry);
                String branchName = entry.optString("branchName", "").trim();
                String offerTitle = entry.optString("title", "").trim();
                String customerName = entry.optString("customerName", "").trim();
                int firstSpace = customerName.indexOf(' ');
                // Only the first word of the customer's name is kept.
                if (firstSpace > 0) customerName = customerName.substring(0, firstSpace);
                // A remaining name of five or more characters made only of digits (Western or
                // Arabic-Indic), plus signs or hyphens looks like a phone number and is dropped.
                if (customerName.matches("[+0-9\u0660-\u0669\\-]{5,}")) customerName = "";
                // The customer code is converted to Western digits and stripped to letters and
                // digits; for example "ab-12cd" becomes "ab12cd", and its last four characters
                // give "12CD"; a code shorter than four characters yields no id.
                String customerCodeDigits = UiHelper.toWesternDigits(entry.optString("customerCode", "")).replaceAll("[^A-Za-z0-9]", "");
                String customerCode = customerCodeDigits.length() >= 4
                        ? customerCodeDigits.substring(customerCodeDigits.length() - 4).toUpperCase(Locale.US) : "";
                // The id is a fixed prefix, four bullet characters and those four characters,
                // isolated as left-to-right text.
                String customerId = customerCode.isEmpty() ? "" : "\u2066DAHAB-\u2022\u2022\u2022\u2022" + customerCode + "\u2069";
                // A blank name gets a generic customer label, and the masked id, when present, is
                // appended after two spaces.
                if (customerName.isEmpty()) customerName = "زبون دهب";
                if (!customerId.isEmpty()) customerName += "  " + customerId;
                String value;
                String note;
                int valueColor = UiHelper.colorTextPrimary;
                int noteColor = UiHelper.colorTextSecondary;
                String iconName = "other";
                String kindLabel = kindLabelOf(entry);
                // Top-ups replace the customer line with a fixed title and show the points as a
                // positive number in the top-up colour.
                if ("topup".equals(kind)) {
                    // لا نعرض مبلغاً صفرياً حين لا يوجد سعر مدفوع.
                    String price = entry.optString("priceLabel", "").trim();
                    double dealAmount = entry.optDouble("amount", 0);
                    if (price.isEmpty() && dealAmount > 0) price = formatCurrency(dealAmount);
                    // تُذكر وسيلة الدفع المعروفة فقط.
                    String method = entry.optString("paymentMethod", "");
                    // Only two known payment-method keys map to labels; any other method adds
                    // nothing.
                    String methodLabel = "sham-cash".equals(method) || "shamcash".equals(method)
                            ? "شام كاش"
                            : "admin-coupon".equals(method) ? "كوبون من الإدارة" : "";
                    String couponCode = entry.optString("couponCode", "").trim();
                    // كل جزء يضاف فقط حين توجد قيمة حقيقية ويُفصل عن سابقه.
                    StringBuilder parts = new StringBuilder(price);
                    // Example: with no price, a known method and coupon "X1", the line reads
                    // method label, then " · ", then the coupon word and "X1", with no leading
                    // separator.
                    if (!methodLabel.isEmpty()) parts.append(parts.length() > 0 ? " · " : "").append(methodLabel);
                    if (!couponCode.isEmpty()) parts.append(parts.length() > 0 ? " · " : "").append("كوبون ").append(couponCode);
                    offerTitle = parts.toString();
                    customerName = "شحن رصيد التوزيع";
                    value = "+" + formatPoints(points);
                    note = "أُضيف إلى رصيدكم";
                    valueColor = colorForKind(iconName = "topup");
                    noteColor = valueColor;
                } else if ("purchase".equals(kind)) {
                    double invoiceAmount = entry.optDouble("amount", 0);
                    offerTitle = invoiceAmount > 0 ? "فاتورة بقيمة " + formatCurrency(invoiceAmount) : "";
                    value = formatPoints(points) + " للزبون";
                    valueColor = inactive ? UiHelper.colorTextPrimary : UiHelper.colorGold;
                    // Note by state: held shows the reserved amount; rejected adds the "balance
                    // returned" clause only when the merchant delta is 0; reversed has a fixed
                    // text; confirmed or unknown states fall back to pointsDeltaText, which is
                    // empty when the delta is 0.
                    note = "held".equals(state) ? "محجوز من رصيدكم " + formatPoints(effect)
                            : "rejected".equals(state) ? ("لم تُمنح النقاط" + (effect != 0 ? "" : " وأُعيد رصيدكم"))
                            : "reversed".equals(state) ? "أُلغيت وأُعيد رصيدكم" : pointsDeltaText(effect);
                    iconName = "purchase";
                } else if ("redemption".equals(kind)) {
                    String offerName = entry.optString("offerTitle", "").trim();
                    // The offer name falls back from "offerTitle" to "title" and then to a generic
                    // word.
                    if (offerName.isEmpty()) offerName = offerTitle;
                    if (offerName.isEmpty()) offerName = "عرض";
                    offerTitle = "العرض: " + offerName;
                    value = "استبدل " + formatPoints(points);
                    valueColor = inactive ? UiHelper.colorTextPrimary : UiHelper.colorGreen;
                    note = "reversed".equals(state) ? "أُلغي الاستبدال"
                            : pointsDeltaText(effect);
                    // The note is green only for a positive delta on an entry that is not
                    // reversed.
                    noteColor = !"reversed".equals(state) && effect > 0 ? UiHelper.colorGreen : UiHelper.colorTextSecondary;
                    iconName = "redemption";
                } else if ("correction".equals(detail)) {
                    // The "reversalOf" field picks whether this correction text names a cancelled
                    // redemption or a cancelled purchase.
                    offerTitle = "redemption".equals(entry.optString("reversalOf", ""))
                            ? "إلغاء عملية استبدال من إدارة دهب"
                            : "إلغاء عملية شراء من إدارة دهب";
                    value = formatPoints(points);
                    note = pointsDeltaText(effect);
                    valueColor = UiHelper.colorTextPrimary;
                    noteColor = effect > 0 ? UiHelper.colorGreen : UiHelper.colorTextSecondary;
                } else if ("reward".equals(detail) || "reward-reversal".equals(detail)) {
                    // Reward entries use the title, or else the kind label, as the row heading,
                    // and clear offerTitle and note so the second line is just the kind label.
                    customerName = offerTitle.isEmpty() ? kindLabel : offerTitle;
                    value = pointsDeltaText(effect);
                    valueColor = effect > 0 ? UiHelper.colorGreen : UiHelper.colorTextPrimary;
                    note = "";
                    offerTitle = "";
                } else {
                    // Any other detail is shown as bonus points credited to the customer with no
                    // charge to the merchant.
                    if (offerTitle.isEmpty()) offerTitle = "عرض نقاط مضاعفة";
                    value = formatPoints(points) + " للزبون";
                    valueColor = UiHelper.colorGold;
                    note = "هدية من دهب، بلا خصم من رصيدكم";
                    noteColor = UiHelper.colorTextSecondary;
                }

                LinearLayout row = UiHelper.createHorizontalLayout(activity);
                row.setGravity(Gravity.TOP);
                row.setBaselineAligned(false);
                row.setPadding(UiHelper.dp(activity, 14), UiHelper.dp(activity, 12),
                        UiHelper.dp(activity, 14), UiHelper.dp(activity, 12));
                LinearLayout.LayoutParams iconLp = new LinearLayout.LayoutParams(
                        UiHelper.dp(activity, 38), UiHelper.dp(activity, 38));
                iconLp.setMarginEnd(UiHelper.dp(activity, 12));
                row.addView(kindIcon(activity, iconName), iconLp);

                LinearLayout texts = UiHelper.createVerticalLayout(activity);
                LinearLayout titleRow = UiHelper.createHorizontalLayout(activity);
                // Only top-up rows colour their heading; other rows keep the primary text colour.
                TextView titleView = UiHelper.createTextView(activity, customerName, 15,
                        "topup".equals(iconName) ? colorForKind(iconName) : UiHelper.colorTextPrimary, true);
                titleView.setMaxLines(2);
                // يلتف الاسم إذا طال؛ الشارة تبقى مرئية في سطرها.
                LinearLayout.LayoutParams nameLp = new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f);
                titleRow.addView(titleView, nameLp);
                // Confirmed and unrecognised states get no badge; held is orange and rejected or
                // reversed is pink.
                String statePill = stateLabelOf(state);
                if (!statePill.isEmpty()) {
                    LinearLayout.LayoutParams badgeLp = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
                    badgeLp.setMarginStart(UiHelper.dp(activity, 8));
                    titleRow.addView(UiHelper.createBadge("held".equals(state) ? UiHelper.colorOrange : UiHelper.colorPink, activity, statePill), badgeLp);
                }
                texts.addView(titleRow);
                StringBuilder by = new StringBuilder(kindLabel);
                if (!offerTitle.isEmpty()) by.append(" · ").append(offerTitle);
                // The branch name is prefixed with the Arabic word for branch unless it already
                // starts with it.
                if (!branchName.isEmpty()) by.append(" · ").append(branchName.startsWith("فرع") ? branchName : "فرع " + branchName);
                TextView byView = UiHelper.createTextView(activity, by.toString(), 13, UiHelper.colorTextSecondary, false);
                byView.setPadding(0, UiHelper.dp(activity, 3), 0, 0);
                byView.setLineSpacing(UiHelper.dp(activity, 2), 1f);
                texts.addView(byView);
                // Value and note lines are added only when non-empty; reward rows leave the note
                // empty.
                if (!value.isEmpty()) {
                    TextView valueView = UiHelper.createTextView(activity, value, 14, valueColor, true);
                    valueView.setPadding(0, UiHelper.dp(activity, 6), 0, 0);
                    texts.addView(valueView);
                }
                if (!note.isEmpty()) {
                    TextView noteView = UiHelper.createTextView(activity, note, 13, noteColor, false);
                    noteView.setPadding(0, UiHelper.dp(activity, 2), 0, 0);
                    texts.addView(noteView);
                }
                // The timestamp line is skipped when formatDateTime returns an empty string.
                String when = UiHelper.formatDateTime(entry.optLong("createdAtMillis", 0));
                if (!when.isEmpty()) {
                    TextView whenView = UiHelper.createTextView(activity, when, 12, UiHelper.colorTextMuted, false);
                    whenView.setPadding(0, UiHelper.dp(activity, 5), 0, 0);
                    texts.addView(whenView);
                }
                row.addView(texts, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f));
                if (inactive) row.setAlpha(0.55f);
                rows.addView(row);
            }
            list.addView(rows);
            // The more button appears only when rows were cut off by pageSize.
            if (amount < shown.size()) {
                TextView more = UiHelper.createButton(activity, "عرض المزيد (" + UiHelper.formatNumber(shown.size() - amount) + ")", null, 1);
                more.setOnClickListener(new CounterClickListener(this, 0));
                list.addView(more);
            }
            // Below the rows: a progress row while this category is being fetched, a retry when
            // fetching failed and rows are missing, or a hint such as "latest 100 of 250" when the
            // list is only partial.
            if (selectedFilter.equals(pendingFilter)) {
                list.addView(statusRow(activity, "جارٍ تحميل بقية عمليات هذه الفئة…", null, null));
            } else if (loadFailed && shown.size() < countForFilter) {
                list.addView(statusRow(activity, "تعذّر تحميل بقية عمليات هذه الفئة.", "إعادة المحاولة", new PanelRunnable(this, 0)));
            } else if (shown.size() < countForFilter) {
                list.addView(createHintView(activity, "تُعرض أحدث " + UiHelper.formatNumber(shown.size())
                        + " عملية من أصل " + UiHelper.formatNumber(countForFilter) + ". اختاروا فئة أو فترة أقصر لعرض الباقي."));
            }
        }
        // The privacy hint is added in every state that reaches this point, including the
        // empty-list case.
        list.addView(createHintView(activity, "حفاظاً على خصوصية الزبائن يظهر الاسم الأول وجزء من رمز دهب فقط."));
    }

    /**
     * The server's "counts" object wins when it has the key; otherwise the count comes from the
     * rows actually loaded.
     */
    public final int countOf(String category) {
        JSONObject counts = data == null ? null : data.optJSONObject("counts");
        if (counts != null && counts.has(category)) return counts.optInt(category, 0);
        return countTransactions(category);
    }

    /**
     * Counts loaded rows only: "all" is the array length, and any other key counts entries whose
     * categoryOf matches, skipping entries that are not objects.
     */
    public final int countTransactions(String category) {
        JSONArray items = data == null ? null : data.optJSONArray("transactions");
        if (items == null) return 0;
        if ("all".equals(category)) return items.length();
        int count = 0;
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            if (item != null && category.equals(categoryOf(item))) count++;
        }
        return count;
    }

    public final void loadCurrentFilter() {
        // Runs only after a finished load; during a reload the per-category fetch is not started.
        if (data == null || listContainer == null || loading) return;
        final MainActivity host = (MainActivity) parent.second;
        String category = selectedFilter;
        // Nothing to fetch for "all", for a category already fetched or in flight, or when the
        // loaded rows already reach the server count.
        if ("all".equals(category) || extraTransactions.containsKey(category)
                || category.equals(pendingFilter) || countTransactions(category) >= countOf(category)) {
            return;
        }
        // Offline, the fetch is not attempted; loadFailed makes renderContent offer a retry.
        if ((!host.demoMode && host.offlineMode) || !host.isOnline()) {
            loadFailed = true; renderContent(); return;
        }
        // The current request id and data object are captured without incrementing requestId, so
        // this fetch belongs to the load that produced the data.
        final int id = requestId;
        final JSONObject range = data;
        pendingFilter = category;
        loadFailed = false;
        // Rendering after setting pendingFilter shows placeholders or a progress row before the
        // task starts.
        renderContent();
        final MainActivity owner = host;
        host.executor.execute(new BackgroundTask(this, range, category, owner, id));
    }

    // الفئة من الحقل category، وإلا تُشتق من kind.
    /** The Arabic name of an entry's kind; other screens listing transactions take it from here. */
    public static String kindLabelOf(JSONObject entry) {
        // Top-up, purchase and redemption are named from the category; other entries are named
        // from detail, and any unmatched detail gets the bonus-points label.
        String kind = categoryOf(entry);
        String detail = entry.optString("detail", kind);
        return "topup".equals(kind) ? "شحن رصيد" : "purchase".equals(kind) ? "شراء" : "redemption".equals(kind) ? "استبدال"
                : "correction".equals(detail) ? "تصحيح" : "reward".equals(detail) ? "مكافأة دعوة"
                : "reward-reversal".equals(detail) ? "إلغاء مكافأة" : "نقاط إضافية";
    }

    /** The Arabic name of a state that is not plain confirmed ("" for confirmed). */
    public static String stateLabelOf(String state) {
        // Any state other than held, rejected or reversed, not only confirmed, gives an empty
        // label and so no badge.
        return "held".equals(state) ? "قيد المراجعة" : "rejected".equals(state) ? "مرفوضة"
                : "reversed".equals(state) ? "مُلغاة" : "";
    }

    public static String categoryOf(JSONObject item) {
        // A non-empty "category" field is used as is; otherwise kind "award" maps to purchase,
        // "redemption" to redemption, and anything else, including a missing kind, to "other", so
        // top-up only comes from the category field.
        String category = item.optString("category", "");
        if (!category.isEmpty()) return category;
        String kind = item.optString("kind", "");
        return "award".equals(kind) ? "purchase" : "redemption".equals(kind) ? "redemption" : "other";
    }

    // نص أثر العملية على رصيد التاجر؛ فارغ حين لا أثر.
    public static String pointsDeltaText(long delta) {
        // formatPoints drops the sign, so the direction is carried by the wording; for example −50
        // gives the "deducted from your balance" text with 50 points.
        if (delta == 0) return "";
        return delta > 0 ? "أُضيف إلى رصيدكم " + formatPoints(delta) : "خُصم من رصيدكم " + formatPoints(delta);
    }

    public static TextView createHintView(Activity host, String text) {
        TextView hint = UiHelper.createTextView(host, text, 12, UiHelper.colorTextMuted, false);
        hint.setLineSpacing(UiHelper.dp(host, 2), 1f);
        hint.setPadding(UiHelper.dp(host, 4), UiHelper.dp(host, 8), UiHelper.dp(host, 4), 0);
        return hint;
    }

    public final LinearLayout summaryCard(Activity host, String kind, String title, String value, String[][] rows, String note) {
        // The card for the selected filter gets a border in its kind colour at alpha 150 out of
        // 255; others keep the gold border.
        boolean active = kind.equals(selectedFilter);
        LinearLayout card = UiHelper.createVerticalLayout(host);
        card.setPadding(UiHelper.dp(host, 14), UiHelper.dp(host, 12), UiHelper.dp(host, 14), UiHelper.dp(host, 12));
        // إطار البطاقة المختارة بلون فئتها.
        card.setBackground(UiHelper.createRipple(host, UiHelper.createStrokedDrawable(host,
                UiHelper.colorBackground, active ? UiHelper.withAlpha(
                        colorForKind(kind), 150) : UiHelper.colorGoldBorder, 18), 18));
        ViewGroup.MarginLayoutParams lp = UiHelper.createMarginParams(host, 6, 4);
        card.setLayoutParams(lp);

        LinearLayout header = UiHelper.createHorizontalLayout(host);
        LinearLayout.LayoutParams iconLp = new LinearLayout.LayoutParams(UiHelper.dp(host, 38), UiHelper.dp(host, 38));
        iconLp.setMarginEnd(UiHelper.dp(host, 12));
        header.addView(kindIcon(host, kind), iconLp);
        TextView titleView = UiHelper.createTextView(host, title, 17, UiHelper.colorTextPrimary, true);
        LinearLayout.LayoutParams titleLp = new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f);
        header.addView(titleView, titleLp);
        // العدد بلون البطاقة الدائم، لا يعتمد على التحديد.
        TextView valueView = UiHelper.createTextView(host, value, 17, colorForKind(kind), true);
        header.addView(valueView);
        card.addView(header);
        // Each row is a two-element array of label then value; the label takes the free width and
        // the value stays at its natural width at the end.
        for (String[] row : rows) {
            // يُفصل الرقم عن نصه حتى لا يلتصقا كنص وصفي واحد.
            LinearLayout line = UiHelper.createHorizontalLayout(host);
            line.setPadding(0, UiHelper.dp(host, 8), 0, 0);
            TextView term = UiHelper.createTextView(host, row[0], 13, UiHelper.colorTextSecondary, false);
            line.addView(term, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f));
            TextView number = UiHelper.createTextView(host, row[1], 14, UiHelper.colorTextPrimary, true);
            LinearLayout.LayoutParams numberLp = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
            numberLp.setMarginStart(UiHelper.dp(host, 10));
            line.addView(number, numberLp);
            card.addView(line);
        }
        if (note != null && !note.isEmpty()) {
            TextView noteView = UiHelper.createTextView(host, note, 12, UiHelper.colorTextMuted, false);
            noteView.setPadding(0, UiHelper.dp(host, 10), 0, 0);
            card.addView(noteView);
        }
        // The accessibility description combines the title and the headline count.
        card.setContentDescription(title + "، " + value);
        card.setOnClickListener(new ClickActionListener(this, 9, kind));
        return card;
    }

    // لون ثابت لكل فئة: ذهبي للشراء، أخضر للاستبدال، أزرق للشحن.
    public static int colorForKind(String kind) {
        // Kinds other than the three known ones share the subtle colour.
        if ("purchase".equals(kind)) return UiHelper.colorGold;
        if ("redemption".equals(kind)) return UiHelper.colorGreen;
        if ("topup".equals(kind)) return UiHelper.colorBlue;
        return UiHelper.colorSubtle;
    }

    public static FrameLayout kindIcon(Activity host, String kind) {
        // The tile background is the kind colour at alpha 31 out of 255, and unknown kinds use the
        // refresh glyph.
        FrameLayout icon = new FrameLayout(host);
        icon.setBackground(UiHelper.createRoundedDrawable(host,
                UiHelper.withAlpha(colorForKind(kind), 31), 12));
        String glyph = "purchase".equals(kind) ? "receipt"
                : "redemption".equals(kind) ? "gift" : "topup".equals(kind) ? "wallet" : "refresh";
        IconView glyphView = new IconView(colorForKind(kind), host, glyph);
        FrameLayout.LayoutParams glyphLp = new FrameLayout.LayoutParams(UiHelper.dp(host, 20),
                UiHelper.dp(host, 20), Gravity.CENTER);
        icon.addView(glyphView, glyphLp);
        return icon;
    }

    public static FrameLayout iconButton(Activity host, String iconName, String description) {
        FrameLayout button = new FrameLayout(host);
        button.setBackground(UiHelper.createRipple(host, UiHelper.createStrokedDrawable(host,
                UiHelper.colorCard, UiHelper.colorGoldBorder, 999), 999));
        button.addView(new IconView(UiHelper.colorGold, host, iconName),
                new FrameLayout.LayoutParams(UiHelper.dp(host, 20), UiHelper.dp(host, 20), Gravity.CENTER));
        button.setContentDescription(description);
        return button;
    }

    public static LinearLayout statusRow(Activity host, String text, String action, Runnable callback) {
        LinearLayout row = UiHelper.createHorizontalLayout(host);
        row.setPaddingRelative(UiHelper.dp(host, 14), UiHelper.dp(host, 8), UiHelper.dp(host, 8), UiHelper.dp(host, 8));
        row.setMinimumHeight(UiHelper.dp(host, 44));
        row.setBackground(UiHelper.createStrokedDrawable(host,
                UiHelper.colorCard, UiHelper.colorWhiteBorder, 14));
        TextView label = UiHelper.createSmallText(host, text);
        row.addView(label, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f));
        // The action button is added only when both a label and a callback are given; otherwise
        // the row is text only.
        if (action != null && callback != null) row.addView(UiHelper.createTextButton(host, action, callback));
        ViewGroup.MarginLayoutParams lp = UiHelper.createMarginParams(host, 6, 6);
        row.setLayoutParams(lp);
        return row;
    }

    public static long optRoundedLong(String key, JSONObject source) {
        // Missing or non-numeric values read as 0; Math.round rounds halves upward, so 2.5 gives 3
        // and −2.5 gives −2.
        return Math.round(source.optDouble(key, 0));
    }

    /**
     * The absolute value is shown, so callers that need a sign add it themselves, as top-up rows
     * do with "+".
     */
    public static String formatPoints(long points) { return UiHelper.formatNumber(Math.abs(points)) + " نقطة"; }

    public static String formatCurrency(double amount) {
        // The amount is rounded to a whole number before the sign is dropped; for example −1234.6
        // becomes 1235 followed by the currency suffix.
        return UiHelper.formatNumber(Math.abs(Math.round(amount))) + " ل.س";
    }
}
