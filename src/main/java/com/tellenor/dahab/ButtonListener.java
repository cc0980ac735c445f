package com.tellenor.dahab;

import android.view.View;

import app.appcheck.impl.AnimationEndAction;

/** The field desk's «إرسال»: sends the typed message with the chosen topic off the UI thread. */
public final class ButtonListener implements View.OnClickListener {
    public final int mode;
    public final DocumentRequestDialog screen;

    public ButtonListener(int mode, DocumentRequestDialog screen) {
        this.mode = mode;
        this.screen = screen;
    }

    @Override
    public final void onClick(View view) {
        String text = screen.inputField.getText().toString().trim();
        // An empty field or a send already in flight does nothing; ChatTask 3 or 4 ends the send.
        if (text.isEmpty() || screen.sending) return;
        screen.setSending("جارٍ الإرسال…", true);
        screen.activity.executor.execute(new AnimationEndAction(screen, 11, new ChatOutboxTask(text, screen.selectedType)));
    }
}
