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
    public final String title;
    public final String reference;

    public PageLoadClient(boolean[] finished, AlertDialog dialog, MainActivity activity, String title, String reference) {
        this.finished = finished;
        this.dialog = dialog;
        this.activity = activity;
        this.title = title;
        this.reference = reference;
    }

    @Override
    public final void onPageFinished(WebView view, String url) {
        // يُنفَّذ مرة واحدة فقط عند أول اكتمال للتحميل.
        if (!finished[0]) {
            finished[0] = true;
            // Passes the title and reference captured at construction after a 700 ms delay.
            view.postDelayed(new MultiTaskRunnable(dialog, activity, title, view, reference, 8), 700L);
        }
    }
}
