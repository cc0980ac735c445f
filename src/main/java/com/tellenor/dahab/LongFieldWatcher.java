/*
 * Writes the numeric value of an edited field into a Permissions object after each change,
 * updating that object in place on every edit. Selector 0 sets dailyPointsCap and any other
 * selector sets maxInvoiceAmount, with the text converted by MainActivity.parseLongOrZero.
 */
package com.tellenor.dahab;

import android.text.Editable;
import android.text.TextWatcher;

// Parses the edited text as a long and stores it in the selected permissions field.
public final class LongFieldWatcher implements TextWatcher {
  public final int selector;
  public final MainActivity activity;
  public final Permissions target;

  public LongFieldWatcher(MainActivity activity, Permissions target, int selector) {
    this.selector = selector;
    this.activity = activity;
    this.target = target;
  }

  @Override
  public final void beforeTextChanged(CharSequence s, int start, int count, int after) {}

  @Override
  public final void onTextChanged(CharSequence s, int start, int before, int count) {}

  @Override
  public final void afterTextChanged(Editable e) {
    switch (selector) {
      case 0:
        {
          // This parses the whole field text on each edit, not just the changed span.
          long value = activity.parseLongOrZero(e.toString());
          target.dailyPointsCap = value;
          break;
        }
      default:
        {
          long value = activity.parseLongOrZero(e.toString());
          target.maxInvoiceAmount = value;
          break;
        }
    }
  }

  private void ignoreFirst(CharSequence s, int start, int count, int after) {}

  private void ignoreSecond(CharSequence s, int start, int before, int count) {}

  private void ignoreThird(CharSequence s, int start, int count, int after) {}

  private void ignoreFourth(CharSequence s, int start, int before, int count) {}
}
