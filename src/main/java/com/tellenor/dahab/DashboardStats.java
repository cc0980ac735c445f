/*
 * Builds a business statistics dashboard panel from a JSON payload and keeps it current, with a
 * range selector (today, 7 days, 30 days), per-range cached payloads and a 14-day bar chart.
 * createView builds the header, refresh button and range control, creates the container and calls
 * load(false). load then does one of three things: renders the cached payload, shows shimmer
 * placeholders and starts a background LoadTask, or shows an offline empty state. render clears
 * the container and rebuilds every section from the payload. container must exist before load or
 * render runs, so createView has to be called first.
 */
package com.tellenor.dahab;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

import ui.callbacks.ProfileIdentityJob;
import callbacks.LocationTask;
import tasks.LoadTask;
import tasks.SessionTask;

/**
 * Holds the state shared by the view builders: the selected range, the chart metric, the per-range
 * caches and the request counter.
 */
public final class DashboardStats {
    /**
     * RANGE_KEYS and RANGE_LABELS are parallel by index. createView turns selectedRange into an
     * index for the segmented control, so the two arrays must keep the same length and order.
     */
    public static final String[] RANGE_KEYS = {"today", "7d", "30d"};
    public static final String[] RANGE_LABELS = {"اليوم", "7 أيام", "30 يوماً"};
    public final ActivityBridge bridge;
    /**
     * Keyed by a range key. load casts the values to JSONObject here and to Long in fetchTimes
     * (epoch millis of the fetch), so any other value type throws ClassCastException on the next
     * load.
     */
    public final HashMap payloadCache = new HashMap();
    public final HashMap fetchTimes = new HashMap();
    /**
     * Created in createView. load and render call removeAllViews on it, so calling either one
     * before createView throws NullPointerException.
     */
    public LinearLayout container;
    /**
     * Must equal one of RANGE_KEYS for the range control to highlight it. Any other value falls
     * back to the middle "7d" segment in createView and to the 7-day wording in render.
     */
    public String selectedRange = "7d";
    /**
     * Picks the chart metric in buildSeriesChart: 0 uses amountSum in gold, 1 uses transactions in
     * blue, and any other value uses newCustomers in teal.
     */
    public int metricMode = 0;
    /**
     * Incremented before each background fetch, and the new value is handed to that LoadTask, so
     * each request carries its own number.
     */
    public int requestSeq = 0;

    public DashboardStats(ActivityBridge bridge) {
        this.bridge = bridge;
    }

    /**
     * Builds the panel's outer layout once and triggers the first load. The returned view holds
     * the header, the range control and the content container, in that order.
     */
    public final LinearLayout createView() {
        MainActivity activity = bridge.activity;
        LinearLayout content = UiFactory.createVerticalLayout(activity);
        content.setLayoutParams(new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        LinearLayout header = UiFactory.createHorizontalLayout(activity);
        LinearLayout titles = UiFactory.createVerticalLayout(activity);
        titles.addView(UiFactory.createCaption(activity, "أداء منشأتكم ورصيدها وزبائنها في مكان واحد."));
        header.addView(titles, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1.0F));
        FrameLayout refreshButton = new FrameLayout(activity);
        refreshButton.setBackground(UiFactory.createRipple(activity, UiFactory.createStrokedDrawable(activity, UiFactory.colorCard, UiFactory.colorGoldBorder, 999), 999));
        refreshButton.addView(new IconView(UiFactory.colorGold, activity, "refresh"), new FrameLayout.LayoutParams(UiFactory.dp(activity, 20.0F), UiFactory.dp(activity, 20.0F), Gravity.CENTER));
        refreshButton.setContentDescription("تحديث");
        refreshButton.setOnClickListener(new HeaderClickListener(1, this));
        header.addView(refreshButton, new LinearLayout.LayoutParams(UiFactory.dp(activity, 44.0F), UiFactory.dp(activity, 44.0F)));
        content.addView(header, UiFactory.createMarginParams(activity, 4, 6));
        // Starts at 1 so an unknown selectedRange selects "7d". The loop does not break early, so
        // the last matching key wins.
        int selected = 1;
        for (int i = 0; i < RANGE_KEYS.length; i++) {
            if (RANGE_KEYS[i].equals(selectedRange)) {
                selected = i;
            }
        }
        // The range listener receives the whole content layout as well as this instance.
        LocationTask rangeListener = new LocationTask(this, 14, content);
        content.addView(UiFactory.createSegmentedControl(activity, RANGE_LABELS, selected, rangeListener));
        // The container is added after the header and range control, so reloads can replace only
        // the statistics without rebuilding the controls.
        container = UiFactory.createVerticalLayout(activity);
        content.addView(container, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        // Runs immediately so the new view already shows cached figures, placeholders or the
        // offline state when it is returned.
        load(false);
        return content;
    }

    /**
     * Decides between showing the cache, fetching, or showing the offline state. It counts as
     * online only when (demoMode or not offlineMode) holds and isOnline() is true. For example,
     * offlineMode true with demoMode false is treated as offline even when a network is available.
     */
    public final void load(final boolean force) {
        MainActivity activity = bridge.activity;
        final String range = selectedRange;
        final JSONObject cachedPayload = (JSONObject) payloadCache.get(range);
        Long cachedAt = (Long) fetchTimes.get(range);
        // Cached figures younger than one minute are not fetched again unless forced.
        boolean freshCache = cachedPayload != null && cachedAt != null && System.currentTimeMillis() - cachedAt.longValue() < 60000L;
        // Any cached payload is drawn first. The second argument is true only when offline, so
        // that case adds the offline notice. When online, the cached figures stay on screen while
        // a refresh runs.
        if (cachedPayload != null) {
            render(cachedPayload, !((activity.demoMode || !activity.offlineMode) && activity.isOnline()));
        }
        if ((activity.demoMode || !activity.offlineMode) && activity.isOnline()) {
            if (!freshCache || force) {
                // Placeholders replace the content only when there is nothing cached, so a refresh
                // never blanks figures that are already shown.
                if (cachedPayload == null) {
                    container.removeAllViews();
                    LinearLayout firstRow = UiFactory.createHorizontalLayout(activity);
                    firstRow.addView(UiFactory.createShimmer(activity, 92, 16), UiFactory.createCellParams(activity, 4));
                    firstRow.addView(UiFactory.createShimmer(activity, 92, 16), UiFactory.createCellParams(activity, 4));
                    container.addView(firstRow);
                    LinearLayout secondRow = UiFactory.createHorizontalLayout(activity);
                    secondRow.addView(UiFactory.createShimmer(activity, 92, 16), UiFactory.createCellParams(activity, 4));
                    secondRow.addView(UiFactory.createShimmer(activity, 92, 16), UiFactory.createCellParams(activity, 4));
                    container.addView(secondRow);
                    container.addView(UiFactory.createShimmer(activity, 190, 18));
                    container.addView(UiFactory.createShimmer(activity, 190, 18));
                }
                // The range was copied into a final local at the start, so switching ranges while
                // a fetch is in flight does not change which range this task requests.
                requestSeq++;
                activity.executor.execute(new LoadTask(this, range, activity, requestSeq, 1));
                return;
            }
            // A fresh cache with force false needs no request, because it was already rendered
            // above.
            return;
        }
        // When offline with a cache, the cached render above (with its notice) stays. Only the
        // no-cache case shows the empty state, whose retry action is a CallbackRunnable.
        if (cachedPayload == null) {
            container.removeAllViews();
            container.addView(UiFactory.createEmptyState(activity, "wifiOff", "أنت غير متصل بالإنترنت", "تُعرض أرقام منشأتكم عند عودة الاتصال.", "إعادة المحاولة", new CallbackRunnable(this, 0)));
        }
    }

    /**
     * Rebuilds the whole container from one payload. Each section reads through optObject, so a
     * missing object becomes empty and its fields fall back to defaults such as 0 or false rather
     * than throwing.
     */
    public final void render(JSONObject root, boolean showingCachedData) {
        MainActivity activity = bridge.activity;
        container.removeAllViews();
        if (showingCachedData) {
            container.addView(buildNoticeCard(activity, "wifiOff", "دون اتصال — تُعرض آخر أرقام محمّلة."));
        }
        JSONObject balance = optObject("balance", root);
        JSONObject points = optObject("points", root);
        JSONObject customers = optObject("customers", root);
        JSONObject transactions = optObject("transactions", root);
        JSONObject redemptions = optObject("redemptions", root);
        JSONObject viewer = optObject("viewer", root);
        // The balance is hidden if balance.hidden is true, or if viewer carries canViewBalance
        // explicitly set to false. For example, viewer {"canViewBalance":false} hides it, while
        // viewer {} leaves it visible.
        boolean balanceHidden = balance.optBoolean("hidden", false) || (viewer.has("canViewBalance") && !viewer.optBoolean("canViewBalance", true));
        // Any range other than "today" or "30d" is worded as the last 7 days.
        String rangeLabel = "today".equals(selectedRange) ? "اليوم" : ("30d".equals(selectedRange) ? "آخر 30 يوماً" : "آخر 7 أيام");
        JSONObject trial = root.optJSONObject("trial");
        // A missing acceptanceType defaults to "trial", so a trial object without that key still
        // shows the notice. Only an explicit different value suppresses the trial block.
        if (trial != null && "trial".equals(trial.optString("acceptanceType", "trial"))) {
            // untilMillis of 0 or missing switches to the fixed end-of-year wording. daysLeft
            // defaults to -1, which drops the days-left suffix, while 0 is still shown.
            long endMillis = trial.optLong("untilMillis", 0L);
            long daysLeft = trial.optLong("daysLeft", -1L);
            String endText = endMillis > 0L ? UiFactory.formatDate(endMillis) : "نهاية العام";
            String daysLeftText = daysLeft >= 0L ? " · يتبقّى " + UiFactory.formatNumber(daysLeft) + " يوماً" : "";
            container.addView(buildNoticeCard(activity, "calendar", "قبول تجريبي حتى " + endText + daysLeftText + ". يُقيَّم بعده نشاط المنشأة وعدد زبائنها النشطين."));
            JSONObject goals = trial.optJSONObject("goals");
            if (goals != null) {
                boolean goalsMet = goals.optBoolean("met", false);
                // When the goals are met, the card is teal-tinted and shows a success line.
                // Otherwise it is a plain card with an instruction line.
                ViewGroup goalsCard = goalsMet ? UiFactory.createTintedCard(activity, UiFactory.colorTeal) : UiFactory.createCardLayout(activity);
                TextView daysBadge = daysLeft >= 0L ? UiFactory.createBadge(UiFactory.colorBlue, activity, "يتبقّى " + UiFactory.formatNumber(daysLeft) + " يوماً") : null;
                goalsCard.addView(UiFactory.createRowHeader(activity, "star", "أهداف المرحلة التجريبية", daysBadge));
                if (goalsMet) {
                    TextView metText = UiFactory.createTextView(activity, "حقّقتم شروط اجتياز المرحلة التجريبية 🎉", 14, UiFactory.colorTeal, true);
                    metText.setPadding(UiFactory.dp(activity, 12.0F), UiFactory.dp(activity, 9.0F), UiFactory.dp(activity, 12.0F), UiFactory.dp(activity, 9.0F));
                    metText.setBackground(UiFactory.createRoundedDrawable(activity, UiFactory.withAlpha(UiFactory.colorTeal, 36), 14));
                    goalsCard.addView(metText, UiFactory.createMarginParams(activity, 0, 6));
                } else {
                    goalsCard.addView(UiFactory.createSmallText(activity, "لاجتياز المرحلة التجريبية بنجاح:"));
                }
                // The 100 and 500 here are fallbacks, used only when the goal object carries no
                // target of its own.
                goalsCard.addView(buildProgressRow(activity, "دعوة مشتركين برمز منشأتك", optObject("invites", goals), 100L, "مشتركاً"));
                goalsCard.addView(buildProgressRow(activity, "عمليات منح النقاط", optObject("transactions", goals), 500L, "عملية"));
                TextView inviteButton = UiFactory.createTextButton(activity, "مشاركة رمز الدعوة", new SessionTask(6, bridge));
                LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
                buttonParams.gravity = Gravity.START;
                buttonParams.topMargin = UiFactory.dp(activity, 6.0F);
                goalsCard.addView(inviteButton, buttonParams);
                container.addView(goalsCard);
            }
        }
        // heldNow is preferred, then held, then 0.
        long heldCount = transactions.optLong("heldNow", transactions.optLong("held", 0L));
        ArrayList cards = new ArrayList();
        cards.add(UiFactory.createStatCard(activity, "المبيعات (ل.س)", UiFactory.formatNumber(transactions.optLong("amountSum", 0L)), "متوسط الفاتورة " + UiFactory.formatNumber(transactions.optLong("avgInvoice", 0L)) + " ل.س", 0));
        // When held transactions exist, the count is shown raw, with colorOrange as the card's
        // last argument. With none, a fixed text is shown and 0 is passed.
        cards.add(UiFactory.createStatCard(activity, "العمليات المؤكّدة", UiFactory.formatNumber(transactions.optLong("count", 0L)), heldCount > 0L ? heldCount + " قيد المراجعة الآن" : "لا عمليات قيد المراجعة", heldCount > 0L ? UiFactory.colorOrange : 0));
        // redeemedAtYou falls back to redemptions.pointsValue when the points object lacks it.
        cards.add(UiFactory.createStatCard(activity, "النقاط الممنوحة", UiFactory.formatNumber(points.optLong("awarded", 0L)), "استُبدل عندكم " + UiFactory.formatNumber(points.optLong("redeemedAtYou", redemptions.optLong("pointsValue", 0L))) + " نقطة", 0));
        cards.add(UiFactory.createStatCard(activity, "الزبائن النشطون", UiFactory.formatNumber(customers.optLong("activeInPeriod", 0L)), "جدد " + UiFactory.formatNumber(customers.optLong("newInPeriod", 0L)) + " · الإجمالي " + UiFactory.formatNumber(customers.optLong("total", 0L)), 0));
        // Whether hidden or not, exactly one balance card is added, so the grid always receives
        // six cards in the same order.
        if (balanceHidden) {
            cards.add(UiFactory.createStatCard(activity, "رصيد التوزيع", "••••", "مخفي لهذا الحساب", 0));
        } else {
            long available = balance.optLong("available", 0L);
            // A zero or negative available balance gets colorRed as the card's last argument.
            cards.add(UiFactory.createStatCard(activity, "رصيد التوزيع", UiFactory.formatNumber(available), "ترحيب " + UiFactory.formatNumber(balance.optLong("welcomeGranted", 0L)) + " · شحن " + UiFactory.formatNumber(balance.optLong("toppedUp", 0L)), available <= 0L ? UiFactory.colorRed : 0));
        }
        long pendingRedemptions = redemptions.optLong("pendingToHonor", 0L);
        // Pending redemptions replace the points-value subtitle and pass colorOrange.
        cards.add(UiFactory.createStatCard(activity, "الاستبدالات", UiFactory.formatNumber(redemptions.optLong("count", 0L)), pendingRedemptions > 0L ? pendingRedemptions + " بانتظار التسليم" : "بقيمة " + UiFactory.formatNumber(redemptions.optLong("pointsValue", 0L)) + " نقطة", pendingRedemptions > 0L ? UiFactory.colorOrange : 0));
        // The grid receives the cards in insertion order.
        container.addView(UiFactory.createGrid(activity, (View[]) cards.toArray(new View[0])));
        TextView rangeHint = UiFactory.createSmallText(activity, "الأرقام عن " + rangeLabel + "، والرصيد حتى هذه اللحظة.");
        rangeHint.setPadding(UiFactory.dp(activity, 4.0F), UiFactory.dp(activity, 2.0F), UiFactory.dp(activity, 4.0F), UiFactory.dp(activity, 4.0F));
        container.addView(rangeHint);
        // A hidden balance replaces the balance breakdown with a locked empty state that has no
        // action.
        if (balanceHidden) {
            container.addView(UiFactory.createEmptyState(activity, "lock", "الرصيد مخفي", "لا يملك هذا الحساب صلاحية عرض رصيد المنشأة. يُرجى مراجعة صاحب المنشأة.", null, null));
        } else {
            JSONObject segments = optObject("balanceSegments", root);
            // balanceSegments values win, and balance fields are the fallback. Only the fallback
            // is clamped: balance.available of -50 with no segment gives 0, while a segment value
            // of -50 is kept as is.
            long availableSegment = segments.optLong("available", Math.max(0L, balance.optLong("available", 0L)));
            long distributedSegment = segments.optLong("distributed", balance.optLong("distributed", 0L));
            long reservedSegment = segments.optLong("reservedHeld", balance.optLong("reservedHeld", 0L));
            ArrayList balanceItems = new ArrayList();
            balanceItems.add(new TimedText(UiFactory.colorGold, availableSegment, "متاح للتوزيع"));
            balanceItems.add(new TimedText(UiFactory.colorBlue, distributedSegment, "وُزّع على الزبائن"));
            balanceItems.add(new TimedText(UiFactory.colorOrange, reservedSegment, "محجوز للمراجعة"));
            String balanceNote = "يتكوّن رصيدكم من رصيد الترحيب (" + UiFactory.formatNumber(balance.optLong("welcomeGranted", 0L)) + ") والشحن (" + UiFactory.formatNumber(balance.optLong("toppedUp", 0L)) + ") ومكافآت الدعوات (" + UiFactory.formatNumber(balance.optLong("rewardsEarned", 0L)) + "). المحجوز يعود إلى رصيدكم إذا رُفضت العملية عند المراجعة.";
            // sharedWithParent defaults to the root isBranch flag when the balance object lacks
            // it.
            if (balance.optBoolean("sharedWithParent", root.optBoolean("isBranch", false))) {
                balanceNote = balanceNote + " هذا الرصيد مشترك مع الحساب الرئيسي.";
            }
            container.addView(UiFactory.createBreakdownCard(activity, "wallet", "رصيد النقاط", balanceItems, UiFactory.formatNumber(availableSegment), "متاح", balanceNote));
        }
        JSONObject customerSegments = optObject("statusSegments", root);
        // statusSegments win. oneTime falls back to newInPeriod, and the total is the plain sum,
        // for example 12 returning plus 30 one-time gives 42.
        long returning = customerSegments.optLong("returning", customers.optLong("returningInPeriod", 0L));
        long oneTime = customerSegments.optLong("oneTime", customers.optLong("newInPeriod", 0L));
        ArrayList customerItems = new ArrayList();
        customerItems.add(new TimedText(UiFactory.colorGold, returning, "زبائن عائدون"));
        customerItems.add(new TimedText(UiFactory.colorTeal, oneTime, "زبائن لمرة واحدة"));
        String customerTotal = UiFactory.formatNumber(returning + oneTime);
        StringBuilder customerNote = new StringBuilder("العائد: اشترى منكم أكثر من مرة. لمرة واحدة: فرصة لدعوته مجدداً بعرض مناسب.");
        // The invited-customers sentence is appended only for a positive count.
        if (customers.optLong("invitedByYou", 0L) > 0L) {
            customerNote.append(" انضمّ ").append(UiFactory.formatNumber(customers.optLong("invitedByYou", 0L))).append(" زبوناً برمز دعوتكم.");
        }
        container.addView(UiFactory.createBreakdownCard(activity, "users", "زبائنكم", customerItems, customerTotal, "زبون", customerNote.toString()));
        JSONObject referrals = optObject("referrals", root);
        JSONObject referralCustomers = optObject("customers", referrals);
        JSONObject referralBusinesses = optObject("merchants", referrals);
        long invitedTotal = referralCustomers.optLong("joinedWithCode", 0L);
        long activated = referralCustomers.optLong("firstPurchaseHere", 0L);
        long boughtElsewhere = referralCustomers.optLong("boughtElsewhere", 0L);
        // An explicit waiting value is used as given. Otherwise it is derived and clamped at 0.
        // For example, 20 joined, 8 activated and 5 bought elsewhere gives 7; 10 joined, 8 and 5
        // gives 0.
        long waiting = referralCustomers.has("waiting") ? referralCustomers.optLong("waiting", 0L) : Math.max(0L, invitedTotal - activated - boughtElsewhere);
        ArrayList referralItems = new ArrayList();
        referralItems.add(new TimedText(UiFactory.colorGold, activated, "اشتروا عندكم أولاً"));
        referralItems.add(new TimedText(UiFactory.colorTeal, waiting, "بانتظار أول شراء"));
        referralItems.add(new TimedText(UiFactory.colorSubtle, boughtElsewhere, "اشتروا من شريك آخر"));
        long customerRewards = referralCustomers.optLong("pointsEarned", 0L);
        long businessRewards = referralBusinesses.optLong("pointsEarned", 0L);
        // The rewards figure is the sum of the customer and merchant pointsEarned values.
        String referralNote = "كسبتم من الدعوات " + UiFactory.formatNumber(businessRewards + customerRewards) + " نقطة على رصيد التوزيع. دعوة المنشآت: " + UiFactory.formatNumber(referralBusinesses.optLong("pending", 0L)) + " قيد المتابعة، " + UiFactory.formatNumber(referralBusinesses.optLong("qualified", 0L)) + " مستوفية، " + UiFactory.formatNumber(referralBusinesses.optLong("paid", 0L)) + " تمّت مكافأتها.";
        // The centre figure is joinedWithCode, not the sum of the three items, so the two can
        // differ when waiting comes from the payload.
        container.addView(UiFactory.createBreakdownCard(activity, "gift", "دعواتكم", referralItems, UiFactory.formatNumber(invitedTotal), "انضمّوا", referralNote));
        // The chart is built only for a non-empty series, because buildSeriesChart reads the first
        // day label unconditionally.
        JSONArray series = root.optJSONArray("series14d");
        if (series != null && series.length() > 0) {
            container.addView(buildSeriesChart(activity, series));
        }
        JSONArray branches = root.optJSONArray("branches");
        if (branches != null && branches.length() > 0) {
            container.addView(UiFactory.createHeader(activity, "الفروع", "مبيعات كل فرع عن " + rangeLabel + ".", null, null));
            ViewGroup branchCard = UiFactory.createDividedList(activity);
            // Null entries in the branches array are skipped without adding a row.
            for (int i = 0; i < branches.length(); i++) {
                JSONObject branch = branches.optJSONObject(i);
                if (branch != null) {
                    // The name comes from name, then businessName, then a generic branch label.
                    String branchName = branch.optString("name", branch.optString("businessName", "فرع"));
                    long heldHere = branch.optLong("held", 0L);
                    String branchDetail = UiFactory.formatNumber(branch.optLong("transactions", 0L)) + " عملية · " + UiFactory.formatNumber(branch.optLong("pointsAwarded", 0L)) + " نقطة" + (heldHere > 0L ? " · " + heldHere + " قيد المراجعة" : "");
                    branchCard.addView(UiFactory.createListItem(activity, "store", UiFactory.colorGold, branchName, branchDetail, UiFactory.formatNumber(branch.optLong("amountSum", 0L)) + " ل.س", null, 0, null));
                }
            }
            container.addView(branchCard);
        }
        // The footer has up to two lines, and the newline is added only when both are present.
        // With neither present, no footer view is added.
        long generatedAt = root.optLong("generatedAtMillis", 0L);
        StringBuilder footer = new StringBuilder();
        if (generatedAt > 0L) {
            footer.append("آخر تحديث: ").append(UiFactory.formatDateTime(generatedAt));
        }
        if (root.optBoolean("ledgerTruncated", false) || balance.optBoolean("approximate", false)) {
            if (footer.length() > 0) {
                footer.append("\n");
            }
            footer.append("بعض الأرقام تقريبية لكثرة العمليات.");
        }
        if (footer.length() > 0) {
            TextView footerText = UiFactory.createTextView(activity, footer.toString(), 11, UiFactory.colorTextMuted, true);
            footerText.setGravity(Gravity.CENTER);
            footerText.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
            footerText.setPadding(0, UiFactory.dp(activity, 14.0F), 0, UiFactory.dp(activity, 8.0F));
            container.addView(footerText, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        }
    }

    /**
     * Builds the chart card for the current metricMode from a non-empty series. The metric control
     * passes the same card and series back through a ProfileIdentityJob, so a mode switch needs no
     * new fetch.
     */
    public final LinearLayout buildSeriesChart(Activity activity, JSONArray series) {
        LinearLayout card = UiFactory.createCardLayout(activity);
        String[] metricLabels = {"المبيعات", "العمليات", "زبائن جدد"};
        card.addView(UiFactory.createRowHeader(activity, "bars", "آخر 14 يوماً", null));
        int dayCount = series.length();
        final long[] metricValues = new long[dayCount];
        final String[] dayLabels = new String[dayCount];
        // Accumulates the sum of all day values, which becomes the headline total. For example,
        // days of 100 and 200 in mode 0 show 300 with the currency suffix.
        long maxValue = 0L;
        for (int i = 0; i < dayCount; i++) {
            JSONObject point = series.optJSONObject(i);
            // A null entry is read as an empty object, giving an empty day label and a value of 0.
            if (point == null) {
                point = new JSONObject();
            }
            dayLabels[i] = point.optString("day", "");
            String field = metricMode == 0 ? "amountSum" : (metricMode == 1 ? "transactions" : "newCustomers");
            metricValues[i] = point.optLong(field, 0L);
            maxValue += metricValues[i];
        }
        String seriesTotalText = metricMode == 0 ? UiFactory.formatNumber(maxValue) + " ل.س" : UiFactory.formatNumber(maxValue) + (metricMode == 1 ? " عملية" : " زبون جديد");
        card.addView(UiFactory.createTextView(activity, seriesTotalText, 20, UiFactory.colorTextPrimary, true));
        final TextView selectedDayLabel = UiFactory.createSmallText(activity, "");
        selectedDayLabel.setPadding(0, UiFactory.dp(activity, 2.0F), 0, UiFactory.dp(activity, 10.0F));
        card.addView(selectedDayLabel);
        final BarChartView chartView = new BarChartView(activity, metricMode == 0 ? UiFactory.colorGold : (metricMode == 1 ? UiFactory.colorBlue : UiFactory.colorTeal));
        // This one job serves both bar taps, through onSelect, and the initial call below, so the
        // selected-day text is filled the same way in both cases.
        ProfileIdentityJob showDayDetail = new ProfileIdentityJob(this, selectedDayLabel, dayLabels, metricValues, 7);
        chartView.values = metricValues;
        chartView.onSelect = showDayDetail;
        // The last entry is selected first, which matches the fixed "today" label on the right end
        // of the axis.
        chartView.selectedIndex = dayCount - 1;
        // Animates from 0 to 1 over 700 ms with a decelerating curve. The update listener receives
        // the chart view.
        ValueAnimator animator = ValueAnimator.ofFloat(0.0F, 1.0F);
        animator.setDuration(700L);
        animator.setInterpolator(new DecelerateInterpolator(1.5F));
        animator.addUpdateListener(new AnimationValueListener(chartView, 1));
        animator.start();
        // Runs after values and selectedIndex are set, so the label describes the preselected last
        // day.
        showDayDetail.accept((dayCount - 1));
        card.addView(chartView, new LinearLayout.LayoutParams(MATCH_PARENT, UiFactory.dp(activity, 110.0F)));
        LinearLayout dayAxis = UiFactory.createHorizontalLayout(activity);
        dayAxis.setPadding(0, UiFactory.dp(activity, 6.0F), 0, 0);
        // The first label is parsed as yyyy-MM-dd in the US locale and reformatted as day plus
        // short month in the Arabic locale. Any parse failure leaves the raw string on the axis.
        String firstDayLabel = dayLabels[0];
        try {
            Date parsedDate = new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(firstDayLabel);
            if (parsedDate != null) {
                firstDayLabel = new SimpleDateFormat("d MMM", UiFactory.arabicLocale).format(parsedDate);
            }
        } catch (Exception exception) {
        }
        TextView firstDayText = UiFactory.createTextView(activity, firstDayLabel, 11, UiFactory.colorTextMuted, true);
        TextView lastDayText = UiFactory.createTextView(activity, "اليوم", 11, UiFactory.colorTextMuted, true);
        lastDayText.setGravity(Gravity.END);
        dayAxis.addView(firstDayText, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1.0F));
        dayAxis.addView(lastDayText, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1.0F));
        card.addView(dayAxis);
        // Switching the metric goes through a ProfileIdentityJob that gets this card, the activity and
        // the same series, so the chart can be rebuilt for the new mode without fetching again.
        View metricSwitch = UiFactory.createSegmentedControl(activity, metricLabels, metricMode, new ProfileIdentityJob(this, card, activity, series, 8));
        ((LinearLayout.LayoutParams) metricSwitch.getLayoutParams()).setMargins(0, UiFactory.dp(activity, 12.0F), 0, 0);
        card.addView(metricSwitch);
        TextView chartHint = UiFactory.createSmallText(activity, "اضغطوا على أي عمود لعرض أرقام ذلك اليوم.");
        chartHint.setPadding(0, UiFactory.dp(activity, 8.0F), 0, 0);
        card.addView(chartHint);
        return card;
    }

    /**
     * Draws a labelled progress bar for one trial goal. target is at least 1 and done at least 0.
     * For example, a target of 100 with 40 done shows 40/100, a 40:60 weight split and 60
     * remaining. With 130 done it caps at 100/100, marked complete.
     */
    public static LinearLayout buildProgressRow(Activity activity, String label, JSONObject goal, long defaultTarget, String itemLabel) {
        long target = Math.max(1L, goal.optLong("target", defaultTarget));
        long done = Math.max(0L, goal.optLong("done", 0L));
        boolean completed = done >= target;
        long fill = Math.min(done, target);
        int barColor = completed ? UiFactory.colorTeal : UiFactory.colorGold;
        LinearLayout row = UiFactory.createVerticalLayout(activity);
        row.setPadding(0, UiFactory.dp(activity, 12.0F), 0, 0);
        LinearLayout labelRow = UiFactory.createHorizontalLayout(activity);
        if (completed) {
            IconView checkIcon = new IconView(UiFactory.colorTeal, activity, "checkCircle");
            LinearLayout.LayoutParams checkParams = new LinearLayout.LayoutParams(UiFactory.dp(activity, 18.0F), UiFactory.dp(activity, 18.0F));
            checkParams.setMarginEnd(UiFactory.dp(activity, 6.0F));
            labelRow.addView(checkIcon, checkParams);
        }
        labelRow.addView(UiFactory.createTextView(activity, label, 14, completed ? UiFactory.colorTeal : UiFactory.colorTextPrimary, true), new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1.0F));
        TextView progressText = UiFactory.createTextView(activity, UiFactory.formatNumber(fill) + "/" + UiFactory.formatNumber(target), 14, UiFactory.colorTextPrimary, true);
        // Forced left-to-right so the "done/target" pair is not reversed inside the right-to-left
        // layout.
        progressText.setTextDirection(View.TEXT_DIRECTION_LTR);
        labelRow.addView(progressText);
        row.addView(labelRow);
        LinearLayout track = UiFactory.createHorizontalLayout(activity);
        track.setBackground(UiFactory.createRoundedDrawable(activity, UiFactory.withAlpha(UiFactory.colorTextPrimary, 18), 999));
        // Clipping to the outline keeps the filled part inside the track's rounded shape.
        track.setClipToOutline(true);
        View filledPart = new View(activity);
        filledPart.setBackground(UiFactory.createRoundedDrawable(activity, barColor, 999));
        // The filled and empty parts use fill and target minus fill as layout weights. Since
        // target is at least 1, the two weights never both reach 0.
        track.addView(filledPart, new LinearLayout.LayoutParams(0, MATCH_PARENT, fill));
        track.addView(new View(activity), new LinearLayout.LayoutParams(0, MATCH_PARENT, target - fill));
        LinearLayout.LayoutParams trackParams = new LinearLayout.LayoutParams(MATCH_PARENT, UiFactory.dp(activity, 8.0F));
        trackParams.setMargins(0, UiFactory.dp(activity, 6.0F), 0, UiFactory.dp(activity, 4.0F));
        row.addView(track, trackParams);
        // target minus done is positive here, because this branch runs only when done is below
        // target.
        String subtitle = completed ? "تحقّق الشرط" : "متبقٍّ " + UiFactory.formatNumber(target - done) + " " + itemLabel;
        row.addView(UiFactory.createTextView(activity, subtitle, 11, completed ? UiFactory.colorTeal : UiFactory.colorTextSecondary, false));
        return row;
    }

    /**
     * Builds a gold-tinted notice with an icon and wrapping text. The margins are set on the view
     * itself, so a plain addView keeps them.
     */
    public static LinearLayout buildNoticeCard(Activity activity, String iconPath, String message) {
        LinearLayout notice = UiFactory.createHorizontalLayout(activity);
        notice.setGravity(Gravity.TOP);
        notice.setPadding(UiFactory.dp(activity, 14.0F), UiFactory.dp(activity, 12.0F), UiFactory.dp(activity, 14.0F), UiFactory.dp(activity, 12.0F));
        notice.setBackground(UiFactory.createStrokedDrawable(activity, UiFactory.withAlpha(UiFactory.colorGold, 22), UiFactory.withAlpha(UiFactory.colorGold, 70), 14));
        IconView icon = new IconView(UiFactory.colorGold, activity, iconPath);
        LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(UiFactory.dp(activity, 20.0F), UiFactory.dp(activity, 20.0F));
        iconParams.setMarginEnd(UiFactory.dp(activity, 10.0F));
        notice.addView(icon, iconParams);
        TextView text = UiFactory.createTextView(activity, message, 13, UiFactory.colorTextPrimary, false);
        text.setLineSpacing(UiFactory.dp(activity, 2.0F), 1.0F);
        notice.addView(text, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1.0F));
        notice.setLayoutParams(UiFactory.createMarginParams(activity, 6, 6));
        return notice;
    }

    /**
     * The key comes first and the parent second. A null parent, a missing key or a non-object
     * value all return a new empty JSONObject, which lets callers chain lookups without null
     * checks.
     */
    public static JSONObject optObject(String key, JSONObject parent) {
        JSONObject value = parent == null ? null : parent.optJSONObject(key);
        return value == null ? new JSONObject() : value;
    }
}
