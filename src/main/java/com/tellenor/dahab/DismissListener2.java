/*
 * Dismiss listener whose kind chooses the cleanup to run when a dialog closes. target is cast to a
 * type that depends on kind, so a kind paired with the wrong target throws ClassCastException at
 * dismiss time.
 */
package com.tellenor.dahab;

public final class DismissListener2 implements android.content.DialogInterface.OnDismissListener {
    public final int kind;
    public final Object target;

    public DismissListener2(final int kind, final Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onDismiss(android.content.DialogInterface dialog) {
        switch (kind) {
            case 0: {
                final DocumentRequestDialog sheet = (DocumentRequestDialog) target;
                // The sheet is dismissed only when the closing dialog is the one it currently
                // holds, so an older dialog closing leaves a newer one open.
                if (sheet.dialog == dialog) {
                    sheet.dismiss();
                }
                break;
            }
            case 1:
                ((AttachmentViewer) target).dispose();
                break;
            case 2: {
                Runnable action = (Runnable) target;
                // A null Runnable is allowed and does nothing.
                if (action != null) action.run();
                break;
            }
            case 3: {
                MainActivity.handleSheetDismissed((MainActivity) target, dialog);
                break;
            }
            default: {
                final TransactionLog sheet = (TransactionLog) target;
                // requestId is bumped and the dialog and view fields are cleared, so the sheet
                // keeps no reference to the closed dialog's views.
                sheet.requestId++;
                sheet.loading = false;
                sheet.pendingFilter = null;
                sheet.dialog = null;
                sheet.rangeBar = null;
                sheet.listContainer = null;
                break;
            }
        }
    }
}
