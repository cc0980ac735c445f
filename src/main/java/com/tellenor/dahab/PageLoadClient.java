package com.tellenor.dahab;

import android.app.AlertDialog;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public final class PageLoadClient extends WebViewClient {
    /**
     * A one-element array, so the flag outlives this callback and is shared with whoever created
     * it.
     */
    public final boolean[] finished;
    public final AlertDialog dialog;
    public final MainActivity activity;
    public final String url;
    public final String extra;

    public PageLoadClient(boolean[] flag, AlertDialog dialog, MainActivity activity, String url, String extra) {
        this.finished = flag;
        this.dialog = dialog;
        this.activity = activity;
        this.url = url;
        this.extra = extra;
    }

    @Override
    public final void onPageFinished(WebView view, String url) {
        // يُنفَّذ مرة واحدة فقط عند أول اكتمال للتحميل.
        if (!finished[0]) {
            finished[0] = true;
            // Passes the url captured at construction, not the one reported by this callback,
            // after a 700 ms delay.
            view.postDelayed(new MultiTaskRunnable(dialog, activity, this.url, view, extra, 8), 700L);
        }
    }
}
