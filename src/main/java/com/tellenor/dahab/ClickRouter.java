/*
 * Lets one listener class serve seven click handlers. Each instance stores an activity or host
 * object, three untyped values and a selector, and onClick casts those values to the types the
 * chosen handler expects. Because each case casts the slots differently, the values stored must
 * match the selector, or the click throws ClassCastException.
 */
package com.tellenor.dahab;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.concurrent.Callable;

import org.json.JSONObject;

// Routes view clicks with three captured values to the handler chosen by selector.
public final class ClickRouter implements View.OnClickListener {
  public final int selector;
  public final Object activity;
  public final Object thirdArg;
  public final Object firstArg;
  public final Object secondArg;

  public ClickRouter(MainActivity activity, Object subject, Object firstArg, Object secondArg, int selector) {
    this.selector = selector;
    this.activity = activity;
    this.thirdArg = subject;
    this.firstArg = firstArg;
    this.secondArg = secondArg;
  }

  /**
   * This constructor fills the slots in a different order from the first: activityId goes to
   * firstArg and groupId to thirdArg. Case 1 reads them back as activityId, kind, groupId, and the
   * default case reads them as userType, userId, label.
   */
  public ClickRouter(Object context, String activityId, String kind, String groupId, int selector) {
    this.selector = selector;
    this.activity = context;
    this.firstArg = activityId;
    this.secondArg = kind;
    this.thirdArg = groupId;
  }

  @Override
  public final void onClick(View v) {
    switch (selector) {
      case 0:
        MainActivity.onMerchantRecordButtonClick((MainActivity) activity, (JSONObject) thirdArg, (String) firstArg, (String) secondArg, v);
        break;
      case 1:
        MainActivity.onParticipantActionClick(
            (MainActivity) activity, (String) firstArg, (String) secondArg, (String) thirdArg, v);
        break;
      case 2:
        MainActivity.resetMerchantShift(
            (MainActivity) activity, (int[]) thirdArg, (int[]) firstArg, (Button) secondArg, v);
        break;
      case 3:
        MainActivity.submitTicketRating(
            (MainActivity) activity, (Conversation) thirdArg, (String) firstArg,
            (LinearLayout) secondArg, v);
        break;
      case 4:
        MainActivity.renameOwnerMemberFromField(
            (MainActivity) activity, (EditText) thirdArg, (BranchRule) firstArg,
            (Button) secondArg, v);
        break;
      case 5:
        MainActivity.openFieldChoicePicker(
            (MainActivity) activity, (Callable) thirdArg, (String[]) firstArg,
            (EditText) secondArg, v);
        break;
      default:
        {
          // The stored object is cast to Host rather than MainActivity, so this case works with
          // any Host. It gives light haptic feedback before opening the statement dialog.
          Host host = (Host) activity;
          String userType = (String) firstArg;
          String userId = (String) secondArg;
          String label = (String) thirdArg;
          RewardsUtils.vibrateLight(v);
          RewardsUtils.showStatementDialog(host, userType, userId, label);
          break;
        }
    }
  }
}
