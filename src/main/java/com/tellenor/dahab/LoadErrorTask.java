/*
 * Runs on the UI thread after a DocumentRequestDialog load fails. It clears the sheet's busy flag
 * and, if the sheet is still showing, replaces the content with a warning empty state that has a
 * retry button. Kind 0 handles the paged list, and any other kind handles the content row and its
 * composer.
 */
package com.tellenor.dahab;

import android.view.View;

public final class LoadErrorTask implements Runnable {
    public final int kind;
    public final DocumentRequestDialog holder;
    public final Exception error;

    public LoadErrorTask(final DocumentRequestDialog holder, final Exception error, final int kind) {
        this.kind = kind;
        this.holder = holder;
        this.error = error;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                DocumentRequestDialog sheet = holder;
                // The flag is cleared before the showing check, so it resets even when the sheet
                // has closed and the rest is skipped.
                sheet.loading = false;
                if (!sheet.isShowing()) { return; }
                sheet.items.clear();
                // Dropping lastPayload removes the paging cursor, so no show-more state survives
                // the failure.
                sheet.lastPayload = null;
                sheet.listContainer.removeAllViews();
                // A SecurityException gets a message that the field office is unavailable for the
                // account; any other exception asks the user to check the connection. The retry
                // button runs ChatTask kind 2.
                sheet.listContainer.addView(UiHelper.createEmptyState(sheet.activity, "warning",
                    "تعذّر التحميل",
                    (error instanceof SecurityException)
                        ? "مكتب الميدان غير متاح لحسابكم في الوقت الحالي."
                        : "تعذّر التحميل. يُرجى التحقّق من الاتصال وإعادة المحاولة.",
                    "إعادة المحاولة", new ChatTask(sheet, 2)));
                break;
            }
            default: {
                DocumentRequestDialog sheet = holder;
                sheet.fetching = false;
                if (!sheet.isShowing()) { return; }
                // pendingRefresh is set and the composer hidden, so only the retry card shows; its
                // button runs ChatTask kind 6.
                sheet.pendingRefresh = true;
                sheet.paused = false;
                sheet.lastStatus = null;
                sheet.composerPanel.setVisibility(View.GONE);
                sheet.contentRow.removeAllViews();
                sheet.contentRow.addView(UiHelper.createEmptyState(sheet.activity,
                    "warning", "تعذّر التحميل",
                    (error instanceof SecurityException)
                        ? "مكتب الميدان غير متاح لحسابكم في الوقت الحالي."
                        : "تعذّر التحميل. يُرجى التحقّق من الاتصال وإعادة المحاولة.",
                    "إعادة المحاولة", new ChatTask(sheet, 6)));
                break;
            }
        }
    }
}
