/*
 * Mirrors an EditText's full contents into a MainActivity draft field after every change: id 0
 * writes the ticket page draft, id 1 or any other id the app thread draft.
 */
package com.tellenor.dahab;

import android.text.Editable;
import android.text.TextWatcher;

public final class DraftTextWatcher implements TextWatcher
{
    public final int id;
    public final MainActivity activity;

    public DraftTextWatcher(MainActivity activity, int id)
    {
        this.id = id;
        this.activity = activity;
    }

    @Override
    public final void afterTextChanged(Editable s)
    {
        switch (this.id)
        {
            case 0:
                this.activity.ticketPageDraft = s.toString();
                break;
            case 1:
            default:
                this.activity.appThreadDraft = s.toString();
        }
    }

    /**
     * Only the final text is needed, so the before and during callbacks do nothing.
     */
    @Override
    public final void beforeTextChanged(CharSequence s, int start, int count, int after)
    {
    }

    @Override
    public final void onTextChanged(CharSequence s, int start, int before, int count)
    {
    }
}
