/*
 * Dispatches a click on a merchant record to one of four static MainActivity handlers, passing the
 * activity and JSON payload captured at construction. The selector fixed at creation decides which
 * handler runs.
 */
package com.tellenor.dahab;

import android.view.View;

import org.json.JSONObject;

// Routes clicks on a record to the MainActivity handler chosen by selector.
public final class ActionClickListener implements View.OnClickListener {
  public final int selector;
  public final MainActivity activity;
  public final JSONObject payload;

  public ActionClickListener(MainActivity activity, JSONObject payload, int selector) {
    this.selector = selector;
    this.activity = activity;
    this.payload = payload;
  }

  @Override
  public final void onClick(View v) {
    switch (selector) {
      case 0:
        MainActivity.openMerchantDetails(activity, payload, v);
        break;
      case 1:
        MainActivity.openMerchantRecord(activity, payload, v);
        break;
      case 2:
        MainActivity.openMerchantInMapApp(activity, payload, v);
        break;
      // Any selector other than 0, 1 or 2 calls the merchant.
      default:
        MainActivity.callMerchant(activity, payload, v);
        break;
    }
  }
}
