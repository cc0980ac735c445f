/*
 * Click listener for one weekday button. It keeps the weekday index, the button and the send
 * schedule, and on each click passes them with the clicked view to
 * MainActivity.toggleAccessWeekday.
 */
package com.tellenor.dahab;

import android.view.View;
import android.widget.Button;

public final class ButtonClickListener implements View.OnClickListener {
    public final MainActivity activity;
    public final SendSchedule handler;
    public final int index;
    public final Button button;

    public ButtonClickListener(int index, Button button, MainActivity activity, SendSchedule handler) {
        this.activity = activity;
        this.handler = handler;
        this.index = index;
        this.button = button;
    }

    @Override
    public final void onClick(View view) {
        MainActivity.toggleAccessWeekday(
        		this.activity, 
        		this.handler, 
        		this.index, 
        		this.button, 
        		view
        		);
    }
}
