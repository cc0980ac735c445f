/*
 * Builds the loyal-customers section. reload() records the period and limit, bumps a request
 * counter and queues a LoyaltyRunnable on the activity's executor. render() rebuilds the whole
 * container from the current fields. stats, loading, error and requestId are the state shared with
 * that work, and render() treats a null stats as not yet loaded. Gift buttons call
 * ClickActionListener with action 10 and the customer row.
 */
package com.tellenor.dahab;

import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/** قسم «زبائني الدائمون»: إحصاءات شراء الزبائن من المنشأة لفترة مختارة وعدد أقصى للعرض،
 *  مع زر إرسال هدية لمن يسمح الخادم بتكريمهم. */
public final class MerchantLoyalty {
    /**
     * Parallel arrays: periodLabels[i] is the label for periodKeys[i], and render() searches
     * periodKeys for period to find the selected segment.
     */
    public static final String[] periodKeys = new String[] { "30d", "90d", "365d" };
    public static final String[] periodLabels = new String[] { "٣٠ يوماً", "٩٠ يوماً", "سنة" };
    public final ActivityBridge bridge;
    /**
     * Must equal one of periodKeys to be highlighted; an unknown value leaves segment 0 selected.
     */
    public String period = "30d";
    /**
     * Number of customers requested; render() offers "show more" only while this is below 300.
     */
    public int limit = 100;
    /**
     * Period and limit joined, for example "90d|100". A change in either one makes reload() drop
     * stats.
     */
    public String cacheKey = "";
    public JSONObject stats;
    public long lastUpdate = 0L;
    public boolean loading = false;
    public String error = "";
    /**
     * Each reload() increments this and captures the new value as myId, so every request carries
     * its own sequence number and earlier ids become stale.
     */
    public int requestId = 0;
    /**
     * render() draws nothing while this is null.
     */
    public LinearLayout container;

    public MerchantLoyalty(ActivityBridge bridge) { this.bridge = bridge; }

    public void reload() {
        final String key = period + "|" + limit;
        // Same key keeps the old stats visible during the refresh; a different key clears them, so
        // render() shows shimmer instead of figures for the wrong query.
        if (!key.equals(cacheKey)) stats = null;
        cacheKey = key;
        final int myId = ++requestId;
        loading = true;
        error = "";
        // Runs before the work is queued so the header already shows the updating label.
        render();
        // Copied to locals so the runnable uses the values from request time even if the fields
        // change before it runs.
        final String per = period;
        final int lim = limit;
        bridge.activity.executor.execute(new LoyaltyRunnable(this, per, lim, myId));
    }

    /** نص رسالة الهدية: اسم المنشأة وعدد عمليات شراء الزبون ووصف الهدية. */
    public String buildShareMessage(String code, JSONObject row) {
        MainActivity activity = bridge.activity;
        // Falls back to a generic merchant name when the profile, businessRegistration or
        // businessName is missing or blank.
        JSONObject merchant = activity.profile == null ? null : activity.profile.optJSONObject("businessRegistration");
        String merchantName = merchant == null ? "" : merchant.optString("businessName", "");
        if (merchantName == null) merchantName = "";
        merchantName = merchantName.trim();
        if (merchantName.isEmpty()) merchantName = "إحدى منشآت دهب";
        // Negative counts are clamped to 0. Arabic number agreement applies: 1 and 2 get singular
        // and dual phrases, 3 to 10 take the plural noun, and 0 or 11 and up take the singular
        // noun after the number. For example, 5 gives the plural form and 12 the singular.
        long purchases = Math.max(0, row.optLong("purchases"));
        String details = String.valueOf(purchases);
        String detailsLabel;
        if (purchases == 1) {
            detailsLabel = "عملية شراء واحدة";
        } else if (purchases == 2) {
            detailsLabel = "عمليتا شراء";
        } else {
            if (purchases >= 3 && purchases <= 10) details += " عمليات شراء";
            else details += " عملية شراء";
            detailsLabel = details;
        }
        // The code argument is the text placed after "وتقدّم لكم:". Runs of whitespace collapse to
        // one space, and null or blank input becomes an ellipsis.
        String customerName = code == null ? "" : code.trim().replaceAll("\\s+", " ");
        if (customerName.isEmpty()) customerName = "…";
        return v.a_2.appendAndBuild(new StringBuilder("مبروك! اختارتكم «").append(merchantName).append("» تقديراً لكم بوصفكم من أكثر زبائنها تعاملاً معها (").append(detailsLabel).append(")، وتقدّم لكم: "), customerName, ". يُرجى مراجعة المنشأة لاستلام الهدية مع إبراز رمز دهب الخاص بكم.");
    }

    public void render() {
        final MainActivity a = bridge.activity;
        LinearLayout c = container;
        if (c == null) return;
        // The whole section is rebuilt on every call, so repeated renders do not stack views.
        c.removeAllViews();
        // The header action is ReloadRunnable mode 0, and its label switches to the updating text
        // while loading is true.
        c.addView(UiFactory.createHeader(a, "زبائني الدائمون", "كم مرة اشترى كل زبون من منشأتكم، مع إمكانية تكريم أكثرهم تعاملاً بهدية", loading ? "جارٍ التحديث…" : "تحديث", new ReloadRunnable(this, 0)));

        // Index of period in periodKeys, or 0 if nothing matches.
        int segment = 0;
        for (int i = 0; i < periodKeys.length; i++) {
            if (periodKeys[i].equals(period)) segment = i;
        }
        View segmented = UiFactory.createSegmentedControl(a, periodLabels, segment, new adapters.LocationCallbackAdapter(12, this));
        segmented.setLayoutParams(UiFactory.createMarginParams(a, 4, 8));
        c.addView(segmented);

        // Without stats, shows either the error with a retry action (ReloadRunnable mode 1) or two
        // shimmer lines, then returns, so no figures are read from null.
        if (stats == null) {
            ViewGroup card = UiFactory.createCardLayout(a);
            if (!error.isEmpty()) {
                card.addView(UiFactory.createCaption(a, error));
                card.addView(UiFactory.createTextButton(a, "إعادة المحاولة", new ReloadRunnable(this, 1)));
            } else {
                card.addView(UiFactory.createShimmer(a, 18, 8));
                View line = UiFactory.createShimmer(a, 18, 8);
                card.addView(line);
                ((LinearLayout.LayoutParams) line.getLayoutParams()).topMargin = UiFactory.dp(a, 10);
            }
            c.addView(card);
            return;
        }

        // When stats exist, an error appears only as a note, and the earlier figures stay on
        // screen.
        if (!error.isEmpty()) c.addView(UiFactory.createSmallText(a, error));

        View statCustomers = UiFactory.createStatCard(a, "زبائن اشتروا", UiFactory.formatNumber(stats.optLong("totalCustomers")), null, 0);
        View statReturning = UiFactory.createStatCard(a, "عادوا للشراء", UiFactory.formatNumber(stats.optLong("returningCustomers")), null, 0);
        View statPurchases = UiFactory.createStatCard(a, "عمليات شراء", UiFactory.formatNumber(stats.optLong("purchases")), null, 0);
        c.addView(UiFactory.createGrid(a, statCustomers, statReturning, statPurchases));

        JSONArray customers = stats.optJSONArray("customers");
        // A missing customers array counts as zero and shows the empty-period card.
        int count = customers == null ? 0 : customers.length();
        if (count == 0) {
            ViewGroup card = UiFactory.createCardLayout(a);
            card.addView(UiFactory.createCaption(a, "لا توجد عمليات شراء مؤكَّدة في هذه الفترة."));
            c.addView(card);
        } else {
            ViewGroup list = UiFactory.createDividedList(a);
            for (int i = 0; i < count; i++) {
                final JSONObject customer = customers.optJSONObject(i);
                // Non-object entries are skipped, so fewer rows than count can appear.
                if (customer == null) continue;
                String name = customer.optString("customerName", "").trim();
                if (name.isEmpty()) name = "زبون دهب";
                String code = customer.optString("customerCode", "");
                if (code == null) code = "";
                // Shows only the last four alphanumeric characters, upper-cased: "ab-12cd9"
                // becomes "2CD9", displayed as "DAHAB-••••2CD9". An empty result leaves out the
                // code line.
                code = code.replaceAll("[^A-Za-z0-9]", "");
                if (code.length() > 4) code = code.substring(code.length() - 4);
                String codeTail = code.toUpperCase(Locale.US);
                String codeLabel = codeTail.isEmpty() ? "" : "DAHAB-••••" + codeTail;
                long purchases = customer.optLong("purchases");
                StringBuilder subtitle = new StringBuilder();
                if (!codeLabel.isEmpty()) subtitle.append(codeLabel).append("\n");
                // Same agreement split as buildShareMessage, but numbers pass through formatNumber
                // and no clamping is done here.
                String purchasesText = purchases == 1 ? "عملية شراء واحدة" : purchases == 2 ? "عمليتا شراء" : (purchases >= 3 && purchases <= 10) ? UiFactory.formatNumber(purchases) + " عمليات شراء" : UiFactory.formatNumber(purchases) + " عملية شراء";
                subtitle.append(purchasesText);
                // Visit days appear only for repeat buyers and use the same 1 / 2 / 3–10 / other
                // split.
                if (purchases > 1) {
                    long days = customer.optLong("visitDays");
                    String daysText = days == 1 ? "يوم واحد" : days == 2 ? "يومين" : (days >= 3 && days <= 10) ? UiFactory.formatNumber(days) + " أيام" : UiFactory.formatNumber(days) + " يوماً";
                    subtitle.append(" · في ").append(daysText);
                }
                long lastAt = customer.optLong("lastAtMillis");
                // A zero or missing lastAtMillis (optLong reads missing as 0) leaves out the
                // last-purchase part.
                if (lastAt > 0) subtitle.append(" · آخر شراء ").append(UiFactory.formatDate(lastAt));

                // أصحاب المراتب الثلاث الأولى ممن اشتروا أكثر من مرة يأخذون أيقونة نجمة.
                long rank = customer.optLong("rank");
                // The rank prefix is added only when rank is positive; rank 3 gives "3. " followed
                // by the name.
                String title = v.a_2.appendAndBuild(new StringBuilder(), rank > 0 ? UiFactory.formatNumber(rank) + ". " : "", name);
                String iconName = (rank > 0 && rank <= 3 && purchases > 1) ? "star" : "user";
                LinearLayout customerRow = UiFactory.createListItem(a, iconName, UiFactory.colorGold, title, subtitle.toString(), UiFactory.formatNumber(customer.optLong("points")) + " نقطة", null, 0, null);

                ViewGroup rowWrap = UiFactory.createVerticalLayout(a);
                rowWrap.addView(customerRow);
                // Shows a gift button when the row allows it. Otherwise a past gift time shows a
                // green badge, and a row with neither shows nothing extra.
                if (customer.optBoolean("canGift")) {
                    View giftBtn = UiFactory.createButton(a, "إرسال هدية", "gift", 1);
                    giftBtn.setOnClickListener(new ClickActionListener(this, 10, customer));
                    ViewGroup.MarginLayoutParams giftParams = UiFactory.createMarginParams(a, 0, 10);
                    giftParams.setMargins(UiFactory.dp(a, 14), 0, UiFactory.dp(a, 14), UiFactory.dp(a, 10));
                    rowWrap.addView(giftBtn, giftParams);
                } else if (customer.optLong("lastGiftAtMillis") > 0) {
                    TextView gifted = UiFactory.createBadge(UiFactory.colorGreen, a, "أُرسلت هدية في " + UiFactory.formatDate(customer.optLong("lastGiftAtMillis")));
                    ViewGroup.MarginLayoutParams giftedParams = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
                    giftedParams.setMargins(UiFactory.dp(a, 14), 0, UiFactory.dp(a, 14), UiFactory.dp(a, 10));
                    rowWrap.addView(gifted, giftedParams);
                }
                list.addView(rowWrap);
            }
            c.addView(list);
        }

        long total = stats.optLong("totalCustomers");
        // A total above count means the list was capped. "Show more" runs ReloadRunnable mode 2
        // only while limit is under 300.
        if (total > count) {
            c.addView(createLabel("يُعرض أكثر " + UiFactory.formatNumber(count) + " زبوناً تعاملاً من أصل " + UiFactory.formatNumber(total) + "."));
            if (limit < 300) c.addView(UiFactory.createTextButton(a, "عرض المزيد", new ReloadRunnable(this, 2)));
        }
        if (stats.optBoolean("truncated")) c.addView(createLabel("عدد العمليات في هذه الفترة كبير؛ احتُسبت أحدث العمليات فقط. اختاروا فترة أقصر للدقة."));
        if (stats.optBoolean("canSendGifts")) {
            JSONObject rules = stats.optJSONObject("giftRules");
            // Missing giftRules, or missing keys, fall back to 2 purchases, 7 days and 10 per day,
            // and each value is raised to at least 1.
            long minPurchases = rules == null ? 2 : Math.max(1, rules.optLong("minPurchases", 2));
            long gapDays = rules == null ? 7 : Math.max(1, rules.optLong("gapDays", 7));
            long giftCap = rules == null ? 10 : Math.max(1, rules.optLong("perDay", 10));
            // Only exactly 2 gets the dual phrase; any other minimum, such as 3, uses the number
            // with the plural form.
            String minText = minPurchases == 2 ? "مرتين مؤكَّدتين" : UiFactory.formatNumber(minPurchases) + " مرات مؤكَّدة";
            c.addView(createLabel("تُرسل الهدية إلى من اشترى " + minText + " على الأقل، مرة واحدة للزبون كل " + UiFactory.formatNumber(gapDays) + " أيام، وبحدّ " + UiFactory.formatNumber(giftCap) + " هدايا يومياً."));
        }
        c.addView(createLabel("تُحتسب عمليات الشراء المؤكَّدة فقط. حفاظاً على خصوصية الزبائن يظهر الاسم الأول وجزء من رمز دهب فقط."));
    }

    /**
     * Small footnote text with 4dp side padding and 6dp top padding.
     */
    public TextView createLabel(String text) {
        TextView label = UiFactory.createSmallText(bridge.activity, text);
        label.setPadding(UiFactory.dp(bridge.activity, 4), UiFactory.dp(bridge.activity, 6), UiFactory.dp(bridge.activity, 4), 0);
        return label;
    }
}
