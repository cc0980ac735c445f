package tasks;

import android.app.Dialog;

import com.tellenor.dahab.ActivityBridge;
import com.tellenor.dahab.MainActivity;
import com.tellenor.dahab.ScannerCameraCallback;

/** Runnable whose action on {@code target} is chosen by {@code mode}. */
public final class SessionTask implements Runnable {
    public final int mode;
    public final Object target;

    public SessionTask(int mode, Object target) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public final void run() {
        // Every mode other than 2, 4 and 5 shares the invite code, and then target must be an
        // ActivityBridge.
        switch (mode) {
            case 2:
                // Back or cancel in a full-screen dialog.
                ((Dialog) target).dismiss();
                return;
            case 4:
                ((ScannerCameraCallback) target).activity.toast("تعذر فتح الكاميرا.");
                return;
            case 5:
                // Runs on the executor after the rep's token was cleared and the dashboard shown.
                MainActivity.leaveFieldRepSession(((ActivityBridge) target).activity);
                return;
            default:
                MainActivity.shareMerchantInviteCode(((ActivityBridge) target).activity);
                return;
        }
    }
}
