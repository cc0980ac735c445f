/*
 * Click listener that hands a MainActivity, an EditText, a shared int array and the clicked view
 * to one of two static MainActivity handlers: id 0 opens the birth date picker, id 1 or any other
 * id saves the identity card.
 */
package com.tellenor.dahab;

import android.view.View;
import android.widget.EditText;

public final class EditTextClickListener implements View.OnClickListener
{
    public final int id;
    public final MainActivity activity;
    public final EditText editText;
    /**
     * Passed on by reference to the handler, so both ids see the same array.
     */
    public final int[] values;

    public EditTextClickListener(MainActivity activity, EditText editText, int[] values, int id)
    {
        this.id = id;
        this.activity = activity;
        this.editText = editText;
        this.values = values;
    }

    @Override
    public final void onClick(View v)
    {
        switch (this.id)
        {
            case 0:
                MainActivity.openBirthDatePicker(this.activity, this.editText, this.values, v);
                break;
            case 1:
            default:
                MainActivity.saveIdentityCard(this.activity, this.editText, this.values, v);
        }
    }
}
