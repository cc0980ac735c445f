/*
 * Routes a dialog button press, together with the two captured text fields, to a field-rep
 * handler. Selector 0 picks the password change and any other value picks sign-in; the dialog and
 * button index are passed through unchanged.
 */
package com.tellenor.dahab;

import android.content.DialogInterface;
import android.widget.EditText;

// Routes dialog button clicks to the MainActivity handler chosen by selector.
public final class DialogClickListener implements DialogInterface.OnClickListener {
  public final int selector;
  public final MainActivity activity;
  public final EditText firstInput;
  public final EditText secondInput;

  public DialogClickListener(
      MainActivity activity, EditText firstInput, EditText secondInput, int selector) {
    this.selector = selector;
    this.activity = activity;
    this.firstInput = firstInput;
    this.secondInput = secondInput;
  }

  @Override
  public final void onClick(DialogInterface dialog, int which) {
    switch (selector) {
      case 0:
        MainActivity.submitFieldRepPasswordChange(activity, firstInput, secondInput, dialog, which);
        break;
      default:
        MainActivity.submitFieldRepSignIn(activity, firstInput, secondInput, dialog, which);
        break;
    }
  }
}
