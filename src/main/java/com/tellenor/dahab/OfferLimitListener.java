package com.tellenor.dahab;

import app.support.TaskRunnable;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.widget.Button;

import java.io.Serializable;
import java.util.concurrent.Executor;

/** Dialog click handler shared by several pickers. */
public final class OfferLimitListener implements DialogInterface.OnClickListener {
    /**
     * Selects the branch in onClick; the first constructor always sets 1.
     */
    public final int kind;
    public final KeyEvent.Callback target;
    public final Object payload;
    public final Serializable extra;

    /**
     * In this form payload holds the allowed limits and extra holds the current code.
     */
    public OfferLimitListener(MainActivity target,
                               int[] allowedLimits, String currentCode) {
        this.kind = 1;
        this.target = target;
        this.payload = allowedLimits;
        this.extra = currentCode;
    }

    /**
     * Creates a new offer limit listener with the given data.
     */
    public OfferLimitListener(Object payload, Serializable extra, KeyEvent.Callback target, int kind) {
        this.kind = kind;
        this.payload = payload;
        this.extra = extra;
        this.target = target;
    }

    /** 0 = run a background task for the code, 1 = offer limit choice, anything else =
     *  option choice for a button. */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        // 0 sends work to the background, 1 picks an offer limit, and any other value picks an
        // option for a button.
        switch (kind) {
            case 0:
                // hand the work off to the activity's executor
                FieldRepContext controller = (FieldRepContext) payload;
                String newPassword = (String) extra;
                MainActivity source = (MainActivity) target;
                Executor executor = controller.host.activity.executor;
                // Runs on the activity's executor instead of the dialog's click thread; any UI
                // work has to be posted back.
                executor.execute(new TaskRunnable(controller, newPassword, source, 8));
                return;
            case 1:
                MainActivity.onOfferLimitChosen((MainActivity) target, (int[]) payload, (String) extra, dialog, which);
                return;
            default:
                // Here both payload and extra have to be int arrays, and target has to be a
                // Button.
                MainActivity.chooseOption((int[]) payload, (int[]) extra, (Button) target, dialog, which);
        }
    }
}
