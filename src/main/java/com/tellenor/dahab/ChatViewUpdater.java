/*
 * Rebuilds a chat dialog's message list from a conversation JSON object each time it runs. It
 * clears the container and then shows one of three things: a warning state with an optional retry
 * when the conversation is null, a hint when there are no messages, or one row per message. After
 * the empty-chat hint or the message rows it scrolls the view to the bottom. The isRep flag sets
 * the viewer's side: it chooses which name goes in the header and which sender role counts as the
 * viewer's own.
 */
package com.tellenor.dahab;

import android.app.Dialog;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ChatViewUpdater implements Runnable {
    public final FieldRepController owner;
    public final Dialog dialog;
    public final LinearLayout container;
    public final JSONObject conversation;
    public final MainActivity activity;
    public final String label;
    public final Runnable[] actions;
    public final boolean isRep;
    public final TextView headerView;
    public final ScrollView scrollView;

    public ChatViewUpdater(
            FieldRepController owner,
            Dialog dialog,
            LinearLayout container,
            JSONObject conversation,
            MainActivity activity,
            String label,
            Runnable[] actions,
            boolean isRep,
            TextView headerView,
            ScrollView scrollView) {
        this.owner = owner;
        this.dialog = dialog;
        this.container = container;
        this.conversation = conversation;
        this.activity = activity;
        this.label = label;
        this.actions = actions;
        this.isRep = isRep;
        this.headerView = headerView;
        this.scrollView = scrollView;
    }

    @Override
    public final void run() {
        // Does nothing once the dialog is closed, so no views are built for a dialog that is no
        // longer shown.
        if (!dialog.isShowing()) return;
        // Clears the previous content first, so each run redraws the whole thread and never
        // appends duplicates.
        container.removeAllViews();
        if (conversation == null) {
            // actions[0] is read when this runs, so the action stored in that slot at that moment
            // is used. A null slot gives the warning state with no button label and no action, and
            // actions must have at least one element.
            Runnable retry = actions[0];
            View empty = UiFactory.createEmptyState(
                    activity,
                    "warning",
                    "تعذّر التحميل",
                    label,
                    retry == null ? null : "إعادة المحاولة",
                    retry);
            container.addView(empty);
            return;
        }
        // Missing names become empty strings, and the sender labels below then fall back to
        // generic wording.
        String businessName = conversation.optString("businessName", "");
        String repName = conversation.optString("repName", "");
        // A rep sees the business name and a business sees a prefixed rep name; an empty name
        // leaves the header text unchanged.
        if (isRep && !businessName.isEmpty()) headerView.setText(businessName);
        if (!isRep && !repName.isEmpty()) {
            headerView.setText("مندوبكم من واحة: ".concat(repName));
        }
        JSONArray messages = conversation.optJSONArray("messages");
        // A missing or empty messages array gives an empty-chat hint worded for the viewer's side
        // instead of bubbles.
        if (messages == null || messages.length() == 0) {
            View empty = UiFactory.createEmptyState(
                    activity,
                    "chat",
                    isRep
                            ? "لا رسائل بعد مع هذه المنشأة."
                            : "اكتبوا سؤالكم وسيردّ عليكم مندوبكم.",
                    null,
                    null,
                    null);
            container.addView(empty);
        } else {
            // Messages whose by value equals this role are the viewer's own. For example, a rep
            // viewer gets by=rep messages on the end side.
            String selfRole = isRep ? "rep" : "business";
            for (int i = 0; i < messages.length(); i++) {
                JSONObject message = messages.optJSONObject(i);
                // Entries that are not JSON objects are skipped, so the rest of the thread still
                // renders.
                if (message == null) continue;
                // Message views are built with the controller host's activity, not with the
                // activity field used for the empty states.
                MainActivity host = owner.host.activity;
                String by = message.optString("by", "");
                // System entries become a centred small text line with 6dp margins, with no sender
                // line and no bubble.
                if ("system".equals(by)) {
                    TextView divider = UiFactory.createSmallText(host, message.optString("text", ""));
                    divider.setGravity(Gravity.CENTER);
                    divider.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                    divider.setLayoutParams(UiFactory.createMarginParams(host, 6, 6));
                    container.addView(divider);
                    continue;
                }
                boolean mine = selfRole.equals(by);
                // Any non-system sender other than rep, including an empty or unknown by value, is
                // labelled as the business.
                String sender = "rep".equals(by)
                        ? (repName.isEmpty() ? "المندوب" : repName)
                        : (businessName.isEmpty() ? "المنشأة" : businessName);
                LinearLayout bubble = UiFactory.createVerticalLayout(host);
                bubble.setPadding(UiFactory.dp(host, 12), UiFactory.dp(host, 8),
                        UiFactory.dp(host, 12), UiFactory.dp(host, 8));
                // Own bubbles get a gold fill at alpha 46 of 255, and others get a stroked shape
                // in the background colour. Both use radius 14.
                bubble.setBackground(mine
                        ? UiFactory.createRoundedDrawable(
                                host,
                                UiFactory.withAlpha(UiFactory.colorGold, 46),
                                14)
                        : UiFactory.createStrokedDrawable(
                                host,
                                UiFactory.colorBackground,
                                UiFactory.colorWhiteBorder,
                                14));
                // The top line is the sender, a dot, then the relative age from atMillis; a
                // missing atMillis passes 0.
                TextView who = UiFactory.createTextView(
                        host,
                        sender + " · " + FieldRepController.relativeDaysAgo(
                                message.optLong("atMillis")),
                        11,
                        UiFactory.colorTextMuted,
                        true);
                bubble.addView(who);
                TextView text = UiFactory.createTextView(
                        host,
                        message.optString("text", ""),
                        15,
                        UiFactory.colorTextPrimary,
                        false);
                // Selectable text lets the reader copy a message's content.
                text.setTextIsSelectable(true);
                text.setPadding(0, UiFactory.dp(host, 3), 0, 0);
                bubble.addView(text);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                // The margin arguments are left, top, right, bottom. Own bubbles keep 40dp free on
                // the right and others 40dp on the left, so no bubble spans the full width.
                params.setMargins(
                        mine ? 0 : UiFactory.dp(host, 40),
                        UiFactory.dp(host, 4),
                        mine ? UiFactory.dp(host, 40) : 0,
                        UiFactory.dp(host, 4));
                // END and START follow the layout direction, so own bubbles sit on the trailing
                // side and others on the leading side.
                params.gravity = mine ? Gravity.END : Gravity.START;
                bubble.setLayoutParams(params);
                container.addView(bubble);
            }
        }
        // The scroll is posted so that it runs after the new children are laid out; mode 0 calls
        // fullScroll downward.
        scrollView.post(new ScrollToEnd(scrollView, 0));
    }
}
