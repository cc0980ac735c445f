package com.tellenor.dahab;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.TextView;

import org.json.JSONObject;

/** Live preview: on every change, re-render the template against the data and
 *  mirror the result into the preview TextView. */
public final class TextFormatWatcher implements TextWatcher {
    public final MerchantLoyalty formatter;
    public final TextView view;
    public final JSONObject data;

    /**
     * Creates a new text format watcher with the given data.
     */
    public TextFormatWatcher(MerchantLoyalty formatter,
                               TextView view, JSONObject data) {
        this.formatter = formatter;
        this.view = view;
        this.data = data;
    }

    /**
     * Renders the edited template and shows the result.
     */
    @Override
    public void afterTextChanged(Editable e) {
        JSONObject data = this.data;
        String template = e.toString();
        // Runs on every edit, so the preview always matches the whole current template; the same
        // data object is reused for each render.
        String text = formatter.buildShareMessage(template, data);
        view.setText(text);
    }

    /**
     * Only the finished edit matters, so the other two callbacks do nothing.
     */
    @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
    @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
}
