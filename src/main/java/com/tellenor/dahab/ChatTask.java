/*
 * Runs one step of the chat dialog, chosen by mode. Mode 0 runs the history query and returns
 * either the list or the exception through runOnUiThread, so it is the only mode that can run off
 * the UI thread. The other modes touch the dialog's views or call its load, refresh and dismiss
 * methods directly, and expect the UI thread.
 */
package com.tellenor.dahab;

import android.app.Activity;

import java.util.ArrayList;

import app.appcheck.impl.AnimationEndAction;

/** مهام نافذة المحادثة بحسب الوضع: تحميل السجل، التمرير، التحديث، وإعادة ضبط الإدخال. */
public final class ChatTask implements Runnable {
    public final int mode;
    public final DocumentRequestDialog chat;

    public ChatTask(DocumentRequestDialog chat, int mode) {
        this.mode = mode;
        this.chat = chat;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0: {
                final DocumentRequestDialog chat = this.chat;
                Activity activity = chat.activity;
                // Any exception from building or running the query reaches the UI as a
                // LoadErrorTask with code 1 instead of a list.
                try {
                    FieldMediaRepository model = chat.model;
                    ArrayList list = model.client.runQuery("", model.buildRepQuery("opsFieldChat", 200, "atMillis"));
                    activity.runOnUiThread(new AnimationEndAction(chat, 12, list));
                } catch (Exception e) {
                    activity.runOnUiThread(new LoadErrorTask(chat, e, 1));
                }
                return;
            }
            case 1:
                // Scrolling to the content row's full height moves the view to the end of its
                // content.
                this.chat.scrollView.scrollTo(0, this.chat.contentRow.getHeight());
                return;
            case 2:
                this.chat.load(true);
                return;
            case 3: {
                final DocumentRequestDialog chat = this.chat;
                // A task that arrives after the dialog has closed changes nothing, so a closed
                // dialog is never reset.
                if (chat.isShowing()) {
                    chat.stateHolder = null;
                    chat.inputField.setText("");
                    chat.selectedType = "text";
                    chat.updateChips();
                    chat.setSending("", false);
                    // إن كان جلب جارياً يُؤجَّل التحديث حتى انتهائه.
                    if (chat.fetching) {
                        chat.paused = true;
                    } else {
                        chat.refresh();
                    }
                }
                return;
            }
            case 4: {
                final DocumentRequestDialog chat = this.chat;
                // The failure message shows only while the dialog is still open.
                if (chat.isShowing()) {
                    chat.setSending("تعذّر تأكيد إرسال الرسالة. يُرجى إعادة المحاولة.", false);
                }
                return;
            }
            case 5:
                this.chat.load(false);
                return;
            case 6:
                this.chat.refresh();
                return;
            case 7:
                this.chat.dismiss();
                return;
            // Unknown modes act like mode 2 and call load with true.
            default:
                this.chat.load(true);
                return;
        }
    }
}
