/*
 * Validates a name part as the user types, setting or clearing the error on the watched field
 * after every edit; only afterTextChanged does any work.
 */
package com.tellenor.dahab;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

public final class NamePartWatcher implements TextWatcher {

    public final EditText field;
    public final String partKind;
    public final boolean required;

    public NamePartWatcher(EditText field, String partKind, boolean required) {
        this.field = field;
        this.partKind = partKind;
        this.required = required;
    }
    @Override
    public final void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
    }
    @Override
    public final void afterTextChanged(Editable editable) {

        // Whitespace-only input also clears the error. Other text goes untrimmed to namePartError,
        // and a null result from it clears the error as well.
        String originView = editable.toString();
        String err = originView.trim().isEmpty()
                ? null // empty while typing: no error
                : MainActivity.namePartError(originView, this.partKind, this.required);
        this.field.setError(err);
    }

    @Override
    public final void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

    }
}
