/*
 * Dispatches a view click to one of eleven behaviours chosen by kind, with two untyped slots whose
 * types depend on kind. Some cases act directly, such as removing a row, toggling a request-type
 * chip or switching the ledger filter. Others forward to MainActivity or controller methods. The
 * default case builds and shows a gift dialog for a loyalty customer, wiring a live preview and a
 * send listener to shared views.
 */
package com.tellenor.dahab;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.InputFilter;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;

public final class ClickActionListener implements View.OnClickListener {
    public final int kind;
    public final Object first;
    public final Object second;

    /**
     * Fixed kind 2 constructor; first holds the controller and second the panel handed to
     * openRepChat.
     */
    public ClickActionListener(FieldRepController first, LinearLayout second) {
        this.kind = 2;
        this.first = first;
        this.second = second;
    }

    @Override
    public final void onClick(View clicked) {
        switch (kind) {
        case 0: {
                LinearLayout row = (LinearLayout) second;
                ViewGroup parent = (ViewGroup) first;
                // The row is removed only while it is still a child of this parent, so a second
                // tap does nothing.
                if (row.getParent() == parent) parent.removeView(row);
                return;
            }
        case 1: {
                DocumentRequestDialog self = (DocumentRequestDialog) second;
                // In a request-type row, index 0 is the type key and index 2 the text used to
                // prefill the input.
                String[] type = (String[]) first;
                String current = self.inputField.getText().toString();
                // Tapping the active chip deselects it and returns to the plain text type. The
                // input is cleared only if it still holds this type's untouched prefill.
                if (self.selectedType.equals(type[0])) {
                    if (current.equals(type[2])) self.inputField.setText("");
                    self.selectedType = "text";
                } else {
                    String previousHint = "";
                    // Scans all six requestTypes rows for the previously selected type's prefill;
                    // previousHint stays empty if none matches.
                    for (int i = 0; i < 6; i++) {
                        String[] entry = DocumentRequestDialog.requestTypes[i];
                        if (self.selectedType.equals(entry[0])) previousHint = entry[2];
                    }
                    // The input is replaced only when it is empty or still holds the previous
                    // prefill, so typed text survives. With previous prefill "X", input "X"
                    // becomes the new prefill, while "X plus more" is kept.
                    if (current.isEmpty() || current.equals(previousHint)) {
                        self.inputField.setText(type[2]);
                        // Puts the cursor at the end of the inserted prefill.
                        self.inputField.setSelection(self.inputField.length());
                    }
                    self.selectedType = type[0];
                    self.inputField.requestFocus();
                    // Focus is requested first so the keyboard has a target. The system service
                    // may be null, which skips the keyboard.
                    InputMethodManager imm = self.activity.getSystemService(InputMethodManager.class);
                    if (imm != null) imm.showSoftInput(self.inputField, InputMethodManager.SHOW_IMPLICIT);
                }
                // Both branches change selectedType, so the chips are refreshed in either case.
                self.updateChips();
                return;
            }
        case 2: {
                FieldRepController self = (FieldRepController) first;
                LinearLayout panel = (LinearLayout) second;
                RewardsUtils.vibrateLight(clicked);
                self.openRepChat(panel);
                return;
            }
        case 3: {
                FieldRepController self = (FieldRepController) second;
                String cardABusinessKey2 = (String) first;
                RewardsUtils.vibrateLight(clicked);
                // A non-blank code is trimmed and URL-encoded into a code query parameter; a null
                // or blank one opens the plain guide page.
                self.openLink(cardABusinessKey2 == null || cardABusinessKey2.trim().isEmpty()
                        ? "https://app.example/field-guide"
                        : "https://app.example/field-guide?code=" + Uri.encode(cardABusinessKey2.trim()));
                return;
            }
        case 4: {
                FieldRepContext self = (FieldRepContext) second;
                String id = (String) first;
                RewardsUtils.vibrateLight(clicked);
                self.confirmDelete(self.targetId, id);
                return;
            }
        case 5: {
                MainActivity self = (MainActivity) second;
                BranchRule member = (BranchRule) first;
                MainActivity.showOwnerMemberMenu(self, member, clicked);
                return;
            }
        case 6: {
                int[] participantCount = (int[]) second;
                Runnable[] onBackToRef = (Runnable[]) first;
                MainActivity.showParticipantsIfAny(participantCount, onBackToRef, clicked);
                return;
            }
        case 7: {
                MainActivity self = (MainActivity) second;
                Bitmap payloadBlob = (Bitmap) first;
                MainActivity.onBitmapClick(self, payloadBlob, clicked);
                return;
            }
        case 8: {
                MainActivity self = (MainActivity) second;
                AlertDialog dialog = (AlertDialog) first;
                MainActivity.onDialogConfirmClick(self, dialog, clicked);
                return;
            }
        case 9: {
                TransactionLog self = (TransactionLog) second;
                String filterService = (String) first;
                RewardsUtils.vibrateTap(clicked);
                // Tapping the filter already selected does nothing. A new filter resets the page
                // size to 100 and the failure flag, then renders and starts loading it.
                if (!filterService.equals(self.selectedFilter)) {
                    self.selectedFilter = filterService;
                    self.pageSize = 100;
                    self.loadFailed = false;
                    self.renderContent();
                    self.loadCurrentFilter();
                }
                return;
            }
        default: {
                MerchantLoyalty owner = (MerchantLoyalty) second;
                JSONObject customer = (JSONObject) first;
                RewardsUtils.vibrateLight(clicked);
                MainActivity activity = owner.bridge.activity;
                String name = customer.optString("customerName", "").trim();
                OptionDialog gift = UiFactory.createDialog(activity, "gift",
                        "إرسال هدية" + (name.isEmpty() ? "" : " إلى " + name), null);
                ViewGroup sheet = gift.header;
                // The prize length limit is 80 characters unless giftRules.prizeMax is positive.
                // prizeMax 120 gives 120; 0 or a missing value keeps 80.
                int maxChars = 80;
                JSONObject stats = owner.stats;
                JSONObject rule = stats == null ? null : stats.optJSONObject("giftRules");
                if (rule != null && rule.optInt("prizeMax", 0) > 0) maxChars = rule.optInt("prizeMax");
                sheet.addView(UiFactory.createTextView(activity,
                        "ما الهدية التي تقدّمونها لهذا الزبون؟",
                        14, UiFactory.colorTextPrimary, true));
                EditText prize = new EditText(activity);
                prize.setHint("مثال: وجبة مجانية لشخصين");
                prize.setInputType(android.text.InputType.TYPE_CLASS_TEXT);
                prize.setSingleLine(true);
                prize.setTextColor(UiFactory.colorTextPrimary);
                prize.setHintTextColor(UiFactory.colorTextMuted);
                prize.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxChars)});
                prize.setBackground(UiFactory.createStrokedDrawable(activity, UiFactory.colorCard, UiFactory.colorGoldBorder, 14));
                prize.setPadding(UiFactory.dp(activity, 12.0F), UiFactory.dp(activity, 10.0F), UiFactory.dp(activity, 12.0F), UiFactory.dp(activity, 10.0F));
                prize.setLayoutParams(UiFactory.createMarginParams(activity, 8, 8));
                sheet.addView(prize);
                sheet.addView(UiFactory.createSmallText(activity,
                        "سيصل إلى الزبون الإشعار الآتي ويظهر في «الإشعارات» لديه:"));
                // The preview starts from an empty prize. The watcher added below is given this
                // view and the customer so it can update the preview as the prize is typed.
                TextView alertPreview = UiFactory.createCaption(activity, owner.buildShareMessage("", customer));
                alertPreview.setTextColor(UiFactory.colorTextPrimary);
                alertPreview.setBackground(UiFactory.createRoundedDrawable(activity, UiFactory.colorSurface, 14));
                alertPreview.setPadding(UiFactory.dp(activity, 12.0F), UiFactory.dp(activity, 10.0F), UiFactory.dp(activity, 12.0F), UiFactory.dp(activity, 10.0F));
                alertPreview.setLayoutParams(UiFactory.createMarginParams(activity, 6, 6));
                sheet.addView(alertPreview);
                // The error label starts hidden and is handed to the send listener, which can show
                // it.
                TextView error = UiFactory.createTextView(activity, "", 14, UiFactory.colorRed, true);
                error.setVisibility(View.GONE);
                sheet.addView(error);
                sheet.addView(UiFactory.createSmallText(activity,
                        "\u0627\u0644\u0647\u062f\u064a\u0629 \u062a\u0642\u062f\u0651\u0645\u0647\u0627 \u0645\u0646\u0634\u0623\u062a\u0643\u0645 \u0648\u062a\u064f\u0633\u0644\u064e\u0651\u0645 \u0644\u062f\u064a\u0643\u0645 \u0639\u0646\u062f \u0625\u0628\u0631\u0627\u0632 \u0627\u0644\u0632\u0628\u0648\u0646 \u0631\u0645\u0632 \u062f\u0647\u0628. \u0644\u0627 \u062a\u064f\u062f\u0631\u062c \u0631\u0648\u0627\u0628\u0637 \u0623\u0648 \u0623\u0631\u0642\u0627\u0645 \u0647\u0648\u0627\u062a\u0641."));
                prize.addTextChangedListener(new TextFormatWatcher(owner, alertPreview, customer));
                TextView confirmButton = UiFactory.createButton(activity,
                        "إرسال الهدية", "gift", 0);
                // A one-element array serves as a mutable flag shared with the send listener.
                boolean[] sending = {false};
                confirmButton.setOnClickListener(new SendGiftClickListener(owner, sending, prize, error, confirmButton, customer, activity, gift));
                // The send button goes straight into the dialog's button container, while cancel
                // is added through addButton.
                gift.container.addView(confirmButton);
                gift.addButton("إلغاء", 3, null, true);
                gift.show();
                return;
            }
        }
    }

    /**
     * General constructor; note the argument order is second, kind, first.
     */
    public ClickActionListener(Object second, int kind, Object first) {
        this.kind = kind;
        this.second = second;
        this.first = first;
    }
}
